package com.galsaza.model.alexa;

import com.galsaza.model.AlbumInfo;

/**
 * What the speaker plays while Alexa is the source: the album info, the name of the station or
 * provider (radioname) and the controls that the source allows, as bit flags.
 */
public class AlexaAlbumInfo extends AlbumInfo {
    public String radioname = "";
    public int controls;
}
