package com.galsaza.model.qingting.album;

import java.util.HashMap;
import java.util.Map;

/**
 * A QingTing album (an on-demand channel or a station category): its id, name, cover and the
 * thumbnails by size ("small_thumb", "medium_thumb", "large_thumb").
 */
public class QingTingAlbum extends AlbumBase {
    public long id = 0;
    public String name = "";
    public String coverUrl = "";
    public Map<String, String> thumbs = new HashMap<String, String>();
}
