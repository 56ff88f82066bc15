/*
 * Pairs an IP address with the host name resolved for it.
 */
package com.galsaza.utils.device

data class ArpItem(val ip: String, val hostname: String)
