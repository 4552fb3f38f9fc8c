package com.fenreria.sdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fenreria.sdk.ApiClient;
import com.fenreria.sdk.SdkInfo;
import com.fenreria.sdk.StatsEvent;
import com.fenreria.sdk.StatsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SDK's stats settings: the events go to the stats endpoint that the ad server names in
 * {@link SdkInfo#getEasyLogInfo()}, signed with its key and secret, with the app's and the device's common params.
 * Until the SDK has its info the url is empty and the events stay stored. When the app goes to the background the
 * stored events are flushed and uploaded.
 */
class SdkStatsConfig implements StatsManager.StatsConfig, AppLifecycleListener {

    /**
     * StatsManager keys the stored events by the process's name: each process stores its own.
     */
    @Override
    public String getProcessName() {
        // Null below Android P, where Application.getProcessName is unavailable.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : null;
    }

    @Override
    public String buildUploadUrl(String json) {
        SdkInfo.EasyLogInfo info = easyLogInfo();
        // Null until the SDK info names the stats endpoint.
        return info != null ? info.getScheme() + "://" + info.getHost() + info.getPath() : null;
    }

    /**
     * The stats key, the time and a signature of the three with the body, keyed with the stats secret.
     */
    @Override
    public Map<String, String> getHeaders(String json) {
        SdkInfo.EasyLogInfo info = easyLogInfo();
        if (info == null) {
            return null;
        }
        // Sorted as body, key, timestamp, so the signed text is
        // "body=<json>&key=<key>&timestamp=<ms>", with the json raw.
        Map<String, String> signed = new TreeMap<>();
        signed.put("key", info.getKey());
        signed.put("timestamp", String.valueOf(System.currentTimeMillis()));
        signed.put("body", json);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Log-Key", signed.get("key"));
        // The header must carry the same timestamp that was signed, so it is read back from the
        // map.
        headers.put("X-Log-Timestamp", signed.get("timestamp"));
        headers.put("X-Log-Sign", ApiClient.sign(signed, info.getSecret()));
        return headers;
    }

    @Override
    public Map<String, Object> getCommonParams() {
        Context context = AdSdkManager.getInstance().getContext();
        Map<String, Object> params = new HashMap<>();
        params.put("appKey", AdSdkManager.getInstance().getAppKey());
        params.put("client", AppInfo.client);
        params.put("appVer", AppInfo.appVersion);
        params.put("sdkVer", AppInfo.version);
        params.put("platform", "android");
        params.put("osVer", AppInfo.osVersion);
        params.put("country", AppInfo.countryCode);
        params.put("deviceId", DeviceIdProvider.getDeviceId(context));
        params.put("uid", DeviceIdProvider.getUid(context));
        return params;
    }

    /**
     * An event is uploaded under its module: one without a module or a name is not kept.
     */
    @Override
    public boolean acceptsEvent(StatsEvent event) {
        return !TextUtils.isEmpty(event.getModule()) && !TextUtils.isEmpty(event.getEvent());
    }

    @Override
    public void onForeground() {
    }

    @Override
    public void onBackground() {
        // Flushed first, so the events of the current file go out in this upload.
        StatsManager.flushEvents();
        StatsManager.uploadStoredEvents();
    }

    private static SdkInfo.EasyLogInfo easyLogInfo() {
        SdkInfo info = AdSdkManager.getInstance().getSdkInfo();
        return info != null ? info.getEasyLogInfo() : null;
    }
}
