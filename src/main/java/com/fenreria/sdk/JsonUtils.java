package com.fenreria.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonUtils {

    /**
     * @return the named member's text, or defValue where the object has no such text member.
     */
    public static String getString(JsonObject object, String name, String defValue) {
        JsonElement element = object != null ? object.get(name) : null;
        return element != null && element.isJsonPrimitive() ? element.getAsString() : defValue;
    }
}
