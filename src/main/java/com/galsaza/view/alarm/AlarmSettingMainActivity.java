/*
 * Hosts the alarm settings screens and holds the alarm being edited (its days, AlarmInfo, name and
 * chosen music item), exposed through getters and setters. It observes AlbumInfoManager from
 * onCreate until onDestroy. When an alarm-context-changed message carries an AlarmMusicItem, it
 * stores the item and marks a refresh, and the next onResume pops one back-stack entry. The first
 * page is FragAlarmiHeartMain when alexaAlarmEnabled is set, otherwise FragAlarmLists.
 */
package com.galsaza.view.alarm;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.view.alarm.bean.AlarmDaysBean;
import com.galsaza.view.pagesdevconfig.alexa_alarm.view.FragAlarmiHeartMain;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.AppConfig;

import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.renderingcontrol.callback.alarm.AlarmInfo;

public class AlarmSettingMainActivity extends FragmentActivity implements Observer {
    private AlarmMusicItem selectedItem = null;
    private String alarmName;
    AlarmDaysBean alarmData = new AlarmDaysBean();
    private AlarmInfo alarmInfo = new AlarmInfo();
    /**
     * Set by update and consumed in onResume, so the back-stack pop happens when this activity
     * resumes rather than inside the observer callback.
     */
    private boolean pendingRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_alarm_activity);
        loadHomeFragment();
        initViews();
        initData();
        AlbumInfoManager.getInstance().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before popping, so one message causes at most one pop.
        if (pendingRefresh) {
            pendingRefresh = false;
            FragmentSwitcher.popBackStack(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addObserver in onCreate, so the singleton stops calling update on this
        // destroyed activity.
        AlbumInfoManager.getInstance().deleteObserver(this);
    }

    public void initViews() {}

    public void initData() {}

    public void loadHomeFragment() {
        if (AppConfig.alexaAlarmEnabled) {
            FragAlarmiHeartMain frag = new FragAlarmiHeartMain();
            FragmentSwitcher.replaceFragment(this, R.id.vfrag, frag, false);
        } else {
            FragAlarmLists alarmListsFragment = new FragAlarmLists();
            FragmentSwitcher.replaceFragment(this, R.id.vfrag, alarmListsFragment, false);
        }
    }

    public void setSelectedItem(AlarmMusicItem item) {
        this.selectedItem = item;
    }

    public AlarmMusicItem getSelectedItem() {
        return selectedItem;
    }

    public void setAlarmData(AlarmDaysBean data) {
        this.alarmData = data;
    }

    public AlarmDaysBean getAlarmData() {
        return alarmData;
    }

    public AlarmInfo getAlarmInfo() {
        return this.alarmInfo;
    }

    public void setAlarmInfo(AlarmInfo info) {
        this.alarmInfo = info;
    }

    public void setAlarmName(String name) {
        alarmName = name;
    }

    public String getAlarmName() {
        return this.alarmName;
    }

    /**
     * The days bean is cleared in place, so any holder of the same AlarmDaysBean sees it emptied.
     * AlarmInfo is replaced by a new object, and the item and name become null.
     */
    public void resetAlarmState() {
        this.alarmData.clear();
        this.setSelectedItem((AlarmMusicItem) null);
        this.alarmInfo = new AlarmInfo();
        this.alarmName = null;
    }

    /**
     * Returns the DLNA service for the selected device's uuid. It returns null when no device is
     * selected or ServiceManager has no service for it.
     */
    public static DlnaServiceProvider getDeviceService() {
        DeviceItem item = WAApplication.instance.selectedDevice;
        if (item != null) {
            DlnaServiceProvider remoteDevice = ServiceManager.getInstance().findService(item.uuid);
            if (remoteDevice != null) {
                return remoteDevice;
            }
        }

        return null;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Messages of other types, or whose data is null or not an AlarmMusicItem, are ignored.
        if (data instanceof AlbumInfoMessage) {
            AlbumInfoMessage msg = (AlbumInfoMessage) data;
            if (msg.getType() == MessageAlbumType.TYPE_ALARM_CONTEXT_CHANGED) {
                Object obj = msg.getData();
                if (obj != null && obj instanceof AlarmMusicItem) {
                    AlarmMusicItem item = (AlarmMusicItem) obj;
                    this.setSelectedItem(item);
                    pendingRefresh = true;
                }
            }
        }
    }
}
