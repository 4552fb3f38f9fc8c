/*
 * Tests the two StatsManager.StatsFileStore implementations: StatsCache, which writes files into a
 * folder per process name, and LogStore, which holds events in memory. Inserted events become
 * listed files only after flush. assertUploadsOnce then walks a listed file through lock, read,
 * restore and remove.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class StatsCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachProcessClosesItsOwnFileAndTheMainProcessUploadsTheFilesOfEveryProcess() throws Exception {
        // Both caches share one folder, and only the first is the main process.
        StatsCache main = new StatsCache(true, "app", folder.getRoot().getPath());
        StatsCache remote = new StatsCache(false, "app:remote", folder.getRoot().getPath());
        assertTrue(main.insert(0, "{\"a\":1}"));
        assertTrue(main.insert(0, "{\"a\":2}"));
        assertTrue(remote.insert(0, "{\"b\":1}"));
        // Before a flush no file is listed.
        assertTrue(main.getFileNames().isEmpty());

        main.flush();
        // The second flush has nothing new, which is why the main cache later lists two files and
        // not three.
        main.flush();
        remote.flush();
        List<String> own = remote.getFileNames();
        assertEquals(1, own.size());
        // A process's file name starts with its process name and "@".
        assertTrue(own.get(0).startsWith("app:remote@"));
        // The main process lists every process's file; removing the remote one leaves its own,
        // which holds both events one per line.
        List<String> all = main.getFileNames();
        assertEquals(2, all.size());
        all.removeAll(own);
        assertUploadsOnce(main, all.get(0), "{\"a\":1}\n{\"a\":2}\n", main::getFileNames);
    }

    @Test
    public void withoutAStatsFolderTheEventsAreKeptInMemory() throws Exception {
        // A null folder makes StatsCache.insert return false.
        assertFalse(new StatsCache(true, "app", null).insert(0, "{\"a\":1}"));
        LogStore store = new LogStore();
        store.insert(0, "{\"a\":1}");
        assertTrue(store.getFileNames().isEmpty());
        store.flush();
        // As above, a flush with nothing new adds no name, leaving one.
        store.flush();
        assertEquals(1, store.getFileNames().size());
        assertUploadsOnce(store, store.getFileNames().get(0), "{\"a\":1}\n", store::getFileNames);
    }

    /**
     * A stored file is read by the one upload that locked it, restored for a later upload when that one fails and
     * gone when it succeeds.
     */
    private static void assertUploadsOnce(StatsManager.StatsFileStore store, String name, String events,
                                          Supplier<List<String>> waiting) throws Exception {
        // Locking takes the file off the waiting list. A lock or read from another thread fails
        // (false or null) while the locking thread reads the events.
        assertTrue(store.lockFile(name));
        assertFalse(waiting.get().contains(name));
        assertFalse(CompletableFuture.supplyAsync(() -> store.lockFile(name)).get());
        assertNull(CompletableFuture.supplyAsync(() -> store.readStoredEvents(name)).get());
        assertEquals(events, store.readStoredEvents(name));

        // A restored file is listed and lockable again. A removed one is gone for good, so a later
        // lock fails.
        assertTrue(store.restoreFile(name));
        assertTrue(waiting.get().contains(name));
        assertTrue(store.lockFile(name));
        assertTrue(store.removeFile(name));
        assertFalse(waiting.get().contains(name));
        assertFalse(store.lockFile(name));
    }
}
