/*
 * Collects the key-value parameters of one SDK request and exports them either as strings or as a
 * Gson object. The constructor rewrites the URL host through UrlResolver. It also pre-fills common
 * device and app fields from AppInfo and the SDK context, which callers then extend or override
 * with put.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.AppInfo;
import com.fenreria.sdk.core.DeviceIdProvider;
import com.fenreria.sdk.core.UrlResolver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RequestParams {

    /**
     * Keys are unique: put replaces any earlier value, so a caller's put overrides a pre-filled
     * field with the same key.
     */
    private final Map<String, Object> params = new HashMap<>();

    private final String url;

    public RequestParams(String url) {
        this.url = resolveUrl(url);

        put("network", NetworkUtils.getNetworkType(AdSdkManager.getInstance().getContext()));
        put("manufacturer", android.os.Build.MANUFACTURER);
        put("device_model", android.os.Build.MODEL);
        put("utc", System.currentTimeMillis());
        put("version", AppInfo.version);
        put("", AppInfo.version);
        put("client", AppInfo.client);
        put("", AppInfo.client);
        put("flavor", "");
        put("product", "");
        put("advertiser_id", AppInfo.advertiserId);
        put("platform", "android");

        // uid and appversion are added only when the SDK context exists; a failed package lookup
        // just leaves appversion out.
        Context context = AdSdkManager.getInstance().getContext();
        if (context != null) {
            put("uid", DeviceIdProvider.getDeviceId(context));

            String versionName = null;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (Exception ignored) {
            }
            if (versionName != null) {
                put("appversion", versionName);
            }
        }

        JsonElement publisherFlag = AppInfo.publisherFlag;
        if (publisherFlag != null) {
            put("publisher_flag", publisherFlag);
        }

        String countryCode = AppInfo.countryCode;
        if (countryCode != null) {
            put("country_code", countryCode);
        }

    }

    private static String resolveUrl(String url) {
        if (url == null) {
            return null;
        }

        String resolvedDomain = UrlResolver.resolve(url);
        if (resolvedDomain == null) {
            return url;
        }

        try {
            URL orgUrl = new URL(url);
            String orgDomain = orgUrl.getHost();
            // replaceFirst treats the host as a regular expression, so each dot matches any
            // character; the first match replaced is normally the host right after the scheme.
            return url.replaceFirst(orgDomain, resolvedDomain);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }


    public RequestParams put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null values are dropped, and all others use toString, so a JsonElement becomes its JSON
     * text.
     */
    public Map<String, String> toStringMap() {
        Map<String, String> kvs = new HashMap<String, String>();
        for (Map.Entry<String, Object> e : this.params.entrySet()) {
            if (e.getValue() != null) {
                kvs.put(e.getKey(), e.getValue().toString());
            }
        }
        return kvs;
    }

    /**
     * Keeps only strings, characters, booleans, numbers and JSON elements; null and any other type
     * are left out, unlike in toStringMap.
     */
    public JsonObject toJsonObject() {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, Object> e : this.params.entrySet()) {
            if (e.getValue() instanceof String) {
                obj.addProperty(e.getKey(), (String) e.getValue());
            } else if (e.getValue() instanceof Character) {
                obj.addProperty(e.getKey(), (Character) e.getValue());
            } else if (e.getValue() instanceof Boolean) {
                obj.addProperty(e.getKey(), (Boolean) e.getValue());
            } else if (e.getValue() instanceof Number) {
                obj.addProperty(e.getKey(), (Number) e.getValue());
            } else if (e.getValue() instanceof JsonElement) {
                obj.add(e.getKey(), (JsonElement) e.getValue());
            }
        }
        return obj;
    }

}
