/*
 * Checked exception without a message, thrown when request text cannot be parsed.
 */
package com.fenreria.sdk.core.web.jsbridge;

public class JsParseException extends Exception {
}
