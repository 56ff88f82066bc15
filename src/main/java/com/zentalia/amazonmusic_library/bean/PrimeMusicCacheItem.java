package com.zentalia.amazonmusic_library.bean;

/**
 * A cached Amazon Music page: its address, its body, when it was saved and how long it may be used (seconds).
 */
public class PrimeMusicCacheItem {
    private String loadurl;
    private String loaddata;
    private String saveTime;
    private String cacheTime;

    public String getLoadurl() {
        return loadurl;
    }

    public void setLoadurl(String loadurl) {
        this.loadurl = loadurl;
    }

    public String getLoaddata() {
        return loaddata;
    }

    public void setLoaddata(String loaddata) {
        this.loaddata = loaddata;
    }

    public String getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }

    public String getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(String cacheTime) {
        this.cacheTime = cacheTime;
    }
}
