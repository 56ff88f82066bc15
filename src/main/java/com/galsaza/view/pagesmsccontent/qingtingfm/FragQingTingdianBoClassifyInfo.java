package com.galsaza.view.pagesmsccontent.qingtingfm;

import com.galsaza.model.qingting.album.QingTingAlbum;
import com.galsaza.model.qingtingfm.ClassifyItem;
import com.galsaza.view.pagesmsccontent.qingtingfm.search.FragQingTingSearchAlbumShowDetails;

/**
 * The on-demand programmes of a category chosen on the QingTing FM favourites tab.
 */
public class FragQingTingdianBoClassifyInfo extends FragQingTingSearchAlbumShowDetails {

    /** The category whose programmes the page lists. */
    public void setClassifyItem(ClassifyItem item) {
        QingTingAlbum album = new QingTingAlbum();
        album.id = item.id;
        album.name = item.title;
        album.title = item.title;
        setAlbum(album);
    }
}
