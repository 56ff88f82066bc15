package com.galsaza.action.rhapsody;

import com.galsaza.model.rhapsody.RhapsodyCategory;
import com.galsaza.model.rhapsody.RhapsodyGenre;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps Napster's browse categories once loaded, and the genre tree made from them, so that pages
 * opened later (all posts, an artist's genre) need not ask the service again.
 */
public class RhapsodyGenreAction {

    private static RhapsodyGenreAction instance;

    private List<RhapsodyCategory> categories = new ArrayList<>();

    public static synchronized RhapsodyGenreAction getInstance() {
        if (instance == null) {
            instance = new RhapsodyGenreAction();
        }
        return instance;
    }

    public synchronized void setCategories(List<RhapsodyCategory> categories) {
        this.categories = new ArrayList<>(categories);
    }

    public synchronized List<RhapsodyCategory> getCachedCategories() {
        return categories;
    }

    /** Loads the categories from the service, keeps them and hands them on. */
    public void loadCategories(final RhapsodyCallbacks.ListCallback<RhapsodyCategory> callback) {
        PlaylistService.requestCategories(new RhapsodyCallbacks.ListCallback<RhapsodyCategory>() {
            @Override
            public void onSuccess(List<RhapsodyCategory> list) {
                setCategories(list);
                callback.onSuccess(list);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /** The genre tree of the kept categories. */
    public synchronized List<RhapsodyGenre> getGenres() {
        List<RhapsodyGenre> genres = new ArrayList<>();
        for (RhapsodyCategory category : categories) {
            genres.add(RhapsodyGenre.fromCategory(category));
        }
        return genres;
    }

    public synchronized void clear() {
        categories = new ArrayList<>();
    }
}
