/*
 * Supplies per-model update timings in milliseconds from a JSON table written into the code, and
 * expected firmware and MCU versions from a properties asset. parseTimeouts looks up the Firmware
 * entry by fwtype and the MCU entry by mcutype, copying each entry's Download, Write and Reboot
 * values. loadFromAssets fills only the two version strings. Neither factory throws to its caller:
 * errors are printed and a partly filled config is returned.
 */
package com.zentalia.ota.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareConfig {

	public String firmwareVersion = "";
	public String mcuVersion = "";

	// all in ms
	public long fwDownloadTime = 0;
	public long fwWriteTime = 0;
	public long fwRebootTime = 0;
	
	public long mcuDownloadTime = 0;
	public long mcuWriteTime = 0;
	public long mcuRebootTime = 0;
	
	/**
	 * Fields for a type not in the table stay 0. An unknown mcutype makes getJSONObject throw, and
	 * the catch then returns whatever firmware values were already copied. For example, ("A98",
	 * "X") gives fwWriteTime 49000 and all MCU fields 0.
	 */
	public static FirmwareConfig parseTimeouts(String fwtype, String mcutype) {
		FirmwareConfig config = new FirmwareConfig();
		try {
			JSONObject jobj = new JSONObject("{\n" + 
					"    \"Firmware\":{\n" + 
					"        \"A98\":{\n" + 
					"            \"Write\":49000,\n" + 
					"            \"Download\":125000,\n" + 
					"            \"Reboot\":57000\n" + 
					"        },\n" + 
					"        \"A118\":{\n" + 
					"            \"Write\":90000,\n" + 
					"            \"Download\":124000,\n" + 
					"            \"Reboot\":60000\n" + 
					"        }\n" + 
					"    },\n" + 
					"    \"MCU\":{\n" + 
					"        \"MCUA\":{\n" + 
					"            \"Write\":356000,\n" + 
					"            \"Download\":51000,\n" + 
					"            \"Reboot\":120000\n" + 
					"        },\n" + 
					"        \"MCUB\":{\n" + 
					"            \"Write\":52000,\n" + 
					"            \"Download\":12000,\n" + 
					"            \"Reboot\":60000\n" + 
					"        }\n" + 
					"    }\n" + 
					"}");
			if (jobj.getJSONObject("Firmware") != null) {
				JSONObject fw = jobj.getJSONObject("Firmware");
				// optJSONObject returns null for an unknown fwtype, so the fw fields stay 0
				// and the MCU lookup below still runs.
				if (fw.optJSONObject(fwtype) != null) {
					JSONObject fwTypeTimeouts = fw.getJSONObject(fwtype);
					config.fwDownloadTime = fwTypeTimeouts.getLong("Download");
					config.fwWriteTime = fwTypeTimeouts.getLong("Write");
					config.fwRebootTime = fwTypeTimeouts.getLong("Reboot");
				}
			}
			
			if (jobj.getJSONObject("MCU") != null) {
				JSONObject fw = jobj.getJSONObject("MCU");
				if (fw.getJSONObject(mcutype) != null ) {
					JSONObject fwTypeTimeouts = fw.getJSONObject(mcutype);
					config.mcuDownloadTime = fwTypeTimeouts.getLong("Download");
					config.mcuWriteTime = fwTypeTimeouts.getLong("Write");
					config.mcuRebootTime = fwTypeTimeouts.getLong("Reboot");
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return config;
	}
	
	
	/**
	 * A null context returns the empty-string defaults. A key missing from the file sets its field
	 * to null, because getProperty returns null for absent keys.
	 */
	public static FirmwareConfig loadFromAssets(Context context) {
		
		FirmwareConfig config = new FirmwareConfig();
		if (context == null) {
			return config;
		}
		
		try {
			InputStream is = context.getAssets().open("ota_configuration.properties");
			Properties properties = new Properties();
			properties.load(is);
			config.firmwareVersion = properties.getProperty("FW");
			config.mcuVersion = properties.getProperty("MCU");
			is.close();

		} catch (IOException e) {
			// A failure to open or load the asset happens before any assignment, so both versions
			// stay empty strings.
			e.printStackTrace();
		}
		
		return config;
	}

}
