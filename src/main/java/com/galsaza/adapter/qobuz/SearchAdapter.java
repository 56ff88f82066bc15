/*
 * Renders a mixed search result list in one row layout: bind checks each entry's class and its
 * local_type, drawing entries with local_type -1 as full album, track, artist or playlist rows and
 * any other local_type as a title-only row. Every row reports taps by its position in the whole
 * list, the search box and header rows included, so the listeners must index the same list passed
 * to setItems.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.search.SearchAlbumsItem;
import com.galsaza.model.qobuz.search.SearchArtistsItem;
import com.galsaza.model.qobuz.search.SearchBoxItem;
import com.galsaza.model.qobuz.search.SearchPlaylistsItem;
import com.galsaza.model.qobuz.search.SearchTracksItem;

import java.util.List;

/**
 * The search list: the search box row, then for each kind found a header row (local_type 1), its
 * entries and a "see all" row (local_type 2). A tap on a row goes to the item listener; the more
 * button of a track goes to the long-click listener.
 */
public class SearchAdapter extends QobuzItemsAdapter<QobuzBaseItem> {
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener longClickListener;

    public SearchAdapter(Context context, Fragment fragment) {
        super(context, R.layout.item_qobuz_row);
    }

    public void setItems(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        // A reused row may come from a track, so the more button is hidden first and shown again
        // only for a real track.
        View more = cell.findViewById(R.id.qobuz_item_more);
        more.setVisibility(View.GONE);
        if (item instanceof SearchBoxItem) {
            String text = ((SearchBoxItem) item).searchText;
            // An empty query shows the localised search prompt instead.
            QobuzItemViews.bind(cell, text.isEmpty() ? cell.getContext().getString(R.string.qobuz_Search) : text, "", null);
        } else if (item instanceof SearchAlbumsItem) {
            SearchAlbumsItem album = (SearchAlbumsItem) item;
            // Only -1 gets the full album cell with artist and cover; other values show the title
            // alone.
            if (album.local_type == -1) {
                QobuzItemViews.bindAlbum(cell, album);
            } else {
                QobuzItemViews.bind(cell, album.title, "", null);
            }
        } else if (item instanceof SearchTracksItem) {
            SearchTracksItem track = (SearchTracksItem) item;
            if (track.local_type == -1) {
                // bindTrack makes the more button visible and returns that same view, so the
                // handler below lands on it.
                more = QobuzItemViews.bindTrack(cell, track);
            } else {
                QobuzItemViews.bind(cell, track.title, "", null);
            }
        } else if (item instanceof SearchArtistsItem) {
            SearchArtistsItem artist = (SearchArtistsItem) item;
            // Real artists show name and picture; other rows show the title and leave the cover
            // alone.
            QobuzItemViews.bind(cell, artist.local_type == -1 ? artist.name : artist.title, "",
                    artist.local_type == -1 ? artist.image : null);
        } else if (item instanceof SearchPlaylistsItem) {
            SearchPlaylistsItem playlist = (SearchPlaylistsItem) item;
            // A real playlist gets its owner as subtitle and its first large image; other rows get
            // an empty, hidden subtitle.
            QobuzItemViews.bind(cell, playlist.local_type == -1 ? playlist.name : playlist.title,
                    playlist.local_type == -1 ? playlist.owner_name : "",
                    playlist.local_type == -1 ? QobuzItemViews.first(playlist.image_large) : null);
        }
        cell.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
        // The handler is set on every row, but only a real track's button is visible to tap; it is
        // a plain tap, not a long press, that reaches longClickListener.
        more.setOnClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(position);
            }
        });
    }

    /**
     * Told which row was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Told which track's more button was tapped.
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }
}
