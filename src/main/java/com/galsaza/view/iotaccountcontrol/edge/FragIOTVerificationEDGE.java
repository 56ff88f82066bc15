/*
 * Runs the verification-code screen of the account flow in one of two modes, picked by
 * resetPasswordMode. In reset mode, Next hands the trimmed code to FragIOTResetPasswordEDGE and
 * the resend link calls forgotPassword. Otherwise Next calls verifyCode, and the resend link calls
 * resendCode. On success verifyCode posts signInAccount, which stores the username and tokens in
 * IOTLocalPreference and then posts goBackToLogin. Every server reply is parsed with Gson: a code
 * of "0" counts as success, and any other non-empty code puts the server's message into the shared
 * error dialog.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.iotaccountcontrol.model.callback.LoginCallBack;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

public class FragIOTVerificationEDGE extends FragIOTAccountLoginBase {
    private EditText codeInput;
    private Button nextButton;
    private TextView hintText, resendText;
    /**
     * Read at each tap of Next or the resend link, not when the view is built, so it must be set
     * before the user acts; the default false gives the sign-up verification path.
     */
    private boolean resetPasswordMode;
    /**
     * loadingDialog covers each request; errorDialog is one instance reused by every failure path,
     * and each path sets its message right before showing it.
     */
    private LoadingDialog3 loadingDialog, errorDialog;
    private Gson gson = new Gson();
    /**
     * Trimmed text from the last Next tap; verifyCode sends this field, not the live input.
     */
    private String code;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; network callbacks hand their follow-up steps to it.
     */
    private Handler handler = new Handler();
    ImageView logoView;
    private final String logTag = " FragIOTVerificationEDGE ";
    /**
     * Cached so a repeated onCreateView returns the same view without inflating it or adding
     * listeners again.
     */
    private View rootView = null;

    public void setResetPasswordMode(boolean resetPasswordModee) {
        resetPasswordMode = resetPasswordModee;
    }


    /**
     * Turns on tap-outside cancelling for the given dialog, then shows it.
     */
    private void showDialog(LoadingDialog3 dialog) {
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run first, because bindListeners, initStyle and applyButtonTheme use the
        // fields it looks up.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_verification, null);
            initViews();
            bindListeners();
            initStyle();
            bindClickListeners(rootView);
        }
        return rootView;
    }

    public void initViews() {
        logoView = (ImageView) rootView.findViewById(R.id.image_logo);
        codeInput = (EditText) rootView.findViewById(R.id.edit_code);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        hintText = (TextView) rootView.findViewById(R.id.txt_hint);
        resendText = (TextView) rootView.findViewById(R.id.txt_resend);
        loadingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);

        // Starts with the expired-code text; the failure paths shown here replace this message
        // before each showDialog call.
        errorDialog = new LoadingDialog3(getActivity(), false, R.style.CustomDialog_CanClose);
        errorDialog.setCancelable(false);
        errorDialog.setIcon(R.drawable.deviceaddflow_login_004);
        errorDialog.setMessage(SkinStrings.getString("Your verication code has expired. Please request a new code."), ThemeColors.colorSecondary);
        hintText.setText(SkinStrings.getString("The verification code has been sent to your mailbox.\n Please check and enter the verification code."));

        codeInput.setHint(SkinStrings.getString("Verification code"));
        setButtonVisible(rootView, false);
        setBackVisible(rootView, true);
        setTitleText(rootView, SkinStrings.getString("Verification code").toUpperCase());
        // INVISIBLE rather than GONE, so the logo keeps its space in the layout.
        logoView.setVisibility(View.INVISIBLE);
    }


    public void bindListeners() {
        // Both listeners check resetPasswordMode at tap time, so the mode can still change after
        // the view is built.
        resendText.setOnClickListener(v -> {
            onMoreClicked(v);
        });
        nextButton.setOnClickListener(v -> {
            styleBackButton(v);
        });

        // Only onTextChanged does work; it refreshes the button on every edit, deletions included.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButtonState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * In reset mode a new reset code is requested through forgotPassword; otherwise the sign-up
     * code is sent again through resendCode.
     */
    private void onMoreClicked(View v) {
        if (resetPasswordMode) {
            forgotPassword();
        } else {
            resendCode();
        }
    }

    /**
     * Runs when Next is tapped: it stores the trimmed input in code, then either opens the reset
     * screen or calls verifyCode.
     */
    private void styleBackButton(View v) {
        code = codeInput.getText().toString().trim();
        // Checks the trimmed text. Blank input cannot get here by tapping, because
        // updateNextButtonState disables the button for it.
        if (StringUtils.isEmpty(code)) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Please enter confirm code."));
            return;
        }
        hideKeyboard(codeInput);
        // In reset mode the code is not sent to the server from this screen. It is handed to
        // FragIOTResetPasswordEDGE trimmed.
        if (resetPasswordMode) {
            FragIOTResetPasswordEDGE fragment = new FragIOTResetPasswordEDGE();
            fragment.setVerificationCode(code);
            ((AccountLoginActivity) getActivity()).showFragment(fragment, true);
        } else {
            verifyCode();
        }
    }

    /**
     * Enables Next only when the trimmed input is non-empty, so "  " leaves it disabled. It then
     * re-tints the background: colorActive when enabled, colorSecondary when disabled, with
     * colorSelected as the second color of the state list.
     */
    private void updateNextButtonState() {
        String s = codeInput.getText().toString().trim();
        if (StringUtils.isEmpty(s)) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
        int colorInt1 = ThemeColors.colorActive;
        int colorInt2 = ThemeColors.colorSelected;
        int temp = nextButton.isEnabled() ? colorInt1 : ThemeColors.colorSecondary;
        final Drawable drawable = SkinStrings.tintDrawable(SkinStrings.getDrawable("shape_iot_cancel_bg"), SkinStrings.createColorStateList(temp, colorInt2));

        // The background is replaced only when a tinted drawable was produced; otherwise the
        // previous one stays.
        if (nextButton != null && drawable != null) {
            nextButton.setBackground(drawable);
        }
    }

    /**
     * verify account, then sign in on success
     */
    private void verifyCode() {
        // Both callbacks dismiss the loading dialog first. A null result or a reply without a code
        // then ends silently; "0" posts signInAccount, and any other code shows the server's
        // message.
        loadingDialog.show();
        IotAccountService.Companion.getInstance().verifyAccount(((AccountLoginActivity) getActivity()).getAccountPassword(),
                code, new ApiCallbacks.Callback2() {
                    @Override
                    public void onSuccess(Object results) {
                        loadingDialog.dismiss();
                        if (results == null) return;
                        HttpResponse response = (HttpResponse) results;
                        LogHelper.logger.info("IOT_SERVICE", logTag + "iotConfirmVerifyCode: " + response.body);
                        NormalCallBack normalCallBack = gson.fromJson(response.body, NormalCallBack.class);
                        if (StringUtils.isEmpty(normalCallBack.getCode())) {
                            return;
                        }

                        if (normalCallBack.getCode().equals("0")) {
                            // Sign-in is posted rather than called inline, so it starts on the
                            // handler's thread, not on the thread that delivers this callback.
                            handler.post(() -> {
                                signInAccount();
                            });
                        } else {
                            errorDialog.setMessage(normalCallBack.getMessage(), ThemeColors.colorSecondary);
                            showDialog(errorDialog);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {

                        LogHelper.logger.error("IOT_SERVICE", logTag + "Getting result of sign-up verification is failed:" + e.getMessage());
                        loadingDialog.dismiss();
                        // Transport failures show the generic "Failed" text instead of a server
                        // message.
                        errorDialog.setMessage(SkinStrings.getString("Failed"), ThemeColors.colorSecondary);
                        showDialog(errorDialog);
                    }
                });
    }

    /**
     * login account and store the received tokens
     */
    private void signInAccount() {
        // No loading dialog is shown here, because verifyCode already dismissed its own before
        // posting this call. Success needs a code of "0", and the tokens come from
        // loginCallBack.getResult().
        IotAccountService.Companion.getInstance().signIn(((AccountLoginActivity) getActivity()).getAccountPassword(), ((AccountLoginActivity) getActivity()).getAccountEmail(), new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object results) {
                if (results == null) return;
                HttpResponse response = (HttpResponse) results;
                LogHelper.logger.info("IOT_SERVICE", logTag + "iotSignInAccount: response received");
                LoginCallBack loginCallBack = gson.fromJson(response.body, LoginCallBack.class);
                if (StringUtils.isEmpty(loginCallBack.getCode())) {
                    return;
                }
                if (loginCallBack.getCode().equals("0")) {
                    // All three values are stored before goBackToLogin is posted, so they are in
                    // place when the next fragment is shown.
                    IOTLocalPreference.Companion.setUsername(((AccountLoginActivity) getActivity()).getAccountPassword());
                    IOTLocalPreference.Companion.setAccessToken(loginCallBack.getResult().getAccessToken());
                    IOTLocalPreference.Companion.setRefreshToken(loginCallBack.getResult().getRefreshToken());
                    handler.post(() -> {
                        goBackToLogin();
                    });
                } else {
                    errorDialog.setMessage(loginCallBack.getMessage(), ThemeColors.colorSecondary);
                    showDialog(errorDialog);
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogHelper.logger.error("IOT_SERVICE", logTag + "Getting result of login is failed:" + e.getMessage());
                errorDialog.setMessage(SkinStrings.getString("Failed"), ThemeColors.colorSecondary);
                showDialog(errorDialog);
            }
        });
    }

    /**
     * request a new password reset code
     */
    private void forgotPassword() {
        // onFailure and a non-zero code show the error dialog. A reply with a missing code just
        // closes the loading dialog.
        loadingDialog.show();
        IotAccountService.Companion.getInstance().forgotPassword(((AccountLoginActivity) getActivity()).getAccountPassword(), new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object results) {
                loadingDialog.dismiss();
                if (results == null) return;
                HttpResponse response = (HttpResponse) results;
                LogHelper.logger.error("IOT_SERVICE", logTag + "iotForgetPasswordAccount: " + response.body);
                NormalCallBack normalCallBack = gson.fromJson(response.body, NormalCallBack.class);
                if (StringUtils.isEmpty(normalCallBack.getCode())) {
                    return;
                }

                if (normalCallBack.getCode().equals("0")) {
                    handler.post(() -> {

                    });
                } else {
                    errorDialog.setMessage(normalCallBack.getMessage(), ThemeColors.colorSecondary);
                    showDialog(errorDialog);
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogHelper.logger.error("IOT_SERVICE", logTag + "Getting result of sign-up is failed:" + e);
                loadingDialog.dismiss();
                errorDialog.setMessage(SkinStrings.getString("Failed"), ThemeColors.colorSecondary);
                showDialog(errorDialog);
            }
        });
    }

    /**
     * resend code
     */
    private void resendCode() {
        loadingDialog.show();
        // Handles the reply the same way as verifyCode, except that success only shows the
        // content_Success toast through the handler.
        IotAccountService.Companion.getInstance().resendConfirmCode(((AccountLoginActivity) getActivity()).getAccountPassword(), new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object results) {
                loadingDialog.dismiss();
                if (results == null) return;
                HttpResponse response = (HttpResponse) results;
                NormalCallBack normalCallBack = gson.fromJson(response.body, NormalCallBack.class);
                LogHelper.logger.info("IOT_SERVICE", logTag + "iotResendVerfifyCode: " + response.body);
                if (StringUtils.isEmpty(normalCallBack.getCode())) {
                    return;
                }

                if (normalCallBack.getCode().equals("0")) {
                    handler.post(() -> {
                        showToast();
                    });
                } else {
                    errorDialog.setMessage(normalCallBack.getMessage(), ThemeColors.colorSecondary);
                    showDialog(errorDialog);
                }
            }

            @Override
            public void onFailure(Exception e) {
                loadingDialog.dismiss();
                LogHelper.logger.error("IOT_SERVICE", logTag + "Getting result of sign-up is failed:" + e.getLocalizedMessage());
                errorDialog.setMessage(SkinStrings.getString("Failed"), ThemeColors.colorSecondary);
                showDialog(errorDialog);
            }
        });
    }

    private void showToast() {
        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("content_Success"));
    }


    /**
     * Private and called only after a successful sign-in; it switches to the activity's add-device
     * fragment.
     */
    private void goBackToLogin() {
        ((AccountLoginActivity) getActivity()).showAddDeviceFragment();
    }

    public void initStyle() {
        applyButtonTheme();
    }

    /**
     * The text color is set after applyTheme, so it is the one left on the button if the theme
     * also sets a text color.
     */
    private void applyButtonTheme() {
        applyTheme(rootView);
        nextButton.setTextColor(ThemeColors.colorSurface);
    }

    /**
     * After the base handling and hiding the keyboard, the activity decides the exit: when opened
     * from local settings this screen is popped off the back stack, otherwise the whole activity
     * finishes.
     */
    @Override
    public void onBackAction() {
        super.onBackAction();
        hideKeyboard(codeInput);
        AccountLoginActivity activity = (AccountLoginActivity) getActivity();
        if (activity.isFromLocalSetting()) {
            FragmentSwitcher.popBackStack(activity);
        } else {
            activity.finish();
        }
    }

    /**
     * Adds only keyboard hiding to the base behavior.
     */
    @Override
    public void onMoreAction() {
        super.onMoreAction();
        hideKeyboard(codeInput);
    }

}
