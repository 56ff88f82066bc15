/*
 * Moves a speaker device into or out of a multiroom group and reports the result through a
 * GroupCallback. joinGroup and leaveGroup check the cached devStatus and send a multiroom command
 * to the source device. On a non-null reply they hand off to waitForJoin or waitForLeave. Those
 * start a background thread that asks DevicePropertyPoller for the source's properties about once
 * a second, until the reported group state matches the request or timeoutMillis passes. On a
 * match, the fresh DeviceProperty is written back into the DeviceItem held by UpnpDeviceManager,
 * so the cached entry carries the new group state.
 */
package com.galsaza.action;

import android.util.Log;

import com.galsaza.action.ota2.device.DevicePropertyPoller;
import com.galsaza.model.DeviceInfoParam;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.ResultCallback;

public class GroupManager {
    /**
     * Both wait loops share this limit. It is measured from when polling starts, not from when the
     * command was sent. With the 1000 ms sleep, it allows roughly ten property requests before
     * "time out".
     */
    private static long timeoutMillis = 10000;
    /**
     * Every waitForJoin or waitForLeave call reassigns this, so it only refers to the most
     * recently started polling thread.
     */
    Thread thread;

    public void joinGroup(final DeviceItem source, final DeviceItem target, final GroupCallback callback) {
        // These validation failures call callback without a null check, so callback must be
        // non-null whenever an argument is invalid.
        if (source == null || target == null) {
            callback.onFailure(new Exception("source and target can not be null."));
            return;
        }
        // The target must have a loaded status whose group is 0 or less. A target already
        // reporting a group above 0 is refused before any request is sent.
        if (target.devStatus == null || target.devStatus.group > 0) {
            callback.onFailure(new Exception("target can not be Master"));
            return;
        }
        if (source.devStatus == null) {
            callback.onFailure(new Exception("source status is not loaded."));
            return;
        }

        DeviceInfoParam para = new DeviceInfoParam();
        para.IP = source.IP;
        para.security = source.devStatus.security;
        // The command is the prefix from getCommandPrefix (built from the source IP and security
        // setting) followed by "multiroom:JoinGroup:IP=<target IP>:uuid=<target uuid>". It is sent
        // to the source, whose status is then polled for the join.
        ApiCallbacks.forDevice(source).sendRequest(ApiCallbacks.getCommandPrefix(para) + "multiroom:JoinGroup:IP=" + target.IP + ":uuid=" + target.devStatus.uuid,
                new ResultCallback() {

                    @Override
                    public void onSuccess(Object o) {
                        super.onSuccess(o);
                        // A null reply is treated as a failure and routed through onFailure below,
                        // so callback sees one error path for both cases.
                        if (o != null) {
                            waitForJoin(source, target, callback);
                        } else {
                            onFailure(new Exception("err"));
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }

                });
    }

    /**
     * The join counts as done only when the source itself reports a group above 0 and a
     * master_uuid equal to target.devStatus.uuid. Any other property result is ignored and polling
     * continues.
     */
    private void waitForJoin(final DeviceItem source, final DeviceItem target, final GroupCallback callback) {
        if (source == null || target == null) {
            callback.onFailure(new Exception("source and target can not be null."));
            return;
        }
        final long startTime = System.currentTimeMillis();
        thread = new Thread(new Runnable() {
            // Either the timeout or a matching result sets this. The listener may run on another
            // thread, so the flag is volatile to make the loop see the change.
            volatile boolean done = false;

            @Override
            public void run() {
                while (!done) {
                    // Example: polling started at time T, so a check at T+10001 ms reports "time
                    // out" and ends the thread. Replies still in flight then find done set and
                    // don't call onSuccess.
                    if (System.currentTimeMillis() - startTime > timeoutMillis) {
                        done = true;
                        if (callback != null) {
                            callback.onFailure(new Exception("time out"));
                        }
                        return;
                    }
                    // The request is asynchronous and the loop doesn't wait for the reply, so a
                    // slow device can have several requests outstanding. The done check below
                    // stops later matching replies from calling onSuccess once the flag is set.
                    DevicePropertyPoller.getInstance().requestDeviceProperty(source, new DevicePropertyPoller.PropertyListener() {

                        @Override
                        public void onSuccess(DeviceProperty devStatus) {
                            if (devStatus != null) {
                                Log.i("GroupActivity", "checkoutJoinResult:" + devStatus.group + "  " + devStatus.group + "  " + devStatus.master_uuid + "  targetuuid:" + target.devStatus.uuid);
                            }
                            if (devStatus != null && devStatus.group > 0 && target.devStatus.uuid.equals(devStatus.master_uuid)) {
                                // The cached entry is looked up by uuid rather than by updating
                                // source directly, so the copy held by UpnpDeviceManager gets the
                                // new status even if source is a different object.
                                DeviceItem deviceItem = UpnpDeviceManager.getInstance().findDeviceByUuid(source.uuid);
                                if (deviceItem != null) {
                                    deviceItem.devStatus = devStatus;
                                }
                                if (callback != null && !done) {
                                    callback.onSuccess();
                                }
                                done = true;
                            }
                        }

                        // A failed property read is ignored, and the loop retries on the next tick
                        // until the timeout.
                        @Override
                        public void onFailure(Throwable e) {
                        }
                    });
                    // An interrupt is only printed. done stays false, so interrupting the thread
                    // doesn't end polling early.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    public void leaveGroup(final DeviceItem source, final GroupCallback callback) {
        if (source == null) {
            callback.onFailure(new Exception("source and target can not be null."));
            return;
        }

        // A source with no loaded status, or one reporting group 0, is treated as already outside
        // a group. It gets onSuccess without any request being sent.
        if ((source.devStatus == null || source.devStatus.group == 0)) {
            callback.onSuccess();
        } else {
            DeviceInfoParam para = new DeviceInfoParam();
            para.IP = source.IP;
            para.security = source.devStatus.security;
            // Only "multiroom:LeaveGroup" follows the prefix. No target is passed, because only
            // the source's own group state is checked afterwards.
            ApiCallbacks.forDevice(source).sendRequest(ApiCallbacks.getCommandPrefix(para) + "multiroom:LeaveGroup", new ResultCallback() {

                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    if (o != null) {
                        waitForLeave(source, callback);
                    } else {
                        onFailure(new Exception("err"));
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }

            });
        }

    }

    /**
     * The leave counts as done when the source reports group exactly 0. The timing, timeout and
     * cache update follow the same pattern as waitForJoin.
     */
    private void waitForLeave(final DeviceItem source, final GroupCallback callback) {
        if (source == null) {
            callback.onFailure(new Exception("source and target can not be null."));
            return;
        }
        final long startTime = System.currentTimeMillis();
        thread = new Thread(new Runnable() {
            volatile boolean done = false;

            @Override
            public void run() {
                while (!done) {
                    if (System.currentTimeMillis() - startTime > timeoutMillis) {
                        done = true;
                        if (callback != null) {
                            callback.onFailure(new Exception("time out"));
                        }
                        return;
                    }
                    DevicePropertyPoller.getInstance().requestDeviceProperty(source, new DevicePropertyPoller.PropertyListener() {

                        @Override
                        public void onSuccess(DeviceProperty devStatus) {
                            if (devStatus != null && devStatus.group == 0) {
                                DeviceItem deviceItem = UpnpDeviceManager.getInstance().findDeviceByUuid(source.uuid);
                                if (deviceItem != null) {
                                    deviceItem.devStatus = devStatus;
                                }

                                if (callback != null && !done) {
                                    callback.onSuccess();
                                }
                                done = true;
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Both operations use this interface. onFailure receives the validation error, the request
     * error, "err" for a null reply, or "time out".
     */
    public interface GroupCallback {
        void onSuccess();

        void onFailure(Exception exception);
    }

}
