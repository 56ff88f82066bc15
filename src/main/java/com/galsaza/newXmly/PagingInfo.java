/*
 * Holds a page index and a page count, both set to zero on construction and exposed only through
 * getters.
 */
package com.galsaza.newXmly;

public class PagingInfo {
    private int pageIndex;
    private int pageCount;

    public PagingInfo() {
        pageIndex = 0;
        pageCount = 0;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageCount() {
        return pageCount;
    }
}
