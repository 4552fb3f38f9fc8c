package com.fenreria.sdk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stats events of one process, stored one JSON a line in files of the stats folder. The process appends to its
 * own current file, which {@link #flush()} closes for upload. A closed file is locked (renamed) while it uploads,
 * removed when the upload is accepted and restored when it fails. The main process uploads the closed files of every
 * process of the app, another process only its own.
 */
class StatsCache implements StatsManager.StatsFileStore {

    /**
     * Files are "<process>.log" (current), "<process>@<ms>.stats" (closed), and a closed name plus
     * ".lock" while uploading.
     */
    private static final String CURRENT = ".log";
    private static final String CLOSED = ".stats";
    private static final String LOCKED = ".lock";

    private final boolean isMainProcess;
    private final String processName;
    private final File dir;
    /**
     * Holds the thread that locked each file; it covers this process's locks only.
     */
    private final Map<String, Thread> uploaders = new ConcurrentHashMap<>();

    /**
     * @param processName the process's name
     * @param dir   the stats folder, null if there is none
     */
    StatsCache(boolean isMainProcess, String processName, String dir) {
        this.isMainProcess = isMainProcess;
        // Without a process name, the events go to "stats" files.
        this.processName = processName != null ? processName : "stats";
        this.dir = dir != null ? new File(dir) : null;
    }

    /**
     * Appends an event to the process's current file.
     *
     * @return false if the stats folder can't take it
     */
    synchronized boolean insert(int priority, String json) {
        if (dir == null) {
            return false;
        }
        try {
            // The file holds one event per line, so json must be a single line.
            FileUtils.writeString(new File(dir, processName + CURRENT), json + "\n", "UTF-8", true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Closes the current file, if it holds events, for upload.
     */
    synchronized void flush() {
        // File accepts a null parent, so building it before the null check does not throw. A
        // missing file has length 0.
        File current = new File(dir, processName + CURRENT);
        if (dir == null || current.length() == 0) {
            return;
        }
        long time = System.currentTimeMillis();
        File closed;
        // Bumped by 1 ms until neither the closed name nor its locked name exists, so a flush
        // never overwrites a waiting or uploading file.
        while ((closed = new File(dir, processName + "@" + time + CLOSED)).exists()
                || new File(dir, closed.getName() + LOCKED).exists()) {
            time++;
        }
        //noinspection ResultOfMethodCallIgnored
        current.renameTo(closed);
    }

    /**
     * @return the closed files that wait for upload
     */
    synchronized List<String> getFileNames() {
        List<String> names = new ArrayList<>();
        String[] files = dir != null ? dir.list() : null;
        if (files != null) {
            for (String name : files) {
                // The "@" keeps a process from taking the files of another whose name merely
                // starts with its own.
                if (name.endsWith(CLOSED) && (isMainProcess || name.startsWith(processName + "@"))) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Takes a closed file for the calling upload; false if another upload has it or it is gone.
     */
    @Override
    public boolean lockFile(String name) {
        // The rename is the lock: once it succeeds the source name is gone, so a second caller's
        // rename fails.
        if (dir == null || !new File(dir, name).renameTo(new File(dir, name + LOCKED))) {
            return false;
        }
        uploaders.put(name, Thread.currentThread());
        return true;
    }

    /**
     * @return the events of a file that the calling upload locked, one JSON a line, else null
     */
    @Override
    public String readStoredEvents(String name) {
        // Only the thread that locked the file may read it.
        if (uploaders.get(name) != Thread.currentThread()) {
            return null;
        }
        try {
            return FileUtils.readString(new File(dir, name + LOCKED), "UTF-8");
        } catch (IOException e) {
            // A read failure surfaces unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean removeFile(String name) {
        uploaders.remove(name);
        return new File(dir, name + LOCKED).delete();
    }

    @Override
    public boolean restoreFile(String name) {
        uploaders.remove(name);
        return new File(dir, name + LOCKED).renameTo(new File(dir, name));
    }
}
