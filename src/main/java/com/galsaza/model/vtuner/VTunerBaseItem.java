package com.galsaza.model.vtuner;

import java.io.Serializable;

/**
 * An entry of a vTuner list: its type ("Dir", "Station", ...), and for a directory its title and
 * the address of its contents.
 */
public class VTunerBaseItem implements Serializable {
    public String ItemType = "";
    public String Title = "";
    public String UrlDir = "";
}
