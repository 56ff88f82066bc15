package com.galsaza.adapter.rhapsody;

import androidx.fragment.app.Fragment;

import com.galsaza.model.rhapsody.RhapsodyTrack;

import java.util.List;

/**
 * The track list of the Napster album, artist, playlist and "my music" pages. In alarm mode the
 * rows have no options button (a tap picks the track for the alarm); in member mode (the user's
 * own library) the rows name the album rather than the artist.
 */
public class TrackAdapter extends BaseTrackAdapter {

    private boolean alarmMode = false;
    private boolean memberMode = false;

    public TrackAdapter() {
    }

    public TrackAdapter(Fragment fragment) {
    }

    public void setTracks(List<RhapsodyTrack> tracks) {
        replaceItems(tracks);
    }

    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
        notifyDataSetChanged();
    }

    public void setMemberMode(boolean memberMode) {
        this.memberMode = memberMode;
        notifyDataSetChanged();
    }

    @Override
    protected String subtitleOf(RhapsodyTrack track) {
        if (memberMode) {
            return track.album == null ? "" : track.album.name;
        }
        return super.subtitleOf(track);
    }

    @Override
    protected boolean hasMore() {
        return !alarmMode && super.hasMore();
    }
}
