package com.galsaza.model.qingtingfm;

/**
 * A programme category of the QingTing FM favourites list.
 */
public class ClassifyItem extends MediaItem {
}
