package com.galsaza.action.command;

import android.net.Uri;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses;
import com.galsaza.utils.IotResponses.ApiCallbacks;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the URLs of the speaker's HTTP API: the device's base URL (scheme, address and
 * "httpapi.asp?command=", from {@link ApiCallbacks#getBaseUrl}) followed by one command. A command
 * for a slave that must go through its master is wrapped in "multiroom:SlaveSendCmd:" and sent to
 * the master's address.
 */
public class CommandBuilder {

    /** The device's own command that makes it write its system log. */
    public static final String SYSLOG_COMMAND = "getsyslog";

    private CommandBuilder() {
    }

    /** The base URL of a device known only by its address. */
    public static String baseUrl(String ip, boolean isHttps) {
        return (isHttps ? "https://" : "http://") + IotResponses.hostOf(ip) + IotResponses.API_PATH;
    }

    private static String url(DeviceItem item, String command) {
        return ApiCallbacks.getBaseUrl(item) + command;
    }

    private static boolean isHttps(DeviceItem item) {
        return ApiCallbacks.getBaseUrl(item).startsWith("https");
    }

    /** A command for a slave, relayed by its master at masterIp. */
    private static String slaveUrl(DeviceItem slave, String masterIp, String command) {
        return baseUrl(masterIp, isHttps(slave)) + "multiroom:SlaveSendCmd:" + slave.IP + ":" + command;
    }

    // --- status and information ---

    public static String getStatusCommand(DeviceItem item) {
        return url(item, "getStatusEx");
    }

    /** The status of the slave at slaveIp, asked of its master. */
    public static String getSlaveStatusCommand(DeviceItem master, String slaveIp) {
        return url(master, "multiroom:SlaveSendCmd:" + slaveIp + ":getStatusEx");
    }

    public static String getStatusByIpCommand(String ip, boolean isHttps) {
        return baseUrl(ip, isHttps) + "getStatusEx";
    }

    public static String getDebugInfoCommand(String ip, boolean isHttps) {
        return baseUrl(ip, isHttps) + "getDebugInfo";
    }

    public static String infoCommand(DeviceItem item) {
        return url(item, "getPlayerStatus");
    }

    /** Plays the stream at the given link. */
    public static String infoWithParamCommand(DeviceItem item, String param) {
        return url(item, "setPlayerCmd:play:" + Uri.encode(param));
    }

    public static String statusUpdateCommand(DeviceItem item) {
        return url(item, "getStatus");
    }

    public static String deviceInfoCommand(DeviceItem item) {
        return url(item, "getDeviceInfo");
    }

    public static String wifiListCommand(DeviceItem item) {
        return url(item, "wlanGetApListEx");
    }

    public static String batteryCommand(DeviceItem item) {
        return url(item, "getBatteryCapacity");
    }

    public static String logCommand(DeviceItem item) {
        return url(item, SYSLOG_COMMAND);
    }

    public static String addressCommand(DeviceItem item) {
        return url(item, "getStaticIP");
    }

    public static String plainCommand(DeviceItem item) {
        return url(item, "getNetwork");
    }

    public static String targetCommand(DeviceItem item) {
        return url(item, "getPlaybackTarget");
    }

    public static String paramCommand(DeviceItem item, String param) {
        return url(item, "getParam:" + param);
    }

    public static String setParamCommand(DeviceItem item, int enabled, String param) {
        return url(item, "setParam:" + enabled + ":" + param);
    }

    // --- playback and modes ---

    public static String playPresetCommand(DeviceItem item, int preset) {
        return url(item, "MCUKeyShortClick:" + preset);
    }

    public static String keyCommand(DeviceItem item, String key) {
        return url(item, "MCUKeyShortClick:" + key);
    }

    /** Switches the input: "line-in", "bluetooth", "udisk", "TFcard", ... */
    public static String switchModeCommand(DeviceItem item, String mode) {
        return url(item, "setPlayerCmd:switchmode:" + mode);
    }

    public static String modeCommand(DeviceItem item, String mode) {
        return url(item, "setPlayerCmd:loopmode:" + mode);
    }

    public static String indexCommand(DeviceItem item, int index) {
        return url(item, "setPlayerCmd:playindex:" + index);
    }

    public static String slaveIndexCommand(DeviceItem slave, String masterIp, int index) {
        return slaveUrl(slave, masterIp, "setPlayerCmd:playindex:" + index);
    }

    public static String countCommand(DeviceItem item, int count) {
        return url(item, "setPlayerCmd:vol:" + count);
    }

    public static String numberCommand(DeviceItem item, int number) {
        return url(item, "setPlayerCmd:seek:" + number);
    }

    public static String flagCommand(DeviceItem item, boolean flag) {
        return url(item, "setPlayerCmd:mute:" + (flag ? 1 : 0));
    }

    public static String toggleCommand(boolean enable, DeviceItem item) {
        return url(item, "setLED:" + (enable ? 1 : 0));
    }

    /** Reads the device's EQ preset; the answer is the preset's number. */
    public static String getEqCommand(DeviceItem item) {
        return url(item, "getEQ");
    }

    public static String setEqCommand(DeviceItem item, String presetId) {
        return url(item, "EQLoad:" + presetId);
    }

    // --- names, time and settings ---

    /** Names the group the device leads. */
    public static String nameCommand(DeviceItem item, String name) {
        return url(item, "setGroupName:" + Uri.encode(name));
    }

    public static String textCommand(DeviceItem item, String text) {
        return url(item, "setDeviceName:" + Uri.encode(text));
    }

    public static String labelCommand(DeviceItem item, String label) {
        return url(item, "setSSID:" + Uri.encode(label));
    }

    /** Sets the device's clock to the given date and time. */
    public static String optionCommand(DeviceItem item, String dateTime) {
        return url(item, "timeSync:" + dateTime);
    }

    public static String timezoneSyncCommand(DeviceItem item) {
        return url(item, "timeSync:" + now());
    }

    public static String slaveTimezoneSyncCommand(DeviceItem slave, String masterIp) {
        return slaveUrl(slave, masterIp, "timeSync:" + now());
    }

    public static String setTimezoneCommand(DeviceItem item, float hours) {
        return url(item, "timeZone:" + hours);
    }

    public static String setTimezoneExCommand(DeviceItem item, String offset, String dst, String zoneId) {
        return url(item, "setTimeZoneEx:" + offset + ":" + dst + ":" + zoneId);
    }

    /** Powers the device off after the given seconds; -1 cancels. */
    public static String shutdownCommand(DeviceItem item, int seconds) {
        return url(item, "setShutdown:" + seconds);
    }

    public static String simpleCommand(DeviceItem item) {
        return url(item, "reboot");
    }

    public static String valueCommand(DeviceItem item, String value) {
        return url(item, "setDeviceData:" + Uri.encode(value));
    }

    /** A key and its value as one command argument, e.g. "voice control:1". */
    public static String build(String key, String value) {
        return key + ":" + value;
    }

    // --- firmware ---

    public static String checkUpdateCommand(DeviceItem item) {
        return url(item, "getMvRemoteUpdateStartCheck");
    }

    public static String getMvRemoteUpdateStart(DeviceItem item) {
        return url(item, "getMvRemoteUpdateStart");
    }

    public static String getMvRomDownloadStatus(DeviceItem item) {
        return url(item, "getMvRomDownloadStatus");
    }

    public static String getUpdateServerCommand(DeviceItem item) {
        return url(item, "getUpdateServer");
    }

    public static String setUpdateServerCommand(DeviceItem item, String server) {
        return url(item, "setUpdateServer:" + server);
    }

    public static String silenceUpdateTimeCommand(DeviceItem item, String valueHex) {
        return url(item, "setMvRemoteSilenceUpdateTime:" + valueHex);
    }

    // --- multiroom and Wi-Fi ---

    /** Asks the master to drop the slave at slaveIp from its group. */
    public static String getRemoveSlaveCommand(DeviceItem master, String slaveIp) {
        return url(master, "multiroom:SlaveKickout:" + slaveIp);
    }

    /** The URL of a command given in full (e.g. "ConnectMasterAp:...", "multiroom:..."). */
    public static String buildCommandUrl(DeviceItem item, String command) {
        return url(item, command);
    }

    public static String buildConnectStateUrl(DeviceItem item) {
        return url(item, "wlanGetConnectState");
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
    }
}
