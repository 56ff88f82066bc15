package com.zentalia.playlist;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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

    /**
     * Whether a playlist of the user's own already has this name.
     */
    boolean playlistExists(String name);

    void createPlaylist(String name);

    /**
     * Stores the streaming quality chosen for a source, e.g. ("tidal", "2").
     */
    void setQuality(String source, String quality);

    /**
     * Reads the stored streaming quality of a source; the result arrives through the callback.
     */
    void getQuality(String source, DataCallback callback);

    /**
     * Asks the device for the streaming quality of a source; the result (negative on failure)
     * arrives through the callback.
     */
    void requestQuality(String source, DataCallback callback);

    boolean isFavorite(LPPlayMusicList playlist);

    void addFavorite(LPPlayMusicList playlist);

    void removeFavorite(LPPlayMusicList playlist);

    /**
     * Whether the music list is already in the named playlist of the given kind.
     */
    boolean isInPlaylist(LPPlayMusicList playlist, String playlistName, String kind);

    void addToPlaylist(String playlistName, LPPlayMusicList playlist);

    /**
     * Plays the music list on the current device.
     */
    void play(FragmentActivity activity, LPPlayMusicList playlist);

    void playMusic(FragmentActivity activity, LPPlayMusicList playlist);

    void playList(Fragment fragment, LPPlayMusicList playlist);

    void playInFragment(Fragment fragment, LPPlayMusicList playlist);

    void playOnAnotherDevice(Fragment fragment, LPPlayMusicList playlist);

    void openPreset(Fragment fragment, LPPlayMusicList playlist);

    /**
     * Sends the preset data to the device; the new preset list arrives through the callback.
     */
    void savePreset(String presetData, ListCallback callback);

    void removePreset(String presetData, ListCallback callback);

    void loadPresets(RequestParams params);

    /**
     * Signs in to the named source; the outcome arrives through the request.
     */
    void requestLogin(Fragment fragment, String source, TitledFragmentRequest request);

    void requestToken(Fragment fragment, String source, TitledFragmentRequest request);
}
