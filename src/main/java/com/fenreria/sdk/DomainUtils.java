package com.fenreria.sdk;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class DomainUtils {

    /**
     * Only these labels are stepped over when finding the top private domain; any other label,
     * country codes included, ends the walk.
     */
    private static final Set<String> TOP_LEVEL_DOMAINS = new HashSet<String>(
            Arrays.asList("com", "org", "net", "edu", "gov", "mil",
                    "aero", "biz", "coop", "info", "museum", "name", "pro")
    );
    /**
     * Four dot-separated groups of one to three digits, not range-checked. Callers use matches(),
     * so the whole host must fit the pattern.
     */
    private static Pattern IP_PATTERN = Pattern.compile("(\\d{1,3}\\.){3}(\\d{1,3})");

    /**
     * Get the part of the url before the first slash after the host, such as:
     * http://m.example
     *
     * @param url url
     */
    public static String getUrlOrigin(String url) {
        try {
            String host = new URL(url).getHost();
            if (host != null) {
                int pathStart = url.indexOf("/", url.indexOf(host) + host.length());
                if (pathStart < 0) {
                    // No path after the host, as in the example above: take the url to its end
                    pathStart = url.length();
                }
                if (pathStart >= 0 && pathStart <= url.length()) {
                    return url.substring(0, pathStart);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get top private domain with a leading dot, such as .example.com for www.example.com.
     * If the host is an IP address, the host itself is returned.
     *
     * @param uri url
     */
    private static String getTopPrivateDomain(URI uri) {
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        if (IP_PATTERN.matcher(host).matches()) {
            return host;
        }
        String[] hostParts = host.split("\\.");
        if (hostParts.length < 2) {
            return "." + host;
        } else {
            // Eat the parts of the domain from the end until a part that is not a known TLD
            StringBuilder buf = new StringBuilder();
            buf.insert(0, hostParts[hostParts.length - 1]);
            buf.insert(0, ".");

            for (int i = hostParts.length - 2; i >= 0; i--) {
                String part = hostParts[i];
                buf.insert(0, part);
                buf.insert(0, ".");
                if (!TOP_LEVEL_DOMAINS.contains(part)) {
                    // Found the domain!
                    return buf.toString();
                }
            }
            return "." + host;
        }
    }

    /**
     * Determine whether the 2 urls show pointing to the same location
     *
     * @param url1 first url
     * @param url2 second url
     * @return true if the 2 urls are same
     */
    public static boolean isSameUrl(String url1, String url2) {
        // compare the url strings first, if 2 urls are same,
        // we don't have to do anything else
        if (isEqualOrEmpty(url1, url2)) {
            return true;
        }
        // Past this point the strings differ and are not both empty, so one null means no match.
        if (url1 == null || url2 == null) {
            return false;
        }
        URL first, second;
        try {
            // Decoding comes before parsing, so an encoded ? or # becomes a real query or fragment
            // separator, and + becomes a space.
            first = new URL(decodeUrl(url1));
            second = new URL(decodeUrl(url2));
        } catch (MalformedURLException e) {
            return false;
        }
        // Fragment and query are compared as exact strings, with null and empty counting as equal;
        // the same parameters in another order don't match.
        if (!isEqualOrEmpty(first.getRef(), second.getRef())) {
            return false;
        }
        if (!isEqualOrEmpty(first.getQuery(), second.getQuery())) {
            return false;
        }
        return isSameLocation(first, second);
    }

    /**
     * Determine whether the 2 urls show pointing to the same location:
     * protocol, path (ignoring a trailing slash), port and host must all be the same.
     *
     * @param url1 first url
     * @param url2 second url
     * @return true if same
     */
    private static boolean isSameLocation(URL url1, URL url2) {
        // The reference check lets two null protocols pass; otherwise the compare ignores case, so
        // HTTP and http match.
        if (url1.getProtocol() != url2.getProtocol()
                && (url1.getProtocol() == null || !url1.getProtocol().equalsIgnoreCase(url2.getProtocol()))) {
            return false;
        }
        // Compare path
        String path1 = stripTrailingSlash(url1.getPath());
        String path2 = stripTrailingSlash(url2.getPath());
        //noinspection StringEquality
        if (path1 != path2 && (path1 == null || !path1.equals(path2))) {
            return false;
        }
        // Compare port
        int port1 = url1.getPort() != -1 ? url1.getPort() : url1.getDefaultPort();
        int port2 = url2.getPort() != -1 ? url2.getPort() : url2.getDefaultPort();
        if (port1 != port2) {
            return false;
        }
        return isSameHost(url1, url2);
    }

    /**
     * Get host suffixes, such as:
     * For host: a.nb.xyz.com return .a.nb.xyz.com, .nb.xyz.com, .xyz.com, .com
     * (a leading www part is skipped)
     * For IP: 192.168.1.19, return 192.168.1.19
     *
     * @param url url
     * @return host suffix
     */
    public static String[] getHostSuffixes(URL url) {
        String host = url.getHost();
        if (IP_PATTERN.matcher(host).matches()) {
            // IP address
            return new String[] {
                    host
            };
        }
        String[] hostParts = host.split("\\.");
        List<String> suffixList = new ArrayList<>();
        for (int i = 0; i < hostParts.length; i++) {
            if (i == 0 && "www".equals(hostParts[i])) {
                // Ignore www
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (int j = i; j < hostParts.length; j++) {
                sb.append(".");
                sb.append(hostParts[j]);
            }
            suffixList.add(sb.toString());
        }
        return suffixList.toArray(new String[suffixList.size()]);
    }

    /**
     * Strip the query string from the URL
     *
     * @param url url
     * @return url without query string
     */
    public static String stripQuery(String url) {
        if (url == null) {
            return url;
        }
        int pos = url.indexOf("?");
        // pos > 0 rather than >= 0, so a string starting with ? is returned whole.
        if (pos > 0) {
            return url.substring(0, pos);
        }
        return url;
    }

    /**
     * Determine whether the 2 strings are equal(with empty check)
     *
     * @param a String a
     * @param b String b
     * @return true if same
     */
    private static boolean isEqualOrEmpty(String a, String b) {
        // null and an empty string count as equal here.
        if (a == b) {
            return true;
        }
        if (a != null && a.equals(b)) {
            return true;
        }
        int aLength = a != null ? a.length() : 0;
        int bLength = b != null ? b.length() : 0;
        return aLength == 0 && bLength == 0;
    }

    /**
     * Determine whether 2 URLs have the same host
     *
     * @param url1 url1
     * @param url2 url2
     * @return true if the 2 URLs have same host
     */
    private static boolean isSameHost(URL url1, URL url2) {
        if (url1.getHost() != null && url2.getHost() != null) {
            // Host names compare without regard to case.
            return url1.getHost().equalsIgnoreCase(url2.getHost());
        }
        return
                url1.getHost() == null &&
                        url2.getHost() == null;
    }

    /**
     * Get root domain, such as http://www.example.com returns .example.com
     *
     * @param url url
     */
    public static String getRootDomain(String url) {
        if (url == null) {
            return null;
        }
        // Only http and https urls are handled; a URI syntax error returns null.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return null;
        }
        try {
            return getTopPrivateDomain(new URI(url));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static String decodeUrl(String url) {
        try {
            // The one-argument decode uses the platform default charset and turns + into a space.
            // A bad % escape throws, and the input is then returned unchanged.
            return URLDecoder.decode(url);
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Strip the trailing slash from url, for example, www.example.com/ will turn to www.example.com
     *
     * @param url url
     */
    public static String stripTrailingSlash(String url) {
        if (url == null) {
            return url;
        }
        int lastSlashIndex = url.lastIndexOf("/");
        if (lastSlashIndex < 0) {
            return url;
        }
        // Only one trailing slash is removed: a/b// becomes a/b/, and / becomes an empty string.
        if (lastSlashIndex == url.length() - 1) {
            return url.substring(0, url.lastIndexOf("/"));
        }
        return url;
    }
}
