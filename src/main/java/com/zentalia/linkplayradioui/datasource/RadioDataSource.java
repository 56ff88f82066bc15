/*
 * Copies an LPPlayMusicList into AlbumInfo tracks and a SourceItemBase flagged as radio, then
 * hands both, with the start index, to PlaybackService.playQueue. The fragment is only stored and
 * returned by getFragment.
 */
package com.zentalia.linkplayradioui.datasource;

import androidx.fragment.app.Fragment;

import com.galsaza.model.AlbumInfo;
import com.galsaza.service.PlaybackService;
import com.zentalia.lpmdpkit.bean.LPPlayItem;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a radio list of the page on the current speaker: its items become the queue, named by
 * the list's header.
 */
public class RadioDataSource {
    private final Fragment fragment;

    public RadioDataSource(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }

    /** Queues the list's items and plays the one at index. */
    public void play(LPPlayMusicList list, int index) {
        // A null list, or one with no items, queues nothing and returns without telling the
        // caller.
        if (list == null || list.getList() == null || list.getList().isEmpty()) {
            return;
        }
        List<AlbumInfo> tracks = new ArrayList<AlbumInfo>();
        // Items are copied in order, so index points at the same item in the queue as in the list.
        for (LPPlayItem item : list.getList()) {
            AlbumInfo info = new AlbumInfo();
            info.title = item.getTrackName();
            info.artist = item.getTrackArtist();
            info.album = item.getAlbumName();
            info.albumArtURI = item.getTrackImage();
            info.playUri = item.getTrackUrl();
            info.duration = item.getTrackDuration();
            tracks.add(info);
        }
        SourceItemBase source = new SourceItemBase();
        // Without a header, both the queue name and its source become "Radio".
        source.Name = list.getHeader() == null ? "Radio" : list.getHeader().getHeadTitle();
        source.Source = list.getHeader() == null ? "Radio" : list.getHeader().getMediaSource();
        source.isRadio = true;
        // The index is passed on unchecked; RadioAdapter always passes 0.
        PlaybackService.playQueue(source, tracks, index);
    }
}
