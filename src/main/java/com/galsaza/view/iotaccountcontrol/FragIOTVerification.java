/*
 * Collects an emailed verification code and sends it on in one of three modes. Login mode and
 * change-password mode pass the code to a reset-password screen. Sign-up mode (neither flag set)
 * checks the code with the account service and returns to sign-in on success. The mode also picks
 * the title and hint text, and whether the resend link does anything; a resend reuses the
 * service's forgot-password call. The account is read from the activity, where the earlier screen
 * stored it, and Next is enabled only while the trimmed code is non-empty, rechecked on each edit.
 */
package com.galsaza.view.iotaccountcontrol;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.view.dlg.DialogBuilder;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

public class FragIOTVerification extends FragIOTAccountLoginBase {
    private View rootView;
    private Handler callbackHandler;
    private ImageView logoImage;
    private TextView resendText;
    private TextView hintText;
    private TextView hintText2;
    private Button nextButton;
    private EditText codeEdit;
    private DialogBuilder messageDialog;
    private LoadingDialog3 loadingDialog;
    private LoadingDialog3 errorDialog;
    /**
     * initViews reads these flags when the view is first built, so setLoginMode and
     * setChangePassword must be called before the fragment is shown. The click handlers read them
     * again. Where the code branches on both, login mode is tested first.
     */
    private boolean isLoginMode;
    private boolean isChangePassword;
    private Gson gson;
    /**
     * Holds the trimmed text of the code field, captured when Next is pressed and sent by
     * confirmCode.
     */
    private String verificationCode;

    public void setChangePassword(boolean changePassword) {
        isChangePassword = changePassword;
    }

    public void setLoginMode(boolean loginMode) {
        isLoginMode = loginMode;
    }

    /**
     * The error dialog is set to close on a tap outside it before each show.
     */
    private void showDialog(LoadingDialog3 dialog) {
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private final String logTag = " FragIOTVerification ";

    ImageView lineImage;

    /**
     * Using Handler() with no Looper ties callbackHandler to the constructing thread's looper. The
     * service callbacks post their screen changes through it.
     */
    public FragIOTVerification() {
        rootView = null;
        gson = new Gson();
        callbackHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same caching as rootView: the view is built and wired only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_verification_default, null);
            initViews();
            setListeners();
            applyTheme();
            bindClickListeners(rootView);
        }

        return rootView;
    }

    public void initViews() {
        setButtonVisible(rootView, false);
        setBackVisible(rootView, true);

        // The title follows the mode order: login, then change-password, then the sign-up step
        // title.
        if (isLoginMode) {
            setTitleText(rootView, SkinStrings.getString("iot_LOGIN"));
        } else {
            if (isChangePassword)
                setTitleText(rootView, SkinStrings.getString("iot_CHANGE_PASSWORD"));
            else
                setTitleText(rootView, SkinStrings.getString("iot_SIGN_UP_3_3"));
        }

        // Confirming this timeout dialog goes to the sign-in screen, and cancelling only closes it
        // (see setListeners).
        messageDialog = new DialogBuilder(getActivity());
        messageDialog.hideTitle();
        messageDialog.setMessage("Request timed out\nPlease try again");
        messageDialog.setButtons("Try Again", "Cancel");

        lineImage = rootView.findViewById(R.id.iv_line1);
        logoImage = (ImageView) rootView.findViewById(R.id.image_logo);
        codeEdit = (EditText) rootView.findViewById(R.id.edit_code);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        hintText = (TextView) rootView.findViewById(R.id.txt_hint);
        hintText2 = (TextView) rootView.findViewById(R.id.txt_hint2);
        resendText = (TextView) rootView.findViewById(R.id.txt_resend);

        loadingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
        errorDialog = new LoadingDialog3(getActivity(), false, R.style.CustomDialog_CanClose);
        // The loading dialog's timer starts here and is stopped in onStop.
        loadingDialog.startTimer(30000, 1000);
        loadingDialog.setMessage(SkinStrings.getString("iot_Sending_request"), ThemeColors.colorSecondary);
        errorDialog.setLoadingVisible(false);
        errorDialog.setIcon(R.drawable.deviceaddflow_login_004);
        errorDialog.setMessage(SkinStrings.getString("Your verication code has expired. Please request a new code."),
                ThemeColors.colorSecondary);

        hintText.setTextColor(ThemeColors.colorBlack);
        hintText.setText(SkinStrings.getString("The verification code has been sent to your mailbox.\n Please check and enter the verification code."));
        codeEdit.setHint(SkinStrings.getString("Verification code"));
        resendText.setTextColor(WAApplication.appResources.getColor(R.color.iot_F5A623));
        resendText.setText(SkinStrings.getString("iot_Resend_the_verification_code"));
        nextButton.setText(SkinStrings.getString("iot_Next"));
        hintText2.setText(SkinStrings.getString("iot_Please_check_your_spam_folder_if_you_don_t_see_the_message_in_your_inbox_"));
        hintText2.setTextColor(ThemeColors.colorLabel);

        // The switch-account screen sets this activity value to the stored username before opening
        // this fragment.
        String account = ((AccountLoginActivity) getActivity()).getAccountCode();
        // Login and change-password modes show the account inside the mailbox hint and keep the
        // spam-folder note visible. Sign-up mode hides both hints and puts the sent-to message in
        // the resend text instead.
        if (isLoginMode || isChangePassword) {
            String str = SkinStrings.getString("iot_The_verification_code_has_been_sent_to_your_mailbox_XXXXXXXX__Please_check_and_enter_the_verificatio");
            if (!StringUtils.isEmpty(str)) {
                // "XXXXXXXX" is the placeholder for the account
                String replaced = str.replace("XXXXXXXX", account);
                hintText.setText(replaced);
                int start = str.indexOf("XXXXXXXX");

                SpannableString spannableString = new SpannableString(replaced);
                // The span exists only for its accent colour and underline, and its onClick is
                // empty.
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ThemeColors.colorAccent);
                        ds.setUnderlineText(true);
                    }

                    @Override
                    public void onClick(View widget) {
                    }
                }, start, start + account.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hintText.setText(spannableString);
                hintText.setHighlightColor(Color.TRANSPARENT);
            }
            hintText2.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
            codeEdit.setHint(SkinStrings.getString("Please enter verification code"));
            String value = SkinStrings.getString("iot_A_verification_code_has_been_sent_to__nXXXXXXXX_");
            value = value.replace("XXXXXXXX", account);
            // In sign-up mode the resend text is only a label, because onMoreClicked ignores taps
            // unless login or change-password mode is set.
            resendText.setText(value);


            // Sign-up mode sets Next's top margin to the width_50 dimension. The cast assumes
            // Next's layout params are LinearLayout params.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
            layoutParams.setMargins(0, (int) (getResources().getDimension(R.dimen.width_50)), 0, 0);
            nextButton.setLayoutParams(layoutParams);
            hintText2.setVisibility(View.GONE);
        }


        logoImage.setVisibility(View.GONE);
        // This first call disables Next until text is typed, and the TextWatcher repeats it on
        // every change.
        updateNextButton();
    }

    public void setListeners() {
        messageDialog.setCallback(new DialogBuilder.DialogCallback() {
            @Override
            public void onConfirm(Dialog dlg) {
                dlg.dismiss();
                ((AccountLoginActivity) getActivity()).showFragmentByTag("SIGN IN", true);
            }

            @Override
            public void onCancel(Dialog dlg) {
                dlg.dismiss();
            }
        });

        // Resend taps go through onMoreClicked to requestResend, and Next taps go through
        // styleBackButton.
        resendText.setOnClickListener(view -> onMoreClicked(view));

        nextButton.setOnClickListener(view -> styleBackButton(view));

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void onMoreClicked(View view) {
        if (isLoginMode || isChangePassword) {
            requestResend();
        }
    }

    private void styleBackButton(View view) {
        verificationCode = codeEdit.getText().toString().trim();
        // Empty or whitespace-only input shows a toast and stops here, even though Next is
        // normally disabled in that case.
        if (StringUtils.isEmpty(verificationCode)) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Please enter confirm code."));
            return;
        }

        // Login mode is checked first, then change-password, then sign-up confirmation. Both reset
        // branches hand the code to the next screen without checking it with the service here.
        hideKeyboard(codeEdit);
        if (isLoginMode) {
            FragIOTResetPassword fragResetPassword = new FragIOTResetPassword();
            fragResetPassword.setLoginMode(isLoginMode);
            fragResetPassword.setVerificationCode(verificationCode);
            ((AccountLoginActivity) getActivity()).showFragment(fragResetPassword, true);
        } else {
            if (isChangePassword) {
                FragIOTResetPassword fragResetPassword = new FragIOTResetPassword();
                fragResetPassword.setChangeMode(isChangePassword);
                fragResetPassword.setVerificationCode(verificationCode);
                ((AccountLoginActivity) getActivity()).showFragment(fragResetPassword, true);
            } else {
                confirmCode();
            }
        }
    }

    private void updateNextButton() {
        String code = codeEdit.getText().toString().trim();

        if (StringUtils.isEmpty(code)) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }

        int color = ThemeColors.colorActive;
        int colorPressed = ThemeColors.colorSelected;
        // A disabled Next is tinted colorSecondary and an enabled one colorActive. The pressed
        // state is colorSelected in both cases.
        int buttonTxtColor = !nextButton.isEnabled() ? ThemeColors.colorSecondary : color;

        Drawable shape = SkinStrings.getDrawable("shape_iot_cancel_bg");
        Drawable drawable = SkinStrings.tintDrawable(shape, SkinStrings.createColorStateList(buttonTxtColor, colorPressed));
        if (nextButton != null && drawable != null) {
            nextButton.setBackground(drawable);
        }

        // The iv_line1 image is re-tinted with the accent colour on every call.
        Drawable lineIm = SkinStrings.getTintedDrawable("deviceaddflow_login_001", ThemeColors.colorAccent);
        if (lineIm != null && lineImage != null) {
            lineImage.setImageDrawable(lineIm);
        }
    }


    private void confirmCode() {
        loadingDialog.show();

        // Sign-up verification sends getAccountPassword as the account, together with the code
        // that was typed.
        IotAccountService.getInstance().verifyAccount(((AccountLoginActivity) getActivity()).getAccountPassword(), verificationCode, new ApiCallbacks.Callback2() {

            @Override
            public void onSuccess(Object result) {
                loadingDialog.dismiss();
                if (result == null)
                    return;
                HttpResponse response = (HttpResponse) result;
                LogHelper.AppLogger.info("IOT_SERVICE", logTag + "iotConfirmVerifyCode: " + response.body);
                NormalCallBack response2 = gson.fromJson(response.body, NormalCallBack.class);
                // A null result, an unmappable body or an empty code leave the screen as it is,
                // with the loading dialog already closed.
                if (response2 == null || StringUtils.isEmpty(response2.getCode())) {
                    return;
                }
                if (response2.getCode().equals("0")) {
                    callbackHandler.post(() -> onCodeConfirmed());
                } else {
                    // A non-zero code shows the server's message in the error dialog, replacing
                    // the expired-code text set in initViews.
                    errorDialog.setMessage(response2.getMessage(), ThemeColors.colorSecondary);
                    showDialog(errorDialog);
                }
            }

            private void onCodeConfirmed() {
                showSignUpSuccess();
            }

            @Override
            public void onFailure(Exception result) {
                LogHelper.AppLogger.error("IOT_SERVICE", logTag + "Getting result of sign-up verification is failed:" + result.getMessage());
                loadingDialog.dismiss();

                // Every transport failure shows the same fixed toast, whatever the exception.
                WAApplication.instance.showToast(getActivity(), true, "your email or password is incorrect.");
            }
        });
    }

    private void showSignUpSuccess() {
        // Shows a success toast, then returns to the sign-in screen.
        WAApplication.instance.showToast(getActivity(), true, "Sign Up Successful");
        ((AccountLoginActivity) getActivity()).showFragmentByTag("SIGN IN", true);
    }

    private void requestResend() {
        loadingDialog.show();

        // Resends by calling forgotPassword again for the stored account. A "0" reply changes
        // nothing on screen; onFailure and other codes show the error dialog.
        IotAccountService.getInstance().forgotPassword(((AccountLoginActivity) getActivity()).getAccountPassword(), new ApiCallbacks.Callback2() {

            @Override
            public void onSuccess(Object result) {
                loadingDialog.dismiss();
                if (result == null)
                    return;

                HttpResponse response = (HttpResponse) result;
                LogHelper.AppLogger.error("IOT_SERVICE", logTag + "iotForgetPasswordAccount: " + response.body);
                NormalCallBack response2 = gson.fromJson(response.body, NormalCallBack.class);
                if (response2 == null || StringUtils.isEmpty(response2.getCode())) {
                    return;
                }
                if (response2.getCode().equals("0")) {
                    callbackHandler.post(() -> onPasswordResetRequested());
                } else {
                    errorDialog.setMessage(response2.getMessage(), ThemeColors.colorSecondary);
                    showDialog(errorDialog);
                }
            }

            private void onPasswordResetRequested() {
            }

            @Override
            public void onFailure(Exception result) {
                LogHelper.AppLogger.error("IOT_SERVICE", logTag + "Getting result of sign-up is failed:" + result);
                loadingDialog.dismiss();

                // Failure sets the reused error dialog's text to "Failed". Each path that shows
                // the dialog sets its message first.
                errorDialog.setMessage(SkinStrings.getString("Failed"), ThemeColors.colorSecondary);
                showDialog(errorDialog);
            }
        });
    }

    public void applyTheme() {
        applyTextColors();
    }

    private void applyTextColors() {
        applyTheme(rootView);
        if (nextButton != null) {
            nextButton.setTextColor(ThemeColors.colorSurface);
        }
        if (codeEdit != null) {
            codeEdit.setTextColor(ThemeColors.colorBlack);
        }
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        hideKeyboard(codeEdit);

        AccountLoginActivity activity = (AccountLoginActivity) getActivity();
        // isFromLocalSetting chooses between popping through FragmentSwitcher and finishing the
        // activity.
        if (activity.isFromLocalSetting()) {
            FragmentSwitcher.popBackStack(activity);
        } else {
            activity.finish();
        }
    }

    @Override
    public void onMoreAction() {
        // Hides the keyboard from the code field before the more action continues.
        super.onMoreAction();
        hideKeyboard(codeEdit);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the timeout and dismissing here keeps the timer started in initViews from
        // running after the fragment stops.
        if (loadingDialog != null) {
            loadingDialog.stopTimeout();
            loadingDialog.dismiss();
        }
    }
}
