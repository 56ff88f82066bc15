package com.galsaza.view.pagesmsccontent.easylink.ble_link_3.model;

/**
 * One field of the "other network" form: its id (1 name, 2 security, 3 user name, 4 password),
 * its label and the value entered.
 */
public class OtherNetworkItem {

    public int id;
    public String label;
    public String name;
}
