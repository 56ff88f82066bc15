package com.github.druk.dnssd;

/**
 * Stand-in for the dnssd library's DNSSDService: a running browse, resolve or query, which
 * {@link #stop()} ends.
 */
public interface DNSSDService {

    void stop();
}
