package org.teleal.cling.model.message.header;

import org.jupnp.model.message.header.InvalidHeaderException;
import org.jupnp.model.message.header.UpnpHeader;

/**
 * The search target "ssdp:easylink": an M-SEARCH with it asks speakers that are being set up
 * on Wi-Fi to answer, in place of the usual device search.
 */
public class f extends UpnpHeader<String> {

    public static final String EASYLINK = "ssdp:easylink";

    public f() {
        setValue(EASYLINK);
    }

    @Override
    public void setString(String s) throws InvalidHeaderException {
        if (!s.equals(EASYLINK)) {
            throw new InvalidHeaderException("Invalid ST header value: " + s);
        }
        setValue(s);
    }

    @Override
    public String getString() {
        return getValue();
    }
}
