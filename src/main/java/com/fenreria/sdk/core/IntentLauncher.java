package com.fenreria.sdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

/**
 * Starts the activities that an ad's links name: a store app, a deep link, the browser. Each is true only when an
 * activity was started.
 */
public class IntentLauncher {

    private static final String MARKET_PACKAGE = "com.android.vending";

    /**
     * Opens the url in the app of the given package, such as a market url in the store app.
     */
    public static boolean openInPackage(Context context, String packageName, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(packageName);
        return start(context, intent, -1);
    }

    /**
     * Opens a deep link (an intent:// url or a url of any scheme), else the fallback url in the browser.
     */
    public static boolean launchDeeplink(Activity activity, String url, String fallbackUrl, int requestCode) {
        try {
            Intent intent = url.startsWith("intent://")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            if (start(activity, intent, requestCode)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return fallbackUrl != null && launchBrowser(activity, fallbackUrl, false);
    }

    /**
     * Opens a network url in the browser.
     */
    public static boolean launchBrowser(Activity activity, String url, boolean newTask) {
        if (!URLUtil.isNetworkUrl(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return start(activity, intent, -1);
    }

    /**
     * Opens a market url in the store app, else in any app that takes it, else the fallback url in the browser.
     */
    public static boolean launchMarket(Activity activity, String marketUrl, String fallbackUrl) {
        return openInPackage(activity, MARKET_PACKAGE, marketUrl)
                || start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)), -1)
                || (fallbackUrl != null && launchBrowser(activity, fallbackUrl, false));
    }

    private static boolean start(Context context, Intent intent, int requestCode) {
        if (context == null || intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
