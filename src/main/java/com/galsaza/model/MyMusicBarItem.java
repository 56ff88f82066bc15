package com.galsaza.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One bar of the My Music page: its kind, title and icon, whether it can be opened, how many
 * entries it has, and the tracks a USB or TF bar has loaded.
 */
public class MyMusicBarItem {
    public MyMusicBarType barType;
    public String barName;
    public int iconRes;
    public String iconName;
    public boolean valid = false;
    public int barCapacity = 0;
    public List<AlbumInfo> albumInfos = new ArrayList<AlbumInfo>();

    public MyMusicBarItem(MyMusicBarType barType, String barName, int iconRes, String iconName) {
        this.barType = barType;
        this.barName = barName;
        this.iconRes = iconRes;
        this.iconName = iconName;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setBarCapacity(int barCapacity) {
        this.barCapacity = barCapacity;
    }

    public void setAlbumInfos(List<AlbumInfo> albumInfos) {
        this.albumInfos = albumInfos;
        this.barCapacity = albumInfos.size();
    }
}
