package com.fenreria.sdk;

/**
 * The trust levels of the pages shown in the SDK's web views. A page's level comes from its domain: the SDK's own
 * domain is trusted, any other page is not. A page may call the bridge methods whose permission its level reaches
 * and navigate to the urls whose level does not exceed its own.
 */
public class PermissionManager {
    private static final long LEVEL_UNTRUSTED = 0L;
    private static final long LEVEL_TRUSTED = 255L;

    private static final String SDK_DOMAIN = ".sdk-host.example";

    private static final PermissionManager instance = new PermissionManager();

    public static PermissionManager getInstance() {
        return instance;
    }

    /**
     * @return the trust level of the page at the url, by its domain
     */
    public long getWebLevel(String url) {
        return SDK_DOMAIN.equals(DomainUtils.getRootDomain(url)) ? LEVEL_TRUSTED : LEVEL_UNTRUSTED;
    }

    /**
     * @return whether a page of the given level may navigate to the url
     */
    public boolean hasPermission(long webLevel, String url) {
        return webLevel >= getWebLevel(url);
    }

    /**
     * @return whether the page at the url may call a bridge method of the given permission
     */
    public boolean checkPermission(String url, long permission) {
        return getWebLevel(url) >= permission;
    }
}
