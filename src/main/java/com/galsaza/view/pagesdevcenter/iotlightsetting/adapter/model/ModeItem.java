package com.galsaza.view.pagesdevcenter.iotlightsetting.adapter.model;

/**
 * One light mode: its icon (a drawable id, or -100 for none) and its label.
 */
public class ModeItem {
    public int iconRes = -100;
    public String label = "";
}
