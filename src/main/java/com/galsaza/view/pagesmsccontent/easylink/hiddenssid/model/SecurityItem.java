package com.galsaza.view.pagesmsccontent.easylink.hiddenssid.model;

/**
 * One security type of a hidden network in the choice list, and whether it is the chosen one.
 */
public class SecurityItem {

    private final String name;
    private boolean checked;

    public SecurityItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
