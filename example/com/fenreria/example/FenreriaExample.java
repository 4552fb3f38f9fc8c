package com.fenreria.example;

import android.app.Application;

import com.fenreria.sdk.MainLooper;
import com.fenreria.sdk.SdkInfo;
import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.AppInfo;
import com.fenreria.sdk.core.UrlResolver;
import com.fenreria.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: a host app, run under Robolectric, using the SDK against the stand-in ad server.
 * Run it with {@code mvn -q test -Dtest=FenreriaExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class FenreriaExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer("demo-app", "demo-secret").start();
        System.setProperty(UrlResolver.HOST_PROPERTY, server.host());
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The host app's Application.onCreate
            AdSdkManager.init(app, "demo-app", "demo-secret");
            MainLooper.idleUntil(AdSdkManager::isInitialized);
            SdkInfo info = AdSdkManager.getInstance().getSdkInfo();
            System.out.println("SDK initialized: " + AdSdkManager.isInitialized());
            System.out.println("  publisher: " + info.getPublisherName() + ", uid: " + info.getUid()
                    + ", publisher flag: " + AppInfo.publisherFlag);
            System.out.println("  stats endpoint: " + info.getEasyLogInfo().getScheme() + "://"
                    + info.getEasyLogInfo().getHost() + info.getEasyLogInfo().getPath());

            // The same start with a wrong secret
            AdSdkManager.init(app, "demo-app", "not-the-secret");
            MainLooper.idleUntil(() -> refusal() != null);
            System.out.println("Started with a wrong secret: initialized " + AdSdkManager.isInitialized()
                    + ", " + refusal());
        } finally {
            server.stop();
        }
    }

    private static String refusal() {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith("init failed"))
                .map(item -> item.msg).findFirst().orElse(null);
    }
}
