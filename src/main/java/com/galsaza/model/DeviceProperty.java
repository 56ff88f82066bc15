/*
 * Builds a model of one device's status from a JSON status string and exposes checks over the
 * parsed values. The static withJsonConvert is the entry point. It first pulls the DeviceName and
 * GroupName values out of the raw text, blanks them, and parses the rest with org.json. It then
 * copies each key into a field, falling back to a per-key default, and derives values such as the
 * normalised security label, the stream bit string and the decrypted psk. setInternet is the one
 * setter with a side effect: it notifies the slide menu when the tracked device's internet state
 * changes. The static nested classes are independent string matchers over model names.
 */
package com.galsaza.model;

import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.parser.NumberParser;
import com.galsaza.utils.SsidUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.easylink.ble_link.utils.BleLinkCipher;

import config.AppConfig;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and filled directly by withJsonConvert, so a new JSON key needs both a field
 * here and a matching branch in that method.
 */
public class DeviceProperty implements Serializable {
    public static final String DEV_STATE_OTA = "ota";

    /**
     * cancelClick is never read from JSON; withJsonConvert always resets it to false, and only
     * this setter changes it afterwards.
     */
    public boolean isCancelClick() {
        return cancelClick;
    }

    public void setCancelClick(boolean cancelClick) {
        this.cancelClick = cancelClick;
    }

    public static class AxModel{
        /**
         * Exact, case-sensitive match against a single model name; null or empty input returns
         * false before the comparison runs.
         */
        public static boolean isAxModel(String dev) {
            if (TextUtils.isEmpty(dev)) {
                return false;
            }
            if (dev.equals("75_105_AX")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Both checks use contains rather than equals, so any model string that embeds the fixed name
     * matches, including ones with extra prefixes or suffixes.
     */
    public static class A2xModels {
        public static boolean isA26(String dev) {
            if (StringUtils.isEmpty(dev)) {
                return false;
            }
            if (dev.contains("AudioPro_A26")) {
                return true;
            } else {
                return false;
            }

        }

        public static boolean isA36(String dev) {
            if (StringUtils.isEmpty(dev)) {
                return false;
            }

            if (dev.contains("AudioPro_A36")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Both checks are prefix matches, so suffixed variants of a name also return true; the first
     * test of each method guards against null and empty input.
     */
    public static class PrefixedModels {
        public static boolean isCaw18057(String dev) {
            if (StringUtils.isEmpty(dev)) {
                return false;
            }

            if (dev.startsWith("CAW-18057")) {
                return true;
            } else {
                return false;
            }
        }

        public static boolean isBrandedModel(String dev) {
            if (StringUtils.isEmpty(dev)) {
                return false;
            }

            if (dev.startsWith("SYLVANIA")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Prefix match only; an empty or null model string returns false.
     */
    public static class Model31326 {
        public static boolean matches(String dev) {
            if (StringUtils.isEmpty(dev)) {
                return false;
            }

            if (dev.startsWith("BUSH_31326")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Two prefix checks that differ only in the final digit of the prefix, so a string matches at
     * most one of them.
     */
    public static class Model3132x {
        public static boolean is31322(String dev) {
            if (StringUtils.isEmpty(dev)) {
                return false;
            }

            if (dev.startsWith("TIBO_31322")) {
                return true;
            } else {
                return false;
            }
        }

        public static boolean is31323(String dev) {
            if (StringUtils.isEmpty(dev)) {
                return false;
            }

            if (dev.startsWith("TIBO_31323")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Both lists are matched with case-sensitive equals, so spelling and case must agree exactly;
     * a name can appear in both this class and CastModels and then returns true from each.
     */
    public static class OemModels {
        public static boolean isPrimary(String dev) {
            if (StringUtils.isEmpty(dev)) {
                return false;
            }
            // Every alternative is an exact equals test, so adding a model means adding another
            // equals clause; neither contains nor a prefix match applies here.
            if (dev.equals("HDL-i50") || dev.equals("Uyesee-80X") || dev.equals("Uyesee-160") || dev.equals("uyesee-am160") || dev.equals("uyesee-i50") || dev.equals("OEM-i50") || dev.equals("Uyesee-AC1") || dev.equals("AudioCast_M5_2") || dev.equals("AudioCast_M30") || dev.equals("AudioCast_160")
                    || dev.equals("AudioCast_i50") || dev.equals("AudioCast_01") || dev.equals("AudoCast_02") || dev.equals("AudioCst_03") || dev.equals("AudioCast_04") || dev.equals("AudioCast_05") || dev.equals("iEAST_Stream_Pro") || dev.equals
                    ("iEAST-Stream_AMP") || dev.equals("iEAST-Stream_Core") || dev.equals("iEAST_03") || dev.equals("iEAST_04") || dev.equals("a28youyishi")) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Same exact-match rule as isPrimary but over a separate list; the two lists share no
         * entries, so no name returns true from both methods.
         */
        public static boolean isSecondary(String dev) {
            if (StringUtils.isEmpty(dev)) {
                return false;
            }
            if (dev.equals("iEAST-9023") || dev.equals("iEAST-4Z") || dev.equals("iEAST-O") || dev.equals("iEAST-01") || dev.equals("U-AAT3") || dev.equals("AAT Audiocast AC-2")|| dev.equals("iEAST M3")) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static class CastModels {
        /**
         * A long exact-match list; several entries differ only in case or separator, and each
         * spelling must be listed separately because the comparison is case-sensitive.
         */
        public static boolean isCastModel(String dev) {
            if (StringUtils.isEmpty(dev)) {
                return false;
            }
            if (dev.equals("AudioCast-M") || dev.equals("iEAST-02") || dev.equals("iEAST-M") || dev.equals("Uyesee-AC1") || dev.equals("AudioCast_M5_2") || dev.equals("AudioCast_M30")
                    || dev.equals("AudioCast_160") || dev.equals("AudioCast_i50") || dev.equals("AudioCast_01")
                    || dev.equals("AudoCast_02") || dev.equals("AudioCst_03") || dev.equals("AudioCast_04") ||
                    dev.equals("AudioCast_05") || dev.equals("iEAST_Stream_Pro") || dev.equals("iEAST-Stream_AMP") || dev.equals
                    ("iEAST-Stream_Core") || dev.equals("iEAST_03") || dev.equals("iEAST_04") || dev.equals("M5-Audiocast") || dev.equals("iEast-02") || dev.equals("iEast-03") || dev.equals("AudioCast_M") || dev.equals("M5-AudioCast")) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Uses TextUtils rather than StringUtils for the empty check, but the effect is the same:
         * null or empty gives false, and otherwise exactly two names match.
         */
        public static boolean isTrunkSpeaker(String dev) {
            if (TextUtils.isEmpty(dev)) {
                return false;
            }

            if (dev.equals("U_Trunk_speaker_GM") || dev.equals("U_Trunk_speaker_PM")) {
                return true;
            } else {
                return false;
            }
        }
    }

    public String ssid = "";
    public String hideSSID = "";
    public String SSIDStrategy = "";
    public String hardware = "";
    public String firmware = "";
    public String uuid = "";
    public String eth2 = "";
    public String apcli0 = "";
    public String essid = "";
    public String alexaLanguage = "";
    public String zipcode = "";
    public int tz = 0;
    public int tz2 = 0;
    public int expired = 0;
    /**
     * Starts at -1, which isInternetAccessed treats as no access; withJsonConvert writes 0 when
     * the key is missing, so a parsed object never keeps -1.
     */
    private int internet = -1;
    public String security = "";
    public String security_version = "";
    public String security_capabilities = "";
    /**
     * Set only by withJsonConvert from the aes_ver inside security_capabilities; it stays false
     * when that nested key is absent.
     */
    public boolean isSecurity3 = false;
    public int netstat = 0;
    public int group;

    public String language = "";
    public String mac = "";
    public String build = "";
    public String release = "";
    public String usb = "";
    public String mcu_ver = "";
    public String mcu_ver_new = "";
    public String time = "";

    /**
     * These three strings work together in parsing: when securemode is "0", psk is forced to empty
     * whatever the JSON holds.
     */
    public String WifiChannel = "0";
    public String psk = "";
    public String securemode = "0";

    // Software update version control
    public String VersionUpdate = "0";
    /**
     * -1 is both the field default and the value written when update_check_count is missing from
     * the JSON.
     */
    public int update_check_count = -1;
    public String NewVer = "0.0.0";
    public String DeviceName = "";
    public String GroupName = "";
    public String project = "";
    private int group_prefer = 0;
    public String master_uuid = "";

    public boolean bChecked = false;
    private boolean cancelClick;
    public String wmrm_version = "";
    public int languages = 0;
    /**
     * -100 marks never parsed; withJsonConvert replaces streams with 0 and streamAll with -1 when
     * their keys are missing, so -100 survives only if parsing stopped early.
     */
    public int streams = -100;
    public int streamAll = -100;
    public String streamAllStr = "";

    public int plm_support = -100;

    /**
     * capability and cap1 have no else branch in parsing, so they stay -100 when the JSON lacks
     * them.
     */
    public int capability = -100;
    public int cap1 = -100;

    public String rssi = "";
    public int external = 0;

    public int preset_key = 0;

    public String upnp_version = "0";
    public String upnp_uuid = "";
    /**
     * Both ports start null and become 0 when their key is missing, so null means parsing never
     * reached these keys.
     */
    public Integer uart_pass_port = null;
    public Integer communication_port = null;
    public boolean iscommunication = false;

    public String alexa_ver = "";
    public String iheartradio_new = "";
    public String tidal_version = "";
    public String service_version = "";
    public String new_tunein_preset_and_alarm = "";
    public String new_iheart_podcast = "";
    public String tvs_ver = "";
    public String dueros_ver = "";
    public String region = "";

    public String auth = "";
    public String encry = "";
    public String date = "";
    public String silenceUpgradeTime = "";

    public String deviceSN = "";
    public String mqtt_support = "";

    public int privacy_mode = 0;

    /**
     * bHasgc4aVer is true only when the gc4aVer key was present; it also switches the firmware
     * override and the release-date reformat during parsing.
     */
    public boolean bHasgc4aVer = false;
    public String gc4aVer = "";

    public String dev_state = "";
    public int lbc_support = -1;
    /**
     * Stays null unless the JSON carries a TimeZone key, which is read as a double.
     */
    public Double timeZone=null;
    public int prompt_status=0;
    @Override
    public String toString() {
        // Prints only a subset of the fields, so a value missing from this output does not mean it
        // was not parsed.
        return "DeviceProperty [ssid=" + ssid + ", hardware=" + hardware + ", firmware=" + firmware + ", uuid=" + uuid + ", eth2=" + eth2 + ", apcli0=" + apcli0 + ", VersionUpdate=" + VersionUpdate + ", essid=" + essid + ", netstat=" + netstat + ", language=" + language + ",, NewVer" + NewVer + " build=" + build + ",release=" + release + "]";
    }

    /**
     * Synchronized so the read of the old value and the write of the new one happen together when
     * two threads report state at once. The menu is notified only for the app's current device,
     * matched by either its uuid or its devStatus uuid. Example: stored 0, new value 1, same uuid,
     * so one notification is sent; calling again with 1 sends none.
     */
    public synchronized void setInternet(int internet) {
        int oldInterNet = this.internet;
        this.internet = internet;
        DeviceItem item = WAApplication.instance.currentDevice;
        // notify the menu only when the state of the current device changed
        if (item != null && this.uuid != null && (item.uuid.equals(this.uuid) || item.devStatus.uuid.equals(this.uuid))) {
            // Comparing against the value saved before the write keeps repeated reports of the
            // same state from triggering menu refreshes.
            if (this.internet != oldInterNet) {
                MenuSlideManager.getInstance().notifyInternetChanged();
            }
        }
    }

    public boolean hasVersionControl()
    {
        // Plain string comparison, not numeric: "1.0" and "1.2" pass and "0.9" fails; an empty or
        // null service_version gives false before compareTo runs.
        return !TextUtils.isEmpty(service_version)&&service_version.compareTo("1.0")>=0;
    }

    public int getInternet() {
        return internet;
    }

    /**
     * Always returns an object, never null. If a JSONException occurs, the fields assigned before
     * the failure keep their parsed values and the rest keep their initial values; cancelClick is
     * cleared either way. Example input {"DeviceName":"Kitchen","uuid":"ab"}: the name is read as
     * Kitchen from the raw text, the JSON is parsed with "DeviceName":"", and Kitchen is restored
     * near the end.
     */
    public static DeviceProperty withJsonConvert(String jsonStr)
    {
        // names are taken from the raw text and blanked before the JSON is parsed
        String Devicename= getDeviceName(jsonStr);
        String Groupname = getGroupName(jsonStr);
        // Blanking must happen after extraction, since both use the same pattern on the same text;
        // swapping the order would always yield empty names.
        jsonStr =dealWithDeviceName(jsonStr);
        jsonStr =dealWithGroupName(jsonStr);
        DeviceProperty dev = new DeviceProperty();
        try {

            JSONObject jsonObject = new JSONObject(jsonStr);
            // The explicit else branches rewrite defaults that can differ from the field
            // initialisers, for example streams becomes 0 rather than -100 when the key is absent.
            if (jsonObject.has("ssid")) dev.ssid = jsonObject.getString("ssid");
            else dev.ssid = "";
            if (jsonObject.has("hideSSID")) dev.hideSSID = jsonObject.getString("hideSSID");
            else dev.hideSSID = "";
            if (jsonObject.has("SSIDStrategy")) dev.SSIDStrategy = jsonObject.getString("SSIDStrategy");
            else dev.SSIDStrategy = "";
            if (jsonObject.has("hardware")) dev.hardware = jsonObject.getString("hardware");
            else dev.hardware = "";
            if (jsonObject.has("firmware")) dev.firmware = jsonObject.getString("firmware");
            else dev.firmware = "";
            if (jsonObject.has("Release")) dev.release = jsonObject.getString("Release");
            else dev.release = "";

            // This block must follow the Release read, because it reformats dev.release in place.
            // On a parse failure the stack trace is printed and release keeps its original text.
            if(jsonObject.has("gc4aVer"))
            {
                dev.gc4aVer=jsonObject.getString("gc4aVer");
                dev.bHasgc4aVer=true;
                // Locale.US is needed so English day and month names parse on devices set to other
                // languages; the output pattern yyyyMMdd turns the parsed date into an eight-digit
                // date string.
                SimpleDateFormat spf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                try {
                    Date date = spf.parse(dev.release);
                    dev.release=new SimpleDateFormat("yyyyMMdd").format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                dev.bHasgc4aVer=false;
            }
            // Only when gc4aVer was present does a non-empty FW_Release_version replace the
            // firmware read above; an empty value keeps the old firmware.
            if(dev.bHasgc4aVer&&jsonObject.has("FW_Release_version"))
            {
                String frmwareNameStr=jsonObject.getString("FW_Release_version");
                if(!TextUtils.isEmpty(frmwareNameStr))
                {
                    dev.firmware=frmwareNameStr;
                }

            }
            if (jsonObject.has("uuid")) dev.uuid = jsonObject.getString("uuid");
            else dev.uuid = "";
            if (jsonObject.has("MAC")) dev.mac = jsonObject.getString("MAC");
            else dev.mac = "";

            if (jsonObject.has("eth2")) dev.eth2 = jsonObject.getString("eth2");
            else dev.eth2 = "";

            if (jsonObject.has("apcli0")) dev.apcli0 = jsonObject.getString("apcli0");
            else dev.apcli0 = "";

            // essid is passed through SsidUtils.decodeToString before storing, unlike the other
            // string fields, which are copied as is.
            if (jsonObject.has("essid")) dev.essid = SsidUtils.decodeToString(jsonObject.getString("essid"));
            else dev.essid = "";
            if (jsonObject.has("expired")) dev.expired = jsonObject.getInt("expired");
            else dev.expired = 0;

            // Writes the private field directly, so setInternet's menu notification is not
            // triggered while parsing.
            if (jsonObject.has("internet")) dev.internet = jsonObject.getInt("internet");
            else dev.internet = 0;

            if (jsonObject.has("netstat")) dev.netstat = jsonObject.getInt("netstat");
            else dev.netstat = 0;

            // Normalises the label case-insensitively: "HTTPS/2.0" becomes "https 2.0", "https"
            // stays "https", and any other value, as well as a missing key, becomes "http". The
            // psk branch later compares against the "https 2.0" form, so that spelling must stay
            // in step.
            if (jsonObject.has("security")) {
                String security = jsonObject.getString("security");
                if ("https/3.0".equalsIgnoreCase(security)) {
                    security = "https 3.0";
                } else if ("https/2.0".equalsIgnoreCase(security)) {
                    security = "https 2.0";
                } else if ("https".equalsIgnoreCase(security)) {
                    security = "https";
                } else {
                    security = "http";
                }
                dev.security = security;
            } else dev.security = "http";
            // Reset before the check so it is false unless a nested aes_ver proves otherwise.
            dev.isSecurity3 = false;
            if (jsonObject.has("security_capabilities")) {
                dev.security_capabilities = jsonObject.getString("security_capabilities");
                // security_capabilities is itself a JSON string; if it is not valid JSON, the
                // JSONException ends parsing here and every later field keeps its initial value.
                JSONObject json = new JSONObject(dev.security_capabilities);
                if (json.has("aes_ver")) {
                    String aes_ver = json.getString("aes_ver");
                    if (aes_ver.length() > 0) {
                        // String comparison: "1.1" or "2.0" sets the flag, "1.0" does not, and an
                        // empty string is skipped by the length check.
                        if (aes_ver.compareTo("1.0") > 0)
                            dev.isSecurity3 = true;
                    }
                }
            }

            if (jsonObject.has("language")) dev.language = jsonObject.getString("language");
            else dev.language = "";

            // NumberParser.parseLong returns a long that is cast to int, so values beyond the int
            // range lose their high bits.
            if (jsonObject.has("languages")) dev.languages = (int) NumberParser.parseLong(jsonObject.getString("languages"));
            else dev.languages = 0;
            if (jsonObject.has("dev_state"))
                dev.dev_state = jsonObject.getString("dev_state");

            if (jsonObject.has("build")) dev.build = jsonObject.getString("build");
            if (jsonObject.has("WifiChannel")) dev.WifiChannel = jsonObject.getString("WifiChannel");
            if (jsonObject.has("RSSI")) dev.rssi = jsonObject.getString("RSSI");
            // A missing securemode becomes "", which is not "0", so parsing then looks for a psk.
            if (jsonObject.has("securemode"))
                dev.securemode = jsonObject.getString("securemode");
            else dev.securemode = "";
            if (dev.securemode.equals("0"))
            {
                dev.psk = "";
            }
            else
            {

                if (jsonObject.has("psk")) {
                    String psk = jsonObject.getString("psk");
                    if ("https 2.0".equalsIgnoreCase(dev.security)) {
                        // Uses the first 16 characters of uuid as the key, so uuid must already be
                        // read, which it is above; the security label must also already be
                        // normalised to the "https 2.0" form.
                        dev.psk = convertPsk(psk, dev.uuid.substring(0, 16));
                    } else {
                        dev.psk = jsonObject.getString("psk");
                    }
                }
                else
                    dev.psk = "";
            }


            if (jsonObject.has("update_check_count"))
                dev.update_check_count = jsonObject.getInt("update_check_count");
            else
                dev.update_check_count = -1;

            if (jsonObject.has("VersionUpdate"))
                dev.VersionUpdate = jsonObject.getString("VersionUpdate");
            else
                dev.VersionUpdate = "";
            if (jsonObject.has("new_version"))
                dev.NewVer = jsonObject.getString("new_version");
            else
                dev.NewVer = "";
            if (jsonObject.has("NewVer"))
                dev.NewVer = jsonObject.getString("NewVer");
            else
                dev.NewVer = "";

            if (jsonObject.has("streams")) dev.streams = (int) NumberParser.parseLong(jsonObject.getString("streams"));
            else dev.streams = 0;
            // streamAllStr is the binary form of streamAll reversed, so character i is bit i.
            // Example: 6 is binary "110", stored as "011", so bits 1 and 2 are set. When the key
            // is missing, streamAll is -1 and streamAllStr stays empty.
            if (jsonObject.has("streams_all")) {
                dev.streamAll = (int) NumberParser.parseLong(jsonObject.getString("streams_all"));
                dev.streamAllStr = new StringBuffer(Long.toBinaryString(dev.streamAll)).reverse().toString();
            } else dev.streamAll = -1;
            if (jsonObject.has("external")) dev.external = (int) NumberParser.parseLong(jsonObject.getString("external"));
            else dev.external = 0;

            if (jsonObject.has("project"))
                dev.project = jsonObject.getString("project");
            else
                dev.project = "";

            // A missing key or a value of 0 both fall back to 6.
            if (jsonObject.has("preset_key")) {
                dev.preset_key = jsonObject.getInt("preset_key");

                if (dev.preset_key == 0) {
                    //default 6 favorite
                    dev.preset_key = 6;
                }

            } else
                dev.preset_key = 6;     //default 6 favorite
            // Stored as the count plus one, so the default gives 7 and a device value of 10 gives
            // 11; code reading preset_key receives this incremented value.
            dev.preset_key++;

            if (jsonObject.has("upnp_version"))
                dev.upnp_version = jsonObject.getString("upnp_version");
            else
                dev.upnp_version = "0";

            if (jsonObject.has("upnp_uuid"))
                dev.upnp_uuid = jsonObject.getString("upnp_uuid");
            else
                dev.upnp_uuid = "";

            if (jsonObject.has("plm_support")) {
                dev.plm_support = (int) NumberParser.parseLong(jsonObject.getString("plm_support"));
            } else
                dev.plm_support = 0;

            // A present uart_pass_port is parsed with Integer.parseInt; a missing key gives 0
            // rather than null.
            if (jsonObject.has("uart_pass_port")) {
                String uart_pass_port = jsonObject.getString("uart_pass_port");
                dev.uart_pass_port = Integer.parseInt(uart_pass_port);
            } else {
                dev.uart_pass_port = 0;
            }


            if (jsonObject.has("usb"))
                dev.usb = jsonObject.getString("usb");
            else
                dev.usb = "";

            // iscommunication mirrors whether the key exists, not whether the port is non-zero, so
            // a reported port of 0 still sets it true.
            if (jsonObject.has("communication_port")) {
                String communication_port = jsonObject.getString("communication_port");
                dev.communication_port = Integer.parseInt(communication_port);
                dev.iscommunication = true;
            } else {
                dev.communication_port = 0;
                dev.iscommunication = false;
            }
            if (jsonObject.has("capability"))
                dev.capability = (int) NumberParser.parseLong(jsonObject.getString("capability"));
            if (jsonObject.has("cap1"))
                dev.cap1 = (int) NumberParser.parseLong(jsonObject.getString("cap1"));

            // This reads the blanked value, normally "", unless DeviceName was not followed by ","
            // in the raw text and therefore was not blanked; the raw-text name replaces it below
            // when one was extracted.
            if (jsonObject.has("DeviceName")) {
                dev.DeviceName = jsonObject.getString("DeviceName");
            } else {
                dev.DeviceName = "";
            }
            if (jsonObject.has("GroupName")) {
                dev.GroupName = jsonObject.getString("GroupName");
            } else {
                dev.GroupName = "";
            }

            if (jsonObject.has("mcu_ver"))
                dev.mcu_ver = jsonObject.getString("mcu_ver");
            else
                dev.mcu_ver = "";

            if (jsonObject.has("mcu_ver_new")) {
                dev.mcu_ver_new = jsonObject.getString("mcu_ver_new");
            } else
                dev.mcu_ver_new = "";

            if (jsonObject.has("time"))
                dev.time = jsonObject.getString("time");
            else
                dev.time = "";


            if (jsonObject.has("alexa_ver"))
                dev.alexa_ver = jsonObject.getString("alexa_ver");
            else
                dev.alexa_ver = "";

            if (jsonObject.has("iheartradio_new"))
                dev.iheartradio_new = jsonObject.getString("iheartradio_new");
            else
                dev.iheartradio_new = "";

            if (jsonObject.has("tidal_version"))
                dev.tidal_version = jsonObject.getString("tidal_version");
            else
                dev.tidal_version = "";
            if (jsonObject.has("service_version"))
                dev.service_version = jsonObject.getString("service_version");
            else
                dev.service_version = "";
            if (jsonObject.has("new_tunein_preset_and_alarm"))
                dev.new_tunein_preset_and_alarm = jsonObject.getString("new_tunein_preset_and_alarm");
            else
                dev.new_tunein_preset_and_alarm = "";
            if (jsonObject.has("new_iheart_podcast"))
                dev.new_iheart_podcast = jsonObject.getString("new_iheart_podcast");
            else
                dev.new_iheart_podcast = "";
            if (jsonObject.has("tvs_ver"))
                dev.tvs_ver = jsonObject.getString("tvs_ver");
            else
                dev.tvs_ver = "";
            if (jsonObject.has("dueros_ver"))
                dev.dueros_ver = jsonObject.getString("dueros_ver");
            else
                dev.dueros_ver = "";


            if(jsonObject.has("auth"))
            {
                dev.auth=jsonObject.getString("auth");
            }
            if(jsonObject.has("encry"))
            {
                dev.encry=jsonObject.getString("encry");
            }
            if (jsonObject.has("region")) {
                dev.region = jsonObject.getString("region");
            }

            // the names taken from the raw text win over the blanked JSON values
            if(!StringUtils.isEmpty(Devicename))
            {
                dev.DeviceName = Devicename;
            }
            if(!StringUtils.isEmpty(Groupname))
            {
                dev.GroupName = Groupname;
            }

            // These keys have no else branch, so an absent key leaves the field's initial value in
            // place.
            if(jsonObject.has("date"))
                dev.date=jsonObject.getString("date");
            if(jsonObject.has("silenceOTATime"))
                dev.silenceUpgradeTime=jsonObject.getString("silenceOTATime");
            if (jsonObject.has("DeviceSN"))
                dev.deviceSN = jsonObject.getString("DeviceSN");

            // tz falls back to 0 when missing, but tz2 has no fallback and keeps its initial 0.
            if (jsonObject.has("tz")) {
                dev.tz = jsonObject.getInt("tz");
            } else {
                dev.tz = 0;
            }
            if (jsonObject.has("tz2")) {
                dev.tz2 = jsonObject.getInt("tz2");
            }
            if (jsonObject.has("mqtt_support")) {
                dev.mqtt_support = jsonObject.getString("mqtt_support");
            }

            if (jsonObject.has("privacy_mode"))
                dev.privacy_mode = jsonObject.getInt("privacy_mode");

            if(jsonObject.has("lbc_support")){
                dev.lbc_support=jsonObject.getInt("lbc_support");
            }
            // getDouble accepts both numeric and numeric-string JSON values for TimeZone.
            if(jsonObject.has("TimeZone")){
                dev.timeZone=jsonObject.getDouble("TimeZone");
            }


            if (jsonObject.has("wmrm_version")) {
                dev.wmrm_version = jsonObject.getString("wmrm_version");
            }
            if (jsonObject.has("prompt_status")) {
                dev.prompt_status = jsonObject.getInt("prompt_status");
            }

            // Group fields are read only when the app configuration enables group info; otherwise
            // group, master_uuid and group_prefer keep their initial values even when the JSON
            // holds them.
            if(AppConfig.supportGroupInfo)
            {
                if (jsonObject.has("group")) {
                    dev.group = jsonObject.getInt("group");
                }
                if (jsonObject.has("master_uuid")) {
                    dev.master_uuid = jsonObject.getString("master_uuid");
                }
                if (jsonObject.has("group_prefer")) {
                    dev.group_prefer = jsonObject.getInt("group_prefer");
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the try block, so it also applies when parsing failed partway.
        dev.cancelClick = false;

        return dev;
    }

    // decrypts the psk with the given key and cuts the result at the first zero byte
    private static String convertPsk(String psk, String key)
    {
        // Steps: decode psk to bytes, decrypt with the uuid-derived key, cut at the first zero
        // byte, then decode the remainder again. A null decrypt result is returned as null, and
        // withJsonConvert stores it in psk.
        byte[] decryptedStr = SsidUtils.decodeToBytes(psk);
        String strDecrypt = BleLinkCipher.decrypt(new String(decryptedStr), key);
        if (strDecrypt == null) {
            return null;
        }
        byte[] byteDecrypt = strDecrypt.getBytes();
        int nSplitPos = -1;
        // Looks for the first zero byte, which ends the decrypted value; the bytes after it are
        // dropped.
        for (int i = 0; i < byteDecrypt.length; i++) {
            if (byteDecrypt[i] == 0) {
                nSplitPos = i;
                break;
            }
        }

        byte[] subPrev = byteDecrypt;
        // The cut applies only when the zero byte is past index 0; a zero at index 0 or no zero at
        // all keeps the whole array.
        if (nSplitPos > 0) {
            subPrev = Arrays.copyOfRange(byteDecrypt, 0, nSplitPos);
        }
        String pointDecrypt = new String(subPrev);
        // The trimmed text is decoded a second time with the same SsidUtils helper before it
        // becomes the returned string.
        byte[] finalString = SsidUtils.decodeToBytes(pointDecrypt);
        return new String(finalString);
    }

    /**
     * Removes the text between "DeviceName":" and the next "," for every match, leaving
     * "DeviceName":"". The lazy match runs to the first "," sequence, so an unescaped quote inside
     * the name is swallowed with it and the rest stays parseable.
     */
    private static String dealWithDeviceName(String str)
    {
        str = str.replaceAll("(?<=\"DeviceName\":\").*?(?=\",\")", "");
        return str;
    }
    /**
     * Same rule as dealWithDeviceName, applied to GroupName; if GroupName is the last key, so the
     * closing brace follows its value, nothing is removed.
     */
    private static String dealWithGroupName(String str)
    {
        str = str.replaceAll("(?<=\"GroupName\":\").*?(?=\",\")", "");
        return str;
    }

    /**
     * Returns the first match only, the raw text between the markers with any escape sequences
     * left unconverted; with no match it returns "", and withJsonConvert then keeps the value
     * parsed from JSON.
     */
    private static String getDeviceName(String str)
    {
        String deviceName = "";
        Pattern pattern = Pattern.compile("(?<=\"DeviceName\":\").*?(?=\",\")");
        Matcher matcher = pattern.matcher(str);
        // The break makes this loop an if: only the first occurrence is taken, even if the key
        // appears more than once.
        while (matcher.find())
        {
            deviceName = matcher.group();
            break;
        }
        return deviceName;
    }
    private static String getGroupName(String str)
    {
        String groupName="";
        Pattern pattern = Pattern.compile("(?<=\"GroupName\":\").*?(?=\",\")");
        Matcher matcher = pattern.matcher(str);
        while (matcher.find())
        {
            groupName = matcher.group();
            break;
        }
        return groupName;
    }

    /**
     * Only the exact string "1" counts; parsing sets VersionUpdate to "" when the key is missing,
     * which returns false.
     */
    public boolean hasNewVersion() {
        if (VersionUpdate.equals("1")) {
            return true;
        }
        return false;
    }

    /*
    *  checks firmware version by keywords
    * */
    public boolean isBuildBackup(){

        if(null == build)
            return false;

        // Case-insensitive substring test: "Backup" or "fw_BACKUP_2" return true.
        if(build.toLowerCase().contains("backup"))
            return true;

        return false;
    }

    /**
     * Writes the field directly, without setInternet's synchronization or its menu notification.
     */
    public void setInternetAccessed(int is){
        internet = is;
    }

    /**
     * Only 1 and 2 count as accessed; -1, 0 and every other value return false.
     */
    public boolean isInternetAccessed(){
        if(internet == -1)
            return false;

        if(internet == 0)
            return false;

        if(internet == 1 )
            return true;

        if(internet == 2 )
            return true;

        return false;
    }

    /**
     * Requires the feature flag in AppConfig and a non-empty alexa_ver; even then, a device that
     * reported gc4aVer returns false.
     */
    public boolean isSupportAmazonAlexa() {
        if (AppConfig.supportAlexa && !StringUtils.isEmpty(alexa_ver)) {
            return !bHasgc4aVer;
        } else {
            return false;
        }
    }

    /**
     * Prefix match on the project string; an empty or null project returns false before startsWith
     * runs.
     */
    public boolean isPureProject() {
        return !TextUtils.isEmpty(project) && project.startsWith("Pure_DiscovR") ;
    }
}
