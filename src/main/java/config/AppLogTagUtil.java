/*
 * Names the log tags used across the app and builds the list of tags to collect. The list holds
 * the fixed app tags, a few literal module tags, the iperf tag when that log is enabled, and then
 * whatever LogTags supplies.
 */
package config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppLogTagUtil implements Serializable
{
	//App general
	public static final String LogTag = "MUZO-UI";

	public static final String XIAODUZHIJIA_TAG = "XIAODUZHIJIA_LINK";

	public static final String ALEXA_TAG = "AMAZON-ALEXA";
	public static final String Dueros_TAG = "DUEROS_TAG";
	public static final String TVS_TAG = "TVS_TAG";

	public static final String DIRECT_TAG = "DIRECT-LINK";
	public static final String EZLink_TAG = "EZLINK";

	//discovery
	public static final String UPNPSearch_TAG = "UPNP-SEARCH";
	public static final String IPScan_Tag = "IPSCAN";

	//setting、Firmware、device operation etc.
	public static final String Firmware_TAG = "FIRMWARE-UPDATE";
	public static final String BLE_TAG = "BLE-SETUP";
	public static final String NSDService_TAG = "NSD-SERVICE";
	public static final String AWSService_TAG = "AWS-TAG";
	public static final String DEVICE_TAG = "DEVICE-OPRATION";
	public static final String BT_TAG = "BLUETOOTH";
	public static final String FEEDBACK = "Feedback";
	public static final String IOT_SERVICE = "IOT_SERVICE";

	public static final String BONJOUR_TAG = "BonjourSDK";

	public static final String LP_BLE_TAG = "LPBLEServiceManager";

	public static final String JNI_IPERF_TAG = "IPERF_LOG";
	public static final String MRM_TAG = "ZentaliaMRM";


	public static List<String> getTagsList(){
		// A new list is built on each call, so a caller's changes do not affect other callers.
		List<String> tags = new ArrayList<>();

		tags.add(LogTag);

		tags.add(ALEXA_TAG);
		tags.add(Dueros_TAG);

		tags.add(DIRECT_TAG);
		tags.add(EZLink_TAG);

		tags.add(UPNPSearch_TAG);
		tags.add(IPScan_Tag);

		tags.add(Firmware_TAG);
		tags.add(BLE_TAG);
		tags.add(NSDService_TAG);
		tags.add(AWSService_TAG);
		tags.add(DEVICE_TAG);
		tags.add(BT_TAG);
		tags.add(XIAODUZHIJIA_TAG);
		tags.add(TVS_TAG);
		tags.add(FEEDBACK);

		tags.add(IOT_SERVICE);
		tags.add(BONJOUR_TAG);

		tags.add(LP_BLE_TAG);
		tags.add("ZentaliaLogRecord");
		tags.add("LPMSTidal");
		tags.add("LPMSTidalUI");
		tags.add("UartPresenter");

		// The same text as MRM_TAG.
		tags.add("ZentaliaMRM");
		// Add JNI_IPERF_TAG optional:
		if (AppConfig.iperfLogEnabled) {
			tags.add(JNI_IPERF_TAG);
		}

		// The LogTags entries follow the fixed tags, and the list is not de-duplicated.
		tags.addAll(LogTags.getLogTags());
		return tags;
	}
}
