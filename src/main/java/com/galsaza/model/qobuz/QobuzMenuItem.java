package com.galsaza.model.qobuz;

/**
 * One entry of the Qobuz side menu: its title and the icons for the normal and selected state.
 */
public class QobuzMenuItem extends QobuzBaseItem {
    public String title = "";
    public int defaultIconRes = 0;
    public int selectedIconRes = 0;
}
