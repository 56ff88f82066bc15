package com.galsaza.action.rhapsody;

import java.util.List;

/**
 * The callbacks that {@link PlaylistService} answers Napster requests with. The service calls
 * onSuccess or onFailure; each passes its value on to the next name in its chain (onSuccess to
 * onLoaded and so on), so a caller overrides whichever name it likes.
 */
public class RhapsodyCallbacks {

    /** Told the list a request answered, or why it failed. */
    public interface ListCallback<T> {
        default void onSuccess(List<T> list) {
            onLoaded(list);
        }

        default void onLoaded(List<T> list) {
            onListLoaded(list);
        }

        default void onListLoaded(List<T> list) {
            onPlaylistsLoaded(list);
        }

        default void onPlaylistsLoaded(List<T> list) {
        }

        default void onFailure(Throwable error) {
            onError(error);
        }

        default void onError(Throwable error) {
            onListFailed(error);
        }

        default void onListFailed(Throwable error) {
            onPlaylistsLoadFailed(error);
        }

        default void onPlaylistsLoadFailed(Throwable error) {
        }
    }

    /** Told the one item a request answered, or why it failed. */
    public interface ItemCallback<T> {
        default void onSuccess(T item) {
            onLoaded(item);
        }

        default void onLoaded(T item) {
            onItemLoaded(item);
        }

        default void onItemLoaded(T item) {
            onPlaylistAdded(item);
        }

        default void onPlaylistAdded(T item) {
        }

        default void onFailure(Throwable error) {
            onError(error);
        }

        default void onError(Throwable error) {
            onItemFailed(error);
        }

        default void onItemFailed(Throwable error) {
            onPlaylistAddFailed(error);
        }

        default void onPlaylistAddFailed(Throwable error) {
        }
    }

    /** Told the item a request answered together with the key it was asked for. */
    public interface KeyedCallback<T, K> {
        void onSuccess(T item, K key);

        void onFailure(Throwable error, K key);
    }

    /** Told the results of a search of one type (artist, track, album, playlist). */
    public interface SearchResultCallback {
        void onSearchResult(List items, String type, String keyword);

        void onSearchError(Throwable error, String type);
    }
}
