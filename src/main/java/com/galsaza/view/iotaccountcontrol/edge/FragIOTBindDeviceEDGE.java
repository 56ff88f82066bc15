/*
 * Registers the host activity's current device with the IoT account while a loading icon spins,
 * then routes to a success or failure page. Each onResume starts the spinner, starts registration
 * unless one is already running, and arms a 20-second timer. The timer opens "added device failed"
 * unless deviceAdded is true. onPause clears pending timers. On success a one-button dialog
 * appears and its OK opens "added device successfully". On failure, registering is reset and
 * "added device failed" opens at once. deviceAdded and registering are the state shared by the
 * callbacks, the timer and later resumes.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.dlg.MessageDialogManager;
import com.galsaza.view.dlg.msgdlg.MessageDlgItem;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.IOTRegistDeviceParam;
import com.galsaza.view.iotaccountcontrol.registration.DeviceRegistrar;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

import config.ThemeColors;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Fragment for binding the device to the IoT account.
 * Shows a loading animation while registering the device.
 */
public class FragIOTBindDeviceEDGE extends FragDirectLinkBase {
    private final String TAG = " FragIOTBindDeviceEDGE ";
    private View rootView = null;
    private Handler handler = new Handler();

    private ImageView loadingIcon;

    // Constants
    private final String deviceKey = "DEVICE";
    private final String lightKey = "LIGHT";
    private final String getDeviceInfoKey = "GetDeviceInfo";
    private final String uuidKey = "UUID";
    private final String macKey = "MacAddress";

    /**
     * Set to true only by the success callback and read by the timeout filter.
     */
    private boolean deviceAdded = false;
    /**
     * Set before the request and cleared only on failure. After a success it stays true, so later
     * resumes start no new registration.
     */
    private boolean registering = false;

    public FragIOTBindDeviceEDGE() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Built once; later onCreateView calls return this view.
            rootView = inflater.inflate(R.layout.frag_direct_iot_add_device, null);

            initViews();
            setupListeners();
            setupContent();
        }
        return rootView;
    }

    public void initViews() {
        // The header shows a title with back and next hidden.
        setHeaderTitle(rootView, SkinStrings.getString("ALMOST DONE"));
        setHeaderBackVisible(rootView, false);
        setHeaderNextVisible(rootView, false);

        loadingIcon = (ImageView) rootView.findViewById(R.id.iv_loading);
    }

    public void setupContent() {
        // Only applies the theme; the spinner starts in onResume.
        showLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarted on every resume, since the animation is created anew each time.
        startRotation();
        // Every resume starts a new 20-second timer; registration starts only if none is in
        // progress. Timers are cleared in onPause, so timers from earlier resumes do not fire.
        registerDevice();
        // Timeout: if the device has not been added after 20s, show the failure page
        disposables.add(Flowable.timer(20L, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(l -> isPending(l))
                .subscribe(this::onTimeout));
    }

    /**
     * The tick value is ignored. The timer passes only while no device was added: if registration
     * succeeds at 12s, the 20s tick is dropped.
     */
    private boolean isPending(Long count) {
        return !deviceAdded;
    }

    /**
     * Runs on the main thread because of observeOn before the filter.
     */
    private void onTimeout(Long count) {
        // Timeout — navigate to binding failed screen
        ((AccountLoginActivity) getActivity()).showFragmentByTag("added device failed", true);
    }

    private void showLoading() {
        updateTheme(rootView);
    }

    /**
     * Start infinite rotation animation for the loading icon.
     */
    private void startRotation() {
        // Pivots at the icon's center (0.5 of its own size on each axis).
        RotateAnimation rotate = new RotateAnimation(0.0F, 360.0F,
                Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        // One linear turn every 2.5 seconds, restarted forever until the view stops it.
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(2500L);
        rotate.setInterpolator(new LinearInterpolator());
        loadingIcon.startAnimation(rotate);
    }

    // CompositeDisposable for managing Flowables
    CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onPause() {
        // clear() disposes the pending timers but leaves the container usable for the next
        // onResume.
        disposables.clear();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (disposables != null) {
            // dispose() leaves the container disposed for good, and anything added to it later is
            // disposed at once.
            disposables.dispose();
        }
        super.onDestroy();
    }

    /**
     * Register the device with the IoT account.
     * On success -> show "discover this device" dialog.
     * On failure -> navigate to binding failed screen.
     */
    private void registerDevice() {
        // Returns silently without a host AccountLoginActivity or a current device; then only the
        // 20s timer moves the page on.
        if(getActivity() == null)
            return;
        if(!(getActivity() instanceof AccountLoginActivity))
            return;

        AccountLoginActivity activity = (AccountLoginActivity)getActivity();
        DeviceItem deviceItem = activity.getCurrentDevice();
        if(deviceItem == null)
            return;
        // Checked after the host checks, so an early return never leaves the flag set.
        if(registering)
            return;
        registering = true;

        // Register device to the cloud
        IOTRegistDeviceParam info = new IOTRegistDeviceParam();
        // The parameters carry the device, the activity as context and the device's current name
        // as oldDeviceName, with bShowDlg off.
        info.deviceItem = deviceItem;
        info.bShowDlg = false;
        info.cxt = activity;
        info.oldDeviceName = deviceItem.Name;

        DeviceRegistrar.registerDevice(info, new DeviceRegistrar.RegisterCallback() {
            @Override
            public void onSuccess() {
                // Set before the dialog opens, so a timer firing while the dialog is up is
                // filtered out.
                deviceAdded = true;
                showDiscoverDialog();
            }

            @Override
            public void onFailure() {
                deviceAdded = false;
                // Cleared so that a later onResume, for example after Retry returns here, can
                // register again.
                registering = false;
                activity.showFragmentByTag("added device failed", true);
            }
        });
    }

    /**
     * Show a dialog asking user to discover the device with Alexa.
     * On OK, navigates to binding success screen.
     */
    private void showDiscoverDialog() {
        MessageDlgItem dlgItem = new MessageDlgItem();
        dlgItem.activity = (AccountLoginActivity) getActivity();
        dlgItem.title = SkinStrings.getString("");
        dlgItem.message = SkinStrings.getString("Now_please_tell_Alexa_to_discover_this_device");
        dlgItem.btnConfimText = SkinStrings.getString("OK");
        dlgItem.btnConfimColor = ThemeColors.colorPrimary;

        // OK dismisses the dialog before opening the success page.
        MessageDialogManager.showSingleButton(dlgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialogManager.dismissDialog();
                ((AccountLoginActivity) getActivity()).showFragmentByTag("added device successfully", true);
            }
        });
    }

    public void setupListeners() {
    }
}
