/*
 * Drives the connecting step of direct setup: on first view creation it shows the target network
 * name, asks WifiConnector to join the selected device to the chosen access point, and on success
 * polls in the background until the device is back online. The poll looks up the device by uuid
 * every 2 seconds and, depending on whether the phone is directly connected, checks fresh or
 * cached device status against the selected network. The volatile waiting flag, cleared through
 * the synchronized stopWaiting, lets only the first caller that still finds it set open the
 * success or fail page. Each outcome is recorded against the device uuid before the host activity
 * switches steps.
 */
package com.galsaza.view.pagesmsccontent.easylink.directez4;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.WifiConnector;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AccessPoint;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.report.link.LinkResultRecorder;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.SsidUtils;
import com.galsaza.utils.WifiLabelUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

import config.AppConfig;
import config.ThemeColors;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class FragDirectEZ4Connecting extends FragDirectLinkBase {

    /**
     * Kept across onCreateView calls, so inflation, view setup and the connection attempt in
     * initViews happen only on the first creation.
     */
    private View rootView = null;
    LinkDeviceAddActivity activity = null;
    DeviceItem deviceItem = null;
    /**
     * True while pollDeviceOnline loops. It is read on the io thread and cleared from property
     * callbacks and lifecycle methods, hence volatile.
     */
    private volatile boolean waiting = false;
    CompositeDisposable disposables = new CompositeDisposable();

    private TextView connectingText;
    private TextView keepRouterText;
    private TextView waitText;
    private TextView connectStatusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reassigned on every call, even when the cached rootView is returned, so navigation uses
        // the current host.
        activity = (LinkDeviceAddActivity) getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_directez3_connecting, null);
            initViews();
            initListeners();
            applyStyles();
        }

        return rootView;
    }


    public void initViews() {
        connectingText = rootView.findViewById(R.id.txt_connecting);
        waitText = rootView.findViewById(R.id.txt_label1);
        keepRouterText = rootView.findViewById(R.id.tv_label0);
        connectStatusText = rootView.findViewById(R.id.txt_label2);

        if (keepRouterText != null) {
            keepRouterText.setText(SkinStrings.getString("adddevice_Keep_your_router__phone__and_device_close_to_each_other_"));
        }

        setNextButtonVisible(rootView, false);
        setBackButtonVisible(rootView, false);
        setTitle(rootView, WifiLabelUtils.normalizeWifiLabel("adddevice_CONNECTING"));


        SkinViews.setText(connectingText, SkinStrings.getString("adddevice_Connecting___"), 0);
        waitText.setText(SkinStrings.getString("adddevice_Please_wait__it_might_take_a_minute_"));

        // Stays empty when no product is selected, which also keeps the span below from being
        // applied.
        String ssid = "";
        if (LinkDeviceAddActivity.selectedProduct != null) {
            ssid = SsidUtils.decodeSsid(LinkDeviceAddActivity.selectedProduct.ssid);
        }
        String rawLabel = SkinStrings.getString(SkinStrings.getString("adddevice_The_speaker_is_connecting_to_network_________"));
        String name = String.format(rawLabel, ssid);
        // The network name is tinted only when it occurs after position 0. With an empty ssid,
        // indexOf returns 0, so no span is set.
        int kIndex = name.indexOf(ssid);
        SpannableString builder = new SpannableString(name);
        if(kIndex > 0){
            // The span is used for its tint without underline. Its click handler does nothing.
            builder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.colorTint);
                    ds.setUnderlineText(false);
                }
                @Override
                public void onClick(View widget) {
                }
            }, kIndex, kIndex + ssid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        connectStatusText.setText(builder);
        // A transparent highlight hides the tap highlight. LinkMovementMethod is what lets the
        // ClickableSpan receive touches.
        connectStatusText.setHighlightColor(Color.TRANSPARENT);
        connectStatusText.setMovementMethod(LinkMovementMethod.getInstance());

        deviceItem = WAApplication.instance.selectedDevice;
        // With no selected device, no connection attempt or poll starts from here, and the screen
        // stays on its connecting text.
        if(deviceItem == null) {
            return;
        }
        connectToAp();
    }

    public void initListeners() {

    }

    public void applyStyles(){
        applyFont();
        applyColors();
    }

    private void applyFont() {
        if (AppConfig.useCustomFont) {
            FontManager.getInstance().setFont(keepRouterText, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().setFont(connectingText, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().setFont(waitText, FontConfig.getInstance().getFontFamily());
        }
    }

    private void applyColors() {
        if (connectingText != null) connectingText.setTextColor(ThemeColors.colorBorder);

        if (waitText != null) waitText.setTextColor(ThemeColors.colorMuted);

        applyTitleStyle(rootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the screen on only while this page is visible. Otherwise the wait of up to about
        // 96 seconds could let the phone sleep.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs on every resume, so it also fires on the first one, after onCreateView.
        retryConnectIfPending();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends a running poll at its next loop check without opening any page.
        waiting = false;
    }

    /**
     * Test and clear happen under one lock, so when the poll loop and a property callback race,
     * only one gets true and navigates.
     */
    private synchronized boolean stopWaiting() {
        if (!waiting) return false;
        waiting = false;
        return true;
    }

    private void retryConnectIfPending() {
        // The flag is cleared first so a later resume does not start a second poll. This path
        // polls without calling connectAp.
        if (LinkDeviceAddActivity.isBleMode) {
            LinkDeviceAddActivity.isBleMode = false;
            waitForDeviceOnline();
        }
    }

    private void connectToAp() {
        if (getActivity() == null) {
            return;
        }
        LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
        AccessPoint accessPoint = LinkDeviceAddActivity.selectedProduct;
        // The host's ssid field carries the password entered on the password screen, which stores
        // it there before showing this step.
        connectAp(accessPoint, activity.ssid);
    }

    private void connectAp(AccessPoint accessPoint, String password) {
        WifiConnector.connectAp(deviceItem, accessPoint, password, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                LogHelper.instance.info("DirectConnect","FragDirectEZ4Connect:onSuccess: connectAp onSuccess");
                waitForDeviceOnline();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                LogHelper.instance.error("DirectConnect","FragDirectEZ4Connect:onFailure: connectAp onFailure: " + e);
                // Without fail-fast the failure is only logged, and the page stays on its
                // connecting state.
                if (AppConfig.failFastOnConnectAp) {
                    LinkDeviceAddActivity.isWifiConfigured = false;
                    toFailPage();
                }
            }
        });
    }

    void waitForDeviceOnline() {
        // pollDeviceOnline blocks, so it runs on an io thread. Exceptions it throws, such as the
        // null-device check or an interrupted sleep, reach the error consumer and are only logged.
        Single.<DeviceItem>create(emitter -> pollDeviceOnline(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(evt -> {
                    logDeviceOnline(evt);
                }, throwable -> {
                    logOnlineError(throwable);
                });
    }

    private void pollDeviceOnline(SingleEmitter emitter) throws InterruptedException {
        waiting = true;
        // The 90-second deadline starts after this delay, so the fail page appears about 96
        // seconds after polling begins.
        Thread.sleep(6000);
        // 延迟6秒后开始寻找在线设备
        long searchOnlineStartTime = SystemClock.elapsedRealtime();
        if(deviceItem == null ) throw new IllegalArgumentException("FragDirectEZ4Connecting deviceItem is Null!!!");
        String deviceUuid = deviceItem.uuid;
        LogHelper.instance.debug("DirectConnect", "FragDirectEZ4Connect:waitDeviceOnline start [thread:" + Thread.currentThread().getId() + "]");
        while(waiting){
            long time = SystemClock.elapsedRealtime();
            // For example, starting at 10_000 ms, the check at 100_000 ms gives 90_000 and fails
            // the link. stopWaiting prevents a fail page if success already won.
            if (time - searchOnlineStartTime >= 90_000) {
                // 90s了, 设备连接失败，跳转至失败页
                if (stopWaiting()) {
                    toFailPage();
                }

                break;
            }
            DeviceItem find = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceUuid);
            if(find != null) {
                // The freshly discovered device replaces the global selection and the host's
                // current device for later steps.
                WAApplication.instance.selectedDevice = find;
                LinkDeviceAddActivity host = (LinkDeviceAddActivity) getActivity();
                if (host != null) host.setCurrentDevice(find);
                LogHelper.instance.debug("DirectConnect", "FragDirectEZ4Connect:waitDeviceOnline find != null");
                if(WifiUtils.INSTANCE.isPhoneDirectConnected()){
                    // 手机直连
                    LogHelper.instance.debug("DirectConnect", "FragDirectEZ4Connect:waitDeviceOnline is ZentaliaAp");
                    // The property request completes asynchronously, possibly after the next
                    // sleep. Both callbacks therefore go through stopWaiting before navigating.
                    DeviceActions.getDeviceProperty(find, new DeviceActions.PropertyCallback() {
                        @Override
                        public void onSuccess(String tag, DeviceProperty item) {
                            LogHelper.instance.debug("DirectConnect", "FragDirectEZ4Connect:waitDeviceOnline essid:" + item.essid);
                            find.devStatus = item;
                            // Success needs netstat equal to 2 and the device reporting the
                            // selected network's SSID.
                            if (item.netstat == 2 && isEssidMatch(find) && stopWaiting()) {
                                // 跳转至连接成功界面
                                toSuccessPage();
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            LogHelper.instance.error("DirectConnect", "FragDirectEZ4Connect:waitDeviceOnline essid:" + (find.devStatus != null ? find.devStatus.essid : null));
                            // If the fresh request fails, the status cached on the device from an
                            // earlier lookup is used with the same checks.
                            if (find.devStatus != null && find.devStatus.netstat == 2 && isEssidMatch(find) && stopWaiting()) {
                                // 跳转至连接成功界面
                                toSuccessPage();
                            }
                        }
                    });

                }else{
                    // 家庭网络
                    LogHelper.instance.debug("DirectConnect", "FragDirectEZ4Connect:waitDeviceOnline is not ZentaliaAp");
                    // Off the direct link, the cached status must show netstat 2 and the phone
                    // itself must be on the selected network.
                    if (find.devStatus != null && find.devStatus.netstat == 2 && isPhoneConnected() && stopWaiting()) {
                        // 跳转至连接成功界面
                        toSuccessPage();
                    }
                }
            }else{
                LogHelper.instance.debug("DirectConnect", "FragDirectEZ4Connect:waitDeviceOnline find == null");
            }
            // With 2-second pauses, the 90-second window allows roughly 45 lookups, fewer when
            // lookups take time.
            Thread.sleep(2000); // wait 2s
        }
    }

    /**
     * Called only if the Single emits, which pollDeviceOnline as written does not do.
     */
    private static void logDeviceOnline(DeviceItem deviceItem ) {
        LogHelper.instance.debug("DirectConnect", "[thread:" + Thread.currentThread().getId() + "] FragDirectEZ4Connect:waitDeviceOnline success:");
    }

    private static void logOnlineError(Throwable throwable) {
        LogHelper.instance.error("DirectConnect", "[thread:" + Thread.currentThread().getId() + "] FragDirectEZ4Connect:waitDeviceOnline Error:" + throwable.getLocalizedMessage());
    }

    private boolean isEssidMatch(DeviceItem item) {
        if (item != null && item.devStatus != null) {
            String essid = item.devStatus.essid;
            // The selected product stores its SSID as a hex string. The bytes are turned into a
            // String with the platform default charset before comparing.
            String destSSID = new String(com.blankj.utilcode.util.ConvertUtils.hexString2Bytes(LinkDeviceAddActivity.selectedProduct.ssid));
            boolean phoneDirectConnectEssid = TextUtils.equals(essid, destSSID);
            if (phoneDirectConnectEssid) {
                LogHelper.instance.debug("DirectConnect", "FragDirectEZ4Connect:essid=" + essid + ",destSSID=" + destSSID + ":phone direct connect, equal, wait");
            } else {
                LogHelper.instance.error("DirectConnect", "FragDirectEZ4Connect:essid=" + essid + ",destSSID=" + destSSID + ":phone direct connect, not equal, failed");
            }
            return phoneDirectConnectEssid;
        }
        return false;
    }

    private boolean isPhoneConnected() {
        // Compares the phone's current SSID with the same hex-decoded target SSID used in
        // isEssidMatch.
        boolean phoneConnectSuccess = TextUtils.equals(WifiUtils.getCurrentSsid(), new String(com.blankj.utilcode.util.ConvertUtils.hexString2Bytes(LinkDeviceAddActivity.selectedProduct.ssid)));
        LogHelper.instance.info("DirectConnect", "FragDirectEZ4Connect:isPhoneConnectSuccess:phoneConnectSuccess=" + phoneConnectSuccess);
        return phoneConnectSuccess;
    }

    private void toSuccessPage(){
        LogHelper.instance.info("DirectConnect", "FragDirectEZ4Connect:toSuccessPage: " + "toSuccessPage");
        // Recording uses the device captured in initViews, not the one refreshed by the poll, and
        // happens even when there is no host to navigate.
        LinkResultRecorder.getInstance().record(deviceItem.uuid, 1);
        if(activity == null) {
            return;
        }
        activity.showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_SUCCESS);
    }

    private void toFailPage(){
        LogHelper.instance.info("DirectConnect", "FragDirectEZ4Connect:toFailPage: " + "toFailPage");
        // Result code 0 marks failure, against 1 in toSuccessPage.
        LinkResultRecorder.getInstance().record(deviceItem.uuid, 0);
        if(activity == null) {
            return;
        }
        activity.showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_CONNECT_FAILED);
    }

}
