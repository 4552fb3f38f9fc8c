/*
 * Checks that pages and their resources can be served offline. The first test loads a page through
 * the WebViewClient of an AdActivityView while a running StandInServer answers. It waits for the
 * background caching to finish, stops the server, and expects the same urls to come back from the
 * cache. The second test drives WebResourceCache directly with an OfflineHttpClient whose answers
 * have no length, some of which break off. It checks which reads leave a stored page record. load
 * serves the first test and answer serves the second.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OfflinePageTest {

    /**
     * The page links style.css and logo.png by relative paths and app.js by an absolute path;
     * bg.png is reached only through the stylesheet, yet the second load expects all of them from
     * the cache.
     */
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
        // The client is taken from the Robolectric shadow only after startLoad. Each url is then
        // offered to shouldInterceptRequest in list order, the page first.
        WebViewClient client = shadowOf(view).getWebViewClient();
        List<String> answers = new ArrayList<>();
        for (String url : urls) {
            WebResourceResponse response = client.shouldInterceptRequest(view, url);
            String answer = "web view";
            // A null response means the client leaves the url to the web view, recorded as "web
            // view".
            if (response != null) {
                try (InputStream in = response.getData()) {
                    byte[] body = IoUtils.readBytes(in);
                    // A PNG body is reduced to whether it is non-empty, so binary bytes are never
                    // compared as text; a cached logo gives "image/png null true".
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

        // On the first load nothing is cached yet. Only the page is answered by the client, and
        // the four resources fall through to the web view.
        assertEquals(Arrays.asList("text/html utf-8 " + PAGE, "web view", "web view", "web view", "web view"),
                load(activity, urls));
        // the page and its resources are cached in the background
        MainLooper.idleUntil(() -> ConfigApi.getInstance(app).isInterceptable(urls.get(4)));
        // The wait ends once bg.png, the last url and one known only from inside the stylesheet,
        // is interceptable. Only then is the server stopped, so the second load can only be
        // answered from the cache.
        server.stop();

        // With the server gone, every url is answered. The page reports utf-8 while the cached
        // css, js and png answers report a null encoding.
        assertEquals(Arrays.asList("text/html utf-8 " + PAGE, "text/css null body {\n    background:url(bg.png);\n}\n",
                "application/javascript null document.title = 'offline';\n", "image/png null true",
                "image/png null true"), load(activity, urls));
    }
    /**
     * @return an answer 200 of unknown length with the body, whose read then fails when it breaks off
     */
    private static HttpResponse answer(String url, String body, boolean breaksOff) {
        // The body is followed either by an empty stream or by one that throws on its first read.
        // A reader therefore gets the whole body and then either end of stream or "connection
        // reset".
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                breaksOff ? new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("connection reset");
                    }
                } : new ByteArrayInputStream(new byte[0]));
        try {
            // The connection never touches the network: connect and disconnect do nothing, the
            // code is always 200 and no header method is overridden, so the content length reads
            // as unknown.
            return new HttpResponse(new HttpURLConnection(new URL(url)) {
                @Override
                public int getResponseCode() {
                    return 200;
                }

                @Override
                public InputStream getInputStream() {
                    return in;
                }

                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            });
        } catch (IOException e) {
            // new URL can only throw here for a malformed url, which the fixed test urls rule out,
            // so it is turned into a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPageOfUnknownLengthIsKeptInItsOwnRecordOnlyWhenReadToItsEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The one config manager is shared by the store and the cache, so records written by the
        // cache are visible through configManager.
        OfflineConfigManager configManager = new OfflineConfigManager(app);
        OfflineStore store = new OfflineStore(app, configManager);
        String page = "https://pages.example/page.html";
        String closed = "https://pages.example/closed.html";
        String broken = "https://pages.example/broken.html";
        WebResourceCache cache = new WebResourceCache(app, configManager, new OfflineHttpClient(store) {
            @Override
            public HttpResponse fetch(Context context, String url, Map<String, String> headers, long timeout) {
                // Every url gets the same PAGE body; only the broken url's stream throws after it.
                return answer(url, PAGE, url.equals(broken));
            }
        }, store);

        // the page is read after two other pages were opened: one closed early, one whose body breaks off
        InputStream pageStream = cache.openUrl(page, null, true);
        // All three streams are opened before any is read, so the page's record must survive the
        // other two being abandoned around it.
        InputStream closedStream = cache.openUrl(closed, null, true);
        InputStream brokenStream = cache.openUrl(broken, null, true);
        // The broken body is read up to its end and then throws IOException instead of reaching
        // end of stream.
        assertThrows(IOException.class, () -> IoUtils.readBytes(brokenStream));
        brokenStream.close();
        // One byte is read and the stream is closed well short of the body's end.
        closedStream.read();
        closedStream.close();
        assertEquals(PAGE, new String(IoUtils.readBytes(pageStream), StandardCharsets.UTF_8));
        pageStream.close();

        // The page record is written in the background, so the test waits for it before checking.
        MainLooper.idleUntil(() -> configManager.getConfig(page) != null);
        // The record's main file is the same file the store keeps for the page url.
        assertEquals(store.getResourceFile(page).getPath(), configManager.getConfig(page).getMainFile().getPath());
        // Neither the early-closed nor the broken stream left a stored file.
        assertNull(store.getResourceFile(closed));
        assertNull(store.getResourceFile(broken));
    }
}
