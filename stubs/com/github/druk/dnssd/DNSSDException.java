package com.github.druk.dnssd;

/**
 * Stand-in for the dnssd library's DNSSDException: a DNS-SD call failed, with the DNS-SD error
 * code.
 */
public class DNSSDException extends Exception {

    /** The DNS-SD code for a service that is not running. */
    public static final int SERVICENOTRUNNING = -65563;

    private final int errorCode;

    public DNSSDException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
