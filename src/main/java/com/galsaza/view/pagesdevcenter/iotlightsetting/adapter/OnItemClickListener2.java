package com.galsaza.view.pagesdevcenter.iotlightsetting.adapter;

/**
 * Told which light mode row was tapped.
 */
public interface OnItemClickListener2 {
    void onItemClickListener(int position);
}
