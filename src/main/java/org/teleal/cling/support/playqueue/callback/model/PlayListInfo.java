package org.teleal.cling.support.playqueue.callback.model;

/**
 * One play queue as the device stores it: its name (listName), its source (sourceName), the source URL that
 * refills it (searchUrl), the index last played (lastPlayIndex) and the user signed in to the source (loginUsername), with the
 * page it was loaded from and the page count, and the stored queue it replaces (getReplacedName()). PlayListXmlBuilder turns it into queue XML.
 */
public class PlayListInfo {
    public String listName = "";
    public String sourceName = "";
    public String searchUrl = "";
    public int lastPlayIndex = 0;
    public String loginUsername = "";
    public int currentPage = 0;
    public int totalPages = 0;
    public int quality = 0;

    public PlayListInfo() {
    }

    public PlayListInfo(String listName, String sourceName, String searchUrl) {
        this.listName = listName;
        this.sourceName = sourceName;
        this.searchUrl = searchUrl;
    }

    /** The name of the stored queue this one replaces (deleted first); "" for none. */
    private String replacedName = "";

    /** The name of the stored queue this one replaces. */
    public String getReplacedName() {
        return replacedName;
    }

    /** Sets the name of the stored queue this one replaces. */
    public void setReplacedName(String replacedName) {
        this.replacedName = replacedName;
    }

    /** Sets the page the queue was loaded from and the source's page count. */
    public void setPages(int currentPage, int totalPages) {
        this.currentPage = currentPage;
        this.totalPages = totalPages;
    }
}
