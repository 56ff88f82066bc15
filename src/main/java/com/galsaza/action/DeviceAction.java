package com.galsaza.action;

import android.net.Uri;

import com.galsaza.action.command.CommandBuilder;
import com.galsaza.action.log.AppLogger;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Multiroom requests that a master speaker carries out for its group: the slave list, the
 * master's Wi-Fi key for a joining speaker, removing, hiding and showing a slave, and a slave's
 * volume, channel and name. Each goes to the master as one "multiroom:" command.
 */
public class DeviceAction {

    private static final String TAG = "DEVICE-OPRATION";

    /** The slaves of a master, as the master lists them. */
    public interface DeviceListCallback {
        void onList(List<DeviceItem> list);

        void onError(Throwable error);
    }

    /** The master's Wi-Fi key, with the whole answer it came in. */
    public interface PskCallback {
        void onPskReceived(String psk, String json);

        void onError(Throwable error);
    }

    /** The outcome of a command whose answer holds nothing more. */
    public interface OperationCallback {
        void onSuccess(String responseBody);

        void onFailure(Throwable error);
    }

    private static void send(DeviceItem device, String command, ResultCallback callback) {
        ApiCallbacks.forDevice(device).sendGet(CommandBuilder.buildCommandUrl(device, command), callback);
    }

    private static void send(DeviceItem master, final String command, final OperationCallback callback) {
        send(master, command, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                AppLogger.log(TAG, "DeviceAction " + command + " success");
                if (callback != null) {
                    callback.onSuccess(obj instanceof HttpResponse ? ((HttpResponse) obj).body : null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                AppLogger.log(TAG, "DeviceAction " + command + " failed: " + e);
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Asks the master for its slave list. The list is empty when the master has no slaves or
     * answers with something unreadable; when it does not answer, the callback hears the error.
     */
    public static void fetchSlaveList(DeviceItem master, final DeviceListCallback callback) {
        send(master, "multiroom:getSlaveList", new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                List<DeviceItem> list = new ArrayList<>();
                try {
                    String body = obj instanceof HttpResponse ? ((HttpResponse) obj).body : null;
                    JSONObject json = new JSONObject(body == null ? "{}" : body);
                    if (json.optInt("slaves", 0) > 0) {
                        JSONArray slaves = json.getJSONArray("slave_list");
                        for (int i = 0; i < slaves.length(); i++) {
                            DeviceItem slave = DeviceItem.withJsonConvert(slaves.getJSONObject(i));
                            if (slave != null) {
                                list.add(slave);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.log(TAG, "fetchSlaveList parse failed: " + e);
                }
                if (callback != null) {
                    callback.onList(list);
                }
            }

            @Override
            public void onFailure(Exception e) {
                AppLogger.log(TAG, "fetchSlaveList failed: " + e);
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Asks the master for the key of its Wi-Fi network, which a joining speaker needs. The answer
     * is JSON with a "psk" entry; an answer that is not JSON is the key itself.
     */
    public static void fetchPsk(DeviceItem master, final PskCallback callback) {
        send(master, "getWlanPassword", new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                String body = obj instanceof HttpResponse ? ((HttpResponse) obj).body : null;
                if (body == null) {
                    onFailure(new Exception("empty psk response"));
                    return;
                }
                String psk = body.trim();
                try {
                    psk = new JSONObject(body).optString("psk", "");
                } catch (Exception e) {
                    // not JSON: the body is the key
                }
                if (callback != null) {
                    callback.onPskReceived(psk, body);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /** Makes the master drop the slave at slaveIp from its group. */
    public static void removeSlave(DeviceItem master, String slaveIp, OperationCallback callback) {
        send(master, "multiroom:SlaveKickout:" + slaveIp, callback);
    }

    /** Hides the slave at slaveIp in the master's group; the slave then reports "mask". */
    public static void bindMaster(DeviceItem master, String slaveIp, OperationCallback callback) {
        send(master, "multiroom:SlaveMask:" + slaveIp, callback);
    }

    /** Shows the hidden slave at slaveIp again; the slave then reports "unmask". */
    public static void setMasterIp(DeviceItem master, String slaveIp, OperationCallback callback) {
        send(master, "multiroom:SlaveUnMask:" + slaveIp, callback);
    }

    /** Sets a slave's volume (0-100) through its master. */
    public static void setSlaveVolume(DeviceItem master, DeviceItem slave, int volume) {
        send(master, "multiroom:SlaveVolume:" + slave.IP + ":" + volume, (OperationCallback) null);
    }

    /** Sets which channel a slave plays: 0 stereo, 1 left, 2 right. */
    public static void setSlaveChannel(DeviceItem master, DeviceItem slave, int channel) {
        send(master, "multiroom:SlaveChannel:" + slave.IP + ":" + channel, (OperationCallback) null);
    }

    /** Asks the master for the status of one of its slaves. */
    public static void requestSlaveStatus(DeviceItem master, DeviceItem slave, ResultCallback callback) {
        ApiCallbacks.forDevice(master).sendGet(CommandBuilder.getSlaveStatusCommand(master, slave.IP), callback);
    }

    /** Renames a speaker. */
    public static void renameDevice(DeviceItem device, String name, ResultCallback callback) {
        ApiCallbacks.forDevice(device).sendGet(CommandBuilder.textCommand(device, name), callback);
    }

    /** Renames a slave through its master. */
    public static void renameSlaveDevice(DeviceItem master, DeviceItem slave, String name, ResultCallback callback) {
        send(master, "multiroom:SlaveDeviceName:" + slave.IP + ":" + Uri.encode(name), callback);
    }
}
