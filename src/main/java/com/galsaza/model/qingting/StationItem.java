package com.galsaza.model.qingting;

/**
 * A row of a QingTing station list.
 */
public class StationItem extends StationInfo {
}
