package com.fenreria.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the stats events in memory when the stats folder can't take them, in the same way as {@link StatsCache}:
 * one JSON a line, the current lines closed by {@link #flush()} into a named batch that is locked while it uploads,
 * removed when the upload is accepted and restored when it fails.
 */
class LogStore implements StatsManager.StatsFileStore {

    private final StringBuilder current = new StringBuilder();
    private final Map<String, String> closed = new LinkedHashMap<>();
    private final Map<String, String> locked = new HashMap<>();
    private final Map<String, Thread> uploaders = new HashMap<>();
    private int count = 0;

    LogStore() {
    }

    synchronized boolean insert(int priority, String json) {
        current.append(json).append('\n');
        return true;
    }

    synchronized void flush() {
        if (current.length() > 0) {
            closed.put("log-" + (++count), current.toString());
            current.setLength(0);
        }
    }

    synchronized List<String> getFileNames() {
        return new ArrayList<>(closed.keySet());
    }

    @Override
    public synchronized boolean lockFile(String name) {
        String events = closed.remove(name);
        if (events == null) {
            return false;
        }
        locked.put(name, events);
        uploaders.put(name, Thread.currentThread());
        return true;
    }

    @Override
    public synchronized String readStoredEvents(String name) {
        return uploaders.get(name) == Thread.currentThread() ? locked.get(name) : null;
    }

    @Override
    public synchronized boolean removeFile(String name) {
        uploaders.remove(name);
        return locked.remove(name) != null;
    }

    @Override
    public synchronized boolean restoreFile(String name) {
        uploaders.remove(name);
        String events = locked.remove(name);
        if (events == null) {
            return false;
        }
        closed.put(name, events);
        return true;
    }
}
