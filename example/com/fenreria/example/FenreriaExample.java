package com.fenreria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebResourceResponse;

import com.fenreria.sdk.AdActivityView;
import com.fenreria.sdk.ConfigApi;
import com.fenreria.sdk.IoUtils;
import com.fenreria.sdk.MainLooper;
import com.fenreria.sdk.SdkInfo;
import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.AppInfo;
import com.fenreria.sdk.core.UrlResolver;
import com.fenreria.sdk.core.activity.ResultActivity;
import com.fenreria.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * The README's example: a host app, run under Robolectric, using the SDK against the stand-in ad server.
 * Run it with {@code mvn -q test -Dtest=FenreriaExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class FenreriaExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer("demo-app", "demo-secret").start();
        System.setProperty(UrlResolver.HOST_PROPERTY, server.host());
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The host app's Application.onCreate
            AdSdkManager.init(app, "demo-app", "demo-secret");
            MainLooper.idleUntil(AdSdkManager::isInitialized);
            SdkInfo info = AdSdkManager.getInstance().getSdkInfo();
            System.out.println("SDK initialized: " + AdSdkManager.isInitialized());
            System.out.println("  publisher: " + info.getPublisherName() + ", uid: " + info.getUid()
                    + ", publisher flag: " + AppInfo.publisherFlag);
            System.out.println("  stats endpoint: " + info.getEasyLogInfo().getScheme() + "://"
                    + info.getEasyLogInfo().getHost() + info.getEasyLogInfo().getPath());

            // The same start with a wrong secret
            AdSdkManager.init(app, "demo-app", "not-the-secret");
            MainLooper.idleUntil(() -> refusal() != null);
            System.out.println("Started with a wrong secret: initialized " + AdSdkManager.isInitialized()
                    + ", " + refusal());

            // An ad's landing page in the SDK's web view, inside a host activity
            ResultActivity host = Robolectric.buildActivity(ResultActivity.class).setup().get();
            AdActivityView landing = new AdActivityView(host);
            landing.attach(host, null, null);
            landing.startLoad(server.url("/landing/ad-1.html"));
            System.out.println("Landing page " + landing.getUrl());
            // what the page's script sends: xblocal.jsbridge(JSON.stringify({method: 'getSupportJsb', ...}))
            Object bridge = shadowOf(landing).getJavascriptInterface("xblocal");
            Method jsbridge = bridge.getClass().getMethod("jsbridge", String.class);
            jsbridge.setAccessible(true);
            jsbridge.invoke(bridge, "{\"method\":\"getSupportJsb\",\"params\":{},\"callback\":\"onJsb\"}");
            System.out.println("  getSupportJsb, its callback: " + shadowOf(landing).getLastLoadedUrl());
            // the page's store link, with a store app on the device
            ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
            IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
            market.addCategory(Intent.CATEGORY_DEFAULT);
            market.addDataScheme("market");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
            shadowOf(landing).getWebViewClient().shouldOverrideUrlLoading(landing, "market://details?id=com.example.game");
            Intent opened = shadowOf(host).getNextStartedActivity();
            System.out.println("  market link handed to " + opened.getPackage() + ": " + opened.getDataString());

            // An offline landing page visited twice: cached with its resources the first time, from the cache then
            for (int visit = 1; visit <= 2; visit++) {
                AdActivityView offline = new AdActivityView(host);
                offline.allowPermission();
                offline.attach(host, null, null);
                offline.startLoad(server.url("/offline/page.html"));
                StringBuilder answers = new StringBuilder();
                for (String file : new String[]{"page.html", "style.css", "app.js", "logo.png", "bg.png"}) {
                    WebResourceResponse answer = shadowOf(offline).getWebViewClient()
                            .shouldInterceptRequest(offline, server.url("/offline/" + file));
                    if (answer != null) {
                        try (InputStream in = answer.getData()) {
                            answers.append(" ").append(file).append(" (").append(answer.getMimeType()).append(", ")
                                    .append(IoUtils.readBytes(in).length).append(" bytes)");
                        }
                    }
                }
                MainLooper.idleUntil(() -> ConfigApi.getInstance(app).isInterceptable(server.url("/offline/bg.png")));
                System.out.println("Offline page, visit " + visit + ", answered by the SDK:" + answers);
                System.out.println("  the stand-in's answers so far: " + server.offlineRequests());
            }
        } finally {
            server.stop();
        }
    }

    private static String refusal() {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith("init failed"))
                .map(item -> item.msg).findFirst().orElse(null);
    }
}
