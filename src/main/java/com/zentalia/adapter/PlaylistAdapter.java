/*
 * Shows playlist groups in a RecyclerView, one row per group with its name, its total track count
 * and a cover image. The owner passes the groups through setPlaylists and a listener through
 * setClickListener. onCreateViewHolder and onBindViewHolder hand off to createHolder and
 * bindPlaylistItem. The cover is the image of the first track in the group's first music list,
 * loaded with Glide through the fragment's context, and a tap on a row reports the group name to
 * the listener.
 */
package com.zentalia.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmsrecyclerview.R;
import com.zentalia.lpmsrecyclerview.util.glide.GlideImageLoader;
import com.utils.glide.ImageLoadConfig;
import com.zentalia.playlist2.PlayListGroup;

import java.util.List;

/**
 * 歌单item适配器类
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Supplies the context for every image load in bindPlaylistItem, so it must be attached while
     * rows are bound.
     */
    private Fragment fragment;
    private List<PlayListGroup> playlists;
    private OnPlaylistClickListener clickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only ever builds PlaylistViewHolder.
        bindPlaylistItem((PlaylistViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface OnPlaylistClickListener {
        void onPlaylistSelected(String playlistName);
    }

    public PlaylistAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A new config is built on each bind. It shows play_cover while loading and on error, skips
     * the memory cache and keeps source data on disk.
     */
    private ImageLoadConfig buildLoadConfig() {
        return ImageLoadConfig.parseBuilder(GlideImageLoader.defaultConfig)
                .setCrossFade(false)
                .setSkipMemoryCache(true)
                .setPlaceHolderResId(Integer.valueOf(R.mipmap.play_cover))
                .setErrorResId(Integer.valueOf(R.mipmap.play_cover))
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();
    }

    public void setPlaylists(List<PlayListGroup> playlists) {
        this.playlists = playlists;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, and createHolder inflates it directly,
        // so every row uses item_my_playlist.
        return R.layout.item_my_playlist;
    }

    public PlaylistViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        PlaylistViewHolder holder = new PlaylistViewHolder(v);
        return holder;
    }



    public void bindPlaylistItem(PlaylistViewHolder holder, int position) {
        PlayListGroup playlist = playlists.get(position);
        Log.e("LPMSPlaylistAdapter","onBindViewHolder = " + GsonUtils.toJson3(playlist));
        if (playlist == null) {
            return;
        }
        holder.title.setText(playlist.groupName);
        // The number shown is the total count of tracks across all music lists. Two lists holding
        // ten tracks each shows "20 songs".
        holder.songsCount.setText(countSongs(playlist) + " songs");
        // Any null or empty link on the way to the first track of the first list means an empty
        // address is loaded, so the chain below is never read through a null.
        if (playlist.musicLists == null
                || playlist.musicLists.isEmpty()
                || playlist.musicLists.get(0) == null
                || playlist.musicLists.get(0).getList() == null
                || playlist.musicLists.get(0).getList().isEmpty()
                || playlist.musicLists.get(0).getList().get(0) == null) {

            GlideImageLoader.loadImage(fragment.getContext(),
                    holder.cover,
                    "",
                    buildLoadConfig(),
                    null);
        } else {
            GlideImageLoader.loadImage(fragment.getContext(),
                    holder.cover,
                    playlist.musicLists.get(0).getList().get(0).getTrackImage(),
                    buildLoadConfig(),
                    null);
        }
        // The listener field is read at click time, so a listener set after binding still gets the
        // tap. The group name comes from this bind.
        holder.container.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onPlaylistSelected(playlist.groupName);
                        }
                    }
                });
    }

    /**
     * Null lists inside the group are skipped, not counted. For example, lists of 3 tracks, null
     * and 5 tracks give 8, and a null musicLists gives 0.
     */
    private int countSongs(PlayListGroup playlist) {
        int count = 0;
        if (playlist.musicLists == null) {
            return 0;
        }
        for (int i = 0; i < playlist.musicLists.size(); i++) {
            if (playlist.musicLists.get(i) != null && playlist.musicLists.get(i).getList() != null) {
                count += playlist.musicLists.get(i).getList().size();
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        // A null list, from before setPlaylists is called, shows as empty.
        return playlists == null ? 0 : playlists.size();
    }

    public void setClickListener(OnPlaylistClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Looks its views up once per inflated row. The ids must exist in the inflated layout, or the
     * fields are null.
     */
    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView cover;
        public TextView title, songsCount;

        public PlaylistViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.item_my_playlist);
            cover = view.findViewById(R.id.item_playlist_icon);
            title = view.findViewById(R.id.item_playlist_title);
            songsCount = view.findViewById(R.id.item_playlist_songs_count);
        }
    }
}
