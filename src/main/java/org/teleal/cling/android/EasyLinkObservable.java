package org.teleal.cling.android;

import com.androidwiimusdk.library.smartlinkver2.NotifyType;

import java.util.Map;
import java.util.Observable;

/**
 * Process-wide notice board of the Wi-Fi setup (easylink): the device info a speaker reports
 * when it joins the network is posted here, and every observer (the setup pages) receives it as
 * a {@link Notice} of type DEVICE_ON_LINE.
 */
public class EasyLinkObservable extends Observable {

    private static final EasyLinkObservable INSTANCE = new EasyLinkObservable();

    public static EasyLinkObservable getInstance() {
        return INSTANCE;
    }

    /**
     * Posts the device info map (UUID, IP, SECURITY_MODE, ...) of a speaker that came online.
     */
    public void notifyDeviceOnline(Map map) {
        setChanged();
        notifyObservers(new Notice(NotifyType.DEVICE_ON_LINE, map));
    }

    /**
     * One notice: its type and the device info that came with it.
     */
    public static class Notice {
        private final NotifyType type;
        private final Map<String, String> info;

        public Notice(NotifyType type, Map<String, String> info) {
            this.type = type;
            this.info = info;
        }

        public NotifyType getType() {
            return type;
        }

        public Map<String, String> getInfo() {
            return info;
        }
    }
}
