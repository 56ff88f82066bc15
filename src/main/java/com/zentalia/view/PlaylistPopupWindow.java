/*
 * Full-window popup that lists the playlists supplied by PlaylistContext.callback and adds the
 * given music list to the one the user taps. A tap first checks membership: it shows a toast for a
 * duplicate, or it adds the list and shows a success toast, and then it reloads the list. A create
 * entry opens an InputDialog, and the entered name is checked for emptiness and for an existing
 * playlist before creation. refreshPlaylists is the single reload path, used at construction,
 * after each change and when the empty view is tapped.
 */
package com.zentalia.view;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.adapter.PlaylistAdapter;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.utils.LogDelegate;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmsrecyclerview.R;
import com.zentalia.playlist.PlaylistContext;

public class PlaylistPopupWindow extends PopupWindow {
    private LPPlayMusicList musicList;
    private Fragment fragment;
    private View contentView;
    private RecyclerView playlistRecycler;
    private InputDialog createDialog;
    private PlaylistAdapter adapter;
    private TextView cancelView;
    private TextView createPlaylistView;
    private Handler handler = new Handler(Looper.getMainLooper());
    private TextView emptyView;

    public PlaylistPopupWindow(Fragment fragment, LPPlayMusicList musicList) {
        super(fragment.getContext());
        this.fragment = fragment;
        LogDelegate.info("lpmscommonui", "LPMSPlaylistPopupWindow: lpPlayMusicList = " + GsonUtils.toJson3(musicList));
        this.musicList = musicList;
        contentView = LayoutInflater.from(this.fragment.getContext()).inflate(R.layout.pop_lpms_playlist, null);
        setContentView(contentView);
        setBackgroundDrawable(null);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(false);
        setFocusable(true);
        setAnimationStyle(R.style.dlg_favorite_anim_style);
        // bindViews must run before bindClicks and refreshPlaylists, which use the adapter and the
        // views it creates.
        bindViews();
        bindClicks();
        refreshPlaylists();
    }

    private void bindViews() {
        cancelView = contentView.findViewById(R.id.lpms_playlist_cancel);
        createPlaylistView = contentView.findViewById(R.id.tidal_create_new_playlist);
        emptyView = contentView.findViewById(R.id.empty_dec);
        playlistRecycler = contentView.findViewById(R.id.item_playlist_rv);
        adapter = new PlaylistAdapter(fragment);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
        playlistRecycler.setAdapter(adapter);
    }

    private void bindClicks() {
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDelayed();
            }
        });
        createPlaylistView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateDialog();
            }
        });
        adapter.setClickListener(new PlaylistAdapter.OnPlaylistClickListener() {
            @Override
            public void onPlaylistSelected(String playlistName) {
                // Both branches end with a reload; with a null callback the tap does nothing at
                // all.
                if (PlaylistContext.callback != null) {
                    if (PlaylistContext.callback.isInPlaylist(musicList, playlistName,"my playlist")) {
                        CipherUtils.showToast(fragment.getContext(), "有过了");
                    }
                    else{
                        PlaylistContext.callback.addToPlaylist(playlistName, musicList);
                        CipherUtils.showToast(fragment.getContext(), "添加成功");
                    }
                    refreshPlaylists();
                }
            }
        });
        // Tapping the empty-state text retries the load.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshPlaylists();
            }
        });
    }

    private void refreshPlaylists() {
        // Hides the empty view, reloads from the callback when one is set, then shows the empty
        // view only if the adapter ends up with zero items. For example, an item count of 0 after
        // the reload shows it and any higher count leaves it hidden. With a null callback the
        // adapter keeps whatever it held before.
        emptyView.setVisibility(View.GONE);
        if (PlaylistContext.callback != null) {
            adapter.setPlaylists(PlaylistContext.callback.getPlaylists());
            adapter.notifyDataSetChanged();
        }
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void showCreateDialog() {
        // A new InputDialog is built for each tap; confirm starts disabled because
        // setEnabledState(false) is called before show(), and typing enables it.
        createDialog = new InputDialog(fragment.getActivity(), R.style.CustomDialog);
        createDialog.setEnabledState(false);
        createDialog.setListener(new InputDialog.InputDialogListener() {
            @Override
            public void onCancel() {
                createDialog.dismiss();
            }

            @Override
            public void onConfirm(String output) {
                // An empty name returns without a reload, and an existing name shows a toast and
                // also skips the reload. Otherwise the playlist is created and the list reloaded;
                // with a null callback only the reload runs.
                createDialog.dismiss();
                if (TextUtils.isEmpty(output)) {
                    return;
                }
                if (PlaylistContext.callback != null) {
                    if (PlaylistContext.callback.playlistExists(output)) {
                        CipherUtils.showToast(fragment.getContext(), "已存在...");
                        return;
                    }
                    PlaylistContext.callback.createPlaylist(output);
                }
                refreshPlaylists();
            }
        });
        createDialog.setTextChangedCallback(new InputDialog.TextChangedCallback() {
            @Override
            public void onTextChanged2(CharSequence charSequence, Button button) {
            }
        });
        createDialog.show();
    }

    private void dismissDelayed() {
        // Posted so the popup closes after the click handler returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }
}
