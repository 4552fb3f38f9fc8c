package com.fenreria.example;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenreria.sdk.GifDrawable;
import com.fenreria.sdk.ImageLoaderFactory;
import com.fenreria.sdk.MainLooper;
import com.fenreria.sdk.R;
import com.fenreria.sdk.SdkInfo;
import com.fenreria.sdk.a.BannerView;
import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.AppInfo;
import com.fenreria.sdk.core.UrlResolver;
import com.fenreria.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

            // Image loading: a PNG into an ImageView, scaled down to fit 100x100, and an animated GIF started
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ImageView pngView = new ImageView(activity);
            ImageView gifView = new ImageView(activity);
            ImageLoaderFactory.create(activity).load(server.url("/media/red.png?w=300&h=150")).setWidth(100)
                    .setHeight(100).loadInto(pngView);
            ImageLoaderFactory.create(activity).load(server.url("/media/blue.gif")).loadInto(gifView);
            MainLooper.idleUntil(() -> pngView.getDrawable() != null && gifView.getDrawable() != null);
            Bitmap png = ((BitmapDrawable) pngView.getDrawable()).getBitmap();
            GifDrawable gif = (GifDrawable) gifView.getDrawable();
            System.out.println("Image loaded: 300x150 PNG shown at " + png.getWidth() + "x" + png.getHeight()
                    + "; GIF started: " + gif.getIntrinsicWidth() + "x" + gif.getIntrinsicHeight() + ", "
                    + gif.getFrameCount() + " frames");

            // A banner in a host activity (Robolectric marks the activity's window visible, as a device's screen)
            System.setProperty("robolectric.areWindowsMarkedVisible", "true");
            Activity bannerActivity = Robolectric.buildActivity(Activity.class).setup().get();
            BannerView banner = new BannerView(bannerActivity, "banner-home");
            bannerActivity.setContentView(banner);
            banner.load();
            MainLooper.idleUntil(() -> server.trackingHits().stream().anyMatch(hit -> hit.startsWith("/track/imp")));
            ImageView media = (ImageView) ((ViewGroup) banner.findViewById(R.id.mediaview)).getChildAt(0);
            MainLooper.idleUntil(() -> media.getDrawable() != null);
            Bitmap image = ((BitmapDrawable) media.getDrawable()).getBitmap();
            System.out.println("Banner loaded: " + banner.isReady() + ", title: " + text(banner, R.id.tv_title)
                    + ", body: " + text(banner, R.id.tv_body) + ", button: " + text(banner, R.id.btn_action)
                    + ", image: " + image.getWidth() + "x" + image.getHeight());
            System.out.println("  impression tracked: " + server.trackingHits());
            banner.destroy();

            // The same start with a wrong secret
            AdSdkManager.init(app, "demo-app", "not-the-secret");
            MainLooper.idleUntil(() -> refusal() != null);
            System.out.println("Started with a wrong secret: initialized " + AdSdkManager.isInitialized()
                    + ", " + refusal());
        } finally {
            server.stop();
        }
    }

    private static CharSequence text(BannerView banner, int id) {
        return ((TextView) banner.findViewById(id)).getText();
    }

    private static String refusal() {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith("init failed"))
                .map(item -> item.msg).findFirst().orElse(null);
    }
}
