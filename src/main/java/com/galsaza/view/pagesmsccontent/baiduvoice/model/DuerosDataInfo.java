package com.galsaza.view.pagesmsccontent.baiduvoice.model;

import com.galsaza.model.DeviceItem;

/**
 * What the DuerOS pages are opened with: the speaker, the id of the frame they are shown in and
 * where they were opened from (fromAddr: 0 the speaker's menu, 1 the setup of a new speaker, 2
 * the speaker's settings).
 */
public class DuerosDataInfo {
    public DeviceItem deviceItem;
    public int frameId;
    public int fromAddr;

    public DuerosDataInfo(int fromAddr) {
        this.fromAddr = fromAddr;
    }
}
