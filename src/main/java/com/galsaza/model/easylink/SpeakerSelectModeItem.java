package com.galsaza.model.easylink;

/**
 * One row of the speaker-mode choice at the start of setup: its icon, text, row colour and the
 * mode number it stands for.
 */
public class SpeakerSelectModeItem {

    public int id_icon;
    public String strContext;
    public int color_bg;
    public int mode;
}
