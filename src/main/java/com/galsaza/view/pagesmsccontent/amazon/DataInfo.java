package com.galsaza.view.pagesmsccontent.amazon;

import com.galsaza.model.DeviceItem;

/**
 * What the Alexa pages are opened with: the speaker, the id of the frame they are shown in and
 * where they were opened from (type; 0 the speaker's settings).
 */
public class DataInfo {
    public DeviceItem deviceItem;
    public int frameId;
    public int type;
}
