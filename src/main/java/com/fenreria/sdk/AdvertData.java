/*
 * Holds one ad record as Gson maps it from JSON field names, and carries it between Android
 * components as a Parcelable. Gson fills the fields through the no-argument constructors, and the
 * AdObject is attached afterwards by setAdObject. writeToParcel and the Parcel constructor then
 * copy every field, including the nested Config, AppExt, AdImpTracker and EntryStat records. Each
 * nested class follows the same pattern: a Creator calls a protected Parcel constructor that reads
 * fields in exactly the order writeToParcel wrote them, so the write list and the read list must
 * always change together.
 */
package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AdvertData implements Parcelable {

    @SerializedName("impid")
    String impId;
    @SerializedName("styleid")
    String styleId;
    @SerializedName("type")
    String type;
    @SerializedName("order_id")
    String orderId;
    @SerializedName("sid")
    String sid;
    @SerializedName("crid")
    String crid;
    @SerializedName("click_id")
    String clickId;
    @SerializedName("source")
    String source;
    @SerializedName("bill_type")
    String billType;
    /**
     * Kept as a raw JsonObject tree. It is not Parcelable, so writeToParcel sends it as its JSON
     * text and the Parcel constructor parses that text back.
     */
    @SerializedName("extra")
    JsonObject extra;
    /**
     * Each element holds its own thresholds and url list. The array stays null when the JSON has
     * no imptrackers key.
     */
    @SerializedName("imptrackers")
    AdImpTracker[] impTrackers;
    @SerializedName("clicktrackers")
    String[] clickTrackers;
    @SerializedName("config")
    Config config;
    @SerializedName("app_ext")
    AppExt appExt;
    @SerializedName("entry_stat")
    EntryStat entryStat;
    /**
     * Stays 0 when the JSON lacks the key, since Gson leaves a primitive field at its default
     * value.
     */
    @SerializedName("landing_page_version")
    long landingPageVersion;

    /**
     * The transient modifier makes Gson skip this field, so it is set only by setAdObject or
     * restored from a parcel. Unlike Gson, the parcel form does carry it.
     */
    transient AdObject adObject;

    /**
     * Gson calls this constructor and then fills the annotated fields by reflection.
     */
    public AdvertData() {}


    public void setAdObject(AdObject adObject) {
        this.adObject = adObject;
    }


    /**
     * Accepts every record: no field is checked.
     */
    public boolean isValid() {
        return true;
    }


    public String getImpId() {
        return impId;
    }

    public String getStyleId() {
        return styleId;
    }

    public String getType() {
        return type;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSid() {
        return sid;
    }

    public String getCrid() {
        return crid;
    }

    public String getClickId() {
        return clickId;
    }

    public String getSource() {
        return source;
    }

    public String getBillType() {
        return billType;
    }

    public long getLandingPageVersion() {
        return landingPageVersion;
    }

    public JsonObject getExtra() {
        return extra;
    }

    public AdImpTracker[] getImpTrackers() {
        return impTrackers;
    }

    public String[] getClickTrackers() {
        return clickTrackers;
    }

    public Config getConfig() {
        return config;
    }

    public AppExt getAppExt() {
        return appExt;
    }

    public EntryStat getEntryStat() {
        return entryStat;
    }

    /**
     * Returns null until setAdObject is called, unless the record was rebuilt from a parcel that
     * carried an AdObject.
     */
    public AdObject getAdObject() {
        return adObject;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Arrays.deepToString prints a null array as "null" and formats each AdImpTracker with its own
     * toString.
     */
    @Override public String toString() {
        return "AdvertData(" +
               "impid=" + this.getImpId() + ", " +
               "styleId=" + this.getStyleId() + ", " +
               "type=" + this.getType() + ", " +
               "orderId=" + this.getOrderId() + ", " +
               "sid=" + this.getSid() + ", " +
               "crid=" + this.getCrid() + ", " +
               "clickId=" + this.getClickId() + ", " +
               "source=" + this.getSource() + ", " +
               "billType=" + this.getBillType() + ", " +
               "landingPageVersion=" + this.getLandingPageVersion() + ", " +
               "extra=" + this.getExtra() + ", " +
               "imptrackers=" + java.util.Arrays.deepToString(this.getImpTrackers()) + ", " +
               "clickTrackers=" + java.util.Arrays.deepToString(this.getClickTrackers()) + ", " +
               "config=" + this.getConfig() + ", " +
               "appExt=" + this.getAppExt() + ", " +
               "entryStat=" + this.getEntryStat() + ", " +
               "adObject=" + this.getAdObject() + ")";
    }

    /**
     * Android uses this Creator to rebuild single records and arrays of records from a Parcel.
     */
    public static final Creator<AdvertData> CREATOR = new Creator<AdvertData>() {
        @Override
        public AdvertData createFromParcel(Parcel in) {
            return new AdvertData(in);
        }

        @Override
        public AdvertData[] newArray(int size) {
            return new AdvertData[size];
        }
    };

    /**
     * The write order is a contract with AdvertData(Parcel): nine strings, the long, the extra
     * text, the trackers, the click urls, then the four parcelables. Null strings, arrays and
     * parcelables are written as null markers and read back as null.
     */
    @Override public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(impId);
        parcel.writeString(styleId);
        parcel.writeString(type);
        parcel.writeString(orderId);
        parcel.writeString(sid);
        parcel.writeString(crid);
        parcel.writeString(clickId);
        parcel.writeString(source);
        parcel.writeString(billType);
        parcel.writeLong(landingPageVersion);
        // A null extra is written as a null string, which tells the reader to skip parsing.
        parcel.writeString(extra != null ? extra.toString() : null);
        // writeTypedArray writes the elements without class names, so the reader must rebuild them
        // with AdImpTracker.CREATOR.
        parcel.writeTypedArray(impTrackers, flags);
        parcel.writeStringArray(clickTrackers);
        parcel.writeParcelable(config, flags);
        parcel.writeParcelable(appExt, flags);
        parcel.writeParcelable(entryStat, flags);
        // writeParcelable records the object's class name, which readParcelable resolves with the
        // class loader it is given.
        parcel.writeParcelable(adObject, flags);
    }

    protected AdvertData(Parcel in) {
        impId = in.readString();
        styleId = in.readString();
        type = in.readString();
        orderId = in.readString();
        sid = in.readString();
        crid = in.readString();
        clickId = in.readString();
        source = in.readString();
        billType = in.readString();
        landingPageVersion = in.readLong();
        // A null string means extra was null. Otherwise a new Gson instance parses the text back
        // into an object; for example, {"k":1} becomes a JsonObject with one member k.
        String extraStr = in.readString();
        if (extraStr != null) {
            extra = new GsonBuilder().create().fromJson(extraStr, JsonObject.class);
        }
        // A null array written by writeTypedArray comes back as null here, not as an empty array.
        impTrackers = in.createTypedArray(AdImpTracker.CREATOR);
        clickTrackers = in.createStringArray();
        // Each class loader comes from the expected nested type, so that readParcelable can load
        // the class named in the parcel.
        config = in.readParcelable(Config.class.getClassLoader());
        appExt = in.readParcelable(AppExt.class.getClassLoader());
        entryStat = in.readParcelable(EntryStat.class.getClassLoader());
        adObject = in.readParcelable(AdObject.class.getClassLoader());
    }


    /**
     * Display setting taken from the ad's config object. Its single int is the whole parcel form.
     */
    public static class Config implements Parcelable {

        @SerializedName("show_time")
        private int showTime;

        public Config() {
        }

        protected Config(Parcel in) {
            showTime = in.readInt();
        }

        public static final Creator<Config> CREATOR = new Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel in) {
                return new Config(in);
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(showTime);
        }
    }


    /**
     * App details for the ad. The three strings are parceled in the order bundle, appName, icon,
     * and both methods keep that order.
     */
    public static class AppExt implements Parcelable {

        @SerializedName("bundle")
        private String bundle;
        @SerializedName("app_name")
        private String appName;
        @SerializedName("icon")
        private String icon;

        public AppExt() {
        }

        protected AppExt(Parcel in) {
            bundle = in.readString();
            appName = in.readString();
            icon = in.readString();
        }

        public static final Creator<AppExt> CREATOR = new Creator<AppExt>() {
            @Override
            public AppExt createFromParcel(Parcel in) {
                return new AppExt(in);
            }

            @Override
            public AppExt[] newArray(int size) {
                return new AppExt[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(bundle);
            parcel.writeString(appName);
            parcel.writeString(icon);
        }
    }


    /**
     * Thresholds and urls for one impression tracker. It is parceled as a float, two ints, then
     * the url array, and both the constructor and writeToParcel use this order.
     */
    public static class AdImpTracker implements Parcelable {

        @SerializedName("imp_min_rate")
        private float impMinRate;
        @SerializedName("imp_min_time")
        private int impMinTime;
        @SerializedName("imp_dup_time")
        private int impDupTime;
        /**
         * Stays null when the JSON lacks urls. createStringArray returns null for an array that
         * was written as null.
         */
        @SerializedName("urls")
        private String[] urls;

        public AdImpTracker() {
        }

        protected AdImpTracker(Parcel in) {
            impMinRate = in.readFloat();
            impMinTime = in.readInt();
            impDupTime = in.readInt();
            urls = in.createStringArray();
        }

        public static final Creator<AdImpTracker> CREATOR = new Creator<AdImpTracker>() {
            @Override
            public AdImpTracker createFromParcel(Parcel in) {
                return new AdImpTracker(in);
            }

            @Override
            public AdImpTracker[] newArray(int size) {
                return new AdImpTracker[size];
            }
        };

        public float getImpMinRate() {
            return impMinRate;
        }

        public int getImpMinTime() {
            return impMinTime;
        }

        public int getImpDupTime() {
            return impDupTime;
        }

        public String[] getUrls() {
            return urls;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The urls array goes through deepToString, so a null array prints as "null".
         */
        @Override public String toString() {
            return "AdvertData.AdImpTracker(" +
                   "impMinRate=" + this.getImpMinRate() + ", " +
                   "impMinTime=" + this.getImpMinTime() + ", " +
                   "impDupTime=" + this.getImpDupTime() + ", " +
                   "urls=" + java.util.Arrays.deepToString(this.getUrls()) + ")";
        }


        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeFloat(impMinRate);
            parcel.writeInt(impMinTime);
            parcel.writeInt(impDupTime);
            parcel.writeStringArray(urls);
        }
    }


    /**
     * Of all the nested records, only EntryStat has a setter. entryPlay can therefore be changed
     * after parsing, and the new value travels in the parcel.
     */
    public static class EntryStat implements Parcelable {

        @SerializedName("entry_play")
        private String entryPlay;

        public EntryStat() {
        }

        protected EntryStat(Parcel in) {
            entryPlay = in.readString();
        }

        public static final Creator<EntryStat> CREATOR = new Creator<EntryStat>() {
            @Override
            public EntryStat createFromParcel(Parcel in) {
                return new EntryStat(in);
            }

            @Override
            public EntryStat[] newArray(int size) {
                return new EntryStat[size];
            }
        };

        public String getEntryPlay() {
            return entryPlay;
        }

        public void setEntryPlay(String entryPlay) {
            this.entryPlay = entryPlay;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override public String toString() {
            return "AdvertData.EntryStat(" +
                   "entryPlay=" + this.getEntryPlay() + ")";
        }


        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(entryPlay);
        }
    }
}
