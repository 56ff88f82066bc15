package com.galsaza.model.tidal;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a TIDAL feature page (e.g. playlists, albums, tracks): its kind, how many of its
 * entries to show (-1 for all) and the entries.
 */
public class TidalWhatsNewMainItem {
    public String mTrackType = "";
    public int mShowNum = -1;
    public List<TiDalMainBaseItem> mFeatureList = new ArrayList<>();
    public List<TiDalTracksBaseItem> mCurrList = new ArrayList<>();
}
