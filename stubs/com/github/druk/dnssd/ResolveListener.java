package com.github.druk.dnssd;

import java.util.Map;

/**
 * Stand-in for the dnssd library's ResolveListener: told the host, port and TXT record of a
 * resolved service.
 */
public interface ResolveListener extends BaseListener {

    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port,
                         Map<String, String> txtRecord);
}
