/*
 * Contract for turning a Gson JSON element into a value of type T.
 */
package com.fenreria.sdk;

public interface DataParser<T> {
   T parse(com.google.gson.JsonElement e);
}
