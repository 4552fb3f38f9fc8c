/*
 * Tests OfflineStore and its OfflineConfigManager on the Robolectric app's cache. The tests cover
 * freshness worked out from saved headers, how a later save of headers merges with the earlier
 * one, and trimming of an oversized cache. headers builds a single-valued header map from
 * alternating names and values.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final OfflineConfigManager configManager = new OfflineConfigManager(context);
    private final OfflineStore store = new OfflineStore(context, configManager);

    /**
     * Arguments must come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * at i + 1. Names are kept as written, so tests can pass "Content-type" or "Cache-control".
     */
    private static Map<String, List<String>> headers(String... namesAndValues) {
        Map<String, List<String>> headers = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            headers.put(namesAndValues[i], Collections.singletonList(namesAndValues[i + 1]));
        }
        return headers;
    }

    @Test
    public void aCopyIsFreshForItsMaxAgeKeepsItsContentTypeAndMustMatchItsContentLength() {
        String url = "https://pages.example/a.css";
        store.saveResource(url, "abc".getBytes());
        // A body saved without any headers counts as expired.
        assertTrue(store.isCacheExpired(url));

        // A max-age of 3600 seconds and a Content-Length of 3, matching the three bytes of "abc",
        // make the copy fresh and findable.
        store.saveHeaders(url, headers("Content-type", "text/css", "Cache-control", "public, max-age=3600",
                "Content-Length", "3"));
        assertFalse(store.isCacheExpired(url));
        assertNotNull(store.findResourceCache(url));

        // a 304's headers: no Content-Type, no max-age, another length
        store.saveHeaders(url, headers("Cache-Control", "no-cache", "Content-Length", "5"));
        // no-cache makes the copy expired again.
        assertTrue(store.isCacheExpired(url));
        // The earlier "Content-type" survives the new save and is read back under the name
        // "Content-Type".
        assertEquals(Collections.singletonList("text/css"), store.loadHeaders(url).get("Content-Type"));
        // With the copy expired and the new length 5 against 3 stored bytes, findResourceCache
        // gives null.
        assertNull(store.findResourceCache(url));
    }

    @Test
    public void aCopyFetchedAgainAfterItsMaxAgeIsFreshAgain() throws Exception {
        String url = "https://pages.example/b.css";
        store.saveResource(url, "abc".getBytes());
        // headers saved two minutes ago with a max-age of one minute
        FileUtils.writeString(new File(CacheDirs.getCacheRoot(context), CacheDirs.toFileName(url, true) + "_headers"),
                "{\"Cache-Control\":[\"max-age=60\"],\"Response-Time\":[\"" + (System.currentTimeMillis() / 1000 - 120)
                        + "\"]}", "utf-8", false);
        assertTrue(store.isCacheExpired(url));

        // Saving the same max-age again makes the copy fresh, so a new save restarts its age.
        store.saveHeaders(url, headers("Cache-Control", "max-age=60"));
        assertFalse(store.isCacheExpired(url));
    }

    @Test
    public void trimmingACacheOverTenMegabytesDropsTheOldestPagesAndTheFilesNoPageLists() throws Exception {
        // A file that no page config lists.
        File stray = new File(CacheDirs.getCacheRoot(context), "stray");
        FileUtils.writeBytes(stray, new byte[1]);
        File[] files = new File[3];
        for (int i = 0; i < files.length; i++) {
            String url = "https://pages.example/" + i + ".html";
            // Three pages of 4 MiB each total 12 MiB.
            files[i] = new File(store.saveResource(url, new byte[4 * 1024 * 1024]));
            // Last-modified times of 1e9, 2e9 and 3e9 ms make page 0 the oldest and page 2 the
            // newest.
            files[i].setLastModified(1000000000L * (i + 1));
            store.saveHeaders(url, headers("Content-Type", "text/html"));
            OfflineConfig.OfflineAsset html = new OfflineConfig.OfflineAsset();
            html.setUrl(url);
            html.setPath(files[i].getPath());
            OfflineConfig config = new OfflineConfig();
            config.setUrl(url);
            config.updateAsset(html);
            assertTrue(configManager.saveConfig(config));
        }

        // Dropping pages 0 and 1 leaves 4 MiB. The newest page keeps its config, file and headers,
        // while the stray file is deleted.
        store.trimCache();
        assertFalse(stray.exists());
        assertNull(configManager.getConfig("https://pages.example/0.html"));
        assertNull(configManager.getConfig("https://pages.example/1.html"));
        assertFalse(files[0].exists() || files[1].exists());
        assertNotNull(configManager.getConfig("https://pages.example/2.html"));
        assertTrue(files[2].exists());
        assertNotNull(store.loadHeaders("https://pages.example/2.html"));
    }
}
