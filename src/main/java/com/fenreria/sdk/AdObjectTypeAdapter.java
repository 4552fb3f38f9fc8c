/*
 * Converts ad payload JSON into AdvertData subclasses and back. deserialize reads the "type" field
 * and looks up the subclass in the adTypes registry, which the constructor seeds with "ssp" and
 * registerType extends. It then binds the whole object with snake_case field names. For eligible
 * payloads it parses the "admnative" element into an AdObject picked by style id, and
 * parseAdObject fills that object's @Tracked fields from its asset list by asset id. serialize
 * reverses this by writing the object tree and adding the ad object again under "admnative".
 */
package com.fenreria.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import com.fenreria.sdk.core.annotation.Tracked;

public class AdObjectTypeAdapter implements com.google.gson.JsonSerializer<AdvertData>, com.google.gson.JsonDeserializer<AdvertData> {
    /**
     * Keyed by the JSON "type" string. Registering a key that already exists replaces its class.
     */
    private Map<String, Class<? extends AdvertData>> adTypes = new HashMap<>();

    public AdObjectTypeAdapter() {
        registerType("ssp", SspAdvertData.class);
    }

    private static AdObject parseAdObject(Gson gson, com.google.gson.JsonElement elem, String typeId) {
        if (elem == null)
            return null;
        Class<? extends AdObject> type = AdType.adObjectClassFor(typeId);
        if (type == null) {
            return null;
        }
        AdObject adObject = gson.fromJson(elem, type);
        // Asset data by asset id. When two assets share an id, the later one wins.
        Map<Integer, com.google.gson.JsonObject> assetDataMap = new HashMap<>();
        if (adObject.getAssets() != null) {
            for(AdAsset asset : adObject.getAssets()) {
                assetDataMap.put(asset.getId(), asset.getData());
            }
        }
        // Fill each annotated field from the asset whose id matches the annotation value
        for (Field field : type.getDeclaredFields()) {
            Tracked annotation = field.getAnnotation(Tracked.class);
            if (annotation == null)
                continue;
            // An absent asset id gives a null element, which Gson turns into a null field value.
            // Only fields declared on the resolved class itself are scanned, not inherited ones.
            Object value = gson.fromJson(assetDataMap.get(annotation.assetId()), field.getType());
            try {
                // Needed because the annotated fields are private.
                field.setAccessible(true);
                field.set(adObject, value);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return adObject;
    }

    @Override
    public AdvertData deserialize(com.google.gson.JsonElement json, Type type, com.google.gson.JsonDeserializationContext context) {
        if (json == null)
            return null;
        com.google.gson.JsonObject jo = json.getAsJsonObject();
        String adType = jo.get("type").getAsString();
        // This Gson does not have this adapter registered, so fromJson below binds the subclass by
        // reflection instead of re-entering deserialize. The naming policy maps a field such as
        // styleId to style_id.
        Gson gson =
                new GsonBuilder()
                        .setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create();
        // Unregistered types yield null rather than a partly bound object.
        Class<? extends AdvertData> classType = adTypes.get(adType);
        if (classType == null) {
            return null;
        }
        AdvertData adData = gson.fromJson(jo, classType);
        String styleId = null;
        // For "sdk", the ad object is parsed only when default_ad is true, and default_ad_styleid,
        // when present, overrides the object's own style id. Example:
        // {"type":"sdk","default_ad":false} returns early with no ad object.
        if ("sdk".equals(adType)) {
            boolean defaultAd = false;
            com.google.gson.JsonElement defAd = jo.get("default_ad");
            com.google.gson.JsonElement defStyle = jo.get("default_ad_styleid");
            if (defAd != null) {
                defaultAd = defAd.getAsBoolean();
            }
            if (defStyle != null) {
                styleId = defStyle.getAsString();
            }
            if (!defaultAd) {
                return adData;
            }
        }
        // Reached for every other registered type, and for "sdk" default ads that have no
        // default_ad_styleid.
        if (styleId == null)
            styleId = adData.getStyleId();
        adData.setAdObject(
                parseAdObject(gson, jo.get("admnative"), styleId));
        return adData;
    }

    @Override
    public com.google.gson.JsonElement serialize(AdvertData src, Type typeOfSrc, com.google.gson.JsonSerializationContext context) {
        Gson gson =
                new GsonBuilder()
                        .setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create();
        com.google.gson.JsonObject jo = gson.toJsonTree(src).getAsJsonObject();
        // toJsonTree does not emit admnative itself, so the ad object is added under the key that
        // deserialize reads back.
        jo.add("admnative", gson.toJsonTree(src.getAdObject()));
        return jo;
    }

    public void registerType(String type, Class<? extends AdvertData> dataClass) {
        adTypes.put(type, dataClass);
    }
}
