package com.galsaza.view.pagesmsccontent.easylink.ble_link_3.model;

/**
 * One security type of a hidden network ("None", "WEP", ...) and whether it is the chosen one.
 * It is also the event that carries the choice back to the network form.
 */
public class OtherNetworkSecurityItem {

    public String name;
    public boolean bChecked;
}
