/*
 * Reports an ad load's outcome: either the loaded ad, or an error code, message and action.
 */
package com.fenreria.sdk;

public interface AdLoadCallback<T> {

    void onError(int errorCode, String errorMsg, String action);

    void onSuccess(T ad);
}
