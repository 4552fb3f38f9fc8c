/*
 * Relays video ad playback events (shown, show error, completed, click, close) as broadcasts
 * limited to the app's own package, and routes them back to the listener of the matching cached
 * ad. The playing side calls the static broadcast methods. Each instance serves one CachedAd:
 * after register() it drops broadcasts whose sid or video URL differ from that ad's, and forwards
 * the rest to the ad's VideoAdListener. A static showing flag, guarded by LOCK, is set through
 * setShowing and cleared by broadcastClose. A close event marks the ad not shown and unregisters
 * the receiver, so a later showing needs register() again.
 */
package com.fenreria.sdk.core.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.core.AdError;

public class VideoAdReceiver extends BroadcastReceiver {

    /**
     * LOCK guards videoShowing, which is read and written only inside setShowing and isShowing, so
     * every thread sees the latest value.
     */
    private static final Object LOCK = new Object();
    private static boolean videoShowing = false;

    /**
     * These five actions are exactly the ones added to the filter in register(); an intent with
     * any other action never reaches onReceive.
     */
    private static final String ACTION_VIDEOAD_SHOWED = "com.fenreria.sdk.core.action_videoad_showed";
    private static final String ACTION_VIDEOAD_SHOW_ERROR = "com.fenreria.sdk.core.action_videoad_show_error";
    private static final String ACTION_VIDEOAD_SHOW_COMPLETED = "com.fenreria.sdk.core.action_videoad_show_completed";
    private static final String ACTION_VIDEOAD_CLICK = "com.fenreria.sdk.core.action_videoad_click";
    private static final String ACTION_VIDEOAD_CLOSE = "com.fenreria.sdk.core.action_videoad_close";

    /**
     * Sid and URL travel with every event and are what onReceive matches against the cached ad;
     * the error code and message are only put on show-error intents.
     */
    private static final String EXTRA_SID = "com.fenreria.sdk.core.extra_sid";
    private static final String EXTRA_URL = "com.fenreria.sdk.core.extra_url";
    private static final String EXTRA_ERROR_CODE = "com.fenreria.sdk.core.extra_error_code";
    private static final String EXTRA_ERROR_MSG = "com.fenreria.sdk.core.extra_error_msg";

    public static void broadcastShowed(Context context, AdvertData advertData, String videoUrl) {
        Intent intent = new Intent(ACTION_VIDEOAD_SHOWED);
        intent.putExtra(EXTRA_SID, advertData.getSid());
        intent.putExtra(EXTRA_URL, videoUrl);
        // Setting the package limits delivery to receivers inside the sending app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void broadcastShowError(Context context, AdvertData advertData, String videoUrl,
                                          int code, String message) {
        Intent intent = new Intent(ACTION_VIDEOAD_SHOW_ERROR);
        intent.putExtra(EXTRA_SID, advertData.getSid());
        intent.putExtra(EXTRA_URL, videoUrl);
        // onReceive reads a missing code as 0.
        intent.putExtra(EXTRA_ERROR_CODE, code);
        intent.putExtra(EXTRA_ERROR_MSG, message);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void setShowing(boolean showing) {
        synchronized (LOCK) {
            videoShowing = showing;
        }
    }

    public static boolean isShowing() {
        synchronized (LOCK) {
            return videoShowing;
        }
    }

    public static void broadcastShowCompleted(Context context, AdvertData advertData, String videoUrl) {
        Intent intent = new Intent(ACTION_VIDEOAD_SHOW_COMPLETED);
        intent.putExtra(EXTRA_SID, advertData.getSid());
        intent.putExtra(EXTRA_URL, videoUrl);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void broadcastClick(Context context, AdvertData advertData, String videoUrl) {
        Intent intent = new Intent(ACTION_VIDEOAD_CLICK);
        intent.putExtra(EXTRA_SID, advertData.getSid());
        intent.putExtra(EXTRA_URL, videoUrl);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void broadcastClose(Context context, AdvertData advertData, String videoUrl) {
        Intent intent = new Intent(ACTION_VIDEOAD_CLOSE);
        intent.putExtra(EXTRA_SID, advertData.getSid());
        intent.putExtra(EXTRA_URL, videoUrl);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        // The flag is cleared right after sendBroadcast returns, and whether or not any receiver
        // matches. Because delivery is asynchronous, isShowing() is already false before any
        // listener's onClose runs.
        setShowing(false);
    }

    private final Context context;
    private final CachedAd cachedAd;

    /**
     * Tracks whether this instance is currently registered with context, so register and
     * unregister can each be called more than once.
     */
    private boolean registered = false;
    private final Object registerLock = new Object();

    public VideoAdReceiver(Context context, CachedAd cachedAd) {
        this.context = context;
        this.cachedAd = cachedAd;
    }

    /**
     * Idempotent: a second call returns early instead of registering the same receiver twice.
     */
    public synchronized void register() {

        synchronized (registerLock) {
            if (registered) {
                return;
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_VIDEOAD_SHOWED);
            filter.addAction(ACTION_VIDEOAD_SHOW_ERROR);
            filter.addAction(ACTION_VIDEOAD_SHOW_COMPLETED);
            filter.addAction(ACTION_VIDEOAD_CLICK);
            filter.addAction(ACTION_VIDEOAD_CLOSE);
            // RECEIVER_NOT_EXPORTED exists only from API 33. With it, broadcasts sent by other
            // apps are not delivered to this receiver. Older versions use the two-argument
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }

            registered = true;
        }
    }

    /**
     * A no-op when not registered, so a repeated close event or an extra call never reaches
     * unregisterReceiver for a receiver that is not registered.
     */
    public synchronized void unregister() {
        synchronized (registerLock) {
            if (!registered) {
                return;
            }

            context.unregisterReceiver(this);

            registered = false;
        }
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        String action = intent.getAction();
        String sid = intent.getStringExtra(EXTRA_SID);
        String url = intent.getStringExtra(EXTRA_URL);

        // Without both the ad and its video data there is nothing to match the broadcast against,
        // so it is dropped.
        AdvertData ad = cachedAd.getAd();
        AdAsset.Video data = cachedAd.getData();
        if (ad == null) {
            return;
        }
        if (data == null) {
            return;
        }

        // Every live receiver gets every broadcast. For example, with two cached ads, an event for
        // sid "X" reaches both receivers, but only the one whose ad has sid "X" and the same video
        // URL goes on. TextUtils.equals treats two nulls as equal.
        if (!TextUtils.equals(sid, ad.getSid())) {
            return;
        }
        if (!TextUtils.equals(url, data.getUrl())) {
            return;
        }

        if (ACTION_VIDEOAD_SHOWED.equals(action)) {
            // [APP] onShowed
            VideoAdListener displayer = cachedAd.getDisplayer();
            if (displayer != null) {
                displayer.onShowed(cachedAd);
            }
        } else if (ACTION_VIDEOAD_SHOW_ERROR.equals(action)) {
            VideoAdListener displayer = cachedAd.getDisplayer();
            int code = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            String message = intent.getStringExtra(EXTRA_ERROR_MSG);
            // The shown flag is reset before the listener runs, so the listener already sees the
            // ad as not shown.
            cachedAd.setShown(false);

            AdError error = new ErrorInfo(code, message);
            if (displayer != null) {
                displayer.onShowError(cachedAd, error);
            }
        } else if (ACTION_VIDEOAD_SHOW_COMPLETED.equals(action)) {
            VideoAdListener displayer = cachedAd.getDisplayer();
            if (displayer != null) {
                displayer.onShowCompleted(cachedAd);
            }
        } else if (ACTION_VIDEOAD_CLICK.equals(action)) {
            // [APP] onAdClicked
            VideoAdListener displayer = cachedAd.getDisplayer();
            if (displayer != null) {
                displayer.onClick(cachedAd);
            }
        } else if (ACTION_VIDEOAD_CLOSE.equals(action)) {

            cachedAd.setShown(false);
            // [APP] onAdClosed
            VideoAdListener displayer = cachedAd.getDisplayer();
            if (displayer != null) {
                displayer.onClose(cachedAd);
            }
            // After close this instance stops receiving; any later event for the same ad is
            // ignored until register() is called again.
            unregister();
        }
    }
}
