package com.galsaza.model;

/**
 * A user folder (play list) in the My Music lists: its name, its icon and how many songs it
 * holds.
 */
public class FolderItem {
    public String name;
    public int iconRes;
    public int count = 0;

    public FolderItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
