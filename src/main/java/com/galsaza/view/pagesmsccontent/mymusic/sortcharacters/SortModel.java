package com.galsaza.view.pagesmsccontent.mymusic.sortcharacters;

import java.io.Serializable;

/**
 * An entry of an A-Z sorted list: the name it is sorted by and its section letter ("A".."Z", or
 * "#" for names that do not start with a letter).
 */
public class SortModel implements Serializable {
    private String name;
    private String sortLatters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLatters() {
        return sortLatters;
    }

    public void setSortLatters(String sortLatters) {
        this.sortLatters = sortLatters;
    }
}
