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

import java.util.Collections;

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
        ApiClient.request(url, Collections.singletonMap("appKey", "app-key"), "app-secret",
                new JsonParser<>(SdkInfo.class), callback);
    }

    @Test
    public void answersThatAreNotASuccessEnvelopeAreErrors() {
        request(server.url("/nowhere"));
        MainLooper.idleUntil(() -> error != null);
        assertEquals("404 http error 404", error);

        error = null;
        request(server.url("/track/not-json"));
        MainLooper.idleUntil(() -> error != null);
        assertEquals("-1", error.split(" ")[0]);

        error = null;
        String init = server.url("/api/ig/sdk/init");
        server.stop();
        request(init);
        MainLooper.idleUntil(() -> error != null);
        assertEquals("-1", error.split(" ")[0]);
        assertNull(result);
    }

    @Test
    public void aCancelledRequestAnswersNothing() throws Exception {
        ApiClient.request(server.url("/api/ig/sdk/init"), Collections.singletonMap("appKey", "app-key"), "app-secret",
                new JsonParser<>(SdkInfo.class), callback).cancel();
        Thread.sleep(500);
        MainLooper.idleUntil(() -> true);
        assertNull(result);
        assertNull(error);
    }
}
