package org.teleal.cling.support.playqueue.callback.model;

/**
 * One play queue as the device stores it: its name (a), its source (b), the source URL that
 * refills it (c), the index last played (f) and the user signed in to the source (l), with the
 * page it was loaded from and the page count, and the stored queue it replaces (a()). PlayListXmlBuilder turns it into queue XML.
 */
public class PlayListInfo {
    public String a = "";
    public String b = "";
    public String c = "";
    public int f = 0;
    public String l = "";
    public int currentPage = 0;
    public int totalPages = 0;
    public int quality = 0;

    public PlayListInfo() {
    }

    public PlayListInfo(String listName, String sourceName, String searchUrl) {
        this.a = listName;
        this.b = sourceName;
        this.c = searchUrl;
    }

    /** The name of the stored queue this one replaces (deleted first); "" for none. */
    private String replacedName = "";

    /** The name of the stored queue this one replaces. */
    public String a() {
        return replacedName;
    }

    /** Sets the name of the stored queue this one replaces. */
    public void a(String replacedName) {
        this.replacedName = replacedName;
    }

    /** Sets the page the queue was loaded from and the source's page count. */
    public void a(int currentPage, int totalPages) {
        this.currentPage = currentPage;
        this.totalPages = totalPages;
    }
}
