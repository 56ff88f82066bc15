package com.galsaza.view.custom_view.scrollpicker;

import android.view.View;

/**
 * Callback for a scroll picker.
 */
public interface ScrollPickerCallback {

    /**
     * Called when the state of an item changes.
     *
     * @param item   the item whose state changed
     * @param center true if the item is at the center
     */
    void onItemStateChanged(View item, boolean center);

    /**
     * @return the count of items
     */
    int getItemCount();

    /**
     * @return the offset from the center
     */
    int getOffset();

    /**
     * @return the height of the items
     */
    int getItemHeight();

    /**
     * @return the selected index
     */
    int getSelectedIndex();

    /**
     * @param index the selected index
     */
    void setSelectedIndex(int index);
}
