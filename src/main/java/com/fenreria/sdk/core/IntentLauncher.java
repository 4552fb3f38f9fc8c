package com.fenreria.sdk.core;

import android.app.Activity;
import android.content.Context;

public class IntentLauncher {
    public static boolean openInPackage(Context context, String packageName, String url) { throw new UnsupportedOperationException("issue 6"); }
    public static boolean launchDeeplink(Activity activity, String url, String fallbackUrl, int requestCode) { throw new UnsupportedOperationException("issue 6"); }
    public static boolean launchBrowser(Activity activity, String url, boolean x) { throw new UnsupportedOperationException("issue 6"); }
    public static boolean launchMarket(Activity activity, String url, String fallbackUrl) { throw new UnsupportedOperationException("issue 6"); }
}
