/*
 * Shows a list of XmlyTrackInfo as rows with index, title, duration and play count. A row click
 * reports its position and the whole list to a listener. The adapter keeps the caller's list
 * object, so toggleOrder reverses that list in place and flips a flag that renumbers the rows.
 * With showAll off, only tracks whose id appears in playingIds are enabled and tagged; the others
 * are disabled and marked unplayable. A row's title is highlighted when its title, album title and
 * artist all equal the current device's album info.
 */
package com.galsaza.newXmly;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.adapter.BaseListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackListAdapter extends BaseListAdapter {
    private Context context = null;
    OnItemClickListener2 itemClickListener;
    private List<XmlyTrackInfo> tracks = new ArrayList<>();
    private String playingIds = "";
    private boolean showAll = true;

    public TrackListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the given list without copying it. Reversals therefore reach the caller's list, and
     * the reversed flag is not reset when a new list is set.
     */
    public void setTracks(List<XmlyTrackInfo> tracks) {
        this.tracks = tracks;
    }

    public List<XmlyTrackInfo> getTracks() {
        return tracks;
    }

    private boolean reversed = false;

    /**
     * Reverses the data itself, not just the display, so the positions sent to the click listener
     * refer to the reversed order.
     */
    public void toggleOrder() {
        reversed = !reversed;
        Collections.reverse(tracks);
        notifyDataSetChanged();
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setPlayingIds(String ids) {
        playingIds = ids;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return tracks == null ? 0 : tracks.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the track; callers read tracks through getTracks().
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        TrackViewHolder holder = null;
        View currentView = convertView;
        if (currentView == null) {
            holder = new TrackViewHolder();
            // Inflation and view lookups happen only for a new row. A recycled row reuses the
            // holder in its tag, so every visibility and enabled state below is set in each branch
            // to overwrite values from the row's earlier track.
            currentView = LayoutInflater.from(context).inflate(R.layout.xmly_item_track, null);
            holder.titleView = currentView.findViewById(R.id.tv_title);
            holder.durationView = currentView.findViewById(R.id.tv_duration);
            holder.indexView = currentView.findViewById(R.id.tv_state_number);
            holder.tryListenView = currentView.findViewById(com.jaltalor.platform.R.id.tag_try_listen);
            holder.playCountView = currentView.findViewById(R.id.tv_play_count);
            holder.unplayableView = currentView.findViewById(R.id.xmly_item_track_cannot_play);
            holder.rootView = currentView;
            currentView.setTag(holder);
        } else {
            holder = (TrackViewHolder) currentView.getTag();
        }
        final XmlyTrackInfo track = tracks.get(position);
        if (!showAll) {
            // only the listed tracks are playable
            if (playingIds.isEmpty() || !containsId(playingIds, (track.getId() + ""))) {
                holder.tryListenView.setVisibility(View.GONE);
                holder.rootView.setEnabled(false);
                holder.unplayableView.setVisibility(View.VISIBLE);
            } else {
                holder.tryListenView.setVisibility(View.VISIBLE);
                holder.rootView.setEnabled(true);
                holder.unplayableView.setVisibility(View.GONE);
            }
        } else {
            holder.tryListenView.setVisibility(View.GONE);
            holder.unplayableView.setVisibility(View.GONE);
            holder.rootView.setEnabled(true);
        }

        holder.playCountView.setText(XmlyPlaylistHelper.formatCount(track.getPlayCount()));
        // Numbers count down when the list is reversed, so each track keeps its number. With 5
        // tracks, position 0 shows 5 when reversed and 1 otherwise.
        holder.indexView.setText((reversed ? getCount() - position : position + 1) + "");
        holder.titleView.setTag(position);
        holder.titleView.setText(track.getTitle());
        holder.durationView.setText(XmlyPlaylistHelper.formatDuration(track.getDuration()));
        // Sets a new listener on every bind, replacing the one left from the row's previous
        // position.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onAdapterItemClick(position, getTracks());
                }
            }
        });
        highlightTrack(track, holder.titleView);
        return currentView;
    }

    public void setItemClickListener(OnItemClickListener2 onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    // true only when id occurs in ids as a whole token, not inside a longer id
    static boolean containsId(String ids, String id) {
        int from = ids.indexOf(id);
        while (from >= 0) {
            int end = from + id.length();
            // A hit counts only if it is bounded by the string's start or end or by a character
            // that is neither letter nor digit. In "12,123", id "12" matches at index 0. Id "23"
            // is found at index 4 after a '1', so it fails.
            boolean startOk = from == 0 || !Character.isLetterOrDigit(ids.charAt(from - 1));
            boolean endOk = end == ids.length() || !Character.isLetterOrDigit(ids.charAt(end));
            if (startOk && endOk) {
                return true;
            }
            // Searches again from one character past the last hit, so overlapping occurrences are
            // still checked.
            from = ids.indexOf(id, from + 1);
        }
        return false;
    }

    // marks the track that the current device is playing
    private void highlightTrack(XmlyTrackInfo track, TextView view) {
        // Reads the device's album info on every bind, so currentDevice, devInfoExt, albumInfo and
        // its artist, album and title must all be non-null.
        DeviceInfoExt devInfoExt = WAApplication.instance.currentDevice.devInfoExt;
        String artist = devInfoExt.albumInfo.artist;
        String album = devInfoExt.albumInfo.album;
        String title = devInfoExt.albumInfo.title;
        int highlightColor = context.getResources().getColor(R.color.color_fd703f);
        if (title.equals(track.getTitle()) && album.equals(track.getAlbumTitle()) && artist.equals(track.getArtist())) {
            view.setTextColor(highlightColor);
            String status = devInfoExt.getDlnaPlayStatus();
            // Each highlighted row passes the device's DLNA play status to XmlyPlayStateManager,
            // so binding the playing row also refreshes the play state.
            XmlyPlayStateManager.getInstance().updatePlayStatus(status);
        } else {
            view.setTextColor(context.getResources().getColor(R.color.color_000000));
        }
    }

    static class TrackViewHolder {
        public View rootView = null;
        public TextView titleView = null;
        public TextView durationView;
        public TextView indexView;
        public TextView tryListenView;
        public TextView playCountView;
        public View unplayableView;
    }

    public interface OnItemClickListener2 {
        void onAdapterItemClick(int position, List<XmlyTrackInfo> tracks);
    }
}
