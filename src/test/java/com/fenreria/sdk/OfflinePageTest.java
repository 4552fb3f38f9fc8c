package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.UrlResolver;
import com.fenreria.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflinePageTest {

    private static final String PAGE = "<html><head><link rel=\"stylesheet\" href=\"style.css\">"
            + "<script src=\"/offline/app.js\"></script></head>\n"
            + "<body><img src=\"logo.png\"><p>Offline landing page</p></body></html>\n";

    /**
     * Loads the page in a web view of the activity as the web view would: the page, then its resources.
     *
     * @return each answer's mime type, encoding and body, or "web view" when the web view loads the url itself
     */
    private static List<String> load(Activity activity, List<String> urls) throws Exception {
        AdActivityView view = new AdActivityView(activity);
        view.allowPermission();
        view.attach(activity, null, null);
        view.startLoad(urls.get(0));
        WebViewClient client = shadowOf(view).getWebViewClient();
        List<String> answers = new ArrayList<>();
        for (String url : urls) {
            WebResourceResponse response = client.shouldInterceptRequest(view, url);
            String answer = "web view";
            if (response != null) {
                try (InputStream in = response.getData()) {
                    byte[] body = IoUtils.readBytes(in);
                    answer = response.getMimeType() + " " + response.getEncoding() + " "
                            + (response.getMimeType().equals("image/png") ? body.length > 0 : new String(body, "utf-8"));
                }
            }
            answers.add(answer);
        }
        return answers;
    }

    @Test
    public void aPageLoadedOnceIsServedAgainWithItsResourcesFromTheCacheWithTheServerStopped() throws Exception {
        StandInServer server = new StandInServer("app-key", "app-secret").start();
        System.setProperty(UrlResolver.HOST_PROPERTY, server.host());
        Application app = RuntimeEnvironment.getApplication();
        AdSdkManager.init(app, "app-key", "app-secret");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> urls = Arrays.asList(server.url("/offline/page.html"), server.url("/offline/style.css"),
                server.url("/offline/app.js"), server.url("/offline/logo.png"), server.url("/offline/bg.png"));

        assertEquals(Arrays.asList("text/html utf-8 " + PAGE, "web view", "web view", "web view", "web view"),
                load(activity, urls));
        // the page and its resources are cached in the background
        MainLooper.idleUntil(() -> ConfigApi.getInstance(app).isInterceptable(urls.get(4)));
        server.stop();

        assertEquals(Arrays.asList("text/html utf-8 " + PAGE, "text/css null body {\n    background:url(bg.png);\n}\n",
                "application/javascript null document.title = 'offline';\n", "image/png null true",
                "image/png null true"), load(activity, urls));
    }
}
