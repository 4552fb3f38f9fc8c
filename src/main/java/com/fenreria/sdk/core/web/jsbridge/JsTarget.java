/*
 * Abstract base type that declares no members of its own.
 */
package com.fenreria.sdk.core.web.jsbridge;

public abstract class JsTarget {
}
