package com.fenreria.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenreria.sdk.ImageLoaderFactory;

/**
 * Shows a native ad's image (a video ad's cover) through the SDK's image loader.
 */
public class MediaView extends FrameLayout {

    private final ImageView imageView;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * @param fitParent true to have the image fill the view, cropped; else it is fitted inside
     */
    public void setFitParent(boolean fitParent) {
        imageView.setScaleType(fitParent ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    void showImage(String url) {
        imageView.setImageDrawable(null);
        if (url != null) {
            ImageLoaderFactory.create(getContext()).load(url).loadInto(imageView);
        }
    }
}
