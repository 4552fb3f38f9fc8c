/*
 * Declares a single-method callback that receives an integer result.
 */
package com.fenreria.sdk;

/**
 * 回调接口，返回结果
 */

public interface ResultCallback {
    void onResult(int result);
}
