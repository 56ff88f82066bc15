package com.galsaza.model.localmusic;

import com.galsaza.model.AlbumInfo;

/**
 * A song on the phone with the folder it lies in, as the folder listings group it: the MediaStore
 * id and path of the file, its folder (full path, name, and path below the storage root split
 * into its parts), and for a folder entry the number of songs it holds.
 */
public class LocalMusicAlbumInfo extends AlbumInfo {
    public int fileId = 0;
    public String filePath = "";
    /** The folder the file lies in, full path. */
    public String firDir = "";
    /** The name of that folder. */
    public String folderName = "";
    /** The folder's path below the storage root, split at "/". */
    public String[] currDirArr;
    /** Songs counted into this entry when it stands for a folder. */
    public int songNum = 0;
    /** Whether the entry stands for a folder rather than one file. */
    public boolean isFolder = false;
    public String genre_name = "";
}
