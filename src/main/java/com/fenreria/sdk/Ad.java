package com.fenreria.sdk;

/**
 * Ad object marker interface
 */
public interface Ad {
}
