package com.galsaza.model;

/**
 * A user folder (play list) on the edit pages: its name and how many songs it holds.
 */
public class FolderEntry {
    public String name;
    public int count;

    public FolderEntry(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
