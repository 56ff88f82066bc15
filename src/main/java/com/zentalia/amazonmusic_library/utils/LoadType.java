package com.zentalia.amazonmusic_library.utils;

/**
 * Why a list is loaded: anew (Refresh) or its next page (LoadMore).
 */
public enum LoadType {
    Refresh,
    LoadMore
}
