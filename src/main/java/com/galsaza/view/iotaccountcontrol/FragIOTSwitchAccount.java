/*
 * Shows the signed-in account and offers two actions. The switch button logs out by clearing the
 * stored username, save time and tokens and returning to the sign-in screen. The change-password
 * link asks the account service to send a reset code and, on a "0" reply, opens the verification
 * screen in change-password mode. The view is inflated and wired once and cached in rootView.
 * Network replies arrive through callbacks that post the next screen change to callbackHandler.
 */
package com.galsaza.view.iotaccountcontrol;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;

import config.AppConfig;
import config.ThemeColors;

public class FragIOTSwitchAccount extends FragIOTAccountLoginBase {
    private View rootView;
    private Handler callbackHandler;
    Handler mainHandler;
    private TextView accountText;
    private TextView changePasswordText;
    private Button switchAccountButton;
    private AccountLoginActivity activity;
    private LoadingDialog3 loadingDialog;
    ImageView logoImage;
    private final String logTag = " FragIOTSwitchAccount ";

    public FragIOTSwitchAccount() {
        rootView = null;
        // Both handlers are built with no Looper argument, so they post to the looper of the
        // thread that constructs the fragment.
        mainHandler = new Handler();
        callbackHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (AccountLoginActivity) getActivity();

        // Building only while rootView is null means a later onCreateView call returns the same
        // tree and listeners instead of inflating and wiring them again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot_switch_account_default, null);
            initViews();
            setListeners();
            applyTheme();
            bindClickListeners(rootView);
        }

        return rootView;
    }

    public void initViews() {
        setBackVisible(rootView, true);

        logoImage = rootView.findViewById(R.id.vsplash_logo);
        accountText = (TextView) rootView.findViewById(R.id.txt_account);
        changePasswordText = (TextView) rootView.findViewById(R.id.txt_change_password);
        switchAccountButton = rootView.findViewById(R.id.btn_switch_account);
        // An empty stored username falls back to the literal "E-mail", so the message always has a
        // value to insert and highlight.
        String account = IOTLocalPreference.Companion.getUsername();
        if (StringUtils.isEmpty(account))
            account = "E-mail";

        String value = SkinStrings.getString("iot_Your_current_login_account_is__n_n____If_you_want_to_switch_accounts__n_nplease_log_out_first_");
        // The skin string is a format pattern, and the account goes in at its format specifier.
        value = String.format(value, account);
        // Highlight the account inside the message
        int start = value.indexOf(account);
        SpannableString spannableString = new SpannableString(value);
        if (start > 0) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.colorAccent);
                    ds.setUnderlineText(true);
                }

                // onClick is empty because the ClickableSpan is used only for its accent colour
                // and underline.
                @Override
                public void onClick(View widget) {
                }
            }, start, start + account.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        accountText.setTextColor(ThemeColors.colorOverlay);
        // A transparent highlight colour keeps a coloured highlight from showing over the message
        // text.
        accountText.setHighlightColor(Color.TRANSPARENT);
        accountText.setText(spannableString);

        // This dialog is shown by requestForgotPassword and closed by its callbacks.
        loadingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);

        setTitleText(rootView, SkinStrings.getString("iot_LOGIN"));
        logoImage.setVisibility(View.GONE);
        switchAccountButton.setText(SkinStrings.getString("iot_Switch_Account"));
        changePasswordText.setText(SkinStrings.getString("iot_Change_your_password_"));
    }

    public void setListeners() {
        if (switchAccountButton != null) {
            // Switch Account goes through onMoreClicked to logout, and the change-password text
            // goes through styleBackButton to requestForgotPassword.
            switchAccountButton.setOnClickListener(view -> onMoreClicked(view));
        }

        if (changePasswordText != null) {
            changePasswordText.setOnClickListener(view -> styleBackButton(view));
        }
    }

    private void onMoreClicked(View view) {
        logout();
    }

    private void styleBackButton(View view) {
        requestForgotPassword();
    }

    private void requestForgotPassword() {
        // The loading dialog is dismissed first thing in both onSuccess and onFailure, so it
        // closes on every outcome of the request.
        loadingDialog.show();
        String account = IOTLocalPreference.Companion.getUsername();
        // Stored in the activity so the verification screen can read it back: through
        // getAccountPassword when it resends a code, and through getAccountCode to name the mailbox.
        activity.setAccountPassword(account);
        activity.setAccountCode(account);
        IotAccountService.getInstance().forgotPassword(account, new ApiCallbacks.Callback2() {

            @Override
            public void onSuccess(Object result) {
                loadingDialog.dismiss();
                // A null result returns with the dialog closed and no navigation.
                if (result == null)
                    return;

                HttpResponse response = (HttpResponse) result;
                LogHelper.AppLogger.info("IOT_SERVICE", logTag + "iotForgetPasswordAccount: " + response.body);
                NormalCallBack normalCallBack = GsonUtil.fromJson(response.body, NormalCallBack.class);
                if (normalCallBack == null) {
                    return;
                }
                // Code "0" opens verification. Any other non-empty code, like onFailure, switches
                // to the "FORGET PASSWORD" screen. An empty code, or a body Gson cannot map,
                // leaves the user on this screen.
                if (!StringUtils.isEmpty(normalCallBack.getCode())) {
                    if (normalCallBack.getCode().equals("0")) {
                        // Posting to callbackHandler runs the fragment change on that handler's
                        // thread rather than on the thread that ran the callback.
                        callbackHandler.post(() -> openVerification());
                    } else {
                        ((AccountLoginActivity) getActivity()).showFragmentByTag("FORGET PASSWORD", true);
                    }
                } else {
                    return;
                }
            }

            private void openVerification() {
                FragIOTVerification fragIotVerification = new FragIOTVerification();
                // The flag has to be set before the new fragment builds its view, because its
                // title, hint and Next target are chosen from it.
                fragIotVerification.setChangePassword(true);
                ((AccountLoginActivity) getActivity()).showFragment(fragIotVerification, true);
            }

            @Override
            public void onFailure(Exception result) {
                loadingDialog.dismiss();
                LogHelper.AppLogger.error("IOT_SERVICE", logTag + "Getting result of sign-up is failed:" + result.getMessage());
                ((AccountLoginActivity) getActivity()).showFragmentByTag("FORGET PASSWORD", true);
            }
        });
    }

    public void applyTheme() {
        applyThemeViews();
    }

    private void applyThemeViews() {
        applyTheme(rootView);
        applyButtonBackground();
    }

    private void applyButtonBackground() {
        if (changePasswordText != null) {
            changePasswordText.setTextColor(ThemeColors.colorOverlay);
        }

        // The background is the skin's login shape tinted with a state list: colorActive normally
        // and colorSelected when pressed. It is applied only if the skin supplies the drawable.
        int color = ThemeColors.colorActive;
        int colorPressed = ThemeColors.colorSelected;
        Drawable shape = SkinStrings.getDrawable("shape_iot_login_bg");
        Drawable drawable = SkinStrings.tintDrawable(shape, SkinStrings.createColorStateList(color, colorPressed));
        if (switchAccountButton != null && drawable != null) {
            switchAccountButton.setTextColor(ThemeColors.colorSurface);
            switchAccountButton.setBackground(drawable);
        }
    }

    /**
     * Both dialog helpers post to mainHandler, so they run on its thread in the order they were
     * posted.
     */
    private void showMessage(int timeout) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showCountdownDialog(getActivity(), timeout, null);
            }
        });
    }

    private void dismissMessage() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }

    private void logout() {
        // Logout is local only, with no service call: the username, save time and both tokens are
        // cleared, then the sign-in screen is shown. dismissMessage is posted to the same handler
        // after showMessage, so it runs after the dialog request.
        showMessage(20000);

        // Clear the stored login data
        IOTLocalPreference.Companion.setUsername("");
        IOTLocalPreference.Companion.setSaveTime(0L);
        IOTLocalPreference.Companion.setAccessToken("");
        IOTLocalPreference.Companion.setRefreshToken("");
        activity.showFragmentByTag("SIGN IN", false);

        dismissMessage();
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        // AppConfig.iotAccountUseBackStack chooses between popping this fragment off the
        // activity's back stack and closing the whole activity.
        if (AppConfig.iotAccountUseBackStack) {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else {
            activity.finish();
        }
    }
}
