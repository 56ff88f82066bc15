/*
 * Provides a login form for the music service. Username and password fields are prefilled from the
 * login info stored for the current device. A single click listener checks that both fields are
 * non-empty and shows a loading indicator. It then sends the email and the natively encrypted
 * password to the login API. On success it stamps the current device's UUID and the typed
 * credentials onto the returned user info, stores it twice in the local store and swaps in the
 * main content fragment. On failure it shows a toast. Touching the empty background clears focus
 * and hides the soft keyboard.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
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
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzGetUserInfoItem;
import com.galsaza.ndk.WiimuNDK;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.MessageDialogManager;
import com.galsaza.view.dlg.msgdlg.MessageDlgItem;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.AppConfig;
import config.ThemeColors;

public class FragQobuzLogin extends FragQobuzBase {

    private TextView titleView = null;
    private Button confirmButton = null;
    private Button backButton = null;
    private Button moreButton = null;
    /**
     * Created when the fragment is constructed, so the code it posts runs on that thread's looper,
     * normally the UI thread.
     */
    private Handler handler = new Handler();
    private EditText usernameEdit = null;
    private EditText passwordEdit = null;
    private ImageView passwordToggle;
    /**
     * Last login info read from the local store, used only to prefill the form.
     */
    private QobuzGetUserInfoItem userInfo = null;


    /**
     * One listener serves the back, more, confirm and password-toggle views, and it picks the
     * branch by comparing the clicked view's identity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (backButton == v) {
                // Focus is cleared and the keyboard hidden before navigating away, so the soft
                // keyboard does not stay over the next page.
                rootView.clearFocus();
                hideKeyboard(usernameEdit);
                hideKeyboard(passwordEdit);
                FragQobuzLogin.this.navigateBack();
            } else if (moreButton == v) {
            } else if (confirmButton == v) {
                final String email = usernameEdit.getText().toString();
                final String password = passwordEdit.getText().toString();
                // The email is checked first and the handler returns after one dialog, so at most
                // one hint dialog is shown per tap even if both fields are empty.
                if (StringUtils.isEmpty(email)) {
                    MessageDlgItem dlgItem = new MessageDlgItem();
                    dlgItem.activity = getActivity();
                    dlgItem.title = SkinStrings.getString("qobuz_Hint");
                    dlgItem.message = SkinStrings.getString("qobuz_The_username_can_t_be_empty");
                    dlgItem.btnConfimText = SkinStrings.getString("qobuz_Confirm");
                    dlgItem.btnConfimColor = ThemeColors.colorPrimary;
                    MessageDialogManager.showSingleButton(dlgItem, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageDialogManager.dismissDialog();
                        }
                    });
                    return;
                }
                if (StringUtils.isEmpty(password)) {
                    MessageDlgItem dlgItem = new MessageDlgItem();
                    dlgItem.activity = getActivity();
                    dlgItem.title = SkinStrings.getString("qobuz_Hint");
                    dlgItem.message = SkinStrings.getString("qobuz_The_password_can_t_be_empty");
                    dlgItem.btnConfimText = SkinStrings.getString("qobuz_Confirm");
                    dlgItem.btnConfimColor = ThemeColors.colorPrimary;
                    MessageDialogManager.showSingleButton(dlgItem, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageDialogManager.dismissDialog();
                        }
                    });
                    return;
                }

                String loadingText = SkinStrings.getString("qobuz_Loading____");
                // Either the base class's custom progress dialog or the application-wide loading
                // dialog is used. Each callback below closes the same kind it opened.
                if (AppConfig.useCustomLoadingDialog) {
                    dialogItem.cxt = getActivity();
                    dialogItem.message = SkinStrings.getString("");
                    dialogItem.visible = true;
                    dialogItem.bNavigationBackClick = true;
                    dialogItem.bAutoDefineDialog = true;
                    updateProgressDialog(dialogItem);
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), true, loadingText);
                }

                WiimuNDK ndk = new WiimuNDK();


                // Only the encrypted form of the password is sent; the plain text stays in the
                // local final variable for storage after a successful login.
                QobuzApi.login("Qobuz", email, ndk.encryptPwd(password), "",
                        new QobuzApi.UserInfoCallback() {
                            @Override
                            public void onSuccess(final QobuzGetUserInfoItem result) {
                                if (AppConfig.useCustomLoadingDialog) {
                                    onRefreshData();
                                } else {
                                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                }

                                // The result is tied to the currently selected device before
                                // saving, so each device keeps its own account.
                                result.guid = WAApplication.instance.currentDevice.devInfoExt.getDeviceUUID();
                                // The typed, unencrypted password is kept on the result so that
                                // initViews can refill the form on the next visit.
                                result.password = password;
                                result.username = email;
                                QobuzLocalStore.getInstance().saveUserInfoForDevice(result);
                                QobuzLocalStore.getInstance().saveLoginInfoForDevice(result);
                                // The callback may arrive off the UI thread, so the fragment swap
                                // is posted through the handler. The login fragment is hidden, not
                                // removed.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        FragQobuzMainContent content = new FragQobuzMainContent();
                                        FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, content, false);
                                        FragmentSwitcher.hideFragment(getActivity(), FragQobuzLogin.this);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                if (AppConfig.useCustomLoadingDialog) {
                                    onRefreshData();
                                } else {
                                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                }
                                // Every failure gives the same toast, whatever the error, and the
                                // form keeps its contents for another attempt.
                                String text = SkinStrings.getString("qobuz_Login_failed");
                                WAApplication.instance.showToastWithDuration(getActivity(), true, text, Gravity.CENTER);
                            }
                        });


            }
            else if (v == passwordToggle) {
                // HideReturnsTransformationMethod means the text is currently visible. Each tap
                // flips between masked and visible and swaps the icon to match.
                if (passwordEdit.getTransformationMethod() instanceof HideReturnsTransformationMethod) {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.mipmap.muzo_icon_password_invisible);
                } else {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.mipmap.muzo_icon_password_visible);
                }

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The shared footer is hidden while the login page is shown.
        FragMenuContentCT.setFooterHidden(getActivity(), true);
    }

    /**
     * 创建view树
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tree is inflated once, but initViews runs on every call. That re-reads the stored
        // login and overwrites anything typed when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qobuz_login, null);
        }

        initViews();
        bindListeners();
        applySkin();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * UI绑定成员变量
     */
    @Override
    public void initViews() {
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        usernameEdit = (EditText) rootView.findViewById(R.id.veditname);
        passwordEdit = (EditText) rootView.findViewById(R.id.veditpwd);
        passwordToggle = (ImageView) rootView.findViewById(R.id.pw_visibility);
        confirmButton = (Button) rootView.findViewById(R.id.vconfirm);

        confirmButton.setText(SkinStrings.getString("qobuz_Login"));
        titleView.setText(SkinStrings.getString("qobuz_Qobuz").toUpperCase());
        initPageView(rootView);
        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackgroundResource(R.drawable.selector_icon_qobuz_more);

        usernameEdit.setHint(SkinStrings.getString("qobuz_Email_Username"));
        passwordEdit.setHint(SkinStrings.getString("qobuz_Password"));
        // Returns null when nothing is stored, in which case the fields keep only their hints.
        userInfo = QobuzLocalStore.getInstance().getLoginInfoForDevice();
        if (userInfo != null) {
            usernameEdit.setText(userInfo.username);
            passwordEdit.setText(userInfo.password);
        }
    }

    /**
     * 绑定事件
     */
    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        passwordToggle.setOnClickListener(clickListener);
        // Returns false so the touch is not consumed and normal handling continues; the root only
        // loses focus when it had it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rootView.hasFocus()) {
                    rootView.clearFocus();
                    hideKeyboard(usernameEdit);
                    hideKeyboard(passwordEdit);
                }
                return false;
            }
        });

    }

    public void applySkin() {
        Resources res = WAApplication.instance.getResources();
        Drawable drawableBtn = res.getDrawable(R.drawable.btn_background);
        drawableBtn = SkinStrings.wrapDrawable(drawableBtn);
        // The button background follows the active or selected theme colour by state, through a
        // colour state list applied after wrapping.
        drawableBtn = SkinStrings.tintDrawable(drawableBtn, SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        confirmButton.setBackground(drawableBtn);
        confirmButton.setTextColor(ThemeColors.colorSurface);

        Drawable usernameIcon = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_003);
        usernameIcon = SkinStrings.tintDrawableWithColor(WAApplication.instance, usernameIcon, ThemeColors.colorOverlay);
        // The tint helper's result is checked before use, and on null the field is left without a
        // leading icon.
        if (usernameIcon != null) {
            usernameEdit.setCompoundDrawables(usernameIcon, null, null, null);
        }
        usernameEdit.setTextColor(ThemeColors.colorOverlay);

        Drawable passwordIcon = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_005);
        passwordIcon = SkinStrings.tintDrawableWithColor(WAApplication.instance, passwordIcon, ThemeColors.colorOverlay);
        if (passwordIcon != null) {
            passwordEdit.setCompoundDrawables(
                    passwordIcon, null, null, null
            );
        }
        passwordEdit.setTextColor(ThemeColors.colorOverlay);

    }

    private void hideKeyboard(View v) {
        // Focus is cleared before the window token is used, so the field stops holding input while
        // the keyboard closes. The hide call is made only when the input method manager exists and
        // is active.
        v.clearFocus();
        InputMethodManager systemService = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (systemService != null && systemService.isActive()) {
            systemService.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

}
