/*
 * Keeps the four result lists side by side and shows one of them, chosen by searchType. Each
 * setter stores its list and calls showSelected, which hands the list for the current type to
 * setItems. Results can arrive in any order, and changing the type switches lists without loading
 * them again. Because the lists hold different classes, the row methods check each item's class to
 * pick its fields.
 */
package com.galsaza.adapter.iheartradio;

import androidx.fragment.app.Fragment;

import com.galsaza.model.newiheartradio.model.ArtistItem;
import com.galsaza.model.newiheartradio.model.SongItem;
import com.galsaza.model.newiheartradio.model.StationItem;
import com.galsaza.model.newiheartradio.model.TalkShowItem;

import java.util.List;

/**
 * The results of an iHeartRadio search, one kind at a time: the search type (1 stations,
 * 2 artists, 3 songs, 4 podcasts) picks which of the four result lists is shown.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SearchResultAdapter extends IHeartRadioBaseAdapter {

    // Starts on stations.
    private int searchType = 1;
    private List<StationItem> stationItems;
    private List<ArtistItem> artistItems;
    private List<SongItem> songItems;
    private List<TalkShowItem> podcastItems;

    public SearchResultAdapter(Fragment fragment) {
        super(fragment.getActivity());
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
        showSelected();
    }

    public void setStationItems(List<StationItem> items) {
        stationItems = items;
        showSelected();
    }

    public void setArtistItems(List<ArtistItem> items) {
        artistItems = items;
        showSelected();
    }

    public void setSongItems(List<SongItem> items) {
        songItems = items;
        showSelected();
    }

    public void setPodcastItems(List<TalkShowItem> items) {
        podcastItems = items;
        showSelected();
    }

    // Runs after every setter; storing a list that is not the current type redraws the list
    // already shown.
    private void showSelected() {
        switch (searchType) {
            case 2:
                setItems(artistItems);
                break;
            case 3:
                setItems(songItems);
                break;
            case 4:
                setItems(podcastItems);
                break;
            // Any type other than 2, 3 or 4 shows stations; for example, 0 or 5 does.
            default:
                setItems(stationItems);
                break;
        }
    }

    @Override
    protected String getTitle(Object item) {
        if (item instanceof StationItem) {
            return ((StationItem) item).name;
        } else if (item instanceof ArtistItem) {
            return ((ArtistItem) item).name;
        } else if (item instanceof SongItem) {
            return ((SongItem) item).title;
        }
        // Any item that is not a station, artist or song is read as a TalkShowItem.
        return ((TalkShowItem) item).title;
    }

    @Override
    protected String getSubtitle(Object item) {
        if (item instanceof StationItem) {
            return ((StationItem) item).description;
        } else if (item instanceof SongItem) {
            return ((SongItem) item).artistName;
        } else if (item instanceof TalkShowItem) {
            return ((TalkShowItem) item).description;
        }
        // Artists fall through to here, and an empty string makes the base row hide their
        // subtitle.
        return "";
    }

    @Override
    protected String getImageUrl(Object item) {
        if (item instanceof StationItem) {
            return ((StationItem) item).imageUrl;
        } else if (item instanceof ArtistItem) {
            return ((ArtistItem) item).imageUrl;
        } else if (item instanceof SongItem) {
            return ((SongItem) item).imageUrl;
        }
        // The same fallback as getTitle: anything else is read as a TalkShowItem.
        return ((TalkShowItem) item).imageUrl;
    }
}
