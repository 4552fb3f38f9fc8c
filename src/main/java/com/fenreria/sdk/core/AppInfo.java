package com.fenreria.sdk.core;

import com.google.gson.JsonElement;

/**
 * What the SDK tells the ad server of the app and the device, filled at the SDK's start.
 */
public class AppInfo {
    public static String osVersion;
    public static String appVersion;
    public static String version = "2.1";
    public static String client;
    public static String advertiserId;
    public static JsonElement publisherFlag;
    public static String countryCode;
    public static int videoType;
}
