/*
 * An error given as a numeric code with a message.
 */
package com.fenreria.sdk.core;

public interface AdError {

    int getCode();

    String getMessage();
}
