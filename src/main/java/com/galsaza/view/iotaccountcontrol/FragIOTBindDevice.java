/*
 * Shows the account that is logged in for the device selected in AccountLoginActivity, and offers
 * three actions: bind that device, log out, or change the password. onCreateView inflates the
 * layout once and keeps it in rootView, then runs initViews, bindListeners and setupUi in that
 * order, because the later two use the views initViews looks up. Binding and the password reset
 * run through asynchronous callbacks that open and close a countdown dialog via showLoading and
 * hideLoading, and post some navigation through uiHandler. Logout only clears the stored
 * credentials and switches to the sign-in fragment by tag.
 */
package com.galsaza.view.iotaccountcontrol;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.iotaccountcontrol.autoenable.FragConnectToAlexa;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import com.galsaza.view.iotaccountcontrol.registration.DeviceRegistrar;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;

import config.AppConfig;
import config.ThemeColors;

public class FragIOTBindDevice extends FragIOTAccountLoginBase {

    private final String TAG = " FragIOTBindDevice ";

    /**
     * Cached view tree: when the fragment returns from the back stack, onCreateView hands back the
     * same views with their text, listeners and colors already set.
     */
    private View rootView = null;

    private RelativeLayout header;
    private Button backButton;
    private TextView titleText;

    private LinearLayout contentLayout;
    private TextView hintText;
    private TextView accountLabel;
    private TextView usernameText;
    private TextView logoutText;
    private TextView changePasswordText;
    private Button bindButton;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * navigation posted here from callbacks runs on that thread.
     */
    private Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Setup runs only on the first call; later calls skip it and return the cached view.
        if (rootView == null) {
            rootView =  inflater.inflate(R.layout.frag_direct_iot_add_device_default, null);

            initViews();
            bindListeners();
            setupUi();
            bindClickListeners(rootView);
        }
        return rootView;
    }

    public void initViews()  {
        // The header title depends only on AppConfig.pairingMode; the rest of the page is the same
        // in both modes.
        if (AppConfig.pairingMode) {
            setTitleText(rootView, SkinStrings.getString("Pairing Device"));
        } else {
            setTitleText(rootView, SkinStrings.getString("BIND DEVICE"));
        }
        setBackVisible(rootView,true);
        setButtonVisible(rootView, false);
        header = (RelativeLayout) rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);

        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
        bindButton= (Button) rootView.findViewById(R.id.btn_bind);
        hintText = (TextView) rootView.findViewById(R.id.txt_username_label0);
        accountLabel = (TextView) rootView.findViewById(R.id.txt_username_label1);
        usernameText= (TextView) rootView.findViewById(R.id.txt_username);
        logoutText= (TextView) rootView.findViewById(R.id.txt_logout);
        changePasswordText= (TextView) rootView.findViewById(R.id.txt_changepassword);

        // When no username is stored, the layout's own text stays in place rather than being
        // replaced by an empty value.
        String username = IOTLocalPreference.Companion.getUsername();
        if (!StringUtils.isEmpty(username)) {
            usernameText.setText(username);
        }

        // Each label is looked up by key through SkinStrings, so the displayed text comes from the
        // skin's string table.
        hintText.setText(SkinStrings.getString("iot_Your_device_is_not_binded__nClick_the___Binding_Device___button_to_complete_the_operation__n__n_Afte"));
        accountLabel.setText(SkinStrings.getString("iot_Current_device_login_account_"));
        bindButton.setText(SkinStrings.getString("iot_Binding_device"));
        logoutText.setText(SkinStrings.getString("iot_Log_out"));
        changePasswordText.setText(SkinStrings.getString("iot_Change_password"));
    }

    @Override
    public void onBackAction() {
        // After the base handling, this closes the whole AccountLoginActivity rather than popping
        // this fragment; the cast requires that activity as the host.
        super.onBackAction();
        ((AccountLoginActivity)getActivity()).exitActivity();
    }

    public void bindListeners() {
        // Each listener forwards to a private handler that ignores the clicked View.
        bindButton.setOnClickListener(view -> { onBindClicked(view); });
        logoutText.setOnClickListener(view -> { onLogoutClicked(view); });
        changePasswordText.setOnClickListener(view -> { onChangePasswordClicked(view); });
    }

    private void onBindClicked(View unused) {
        bindDevice();
    }

    private void onLogoutClicked(View unused) {
        logout();
    }

    private void onChangePasswordClicked(View unused) {
        forgetPassword();
    }

    public void setupUi() {
        updateTheme();
    }

    /**
     * Both showLoading and hideLoading post through this one handler, so they run in the order
     * they were called.
     */
    Handler loadingHandler = new Handler();

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void updateTheme() {
        applyTheme(rootView);
        applyThemeColors();
    }

    // Shows the loading dialog, which closes itself after the given time in milliseconds
    private void showLoading(int timeout) {
        // Because the show is queued, a hideLoading called right afterwards still runs after the
        // dialog has been opened.
        loadingHandler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance
                        .showCountdownDialog(getActivity(), timeout, null);
            }
        });
    }

    private void hideLoading() {
        loadingHandler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance
                        .toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }

    private void bindDevice() {
        // Binding silently does nothing when there is no host, the host is not
        // AccountLoginActivity, or no current device is selected; no dialog is shown in these
        // cases.
        if (getActivity() == null) {
            return;
        }

        if (!(getActivity() instanceof AccountLoginActivity)) {
            return;
        }

        AccountLoginActivity activity = (AccountLoginActivity)getActivity();
        DeviceItem deviceItem = activity.getCurrentDevice();
        if (deviceItem == null) {
            return;
        }

        // bShowDlg is false, and this method shows its own 30-second countdown instead;
        // oldDeviceName carries the device's current Name.
        IOTRegistDeviceParam param = new IOTRegistDeviceParam();
        param.deviceItem = deviceItem;
        param.bShowDlg = false;
        param.cxt = activity;
        param.oldDeviceName = deviceItem.Name;

        // 30000 ms, so the countdown dialog closes itself after 30 seconds if neither callback has
        // hidden it first.
        showLoading(30000);
        DeviceRegistrar.registerDevice(param, new DeviceRegistrar.RegisterCallback() {
            @Override
            public void onSuccess() {
                AppLogger.info("IOT_SERVICE", "onIOTRegisterDevice bind success");
                hideLoading();

                // Navigation is posted to uiHandler so that the fragment switch runs on the
                // handler's thread rather than on the registration callback's thread.
                uiHandler.post(() -> navigateNext());
            }

            private void navigateNext() {
                // The host is checked again because the fragment may have lost or changed its
                // activity while registration was running.
                if (!(getActivity() instanceof AccountLoginActivity)) {
                    return;
                }
                // With alexaFlowEnabled the user goes straight to FragConnectToAlexa; otherwise
                // the activity shows the fragment tagged "added device successfully".
                if (AppConfig.alexaFlowEnabled) {
                    ((AccountLoginActivity) getActivity()).showFragment(new FragConnectToAlexa(), true);
                } else {
                    ((AccountLoginActivity) getActivity()).showFragmentByTag("added device successfully", true);
                }
            }

            @Override
            public void onFailure() {
                AppLogger.info("IOT_SERVICE", "onIOTRegisterDevice bind failed");
                hideLoading();
                // The failure toast is shown directly from the callback with getActivity(), not
                // through uiHandler, and the user stays on this page to retry.
                WAApplication.instance.showToast(getActivity(), true,
                        "Binding failed, please try again");
            }
        });
    }

    private void applyThemeColors() {
        // The header, title and content views are checked for null before they are colored; the
        // back icon is tinted and then combined with a two-state drawable that uses colorTitle
        // normally and colorSecondary when selected.
        if (header != null) {
            header.setBackgroundColor(ThemeColors.colorBackdrop);
        }
        if (titleText != null) {
            titleText.setTextColor(ThemeColors.colorTitle);
        }
        if (contentLayout != null) {
            contentLayout.setBackgroundColor(ThemeColors.colorSubtitle);
        }

        Drawable backDrawable = SkinStrings.getTintedDrawable(
                WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back
                ));
        backDrawable =
                SkinStrings.combineDrawables(backDrawable,
                        SkinStrings.createColorDrawable(ThemeColors.colorTitle, ThemeColors.colorSecondary));
        if (backDrawable != null && backButton != null) {
            backButton.setBackground(backDrawable);
        }

        applyButtonTheme();

        // These three views are used without null checks, so they must exist in the inflated
        // layout.
        hintText.setTextColor(ThemeColors.colorBlack);
        accountLabel.setTextColor(ThemeColors.colorBlack);
        usernameText.setTextColor(ThemeColors.colorBlack);
    }

    private void applyButtonTheme() {
        int colorNormal = ThemeColors.colorActive;
        int colorSelected = ThemeColors.colorSelected;

        Drawable bindButtonBg = SkinStrings.getResourceDrawable("shape_iot_login_bg");
        // The bind button background combines the login shape with colorActive for the normal
        // state and colorSelected for the selected state.
        bindButtonBg = SkinStrings.combineDrawables(bindButtonBg,
                SkinStrings.createColorDrawable(colorNormal, colorSelected));
        if (bindButtonBg != null && bindButton != null) {
            bindButton.setBackground(bindButtonBg);
        }
    }

    private void logout() {
        showLoading(20000);

        // Logout clears the stored username, password and access token and resets the save time to
        // 0; no server call is made.
        IOTLocalPreference.Companion.setUsername("");
        IOTLocalPreference.Companion.setSaveTime(0L);
        IOTLocalPreference.Companion.setPassword("");
        IOTLocalPreference.Companion.setAccessToken("");

        ((AccountLoginActivity) getActivity()).showFragmentByTag("SIGN IN", false);

        // This hide is queued right behind the show in the previous step, so the dialog only
        // flashes briefly and does not wait out the 20 seconds.
        hideLoading();
    }

    private void forgetPassword() {
        showLoading(20000);

        // The stored username is passed to the activity before the request starts, so later pages
        // can read it from there.
        String userName = IOTLocalPreference.Companion.getUsername();
        ((AccountLoginActivity) getActivity()).setAccountPassword(userName);

        ApiCallbacks.Callback2 callback2 = new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object o) {
                hideLoading();

                // A null result or a missing code only closes the dialog and leaves the user on
                // this page.
                if (o == null) {
                    return;
                }

                HttpResponse resp = (HttpResponse) o;
                AppLogger.info("IOT_SERVICE", " FragIOTBindDevice iotForgetPasswordAccount: " + resp.body);

                NormalCallBack bean= GsonUtil.fromJson(resp.body, NormalCallBack.class);
                if(bean==null|| StringUtils.isEmpty(bean.getCode())){
                    return ;
                }

                // Code "0" posts a switch to FragIOTVerification in change-password mode; any
                // other code switches directly to the "FORGET PASSWORD" fragment from the
                // callback.
                if(bean.getCode().equals("0")){
                    uiHandler.post(() -> showVerification());

                }else{
                    ((AccountLoginActivity)getActivity()).showFragmentByTag("FORGET PASSWORD", true);

                }
            }

            private void showVerification() {
                FragIOTVerification verifyFragment = new FragIOTVerification();
                verifyFragment.setChangePassword(true);
                ((AccountLoginActivity)getActivity()).showFragment(verifyFragment, true);
            }

            @Override
            public void onFailure(Exception e) {
                hideLoading();

                // A request error logs the exception message and also falls back to the "FORGET
                // PASSWORD" fragment.
                AppLogger.error("IOT_SERVICE", " FragIOTBindDevice Getting result of sign-up is failed:" + e.getMessage());
                ((AccountLoginActivity)getActivity()).showFragmentByTag("FORGET PASSWORD", true);
            }
        };

        // The request is sent only after the callback is built; the 20-second countdown shown at
        // the start covers the wait.
        IotAccountService.Companion.getInstance().forgotPassword(userName, callback2);
    }
	
}
