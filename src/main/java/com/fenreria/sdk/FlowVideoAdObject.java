/*
 * A video ad object whose private fields are bound from native assets by id through @Tracked. It
 * carries title, tag, button, video, description, social text, ad choices and sponsor. isValid
 * requires a video with a URL before deferring to AdObject.isValid.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.Tracked;

public class FlowVideoAdObject extends AdObject {
    /**
     * Ids are matched against asset ids by AdObjectTypeAdapter.parseAdObject. An absent id leaves
     * the field null.
     */
    @Tracked(assetId = 1)
    private AdAsset.Text title;

    @Tracked(assetId = 2)
    private AdAsset.Tag tag;

    @Tracked(assetId = 3)
    private AdAsset.Button button;

    /**
     * The video comes from asset 6, the same id the rewarded video objects use.
     */
    @Tracked(assetId = 6)
    private AdAsset.Video video;

    @Tracked(assetId = 8)
    private AdAsset.Text desc;

    @Tracked(assetId = 20)
    private AdAsset.Text social;

    @Tracked(assetId = 21)
    private AdAsset.AdChoices adchoices;

    @Tracked(assetId = 23)
    private AdAsset.Sponsor sponsor;

    @Override
    public boolean isValid() {
        // A missing video asset or an empty URL rejects the object before the base rules run.
        if (video == null || TextUtils.isEmpty(video.getUrl())) {
            return false;
        }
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

    public AdAsset.Video getVideo() {
        return video;
    }

    public AdAsset.Text getDesc() {
        return desc;
    }

    public AdAsset.Text getSocial() {
        return social;
    }

    public AdAsset.AdChoices getAdchoices() {
        return adchoices;
    }

    public AdAsset.Sponsor getSponsor() {
        return sponsor;
    }

    /**
     * Reads through the getters, so unset assets print as "null".
     */
    @Override
    public String toString() {
        return "FlowVideoAdObject(title=" + this.getTitle() + ", tag=" + this.getTag() + ", button=" + this.getButton() + ", video=" + this.getVideo() + ", desc=" + this.getDesc() + ", social=" + this.getSocial() + ", adchoices=" + this.getAdchoices() + ", sponsor=" + this.getSponsor() + ")";
    }
}
