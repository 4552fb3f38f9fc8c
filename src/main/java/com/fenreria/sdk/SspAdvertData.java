/*
 * A subtype of AdvertData that adds no fields or behaviour of its own.
 */
package com.fenreria.sdk;

public class SspAdvertData extends AdvertData {}
