/*
 * Plain data holder with a getter and a setter for each field, and a toString that prints all
 * twelve fields. In the radio screens, RadioAdapter shows headTitle as the row title, and
 * RadioDataSource uses headTitle as the queue name and mediaSource as the queue source.
 */
package com.zentalia.lpmdpkit.bean;

/**
 * Describes a play list as a whole: its title and id, the service it comes from (mediaSource),
 * its kind (mediaType, e.g. SONGLIST-NETWORK or RADIO-NETWORK), the URL the speaker pages through,
 * the quality and the paging counters written into the queue XML.
 */
public class LPPlayHeader {
    /**
     * Read by RadioAdapter as the row title and by RadioDataSource as the queue name.
     */
    private String headTitle;
    private String headId;
    /**
     * What the list is, as a number its users define (e.g. album, artist, playlist).
     */
    private int headType;
    /**
     * Copied by RadioDataSource into the Source field of the queue.
     */
    private String mediaSource;
    private String mediaType;
    /**
     * Address of the list; held here and not read by the radio classes.
     */
    private String searchUrl;
    /**
     * Kept as text, not as a number.
     */
    private String quality;
    private String imageUrl;
    private String creator;
    /**
     * Held as a String, while the page counters below are ints.
     */
    private String totalTracks;
    /**
     * Both counters are 0 until they are set.
     */
    private int currentPage;
    private int totalPage;

    public String getHeadTitle() {
        return headTitle;
    }

    public void setHeadTitle(String headTitle) {
        this.headTitle = headTitle;
    }

    public String getHeadId() {
        return headId;
    }

    public void setHeadId(String headId) {
        this.headId = headId;
    }

    public int getHeadType() {
        return headType;
    }

    public void setHeadType(int headType) {
        this.headType = headType;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public void setMediaSource(String mediaSource) {
        this.mediaSource = mediaSource;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getTotalTracks() {
        return totalTracks;
    }

    public void setTotalTracks(String totalTracks) {
        this.totalTracks = totalTracks;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the word null, so an unset title appears as
        // headTitle='null'.
        return "LPPlayHeader{" +
                "headTitle='" + headTitle + '\'' +
                ", headId='" + headId + '\'' +
                ", headType=" + headType +
                ", mediaSource='" + mediaSource + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", searchUrl='" + searchUrl + '\'' +
                ", quality='" + quality + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", creator='" + creator + '\'' +
                ", totalTracks='" + totalTracks + '\'' +
                ", currentPage=" + currentPage +
                ", totalPage=" + totalPage +
                '}';
    }
}
