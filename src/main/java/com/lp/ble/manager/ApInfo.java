package com.lp.ble.manager;

import java.util.List;

/**
 * The speaker's answer to the access point list request: {"aplist": [...]}.
 */
public class ApInfo {

    private List<ApItem> aplist;

    public List<ApItem> getAplist() {
        return aplist;
    }
}
