package com.fenreria.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The view that holds a native ad's views; the impression is counted when it is shown.
 */
public class NativeAdView extends BaseAdView {

    NativeAdLoader loader;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onShown() {
        super.onShown();
        if (loader != null) {
            loader.onAdViewShown();
        }
    }
}
