/*
 * Holds one device's ranking data, used when choosing which device becomes the group master.
 */
package com.galsaza.action.group;

public class GroupConfig {
    int slaveCount = -1;
    int index = -1;
    String hardware = "";
    String ssid = "";
}
