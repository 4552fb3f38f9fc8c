/*
 * Saves and loads string values in one private SharedPreferences file shared by every caller. Both
 * methods go through the same getPreferences, so keys saved here are visible to load.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.fenreria.sdk_preferences", Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        // apply commits in the background, so the call returns before the value reaches disk.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String load(Context context, String key, String defValue) {
        // Returns defValue when the key has never been saved.
        return getPreferences(context).getString(key, defValue);
    }

}
