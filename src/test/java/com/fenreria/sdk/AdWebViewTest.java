/*
 * Drives an AdActivityView hosted in a Robolectric ResultActivity against a StandInServer landing
 * page, and checks four things: its javascript bridge, its URL overriding, its Custom Tabs launch
 * and its file chooser. Before each test, start() loads the landing page and records listener
 * events in heard. The helpers reach the view's WebView client, its chrome client and the bridge
 * object registered as "xblocal" through Robolectric shadows. Bridge answers come back as a
 * javascript: URL that the view loads, so call() reads the last loaded URL to get them.
 * installActivity() and the Custom Tabs setup register fake apps in the shadow package manager so
 * that started intents can resolve.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import com.fenreria.sdk.core.activity.ResultActivity;
import com.fenreria.stub.StandInServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewTest {

    private static final String TRUSTED_PAGE = "https://api.sdk-host.example/h5/landing.html";

    private StandInServer server;
    private ResultActivity activity;
    private AdActivityView view;
    /**
     * Names of the listener callbacks that fired, in order; only onMarketOpened adds to it.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // A new server is started for each test and stopped in stop(), so no server state carries
        // between tests.
        server = new StandInServer("app-key", "app-secret").start();
        activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
        view = new AdActivityView(activity);
        view.attach(activity, null, null);
        // Only onMarketOpened is recorded; the other callbacks do nothing, and onUrlOverride
        // returns false.
        view.setOnActionListener(new AdActivityView.ActionListener() {
            public void onMarketOpened() { heard.add("marketOpened"); }
            public void onTitleReceived(String title) { }
            public void onPageStarted2(boolean origin) { }
            public void onPageError(boolean origin, int errorCode, String description, String failingUrl) { }
            public boolean onUrlOverride(WebView webView, String url) { return false; }
            public void onRedirect() { }
            public void onPageCommitVisible2(boolean isOrigin) { }
            public void onPageFinished2(boolean isOrigin) { }
        });
        view.startLoad(server.url("/landing/ad-1.html"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Calls the bridge as the page's script does, and returns the answer that its callback got.
     */
    private JsonObject call(String method, String params) throws Exception {
        // Robolectric's WebView takes the last javascript: url for its page: show the page again
        view.loadUrl(view.getStartOriginUrl());
        // The bridge object the view added under the name "xblocal".
        Object bridge = shadowOf(view).getJavascriptInterface("xblocal");
        // jsbridge is looked up by name and made accessible so the call works whatever the
        // visibility of the bridge's class.
        Method jsbridge = bridge.getClass().getMethod("jsbridge", String.class);
        jsbridge.setAccessible(true);
        // The request is one JSON string of method, params and the javascript function to answer.
        // params is spliced in raw, so it must itself be valid JSON such as {}.
        jsbridge.invoke(bridge, "{\"method\":\"" + method + "\",\"params\":" + params + ",\"callback\":\"onAnswer\"}");
        String js = shadowOf(view).getLastLoadedUrl();
        // The answer must be a call of onAnswer with one single-quoted argument; on failure the
        // URL itself is the assertion message.
        assertTrue(js, js.startsWith("javascript:onAnswer('") && js.endsWith("')"));
        // Cuts off the 21-character prefix javascript:onAnswer(' (11 + 9 + 1 characters) and the
        // closing ') to leave the JSON answer.
        return com.google.gson.JsonParser.parseString(js.substring(21, js.length() - 2)).getAsJsonObject();
    }

    /**
     * True means the view handled the URL itself and the WebView does not load it; false lets the
     * WebView load it.
     */
    private boolean override(String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * Registers a fake app whose <package>.Main activity accepts VIEW intents in the DEFAULT and
     * BROWSABLE categories for one URI scheme, so an intent for that scheme resolves once
     * checkActivities is on.
     */
    private static void installActivity(String packageName, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void thePagesBridgeCallsReachJsbApiAndCloseAndAnswerThroughItsCallback() throws Exception {
        JsonObject answer = call("getSupportJsb", "{}");
        assertEquals(0, answer.get("ret").getAsInt());
        // jsbList is one comma-separated string of method names; containsAll lets the bridge offer
        // more than these six.
        List<String> methods = List.of(answer.getAsJsonObject("params").get("jsbList").getAsString().split(","));
        assertTrue(methods.toString(), methods.containsAll(List.of("getSupportJsb", "openDeeplink", "openUrlOutSide",
                "openChromeTab", "openMarket", "close")));

        // close answers ret 0, and by then the listener must have heard onMarketOpened exactly
        // once.
        assertEquals(0, call("close", "{}").get("ret").getAsInt());
        assertEquals(List.of("marketOpened"), heard);
    }

    @Test
    public void refusedCallsSayWhy() throws Exception {
        // openDeeplink with no url answers ret -1 and names the empty url.
        JsonObject answer = call("openDeeplink", "{}");
        assertEquals(-1, answer.get("ret").getAsInt());
        assertEquals("url is empty.", answer.get("msg").getAsString());

        answer = call("getLocation", "{}");
        assertEquals(20, answer.get("ret").getAsInt());
        assertEquals("no permission access method, need: 255", answer.get("msg").getAsString());

        // From TRUSTED_PAGE the same call gets past that check, then fails with ret 10 because the
        // bridge has no getLocation method.
        view.startLoad(TRUSTED_PAGE);
        answer = call("getLocation", "{}");
        assertEquals(10, answer.get("ret").getAsInt());
        assertEquals("method not found.", answer.get("msg").getAsString());
    }

    @Test
    @Config(shadows = StartIfNeededActivity.class)
    public void eachLinkKindStartsTheRightActivity() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // With checkActivities on, starting an intent that no installed activity matches throws
        // instead of being recorded, so only links that resolve show up as starts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installActivity("com.android.vending", "market");
        installActivity("com.example.scanner", "zxing");
        installActivity("com.example.dialer", "tel");

        // A market: link is overridden, started with package com.android.vending and reported to
        // the listener.
        assertTrue(override("market://details?id=com.example.game"));
        Intent started = shadow.getNextStartedActivity();
        assertEquals("com.android.vending", started.getPackage());
        assertEquals("market://details?id=com.example.game", started.getDataString());
        assertEquals(List.of("marketOpened"), heard);

        // openMarket through the bridge starts the same store app.
        assertEquals(0, call("openMarket", "{\"url\":\"market://details?id=com.example.app\"}").get("ret").getAsInt());
        assertEquals("com.android.vending", shadow.getNextStartedActivity().getPackage());

        assertTrue(override("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        started = shadow.getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // No app handles scheme nowhere, so nothing is started and the view loads the decoded
        // S.browser_fallback_url instead.
        assertTrue(override("intent://pay/#Intent;scheme=nowhere;S.browser_fallback_url=https%3A%2F%2Fshop.example%2F;end"));
        assertNull(shadow.getNextStartedActivity());
        assertEquals("https://shop.example/", shadowOf(view).getLastLoadedUrl());

        // Without a fallback the unresolvable intent is still swallowed (true) and starts nothing:
        // the only start found next is the tel: one.
        assertTrue(override("intent://pay/#Intent;scheme=nowhere;end"));
        assertTrue(override("tel:100"));
        assertEquals("tel:100", shadow.getNextStartedActivity().getDataString());
        assertNull(shadow.getNextStartedActivity());

        // A plain https link stays in the WebView.
        assertFalse(override("https://shop.example/item"));
        assertTrue("an untrusted page may not open the SDK's own pages", override(TRUSTED_PAGE));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void openChromeTabLaunchesACustomTabInTheBrowserThatOffersThem() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A fake browser offers an http VIEW activity and a service for the Custom Tabs connection
        // action. Binding to that service yields a Binder whose ICustomTabsService proxy answers
        // true to each call.
        installActivity("com.example.browser", "http");
        ComponentName service = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        Binder binder = new Binder();
        binder.attachInterface((ICustomTabsService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICustomTabsService.class}, (proxy, method, args) -> true), ICustomTabsService.DESCRIPTOR);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, binder);

        // The first launch already carries a Custom Tabs session extra.
        assertEquals(0, call("openChromeTab", "{\"url\":\"https://shop.example/\"}").get("ret").getAsInt());
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://shop.example/", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // Runs the queued main-looper work before the second launch, which must then be aimed at
        // com.example.browser by package.
        MainLooper.idleUntil(() -> true);
        call("openChromeTab", "{\"url\":\"https://shop.example/\"}");
        assertEquals("com.example.browser", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    private static void chooseFile(AdWebView view, List<Uri[]> picked) {
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, picked::add,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    // Returns null; the test still expects an ACTION_PICK intent, which the view
                    // builds itself.
                    public Intent createIntent() { return null; }
                });
    }

    @Test
    public void theFileChooserHandsThePickedFileToThePage() {
        List<Uri[]> picked = new ArrayList<>();
        chooseFile(view, picked);

        // The chooser starts a picker for a result from the host ResultActivity.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/*", pick.getType());
        Uri file = Uri.parse("content://media/external/images/media/7");
        // A RESULT_OK carrying a content URI must reach the page's callback as a one-element
        // array.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, picked.size());
        assertEquals(file, picked.get(0)[0]);
    }

    @Test
    public void aFileChooserThatCannotOpenAPickerAnswersThePageWithNoFile() {
        List<Uri[]> picked = new ArrayList<>();
        // No picker app: starting one throws
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no picker installed, the start throws, and this gives the first null answer.
        chooseFile(view, picked);

        // A host that is not a ResultActivity
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        AdActivityView plainView = new AdActivityView(plain);
        plainView.attach(plain, null, null);
        // This gives the second null answer, since the host is a plain Activity and not a
        // ResultActivity.
        chooseFile(plainView, picked);

        // Each failure still answers the callback exactly once, with null rather than an empty
        // array.
        assertEquals(2, picked.size());
        assertNull(picked.get(0));
        assertNull(picked.get(1));
    }

    /**
     * Robolectric's activities don't record {@code startActivityIfNeeded}: this one records it as a start.
     */
    @Implements(Activity.class)
    public static class StartIfNeededActivity extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
            // Routing the start through startActivityForResult lets ShadowActivity's
            // getNextStartedActivity see it; returning true tells the caller an activity was
            // started.
            realActivity.startActivityForResult(intent, requestCode, options);
            return true;
        }
    }
}
