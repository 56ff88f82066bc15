/*
 * Static helpers that drive a networked device over HTTP GET. Each method asks CommandBuilder for
 * a request string, picks a client with ApiCallbacks.forDevice or from a security-state string,
 * and sends it. The answer comes back only through a ResultCallback. Most wrappers pass the
 * caller's ResultCallback straight to the client. Others parse the body first (a DeviceProperty, a
 * Wi-Fi access-point list, a battery percentage), store the result in DeviceItem fields such as
 * devStatus or devInfoExt, and then notify one of the typed callback interfaces at the end of the
 * class. Slave variants find their master through UpnpDeviceManager by the slave's Router uuid
 * before building the command.
 */
package com.galsaza.action;

import android.text.TextUtils;

import com.galsaza.action.command.CommandBuilder;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.setup.WiFiSetupManager;
import com.galsaza.model.AccessPoint;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.HttpsClient;
import com.galsaza.utils.IotResponses.RequestConfig;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.IotResponses.SecureHttpsClient;
import com.galsaza.view.alarm.helper.AlarmTimeFormatter;

import config.AppConfig;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; every method is static and returns void, so results reach the caller only through
 * the callbacks passed in.
 */
public class DeviceActions {

	/**
	 * 若传入 slave，则通过 master 查询 slave 的状态，结果写入 slave；否则写入 master
	 */
	public static void getDevicePropertyWithSlave(final DeviceItem master, final DeviceItem slave, final PropertyCallback callback) {
		// The client always comes from the master; when a slave is given, the command names the
		// slave's IP so the master reports that slave's status.
		ApiCallbacks dc = ApiCallbacks.forDevice(master);
		StringBuffer cmd = new StringBuffer();
		if (slave != null) {
			cmd.append(CommandBuilder.getSlaveStatusCommand(master, slave.IP));
		} else {
			cmd.append(CommandBuilder.getStatusCommand(master));
		}
		// Unlike getDeviceProperty, this path uses sendGetWithOptions with the default
		// RequestConfig and also runs the base-class callback hooks.
		dc.sendGetWithOptions(RequestConfig.getDefault(), cmd.toString(), new ResultCallback() {
			@Override
			public void onFailure(Exception error) {
				super.onFailure(error);
				if (callback != null) {
					callback.onFailure(error);
				}
			}

			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				// A missing response is turned into a call to this callback's own onFailure, so
				// transport errors and bad content reach the caller by the same route.
				if (obj == null) {
					onFailure(new Exception("err"));
					return;
				}
				HttpResponse rsp = (HttpResponse) obj;
				if (rsp == null) {
					onFailure(new Exception("err"));
					return;
				}
				try {
					// If parsing throws, the catch below reports failure and leaves devStatus
					// unchanged; on success the parsed property replaces the slave's devStatus
					// when a slave was passed, otherwise the master's.
					DeviceProperty deviceProperty = DeviceProperty.withJsonConvert(rsp.body);
					if (slave != null) {
						slave.devStatus = deviceProperty;
					} else if (master != null) {
						master.devStatus = deviceProperty;
					}
					if (callback != null) {
						// The caller gets the raw body as well as the parsed property, so it can
						// read fields DeviceProperty does not map.
						callback.onSuccess(rsp.body, deviceProperty);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(e);
				}
			}
		});
	}

	public static void startCheckUpdate(DeviceItem deviceInfo) {

		// Fire-and-forget: the outcome is only logged, and the caller gets no signal of success or
		// failure.
		ApiCallbacks.forDevice(deviceInfo).sendGet(CommandBuilder.checkUpdateCommand(deviceInfo), new ResultCallback() {

			@Override
			public void onSuccess(Object obj) {
				AppLogger.info("APP-UI", "startCheckUpdate success");

			}

			@Override
			public void onFailure(Exception exception) {
				if (exception != null) {
					AppLogger.info("APP-UI",
							"startCheckUpdate failed: " + exception.getLocalizedMessage());
				}

			}
		});
	}

	public static void playPreset(DeviceItem deviceInfo, int i) {
		// The preset number i is handed unchanged to CommandBuilder; as with startCheckUpdate, the
		// result is only logged.
		ApiCallbacks.forDevice(deviceInfo).sendGet(CommandBuilder.playPresetCommand(deviceInfo, i), new ResultCallback() {

			@Override
			public void onSuccess(Object obj) {
				AppLogger.info("APP-UI", "start play Preset success");

			}

			@Override
			public void onFailure(Exception exception) {
				if (exception != null) {
					AppLogger.info("APP-UI",
							"start play Preset failed: " + exception.getMessage());
				}

			}
		});

	}
	public static  void getDeviceProperty(final DeviceItem deviceItem, PropertyCallback callback) {
		// Same parse-and-store flow as getDevicePropertyWithSlave without a slave, but sent with
		// plain sendGet and the default options of the client.
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.getStatusCommand(deviceItem), new ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				if (obj == null) {
					onFailure(new Exception("err"));
					return;
				}
				HttpResponse rsp = (HttpResponse) obj;
				if (rsp == null) {
					onFailure(new Exception("error"));
					return;
				}
				try {
					DeviceProperty deviceProperty = DeviceProperty.withJsonConvert(rsp.body);
					// The parsed status is cached on the item before the callback runs, so code
					// reading deviceItem.devStatus inside onSuccess already sees the new value.
					if (deviceItem != null) {
						deviceItem.devStatus = deviceProperty;
					}
					if (callback != null) {
						callback.onSuccess(rsp.body, deviceProperty);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(e);
				}

			}
			@Override
			public void onFailure(Exception error) {

				// Both transport failures and parse failures from onSuccess end here and reach the
				// caller.
				if (callback != null) {
					callback.onFailure(error);
				}

			}
		});
	}

	public static void getPropertyByAddress(final String ip, boolean isHttps, final PropertyCallback callback) {
		// No DeviceItem is involved, so the client is chosen from the flag alone and the parsed
		// property is stored nowhere; only the callback sees it.
		ApiCallbacks d = isHttps ? HttpsClient.getInstance() : HttpClient.getInstance();
		d.sendGet(CommandBuilder.getStatusByIpCommand(ip, isHttps), new ResultCallback() {

			@Override
			public void onSuccess(Object obj) {
				if (obj == null) {
					onFailure(new Exception("err"));
					return;
				}
				HttpResponse rsp = (HttpResponse) obj;
				if (rsp == null) {
					onFailure(new Exception("err"));
					return;
				}
				try {
					DeviceProperty deviceProperty = DeviceProperty.withJsonConvert(rsp.body);
					if (callback != null) {
						callback.onSuccess(rsp.body, deviceProperty);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(e);
				}

			}
			@Override
			public void onFailure(Exception error) {

				// Failures are logged before being forwarded, including parse errors raised in
				// onSuccess.
				AppLogger.debug("APP-UI","DeviceProperty==>failure==>"+ error.getMessage());
				if (callback != null) {
					callback.onFailure(error);
				}

			}
		});
	}
	/**
	 * 根据ip 获取 devicestatus信息
	 */
	public static void getStatusExByIp(final String ip, String state, final PropertyCallback callback) {
		// An empty or null ip returns at once, and the callback is not invoked in that case.
		if (TextUtils.isEmpty(ip)) {
			return;
		}
		ApiCallbacks apiCallback;
		// State mapping, compared case-insensitively: "https 3.0" or "https 2.0" selects
		// SecureHttpsClient, "https" selects HttpsClient, and any other value, including null,
		// selects HttpClient. The literal is the receiver, so a null state does not throw.
		if ("https 3.0".equalsIgnoreCase(state) || "https 2.0".equalsIgnoreCase(state)) {
			apiCallback = SecureHttpsClient.getInstance();
		} else if ("https".equalsIgnoreCase(state)) {
			apiCallback = HttpsClient.getInstance();
		} else {
			apiCallback = HttpClient.getInstance();
		}
		// The https flag passed to the command builder is false only when state equals "http" in
		// any case, and true for every other value.
		apiCallback.sendGet(CommandBuilder.getStatusByIpCommand(ip, !"http".equalsIgnoreCase(state)), new ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				if (obj == null) {
					onFailure(new Exception("err"));
					return;
				}
				HttpResponse rsp = (HttpResponse) obj;
				if (rsp == null) {
					onFailure(new Exception("err"));
					return;
				}
				// The full body is logged before parsing, so a later parse failure can be matched
				// against what the device actually sent.
				AppLogger.debug("APP-UI","getStatusExByIp onSuccess result: " + rsp.body);
				try {
					DeviceProperty deviceProperty = DeviceProperty.withJsonConvert(rsp.body);
					if (callback != null) {
						callback.onSuccess(rsp.body, deviceProperty);

					}

				} catch (Exception e) {
					e.printStackTrace();
					onFailure(e);
				}

			}

			@Override
			public void onFailure(Exception error) {
				AppLogger.debug("APP-UI","DeviceProperty==>failure==>" + error.getMessage());

				if (callback != null) {
					callback.onFailure(error);
				}

			}
		});
	}

	public static void getDebugInfo(final String ip, String state, final DeviceQueryAction.QueryCallback callback) {

		// The start is logged before the ip check, so an empty ip still leaves this log line.
		AppLogger.info("APP-UI",ip + " getDebugInfo start ...");
		if (TextUtils.isEmpty(ip)) {
			return;
		}
		ApiCallbacks apiCallback;
		// Same client selection rules as getStatusExByIp.
		if ("https 3.0".equalsIgnoreCase(state) || "https 2.0".equalsIgnoreCase(state)) {
			apiCallback = SecureHttpsClient.getInstance();
		} else if ("https".equalsIgnoreCase(state)) {
			apiCallback = HttpsClient.getInstance();
		} else {
			apiCallback = HttpClient.getInstance();
		}
		apiCallback.sendGetWithOptions(RequestConfig.getDefault(), CommandBuilder.getDebugInfoCommand(ip, !"http".equalsIgnoreCase(state)), new ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				if (obj == null) {
					onFailure(new Exception("err"));
					return;
				}
				HttpResponse rsp = (HttpResponse) obj;
				if (rsp == null) {
					onFailure(new Exception("err"));
					return;
				}
				// The body is only written to the log, tagged with the ip and the security state
				// used.
				AppLogger.info("APP-UI",ip + " Security(" + state + ") getDebugInfo onSuccess: " + rsp.body);

			}

			@Override
			public void onFailure(Exception error) {
				super.onFailure(error);
				AppLogger.info("APP-UI",ip + " Security(" + state + ") getDebugInfo onFailure: " + error.getMessage());

			}
		});
	}

	public static void requestInfo(DeviceItem deviceItem, ResultCallback callback) {
		// The caller's callback is handed straight to the client, so the raw response object and
		// any failure arrive unprocessed; the short wrappers below follow the same pattern with
		// different builders.
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.infoCommand(deviceItem), callback);
	}

	public static void requestInfoWithParam(DeviceItem deviceItem, String param, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.infoWithParamCommand(deviceItem, param), callback);
	}

	public static void requestStatusUpdate(DeviceItem deviceItem, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.statusUpdateCommand(deviceItem), callback);
	}

	public static void getWifiList(final DeviceItem deviceItem, final WifiListCallback callback) {
		// When the config flag is set the handshake is sent first; its result is not checked
		// before the scan request goes out.
		if (true == AppConfig.sendHandshakeBeforeScan) {
			WiFiSetupManager.getInstance().sendHandshakeCode(deviceItem);
		}
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.wifiListCommand(deviceItem), new ResultCallback() {

			@Override
			public void onSuccess(Object obj) {

				if (obj == null) {
					onFailure(new Exception("err"));
					return;
				}
				HttpResponse rsp = (HttpResponse) obj;
				if (rsp == null) {
					onFailure(new Exception("err"));
					return;
				}

				// A null body becomes an empty string so the lastIndexOf calls below work; an
				// empty string then fails to parse and yields an empty list.
				String str = rsp.body;
				if (str == null) {
					str = "";
				}

				// 响应可能被截断，解析失败时截到最后一个完整的条目并补全结尾
				boolean isFixJson = false;
				// This first parse only tests whether the body is valid JSON; the parsed object is
				// discarded.
				try {
					JSONObject json = new JSONObject(str);

				} catch (Exception ex) {
					ex.printStackTrace();
					isFixJson = true;
				}

				// Repair cuts after the last "}," and closes the array and object. Example:
				// {"aplist":[{"ssid":"a"},{"ssid":"b becomes {"aplist":[{"ssid":"a"}]}. If no "},"
				// occurs, the string is left as is and the second parse fails.
				if (isFixJson && str.lastIndexOf("},") != -1) {
					str = str.substring(0, str.lastIndexOf("},") + 1) + "]}";
				}
				List<AccessPoint> listAP = new ArrayList<AccessPoint>();
				try {
					JSONObject json = new JSONObject(str);
					JSONArray arr = json.getJSONArray("aplist");

					// Each entry is parsed inside its own try, so one malformed entry is dropped
					// while the rest are kept; keys that are absent leave the AccessPoint field at
					// its default.
					for (int i = 0; i < arr.length(); i++) {
						try {
							JSONObject jOjb = arr.getJSONObject(i);
							AccessPoint ap = new AccessPoint();
							if (jOjb.has("auth"))
								ap.auth = jOjb.getString("auth");
							if (jOjb.has("bssid"))
								ap.bssid = jOjb.getString("bssid");
							if (jOjb.has("channel"))
								ap.channel = jOjb.getInt("channel");
							if (jOjb.has("encry"))
								ap.encry = jOjb.getString("encry");
							if (jOjb.has("rssi"))
								ap.rssi = jOjb.getInt("rssi");
							if (jOjb.has("ssid"))
								ap.ssid = jOjb.getString("ssid");
							if (jOjb.has("extch"))
								ap.extch = jOjb.getInt("extch");
							listAP.add(ap);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex) {
					// A body without an "aplist" array lands here and produces an empty list, yet
					// onSuccess is still called below.
					ex.printStackTrace();
				}

				if (callback != null) {
					// The callback receives the possibly repaired string, not the original body,
					// together with whatever entries parsed.
					callback.onSuccess(str, listAP);
				}

			}

			@Override
			public void onFailure(Exception error) {
				if (callback != null) {
					callback.onFailure(error);
				}
			}
		});
	}

	public static void requestWithParam(DeviceItem deviceItem, String param, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.paramCommand(deviceItem, param), callback);
	}

	public static void setWithParam(DeviceItem deviceItem, String param, ResultCallback callback) {
		int val;
		// param must be non-null; the flag passed to the builder is 1 for a non-empty param and 0
		// for an empty one.
		if (param.length() > 0) {
			val = 1;
		} else {
			val = 0;
		}
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.setParamCommand(deviceItem, val, param), callback);
	}

	public static void switchMode(final DeviceItem pItem, String sMode) {
		// A null item returns silently with nothing logged or sent.
		if (null == pItem) {
			return;
		}

		String url = CommandBuilder.switchModeCommand(pItem, sMode);
		// The full request URL is logged so the mode string actually sent can be checked.
		AppLogger.info("APP-UI", "switchMode url:" + url);

		ApiCallbacks.forDevice(pItem).sendGet(url, new ResultCallback() {

			@Override
			public void onSuccess(Object obj) {
				AppLogger.info("APP-UI", "switchMode success");

			}

			@Override
			public void onFailure(Exception exception) {
				if (exception != null) {
					AppLogger.info("APP-UI", "switchMode failed: " + exception.getLocalizedMessage());
				}

			}
		});
	}

	public static void requestByName(DeviceItem deviceItem, String name, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.nameCommand(deviceItem, name), callback);
	}

	public static void requestByMode(DeviceItem item, String mode, ResultCallback callback) {
		ApiCallbacks.forDevice(item).sendGet(CommandBuilder.modeCommand(item, mode), callback);

	}

	public static void shutDown(final DeviceItem deviceItem, int uinxTime, final StringCallback callback) {
		// A time of 0 is sent to the builder as -1; every other value is passed through unchanged.
		if (uinxTime == 0) {
			uinxTime = -1;
		}
		// A null item is reported through the callback with an exception, and no request is made.
		if (deviceItem == null) {
			if (callback != null) {
				callback.onFailure(new Exception("shut down device null exception"));
			}
			return;
		}

		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.shutdownCommand(deviceItem, uinxTime), new ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				if (obj == null) {
					onFailure(new Exception("err"));
					return;
				}
				HttpResponse rsp = (HttpResponse) obj;
				if (rsp == null) {
					onFailure(new Exception("err"));
					return;
				}
				if (callback != null) {
					// The body is forwarded raw; no parsing or state change happens here.
					callback.onSuccess(rsp.body);
				}

			}

			@Override
			public void onFailure(Exception error) {
				if (callback != null) {
					callback.onFailure(error);
				}
			}
		});
	}

	/**
	 * 具体返回值请参考api
	 */
	public static void getDeviceInfo(DeviceItem deviceItem, final StringCallback callback) {
		// Like shutDown, the callback gets the raw body and no DeviceItem field is updated.
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.deviceInfoCommand(deviceItem), new ResultCallback() {

			@Override
			public void onSuccess(Object obj) {
				if (obj == null) {
					onFailure(new Exception("err"));
					return;
				}
				HttpResponse rsp = (HttpResponse) obj;
				if (rsp == null) {
					onFailure(new Exception("err"));
					return;
				}
				if (callback != null) {
					callback.onSuccess(rsp.body);
				}

			}

			@Override
			public void onFailure(Exception error) {
				if (callback != null) {
					callback.onFailure(error);
				}

			}
		});
	}

	public static void requestByOption(DeviceItem deviceItem, String option, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.optionCommand(deviceItem, option), callback);
	}

	public static void requestByCommand(DeviceItem deviceItem, String command, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.nameCommand(deviceItem, command), callback);
	}

	public static void requestByKey(DeviceItem deviceItem, String key, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.keyCommand(deviceItem, key), callback);
	}

	public static void requestSimple(DeviceItem deviceItem, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.simpleCommand(deviceItem), callback);
	}

	public static void setTimezoneSync(DeviceItem deviceItem, ResultCallback callback) {
		ApiCallbacks dc = ApiCallbacks.forDevice(deviceItem);
		String cmd = CommandBuilder.timezoneSyncCommand(deviceItem);

		// pendSlave must be non-null. For a slave, the master is looked up by the slave's Router
		// uuid; if it is not found, the method returns without sending and without calling back.
		if (deviceItem.pendSlave.equals("slave")) {
			DeviceItem devEx = null;
			devEx = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceItem.Router);
			if (null == devEx) {
				return;
			}

			// The request still goes through the slave's own client (dc), but the command carries
			// the master's IP.
			cmd = CommandBuilder.slaveTimezoneSyncCommand(deviceItem, devEx.IP);
		}
		dc.sendGet(cmd, callback);
	}

	public static void requestByIndex(DeviceItem deviceItem, int index, ResultCallback callback) {
		ApiCallbacks dc = ApiCallbacks.forDevice(deviceItem);
		String cmd = CommandBuilder.indexCommand(deviceItem, index);

		// Same slave handling as setTimezoneSync: the master is found through Router, and a
		// missing master means no request and no callback.
		if (deviceItem.pendSlave.equals("slave")) {
			DeviceItem devEx = null;
			devEx = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceItem.Router);
			if (null == devEx) {
				return;
			}

			cmd = CommandBuilder.slaveIndexCommand(deviceItem, devEx.IP, index);
		}
		dc.sendGet(cmd, callback);
	}

	/**
	 * 查询固件升级服务器，若仍为旧地址则替换为新地址
	 */
	public static void checkUpdateServer(final DeviceItem deviceItem) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.getUpdateServerCommand(deviceItem), new ResultCallback() {

			@Override
			public void onSuccess(Object obj) {
				// Every failure or empty answer on this path is ignored silently, since this is a
				// background check with no caller to notify.
				if (obj == null) {
					return;
				}
				HttpResponse rsp = (HttpResponse) obj;
				if (rsp == null) {
					return;
				}
				if (TextUtils.isEmpty(rsp.body)) {
					return;
				}
				AppLogger.verbose("FIRMWARE-UPDATE","DeviceSettingAction:getUpdateServer:onSuccess:response=" + rsp.body);
				String type = "fwupdate.old-host.example:8020";
				// The match is case-insensitive. Pattern.quote makes the dots literal, and "(?i)"
				// lets replaceAll match any casing, so each occurrence is rewritten inside the
				// full body, which is then sent back as the new server value.
				if (rsp.body.toLowerCase().contains(type.toLowerCase())) {
					String str = rsp.body.replaceAll("(?i)" + Pattern.quote(type), "fwupdate.new-host.example:8020");
					setUpdateServer(deviceItem, str);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				AppLogger.error("FIRMWARE-UPDATE","DeviceSettingAction:getUpdateServer:onFailure:error=" + exception);
			}
		});
	}

	private static void setUpdateServer(DeviceItem deviceItem, String url) {
		// Only logs the outcome; nothing is reported back to checkUpdateServer's caller.
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.setUpdateServerCommand(deviceItem, url), new ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				if (obj == null) {
					return;
				}
				HttpResponse rsp = (HttpResponse) obj;
				if (rsp == null) {
					return;
				}
				AppLogger.verbose("FIRMWARE-UPDATE","DeviceSettingAction:SetUpdateServer:onSuccess:response=" + rsp.body);
			}

			@Override
			public void onFailure(Exception error) {
				AppLogger.error("FIRMWARE-UPDATE","DeviceSettingAction:SetUpdateServer:onFailure:error=" + error);
			}
		});
	}

	public static void setTimezone(DeviceItem deviceInfo) {
		// If the device has not reported a time zone, only a plain offset without daylight saving
		// is sent; otherwise the extended command with zone ID and DST flag is used.
		if (deviceInfo.devStatus == null || deviceInfo.devStatus.timeZone == null) {
			setTimeOffset(deviceInfo, AlarmTimeFormatter.getTimeZoneOffset(false), false);
		} else {
			sendTimezone(deviceInfo);
		}
	}

	public static void sendTimezone(DeviceItem deviceInfo) {
		TimeZone tz = TimeZone.getDefault();
		// The total sent is raw offset plus the DST offset, both in hours, taken from the phone's
		// default time zone.
		float timeOffset = tz.getRawOffset() / AlarmTimeFormatter.MILLIS_PER_HOUR;
		float savingOffset = AlarmTimeFormatter.getDstOffset();
		float timeTotal = timeOffset + savingOffset;
		ApiCallbacks dc = ApiCallbacks.forDevice(deviceInfo);
		// The ".#" pattern keeps at most one decimal and drops a trailing zero: 5.5 gives "5.5",
		// 8.0 gives "8", and 0.5 gives ".5" with no leading digit.
		DecimalFormat df = new DecimalFormat(".#");
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		// Forcing '.' as separator keeps the value from being written as "5,5" on locales that use
		// a comma.
		ds.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(ds);
		String savingCons = "1";
		// The DST flag is "1" whenever getDstOffset is non-zero, and "0" only when it is exactly
		// zero.
		if (savingOffset == 0) {
			savingCons = "0";
		}
		String cmd = CommandBuilder.setTimezoneExCommand(deviceInfo, df.format(timeTotal), savingCons, tz.getID());
		AppLogger.verbose("EZLINK","setTimezoneEx------" + cmd);
		// No callback is given, so the response and any failure are ignored.
		dc.sendGet(cmd, null);
	}

	public static void setTimeOffset(final DeviceItem deviceItem, float timezone, boolean contains) {
		ApiCallbacks dc = ApiCallbacks.forDevice(deviceItem);
		String cmd = CommandBuilder.setTimezoneCommand(deviceItem, timezone);
		if (contains) {
			// When contains is true, ":0" is appended to the built command; the request is
			// fire-and-forget like sendTimezone.
			cmd += ":0";
		}
		dc.sendGet(cmd, null);
	}

	public static void requestByText(DeviceItem deviceItem, final String text, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.textCommand(deviceItem, text), callback);
	}

	public static void requestPlain(DeviceItem deviceItem, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.plainCommand(deviceItem), callback);
	}

	public static void requestByCount(DeviceItem deviceItem, int i, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.countCommand(deviceItem, i), callback);
	}

	public static void requestByNumber(DeviceItem deviceItem, int number, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.numberCommand(deviceItem, number), callback);
	}

	public static void requestByFlag(DeviceItem deviceItem, boolean flag, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.flagCommand(deviceItem, flag), callback);
	}

	public static void requestByTarget(DeviceItem deviceItem, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.targetCommand(deviceItem), callback);
	}

	public static void requestLog(DeviceItem deviceItem, ResultCallback callback) {
		// Unlike the other short wrappers, this one sends through sendGetWithOptions with the
		// default RequestConfig.
		ApiCallbacks.forDevice(deviceItem).sendGetWithOptions(RequestConfig.getDefault(), CommandBuilder.logCommand(deviceItem), callback);
	}

	public static void requestByValue(DeviceItem deviceItem, String valueRaw, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.valueCommand(deviceItem, valueRaw), callback);
	}

	public static void requestByAddress(DeviceItem deviceItem, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.addressCommand(deviceItem), callback);
	}

	public static void setSilenceUpdateTime(DeviceItem deviceItem, String valueHex, ResultCallback callback) {
		ApiCallbacks dc = ApiCallbacks.forDevice(deviceItem);
		String cmd = CommandBuilder.silenceUpdateTimeCommand(deviceItem, valueHex);
		// The full command is logged before sending so the hex value actually used can be checked.
		AppLogger.verbose("UPnP","DeviceSettingAction:setMvRemoteSilenceUpdateTime: " + cmd);
		dc.sendGet(cmd, callback);
	}

	public static void queryBattery(String deviceUUid) {
		// The item is looked up by uuid; if it is unknown, no request is made.
		DeviceItem item = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceUUid);
		if (item == null) {
			return;
		}
		ApiCallbacks.forDevice(item).sendGet(CommandBuilder.batteryCommand(item), new ResultCallback() {

			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				if (obj == null) {
					return;
				}
				// Anything other than an HttpResponse is ignored, so no cast can fail here.
				if (!(obj instanceof HttpResponse)) {
					return;
				}
				HttpResponse rsp = (HttpResponse) obj;
				String source = rsp.body;
				// 响应中形如 "capacity: 80%"
				int beginIndex = source.indexOf("capacity:");
				if (beginIndex < 0) {
					return;
				}
				source = source.substring(beginIndex);
				source = source.replace("capacity:", "");
				source = source.replace("%", "");
				source = source.trim();
				try {
					Integer percent = Integer.valueOf(source);
					// The percentage is stored only when the item already has a devInfoExt;
					// nothing else is notified.
					if (item.devInfoExt != null) {
						item.devInfoExt.setBatteryPercent(percent);
					}
				} catch (Exception e) {
					return;
				}
			}

			@Override
			public void onFailure(Exception error) {
				super.onFailure(error);
			}
		});
	}

	public static void requestByToggle(boolean bEnable, DeviceItem deviceItem, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.toggleCommand(bEnable, deviceItem), callback);
	}

	public static void requestRaw(DeviceItem deviceItem, String cmd, ResultCallback callback) {
		// The command string is sent exactly as given, with no CommandBuilder step.
		ApiCallbacks.forDevice(deviceItem).sendGet(cmd, callback);
	}

	public static void requestByLabel(DeviceItem deviceItem, final String valueRaw, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.labelCommand(deviceItem, valueRaw), callback);
	}

	/**
	 * Reads the device's EQ preset; the response body is the preset's number.
	 */
	public static void getEqMode(DeviceItem deviceItem, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.getEqCommand(deviceItem), callback);
	}

	/**
	 * Loads the EQ preset with the given id on the device.
	 */
	public static void setEqMode(DeviceItem deviceItem, String presetId, ResultCallback callback) {
		ApiCallbacks.forDevice(deviceItem).sendGet(CommandBuilder.setEqCommand(deviceItem, presetId), callback);
	}

	public interface WifiListCallback {
		/**
		 * json is the string that was parsed, which may be the repaired form rather than the
		 * device's original body.
		 */
		public void onSuccess(String json, List<AccessPoint> aplist);

		public void onFailure(Throwable error);
	}

	public interface StringCallback {
		/**
		 * Used by shutDown and getDeviceInfo, which both pass the unparsed response body.
		 */
		public void onSuccess(String responseBody);

		public void onFailure(Throwable error);
	}

	public interface PropertyCallback {
		/**
		 * Used by the status getters; onSuccess receives the raw body together with its parsed
		 * DeviceProperty.
		 */
		public void onSuccess(String responseBody, DeviceProperty property);

		public void onFailure(Throwable error);
	}
}
