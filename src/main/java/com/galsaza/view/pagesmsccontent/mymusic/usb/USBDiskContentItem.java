package com.galsaza.view.pagesmsccontent.mymusic.usb;

import com.galsaza.model.AlbumInfo;

import java.io.Serializable;

/**
 * One entry of the speaker's USB disk tree: a folder or a song file, its name, its depth (1 for
 * the top level), its path, the number of songs that fall under it, and the song (albumInfo) it
 * was built from.
 */
public class USBDiskContentItem implements Serializable {
    public String name = "";
    /** Depth in the tree, 1 for the top level. */
    public int level = 0;
    /** Whether the entry is a song file rather than a folder. */
    public boolean isMedia = false;
    /** Songs that fall under the entry. */
    public int number = 0;
    /** The folder path the entry lies in ("/Music/"), with the folder's own name for a folder. */
    public String rootPath = "";
    public AlbumInfo albumInfo = new AlbumInfo();
}
