package com.fenreria.sdk;

public class PermissionManager {
    private static final PermissionManager instance = new PermissionManager();

    public static PermissionManager getInstance() {
        return instance;
    }

    public long getWebLevel(String url) {
        throw new UnsupportedOperationException("issue 6");
    }

    public boolean hasPermission(long webLevel, String url) {
        throw new UnsupportedOperationException("issue 6");
    }

    public boolean checkPermission(String url, long permission) {
        throw new UnsupportedOperationException("issue 6");
    }
}
