package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzBaseItem;

/**
 * The search box row at the top of the search list, with the text searched for.
 */
public class SearchBoxItem extends QobuzBaseItem {
    public String searchText = "";
    public int local_type = 0;
}
