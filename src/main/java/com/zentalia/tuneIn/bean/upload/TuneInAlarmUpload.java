package com.zentalia.tuneIn.bean.upload;

/**
 * A TuneIn station the user picks as alarm sound: its stream, name and image.
 */
public class TuneInAlarmUpload {
    private String playUrl = "";
    private String playName = "";
    private String image = "";

    public TuneInAlarmUpload(String playUrl, String playName, String image) {
        this.playUrl = playUrl;
        this.playName = playName;
        this.image = image;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getPlayName() {
        return playName;
    }

    public String getImage() {
        return image;
    }
}
