/*
 * Gives the shared Napster adapter each post's name, date and picture URL.
 */
package com.galsaza.adapter.rhapsody;

import androidx.fragment.app.Fragment;

import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.RhapsodyPost;

import java.util.List;

/**
 * Napster editorial posts: picture, name and date; layout mode 2 is the compact list of related
 * posts.
 */
public class PostListAdapter extends RhapsodyItemAdapter<RhapsodyPost> {

    public PostListAdapter(Fragment fragment) {
    }

    /** The colour resource's value. */
    public static int getColor(int colorRes) {
        // Looks the colour up through the application's resources, so the caller needs no context.
        return WAApplication.instance.getResources().getColor(colorRes);
    }

    public void setData(List<RhapsodyPost> posts) {
        replaceItems(posts);
    }

    @Override
    protected String titleOf(RhapsodyPost post) {
        return post.name;
    }

    @Override
    protected String subtitleOf(RhapsodyPost post) {
        // A date of 0 or less shows nothing; others are read as milliseconds and formatted in the
        // default locale's date style.
        return post.date > 0 ? java.text.DateFormat.getDateInstance().format(new java.util.Date(post.date)) : "";
    }

    @Override
    protected String imageOf(RhapsodyPost post) {
        // An empty URL is turned into null like a missing one.
        return post.imageUrl == null || post.imageUrl.isEmpty() ? null : post.imageUrl;
    }
}
