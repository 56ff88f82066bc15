package com.galsaza.model.qingting;

/**
 * A programme of a QingTing on-demand album.
 */
public class Track extends QingTingItem {
}
