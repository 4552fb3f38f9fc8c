/*
 * Tests AdSdkManager startup against a StandInServer. The covered cases are a successful init
 * filling SdkInfo and running waiting callbacks, a refused secret, a second init, and a retry
 * after the server was down. The server's host goes into UrlResolver.HOST_PROPERTY before each
 * init, and failures are found by scanning Robolectric's ShadowLog.
 */
package com.fenreria.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenreria.sdk.MainLooper;
import com.fenreria.sdk.SdkInfo;
import com.fenreria.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer("app-key", "app-secret").start();
        System.setProperty(UrlResolver.HOST_PROPERTY, server.host());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void startInitializesTheSdkWithTheServersInfoAndRunsTheWaitingCallbacksOnce() {
        AtomicInteger completed = new AtomicInteger();
        AdSdkManager.init(RuntimeEnvironment.getApplication(), "app-key", "app-secret");
        // The callback is added after init starts but before it completes, and still runs.
        AdSdkManager.getInstance().addInitCallback(completed::incrementAndGet);

        MainLooper.idleUntil(AdSdkManager::isInitialized);
        SdkInfo info = AdSdkManager.getInstance().getSdkInfo();
        // The server's publisher name, log host and app flag all reflect the key "app-key".
        assertEquals("Stand-in publisher of app-key", info.getPublisherName());
        assertEquals(server.host(), info.getEasyLogInfo().getHost());
        assertEquals("{\"app\":\"app-key\"}", AppInfo.publisherFlag.toString());
        // The uid from the server answer equals the one DeviceIdProvider gives for the app.
        assertEquals(info.getUid(), DeviceIdProvider.getUid(RuntimeEnvironment.getApplication()));
        assertEquals(1, completed.get());

        // A second initialize after success leaves the callback count at one.
        AdSdkManager.getInstance().initialize();
        MainLooper.idleUntil(() -> true);
        assertEquals(1, completed.get());
    }

    @Test
    public void aWrongSecretIsRefusedAndLeavesTheSdkUninitialized() {
        AdSdkManager.init(RuntimeEnvironment.getApplication(), "app-key", "wrong-secret");

        // A wrong secret is refused with code 1002, "bad signature".
        MainLooper.idleUntil(() -> logged("init failed: 1002, bad signature"));
        assertFalse(AdSdkManager.isInitialized());
    }

    @Test
    public void aSecondStartKeepsTheAppsLifecycle() {
        AdSdkManager.init(RuntimeEnvironment.getApplication(), "app-key", "app-secret");
        // The activity starts between the two inits, and after the second init the lifecycle still
        // reports the app in the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        AdSdkManager.init(RuntimeEnvironment.getApplication(), "app-key", "app-secret");
        assertTrue(AdSdkManager.getInstance().getAppLifecycle().isForeground());
    }

    @Test
    public void aDeadServerLeavesItUninitializedAndALaterInitializeTriesAgain() throws Exception {
        // With the server stopped, init fails with -1.
        server.stop();
        AdSdkManager.init(RuntimeEnvironment.getApplication(), "app-key", "app-secret");
        MainLooper.idleUntil(() -> logged("init failed: -1"));
        assertFalse(AdSdkManager.isInitialized());

        server.start();
        // The restarted server's host is set again before the retry in case it changed.
        System.setProperty(UrlResolver.HOST_PROPERTY, server.host());
        AdSdkManager.getInstance().initialize();
        MainLooper.idleUntil(AdSdkManager::isInitialized);
        assertTrue(AdSdkManager.isInitialized());
    }
}
