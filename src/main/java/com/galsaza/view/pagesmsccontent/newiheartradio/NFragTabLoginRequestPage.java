/*
 * Shows an iHeartRadio email and password form that asks a speaker device to sign in, then checks
 * the device's user info to decide which page comes next. A login click validates the input,
 * encrypts the password with the native helper, shows a loading dialog and calls
 * IHeartRadioAction.login. Its callback saves the session under a device UUID and chains into
 * requestUserInfo, whose callback replaces this fragment with the alarm page or the private
 * content page. The inherited handler, itemInfo, alarmMode and deviceUuid fields are shared by
 * these steps, and several steps stop early when handler is null.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioAction;
import com.galsaza.action.iheartradio.IHeartRadioAction.DeviceLoginCallback;
import com.galsaza.action.iheartradio.IHeartRadioAction.IHeartRadioCallback;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.newiheartradio.IHRLoginItem;
import com.galsaza.model.newiheartradio.IHRLoginResult;
import com.galsaza.model.newiheartradio.IHRPullToRefreshResult;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.ndk.WiimuNDK;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesdevconfig.alexa_alarm.view.FragAlarmiHeartMain;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioBase;
import com.galsaza.view.pagesmsccontent.newiheartradio.utils.DialogHelper;

import java.util.Observable;

public class NFragTabLoginRequestPage extends IHeartRadioBase {
    private TextView titleView;
    private Button backButton;
    private EditText emailEdit;
    private EditText passwordEdit;
    private ImageView passwordToggle;
    private Button loginButton;
    private Activity hostActivity;
    private Context appContext;
    /**
     * Login result stored for the current device's UUID, read in initViews; stays null when there
     * is no device or nothing is stored.
     */
    private IHRLoginResult cachedUserInfo = null;

    /**
     * Shared by every error dialog; it only closes the dialog and leaves the typed text in place,
     * so the user can retry.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogHelper.dismissDialog();
        }
    };

    /**
     * One listener serves both loginButton and passwordToggle, which it tells apart by comparing
     * the clicked view's identity.
     */
    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The keyboard is hidden before branching, so a click on either the login button or
            // the visibility toggle closes it.
            hideKeyboard(emailEdit);
            hideKeyboard(passwordEdit);

            if (loginButton == view) {
                String email = emailEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString();

                // matches() tests the whole trimmed string: it needs at least one character before
                // and after an @. For example "a@b" passes, while "@b" and "ab" fail.
                if (!email.matches(".+[@].+")) {
                    showDialog(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Invalid_Email_Address"), SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Please_enter_a_valid_address"), SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Retry"), dismissListener);
                    return;
                }

                // Length is measured on the trimmed password, but the untrimmed text is encrypted
                // and sent. For example "  abc  " trims to 3 characters and is rejected, while "
                // abcd " counts as 4 and passes.
                if (StringUtils.isEmpty(password) || password.trim().length() < 4 || password.trim().length() > 32) {
                    showDialog(SkinStrings.formatText(SkinStrings.getLocalized("iheartradio_Invalid_Password")), SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Password_must_be_4_32_characters_long__consisting_of_letters_or_numbers__with_no_spaces_"), SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Retry"), dismissListener);
                    return;
                }

                WAApplication.instance.toggleLoadingDialog(hostActivity, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Loading____"));
                // Without the inherited handler the login request is never made, because the
                // timeout runnable and the later callbacks rely on it.
                if (handler == null) return;

                // Only the encrypted form of the password from the native helper is passed to
                // login; the plain text stays in the EditText.
                WiimuNDK ndk = new WiimuNDK();
                String encryptedPassword = ndk.encryptPwd(password);

                String loadingText = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Loading____");
                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), true, loadingText);
                if (handler != null) {
                    // Fallback of 20*1000 ms, which is 20 seconds, that closes the loading dialog
                    // if no callback has done so. It is not cancelled, so it may still run after a
                    // callback has already closed the dialog.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
                        }
                    }, 20*1000);
                }
                // alarmMode decides which device performs the login.
                DeviceItem currentDevice = alarmMode ? WAApplication.instance.selectedDevice : WAApplication.instance.currentDevice;

                // The result arrives on loginCallback. The same "iHeartRadio" source name is
                // passed to getUserInfo later.
                IHeartRadioAction.getInstance().login(currentDevice, "iHeartRadio", email, encryptedPassword, "", loginCallback);
            } else if (view == passwordToggle) {
                // Visibility is read from the current transformation method rather than kept in a
                // flag: HideReturnsTransformationMethod means the password is shown as plain text.
                boolean isCurrentVisible = (passwordEdit.getTransformationMethod() instanceof HideReturnsTransformationMethod);

                if (isCurrentVisible) {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.mipmap.muzo_icon_password_invisible);
                } else {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.mipmap.muzo_icon_password_visible);
                }
            }
        }
    };

    /**
     * Handles the device's reply to login. A usable session moves on to fetching user info, and
     * any other reply shows an authentication error and clears the stored login result.
     */
    private DeviceLoginCallback loginCallback = new DeviceLoginCallback() {
        @Override
        public void onSuccess(IHRLoginResult obj) {
            IHRLoginItem item = (IHRLoginItem) obj;
            // The session counts as valid only when it is non-null, non-empty and not the literal
            // text "null"; every other value takes the failure branch.
            if (item.sessionId != null && item.sessionId.length() != 0 && !item.sessionId.equals("null")) {
                String email = emailEdit.getText().toString();

                // The email is read from the field when the callback runs, not from the request,
                // and stored on the item so that saveLoginResult keeps it with the session.
                item.email = email;

                DeviceInfoExt deviceInfoExt = getCurrentDeviceInfo();
                // The save is skipped when there is no current device. The UUID always comes from
                // currentDevice, even in alarmMode where login used selectedDevice.
                if (deviceInfoExt != null) IHeartRadioUserManager.getInstance().saveLoginResult(obj, deviceInfoExt.getDeviceUUID());

                if (handler == null) return;
                AppLogger.log("APP-UI", "从盒子登录成功！！！");
                // The loading dialog stays open here; userInfoCallback or the 20-second fallback
                // in requestUserInfo closes it.
                requestUserInfo();

            } else {
                // The dialog is shown through the handler so it runs on that handler's thread
                // rather than on the callback's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Authentication_Failed"), SkinStrings.getString(WAApplication.instance, 0, "iheartradio_The_email_password_does_not_match_our_records__Please_try_again_"), SkinStrings.getString(WAApplication.instance, 0, "iheartradio_OK"), dismissListener);
                    }
                });
                IHeartRadioUserManager sharedInstance = IHeartRadioUserManager.getInstance();

                IHRLoginItem empty = new IHRLoginItem();
                // An empty IHRLoginItem replaces the stored login result, so a rejected attempt
                // leaves no earlier session in the manager.
                sharedInstance.setLoginResult(empty);

                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            AppLogger.log("APP-UI", "从盒子登录失败！！！" + error.getLocalizedMessage());
            // The toast shows the throwable's localized message, and the loading dialog is closed,
            // because no user-info request follows a failure.
            WAApplication.instance.showToast(itemInfo.getFragmentActivity(), true, error.getLocalizedMessage());
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
        }
    };

    /**
     * Handles the reply to getUserInfo. It closes the loading dialog first, then acts on item.msg
     * on the handler's thread.
     */
    private IHeartRadioCallback userInfoCallback = new IHeartRadioCallback() {
        @Override
        public void onSuccess(final NIHeartRadioGetUserInfoItem item) {
            AppLogger.log("APP-UI", "从盒子获取用户信息成功！！！");
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Three msg values are handled. "Auto_Define" saves the user info and
                    // navigates away; "not login" and "action timeout" only close the loading
                    // dialog again; any other value leaves the page as it is.
                    if (item.msg.equals("Auto_Define")) {
                        AppLogger.log("APP-UI", "盒子已经有iHeartRadio用户登录！！！      msg: "+item.msg+", name: " + item.name + ", profileId: "+item.profileId);

                        // Saved under the inherited deviceUuid field, while the login result was
                        // saved under the UUID from getCurrentDeviceInfo.
                        IHeartRadioUserManager.getInstance().saveUserInfo(item, deviceUuid);

                        boolean fromAlarm = false;
                        // getWhere() equal to 1 selects the alarm flow, so the user returns to the
                        // alarm iHeart page instead of the private content page.
                        if (itemInfo.getWhere() == 1) fromAlarm = true;

                        if (fromAlarm) {
                            FragAlarmiHeartMain fragAlarmiHeartMain = new FragAlarmiHeartMain();
                            fragAlarmiHeartMain.setShowHeader(true);
                            FragmentSwitcher.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), fragAlarmiHeartMain, false);
                        } else {
                            NFragPrivateMainContent fragPrivateMainContent = new NFragPrivateMainContent();
                            // Navigation is abandoned if the activity is gone; this check exists
                            // only on the non-alarm branch.
                            if (itemInfo.getFragmentActivity() == null) return;
                            fragPrivateMainContent.setItemInfo(itemInfo);
                            FragmentSwitcher.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), fragPrivateMainContent, false);
                        }

                    } else if (item.msg.equals("not login")) {
                        AppLogger.log("APP-UI", "盒子没有iHeartRadio用户登录！！！");
                        if (handler == null) return;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
                            }
                        });
                    } else if (item.msg.equals("action timeout")) {
                        AppLogger.log("APP-UI", "用户登录超时！！！");
                        if (handler == null) return;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
                            }
                        });
                    }

                }
            });
        }

        @Override
        public void onFailure(Throwable throwable) {
            AppLogger.log("APP-UI", "从盒子获取用户信息失败！！！");
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hostActivity and appContext must be cached before setPullToRefreshMode, which reads its
        // preferences through appContext; hideKeyboard also depends on appContext.
        hostActivity = getActivity();
        appContext = getActivity().getApplicationContext();
        setPullToRefreshMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so inflation, view lookup, listener setup and
        // theming run once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_niheartradio_login_request_page, null);
            initViews();
            setListeners();
            applyTheme();
            initPageView(rootView);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the views exist, so the button's enabled state matches whatever text the
        // fields hold.
        updateLoginButton();
        FragMenuContentCT.setFooterHidden(getActivity(), true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Only runs the loader the first time, tracked by the "index" preference.
    private void setPullToRefreshMode() {
        // The "index" preference works as a run-once counter. When it is 0 it is raised to 1 and
        // committed before load starts, so later calls return early while the stored value stays
        // nonzero. The loader's results are ignored, since both callbacks are empty.
        SharedPreferences settings = appContext.getSharedPreferences("index", Context.MODE_PRIVATE);
        int index = settings.getInt("index", 0);
        if (index != 0) return;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("index", ++index);
        editor.commit();

        IHeartDataLoader.load(new IHeartDataLoader.LoadCallback() {
            @Override
            public void onSuccess(IHRPullToRefreshResult iHRPullToRefreshGetTrendingResult) {

            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });

    }

    /**
     * setBackground needs API 16 (Jelly Bean), which is why the method is annotated with that
     * target.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void initViews() {
        rootView.findViewById(R.id.vheader).setBackground(null);

        backButton = (Button) rootView.findViewById(R.id.vback);

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Log_In"));

        emailEdit = (EditText) rootView.findViewById(R.id.iheart_accont_edit);
        passwordEdit = (EditText) rootView.findViewById(R.id.iheart_password_edit);
        passwordToggle = (ImageView) rootView.findViewById(R.id.pw_visibility);
        loginButton = (Button) rootView.findViewById(R.id.btn_iheart_login);

        emailEdit.setHint(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Email_Address"));
        passwordEdit.setHint(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Password"));
        loginButton.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Log_In"));

        DeviceInfoExt deviceInfoExt = getCurrentDeviceInfo();

        if (deviceInfoExt == null) {
            emailEdit.setText("");
            passwordEdit.setText("");
            return;
        }

        String deviceUUID = deviceInfoExt.getDeviceUUID();
        // Looked up by the device UUID, the same key that loginCallback uses when it calls
        // saveLoginResult.
        cachedUserInfo = IHeartRadioUserManager.getInstance().getLoginResult(deviceUUID);
        if (cachedUserInfo != null && cachedUserInfo instanceof IHRLoginItem) {
            String deviceEmail = ((IHRLoginItem) cachedUserInfo).email;
            String devicePassword = ((IHRLoginItem) cachedUserInfo).password;
            emailEdit.setText(deviceEmail);
            passwordEdit.setText(devicePassword);
        } else {
            emailEdit.setText("");
            passwordEdit.setText("");
        }

        emailEdit.setText("");
        passwordEdit.setText("");
    }

    /**
     * Unlike hideKeyboard, this helper also clears focus and uses the view's own context with
     * flags 0. It skips hiding when the input method manager is missing or inactive.
     */
    private void clearFocusAndHideKeyboard(final View inputView) {
        inputView.clearFocus();
        InputMethodManager imm = (InputMethodManager) inputView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null || !imm.isActive()) return;
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }

    @Override
    public void setListeners() {
        loginButton.setOnClickListener(loginClickListener);
        passwordToggle.setOnClickListener(loginClickListener);

        // Leaves the login page for NFragTabIndexPage and passes on the same itemInfo, so the new
        // page fills the same fragment container.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocusAndHideKeyboard(emailEdit);
                clearFocusAndHideKeyboard(passwordEdit);

                NFragTabIndexPage settingsPage = new NFragTabIndexPage();
                if (itemInfo.getFragmentActivity() == null) return;
                settingsPage.setItemInfo(itemInfo);
                FragmentSwitcher.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), settingsPage, false);
            }
        });

        // Both fields share one watcher, so editing either one re-evaluates whether login is
        // allowed.
        emailEdit.addTextChangedListener(inputWatcher);
        passwordEdit.addTextChangedListener(inputWatcher);

        // A touch on the page background drops focus and the keyboard. It returns false, so the
        // touch is not consumed and child views still receive their events.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (rootView.hasFocus()) {
                    rootView.clearFocus();
                    clearFocusAndHideKeyboard(emailEdit);
                    clearFocusAndHideKeyboard(passwordEdit);
                }

                return false;
            }
        });

    }

    /**
     * Always reads currentDevice, whatever alarmMode says. Returns null when no device is
     * set.
     */
    private DeviceInfoExt getCurrentDeviceInfo() {
        // devInfoExt is returned as it is, so callers also get null for a device whose devInfoExt
        // is null.
        DeviceItem device = WAApplication.instance.currentDevice;

        if (device == null) return null;
        DeviceInfoExt deviceInfoExt = device.devInfoExt;

        return deviceInfoExt;
    }

    /**
     * Every dialog opens on itemInfo's fragment activity through DialogHelper; dismissListener
     * closes it with DialogHelper.dismissDialog.
     */
    private void showDialog(String title, String description, String btnText, View.OnClickListener listener) {
        DialogHelper.showDialog(itemInfo.getFragmentActivity(), title, description, btnText, listener);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // The back icon is tinted with a two-color state list built from white and gray. It is
        // applied only when both the button and the drawable exist, because applyTheme may run
        // before views are bound.
        loginButton.setBackgroundResource(R.drawable.iheart_button_4_select);
        Drawable drawable = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(resources.getDrawable(R.drawable.select_icon_menu_back)),
                SkinStrings.createColorStateList(resources.getColor(R.color.white), resources.getColor(R.color.gray)));

        if (backButton != null && drawable != null)
            backButton.setBackground(drawable);

    }

    /**
     * Arms its own 20-second fallback to close the loading dialog, then picks the device with the
     * same alarmMode rule used for login, so the query reaches the device that performed the
     * login.
     */
    private void requestUserInfo() {
        if (handler == null) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
            }
        }, 20*1000);
        IHeartRadioAction instance = IHeartRadioAction.getInstance();
        DeviceItem currentDevice = alarmMode ? WAApplication.instance.selectedDevice : WAApplication.instance.currentDevice;

        instance.getUserInfo(currentDevice, "iHeartRadio", userInfoCallback);
    }

    @Override
    protected boolean isBlurEnabled() {
        // Turns off the base class's blurred background for this page.
        return false;
    }

    @Override
    protected void updateBackground() {

    }

    @Override
    public void update(Observable o, Object arg) {
        // The base class handles the notification first. For TYPE_IHEARTRDIO_CHANGED this page
        // takes no action of its own.
        super.update(o, arg);

        if (arg instanceof MessageMenuObject) {
            MessageMenuType type = ((MessageMenuObject) arg).getType();
            if (type == MessageMenuType.TYPE_IHEARTRDIO_CHANGED) {

            }
        }
    }

    /**
     * Uses the cached application context and HIDE_NOT_ALWAYS. Unlike clearFocusAndHideKeyboard,
     * it does not clear focus from the field.
     */
    protected void hideKeyboard(EditText inputText) {
        InputMethodManager imm = (InputMethodManager) appContext
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null & imm.isActive()) {
            imm.hideSoftInputFromWindow(inputText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Only onTextChanged does anything; it refreshes the login button after each edit.
     */
    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateLoginButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Both fields are trimmed before the emptiness check. For example, "a@b" with a password of "
     * " keeps the button disabled.
     */
    private void updateLoginButton() {
        String account = emailEdit.getText().toString().trim();
        String pwd = passwordEdit.getText().toString().trim();

        if (account.equals("") || pwd.equals("")) {
            setLoginEnabled(false);
        } else {
            setLoginEnabled(true);
        }
    }

    /**
     * The enabled flag and the background change together, so the button's look always matches
     * whether it accepts clicks; applyTheme sets the same enabled background.
     */
    private void setLoginEnabled(boolean enabled) {
        if (enabled) {
            loginButton.setEnabled(true);
            loginButton.setBackgroundResource(R.drawable.iheart_button_4_select);
        } else {
            loginButton.setEnabled(false);
            loginButton.setBackgroundResource(R.drawable.iheart_button_3_default);
        }

    }

}
