package com.github.druk.dnssd;

/**
 * Stand-in for the dnssd library's BrowseListener: told of each service of the browsed type
 * that appears or goes away.
 */
public interface BrowseListener extends BaseListener {

    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);
}
