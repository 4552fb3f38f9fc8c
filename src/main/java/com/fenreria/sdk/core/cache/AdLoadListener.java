package com.fenreria.sdk.core.cache;

import com.fenreria.sdk.core.AdError;

public interface AdLoadListener {

    /**
     * 加载成功
     *
     * @param cad 缓存视频
     */
    void onSuccess(CachedAd cad);

    /**
     * 加载失败
     *
     * @param errorInfo 错误信息
     */
    void onFailure(AdError errorInfo);
}
