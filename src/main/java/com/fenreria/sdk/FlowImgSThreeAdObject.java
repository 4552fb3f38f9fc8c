/*
 * An ad object bound from native assets by id through @Tracked, and shown with a set of images.
 * Unlike the single-image variant it has no social text for asset 20. isValid requires at least
 * three images before deferring to AdObject.isValid.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.Tracked;

public class FlowImgSThreeAdObject extends AdObject {
    /**
     * Asset ids are resolved by AdObjectTypeAdapter.parseAdObject. Ids missing from the payload
     * leave the field null.
     */
    @Tracked(assetId = 1)
    private AdAsset.Text title;

    @Tracked(assetId = 2)
    private AdAsset.Tag tag;

    @Tracked(assetId = 3)
    private AdAsset.Button button;

    @Tracked(assetId = 4)
    private AdAsset.Images images;

    @Tracked(assetId = 8)
    private AdAsset.Text desc;

    @Tracked(assetId = 21)
    private AdAsset.AdChoices adchoices;

    @Tracked(assetId = 23)
    private AdAsset.Sponsor sponsor;

    @Override
    public boolean isValid() {
        // Fewer than three images fails. Example: two images give false even if both URLs are set,
        // and four images are accepted.
        if (images == null || images.getImages() == null || images.getImages().length < 3) {
            return false;
        }
        // Each image, including any beyond the third, needs a non-empty URL.
        for(AdAsset.Image image : images.getImages()) {
            if (TextUtils.isEmpty(image.getUrl()))
                return false;
        }
        // Base checks run only after the image rules pass.
        return super.isValid();
    }

    public AdAsset.Text getTitle() {
        return title;
    }

    public AdAsset.Tag getTag() {
        return tag;
    }

    public AdAsset.Button getButton() {
        return button;
    }

    public AdAsset.Images getImages() {
        return images;
    }

    public AdAsset.Text getDesc() {
        return desc;
    }

    public AdAsset.AdChoices getAdchoices() {
        return adchoices;
    }

    public AdAsset.Sponsor getSponsor() {
        return sponsor;
    }

    /**
     * Prints through the getters, so unset assets appear as "null".
     */
    @Override
    public String toString() {
        return "FlowImgSThreeAdObject(title=" + this.getTitle() + ", tag=" + this.getTag() + ", button=" + this.getButton() + ", images=" + this.getImages() + ", desc=" + this.getDesc() + ", adchoices=" + this.getAdchoices() + ", sponsor=" + this.getSponsor() + ")";
    }
}
