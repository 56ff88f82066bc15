/*
 * Serializable state for one speaker: network identity, firmware, EQ values, update info, stream
 * data and account flags. withJsonConvert builds a slave-device entry from a JSON object.
 * convertToSlaveDevice updates an existing item from a JSON string, replacing its DeviceProperty.
 * clear() releases most references, and cloneVal() makes a partial, shallow copy. getSpeakerName
 * and getGroupName choose display names through a fallback chain.
 */
package com.galsaza.model;

import android.text.TextUtils;

import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.view.pagesdevconfig.UpdateInfo;

import java.io.Serializable;

import org.json.JSONObject;

public class DeviceItem implements Serializable {
    public String uuid;
    public String ssidName;
    public String Name;
    public String Router = "";// 当前手机连接的路由器ssid
    public String RouterAlias = "";// 默认路由的无线名称
    public String IP;
    public String project;
    /**
     * Default spelling kept as is. withJsonConvert always replaces it with "slave".
     */
    public String pendSlave = "unkown";
    public String pendMask = "mask";
    public int expired = 0;
    public String Version = "0.0";
    public DeviceProperty devStatus = new DeviceProperty();
    public DeviceInfoExt devInfoExt = new DeviceInfoExt();
    /**
     * Private, so callers reach it only through getServicesCapability, which never returns null.
     */
    private DeviceStreamServices mServicesCapability = new DeviceStreamServices();
    public int needremoved = 0;
    public boolean usbMode = false;// 是否已经设置为usb模式
    public boolean tfMode = false;// 是否已经设置为T卡模式

    public String bass_trebleResult = "";// bass_treble 设置结果
    public int bassValue = 0;
    public int trebleVlue = 0;
    public int vsValue = 0;
    public int mValue = 0;
    public int subwooferValue = 0;

    public String usbResult = "";// usb设置结果
    public String tfResult = "";// tf设置结果
    public String firmware_url = "";// bin固件路径
    public String releaseNotes = "";
    public boolean needLoading = false;
    public UpdateInfo updateInfo = new UpdateInfo();
    public long lastFirmUpdateTime = 0;// 上一次获取远程信息的系统时间
    public int mBtnOpenGroupStatus = -1;// 该设置组创建状态

    public String groupName;

    // 电台播放数据交互
    public boolean radiodeStartToPlay_PlaylogSent = false;
    public String radiodePlayingInfo = "";
    public int reconnect = 0;
    public long lastTime_Heartbeat = 0;

    public String streamid = "";
    public String streamTitle = "";
    public String streamPlayUri = "";

    public long Radiode_Latest_Stream_PushTime = 0;
    public boolean Radiode_Played = false;

    public boolean alexaIsLogin;
    public boolean bAlexaLogin = false;
    public boolean bShowAlexaLogin = false;
    public String serialNum = "";

    @Override
    public String toString() {
        return "DeviceItem [uuid=" + uuid + ", ssidName=" + ssidName + ", Name=" + Name + ", Router=" + Router + ", RouterAlias=" + RouterAlias + ", IP=" + IP + ", pendMask=" + pendMask + ", pendSlave=" + pendSlave + ", devStatus=" + devStatus + ", expired=" + expired + ", Version=" + Version
                + "]";
    }

    /**
     * Afterwards IP and Router are "" while devStatus, devInfoExt, updateInfo, Version and other
     * fields are null. Code that reads devStatus or devInfoExt after clear() needs a null check or
     * a reassignment first.
     */
    public void clear() {
        IP = "";
        if (devInfoExt != null) {
            devInfoExt.clear();
            devInfoExt = null;
        }
        devStatus = null;
        iheartradioUser = null;
        updateInfo = null;
        Version = null;
        Router = "";
        RouterAlias = null;
        firmware_url = null;
        radiodePlayingInfo = null;
        releaseNotes = null;
        streamPlayUri = null;
    }

    /**
     * Copies only the listed fields. EQ values, update info, stream data and the rest keep their
     * defaults in the copy. devStatus and devInfoExt are shared references, so changes through the
     * clone show up in the original.
     */
    public DeviceItem cloneVal() {
        DeviceItem ret = new DeviceItem();
        ret.devStatus = devStatus;
        ret.expired = expired;
        ret.IP = IP;
        ret.Name = Name;
        ret.pendMask = pendMask;
        ret.Router = Router;
        ret.RouterAlias = RouterAlias;
        ret.ssidName = ssidName;
        ret.uuid = uuid;
        ret.Version = Version;
        ret.pendSlave = pendSlave;
        ret.devInfoExt = devInfoExt;
        ret.mBtnOpenGroupStatus = mBtnOpenGroupStatus;
        return ret;
    }

    /**
     * A null argument is ignored, so the current capabilities stay in place.
     */
    public void setServicesCapability(DeviceStreamServices sc) {
        if (sc != null) {
            mServicesCapability = sc;
        }
    }

    /**
     * Recreates a default object if the field was ever nulled.
     */
    public DeviceStreamServices getServicesCapability() {
        if (mServicesCapability == null) {
            mServicesCapability = new DeviceStreamServices();
        }
        return mServicesCapability;
    }

    public NIHeartRadioGetUserInfoItem iheartradioUser = null;

    /**
     * Every key is optional. For example, {"mask":"0"} gives pendMask "unmask", and any other mask
     * value gives "mask". Volume, mute and channel default to 0, "" and 0 and are always pushed
     * into devInfoExt. If a value has the wrong type or obj is null, the exception is swallowed
     * and the partly filled item is still returned.
     */
    public static DeviceItem withJsonConvert(JSONObject obj) {
        DeviceItem item = new DeviceItem();

        try {
            if (obj.has("ip")) {
                item.IP = obj.getString("ip");
            }
            if (obj.has("mask")) {
                if (obj.getString("mask").equals("0"))
                    item.pendMask = "unmask";
                else
                    item.pendMask = "mask";
            }
            item.pendSlave = "slave";
            int vol = 0;
            if (obj.has("volume")) {
                vol = obj.getInt("volume");
            }
            String mute = "";
            if (obj.has("mute")) {
                mute = obj.getString("mute");
            }

            int channel = 0;
            if (obj.has("channel")) {
                channel = obj.getInt("channel");
            }

            if (obj.has("version")) {
                item.Version = obj.getString("version");
            }
            if (obj.has("uuid")) {
                item.uuid = obj.getString("uuid");
            }
            if (obj.has("name")) {
                item.Name = obj.getString("name");
            }
            if (obj.has("ssid")) {
                item.ssidName = obj.getString("ssid");
            }
            if (obj.has("battery")) {
                int battery = obj.getInt("battery");
                // Battery level is stored at index 0.
                item.devInfoExt.setBatteryPercent(0, battery);
            }
            if (obj.has("project")) {
                String str = obj.getString("project");
                item.devStatus.project = str;
            }

            item.devInfoExt.setDeviceUUID(item.uuid);
            item.devInfoExt.setDlnaCurrentVolume(vol);
            item.devInfoExt.setDlnaDesireMute(mute);
            item.devInfoExt.setDlnaChannel(channel);

        } catch (Exception e) {
        }
        return item;
    }

    /**
     * If parsing fails, the item is left as it was. If DeviceName is present, Name is changed
     * before devStatus is replaced. A failure inside DeviceProperty.withJsonConvert can therefore
     * leave a new name with the old status.
     */
    public static void convertToSlaveDevice(DeviceItem item, String jsonString) {
        if (item == null)
            return;
        try {
            JSONObject obj = new JSONObject(jsonString);

            if (obj.has("DeviceName")) {
                item.Name = obj.getString("DeviceName");
            }
            item.devStatus = DeviceProperty.withJsonConvert(jsonString);
        } catch (Exception e) {
        }

    }

    /**
     * A null or empty Name falls back to ssidName.
     */
    public String getSpeakerName() {
        if (TextUtils.isEmpty(Name)) {
            return ssidName;
        }
        return Name;
    }

    /**
     * Chain: groupName, then Name, then ssidName.
     */
    public String getGroupName() {
        if (TextUtils.isEmpty(groupName)) {
            return getSpeakerName();
        }

        return groupName;
    }
}
