package com.galsaza.view.pagesdevcenter.equalizersettings;

/**
 * One equalizer preset of a speaker: its id, the code sent to the speaker and its display name.
 */
public class EqPreset {
    public String id = "";
    public String code = "";
    public String name = "";
}
