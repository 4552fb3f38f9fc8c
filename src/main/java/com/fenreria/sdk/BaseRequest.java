/*
 * Base for stats requests: the constructor stamps each request with device uid, OS version and app
 * version before any subclass fields are set. Subclasses supply getModule and getEvent, which name
 * the stats module and the event.
 */
package com.fenreria.sdk;

import android.content.Context;

import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.AppInfo;
import com.fenreria.sdk.core.DeviceIdProvider;
import com.google.gson.annotations.SerializedName;

public abstract class BaseRequest extends StatsEvent {

    @SerializedName("uid")
    private String uid;

    @SerializedName("os_ver")
    private String osVersion;

    @SerializedName("app_ver")
    private String appVersion;

    public BaseRequest() {
        // The context comes from the AdSdkManager singleton, so requests built before it holds a
        // context carry a null uid.
        final Context context = AdSdkManager.getInstance().getContext();
        if (context != null) {
            uid = DeviceIdProvider.getUid(context);
        }
        // Copied when the request is built, so later changes to AppInfo do not reach existing
        // requests.
        osVersion = AppInfo.osVersion;
        appVersion = AppInfo.appVersion;
    }

}
