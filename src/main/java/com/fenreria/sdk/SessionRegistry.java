package com.fenreria.sdk;

import androidx.browser.customtabs.CustomTabsSession;

public class SessionRegistry {
    public static void register(CustomTabsSession session) { throw new UnsupportedOperationException("issue 6"); }
}
