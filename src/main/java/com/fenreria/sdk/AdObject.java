/*
 * Carries an ad as Gson-mapped JSON: an asset array plus a Link that holds the click URL, the
 * landing and open types and an optional InstallCheck. AdObject, Link and InstallCheck are each
 * Parcelable, and each writeToParcel writes the fields in the same order its Parcel constructor
 * reads them back. Only the link goes through a Parcel, so assets is filled just by Gson
 * deserialization. The Creator constants are what Android uses to rebuild each type from a Parcel.
 */
package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AdObject implements Parcelable {

    @SerializedName("assets")
    private AdAsset[] assets;

    @SerializedName("link")
    private Link link;

    /**
     * Reads only link, so an AdObject rebuilt from a Parcel has null assets.
     */
    protected AdObject(Parcel in) {
        link = in.readParcelable(Link.class.getClassLoader());
    }

    public AdObject() {
    }

    /**
     * Returns true in every case; it checks neither assets nor link.
     */
    public boolean isValid() {
        return true;
    }

    public AdAsset[] getAssets() {
        return assets;
    }

    public Link getLink() {
        return link;
    }

    public static final Creator<AdObject> CREATOR = new Creator<AdObject>() {
        @Override
        public AdObject createFromParcel(Parcel in) {
            return new AdObject(in);
        }

        @Override
        public AdObject[] newArray(int size) {
            return new AdObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, which reads just this one parcelable.
        dest.writeParcelable(link, flags);
    }

    @Override
    public String toString() {
        // deepToString prints each AdAsset through its own toString, and prints "null" when assets
        // was never set.
        return "AdObject(assets=" + Arrays.deepToString(this.getAssets()) + ", link=" + this.getLink() + ")";
    }

    public static class Link implements Parcelable {
        @SerializedName("analytic")
        private boolean analytic = true;

        public static final Creator<Link> CREATOR = new Creator<Link>() {
            @Override
            public Link createFromParcel(Parcel in) {
                return new Link(in);
            }

            @Override
            public Link[] newArray(int size) {
                return new Link[size];
            }
        };

        @SerializedName("url")
        private String url;

        @SerializedName("landingtype")
        private int landingType;

        @SerializedName("trusted")
        private boolean trusted;

        @SerializedName("check_install")
        private InstallCheck checkInstall;

        @SerializedName("market_url")
        private String marketUrl;

        @SerializedName("open_type")
        private int openType;

        /**
         * Read order must match writeToParcel exactly (url, landingType, trusted, checkInstall,
         * analytic, marketUrl, openType); swapping two reads shifts every later value.
         */
        protected Link(Parcel in) {
            url = in.readString();
            landingType = in.readInt();
            // Booleans travel as one byte: 1 for true, 0 for false, so any nonzero byte reads back
            // as true.
            trusted = in.readByte() != 0;
            // The InstallCheck class loader lets Parcel rebuild the nested object, and a null
            // checkInstall written by writeParcelable reads back as null.
            checkInstall = in.readParcelable(InstallCheck.class.getClassLoader());
            analytic = in.readByte() != 0;
            marketUrl = in.readString();
            openType = in.readInt();
        }

        public String getUrl() {
            return url;
        }

        /**
         * The only setter, so url is the one Link field that can change after parsing.
         */
        public void setUrl(String url) {
            this.url = url;
        }

        public String getMarketUrl() {
            return marketUrl;
        }

        public int getOpenType() {
            return openType;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeInt(landingType);
            // Written as a byte because this code stores booleans that way; the constructor turns
            // it back with != 0.
            dest.writeByte((byte) (trusted ? 1 : 0));
            dest.writeParcelable(checkInstall, flags);
            dest.writeByte((byte) (analytic ? 1 : 0));
            dest.writeString(marketUrl);
            dest.writeInt(openType);
        }

        public static class InstallCheck implements Parcelable {
            @SerializedName("package_name")
            private String packageName;

            @SerializedName("timeout")
            private int timeout;

            @SerializedName("freq")
            private int freq;

            public static final Creator<InstallCheck> CREATOR = new Creator<InstallCheck>() {
                @Override
                public InstallCheck createFromParcel(Parcel in) {
                    return new InstallCheck(in);
                }

                @Override
                public InstallCheck[] newArray(int size) {
                    return new InstallCheck[size];
                }
            };

            /**
             * Reads packageName, timeout and freq in the same order writeToParcel writes them.
             */
            protected InstallCheck(Parcel in) {
                packageName = in.readString();
                timeout = in.readInt();
                freq = in.readInt();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(packageName);
                dest.writeInt(timeout);
                dest.writeInt(freq);
            }
        }
    }
}
