/*
 * A rewarded video ad object whose private fields are filled from native assets by id through
 * @Tracked. It declares no isValid override, so the inherited AdObject rules alone decide
 * validity.
 */
package com.fenreria.sdk;

import android.os.Parcelable;

import com.fenreria.sdk.core.annotation.Tracked;

public class RewardedVideo1AdObject extends AdObject implements Parcelable {
    /**
     * Fields are listed out of asset id order. This is harmless because parseAdObject looks up
     * each field's id on its own.
     */
    @Tracked(assetId = 1)
    private AdAsset.Text title;

    @Tracked(assetId = 3)
    private AdAsset.Button button;

    @Tracked(assetId = 8)
    private AdAsset.Text desc;

    @Tracked(assetId = 6)
    private AdAsset.Video video;

    /**
     * Asset 22 supplies the time count. Like every other field, it stays null when the payload
     * lacks that id.
     */
    @Tracked(assetId = 22)
    private AdAsset.TimeCount timeCount;

    /**
     * The avatar is bound from asset 17 as an Icon.
     */
    @Tracked(assetId = 17)
    private AdAsset.Icon adAvatar;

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

    public AdAsset.Icon getAdAvatar() {
        return adAvatar;
    }

    /**
     * Unset assets print as "null" because the getters return the raw fields.
     */
    @Override
    public String toString() {
        return "RewardedVideo1AdObject(title=" + this.getTitle() + ", button=" + this.getButton() + ", desc=" + this.getDesc() + ", video=" + this.getVideo() + ", timeCount=" + this.getTimeCount() + ", adAvatar=" + this.getAdAvatar() + ")";
    }
}
