package com.fenreria.sdk.core;

import android.content.Context;

import com.fenreria.sdk.PreferenceStore;

import java.util.UUID;

public class DeviceIdProvider {

    static final String KEY_UID = "uid";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * @return this install's id, made once and kept in the SDK's preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        String id = PreferenceStore.load(context, KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            PreferenceStore.save(context, KEY_DEVICE_ID, id);
        }
        return id;
    }

    /**
     * @return the uid the ad server gave at init, else the device id.
     */
    public static String getUid(Context context) {
        String uid = PreferenceStore.load(context, KEY_UID, null);
        return uid != null ? uid : getDeviceId(context);
    }
}
