package com.fenreria.sdk.core.cache;

import com.fenreria.sdk.core.AdError;

/**
 * Receives the outcome of one ad load request: either the ready ad or the error.
 */
public interface AdLoadListener {

    /**
     * 加载成功
     *
     * @param cachedAd 缓存视频
     */
    void onSuccess(CachedAd cachedAd);

    /**
     * 加载失败
     *
     * @param error 错误信息
     */
    void onFailure(AdError error);
}
