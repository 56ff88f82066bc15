package com.galsaza.model.qingtingfm;

/**
 * A station category of the QingTing FM home list; a header row only titles a group.
 */
public class StationItem extends MediaItem {
    public boolean isHeader = false;
}
