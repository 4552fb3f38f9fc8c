package com.fenreria.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the host app lets the SDK use the network in the background.
 */
public class NetworkPolicy {

    public static boolean isAllowed(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }
}
