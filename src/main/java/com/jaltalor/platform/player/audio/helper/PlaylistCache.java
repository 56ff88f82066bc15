/*
 * Keeps the current playlist, its page info, an album tag and a type byte in memory and mirrors
 * all four into the JaltalorMusicPlayerHistory.conf shared preferences. Each getter reads
 * preferences only while its in-memory value is unset. Every mutator rewrites all four entries
 * together, so the stored entries match the last in-memory state as a whole.
 */
package com.jaltalor.platform.player.audio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jaltalor.platform.player.audio.entity.Playable;
import com.jaltalor.platform.player.audio.entity.PlaylistPage;

import java.util.ArrayList;
import java.util.List;

public class PlaylistCache {

    private SharedPreferences preferences;
    private ArrayList<Playable> playlist;
    private PlaylistPage playlistPage;
    private String albumTag;
    /**
     * -1 marks unset; getType re-reads preferences while it holds -1, and -1 is also what gets
     * stored and returned when no type was ever given.
     */
    private byte type = -1;

    public PlaylistCache(Context context) {
        preferences = context.getSharedPreferences("JaltalorMusicPlayerHistory.conf", Context.MODE_PRIVATE);
        // All four values load eagerly, so a save never overwrites unloaded stored values.
        getPlaylist();
        getType();
        getPlaylistPage();
        getAlbumTag();
        if (Logger2.enabled) {
            Logger2.verbose("PlayCache", "init()",
                    playlist == null ? "null" : playlist.size(),
                    type, albumTag, GsonHelper.toJson2(playlistPage));
        }
    }

    public void update(List<Playable> playlist, PlaylistPage playlistPage, String albumTag, byte type) {
        this.playlist = toArrayList(playlist);
        this.playlistPage = playlistPage;
        this.albumTag = albumTag;
        this.type = type;
        saveToPreferences();
    }

    public void setPlaylist(List<Playable> playlist) {
        this.playlist = toArrayList(playlist);
        saveToPreferences();
    }

    public void addPlayables(boolean front, List<Playable> playables) {
        if (front) {
            // Needs a non-null playlist, either loaded in the constructor or set earlier; the
            // added items are saved with the rest of the list.
            playlist.addAll(0, playables);
        } else {
            playlist.addAll(playables);
        }
        saveToPreferences();
    }

    public ArrayList<Playable> getPlaylist() {
        if (playlist == null) {
            final String json = preferences.getString("playlist", null);
            // An absent or empty stored entry leaves the field null, so the next call reads
            // preferences again.
            if (TextUtils.isEmpty(json)) return playlist;
            playlist = toArrayList(GsonHelper.fromJsonArray2(json, Playable.class));
        }
        return playlist;
    }

    public PlaylistPage getPlaylistPage() {
        if (playlistPage == null) {
            final String json = preferences.getString("playlistPage", null);
            if (TextUtils.isEmpty(json)) return playlistPage;
            playlistPage = GsonHelper.fromJson2(json, PlaylistPage.class);
        }
        return playlistPage;
    }

    public String getAlbumTag() {
        if (albumTag == null) {
            albumTag = preferences.getString("albumTag", null);
        }
        return albumTag;
    }

    public byte getType() {
        if (type == -1) {
            // Stored as an int but always written from a byte, so the cast returns the same value;
            // for example, 3 stays 3.
            type = (byte) preferences.getInt("type", -1);
        }
        return type;
    }

    private ArrayList<Playable> toArrayList(List<Playable> playlist) {
        if (playlist == null) return null;
        // An ArrayList argument is kept by reference, not copied, so the caller's later edits
        // change the cached list but reach preferences only at the next save.
        return playlist instanceof ArrayList ? (ArrayList<Playable>) playlist : (new ArrayList<Playable>(playlist));
    }

    private void saveToPreferences() {
        if (Logger2.enabled)
            Logger2.verbose("PlayCache", "saveToCache()",
                    playlist == null ? "null" : playlist.size(),
                    type, albumTag, GsonHelper.toJson2(playlistPage));
        // When a JSON conversion fails, toJson2 returns null, and that null is what goes to
        // putString for the entry.
        preferences.edit()
                .putString("playlist", GsonHelper.toJson2(playlist))
                .putString("playlistPage", GsonHelper.toJson2(playlistPage))
                .putString("albumTag", albumTag)
                .putInt("type", type)
                .apply();
    }
}
