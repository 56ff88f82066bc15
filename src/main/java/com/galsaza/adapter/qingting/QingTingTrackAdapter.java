package com.galsaza.adapter.qingting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qingting.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * The programmes of a QingTing album: a tap on a row tells the {@link OnItemClickListener}, the
 * row's "more" button the {@link OnTrackActionListener}; both get the row and the list.
 */
public class QingTingTrackAdapter extends BaseAdapter {
    public interface OnItemClickListener {
        void onItemClick(int position, List<Track> tracks);
    }

    public interface OnTrackActionListener {
        void onTrackAction(int position, List<Track> tracks);
    }

    private final Context context;
    private List<Track> tracks = new ArrayList<Track>();
    private String coverUrl = "";
    private String albumTitle = "";
    private OnItemClickListener itemClickListener;
    private OnTrackActionListener trackActionListener;

    public QingTingTrackAdapter(Context context) {
        this.context = context;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnTrackActionListener(OnTrackActionListener listener) {
        this.trackActionListener = listener;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks == null ? new ArrayList<Track>() : tracks;
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_qingting_row, parent, false);
        }
        Track track = tracks.get(position);
        ((TextView) convertView.findViewById(R.id.qingting_row_title)).setText(track.title);
        ((TextView) convertView.findViewById(R.id.qingting_row_subtitle)).setText(
                track.album == null || track.album.length() == 0 ? albumTitle : track.album);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, tracks);
                }
            }
        });
        convertView.findViewById(R.id.qingting_row_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackActionListener != null) {
                    trackActionListener.onTrackAction(position, tracks);
                }
            }
        });
        return convertView;
    }
}
