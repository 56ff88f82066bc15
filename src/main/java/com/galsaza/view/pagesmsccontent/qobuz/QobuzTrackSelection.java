package com.galsaza.view.pagesmsccontent.qobuz;

import com.galsaza.model.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of the Qobuz page whose options menu is open and the one the menu acts on.
 * FragQobuzBase.setOptionAlbums sets both before the menu shows.
 */
public class QobuzTrackSelection {
    public static List<AlbumInfo> tracks = new ArrayList<AlbumInfo>();
    public static int position = 0;
}
