/*
 * Builds RxJava ObservableOnSubscribe sources for three HTTP calls: a streamed request, a request
 * with a body and a request with parameters. Each source does nothing until subscribed. On
 * subscribe it builds an HttpRequest, adds a User-Agent header when AdSdkManager has a Context and
 * UserAgent returns a value, and ties disposal to request.cancel. It then runs the request on the
 * subscribing thread and emits one response followed by completion, or an error. Which thread does
 * the blocking work is thus set by the caller's scheduler.
 */
package com.fenreria.sdk;

import android.content.Context;

import com.fenreria.sdk.core.AdSdkManager;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class RequestFactory {
    public static ObservableOnSubscribe<HttpRequest.HttpResponse<InputStream>> downloadStream(final String url) {
        return new ObservableOnSubscribe<HttpRequest.HttpResponse<InputStream>>() {
            @Override
            public void subscribe(final ObservableEmitter<HttpRequest.HttpResponse<InputStream>> emitter) {
                final HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(url)
                        .timeout(601000);

                // When no Context is available the request is sent without a User-Agent header.
                final Context context = AdSdkManager.getInstance().getContext();
                if (context != null) {
                    String ua = UserAgent.getUserAgent(context);
                    if (ua != null) {
                        builder.header("User-Agent", sanitizeUserAgent(ua));
                    }
                }

                final HttpRequest request = builder.build();
                // Cancellable here is io.reactivex.functions.Cancellable, because the single-type
                // import shadows the package's own Cancellable interface. It is registered before
                // the blocking call so that disposal can abort a request in flight.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        request.cancel();
                    }
                });
                try {
                    final HttpRequest.HttpResponse<InputStream> response = request.requestStream();
                    // After disposal nothing is delivered, even if the request itself succeeded.
                    if (!emitter.isDisposed()) {
                        emitter.onNext(response);
                        emitter.onComplete();
                    }
                } catch (Exception exc) {
                    // A request aborted by disposal can end here; with the emitter already
                    // disposed the exception cannot be delivered, so it is only printed.
                    if (!emitter.isDisposed()) {
                        emitter.onError(exc);
                    } else {
                        exc.printStackTrace();
                    }
                }
            }
        };
    }

    public static ObservableOnSubscribe<HttpRequest.HttpResponse<String>> postBody(final String url, final String body) {
        return new ObservableOnSubscribe<HttpRequest.HttpResponse<String>>() {
            @Override
            public void subscribe(final ObservableEmitter<HttpRequest.HttpResponse<String>> emitter) {
                final HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(url)
                        .body(body.getBytes());

                final Context context = AdSdkManager.getInstance().getContext();
                if (context != null) {
                    String ua = UserAgent.getUserAgent(context);
                    if (ua != null) {
                        builder.header("User-Agent", sanitizeUserAgent(ua));
                    }
                }

                final HttpRequest request = builder.build();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        request.cancel();
                    }
                });
                try {
                    final HttpRequest.HttpResponse<String> response = request.requestWithBody();
                    if (!emitter.isDisposed()) {
                        emitter.onNext(response);
                        emitter.onComplete();
                    }
                } catch (Exception exc) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(exc);
                    } else {
                        exc.printStackTrace();
                    }
                }
            }
        };
    }

    public static ObservableOnSubscribe<HttpRequest.HttpResponse<String>> postForm(final String url, final Map<String, String> params) {
        return new ObservableOnSubscribe<HttpRequest.HttpResponse<String>>() {
            @Override
            public void subscribe(final ObservableEmitter<HttpRequest.HttpResponse<String>> emitter) throws UnsupportedEncodingException {
                final HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(url);
                if (params != null) {
                    // Flatten the map into alternating key/value entries.
                    final String[] paramArr = new String[params.size() * 2];
                    int i = 0;
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        paramArr[i] = entry.getKey();
                        paramArr[i + 1] = entry.getValue();
                        i += 2;
                    }
                    builder.params(paramArr);
                }

                final Context context = AdSdkManager.getInstance().getContext();
                if (context != null) {
                    String ua = UserAgent.getUserAgent(context);
                    if (ua != null) {
                        builder.header("User-Agent", sanitizeUserAgent(ua));
                    }
                }

                final HttpRequest request = builder.build();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        request.cancel();
                    }
                });
                try {
                    final HttpRequest.HttpResponse<String> response = request.requestWithParams();
                    if (!emitter.isDisposed()) {
                        emitter.onNext(response);
                        emitter.onComplete();
                    }
                } catch (Exception exc) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(exc);
                    } else {
                        exc.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Replaces each character outside 0x00 to 0x7F with '?', e.g. Café becomes Caf?, so the header
     * value is plain ASCII.
     */
    private static String sanitizeUserAgent(String ua) {
        if (ua == null) return null;
        return ua.replaceAll("[^\\x00-\\x7F]", "?");
    }
}
