package com.fenreria.sdk;

import java.util.List;

class StatsCache implements StatsManager.StatsFileStore {
    StatsCache(boolean isMainProcess, String appId, String dir) { }
    boolean insert(int priority, String json) { throw new UnsupportedOperationException("issue 8"); }
    void flush() { throw new UnsupportedOperationException("issue 8"); }
    List<String> getFileNames() { throw new UnsupportedOperationException("issue 8"); }
    public boolean lockFile(String name) { throw new UnsupportedOperationException("issue 8"); }
    public String readStoredEvents(String name) { throw new UnsupportedOperationException("issue 8"); }
    public boolean removeFile(String name) { throw new UnsupportedOperationException("issue 8"); }
    public boolean restoreFile(String name) { throw new UnsupportedOperationException("issue 8"); }
}
