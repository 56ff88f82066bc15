package com.jaltalor.platform.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * The play URL of one track, as answered by a batch request.
 */
public class XmlyAudioUrl {
    @SerializedName("id")
    private String id;
    @SerializedName("play_url_64")
    private String playUrl;

    public String getId() {
        return id;
    }

    public String getPlayUrl() {
        return playUrl;
    }
}
