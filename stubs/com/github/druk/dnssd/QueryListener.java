package com.github.druk.dnssd;

/**
 * Stand-in for the dnssd library's QueryListener: told each record answered for a query.
 */
public interface QueryListener extends BaseListener {

    void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass,
                       byte[] rdata, int ttl);
}
