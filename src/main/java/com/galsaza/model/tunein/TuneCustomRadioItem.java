package com.galsaza.model.tunein;

import java.io.Serializable;

/**
 * A radio stream the user added by its URL: its name, its link, and the page's edit and check
 * marks.
 */
public class TuneCustomRadioItem implements Serializable {
    public String name = "";
    public String link = "";
    public boolean bEdit = false;
    public boolean bChecked = false;
}
