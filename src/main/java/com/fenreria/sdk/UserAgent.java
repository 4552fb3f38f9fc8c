/*
 * Supplies a user-agent string cached in a static field and saved to a file in the app's files
 * directory. The first call fills the cache from that file and starts a background thread that
 * fetches the platform default and writes it back for later starts. Until that thread finishes,
 * callers get the saved value, or null on a first run.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.io.File;
import java.io.IOException;

class UserAgent {

    private static final String USER_AGENT_FILENAME = "fenreria.useragent";
    private static String userAgent;
    private static boolean userAgentInitialized = false;

    public static synchronized String getUserAgent(Context context) {
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = loadSavedUserAgent(context);
        }
        if (!userAgentInitialized) {
            // The flag is set while the class lock is held, so at most one refresh thread is
            // started.
            userAgentInitialized = true;
            // Refresh the cached value once in the background and persist it for the next start.
            new Thread() {
                @Override
                public void run() {
                    userAgent = fetchDefaultUserAgent(context);
                    saveUserAgent(context, userAgent);
                }
            }.start();
        }
        return userAgent;
    }

    private static boolean saveUserAgent(Context context, String userAgent) {
        File file = new File(context.getFilesDir(), USER_AGENT_FILENAME);
        // An existing file is overwritten; if createNewFile throws, the write is still attempted.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileUtils.writeFile(file, userAgent, "utf-8");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String loadSavedUserAgent(Context context) {
        File file = new File(context.getFilesDir(), USER_AGENT_FILENAME);
        if (file.exists()) {
            String ua = null;
            try {
                ua = FileUtils.readFile(file, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }

            return ua;
        }

        return null;
    }

    private static String fetchDefaultUserAgent(Context context) {
        // WebSettings.getDefaultUserAgent exists from API 17; on older versions, or if it throws,
        // the JVM http.agent property is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                // ignore
            }
        }

        return System.getProperty("http.agent");
    }
}
