/*
 * Writes the SDK's messages to the Android log at info level.
 */
package com.fenreria.sdk.core;

import android.util.Log;

public class AdLogger {

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
