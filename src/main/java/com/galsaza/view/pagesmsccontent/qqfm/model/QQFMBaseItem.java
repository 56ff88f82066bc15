package com.galsaza.view.pagesmsccontent.qqfm.model;

import org.json.JSONObject;

/**
 * An entry of a QQ FM list (a category, an album or a show); each kind reads its own fields from
 * the JSON entry.
 */
public abstract class QQFMBaseItem {
    /** Fills the item from one JSON entry of the answer. */
    public abstract void parse(JSONObject obj);
}
