package com.galsaza.model.ximalaya_new;

import java.io.Serializable;

/**
 * Common type of every item the Ximalaya open API returns in a list (categories, tags, albums,
 * announcers, radios, tracks), so that pages and adapters can hold them in one list. Each
 * subclass names its fields as the API's JSON keys, which Gson fills in.
 */
public class XmlyNewBaseItem implements Serializable {
}
