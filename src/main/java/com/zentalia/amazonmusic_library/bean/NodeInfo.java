/*
 * Holds one node's values in plain fields that are filled by whoever parses a page and read by
 * whoever shows or plays the node. No setter checks, trims or links one field to another, so null
 * and an empty string stay distinct. Every field stays null or false until its setter runs. The
 * kind of node is recorded twice, once as nodeType and once in three boolean flags, and nothing
 * here keeps the two in step.
 */
package com.zentalia.amazonmusic_library.bean;

import com.zentalia.amazonmusic_library.utils.NodeType;

/**
 * One node of an Amazon Music page: a list to open, a track or station to play, or a link to more. Holds what the page says of it and where it came from.
 */
public class NodeInfo {
    private String title;
    private String subtitle;
    private String artist;
    private String imgUrl;
    private String description;
    /**
     * The address the node was loaded from and its locally held data are independent fields; a
     * node may carry both, one or neither.
     */
    private String currentUrl;
    private String localData;
    private String playUrl;
    /**
     * Stored as raw text, not a parsed time, so a reader that compares expiry must parse it, and
     * null means no expiry was given.
     */
    private String expires;
    private String trackId;
    /**
     * A string, so the page count must be parsed before any arithmetic, and it is null until set.
     */
    private String totlePage;
    private String explanation;
    private String playableself;
    private String playbackEventCollector;
    /**
     * Null until set, since no default is given; a switch on it throws a NullPointerException for
     * a node whose type was never set.
     */
    private NodeType nodeType;
    private boolean isExplicit;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getLocalData() {
        return localData;
    }

    public void setLocalData(String localData) {
        this.localData = localData;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTotlePage() {
        return totlePage;
    }

    public void setTotlePage(String totlePage) {
        this.totlePage = totlePage;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getPlayableself() {
        return playableself;
    }

    public void setPlayableself(String playableself) {
        this.playableself = playableself;
    }

    public String getPlaybackEventCollector() {
        return playbackEventCollector;
    }

    public void setPlaybackEventCollector(String playbackEventCollector) {
        this.playbackEventCollector = playbackEventCollector;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public void setIsExplicit(boolean isExplicit) {
        this.isExplicit = isExplicit;
    }

    /**
     * Three independent flags, all false by default; nothing here makes them exclusive, so a node
     * can be marked with several at once or with none.
     */
    private boolean havChild;
    private boolean playNode;
    private boolean localNode;

    public String getSubtitle() {
        return subtitle;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public boolean isHavChild() {
        return havChild;
    }

    public void setHavChild(boolean havChild) {
        this.havChild = havChild;
    }

    public boolean isPlayNode() {
        return playNode;
    }

    public void setPlayNode(boolean playNode) {
        this.playNode = playNode;
    }

    public boolean isLocalNode() {
        return localNode;
    }

    /**
     * Only stores the flag; it changes no other field, such as nodeType.
     */
    public void setLocalNode(boolean localNode) {
        this.localNode = localNode;
    }
}
