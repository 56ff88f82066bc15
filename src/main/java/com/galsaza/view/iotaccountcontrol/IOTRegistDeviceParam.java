package com.galsaza.view.iotaccountcontrol;

import android.content.Context;

import com.galsaza.model.DeviceItem;

/**
 * What a registration of a speaker with the IoT cloud works on: the speaker, its name before a
 * rename, the screen that shows the progress, whether a loading dialog is shown and whether the
 * speaker's device info is read through UPnP.
 */
public class IOTRegistDeviceParam {
    public DeviceItem deviceItem;
    public String oldDeviceName;
    public Context cxt;
    public boolean bShowDlg;
    public boolean bUpnpGetPDA = true;
}
