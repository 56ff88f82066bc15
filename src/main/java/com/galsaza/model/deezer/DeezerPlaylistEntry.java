package com.galsaza.model.deezer;

import java.io.Serializable;

/**
 * A playlist that a track can be added to; the entry whose id contains "new" stands for
 * "create a new playlist".
 */
public class DeezerPlaylistEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
}
