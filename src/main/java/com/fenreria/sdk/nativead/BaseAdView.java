package com.fenreria.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view that hears when it comes on screen (attached, it, its parents and its window visible) and when it leaves.
 */
public class BaseAdView extends FrameLayout {

    boolean shown;

    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // The same state may be reported again; only a change fires onShown or onHidden.
        if (isVisible == shown) {
            return;
        }
        shown = isVisible;
        if (isVisible) {
            onShown();
        } else {
            // xdpi is the horizontal density.
            onHidden(getResources().getDisplayMetrics().xdpi, System.currentTimeMillis());
        }
    }

    /**
     * The view came on screen.
     */
    protected void onShown() {
    }

    /**
     * The view left the screen.
     *
     * @param ppi   the screen's pixels per inch
     * @param time  the time it left, in milliseconds
     */
    protected void onHidden(float ppi, long time) {
    }
}
