package com.galsaza.utils.sort;

/**
 * Compares titles by their sort keys ({@link SortKeyUtil}), so that Chinese and Latin titles sort
 * together by sound; null sorts first.
 */
public class StringCompareUtil {

    public static int compare(String left, String right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        return SortKeyUtil.toSortKey(left, "").compareTo(SortKeyUtil.toSortKey(right, ""));
    }

    public static int compareStrings(String left, String right) {
        return compare(left, right);
    }
}
