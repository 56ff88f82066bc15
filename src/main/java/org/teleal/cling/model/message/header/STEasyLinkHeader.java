package org.teleal.cling.model.message.header;

import org.jupnp.model.message.header.STAllHeader;

/**
 * The search target of the Wi-Fi set-up page's repeated search, "ssdp:easylink", which a speaker
 * that has just joined the network answers; one of the types jupnp takes for ST.
 */
public class STEasyLinkHeader extends STAllHeader {

    public static final String EASYLINK = "ssdp:easylink";

    @Override
    public String getString() {
        return EASYLINK;
    }
}
