/*
 * Builds the folder layout for the app's log files and the text of a feedback report.
 * buildEmailBody gathers app, OS, device and user-entered fields into a plain-text body. It picks
 * recipients by feedback type through getRecipients and wraps recipients, subject and body as a
 * JSON parameter array prefixed with "json=". getDeviceInfoList flattens the UPnP master devices
 * and each master's group members into one list, with every master placed directly before its own
 * slaves. getDeviceInfoListWithFallback uses that list when it is not empty and otherwise builds
 * master-only entries from ObjectRegistry.
 */
package com.galsaza.action.log;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.registry.ObjectRegistry;
import com.zentalia.statisticslibrary.StatisticManager;
import com.zalsabex.SkinStrings;
import com.galsaza.action.log.firmware.DeviceInfoParam;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;

import config.AppConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogReportHelper {
    public static final String appTitle = SkinStrings.get("app_title");
    /**
     * The root is the external storage path plus the app title plus "Log". Every other path below
     * is built from it, so changing it moves all log folders and the zip file.
     */
    public static final String logRootDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator
            + appTitle + "Log";
    /**
     * Ends with a separator so that the App, Crash and Firmware folder names can be appended
     * directly.
     */
    public static final String logDir = logRootDir
            + File.separator + "Logs" + File.separator;
    public static final String appLogDir = logDir + "App";
    public static final String crashLogDir = logDir + "Crash";

    /**
     * LogUploader deletes this folder after each upload attempt, whether it succeeds or fails.
     */
    public static final String firmwareLogDir = logDir + "Firmware";
    /**
     * The zip file sits directly in the root, beside the Logs folder rather than inside it.
     */
    public static final String zipFilePath = logRootDir + File.separator + "log.zip";

    /**
     * Chooses the address by feedback type: "App Crash" goes to the crash address, and "Direct
     * NetworkFail" or "Upnp TcpFail" go to the network address. Any other type, or a null item,
     * gets the default pair joined by a comma.
     */
    public static String getRecipients(LogInfoItem logInfoItem) {
        if (logInfoItem != null && logInfoItem.feedback_type.equals("App Crash")) {
            return "crash-reports@support.example";
        }

        if (logInfoItem != null && (logInfoItem.feedback_type.equals("Direct NetworkFail") || logInfoItem.feedback_type.equals("Upnp TcpFail"))) {
            return "network-reports@support.example";
        }
        return "service@support.example,archive@support.example";
    }

    /**
     * logInfoItem must not be null, because it is dereferenced outside any null check. If a
     * JSONException is thrown before the parameter array is attached, the result is just
     * "json={}".
     */
    public static String buildEmailBody(LogInfoItem logInfoItem) {
        JSONObject jso = new JSONObject();
        JSONArray parameterJson = new JSONArray();

        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            // The subject is a fixed prefix, then the app name, "Android", the current time in the
            // pattern above, and the statistics SDK version.
            String subject = "Debug log - " + logInfoItem.appName + " Android " + format.format(new Date()) + " " + StatisticManager.getInstance().sdkVersion;

            StringBuffer sb = new StringBuffer();
            // The same flag hides all three support-only lines: the confirmation ID, the artifact
            // link and the download URI.
            if (!AppConfig.hideSupportFields) {
                sb.append("ConfirmationID: ").append(logInfoItem.confirmID).append("\n");
            }
            sb.append("DeviceName: ").append(Build.BRAND + " " + Build.MODEL).append("\n");
            sb.append("Type: ").append(logInfoItem.feedback_type).append("\n");
            // The three user fields are printed together when any one of them is non-empty. A null
            // one among them then appears as the text "null".
            if (!TextUtils.isEmpty(logInfoItem.subject) || !TextUtils.isEmpty(logInfoItem.email) || !TextUtils.isEmpty(logInfoItem.desc)) {
                sb.append("Subject: ").append(logInfoItem.subject).append("\n");
                sb.append("Email: ").append(logInfoItem.email).append("\n");
                sb.append("Comment: ").append(logInfoItem.desc).append("\n");
            }
            sb.append("OSVersion: ").append(Build.VERSION.RELEASE).append("\n");
            sb.append("AppVersion: ").append(WAApplication.instance.getAppVersion()).append("\n");

            if (!AppConfig.hideSupportFields) {

                sb.append("Artifactory: ").append("https://artifacts.example:8081/artifactory/webapp/#/artifacts/browse/tree/General/Android/logs/").append(logInfoItem.appName).append("\n");
            }
            if (!AppConfig.hideSupportFields) {
                sb.append("DownloadUri: ");
                String url = null;
                // Only the URL prefix is percent-encoded; zipFileName is appended raw after it. If
                // encoding threw, url would stay null and "null" would be written.
                try {
                    url = URLEncoder.encode("https://developer.example:8183/apiv1/log?type=Android&path=", "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb.append(url).append(logInfoItem.zipFileName).append("\n");
            }

            DeviceItem deviceItem = WAApplication.instance.currentDevice;
            // When there is no current device, the line reads "(null)".
            sb.append("Current device is: ").append(deviceItem != null ? deviceItem.ssidName : "(null)")
                    .append("\n");
            List<DeviceItem> deviceList = UpnpDeviceManager.getInstance().getDeviceList();
            sb.append("Device list is: ");
            // Devices are numbered by list position starting at 1. A null entry is skipped but
            // still uses up its number, so [A, null, B] prints "1: A 3: B ".
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i) != null) {
                    sb.append(i + 1).append(": ").append(deviceList.get(i).ssidName).append(" ");
                }
            }
            sb.append("\n");

            // The three name/value objects always appear in this order: recipients, subject,
            // content.
            JSONObject reObject = new JSONObject();
            reObject.put("name", "recipients");
            reObject.put("value", getRecipients(logInfoItem));
            parameterJson.put(reObject);

            JSONObject objectSubject = new JSONObject();
            objectSubject.put("name", "subject");
            objectSubject.put("value", subject);
            parameterJson.put(objectSubject);

            JSONObject objectText = new JSONObject();
            objectText.put("name", "content");
            objectText.put("value", sb);
            parameterJson.put(objectText);

            jso.put("parameter", parameterJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = "json=" + jso.toString();
        return body;
    }

    /**
     * Never returns null; the result is empty when there are no masters. For master M with slaves
     * S1 and S2 the result is [M, M/S1, M/S2]. Slave entries copy the master's name, security and
     * IP.
     */
    public static List<DeviceInfoParam> getDeviceInfoList() {
        UpnpDeviceManager deviceManager = UpnpDeviceManager.getInstance();

        List<DeviceInfoParam> dInfo = new ArrayList<>();
        List<DeviceItem> masterList = deviceManager.getMasterDevices();
        if (masterList == null || masterList.size() <= 0) {
            return dInfo;
        }
        int masterLen = masterList.size();
        for (int i = 0; i < masterLen; i++) {
            DeviceItem p = masterList.get(i);
            if (p == null)
                continue;

            DeviceInfoParam dip = new DeviceInfoParam();
            dip.setbMasterDev(true);
            dip.setMasterName(p.ssidName);
            // Each master must have a non-null devStatus.
            dip.setSecurity(p.devStatus.security);
            dip.setMasterDevIP(p.IP);
            dip.setUuid(p.uuid);
            dInfo.add(dip);

            // Group members are looked up by the master's uuid.
            List<DeviceItem> slverList = SlaveDeviceManager.getInstance().getGroupDevices(p.uuid);
            if (slverList == null || slverList.size() == 0) {
                continue;
            }

            int slaveLen = slverList.size();

            for (int t = 0; t < slaveLen; t++) {
                DeviceItem s = slverList.get(t);
                if (s == null)
                    continue;

                DeviceInfoParam dis = new DeviceInfoParam();
                dis.setbMasterDev(false);
                dis.setMasterName(p.ssidName);
                dis.setSecurity(p.devStatus.security);
                dis.setMasterDevIP(p.IP);
                dis.setSlaveDevIP(s.IP);
                dis.setSlaveName(s.ssidName);
                // The router field holds the master's uuid, which is the key
                // LogUploader.findSlaveDevices matches slaves by.
                dis.setRouter(p.uuid);
                dInfo.add(dis);
            }
        }
        return dInfo;
    }

    // If the device list is empty, fall back to the services held by ObjectRegistry
    public static List<DeviceInfoParam> getDeviceInfoListWithFallback() {
        List<DeviceInfoParam> deviceInfoParams = getDeviceInfoList();
        // The UPnP list wins whenever it has any entry, even if ObjectRegistry holds more
        // services.
        if (!deviceInfoParams.isEmpty()) return deviceInfoParams;

        List<DeviceInfoParam> rt = new ArrayList<>();
        // Registry entries become masters only, so they have no slave entries and no router
        // values.
        for (ZentaLiaService p : ObjectRegistry.getAll()) {
            DeviceInfoParam dip = new DeviceInfoParam();
            dip.setbMasterDev(true);
            dip.setMasterName(p.getServiceName());
            dip.setSecurity(p.getSecurity());
            dip.setMasterDevIP(p.getIp());
            dip.setUuid(p.getUuid());
            rt.add(dip);
        }

        return rt;
    }
}
