package com.galsaza.action.qingting;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.qingtingfm.ActionResult;

/**
 * Holds the QingTing session (its access token) for the pages, and names the speaker QingTing
 * plays on.
 */
public class ActionManager {
    /** The speaker the QingTing pages play on. */
    public static class DeviceInfo {
        public String ip = "";
    }

    private static ActionManager instance;
    private ActionResult session = new ActionResult();

    public static synchronized ActionManager getInstance() {
        if (instance == null) {
            instance = new ActionManager();
        }
        return instance;
    }

    public ActionResult getSession() {
        return session;
    }

    public void setSession(ActionResult session) {
        this.session = session;
    }

    /** The current speaker (an empty address when none is chosen). */
    public DeviceInfo getDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device != null && device.IP != null) {
            info.ip = device.IP;
        }
        return info;
    }
}
