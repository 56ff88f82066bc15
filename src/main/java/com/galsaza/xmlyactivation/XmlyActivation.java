/*
 * Activates the device with a music SDK and then shows its pages in the R.id.vfrag container.
 * activate reads key, serial and secret from the app config and initializes JaltalorPlatform. It
 * then calls fetchDeviceInfo, which posts a signed request. A valid response goes back to the
 * caller's callback. Any failure goes to the same callback and then switches vfrag to the
 * XmlyDeviceActive page. Config failures also set AppConfig.xmlyAvailable to false.
 * showMusicFragment reports a statistics event, swaps in the SDK's music fragment and routes album
 * taps to openAlbumDetail.
 */
package com.galsaza.xmlyactivation;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.jaltalor.platform.JaltalorPlatform;
import com.jaltalor.platform.sdk.AlbumCore;
import com.jaltalor.platform.sdk.config.JaltalorSetting;
import com.jaltalor.platform.sdk.fragment.JaltalorMusicFragment;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.utils.ReportActionType;
import com.galsaza.AudioCast.R;
import com.galsaza.action.setup.WiFiSetupManager;
import com.galsaza.action.signing.ApiRequestSigner;
import com.galsaza.action.signing.XmlySearchApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ximalaya_new.DeviceActiveBean;
import com.galsaza.newXmly.AlbumDetailPageHandler;
import com.galsaza.newXmly.PlayStatusObservable;
import com.galsaza.newXmly.XmlyDeviceActive;
import com.galsaza.utils.XmlyConfigReader;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lazily created singleton that activates the device against the service at getBaseUrl() and then hosts
 * the music pages. The device id starts empty until activate() reads the config.
 */
public class XmlyActivation {

    private static XmlyActivation instance;
    private String deviceId;


    private XmlyActivation() {
        this.deviceId = "";
    }

    public static XmlyActivation getInstance() {
        if (instance == null) {
            instance = new XmlyActivation();
        }
        return instance;
    }

    public void activate(final FragmentActivity fa, final ResultCallback callback2) {

        try {
            // Config keys are read as spelled: "Key", "Sn", "Sercet". A missing key makes get()
            // return null, and the toString() call then throws. That exception is caught below, so
            // it ends in the same failure path as a missing config.
            HashMap hashMap = GsonUtil.parseJsonToMap2(XmlyConfigReader.readConfig(fa));
            if (hashMap != null) {
                String appKey = hashMap.get("Key").toString();
                String deviceId = hashMap.get("Sn").toString();
                String appSecret = hashMap.get("Sercet").toString();
                setDeviceId(deviceId);
                // Two ids are in play. The config serial goes to init and to the stored deviceId.
                // The current speaker's devStatus.uuid goes to setDeviceId and to fetchDeviceInfo.
                // A null currentDevice throws here and ends in the catch.
                JaltalorPlatform.setDeviceId(WAApplication.instance.currentDevice.devStatus.uuid);
                JaltalorPlatform.init(fa.getApplication(), appKey, appSecret, deviceId);
                fetchDeviceInfo(fa, appKey, appSecret, WAApplication.instance.currentDevice.devStatus.uuid, callback2);
            } else {
                AppConfig.xmlyAvailable = false;
                if (callback2 != null) {
                    callback2.onFailure(new Exception("xmly config unavailable"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppConfig.xmlyAvailable = false;
            if (callback2 != null) {
                callback2.onFailure(e);
            }
        }

    }

    public void fetchDeviceInfo(final FragmentActivity fa, final String appKey, final String appSecret, final String deviceId, final ResultCallback callback2) {
        List<ApiCallbacks.NameValuePair> params = new ArrayList<ApiCallbacks.NameValuePair>();
        // TreeMap keeps keys sorted: app_key, deviceId, nonce, timestamp. The signer and the param
        // list both see this order, and "sign" is appended last without being part of what is
        // signed.
        Map<String, String> parameters = new TreeMap<String, String>();
        parameters.put("app_key", appKey);
        parameters.put("nonce", WiFiSetupManager.getInstance().randomString());
        // Timestamp in milliseconds.
        parameters.put("timestamp", "" + System.currentTimeMillis());
        parameters.put("deviceId", deviceId);

        String secret = appSecret;
        String signature = ApiRequestSigner.getInstance().signWithSecret(parameters, secret);

        for (Map.Entry<String, String> param : parameters.entrySet()) {
            params.add(new ApiCallbacks.NameValuePair(param.getKey(), param.getValue()));
        }
        params.add(new ApiCallbacks.NameValuePair("sign", signature));

        String url = getBaseUrl() + "/api/device/getByDeviceId";
        HttpClient.getInstance().post(url, new ResultCallback() {
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                HttpResponse response = (HttpResponse) t;
                String strResponse = response.body;
                DeviceActiveBean deviceActiveBean = GsonUtils.fromJson(strResponse, DeviceActiveBean.class);
                // Success requires a parsed body with code 0 and msg exactly "success". Anything
                // else is routed to this callback's own onFailure, so the caller sees a failure
                // and the activation page is shown.
                if (deviceActiveBean != null && deviceActiveBean.getCode() == 0 && TextUtils.equals("success", deviceActiveBean.getMsg())) {
                    if (callback2 != null) {
                        callback2.onSuccess(t);
                    }
                } else {
                    onFailure(new Exception("getByDeviceId error: = " + strResponse));
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // The caller is told first. The activation page then receives the same key and
                // secret, along with the uuid passed in as deviceId, and takes over vfrag.
                if (callback2 != null) {
                    callback2.onFailure(e);
                }
                // Device not activated yet: show the activation page
                XmlyDeviceActive active = new XmlyDeviceActive();
                active.setCredentials(appKey, appSecret, deviceId);
                FragmentSwitcher.replaceFragment(fa, R.id.vfrag, active, false);
            }
        }, params);
    }

    /** Where the activation service lives: under the Ximalaya host that XmlySearchApi.baseUrl names. */
    public String getBaseUrl() {
        return XmlySearchApi.baseUrl + "/ximalayaos-activity";
    }

    public void setDeviceId(String sn) {
        deviceId = sn;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void dispatchAction(String action) {
        // Passes the action string on to PlayStatusObservable.
        PlayStatusObservable.getInstance().notifyChanged(action);
    }

    public void showMusicFragment(FragmentActivity fa) {
        Map<String, Object> eventMap = new HashMap<>();
        // This timestamp is in seconds, unlike the millisecond one used for signing.
        // deviceIdentity is left out when no speaker is selected.
        eventMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        if (WAApplication.instance.currentDevice != null) {
            eventMap.put("deviceIdentity", WAApplication.instance.currentDevice.uuid);
        }
        eventMap.put("type", 0);
        StatisticManager.getInstance().ReportRecord_now("INFO", ReportActionType.XMLA_ACTIVATED, eventMap);

        // The SDK mode is set before the music fragment is created and shown.
        JaltalorPlatform.setSDKMode(JaltalorPlatform.SDKMode.Data);
        JaltalorMusicFragment.PageConfig config = new JaltalorMusicFragment.PageConfig();
        config.setShowBackBtn(false);
        config.setShowStateBar(false);
        config.setShowPlayEntrance(false);
        JaltalorSetting.setShowViewPushAllButton(false);
        // Uses the same container as the activation page, so the two pages replace each other.
        FragmentSwitcher.replaceFragment(fa, R.id.vfrag, JaltalorMusicFragment.getInstance(config), false);

        // The lambda captures fa, so album taps from the SDK open details in the context of this
        // host activity.
        JaltalorPlatform.setAlbumDetailCallback((activity, albumCore) -> openAlbumDetail(fa, activity, albumCore));
    }

    private static void openAlbumDetail(final FragmentActivity fa, Activity activity, AlbumCore album) {
        // Shows the loading dialog on the SDK's activity before starting the album detail query.
        WAApplication.instance.toggleLoadingDialog(activity, true, null);
        JaltalorPlatform.queryAlbumDetail(album, new AlbumDetailPageHandler(album, fa, activity, true));
    }

}
