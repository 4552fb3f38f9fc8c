/*
 * Sends a form POST through RequestFactory on an IO thread, checks the HTTP status and the
 * envelope's code, turns the data member into a result with the caller's parser, and hands the
 * result or error to the callback on the Android main thread. The signature is computed over the
 * caller's params alone and then added as "sign", so it is never part of its own input. An
 * ApiException raised in the chain reaches onError with its code, message and action. Any other
 * error arrives as -1 with its message. The returned handle wraps the subscription's Disposable.
 */
package com.fenreria.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Posts signed params to the ad server and reads its JSON envelope:
 * {"code": 0, "msg": "...", "action": "...", "data": {...}}, code 0 being success.
 */
public class ApiClient {

    public static <T> Cancellable request(String url, Map<String, String> params, String appSecret,
                                          DataParser<T> parser, AdLoadCallback<T> callback) {
        Map<String, String> signed = new TreeMap<>(params);
        signed.put("sign", sign(params, appSecret));
        Disposable disposable = Observable.create(RequestFactory.postForm(url, signed))
                .subscribeOn(Schedulers.io())
                .map(response -> {
                    if (response.code != HttpURLConnection.HTTP_OK) {
                        throw new ApiException(response.code, "http error " + response.code, null);
                    }
                    JsonObject envelope = new JsonParser().parse(response.body).getAsJsonObject();
                    // A missing code counts as -1, so an envelope without one fails rather than
                    // passes.
                    int code = envelope.has("code") ? envelope.get("code").getAsInt() : -1;
                    if (code != 0) {
                        throw new ApiException(code, string(envelope, "msg"), string(envelope, "action"));
                    }
                    T result = parser.parse(envelope.get("data"));
                    // A parser may yield null, for instance Gson given an absent data member,
                    // which is reported as an error instead of reaching onSuccess.
                    if (result == null) {
                        throw new ApiException(-1, "empty data", null);
                    }
                    return result;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, error -> {
                    if (error instanceof ApiException) {
                        ApiException e = (ApiException) error;
                        callback.onError(e.code, e.getMessage(), e.action);
                    } else {
                        // String.valueOf turns a null message into the text "null".
                        callback.onError(-1, String.valueOf(error.getMessage()), null);
                    }
                });
        return new DelegateCallback(disposable);
    }

    /**
     * HMAC-SHA256, keyed with the app secret, of the params sorted by key as k=v joined by '&amp;'.
     */
    public static String sign(Map<String, String> params, String appSecret) {
        StringBuilder text = new StringBuilder();
        // Sorting by key makes the text independent of the map's order: {b=2, a=1} always gives
        // "a=1&b=2".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(appSecret).getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes("UTF-8"))) {
                // %02x keeps each byte's leading zero, so the 32-byte MAC always yields 64 hex
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // An absent member or a JSON null both give null instead of throwing.
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    private static class ApiException extends Exception {
        final int code;
        final String action;

        ApiException(int code, String message, String action) {
            super(message);
            this.code = code;
            this.action = action;
        }
    }
}
