package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.galsaza.action.DeviceAction;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.rightfrag_obervable.MessageMenuRightFragObject;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.model.rightfrag_obervable.RightFragType;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Tabbed screen that copes with losing the current speaker: when a speaker leaves the network (and
 * on each resume) it checks that the selected speaker is still known, and otherwise selects
 * another one. It also turns the volume keys into volume steps of the current speaker.
 */
public abstract class DeviceLoserFragmentActivity extends RUDY_IndicatorFragmentActivity {

    protected Handler handler = new Handler(Looper.getMainLooper());

    private final Observer deviceObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof MessageMenuRightFragObject
                    && ((MessageMenuRightFragObject) data).getType() == RightFragType.TYPE_DEVICE_REMOVED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkCurrentDevice();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RightFragObservable.getInstance().addObserver(deviceObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkCurrentDevice();
    }

    @Override
    protected void onDestroy() {
        RightFragObservable.getInstance().deleteObserver(deviceObserver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * When the selected speaker is gone and other speakers are known, the first of them becomes
     * the selected one. Subclasses add what the screen shows.
     */
    protected void checkCurrentDevice() {
        DeviceItem selected = WAApplication.instance.selectedDevice;
        if (selected == null || UpnpDeviceManager.getInstance().containsDevice(selected))
            return;
        List<DeviceItem> masters = UpnpDeviceManager.getInstance().getMasterDevices();
        if (!masters.isEmpty())
            WAApplication.instance.selectedDevice = masters.get(0);
    }

    /**
     * Volume up and down move the current speaker's volume by step, within 0..100; a grouped
     * master moves each of its members by the same step. Returns whether the key was used.
     */
    protected boolean handlePagedKey(int keyCode, int step, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
            return false;
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null || device.devInfoExt == null)
            return true;
        int delta = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? step : -step;
        int volume = clampVolume(device.devInfoExt.getDlnaCurrentVolume() + delta);
        if ("slave".equals(device.pendSlave)) {
            DeviceItem master = UpnpDeviceManager.getInstance().findDeviceByUuid(device.Router);
            if (master != null)
                DeviceAction.setSlaveVolume(master, device, volume);
            device.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
            return true;
        }
        DlnaServiceProvider service = ServiceManager.getInstance().getServiceByUuid(device.uuid);
        if (service != null) {
            service.setVolume(volume);
            device.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
        }
        List<DeviceItem> members = SlaveDeviceManager.getInstance().getGroupDevices(device.uuid);
        if (members != null) {
            for (DeviceItem member : members) {
                if (member == null || member.devInfoExt == null)
                    continue;
                int memberVolume = clampVolume(member.devInfoExt.getDlnaCurrentVolume() + delta);
                DeviceAction.setSlaveVolume(device, member, memberVolume);
                member.devInfoExt.setDlnaCurrentVolumeByLocal(memberVolume);
            }
        }
        return true;
    }

    private static int clampVolume(int volume) {
        return Math.max(0, Math.min(100, volume));
    }
}
