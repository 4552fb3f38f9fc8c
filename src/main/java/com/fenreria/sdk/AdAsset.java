/*
 * Gson-mapped model for an ad asset: each object carries a numeric id and an untyped JSON payload
 * kept as a JsonObject. The nested static classes give typed shapes (text, tag, icon, images,
 * video, button, sponsor, ad choices, interval) whose @SerializedName keys match JSON field names.
 * No field of AdAsset refers to those nested classes, so turning the payload into one of them does
 * not happen in this class. Only Images and Image are Parcelable, and Images writes its array
 * through Image's own parcel methods. Each class's writeToParcel and Parcel constructor must
 * therefore keep the same field order.
 */
package com.fenreria.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AdAsset {

    @SerializedName("id")
    private int id;

    /**
     * Kept as a raw JsonObject rather than a typed class, so one AdAsset type can carry any of the
     * nested shapes. getData returns this same reference, not a copy, so changes made through it
     * are seen by every holder of this AdAsset.
     */
    @SerializedName("data")
    private com.google.gson.JsonObject data;

    public int getId() {
        return id;
    }

    public com.google.gson.JsonObject getData() {
        return data;
    }

    /**
     * Text, Tag and Sponsor all use the same two JSON keys, text and color, and differ only in
     * type and toString label, so a payload that fits one fits the others too.
     */
    public static class Text {
        @SerializedName("text")
        private String text;

        @SerializedName("color")
        private String color;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "AdAsset.Text(text=" + this.getText() + ", color=" + this.getColor() + ")";
        }
    }

    public static class Tag {
        @SerializedName("text")
        private String text;

        @SerializedName("color")
        private String color;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "AdAsset.Tag(text=" + this.getText() + ", color=" + this.getColor() + ")";
        }
    }

    public static class Icon {
        @SerializedName("image")
        private String image;

        public String getImage() {
            return image;
        }

        @Override
        public String toString() {
            return "AdAsset.Icon(image=" + this.getImage() + ")";
        }
    }

    /**
     * Wrapper around the JSON images array. Its only constructor reads from a Parcel and is
     * protected, so code outside the package and subclasses cannot build one with new.
     */
    public static class Images implements Parcelable {

        /**
         * Required by the Android Parcelable contract: the platform looks up this static CREATOR
         * field to rebuild Images from a Parcel and to allocate typed arrays of it.
         */
        public static final Creator<Images> CREATOR = new Creator<Images>() {
            @Override
            public Images createFromParcel(Parcel in) {
                return new Images(in);
            }

            @Override
            public Images[] newArray(int size) {
                return new Images[size];
            }
        };

        @SerializedName("images")
        private Image[] images;

        protected Images(Parcel in) {
            // createTypedArray reads a length and then each element through Image.CREATOR,
            // mirroring writeTypedArray in writeToParcel; a null array written there comes back as
            // null.
            images = in.createTypedArray(Image.CREATOR);
        }

        public Image[] getImages() {
            return images;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // deepToString prints each Image through its own toString and prints null for a null
            // array, e.g. AdAsset.Images(images=[AdAsset.Image(url=a, w=1, h=2)]).
            return "AdAsset.Images(images=" + Arrays.deepToString(this.getImages()) + ")";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The element count and order written here are exactly what the Parcel constructor
            // reads back; flags are passed on to each Image's writeToParcel.
            dest.writeTypedArray(images, flags);
        }
    }

    /**
     * The public no-arg constructor and setters let code build an Image by hand, while parsing
     * fills the same fields from the JSON keys url, w and h.
     */
    public static class Image implements Parcelable {

        public static final Creator<Image> CREATOR = new Creator<Image>() {
            @Override
            public Image createFromParcel(Parcel in) {
                return new Image(in);
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };

        @SerializedName("url")
        private String url;

        /**
         * Mapped from the short JSON key w (and height from h); both stay 0 when the key is
         * absent, since they are primitive ints.
         */
        @SerializedName("w")
        private int width;

        @SerializedName("h")
        private int height;

        public Image() {
        }

        /**
         * Fields must be read in the same order writeToParcel writes them, url then width then
         * height; reordering either side would put values into the wrong fields.
         */
        protected Image(Parcel in) {
            url = in.readString();
            width = in.readInt();
            height = in.readInt();
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "AdAsset.Image(url=" + this.getUrl() + ", w=" + this.getWidth() + ", h=" + this.getHeight() + ")";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeInt(width);
            dest.writeInt(height);
        }
    }

    /**
     * Video description; because duration, width and height are primitive ints and autoplay is a
     * boolean, missing JSON keys leave them at 0 and false, not null.
     */
    public static class Video {
        @SerializedName("duration")
        private int duration;

        @SerializedName("autoplay")
        private boolean autoplay;

        @SerializedName("cover")
        private String cover;

        @SerializedName("url")
        private String url;

        @SerializedName("w")
        private int width;

        @SerializedName("h")
        private int height;

        public int getDuration() {
            return duration;
        }

        public boolean isAutoplay() {
            return autoplay;
        }

        public String getCover() {
            return cover;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            return "AdAsset.Video(duration=" + this.getDuration() + ", autoplay=" + this.isAutoplay() + ", cover="
                    + this.getCover() + ", url=" + this.getUrl() + ", w=" + this.getWidth() + ", h="
                    + this.getHeight() + ")";
        }
    }

    public static class Button {
        @SerializedName("text")
        private String text;

        @SerializedName("color")
        private String color;

        @SerializedName("stroke")
        private String stroke;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        public String getStroke() {
            return stroke;
        }

        @Override
        public String toString() {
            return "AdAsset.Button(text=" + this.getText() + ", color=" + this.getColor() + ", stroke="
                    + this.getStroke() + ")";
        }
    }

    public static class Sponsor {
        @SerializedName("text")
        private String text;

        @SerializedName("color")
        private String color;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            return "AdAsset.Sponsor(text=" + this.getText() + ", color=" + this.getColor() + ")";
        }
    }

    /**
     * Besides text and color this carries url and img as plain strings, stored as received with no
     * check on their form.
     */
    public static class AdChoices {
        @SerializedName("text")
        private String text;

        @SerializedName("color")
        private String color;

        @SerializedName("url")
        private String url;

        @SerializedName("img")
        private String img;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        public String getUrl() {
            return url;
        }

        public String getImg() {
            return img;
        }

        @Override
        public String toString() {
            return "AdAsset.AdChoices(text=" + this.getText() + ", color=" + this.getColor() + ", url="
                    + this.getUrl() + ", img=" + this.getImg() + ")";
        }
    }

    /**
     * Single-field payload holding interval as an int; a missing key leaves it 0.
     */
    public static class TimeCount {
        @SerializedName("interval")
        private int interval;

        public int getInterval() {
            return interval;
        }

        @Override
        public String toString() {
            return "AdAsset.TimeCount(interval=" + this.getInterval() + ")";
        }
    }

    /**
     * data is printed through JsonObject.toString, so the whole payload shows up as JSON text.
     */
    @Override
    public String toString() {
        return "AdAsset(id=" + this.getId() + ", data=" + this.getData() + ")";
    }
}
