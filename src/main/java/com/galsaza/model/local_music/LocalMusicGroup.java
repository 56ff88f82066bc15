package com.galsaza.model.local_music;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of music sources in the services list; when switchable and expanded its items
 * are shown each with a switch.
 */
public class LocalMusicGroup {
    public int type = 0;
    public String title = "";
    public boolean expanded = false;
    public boolean switchable = false;
    public List<MainItem> items = new ArrayList<MainItem>();
}
