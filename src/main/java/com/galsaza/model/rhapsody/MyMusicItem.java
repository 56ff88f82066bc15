package com.galsaza.model.rhapsody;

/**
 * One entry of the Napster "My Music" menu: its title and the index of the page it opens.
 */
public class MyMusicItem {
    public String title = "";
    public int index = 0;
}
