/*
 * A named keyword list with an optional expiry given in epoch seconds. contains matches entries
 * exactly, and isExpired compares the expiry with the current clock.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

/**
 * 可能会过期的词表
 */

public class ExpiringWordList {

    private String name;

    public String getName() {
        return name;
    }

    private String[] keywords;

    /**
     * Epoch seconds. A value of zero or below means the list never expires.
     */
    private int expireTime;

    public boolean contains(String keyword) {
        if (keywords == null) return false;
        for(String content : keywords) {
            // TextUtils.equals is null-safe, so a null keyword matches a null entry.
            if (TextUtils.equals(content, keyword)) {
                return true;
            }
        }
        return false;
    }

    public boolean isExpired() {
        if (expireTime <= 0) return false;
        // Example: with expireTime 1000, the list is expired from the moment the clock reaches
        // second 1000, because the test is >=.
        return System.currentTimeMillis() / 1000 >= expireTime;
    }
}
