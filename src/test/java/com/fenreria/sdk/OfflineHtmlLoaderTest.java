package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.UrlResolver;
import com.fenreria.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineHtmlLoaderTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer("app-key", "app-secret").start();
        System.setProperty(UrlResolver.HOST_PROPERTY, server.host());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<String> requests() {
        List<String> requests = server.offlineRequests();
        // Sorted so the assertions don't depend on the order in which the page's resources were
        // fetched.
        Collections.sort(requests);
        return requests;
    }

    @Test
    public void aPageIsCachedWithItsCssResourcesAndRefreshedBy304WhenStaleAsTheAppGoesToTheBackground()
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        AdSdkManager.init(app, "app-key", "app-secret");
        ConfigApi configApi = ConfigApi.getInstance(app);
        String page = server.url("/offline/page.html");
        List<String> results = new ArrayList<>();
        // The result arrives through the listener, and the test waits until one does.
        configApi.fetchConfig(page, recording(results));
        MainLooper.idleUntil(() -> !results.isEmpty());

        assertEquals(Collections.singletonList("success " + page), results);
        // The page and four resources, each fetched once with status 200.
        assertEquals(Arrays.asList("app.js 200", "bg.png 200", "logo.png 200", "page.html 200", "style.css 200"),
                requests());
        OfflineConfig config = configApi.getConfigManager().getConfig(page);
        // The sub-files are the four resources other than the page itself.
        assertEquals(4, config.getSubFiles().size());
        // The style sheet is stored exactly as served, its url(bg.png) left relative.
        assertEquals("body {\n    background:url(bg.png);\n}\n", FileUtils.readFile(
                new File(config.getAsset(server.url("/offline/style.css")).getPath()), "utf-8"));
        assertNotNull(config.getAsset(server.url("/offline/bg.png")).getPath());
        // ConfigApi's file cache resolves the page URL to the same file as the config's main file.
        assertEquals(config.getMainFile().getPath(), configApi.getFileCache().getResourceFile(page).getPath());

        // last checked two hours ago: the server is asked whether the page changed
        long stale = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
        // The stale time is saved back so that the refresh check reads it.
        config.getMainFile().setUpdateTime(stale);
        configApi.getConfigManager().saveConfig(config);
        // Taking an activity through resume, pause and stop sends the app to the background, which
        // the test expects to start the refresh.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        MainLooper.idleUntil(() -> configApi.getConfigManager().getConfig(page).getMainFile().getLastUpdated() > stale);

        // Only page.html is asked again, and it answers 304; no resource is fetched again and all
        // four sub-files stay.
        assertEquals(Arrays.asList("app.js 200", "bg.png 200", "logo.png 200", "page.html 200", "page.html 304",
                "style.css 200"), requests());
        assertEquals(4, configApi.getConfigManager().getConfig(page).getSubFiles().size());
        // bg.png still counts as interceptable after the refresh.
        assertTrue(configApi.isInterceptable(server.url("/offline/bg.png")));
    }

    @Test
    public void aMinifiedStyleSheetInASubdirectoryGetsItsImagesAndAMissingOneLeavesThePageSaved() {
        Application app = RuntimeEnvironment.getApplication();
        // The loader's parts share one OfflineConfigManager and one OfflineStore, so
        // configManager.getConfig sees what the load saved.
        OfflineConfigManager configManager = new OfflineConfigManager(app);
        OfflineStore store = new OfflineStore(app, configManager);
        String page = server.url("/offline/styled.html");
        List<String> results = new ArrayList<>();
        new OfflineHtmlLoader.Builder(app, configManager, new OfflineHttpClient(store), store)
                .setListener(recording(results)).build().load(page, null);
        MainLooper.idleUntil(() -> !results.isEmpty());

        assertEquals(Collections.singletonList("success " + page), results);
        // the script by its protocol-relative url, the images by the style sheet's single-quoted and shorthand urls
        assertEquals(Arrays.asList("app.js 200", "bg.png 200", "css/styled.css 200", "logo.png 200", "styled.html 200"),
                requests());
        OfflineConfig config = configManager.getConfig(page);
        // gone.css gets no stored path, yet the page load still reported success.
        assertNull(config.getAsset(server.url("/offline/gone.css")).getPath());
        assertNotNull(config.getAsset(server.url("/offline/app.js")).getPath());
        assertNotNull(config.getAsset(server.url("/offline/logo.png")).getPath());
        assertNotNull(config.getAsset(server.url("/offline/bg.png")).getPath());
    }

    /** A listener that adds "success url" or "failure url" to results. */
    private static OfflineHtmlLoader.Listener recording(List<String> results) {
        return new OfflineHtmlLoader.Listener() {
            @Override
            public void onSuccess(String url, String localizedUrl) {
                results.add("success " + url);
            }

            @Override
            public void onFailure(String url) {
                results.add("failure " + url);
            }
        };
    }
}
