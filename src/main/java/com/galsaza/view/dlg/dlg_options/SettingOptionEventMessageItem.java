/*
 * Serializable event message whose type string names an event; one predefined type asks for a
 * refresh of the light status.
 */
package com.galsaza.view.dlg.dlg_options;

import java.io.Serializable;

public class SettingOptionEventMessageItem implements Serializable {
    public static final String TYPE_IOT_REFRESH_STATUS = "refresh iot light status";
    public String type = "";
}
