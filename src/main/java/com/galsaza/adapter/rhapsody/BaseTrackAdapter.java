package com.galsaza.adapter.rhapsody;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.rhapsody.RhapsodyAlbumInfo;
import com.galsaza.model.rhapsody.RhapsodyTrack;

import java.util.List;

/**
 * The base of the Napster track lists: rows of track name and artist, the playing track marked,
 * and an options button that hands the tapped position and the whole list to the listener.
 */
public abstract class BaseTrackAdapter extends RhapsodyItemAdapter<RhapsodyTrack> {

    /** Told that a row's options button was tapped. */
    public interface OnMoreClickListener {
        void onMoreClick(int index, List<RhapsodyTrack> tracks);
    }

    /** Told which track of the list was chosen, with the list. */
    public interface TrackLoadCallback {
        void onTracksLoaded(int index, List<RhapsodyTrack> tracks);
    }

    protected OnMoreClickListener moreClickListener;
    protected TrackLoadCallback trackLoadCallback;
    protected boolean rhapsodyMode = RhapsodyMode.isEnabled();

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreClickListener = listener;
        notifyDataSetChanged();
    }

    public void setTrackLoadCallback(TrackLoadCallback callback) {
        this.trackLoadCallback = callback;
        notifyDataSetChanged();
    }

    public void setRhapsodyMode(boolean rhapsodyMode) {
        this.rhapsodyMode = rhapsodyMode;
        notifyDataSetChanged();
    }

    @Override
    protected String titleOf(RhapsodyTrack track) {
        return track.name;
    }

    @Override
    protected String subtitleOf(RhapsodyTrack track) {
        return track.artist == null ? "" : track.artist.name;
    }

    @Override
    protected String imageOf(RhapsodyTrack track) {
        return track.album == null || track.album.id.isEmpty() ? null : com.galsaza.action.rhapsody.RhapsodyUrls.imageUrl("albums", track.album.id);
    }

    /** The track is the one the current speaker plays from this service. */
    @Override
    protected boolean isMarked(RhapsodyTrack track) {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null || device.devInfoExt == null) {
            return false;
        }
        if (!device.devInfoExt.getDlnaTrackSource().contains(rhapsodyMode ? "Rhapsody" : "AldiLife")) {
            return false;
        }
        if (!(device.devInfoExt.albumInfo instanceof RhapsodyAlbumInfo)) {
            return false;
        }
        String playing = ((RhapsodyAlbumInfo) device.devInfoExt.albumInfo).TrackId;
        return !"0".equals(playing) && playing.equals(track.id);
    }

    @Override
    protected boolean hasMore() {
        return moreClickListener != null || trackLoadCallback != null;
    }

    @Override
    protected void onMore(int position) {
        if (moreClickListener != null) {
            moreClickListener.onMoreClick(position, items);
        } else if (trackLoadCallback != null) {
            trackLoadCallback.onTracksLoaded(position, items);
        }
    }
}
