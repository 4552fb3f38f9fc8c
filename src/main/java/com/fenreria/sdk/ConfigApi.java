package com.fenreria.sdk;

import android.content.Context;

public class ConfigApi {
    public static ConfigApi getInstance(Context context) { throw new UnsupportedOperationException("issue 7"); }
    public boolean isInterceptable(String url) { throw new UnsupportedOperationException("issue 7"); }
    public void fetchConfig(String url, OfflineHtmlLoader.Listener listener) { throw new UnsupportedOperationException("issue 7"); }
    public boolean needsUpdate(OfflineConfig config) { throw new UnsupportedOperationException("issue 7"); }
    public static boolean isUsable(OfflineConfig config) { throw new UnsupportedOperationException("issue 7"); }
}
