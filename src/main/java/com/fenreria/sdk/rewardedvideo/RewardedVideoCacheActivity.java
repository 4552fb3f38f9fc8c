package com.fenreria.sdk.rewardedvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenreria.sdk.AdvertData;

public class RewardedVideoCacheActivity extends Activity {

    public static Intent createIntent(Context context, String a, String b, String shape, String videoUrl,
                                      String cacheFileUri, String coverUrl, int type, AdvertData ad) {
        throw new UnsupportedOperationException("issue 3");
    }
}
