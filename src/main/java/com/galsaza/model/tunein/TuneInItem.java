package com.galsaza.model.tunein;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One outline of a TuneIn OPML answer: its text, type ("link" to browse further, "audio" to
 * play), URL, key and image, and the outlines it contains.
 */
public class TuneInItem implements Serializable {
    public String text = "";
    public String type;
    public String url = "";
    public String key;
    public String image = "";
    public List<TuneInItem> children = new ArrayList<TuneInItem>();
}
