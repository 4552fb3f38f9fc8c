/*
 * Single-method handle that AdLoader calls return so the requested load can be canceled.
 */
package com.fenreria.sdk.core.cache;

public interface Cancelable {

    void cancel();
}
