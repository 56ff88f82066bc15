package com.galsaza.view.alarm.bean;

/**
 * One row of a {@link com.galsaza.view.alarm.PickerScrollView}: the text the wheel shows.
 */
public class ItemPicker {
    private String showContent;

    public ItemPicker(String showContent) {
        this.showContent = showContent;
    }

    public String getShowContent() {
        return showContent;
    }
}
