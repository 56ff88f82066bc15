package com.zentalia.playlist2;

import android.view.View;

/**
 * Which rows the "more" popup shows. Each field is a View visibility value for one row; every
 * row is visible until the caller hides it.
 */
public class MoreMenuOption {
    public int favoriteVisibility = View.VISIBLE;
    public int playlistVisibility = View.VISIBLE;
    public int sourceFavoriteVisibility = View.VISIBLE;
    public int sourcePlaylistVisibility = View.VISIBLE;
    public int nextToPlayVisibility = View.VISIBLE;
    public int playVisibility = View.VISIBLE;
    public int playAnotherDeviceVisibility = View.VISIBLE;
    public int presetVisibility = View.VISIBLE;
}
