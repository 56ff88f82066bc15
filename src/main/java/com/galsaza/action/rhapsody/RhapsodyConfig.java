package com.galsaza.action.rhapsody;

/**
 * Settings of the Napster service: the catalog parameter appended to every catalog request
 * ("" for Napster, "&catalog=DE_ALDI_BOLT" for ALDI life).
 */
public class RhapsodyConfig {
    public static String catalogParam = "";
}
