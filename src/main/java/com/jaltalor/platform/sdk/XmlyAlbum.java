/*
 * Gson maps an album's JSON onto these fields through the SerializedName keys. The getters only
 * read the fields, and the one setter changes the subscribe flag on this object. The nested
 * PayInfo holds the pay_info object, and its PriceType holds price_type_info. The announcer reuses
 * XmlyTrack's Announcer type, of which only the nickname is read.
 */
package com.jaltalor.platform.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * An album as the service describes it, with its price when it must be bought.
 */
public class XmlyAlbum {
    @SerializedName("id")
    private String albumId;
    @SerializedName("album_title")
    private String albumName;
    @SerializedName("album_intro")
    private String albumIntro;
    @SerializedName("cover_url_large")
    private String albumImgUrl;
    /**
     * Package-private type from XmlyTrack; getAnnouncerName reads only its nickname.
     */
    @SerializedName("announcer")
    private XmlyTrack.Announcer announcer;
    /**
     * When a key is missing, number fields stay 0 and flags stay false.
     */
    @SerializedName("play_count")
    private long playCount;
    @SerializedName("include_track_count")
    private long totalTracks;
    @SerializedName("is_paid")
    private boolean shouldPaid;
    @SerializedName("is_subscribe")
    private boolean shouldSubscribe;
    /**
     * Null when the album's JSON has no pay_info.
     */
    @SerializedName("pay_info")
    private PayInfo payInfo;

    public String getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getAlbumIntro() {
        return albumIntro;
    }

    public String getAlbumImgUrl() {
        return albumImgUrl;
    }

    public String getAnnouncerName() {
        // Null when the JSON has no announcer object.
        return announcer == null ? null : announcer.nickname;
    }

    public long getPlayCount() {
        return playCount;
    }

    public long getTotalTracks() {
        return totalTracks;
    }

    public boolean isShouldPaid() {
        return shouldPaid;
    }

    public boolean isShouldSubscribe() {
        return shouldSubscribe;
    }

    /**
     * The only setter. It changes this object alone; nothing is sent to the service from here.
     */
    public void setShouldSubscribe(boolean shouldSubscribe) {
        this.shouldSubscribe = shouldSubscribe;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    /**
     * What a paid album costs, its rich-text intro, and the ids of its free tracks as one
     * comma-separated text.
     */
    public static class PayInfo {
        @SerializedName("album_rich_intro")
        private String albumRichIntro;
        /**
         * Kept as the raw comma-separated text; it is not split here.
         */
        @SerializedName("free_track_ids")
        private String freeTrackIds;
        @SerializedName("price_type_info")
        private PriceType priceType;

        public String getAlbumRichIntro() {
            return albumRichIntro;
        }

        public String getFreeTrackIds() {
            return freeTrackIds;
        }

        public PriceType getPriceType() {
            return priceType;
        }
    }

    public static class PriceType {
        /**
         * Both prices stay 0 when their keys are missing.
         */
        @SerializedName("price")
        private double price;
        @SerializedName("discounted_price")
        private double discountedPrice;

        public double getPrice() {
            return price;
        }

        public double getDiscountedPrice() {
            return discountedPrice;
        }
    }
}
