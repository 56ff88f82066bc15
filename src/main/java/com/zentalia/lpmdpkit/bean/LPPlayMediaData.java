package com.zentalia.lpmdpkit.bean;

import java.util.List;

/**
 * What is sent to the speaker to start a play list: the queue XML pieces (the first one creates
 * the queue, each further one is appended), the index to start at and the queue name.
 */
public class LPPlayMediaData {
    private String mediaSource;
    private List<String> playData;
    private int playIndex;
    private String queueName;
    private int appendCount;

    public String getMediaSource() {
        return mediaSource;
    }

    public void setMediaSource(String mediaSource) {
        this.mediaSource = mediaSource;
    }

    public List<String> getPlayData() {
        return playData;
    }

    public void setPlayData(List<String> playData) {
        this.playData = playData;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public int getAppendCount() {
        return appendCount;
    }

    public void setAppendCount(int appendCount) {
        this.appendCount = appendCount;
    }
}
