package com.galsaza.view.dlg.dlg_options;

/**
 * One row of the device options popup: its type (e.g. "sleep_timer", "beep_setting"), the text
 * shown, the skin name of its icon and its status (1 on, 2 off, 0 unknown).
 */
public class DlgPopupOptionsItemBase {
    public String type = "";
    public String name = "";
    public String icon = "";
    public int status = 0;
}
