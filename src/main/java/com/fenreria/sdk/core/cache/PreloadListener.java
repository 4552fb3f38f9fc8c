package com.fenreria.sdk.core.cache;

import com.fenreria.sdk.AdSessionState;
import com.fenreria.sdk.ExpiringWordList;
import com.fenreria.sdk.core.AdError;

import java.util.List;

/**
 * Result of a preload request; the caller may queue fewer word lists than are delivered here.
 */
public interface PreloadListener {

    /**
     * 加载预缓存成功
     *
     * @param sessionState 会话参数
     * @param words 预缓存列表
     */
    void onPreloaded(AdSessionState sessionState, List<ExpiringWordList> words);

    /**
     * 预加载失败
     *
     * @param error 错误值
     */
    void onFailure(AdError error);
}
