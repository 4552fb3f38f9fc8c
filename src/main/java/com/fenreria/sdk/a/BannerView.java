/*
 * Hosts a native banner that reloads itself every 30 seconds while it is on screen. Visibility
 * callbacks from the base view start and stop a main-thread timer, and each timer run reloads
 * through the renderer and schedules the next run.
 */
package com.fenreria.sdk.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenreria.sdk.ads.AdEventListener;
import com.fenreria.sdk.nativead.BaseAdView;

public class BannerView extends BaseAdView {
    private final BannerAdRenderer renderer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean autoRefresh = true;
    private boolean visible;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (visible) {
                refreshAd();
            }
        }
    };

    public BannerView(Context context, String placementId) {
        super(context);
        renderer = new BannerAdRenderer(this, placementId);
    }

    /**
     * Reloads only when the renderer reports ready, but reschedules either way; removing pending
     * callbacks first keeps a single timer queued.
     */
    private void refreshAd() {
        if (isReady()) {
            renderer.load();
        }
        if (autoRefresh) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 30000);
        }
    }

    @Override
    protected void onShown() {
        super.onShown();
        visible = true;
        if (autoRefresh) {
            handler.removeCallbacks(refreshTask);

            long lastClickTime = renderer.getLastClickTime();
            int secondsSinceClick =
                    lastClickTime > 0 ? (int) ((System.currentTimeMillis() - lastClickTime) / 1000) : 0;
            // A recent click shortens the first delay, e.g. a click 10 s ago gives 20 s and one 40
            // s ago gives max(2, -10) = 2 s; with no click, or one under a second ago, the delay
            // is 30 s.
            int refreshDelaySeconds = secondsSinceClick > 0 ? Math.max(2, 30 - secondsSinceClick) : 30;
            handler.postDelayed(refreshTask, refreshDelaySeconds * 1000);
        }
    }

    @Override
    protected void onHidden(float ppi, long time) {
        super.onHidden(ppi, time);
        visible = false;
        handler.removeCallbacks(refreshTask);
    }

    public boolean isReady() {
        return renderer.isReady();
    }

    public void load() {
        renderer.load();
    }

    public void destroy() {
        renderer.destroy();
    }

    public void setAdListener(AdEventListener listener) {
        renderer.setListener(listener);
    }

    /**
     * Turning refresh on schedules a timer only when it was off and the view is visible; turning
     * it off cancels any pending run.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        if (autoRefresh) {
            if (!this.autoRefresh && visible) {
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, 30000);
            }
        } else {
            handler.removeCallbacks(refreshTask);
        }
        this.autoRefresh = autoRefresh;
    }
}
