package com.galsaza.view.pagesmsccontent.qingtingfm;

import com.galsaza.model.qingting.album.QingTingAlbum;
import com.galsaza.model.qingtingfm.StationItem;
import com.galsaza.view.pagesmsccontent.qingtingfm.search.FragQingTingSearchStationsAlbumDetails;

/**
 * The live stations of a station category chosen on the QingTing FM home page.
 */
public class FragQingTingStationDetails extends FragQingTingSearchStationsAlbumDetails {

    /** The category whose stations the page lists. */
    public void setStationItem(StationItem item) {
        QingTingAlbum album = new QingTingAlbum();
        album.id = item.id;
        album.name = item.title;
        album.title = item.title;
        setAlbum(album);
    }
}
