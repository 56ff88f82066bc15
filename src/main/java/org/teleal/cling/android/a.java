package org.teleal.cling.android;

import com.androidwiimusdk.library.smartlinkver2.NotifyType;

import java.util.Map;
import java.util.Observable;

/**
 * Process-wide notice board of the Wi-Fi setup (easylink): the device info a speaker reports
 * when it joins the network is posted here, and every observer (the setup pages) receives it as
 * a {@link b} notice of type DEVICE_ON_LINE.
 */
public class a extends Observable {

    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }

    /**
     * Posts the device info map (UUID, IP, SECURITY_MODE, ...) of a speaker that came online.
     */
    public void a(Map map) {
        setChanged();
        notifyObservers(new b(NotifyType.DEVICE_ON_LINE, map));
    }

    /**
     * One notice: its type and the device info that came with it.
     */
    public static class b {
        private final NotifyType type;
        private final Map<String, String> info;

        public b(NotifyType type, Map<String, String> info) {
            this.type = type;
            this.info = info;
        }

        public NotifyType a() {
            return type;
        }

        public Map<String, String> b() {
            return info;
        }
    }
}
