package com.fenreria.sdk;

import com.google.gson.JsonObject;

public class JsonUtils {
    public static String getString(JsonObject object, String name, String defValue) { throw new UnsupportedOperationException("issue 6"); }
}
