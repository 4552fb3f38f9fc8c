/*
 * Checks ApiClient and RequestFactory against a StandInServer. It covers how answers that are not
 * a success turn into onError codes, that each request Observable emits once and completes, and
 * that a cancelled request calls neither callback. The shared callback records the last failure in
 * error as "code message" and the last parsed SdkInfo in result. MainLooper.idleUntil runs the
 * main-looper work that delivers them.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;

import io.reactivex.Observable;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private StandInServer server;
    private String error;
    private SdkInfo result;

    private final AdLoadCallback<SdkInfo> callback = new AdLoadCallback<SdkInfo>() {
        @Override
        public void onError(int errorCode, String errorMsg, String action) {
            error = errorCode + " " + errorMsg;
        }

        @Override
        public void onSuccess(SdkInfo ad) {
            result = ad;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new StandInServer("app-key", "app-secret").start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void request(String url) {
        // Posts appKey to the given URL with the secret, and parses a success into SdkInfo.
        ApiClient.request(url, Collections.singletonMap("appKey", "app-key"), "app-secret",
                new JsonParser<>(SdkInfo.class), callback);
    }

    @Test
    public void answersThatAreNotASuccessEnvelopeAreErrors() {
        // An unknown path answers 404, which arrives as the HTTP status plus the message http
        // error 404.
        request(server.url("/nowhere"));
        MainLooper.idleUntil(() -> error != null);
        assertEquals("404 http error 404", error);

        error = null;
        // A body that is not JSON, and below a server that is gone, both fail with code -1; only
        // the code is compared.
        request(server.url("/track/not-json"));
        MainLooper.idleUntil(() -> error != null);
        assertEquals("-1", error.split(" ")[0]);

        error = null;
        String init = server.url("/api/ig/sdk/init");
        // Stopped after its URL is taken, so the request goes to a closed port.
        server.stop();
        request(init);
        MainLooper.idleUntil(() -> error != null);
        assertEquals("-1", error.split(" ")[0]);
        assertNull(result);
    }

    @Test
    public void eachRequestAndTheSavingOfADownloadCompleteAfterTheirOneAnswer() {
        String init = server.url("/api/ig/sdk/init");
        // Each RequestFactory source emits exactly one response and completes, whether the form is
        // a map or a prebuilt body.
        Observable.create(RequestFactory.postForm(init, Collections.singletonMap("appKey", "app-key")))
                .test().assertValueCount(1).assertComplete();
        Observable.create(RequestFactory.postBody(init, "appKey=app-key")).test().assertValueCount(1).assertComplete();
        HttpRequest.HttpResponse<InputStream> image = Observable.create(RequestFactory.downloadStream(
                server.url("/media/red.png"))).test().assertValueCount(1).assertComplete().values().get(0);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        Observable.create(AdvertDownloader.saveStream(image.body, file.getPath())).test()
                .assertValue(file).assertComplete();
    }

    @Test
    public void aCancelledRequestAnswersNothing() throws Exception {
        ApiClient.request(server.url("/api/ig/sdk/init"), Collections.singletonMap("appKey", "app-key"), "app-secret",
                new JsonParser<>(SdkInfo.class), callback).cancel();
        // Gives the background request time to finish, then drains the main looper so that any
        // posted callback would have run.
        Thread.sleep(500);
        MainLooper.idleUntil(() -> true);
        assertNull(result);
        assertNull(error);
    }
}
