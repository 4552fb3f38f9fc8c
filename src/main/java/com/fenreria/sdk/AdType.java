/*
 * Maps each ad type id string to the AdObject subclass that represents it, and adObjectClassFor
 * resolves an id that arrives as text.
 */
package com.fenreria.sdk;

public enum AdType {
    NATIVE_IMG_S_ONE("23", FlowImgBAdObject.class),
    NATIVE_IMG_S_THREE("2", FlowImgSThreeAdObject.class),
    NATIVE_IMG_B("3", FlowImgBAdObject.class),
    NATIVE_VIDEO("5", FlowVideoAdObject.class),
    REWARDED_VIDEO("8", RewardedVideoAdObject.class),
    REWARDED_VIDEO1("9", RewardedVideo1AdObject.class),
    REWARDED_VIDEO2("10", RewardedVideo2AdObject.class),
    REWARDED_VIDEO3("11", RewardedVideo3AdObject.class),
    REWARDED_VIDEO4("12", RewardedVideo4AdObject.class);

    public final String typeId;
    public final Class<? extends AdObject> adObjectClass;

    private AdType(String typeId, Class<? extends AdObject> adObjectClass) {
        this.typeId = typeId;
        this.adObjectClass = adObjectClass;
    }

    /**
     * Scans the constants for an exact string match, so an unknown or null id yields null; for
     * example "8" gives RewardedVideoAdObject.class and "4" gives null.
     */
    public static Class<? extends AdObject> adObjectClassFor(String typeId) {
        for (AdType type : values()) {
            if (type.typeId.equals(typeId)) {
                return type.adObjectClass;
            }
        }

        return null;
    }
}
