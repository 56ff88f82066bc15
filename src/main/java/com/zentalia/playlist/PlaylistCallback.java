package com.zentalia.playlist;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.zentalia.callback.AccountCallback;
import com.zentalia.callback.DataCallback;
import com.zentalia.callback.ListCallback;
import com.zentalia.callback.RequestParams;
import com.zentalia.callback.TitledFragmentRequest;
import com.zentalia.lpmdpkit.bean.LPAccount;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.playlist2.PlayListGroup;

import java.util.List;

/**
 * 播放列表回调接口
 */
public interface PlaylistCallback {

    /**
     * The playlist module reaches its host through this interface. PlaylistContext keeps the
     * single implementation in a static field set by init.
     */
    List<PlayListGroup> getPlaylists();

    void switchToTab(Fragment parentFragment);

    // 打开播放列表
    void openPlaylist(Activity context, LPPlayMusicList playlist);

    void navigateToLogin(Fragment currentFragment, LPAccount account);

    /**
     * Same as navigateToLogin, but the outcome is also reported to the given callback.
     */
    void navigateToLoginWithCallback(Fragment currentFragment, LPAccount account, AccountCallback callback);

    void switchToPlaylistFragment(Fragment parentFragment, LPPlayMusicList playlist);

    void openPlaylistDetail(Fragment currentFragment, String title, TitledFragmentRequest request);

    boolean isPlaylistLoaded(LPPlayMusicList playlist);

    boolean isCurrentPage(LPPlayMusicList playlist, String param, String tag);

    void selectLocalSubContainer(String subTag);

    void updatePlaylistPlayer(String url, LPPlayMusicList playlist);

    void renameTitle(String oldName, String newName);

    /**
     * Results arrive through the callback argument, not as a return value. The same holds for the
     * detail fetch and the sync below.
     */
    void fetchPlaylistList(String url, ListCallback callback);

    void fetchPlaylistDetail(String url, DataCallback callback);

    void handleHttpRequest(RequestParams params);

    boolean isPlayerInitialized();

    void showAddPlaylistDialog(Fragment currentFragment, LPPlayMusicList playlist);

    void deleteLocalPlaylistLocally(LPPlayMusicList playlist);

    /**
     * Offline mode is asked per URL, apart from the global PlaylistContext.isOffline flag.
     */
    boolean isOfflineMode(String url);

    void smartSyncLatestPlaylists(String url, ListCallback callback);

    void showAddToPlaylistDialog(Fragment fragment, LPPlayMusicList playlist);

    void invalidatePlaylistCacheAndRefresh(LPPlayMusicList playlist);

    void openSharePlaylist(Fragment currentFragment, LPPlayMusicList playlist);
}
