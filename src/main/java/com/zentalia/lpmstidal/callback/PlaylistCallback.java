/*
 * Receives loaded playlists, a token refresh-and-retry request, or an error.
 */
package com.zentalia.lpmstidal.callback;

import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

import java.util.List;

public interface PlaylistCallback {
    void onPlaylistsLoaded(List<LPPlayMusicList> playlists);

    void refreshAndRetry(TokenCallback callback);

    void onError(Exception e);
}
