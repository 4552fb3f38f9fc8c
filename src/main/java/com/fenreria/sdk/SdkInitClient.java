/*
 * Adds the app key, device details and a random nonce on top of the common fields from
 * RequestParams.
 */
package com.fenreria.sdk;

import android.os.Build;

import java.util.Locale;

/**
 * Builds the SDK init request and dispatches it through {@link ApiClient}.
 */
public class SdkInitClient {

	public static Cancellable initSdk(String appKey, String appSecret, String deviceId, AdLoadCallback<SdkInfo> callback) {
		String url = "https://api.sdk-host.example/api/ig/sdk/init";

		RequestParams params = new RequestParams(url);
		params.put("appKey", appKey);
		// The 6-character nonce and the millisecond timestamp are generated on each call.
		params.put("nonce", RandomStrings.generate(6));

		params.put("timestamp", System.currentTimeMillis());
		params.put("deviceId", deviceId);
		params.put("sdkVersion", "2.1");
		params.put("advertiserId", deviceId);
		params.put("", "android_" + Build.VERSION.RELEASE);
		params.put("language", Locale.getDefault().getLanguage());

		// Only the string form of the params is sent; appSecret goes to ApiClient as a separate
		// argument and is not itself a parameter.
		return ApiClient.request(params.getUrl(), params.toStringMap(), appSecret, new JsonParser<>(SdkInfo.class), callback);
	}
}
