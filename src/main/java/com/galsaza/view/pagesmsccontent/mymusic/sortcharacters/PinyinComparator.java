/*
 * Sorts by section letter only. Entries with equal letters compare as 0, so their relative order
 * comes from the sort algorithm (stable for Collections.sort). A null letter counts as "#".
 */
package com.galsaza.view.pagesmsccontent.mymusic.sortcharacters;

import java.util.Comparator;

/**
 * Orders entries by section letter, A to Z, with the "#" section last.
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        String letters1 = o1.getSortLatters() == null ? "#" : o1.getSortLatters();
        String letters2 = o2.getSortLatters() == null ? "#" : o2.getSortLatters();
        if (letters1.equals(letters2)) {
            return 0;
        }
        // "#" goes after any other letter. For example, compare("#", "B") gives 1 and compare("A",
        // "#") gives -1.
        if (letters1.equals("#")) {
            return 1;
        }
        if (letters2.equals("#")) {
            return -1;
        }
        // Plain String order, which is case-sensitive, so "a" sorts after "Z".
        return letters1.compareTo(letters2);
    }
}
