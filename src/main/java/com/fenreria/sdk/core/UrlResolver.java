package com.fenreria.sdk.core;

/**
 * Where the SDK's fixed API host really is: the system property {@code fenreria.api.host} (host[:port])
 * points it elsewhere, such as at a stand-in server on this machine.
 */
public class UrlResolver {

    public static final String HOST_PROPERTY = "fenreria.api.host";

    /**
     * @return the host to use in place of the url's own, or null to keep it.
     */
    public static String resolve(String url) {
        return System.getProperty(HOST_PROPERTY);
    }
}
