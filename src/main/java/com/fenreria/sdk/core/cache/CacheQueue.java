/*
 * Keeps an ordered list of ExpiringWordList entries with unique names. put drops any entry with
 * the same name before appending, so putting A, B, then a new A leaves B, A at the tail. Lookups
 * scan from the head and remove only the first hit.
 */
package com.fenreria.sdk.core.cache;

import android.text.TextUtils;

import com.fenreria.sdk.ExpiringWordList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class CacheQueue {

    private final LinkedList<ExpiringWordList> items = new LinkedList<>();

    /**
     * Matches by name with the null-safe TextUtils.equals, so two null names count as equal;
     * returns the removed entry, or null if none matched.
     */
    public ExpiringWordList removeExisting(ExpiringWordList w) {
        for (Iterator<ExpiringWordList> it = items.iterator(); it.hasNext(); ) {
            ExpiringWordList wordList = it.next();
            if (TextUtils.equals(wordList.getName(), w.getName())) {
                it.remove();
                return wordList;
            }
        }
        return null;
    }

    /**
     * Both conditions must hold: the entry contains key and its name equals url.
     */
    public ExpiringWordList removeMatching(String key, String url) {
        for (Iterator<ExpiringWordList> it = items.iterator(); it.hasNext(); ) {
            ExpiringWordList wordList = it.next();
            if (wordList.contains(key) && TextUtils.equals(wordList.getName(), url)) {
                it.remove();
                return wordList;
            }
        }
        return null;
    }

    /**
     * Returns a copy, so callers can iterate it while the queue itself changes.
     */
    public List<ExpiringWordList> snapshot() {
        return new ArrayList<>(items);
    }

    public int size() {
        return items.size();
    }

    public void put(ExpiringWordList w) {
        removeExisting(w);
        items.add(w);
    }

    public boolean remove(ExpiringWordList found) {
        return items.remove(found);
    }
}
