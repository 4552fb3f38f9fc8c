/*
 * Process-wide store of values kept per URL; every lookup first passes the URL through
 * DomainUtils.stripQuery, so variants that normalize to the same string share one entry. Each
 * entry may hold a Boolean, an InputStream and an Object. The Boolean and Object readers leave the
 * entry in place, while takeStream removes it, so a stream can be taken at most once per entry.
 */
package com.fenreria.sdk;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AssetCache2 {

    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile AssetCache2 instance = null;
    private static final Object lock = new Object();

    private Map<String, CacheEntry> cache;

    private AssetCache2() {
        cache = new HashMap<>();
    }

    public static AssetCache2 getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AssetCache2();
                }
            }
        }
        return instance;
    }

    /**
     * A null result means either no entry or an entry with no Boolean; callers cannot tell these
     * apart.
     */
    public Boolean getBoolean(String url) {
        if ((url == null) || (url.length() == 0)) return null;
        url = DomainUtils.stripQuery(url);

        Boolean cached;
        CacheEntry entry = cache.get(url);
        if (entry != null) {
            cached = entry.getBoolean();
        } else {
            cached = null;
        }

        return cached;
    }

    public InputStream takeStream(String url) {
        if ((url == null) || (url.length() == 0)) return null;
        url = DomainUtils.stripQuery(url);

        InputStream cached;
        CacheEntry entry = cache.get(url);
        if (entry != null) {
            cached = entry.getStream();
            // Removing the whole entry also drops its Boolean and Object, so later getBoolean or
            // getObject calls for this URL return null.
            cache.remove(url);
        } else {
            cached = null;
        }

        return cached;
    }

    public Object getObject(String url) {
        if ((url == null) || (url.length() == 0)) return null;
        url = DomainUtils.stripQuery(url);

        Object cached;
        CacheEntry entry = cache.get(url);
        if (entry != null) {
            cached = entry.getObject();
        } else {
            cached = null;
        }

        return cached;
    }

    private static class CacheEntry {
        private Boolean bool;
        private InputStream stream;
        private Object object;

        Boolean getBoolean() {
            return bool;
        }

        InputStream getStream() {
            return stream;
        }

        Object getObject() {
            return object;
        }
    }
}
