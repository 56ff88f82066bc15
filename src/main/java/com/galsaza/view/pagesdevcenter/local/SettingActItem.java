package com.galsaza.view.pagesdevcenter.local;

/**
 * One row of the app's local settings list: a title, a description shown at its end, the key
 * the click handler compares, and whether a "more" arrow is shown.
 */
public class SettingActItem {
    public String mTitle = "";
    public String mDiscription = "";
    public String mCompareTxt = "";
    public boolean moreVisible = false;
}
