package com.github.druk.dnssd;

import android.content.Context;

/**
 * Stand-in for the dnssd library's DNSSDBindable, which uses the phone's own mDNS daemon; see
 * {@link DNSSD} for what this stand-in does.
 */
public class DNSSDBindable extends DNSSD {

    public DNSSDBindable(Context context) {
        super(context);
    }
}
