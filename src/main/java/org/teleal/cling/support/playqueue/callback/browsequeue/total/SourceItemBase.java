package org.teleal.cling.support.playqueue.callback.browsequeue.total;

/**
 * One play queue of a music source as the speaker describes it in its queue XML (ListName,
 * SourceName, SearchUrl, Quality, ...), and as the app sends it when it replaces a queue.
 */
public class SourceItemBase {
    /** The queue name (ListName). */
    public String Name = "";
    /** The source name (SourceName). */
    public String Source = "";
    /** The URL the speaker refills the queue from. */
    public String SearchUrl = "";
    public String Quality = "0";
    public String PicUrl = "";
    public String SrcParent = "";
    /** The press type of a preset key (Type). */
    public String PressType = "";
    public String LastPlayIndex = "0";
    public int CurrentPage = 0;
    public int TotalPages = 0;
    public boolean isRadio = false;
    /** 1 when the source needs the signed-in user below, else 0. */
    public int isLogin = 0;
    public String userID = "";
    public String loginUserName = "";
    public String sourceVersion = "";
    public boolean hasMedia = false;
    public String description = "";
    /** Sent as a custom list (Group_name WiimuCustomList). */
    public boolean bCustomList = false;
    /** The preset key a backed-up queue is stored under. */
    public int toneid = 0;

    public void setName(String name) {
        this.Name = name;
    }

    public void setSearchUrl(String searchUrl) {
        this.SearchUrl = searchUrl;
    }

    /**
     * Puts every field of the given item back to its initial value, so one item can be reused
     * for another queue.
     */
    public void clear(SourceItemBase item) {
        item.Name = "";
        item.Source = "";
        item.SearchUrl = "";
        item.Quality = "0";
        item.PicUrl = "";
        item.SrcParent = "";
        item.PressType = "";
        item.LastPlayIndex = "0";
        item.CurrentPage = 0;
        item.TotalPages = 0;
        item.isRadio = false;
        item.isLogin = 0;
        item.userID = "";
        item.loginUserName = "";
        item.sourceVersion = "";
        item.hasMedia = false;
        item.description = "";
        item.bCustomList = false;
        item.toneid = 0;
    }
}
