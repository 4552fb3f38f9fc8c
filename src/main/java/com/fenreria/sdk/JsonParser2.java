package com.fenreria.sdk;

public interface JsonParser2<T> {
   T parse(com.google.gson.JsonElement e);
}
