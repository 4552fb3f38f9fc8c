package com.fenreria.sdk;

import android.content.Context;

public class BrowserPackageResolver {
    public static String resolve(Context context) { throw new UnsupportedOperationException("issue 6"); }
}
