/*
 * Collects a new password for an account whose verification code was already obtained, sends it
 * with that code to the account service, and on success signs the account in with the new password
 * before moving on. A tap on Next checks the length, shows the loading dialog and calls
 * resetPassword; resetCallback closes that dialog and, on result code "0", posts loginAccount
 * through the handler, whose own callback stores the username and tokens and then opens the
 * add-device screen. The account name is read from the hosting AccountLoginActivity, and the code
 * must be set through setVerificationCode before Next is tapped. Server errors and transport
 * failures are shown in one reusable warning dialog.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.action.log.LogHelper;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.iotaccountcontrol.model.callback.LoginCallBack;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;

import config.ThemeColors;

public class FragIOTResetPasswordEDGE extends FragIOTAccountLoginBase {

    private final String logTag = " FragIOTResetPasswordEDGE ";
    private View rootView = null;
    private Button nextButton;
    private TextView hintText;
    private EditText passwordEdit;
    private Handler handler;
    private ToggleButton hidePwdToggle;
    private TextView passwordHintText;
    /**
     * Shown from onNextClicked and closed at the start of resetCallback on every path, so the
     * sign-in that follows a reset runs with no loading dialog.
     */
    private LoadingDialog3 loadingDialog;
    /**
     * Reused for every error: each caller first sets the message and then calls showDialog.
     */
    private LoadingDialog3 warningDialog;
    /**
     * Filled in onNextClicked and read later by both resetPassword and loginAccount, so the
     * sign-in uses exactly the text that was sent in the reset.
     */
    private String password;
    /**
     * Set from outside through setVerificationCode; if it never is, null is passed to the reset
     * call.
     */
    private String verificationCode;
    private Gson gson;
    ImageView imageLogo;
    private ApiCallbacks.Callback2 resetCallback;

    public FragIOTResetPasswordEDGE() {
        gson = new Gson();
        // new Handler() binds to the looper of the thread that constructs the fragment, so
        // runnables posted from the callbacks run their follow-up steps on that thread.
        handler = new Handler();
        resetCallback = new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object response) {
                // Dismissed first so the loading dialog closes on every outcome, including a null
                // response or an empty code.
                loadingDialog.dismiss();
                if (response == null)
                    return;
                HttpResponse result = (HttpResponse) response;
                LogHelper.info("IOT_SERVICE", logTag + "iotForgetPasswordVerification: " + result.body);
                NormalCallBack normalCallBack = gson.fromJson(result.body, NormalCallBack.class);
                // An empty code ends the flow silently, with no dialog and no navigation.
                if (StringUtils.isEmpty(normalCallBack.getCode()))
                    return;
                // Only the exact string "0" counts as success; any other code shows the server's
                // message in the warning dialog.
                if (normalCallBack.getCode().equals("0")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loginAfterReset();
                        }
                    });
                } else {
                    warningDialog.setMessage(normalCallBack.getMessage(), ThemeColors.colorSecondary);
                    showDialog(warningDialog);
                }
            }

            private void loginAfterReset() {
                loginAccount();
            }

            @Override
            public void onFailure(Exception e) {
                LogHelper.error("IOT_SERVICE", logTag + "Getting result of resetting is failed:" + e.getMessage());
                loadingDialog.dismiss();
                warningDialog.setMessage(SkinStrings.getString("Failed"), ThemeColors.colorSecondary);
                showDialog(warningDialog);
            }
        };

    }

    /**
     * Must be called before the user taps Next, as resetPassword reads the field at that moment.
     */
    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * Signs in with the account name from the activity and the password just reset. On code "0" it
     * stores the username, access token and refresh token in IOTLocalPreference before posting
     * goBack, so the next screen finds the session saved; any other code or a failure shows the
     * warning dialog.
     */
    private void loginAccount() {
        IotAccountService.Companion.getInstance().signIn(((AccountLoginActivity) getActivity()).getAccountPassword(), password, new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object response) {
                if (response == null)
                    return;

                HttpResponse result = (HttpResponse) response;
                LoginCallBack loginCallBack = gson.fromJson(result.body, LoginCallBack.class);
                // The response body carries the tokens, so only the result code is logged
                LogHelper.info("IOT_SERVICE", logTag + "iotSignInAccount: " + loginCallBack.getCode());
                if (StringUtils.isEmpty(loginCallBack.getCode()))
                    return;
                if (loginCallBack.getCode().equals("0")) {

                    IOTLocalPreference.Companion.setUsername(((AccountLoginActivity) getActivity()).getAccountPassword());
                    IOTLocalPreference.Companion.setAccessToken(loginCallBack.getResult().getAccessToken());
                    IOTLocalPreference.Companion.setRefreshToken(loginCallBack.getResult().getRefreshToken());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            goBackAfterLogin();
                        }
                    });
                } else {
                    warningDialog.setMessage(loginCallBack.getMessage(), ThemeColors.colorSecondary);
                    showDialog(warningDialog);
                }
            }

            private void goBackAfterLogin() {
                goBack();
            }

            @Override
            public void onFailure(Exception e) {
                LogHelper.error("IOT_SERVICE", logTag + "Getting result of login is failed:" + e.getLocalizedMessage());
                warningDialog.setMessage(SkinStrings.getString("Failed"), ThemeColors.colorSecondary);
                showDialog(warningDialog);
            }
        });
    }

    /**
     * Makes the dialog closable by the back key and by an outside touch before showing it,
     * overriding the setCancelable(false) made in initViews.
     */
    private void showDialog(LoadingDialog3 dialog) {
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is cached in rootView, so a later onCreateView returns the same view
        // and the setup below runs only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_reset_password, null);
            // Order matters: initViews fills the fields that bindListeners and initTheme then use.
            initViews();
            bindListeners();
            initTheme();
            bindClickListeners(rootView);
        }

        return rootView;
    }

    public void initViews() {
        passwordHintText = (TextView) rootView.findViewById(R.id.txt_password_hint);
        passwordHintText.setText(Html.fromHtml(ColorUtils.getHtmlText(), ColorUtils.getImageGetter(WAApplication.instance.getApplicationContext(), getResources().getColor(R.color.dark_gray)), null));
        // The skin string is appended after the HTML prefix, with leading and trailing horizontal
        // whitespace removed by the \h patterns.
        passwordHintText.append(SkinStrings.getString("iot_______Your_password_needs_to_meet_the_following_conditions__nAt_least_one_number_and_one_letter_are_").replaceAll("(^\\h*)|(\\h*$)",""));
        imageLogo = (ImageView) rootView.findViewById(R.id.image_logo);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_pwd);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        hintText = (TextView) rootView.findViewById(R.id.txt_hint);
        loadingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
        warningDialog = new LoadingDialog3(getActivity(), false, R.style.CustomDialog_CanClose);
        hidePwdToggle = (ToggleButton) rootView.findViewById(R.id.hide_pwd);

        warningDialog.setCancelable(false);
        warningDialog.setIcon(R.drawable.deviceaddflow_login_004);
        warningDialog.setMessage(SkinStrings.getString("Your verication code has expired. Please request a new code."), ThemeColors.colorSecondary);

        // The account name the code was sent to; the same getAccountPassword value is passed to
        // the reset and sign-in calls.
        String email = ((AccountLoginActivity) getActivity()).getAccountPassword();
        String originText = (String) hintText.getText();
        // update verification text
        if (!StringUtils.isEmpty(originText)) {
            String formattedText = String.format(originText, email);
            hintText.setText(formattedText);
            int startIndex = originText.indexOf("%s");
            SpannableString spannableString = new SpannableString(formattedText);
            // The span only recolours the name in the accent colour and underlines it; its click
            // handler does nothing.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);

                    ds.setColor(ThemeColors.colorAccent);
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View view) {

                }
            }, startIndex, startIndex + email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hintText.setText(spannableString);
            // A transparent highlight keeps a tap from colouring the name.
            hintText.setHighlightColor(Color.TRANSPARENT);
        }

        setButtonVisible(rootView, false);
        setTitleText(rootView, SkinStrings.getString("Reset password").toUpperCase());
        imageLogo.setVisibility(View.INVISIBLE);
    }

    public void bindListeners() {
        nextButton.setOnClickListener(v -> onNextClicked(v));

        hidePwdToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onPasswordVisibilityChanged(buttonView, isChecked));
        // Set after the listener is attached, so if this changes the state the listener runs and
        // applies the masked input type.
        hidePwdToggle.setChecked(true);
    }

    private void onNextClicked(View view) {

        hideKeyboard(passwordEdit);

        password = passwordEdit.getText().toString();

        // Only emptiness and length are checked here; for example "abc1234" (7 characters) gets
        // the toast and sends no request, while "abcd1234" passes.
        if (StringUtils.isEmpty(password) || password.length() < 8) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("adddevice_Password_length_needs_to_be_at_least_8"));
            return;
        }

        loadingDialog.show();

        resetPassword();
    }

    private void onPasswordVisibilityChanged(CompoundButton buttonView, boolean isChecked) {
        if (passwordEdit == null)
            return;
        hideKeyboard(passwordEdit);
        // Unchecked shows the text in plain form; checked masks it.
        if (isChecked == false)
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        else
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Changing the input type can move the cursor, so focus is taken and the cursor is put
        // back at the end of the text.
        passwordEdit.requestFocus();
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    /**
     * Sends the account name, the new password and the verification code; the result arrives in
     * resetCallback.
     */
    private void resetPassword() {
        IotAccountService.Companion.getInstance().resetPassword(
                ((AccountLoginActivity) getActivity()).getAccountPassword(),
                password,
                verificationCode,
                resetCallback
        );
    }

    /**
     * Leaves the flow for the add-device screen once the sign-in after the reset has succeeded.
     */
    private void goBack() {
        ((AccountLoginActivity) getActivity()).showAddDeviceFragment();
    }

    public void initTheme() {
        applyThemeColors();
    }

    private void applyThemeColors() {
        applyTheme(rootView);

        nextButton.setTextColor(ThemeColors.colorSurface);
        applyButtonBackground();
    }

    /**
     * The Next button gets the login background tinted colorActive in its normal state and
     * colorSelected when selected; if the button or the drawable is null, the background is left
     * as it is.
     */
    private void applyButtonBackground() {
        int colorActive = ThemeColors.colorActive;
        int colorSelected = ThemeColors.colorSelected;
        Drawable tintDrawable = SkinStrings.tintDrawable(SkinStrings.getDrawable("shape_iot_login_bg"), SkinStrings.createColorStateList(colorActive, colorSelected));
        // Set background drawable
        if (nextButton != null && tintDrawable != null) {
            nextButton.setBackground(tintDrawable);
        }
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        hideKeyboard(passwordEdit);
        if (getActivity() != null)
        {
            // Returns to the previous screen of the flow rather than closing the activity.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onMoreAction() {
        super.onMoreAction();

        hideKeyboard(passwordEdit);
    }
}
