/*
 * A rewarded video ad object with title, button, description, video and time count, filled from
 * native assets by id through @Tracked. Unlike the numbered variants it has no avatar and is not
 * Parcelable. Validity comes from the inherited AdObject rules.
 */
package com.fenreria.sdk;

import com.fenreria.sdk.core.annotation.Tracked;

public class RewardedVideoAdObject extends AdObject {
    /**
     * Field order does not matter. parseAdObject resolves each annotated field's asset id
     * separately, and ids absent from the payload leave the field null.
     */
    @Tracked(assetId = 1)
    private AdAsset.Text title;

    @Tracked(assetId = 3)
    private AdAsset.Button button;

    @Tracked(assetId = 8)
    private AdAsset.Text desc;

    @Tracked(assetId = 6)
    private AdAsset.Video video;

    @Tracked(assetId = 22)
    private AdAsset.TimeCount timeCount;

    public AdAsset.Text getTitle() {
        return title;
    }

    public AdAsset.Button getButton() {
        return button;
    }

    public AdAsset.Text getDesc() {
        return desc;
    }

    public AdAsset.Video getVideo() {
        return video;
    }

    public AdAsset.TimeCount getTimeCount() {
        return timeCount;
    }

    /**
     * Prints through the getters, so missing assets show as "null".
     */
    @Override
    public String toString() {
        return "RewardedVideoAdObject(title=" + this.getTitle() + ", button=" + this.getButton() + ", desc=" + this.getDesc() + ", video=" + this.getVideo() + ", timeCount=" + this.getTimeCount() + ")";
    }
}
