package com.fenreria.sdk;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

/**
 * Reads the data of an answer as an object of the given class; ads through {@link AdObjectTypeAdapter}.
 */
public class JsonParser<T> implements DataParser<T> {

    /**
     * A shared Gson. snake_case JSON names map to camelCase fields ("click_url" to clickUrl), and
     * AdvertData goes through its adapter.
     */
    private static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(AdvertData.class, new AdObjectTypeAdapter())
            .create();

    private final Class<T> type;

    public JsonParser(Class<T> type) {
        this.type = type;
    }

    @Override
    public T parse(JsonElement e) {
        // Gson gives null for a null element, which ApiClient reports as empty data.
        return gson.fromJson(e, type);
    }
}
