package com.galsaza.action.api;

import com.galsaza.action.command.CommandBuilder;
import com.galsaza.model.DeviceInfoParam;

/**
 * URLs of speaker requests for a speaker known only by its address and security.
 */
public class ApiUrls {

    /** The status request of the speaker at devInfo.IP, over HTTPS when its security says so. */
    public static String getStatusExUrl(DeviceInfoParam devInfo) {
        boolean https = devInfo.security != null && devInfo.security.toLowerCase().startsWith("https");
        return CommandBuilder.getStatusByIpCommand(devInfo.IP, https);
    }
}
