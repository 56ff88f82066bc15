package com.github.druk.dnssd;

import android.content.Context;

/**
 * Stand-in for the dnssd library's DNSSDEmbedded, which runs its own mDNS daemon and stops it
 * the given time after the last operation ends; there is no daemon here to start or stop, so
 * see {@link DNSSD} for what this stand-in does.
 */
public class DNSSDEmbedded extends DNSSD {

    public DNSSDEmbedded(Context context, long stopTimeout) {
        super(context);
    }
}
