/*
 * Adds or refreshes a device in the IoT cloud account and then hands the issued credentials back
 * to the device, reporting the outcome through RegisterCallback. registerDevice and updateDevice
 * check the stored access token. getPdaDevice then collects the device's endpoint description,
 * either from the cloud through queryProjectPid and fetchSkillByProject in auto-enable builds, or
 * from the device itself over UPnP. registerDeviceInfo parses that description, rewrites endpoint
 * names, and either updates the existing cloud record or adds a new one. After an add, setPdaInfo
 * pushes the certificate, key and client config to the device. One IOTRegistDeviceParam object
 * travels through every step, and its flags steer parsing and the loading dialog.
 */
package com.galsaza.view.iotaccountcontrol.registration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.galsaza.action.DeviceAction;
import com.galsaza.action.DeviceCache;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.ReleaseVersionUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.rxjava.RxBus;
import com.galsaza.utils.rxjava.RxBusEvent;
import com.galsaza.utils.rxjava.RxBusEventType;
import com.galsaza.view.dlg.dlg_options.SettingOptionEventMessageItem;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.IOTRegistDeviceParam;
import com.galsaza.view.iotaccountcontrol.autoenable.AutoEnableManager;
import com.galsaza.view.iotaccountcontrol.model.callback.AddDeviceCallBack;
import com.galsaza.view.iotaccountcontrol.model.callback.GetPDADeviceInfoCallBack;
import com.galsaza.view.iotaccountcontrol.model.callback.GetPidByAppid;

import config.AppConfig;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jupnp.model.action.ActionArgumentValue;

/**
 * All members are static, so callers never hold an instance; the outcome of a flow reaches them
 * only through the RegisterCallback they pass in, which may be null on every path.
 */
public class DeviceRegistrar {

    /**
     * This set is shared by every registration because it is static. It is never cleared or
     * disposed, so it stays usable for later adds.
     */
    private static CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Results are delivered on different threads depending on the step that ends the flow: some
     * paths post to the UI thread with runOnUiThread or observeOn(mainThread), others call
     * straight from the network or service callback.
     */
    public interface RegisterCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Starts a new cloud registration (existPdaInfo is always false here). A null deviceItem fails
     * at once. With a stored token the flow goes straight to getPdaDevice. Without one,
     * auto-enable builds first request an auth code and continue only if that succeeds; other
     * builds open the sign-in screen.
     */
    public static void registerDevice(IOTRegistDeviceParam iotRegistDeviceParam, final RegisterCallback registerCallback) {
        if (iotRegistDeviceParam.deviceItem == null) {
            if (registerCallback != null) {
                registerCallback.onFailure();
            }
            return;
        }

        AppLogger.debug("IOT_SERVICE", "iot register device: " + iotRegistDeviceParam.deviceItem.ssidName);

        // An empty or null token is the only thing that decides whether the account must be signed
        // in first.
        String accessToken = IOTLocalPreference.Companion.getAccessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            //获取设备的PDA信息
            getPdaDevice(iotRegistDeviceParam, false, registerCallback);
        } else {
            if (AppConfig.iotAutoEnable) {
                // The auth-code request is asynchronous, so the rest of the flow runs from inside
                // this lambda; a false result ends the flow with failure.
                AutoEnableManager.INSTANCE.requestAuthCode(iotRegistDeviceParam.deviceItem, (isSuccess) -> {
                    if (isSuccess) {
                        getPdaDevice(iotRegistDeviceParam, false, registerCallback);
                    } else {
                        if (registerCallback != null) {
                            registerCallback.onFailure();
                        }
                    }

                    // The lambda must return a value for its functional type; nothing reads it, so
                    // null is returned.
                    return null;
                });
            } else {
                //跳转到登录界面
                Intent intent = new Intent(iotRegistDeviceParam.cxt, AccountLoginActivity.class);
                // The extras tell the login activity that it was opened from local settings, which
                // fragment to open, and which device is being registered.
                intent.putExtra("IOT_FROM_LOCAL_SETTING", true);
                intent.putExtra("FRAGMENT_TAG", "SIGN IN");
                intent.putExtra("IOT_CURRENT_DEVICE", iotRegistDeviceParam.deviceItem);
                iotRegistDeviceParam.cxt.startActivity(intent);

                // Failure is reported right after the login screen is launched. The registration
                // does not resume here after the user signs in, so the caller has to start it
                // again.
                if (registerCallback != null) {
                    registerCallback.onFailure();
                }
            }
        }
    }

    /**
     * Same entry checks as registerDevice, but the caller chooses existPdaInfo: true makes
     * registerDeviceInfo update an existing cloud record instead of adding a new one. Without a
     * token this method never reaches the network and always ends in failure, sometimes after
     * opening the login screen.
     */
    public static void updateDevice(IOTRegistDeviceParam iotRegistDeviceParam, boolean existPdaInfo, final RegisterCallback registerCallback) {
        if (iotRegistDeviceParam.deviceItem == null) {
            if (registerCallback != null) {
                registerCallback.onFailure();
            }
            return;
        }

        AppLogger.debug("IOT_SERVICE", "iot update device: " + iotRegistDeviceParam.deviceItem.ssidName);

        String accessToken = IOTLocalPreference.Companion.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            AppLogger.debug("IOT_SERVICE", "iot update device get Access token empty.");
            if (AppConfig.iotAutoEnable) {
                // When checkReleaseVersion passes for this device's release, auto-enable builds fail
                // right away without opening login.
                if (iotRegistDeviceParam.deviceItem != null
                        && ReleaseVersionUtils.checkReleaseVersion(iotRegistDeviceParam.deviceItem.devStatus.release, "20201028")) {
                    if (registerCallback != null) {
                        registerCallback.onFailure();
                    }
                    return;
                }
            }

            // Reached in non-auto-enable builds, and in auto-enable builds whose release check did
            // not pass. Login opens only when MQTT login is configured and the device reports
            // mqtt_support "1".
            if ((iotRegistDeviceParam.deviceItem != null)
                    && AppConfig.iotMqttLogin) {
                if (TextUtils.equals(iotRegistDeviceParam.deviceItem.devStatus.mqtt_support, "1")) {
                    //跳转到登录界面
                    Intent intent = new Intent(iotRegistDeviceParam.cxt, AccountLoginActivity.class);
                    intent.putExtra("IOT_FROM_LOCAL_SETTING", true);
                    intent.putExtra("FRAGMENT_TAG", "SIGN IN");
                    intent.putExtra("IOT_CURRENT_DEVICE", iotRegistDeviceParam.deviceItem);
                    iotRegistDeviceParam.cxt.startActivity(intent);
                }
            }

            // Every no-token branch ends here with failure, whether or not the login screen was
            // opened.
            if (registerCallback != null) {
                registerCallback.onFailure();
            }
        } else {
            getPdaDevice(iotRegistDeviceParam, existPdaInfo, registerCallback);
        }
    }

    /**
     * Used only by auto-enable builds. It looks up the account's project id and passes it to
     * fetchSkillByProject.
     */
    private static void queryProjectPid(IOTRegistDeviceParam iotRegistDeviceParam, boolean existPdaInfo, final RegisterCallback registerCallback) {
        // Clearing the flag makes registerDeviceInfo read the map values as plain Strings. The map
        // built by fetchSkillByProject holds Strings, not UPnP ActionArgumentValue wrappers.
        iotRegistDeviceParam.bUpnpGetPDA = false;
        String accessToken = IOTLocalPreference.Companion.getAccessToken();
        IotAccountService.Companion.getInstance().getPidByAppId(accessToken, new ApiCallbacks.Callback2<Object>() {
            @Override
            public void onSuccess(Object data) {
                HttpResponse httpResponse = (HttpResponse) data;
                GetPidByAppid getPidByAppid = GsonUtil.fromJson(httpResponse.body, GetPidByAppid.class);

                AppLogger.debug("IOT_SERVICE", "get GetPid Success: " + httpResponse.body);
                if (getPidByAppid != null) {
                    if (getPidByAppid.getResult() != null && getPidByAppid.getResult().size() > 0) {
                        // Auto-enable picks the first project whose name equals the device's
                        // devStatus.project. For example, results [A, B] with project "B" use B's
                        // id. Otherwise the first project in the list is taken.
                        if (AppConfig.iotAutoEnable) {
                            boolean bFindPid = false;
                            for (GetPidByAppid.ResultBean resultBean : getPidByAppid.getResult()) {
                                if (TextUtils.equals(resultBean.getProjectName(), iotRegistDeviceParam.deviceItem.devStatus.project)) {
                                    bFindPid = true;
                                    fetchSkillByProject(resultBean.getProjectId(), iotRegistDeviceParam, existPdaInfo, registerCallback);
                                    break;
                                }
                            }

                            // No project name matched, so the flow stops with failure and no skill
                            // request is made.
                            if (!bFindPid) {
                                if (registerCallback != null) {
                                    registerCallback.onFailure();
                                }
                            }

                        } else {
                            String projectId = getPidByAppid.getResult().get(0).getProjectId();
                            fetchSkillByProject(projectId, iotRegistDeviceParam, existPdaInfo, registerCallback);
                        }

                    } else {
                        // An empty result list, or a body Gson could not parse (GsonUtil returns
                        // null), ends the flow with failure.
                        if (registerCallback != null) {
                            registerCallback.onFailure();
                        }
                    }

                } else {
                    if (registerCallback != null) {
                        registerCallback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Exception error) {
                if (registerCallback != null) {
                    registerCallback.onFailure();
                }
                AppLogger.debug("IOT_SERVICE", "get GetPid Failed: " + error.getLocalizedMessage());
            }
        });
    }

    /**
     * Downloads the skill templates for the project, fills the placeholders with this device's
     * values, and builds a map shaped like the UPnP reply. The keys are GetDeviceInfo (a JSON
     * string), MacAddress and UUID, and registerDeviceInfo reads exactly those keys. A
     * JSONException from any parsing step ends the flow with failure.
     */
    private static void fetchSkillByProject(String projectId, IOTRegistDeviceParam iotRegistDeviceParam, boolean existPdaInfo, final RegisterCallback registerCallback) {
        IotAccountService.Companion.getInstance().getSkillByProjectId(projectId, new ApiCallbacks.Callback2<Object>() {
            @Override
            public void onSuccess(Object data) {
                synchronized (this) {
                    HttpResponse httpResponse = (HttpResponse) data;
                    AppLogger.debug("IOT_SERVICE", "get Skill by project Success: " + httpResponse.body);
                    try {
                        JSONObject resultJsonObject = new JSONObject(httpResponse.body);
                        // A body without a "result" array is treated as a failed lookup.
                        if (resultJsonObject.has("result")) {
                            JSONArray resultArr = resultJsonObject.getJSONArray("result");
                            if (resultArr != null) {
                                Map<String, Object> curPDADeviceInfoTmp = new HashMap<String, Object>();
                                for (int i = 0; i < resultArr.length(); i++) {
                                    JSONObject tmpJsonObject = (JSONObject) resultArr.get(i);
                                    // The "endpoint" field is itself a string that holds a JSON
                                    // array, so it is parsed a second time.
                                    if (tmpJsonObject.has("endpoint")) {
                                        String tmpEndPoint = tmpJsonObject.getString("endpoint");
                                        JSONArray tmpEndpointsArry = new JSONArray(tmpEndPoint);
                                        JSONArray endpointsArry = new JSONArray();
                                        // Each endpoint object is turned back into text, its
                                        // placeholders are replaced, and it is parsed again.
                                        // String.replace swaps every occurrence. The values are
                                        // escaped first so the text stays valid JSON: a name like
                                        // My "Room" is inserted as My \"Room\".
                                        for (int j = 0; j < tmpEndpointsArry.length(); j++) {
                                            String tmpStr = ((JSONObject) tmpEndpointsArry.get(j)).toString();
                                            if (tmpStr.contains("{{macAddress}}")) {
                                                tmpStr = tmpStr.replace("{{macAddress}}", jsonEscape(iotRegistDeviceParam.deviceItem.devStatus.mac));
                                            }

                                            if (tmpStr.contains("{{friendlyName}}")) {
                                                tmpStr = tmpStr.replace("{{friendlyName}}", jsonEscape(iotRegistDeviceParam.deviceItem.Name));
                                            }

                                            if (tmpStr.contains("{{deviceUid}}")) {
                                                tmpStr = tmpStr.replace("{{deviceUid}}", jsonEscape(iotRegistDeviceParam.deviceItem.devStatus.uuid));
                                            }
                                            JSONObject endpointsObject = new JSONObject(tmpStr);
                                            endpointsArry.put(endpointsObject);
                                        }

                                        // Wraps the array as {"endpoints":[...]}, the shape
                                        // GetPDADeviceInfoCallBack is parsed from.
                                        JSONObject endpointsObject = new JSONObject();
                                        endpointsObject.put("endpoints", endpointsArry);
                                        // HashMap.put overwrites, so when several result entries
                                        // carry an endpoint, only the last one's endpoints are
                                        // kept.
                                        curPDADeviceInfoTmp.put("GetDeviceInfo", endpointsObject.toString());
                                    }

                                    // These keys are set once per result entry with the same
                                    // values. With an empty result array the map stays empty, and
                                    // registerDeviceInfo then reports failure.
                                    curPDADeviceInfoTmp.put("MacAddress", iotRegistDeviceParam.deviceItem.devStatus.mac);
                                    curPDADeviceInfoTmp.put("UUID", iotRegistDeviceParam.deviceItem.devStatus.uuid);
                                }
                                registerDeviceInfo(curPDADeviceInfoTmp, existPdaInfo, iotRegistDeviceParam, registerCallback);

                            } else {
                                AppLogger.debug("IOT_SERVICE", "get Skill by project failed: no resultArr");
                                if (registerCallback != null) {
                                    registerCallback.onFailure();
                                }
                            }

                        } else {
                            AppLogger.debug("IOT_SERVICE", "get Skill by project failed: no result");
                            if (registerCallback != null) {
                                registerCallback.onFailure();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (registerCallback != null) {
                            registerCallback.onFailure();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Exception error) {
                if (registerCallback != null) {
                    registerCallback.onFailure();
                }
                AppLogger.debug("IOT_SERVICE", "get Skill by project faile: " + error.getLocalizedMessage());
            }
        });
    }

    /**
     * JSONObject.quote returns the value wrapped in double quotes with JSON escapes applied. The
     * two outer quote characters are cut off so the escaped text can be spliced inside an existing
     * string literal. For example, a"b is quoted as "a\"b" and returned as a\"b.
     */
    private static String jsonEscape(String value) {
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Gets the endpoint description for registerDeviceInfo. Auto-enable builds get it from the
     * cloud. All other builds ask the device over UPnP through the provider registered for its
     * uuid, and a missing provider ends the flow with failure.
     */
    private static void getPdaDevice(IOTRegistDeviceParam iotRegistDeviceParam, boolean existPdaInfo, final RegisterCallback registerCallback) {
        if (AppConfig.iotAutoEnable) {
            queryProjectPid(iotRegistDeviceParam, existPdaInfo, registerCallback);
            return;
        }

        DlnaServiceProvider dlnaServiceProvider = ServiceManager.getInstance().getProvider(iotRegistDeviceParam.deviceItem.uuid);
        if (dlnaServiceProvider == null) {
            if (registerCallback != null) {
                registerCallback.onFailure();
            }
            return;
        }
        //upnp
        if (iotRegistDeviceParam.bShowDlg) {
            AppLogger.debug("IOT_SERVICE", "getPDADevice showDlg.");
            // The loading dialog is shown only on this UPnP path. The later steps dismiss it, or
            // replace it with a timed message, on their own failure and end branches.
            WAApplication.instance.toggleLoadingDialog((Activity) iotRegistDeviceParam.cxt, true, null);
        }
        // The reply map of this request is passed unchanged to registerDeviceInfo, which reads
        // GetDeviceInfo, UUID and MacAddress from it.
        dlnaServiceProvider.getAlarms(new ServiceCallback() {
            @Override
            public void onSuccess(Map rspData) {
                AppLogger.debug("IOT_SERVICE", "getPDADevice Success: " + rspData.toString());
                registerDeviceInfo(rspData, existPdaInfo, iotRegistDeviceParam, registerCallback);
            }

            @Override
            public void onFailure(Throwable e) {
                AppLogger.debug("IOT_SERVICE", "getPDADevice failed: " + e.getMessage());
                (((Activity) iotRegistDeviceParam.cxt)).runOnUiThread(() -> {
                    if (iotRegistDeviceParam.bShowDlg) {
                        AppLogger.debug("IOT_SERVICE", "getPDADevice failed dismissDlg.");
                        WAApplication.instance.toggleLoadingDialog((Activity) iotRegistDeviceParam.cxt, false, null);
                    }

                    if (registerCallback != null) {
                        registerCallback.onFailure();
                    }
                });
            }
        });
    }

    /**
     * Turns the endpoint description into a GetPDADeviceInfoCallBack, adjusts endpoint friendly
     * names, and then takes one of two branches chosen by existPdaInfo. If true, it updates the
     * cloud record. If false, it adds a new cloud device and continues in setPdaInfo.
     */
    private static void registerDeviceInfo(Map rspData, boolean existPdaInfo, IOTRegistDeviceParam iotRegistDeviceParam, final RegisterCallback registerCallback) {
        // An empty map dismisses the dialog, reports failure and ends the flow.
        if (rspData.size() == 0) {
            AppLogger.debug("IOT_SERVICE", "registerDevice datamap empty.");
            if (iotRegistDeviceParam.bShowDlg) {
                AppLogger.debug("IOT_SERVICE", "registerDevice dismissDlg.");
                WAApplication.instance.toggleLoadingDialog((Activity) iotRegistDeviceParam.cxt, false, null);
            }
            if (registerCallback != null) {
                registerCallback.onFailure();
            }
            return;
        }

        Object tmpGetDeviceInfo = rspData.get("GetDeviceInfo");
        String curPDADeviceInfo = "";
        // bUpnpGetPDA tells which source filled the map. UPnP replies wrap each value in
        // ActionArgumentValue, while the cloud-built map holds plain Strings. Reading with the
        // wrong flag fails the cast.
        if (iotRegistDeviceParam.bUpnpGetPDA) {
            curPDADeviceInfo = (String) ((ActionArgumentValue) tmpGetDeviceInfo).getValue();
        } else {
            curPDADeviceInfo = (String) tmpGetDeviceInfo;
        }

        Object tmpUUID = rspData.get("UUID");
        String uuid = "";
        if (iotRegistDeviceParam.bUpnpGetPDA) {
            uuid = (String) ((ActionArgumentValue) tmpUUID).getValue();
        } else {
            uuid = (String) tmpUUID;
        }

        Object tmpMacAddress = rspData.get("MacAddress");
        String macAddress = "";
        if (iotRegistDeviceParam.bUpnpGetPDA) {
            macAddress = (String) ((ActionArgumentValue) tmpMacAddress).getValue();
        } else {
            macAddress = (String) tmpMacAddress;
        }

        AppLogger.debug("IOT_SERVICE", "init curPDADeviceInfo: " + curPDADeviceInfo);

        // Removes a comma left between a closing array bracket and the closing brace. For example,
        // {"endpoints":[...], } becomes {"endpoints":[...]}. An empty description stays "", which
        // Gson parses to null, so the flow then fails at the null check below.
        String curPDADeviceCallBackInfoStr = !TextUtils.isEmpty(curPDADeviceInfo) ? curPDADeviceInfo.replaceAll("\\],[\\s]*\\}", "]}") : "";
        AppLogger.debug("IOT_SERVICE", "curPDADeviceInfo: " + curPDADeviceCallBackInfoStr);

        // Becomes true only when an endpoint name is rewritten to "Bathroom". It later triggers a
        // local rename of the device before the cloud add.
        boolean languageTypeFlag = false;
        GetPDADeviceInfoCallBack callBack = GsonUtil.fromJson(curPDADeviceCallBackInfoStr, GetPDADeviceInfoCallBack.class);
        if (callBack == null) {
            AppLogger.debug("IOT_SERVICE", "registerDevice callBack is null.");
            if (iotRegistDeviceParam.bShowDlg) {
                AppLogger.debug("IOT_SERVICE", "registerDevice callBack is null dismissDlg.");
                WAApplication.instance.toggleLoadingDialog((Activity) iotRegistDeviceParam.cxt, false, null);
            }
            if (registerCallback != null) {
                registerCallback.onFailure();
            }
            return;
        }

        List<GetPDADeviceInfoCallBack.EndpointsBean> endpointsBeanList = callBack.getEndpoints();
        if (endpointsBeanList != null && endpointsBeanList.size() > 0) {
            AppLogger.debug("IOT_SERVICE", "registerDevice endpoints> 0");
            // UID is the first endpoint's friendly name. Each endpoint whose name starts with the
            // fixed prefix has UID replaced by "Bathroom", and the device Name is set to
            // "Bathroom". Other names have oldDeviceName replaced by the current Name, so with old
            // "Kitchen" and new "Den", "Kitchen Light" becomes "Den Light". Empty names are left
            // as they are.
            if (AppConfig.iotAutoEnable) {
                String UID = endpointsBeanList.get(0).getFriendlyName();
                for (int i = 0; i < endpointsBeanList.size(); i ++) {
                    String tmpFriendly = endpointsBeanList.get(i).getFriendlyName();
                    if (!TextUtils.isEmpty(tmpFriendly)) {
                        String setFriendlyName = "";
                        if (tmpFriendly.startsWith("7148_01_AX")) {
                            setFriendlyName = tmpFriendly.replace(UID, "Bathroom");
                            languageTypeFlag = true;
                            AppLogger.debug("IOT_SERVICE", "setFriendlyName: "+setFriendlyName);
                            endpointsBeanList.get(i).setFriendlyName(setFriendlyName);

                            iotRegistDeviceParam.deviceItem.Name = "Bathroom";

                        } else {
                            AppLogger.debug("IOT_SERVICE", "tmpFriendlyName: "+tmpFriendly);
                            setFriendlyName = tmpFriendly.replace(iotRegistDeviceParam.oldDeviceName, iotRegistDeviceParam.deviceItem.Name);
                            AppLogger.debug("IOT_SERVICE", "setFriendlyName: "+setFriendlyName);
                            endpointsBeanList.get(i).setFriendlyName(setFriendlyName);
                        }
                    }

                }

            } else {
                // Without auto-enable only the first endpoint is renamed, and it takes the whole
                // device name.
                endpointsBeanList.get(0).setFriendlyName(iotRegistDeviceParam.deviceItem.Name);
            }
        }

        // The update branch reuses the uuid and MAC address read from the description and sends
        // the adjusted endpoints with the current device name.
        if (existPdaInfo) {
            AppLogger.info("IOT_SERVICE", "iotRefreshDeviceInSevices++");
            IotAccountService.Companion.getInstance()
                    .updateDevice(uuid, macAddress, iotRegistDeviceParam.deviceItem.Name, callBack, new ApiCallbacks.Callback2() {
                        @Override
                        public void onSuccess(Object data) {
                            HttpResponse httpResponse = (HttpResponse) data;
                            AppLogger.debug("IOT_SERVICE", "iotRefreshDeviceInSevices is success " + httpResponse.body);

                            AddDeviceCallBack addDeviceCallBack = GsonUtil.fromJson(httpResponse.body, AddDeviceCallBack.class);
                            // Update counts as success only when the reply carries code "0".
                            if (addDeviceCallBack != null && TextUtils.equals(addDeviceCallBack.getCode(), "0")) {
                                if (registerCallback != null) {
                                    registerCallback.onSuccess();
                                }

                            } else {
                                if (registerCallback != null) {
                                    registerCallback.onFailure();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Exception error) {
                            AppLogger.info("IOT_SERVICE", "iotRefreshDeviceInSevices is failed:" + error);
                            if (registerCallback != null) {
                                registerCallback.onFailure();
                            }
                        }
                    });

        } else {
            // The add branch; a successful add continues in setPdaInfo, which finishes the
            // device-side setup.
            AppLogger.debug("IOT_SERVICE", "iotAddDeviceToServices++");
            // The local rename runs alongside the cloud add and does not affect registerCallback.
            // On success the renamed device is saved to DeviceCache, and a settings event is
            // posted after 500 ms so option screens can refresh.
            if (languageTypeFlag) {
                DeviceAction.renameDevice(iotRegistDeviceParam.deviceItem, iotRegistDeviceParam.deviceItem.Name, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        super.onSuccess(data);

                        DeviceCache hotelModel = new DeviceCache();
                        hotelModel.saveDevice(iotRegistDeviceParam.deviceItem.uuid, iotRegistDeviceParam.deviceItem);
                        AppLogger.debug("IOT_SERVICE", "更改本地设备名字: " + iotRegistDeviceParam.deviceItem.Name);

                        // new Handler() binds to the current thread's Looper, so the rename
                        // callback must arrive on a thread that has one.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SettingOptionEventMessageItem settingOptionEventMessageItem = new SettingOptionEventMessageItem();
                                EventBus.getDefault().post(settingOptionEventMessageItem);
                            }
                        }, 500);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        super.onFailure(error);
                    }
                });
            }

            // The MAC address fills three argument positions of addDevice, and the adjusted
            // endpoint description is sent along with it.
            IotAccountService.Companion.getInstance()
                    .addDevice(iotRegistDeviceParam.deviceItem.Name, "DEVICE", uuid, macAddress, macAddress, "LIGHT",
                            macAddress, callBack, null, new ApiCallbacks.Callback2() {
                                @SuppressLint("CheckResult")
                                @Override
                                public void onSuccess(Object data) {
                                    AppLogger.info("IOT_SERVICE", "iotAddDeviceToServices is success");
                                    // A null reply only dismisses the dialog; registerCallback is
                                    // not invoked on this branch.
                                    if (data == null) {
                                        if (iotRegistDeviceParam.bShowDlg) {
                                            AppLogger.debug("IOT_SERVICE", "iotAddDeviceToServices is success dismissDlg.");
                                            WAApplication.instance.toggleLoadingDialog((Activity) iotRegistDeviceParam.cxt, false, null);
                                        }

                                    } else {
                                        //设置PDA的 client config
                                        setPdaInfo(data, iotRegistDeviceParam, registerCallback);
                                    }
                                }

                                @Override
                                public void onFailure(Exception error) {
                                    AppLogger.info("IOT_SERVICE", "iotAddDeviceToServices is failed:" + error);
                                    ((Activity) iotRegistDeviceParam.cxt).runOnUiThread(() -> {
                                        if (iotRegistDeviceParam.bShowDlg) {
                                            AppLogger.debug("IOT_SERVICE", "iotAddDeviceToServices is failed dismissDlg.");
                                            WAApplication.instance.toggleLoadingDialog((Activity) iotRegistDeviceParam.cxt, false, null);
                                        }
                                        if (registerCallback != null) {
                                            registerCallback.onFailure();
                                        }
                                    });
                                }
                            });
        }
    }

    /**
     * Parses the add-device reply. A non-empty code continues on the main thread, while an
     * unparsed reply or empty code ends in failure. Code "0" sends the issued device id, REST
     * endpoint, certificate, private key and a client config to the device through updateSetting.
     * Any other code shows a timed failure message and reports failure.
     */
    private static void setPdaInfo(Object data, IOTRegistDeviceParam iotRegistDeviceParam,
                                   final RegisterCallback registerCallback) {
        HttpResponse httpResponse = (HttpResponse) data;
        AddDeviceCallBack addDeviceCallBack = GsonUtil.fromJson(httpResponse.body, AddDeviceCallBack.class);
        if (addDeviceCallBack != null && !StringUtils.isEmpty(addDeviceCallBack.getCode())) {
            // Flowable.just with observeOn moves the rest of the work onto the main thread. The
            // filter drops the code when cxt is null, and in that case no callback fires.
            Flowable<String> observable = Flowable.just(addDeviceCallBack.getCode())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter((String s) -> {
                        return iotRegistDeviceParam.cxt != null;
                    });
            // The subscription is added to the shared static set and is never removed from it.
            disposables.add(observable.subscribe((String callbackCode) -> {
                // the response carries the device private key, so only the code is logged
                AppLogger.debug("IOT_SERVICE", "setPDAInfo callback: " + callbackCode);
                if (TextUtils.equals(callbackCode, "0")) {
                    DlnaServiceProvider dlnaServiceProvider = ServiceManager.getInstance().getProvider(iotRegistDeviceParam.deviceItem.uuid);
                    if (dlnaServiceProvider == null) {
                        if (iotRegistDeviceParam.bShowDlg) {
                            AppLogger.debug("IOT_SERVICE", "setPDAInfo callback provide empty dismissDlg.");
                            WAApplication.instance.toggleLoadingDialog((Activity) iotRegistDeviceParam.cxt, false, null);
                        }

                        if (registerCallback != null) {
                            registerCallback.onFailure();
                        }

                    } else {
                        final AddDeviceCallBack.ResultBean resultBean = addDeviceCallBack.getResult();
                        String deviceId = resultBean.getDeviceUid();
                        String clientRestEndpoint = resultBean.getClientRestEndpoint();
                        String certificatePem = resultBean.getCertificatePem();
                        String privateKey = resultBean.getPrivateKey();

                        String refreshToken = IOTLocalPreference.Companion.getRefreshToken();
                        String accessToken = IOTLocalPreference.Companion.getAccessToken();
                        String account = IOTLocalPreference.Companion.getUsername();
                        // The password field of the client config is always sent empty; the
                        // account is carried by the username and tokens.
                        String password = "";

                        // The format produces backslash-escaped quotes in the output. For example,
                        // account alice gives {\"account\":\"alice\",\"password\":\"\",...}. The
                        // values are inserted without escaping.
                        String clientConfigStr = String.format("{\\\"account\\\":\\\"%s\\\",\\\"password\\\":\\\"%s\\\",\\\"accessToken\\\":\\\"%s\\\",\\\"refreshToken\\\":\\\"%s\\\"}",
                                account, password, accessToken, refreshToken);

                        dlnaServiceProvider.updateSetting(deviceId, clientRestEndpoint, certificatePem, privateKey,
                                clientConfigStr, new ServiceCallback() {
                                    @Override
                                    public void onSuccess(Map rspData) {
                                        AppLogger.warn("IOT_SERVICE", "makeDlnaSetPDAClientCfg success");
                                        // With login monitoring on, success is decided by the
                                        // device's later PDA login status event, or by a timeout.
                                        // Without it, success is reported as soon as the device
                                        // accepts the settings.
                                        if (AppConfig.pdaLoginMonitor) {
                                            //对PDA 登录流程做了监控，所以要等待返回结果后退出注册设备流程。
                                            final CompositeDisposable loginDisposables = new CompositeDisposable();
                                            disposables.add(loginDisposables);
                                            loginDisposables.add(RxBus.Companion.getInstance().observeEvents()
                                                    .filter((RxBusEvent event) -> {
                                                        // Events are matched by type only; the handler does
                                                        // no device check.
                                                        return event.getEventType() == RxBusEventType.EVENT_PDA_LOGIN_STATUS;
                                                    })
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .doOnError((Throwable throwable) -> {
                                                        throwable.printStackTrace();
                                                    })
                                                    .subscribe((RxBusEvent event) -> {
                                                        Boolean isSuccess = (Boolean) event.getEventObject();
                                                        AppLogger.warn("IOT_SERVICE", "pda login status: " + isSuccess);
                                                        if (isSuccess == null) {
                                                            return;
                                                        }
                                                        if (registerCallback != null) {
                                                            if (isSuccess) {
                                                                registerCallback.onSuccess();
                                                            } else {
                                                                registerCallback.onFailure();
                                                            }
                                                        }
                                                        // Removing this flow's set disposes its subscriptions,
                                                        // including its 45 s timer. That makes the first of
                                                        // event or timeout the only outcome. Subscriptions of
                                                        // other registrations are left alone. A null event
                                                        // object is ignored and the wait goes on.
                                                        disposables.remove(loginDisposables);
                                                    }));
                                            // Timeout for the PDA login status event. The timer
                                            // runs on the io scheduler and is delivered on the
                                            // main thread, and it removes this flow's set the same
                                            // way the event handler does.
                                            loginDisposables.add(Flowable.timer(45, TimeUnit.SECONDS,
                                                    Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe((Long aLong) -> {
                                                        AppLogger.info("IOT_SERVICE", "pda login status timeout");
                                                        if (registerCallback != null) {
                                                            registerCallback.onFailure();
                                                        }
                                                        disposables.remove(loginDisposables);
                                                    }));

                                        } else {
                                            (((Activity) iotRegistDeviceParam.cxt))
                                                    .runOnUiThread(() -> {
                                                        if (registerCallback != null) {
                                                            // Exceptions thrown by the caller's onSuccess are
                                                            // caught and printed, so they do not escape the
                                                            // UI-thread runnable.
                                                            try {
                                                                registerCallback.onSuccess();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                        }
                                    }

                                    // The device rejected the settings. The timed dialog shows the
                                    // failure message for 1000 ms, and failure is posted to the UI
                                    // thread.
                                    @Override
                                    public void onFailure(Throwable e) {
                                        AppLogger.info("IOT_SERVICE", "makeDlnaSetPDAClientCfg failed:" + e.getMessage());
                                        if (iotRegistDeviceParam.bShowDlg) {
                                            AppLogger.debug("IOT_SERVICE", "getPDADevice showDlg.");
                                            WAApplication.instance.showLoadingDialogTimed((Activity) iotRegistDeviceParam.cxt, true, "Registered device failed", 1000L);
                                        }
                                        ((Activity) iotRegistDeviceParam.cxt).runOnUiThread(() -> {
                                            if (registerCallback != null) {
                                                registerCallback.onFailure();
                                            }
                                        });
                                    }
                                });
                    }
                } else {
                    // The cloud returned a non-"0" code, so no settings are sent to the device and
                    // the same timed failure message is shown.
                    if (iotRegistDeviceParam.bShowDlg) {
                        AppLogger.debug("IOT_SERVICE", "setPDAInfo callback !0 showDlg.");
                        WAApplication.instance.showLoadingDialogTimed((Activity) iotRegistDeviceParam.cxt, true, "Registered device failed", 1000L);
                    }

                    if (registerCallback != null) {
                        registerCallback.onFailure();
                    }
                }
            }));

        } else {
            // Reached when the reply body could not be parsed or has no code.
            if (iotRegistDeviceParam.bShowDlg) {
                AppLogger.debug("IOT_SERVICE", "setPDAInfo callbackjson empty dismissDlg.");
                WAApplication.instance.toggleLoadingDialog((Activity) iotRegistDeviceParam.cxt, false, null);
            }

            if (registerCallback != null) {
                registerCallback.onFailure();
            }
        }
    }

}
