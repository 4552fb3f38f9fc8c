package com.fenreria.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;

public class NativeAdView extends BaseAdView {

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
