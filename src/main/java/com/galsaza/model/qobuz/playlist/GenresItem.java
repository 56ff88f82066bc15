package com.galsaza.model.qobuz.playlist;

import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A Qobuz genre, whether the genre filter includes it, and its path of genre ids from the top.
 */
public class GenresItem extends QobuzBaseItem {
    public String id = "";
    public String name = "";
    public boolean bChecked = true;
    public List<Integer> path = new ArrayList<Integer>();
}
