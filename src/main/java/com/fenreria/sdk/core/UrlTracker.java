/*
 * Sends a request to each tracking url on RxJava's io scheduler, logging each answer's code or
 * error.
 */
package com.fenreria.sdk.core;

import com.fenreria.sdk.HttpRequest;

import java.io.InputStream;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * Fires tracking urls (impressions, clicks) in the background, each on its own.
 */
public class UrlTracker {

    private static final UrlTracker instance = new UrlTracker();

    public static UrlTracker getInstance() {
        return instance;
    }

    public void track(String[] urls) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            // Null and empty entries are skipped; each other url gets its own Completable, so one
            // failure does not stop the rest.
            if (url == null || url.isEmpty()) {
                continue;
            }
            Completable.fromAction(() -> {
                HttpRequest.HttpResponse<InputStream> response =
                        new HttpRequest.HttpRequestBuilder(url).build().requestStream();
                // The body stream is closed without being read; only the status code is logged.
                if (response.body != null) {
                    response.body.close();
                }
                AdLogger.log("UrlTracker", response.code + " " + url);
            }).subscribeOn(Schedulers.io())
                    .subscribe(() -> { }, error -> AdLogger.log("UrlTracker", "track error: " + error));
        }
    }
}
