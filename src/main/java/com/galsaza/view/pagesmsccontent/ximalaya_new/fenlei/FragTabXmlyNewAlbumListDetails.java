/*
 * Lists one album's tracks page by page, fetched by the album's id through XmlySearchApi, and
 * turns a tap into playback or the more menu. setAlbumItem must be called before the page is
 * shown; until then the title is empty and no page is requested. Both actions work on the list
 * built by toAlbumInfos, which holds only the loaded items that convert to AlbumInfo. They find
 * the tapped track's index in that list by counting the convertible items ahead of the tapped
 * position.
 */
package com.galsaza.view.pagesmsccontent.ximalaya_new.fenlei;

import android.widget.BaseAdapter;

import com.galsaza.action.signing.XmlySearchApi;
import com.galsaza.action.signing.XmlySearchCallback;
import com.galsaza.adapter.xmly.SearchResultAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListDetailItem;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListHotItem;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.ximalaya_new.FragTabXmlyNewPagedList;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * The tracks of one album. A click plays the album's loaded tracks from that one; a track's more
 * button opens the options menu.
 */
public class FragTabXmlyNewAlbumListDetails extends FragTabXmlyNewPagedList {

    /**
     * Supplies the id sent with each page request, the page title and the name of the play queue.
     */
    private XmlyNewAlbumListHotItem albumItem;

    /** Must be called before the page is shown. */
    public void setAlbumItem(XmlyNewAlbumListHotItem item) {
        albumItem = item;
    }

    @Override
    protected String getTitle() {
        return albumItem == null ? "" : albumItem.album_title;
    }

    @Override
    protected boolean requestPage(int page, int count, XmlySearchCallback callback) {
        // False with nothing requested when no album was set; otherwise the request goes out with
        // the album's id and the given callback.
        if (albumItem == null) {
            return false;
        }
        XmlySearchApi.getAlbumTracks(albumItem.id, page, count, callback);
        return true;
    }

    @Override
    protected BaseAdapter createAdapter(List<XmlyNewBaseItem> items) {
        SearchResultAdapter adapter = new SearchResultAdapter(getActivity());
        adapter.setType(2);
        adapter.setItems(items);
        // A tap on a row plays from that row; the list the adapter passes in is not used, because
        // play reads the loaded items itself.
        adapter.setOnItemClickListener(new SearchResultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, List<XmlyNewBaseItem> list) {
                play(position);
            }
        });
        adapter.setOnMoreClickListener(new SearchResultAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position, List<XmlyNewBaseItem> list) {
                // start becomes the tapped track's index in the list from toAlbumInfos, counted
                // the same way as in play.
                int start = 0;
                for (int i = 0; i < position; i++) {
                    if (XmlyNewAlbumListDetailItem.convert2AlbumInfo((XmlyNewAlbumListDetailItem) items.get(i)) != null) {
                        start++;
                    }
                }
                // The menu gets the whole playable list, not just the tapped track, with start
                // marking the tapped one. It is filled before it is built, refreshed and shown at
                // the list view.
                setMoreDialogItems(toAlbumInfos(), start);
                initMoreDialog();
                refreshMoreDialog();
                showMoreDialog(listView);
            }
        });
        return adapter;
    }

    /** The loaded tracks that can be played. */
    private List<AlbumInfo> toAlbumInfos() {
        // Keeps the order of the loaded items, skipping those that do not convert; the list is
        // empty when nothing is loaded or nothing converts.
        List<AlbumInfo> list = new ArrayList<>();
        for (XmlyNewBaseItem item : items) {
            AlbumInfo info = XmlyNewAlbumListDetailItem.convert2AlbumInfo((XmlyNewAlbumListDetailItem) item);
            if (info != null) {
                list.add(info);
            }
        }
        return list;
    }

    /** Queues the album's loaded tracks and plays from the one at position. */
    private void play(int position) {
        // Names the queue after the album and marks it as not radio, unlike the station page,
        // which plays a one-item radio queue.
        SourceItemBase source = new SourceItemBase();
        source.Name = albumItem.album_title;
        source.Source = "Ximalaya";
        source.SearchUrl = "";
        source.isRadio = false;
        // Tracks that cannot be played are left out of the queue, so the start moves back by them.
        int start = 0;
        // Example: with five loaded tracks where only track 1 does not convert, a tap on position
        // 3 gives start 2. The queue holds tracks 0, 2, 3 and 4, so index 2 is the tapped track.
        for (int i = 0; i < position; i++) {
            if (XmlyNewAlbumListDetailItem.convert2AlbumInfo((XmlyNewAlbumListDetailItem) items.get(i)) != null) {
                start++;
            }
        }
        PlaybackService.play(source, toAlbumInfos(), start);
        onPlayStarted();
    }
}
