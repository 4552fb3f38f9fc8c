package com.fenreria.sdk;

import androidx.browser.customtabs.CustomTabsSession;

/**
 * Keeps the current custom tabs session.
 */
public class SessionRegistry {
    private static CustomTabsSession currentSession;

    public static void register(CustomTabsSession session) {
        currentSession = session;
    }
}
