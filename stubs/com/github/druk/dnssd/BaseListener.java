package com.github.druk.dnssd;

/**
 * Stand-in for the dnssd library's BaseListener: told when an operation failed.
 */
public interface BaseListener {

    void operationFailed(DNSSDService service, int errorCode);
}
