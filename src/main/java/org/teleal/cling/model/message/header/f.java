package org.teleal.cling.model.message.header;

import org.jupnp.model.message.header.STAllHeader;

/**
 * The search target of the Wi-Fi set-up page's repeated search: every device ("ssdp:all"), one
 * of the types jupnp takes for ST, so that a speaker that has just joined the network answers.
 */
public class f extends STAllHeader {
}
