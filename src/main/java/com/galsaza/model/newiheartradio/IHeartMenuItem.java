package com.galsaza.model.newiheartradio;

/**
 * One entry of the iHeartRadio slide menu: its shown text, and whether it is the selected one.
 */
public class IHeartMenuItem {
    public String value = "";
    public boolean selected = false;
}
