/*
 * Lets the user set a new password for an account after verification, checking it locally and then
 * calling IotAccountService.resetPassword with the stored verification code. The caller sets the
 * modes before the view is first created, because initViews reads them once for the title, and
 * must set the code before Submit, where it is read. When the stored account identifier is an
 * email, a member lookup first resolves the user name and records it in the activity before the
 * reset; otherwise the identifier is sent as is. A successful reset shows successDialog and
 * switches to the SIGN IN fragment; failures dismiss verifyingDialog and show a toast.
 */
package com.galsaza.view.iotaccountcontrol;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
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
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.model.callback.LookEmailCallBack;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;

import config.AppConfig;
import config.ThemeColors;

public class FragIOTResetPassword extends FragIOTAccountLoginBase {
    private final String tag = " FragIOTResetPassword ";
    private ToggleButton hidePasswordToggle;
    ImageView line1Image;
    ImageView logoImage;
    private View rootView = null;
    private EditText passwordEdit;
    private Button nextButton;
    /**
     * loginMode wins over changeMode when choosing the title; with neither set the title is left
     * as the layout or base class has it.
     */
    private boolean loginMode;
    private boolean changeMode;
    private LoadingDialog3 verifyingDialog;
    private LoadingDialog3 successDialog;
    private String newPassword;
    /**
     * Passed unchanged to resetPassword; it stays null if setVerificationCode is never called.
     */
    private String verificationCode;
    private Gson gson = new Gson();
    /**
     * Bound to the looper of the thread that constructs the fragment; a successful reset is posted
     * through it so navigation runs on that thread.
     */
    private Handler handler = new Handler();
    private TextView hintText;
    private TextView descriptionText;

    public void setChangeMode(boolean changeMode) {
        this.changeMode = changeMode;
    }


    public void setLoginMode(boolean loginMode) {
        this.loginMode = loginMode;
    }

    public void setVerificationCode(String code) {
        this.verificationCode = code;
    }

    /**
     * The success dialog is opened before the SIGN IN fragment is shown, and it can be dismissed
     * by tapping outside.
     */
    private void showSuccessAndSignIn() {
        successDialog.show();
        ((AccountLoginActivity) getActivity()).showFragmentByTag("SIGN IN", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only while rootView is null keeps one view tree per fragment instance, so
        // setup runs once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_reset_password_default, null);
            initViews();
            setListeners();
            applySkin();
            bindClickListeners(rootView);

        }
        return rootView;
    }

    public void initViews() {
        line1Image = (ImageView) rootView.findViewById(R.id.iv_line1);
        logoImage = (ImageView) rootView.findViewById(R.id.image_logo);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_pwd);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        descriptionText = (TextView) rootView.findViewById(R.id.txt_hint);
        verifyingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
        successDialog = new LoadingDialog3(getActivity(), false, R.style.CustomDialog_CanClose);
        hidePasswordToggle = (ToggleButton) rootView.findViewById(R.id.hide_pwd);
        successDialog.setLoadingVisible(false);
        successDialog.setIconVisible(false);
        successDialog.setCancelable(true);
        successDialog.setCanceledOnTouchOutside(true);
        successDialog.setMessage(SkinStrings.getString("The password has been modified successfully. Please log in again."), ThemeColors.colorSecondary);
        String email = ((AccountLoginActivity) getActivity()).getAccountCode();
        String desc = SkinStrings.getString("iot__Please_set_a_new_password_for_this_account__n____");
        if (!StringUtils.isEmpty(desc)) {
            String text = String.format(desc, email);
            descriptionText.setText(text);
            descriptionText.setTextColor(ThemeColors.colorBlack);
            // The email begins where "%s" sits in the template, provided nothing before it changes
            // length when formatted: for "Set a password for %s" start is 19, and an email of 9
            // characters gives the span [19, 28).
            int start = desc.indexOf("%s");
            SpannableString spannableString = new SpannableString(text);
            // The span is used only to draw the email in colorAccent; its onClick does nothing.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.colorAccent);
                }

                @Override
                public void onClick(View widget) {

                }
            };

            spannableString.setSpan(clickableSpan, start, start + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            descriptionText.setText(spannableString);
            // A transparent highlight keeps the span from showing a colored background when
            // pressed.
            descriptionText.setHighlightColor(Color.TRANSPARENT);
        } else {
            descriptionText.setText(desc.replace("%s", ""));
        }

        setButtonVisible(rootView, false);

        // The title depends on the mode flags at the time of the first onCreateView; setting them
        // later has no effect on it.
        if (loginMode) {
            setTitleText(rootView, SkinStrings.getString("iot_LOGIN"));
        } else if (changeMode) {
            setTitleText(rootView, SkinStrings.getString("iot_CHANGE_PASSWORD"));
        }

        verifyingDialog.setMessage(SkinStrings.getString("Verifying"), ThemeColors.colorSecondary);
        logoImage.setVisibility(View.GONE);

        hintText = (TextView) rootView.findViewById(R.id.txt_password_hint);
        hintText.setTextColor(ThemeColors.colorLabel);
        hintText.setText(Html.fromHtml(
                ColorUtils.getHintHtml(),
                ColorUtils.getImageGetter(
                        WAApplication.instance.getApplicationContext(),
                        getResources().getColor(R.color.dark_gray))
                , null));
        // Leading and trailing horizontal whitespace is stripped from the rule text before it is
        // appended after the HTML hint.
        hintText.append(SkinStrings.getString("iot______Your_password_needs_to_meet_the_following_conditions__nAt_least_one_number_or_one_symbol_is_inc").replaceAll("(^\\h*)|(\\h*$)", ""));

        nextButton.setText(SkinStrings.getString("iot_Submit"));
    }

    public void setListeners() {
        // 按下“提交”按钮
        nextButton.setOnClickListener(view -> styleBackButton(view));

        // 点击“隐藏密码”的小眼睛
        hidePasswordToggle.setOnCheckedChangeListener((compoundButton, b) -> togglePasswordVisibility(compoundButton, b));
        // Set after the listener is attached, so the field starts masked; the listener fires only
        // if the toggle was not already checked.
        hidePasswordToggle.setChecked(true);
    }

    /**
     * Empty or weak input shows a toast and returns before verifyingDialog opens; otherwise the
     * dialog stays up until a callback path dismisses it.
     */
    private void styleBackButton(View view) {
        hideKeyboard(passwordEdit);
        newPassword = passwordEdit.getText().toString();
        if (StringUtils.isEmpty(newPassword) || !isPasswordValid(newPassword)) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Password strength failure"));
            return;
        }
        verifyingDialog.show();
        requestPasswordReset();

    }

    private void togglePasswordVisibility(CompoundButton compoundButton, boolean b) {
        if (passwordEdit == null) {
            return;
        }

        hideKeyboard(passwordEdit);

        // Checked means masked; after the type change the field takes focus and the cursor moves
        // to the end of the text.
        if (!b) {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);// 显示明文
        } else {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);// 隐藏明文
        }
        passwordEdit.requestFocus();
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    /**
     * Same rule as the sign-up screen: at least 8 characters with an ASCII letter and a digit, so
     * "newpass12" passes and "newpassword" fails.
     */
    private boolean isPasswordValid(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }

        if (password.length() < 8) {
            return false;
        }

        if (!password.matches(".*[a-zA-Z].*") || !password.matches(".*[0-9].*")) {
            return false;
        }

        return true;
    }

    private void requestPasswordReset() {
        // The account identifier is read from getAccountPassword and decides the path below.
        String userNameOrEmail = ((AccountLoginActivity) getActivity()).getAccountPassword();
        IotAccountService iotService = IotAccountService.getInstance();
        if (StringUtils.isEmail(userNameOrEmail)) {
            iotService.lookupMemberByEmail(userNameOrEmail, new ApiCallbacks.Callback2() {
                @Override
                public void onSuccess(Object responseObj) {
                    if (responseObj == null)
                        return;

                    HttpResponse httpResponse = (HttpResponse) responseObj;
                    AppLogger.info("IOT_SERVICE", " FragIOTResetPassword iotForgetPasswordAccount: " + httpResponse.body);
                    LookEmailCallBack responseBody = gson.fromJson(httpResponse.body, LookEmailCallBack.class);
                    if (responseBody == null || StringUtils.isEmpty(responseBody.getCode())) {
                        verifyingDialog.dismiss();
                        return;
                    }
                    if (responseBody.getCode().equals("0")) {
                        String userName;
                        if (responseBody.getResult() != null && !StringUtils.isEmpty(responseBody.getResult().getUsername())) {
                            userName = responseBody.getResult().getUsername();
                            if (AppConfig.useEmailAsUsername) {
                                userName = userNameOrEmail;
                                ((AccountLoginActivity) getActivity()).setAccountPassword(userNameOrEmail);
                            } else {
                                ((AccountLoginActivity) getActivity()).setAccountPassword(userName);
                            }
                            ((AccountLoginActivity) getActivity()).setAccountCode(userNameOrEmail);
                            // verifyingDialog is left open here and is dismissed by resetCallback
                            // when the reset completes.
                            iotService.resetPassword(userName, newPassword, verificationCode, resetCallback);
                        } else {
                            verifyingDialog.dismiss();
                            WAApplication.instance.showToast(getActivity(), true, "Username is empty");
                        }
                    } else {
                        // A non-zero lookup code ends the flow with the server's message as a
                        // toast.
                        verifyingDialog.dismiss();
                        WAApplication.instance.showToast(getActivity(), true, responseBody.getMessage());
                    }
                }

                @Override
                public void onFailure(Exception error) {
                    verifyingDialog.dismiss();
                    if (error != null) {
                        AppLogger.error("IOT_SERVICE", " FragIOTResetPassword Getting result of sign-up is failed:" + error.getLocalizedMessage());
                        WAApplication.instance.showToast(getActivity(), true, error.getMessage());
                    }
                }
            });

        } else {
            // A non-email identifier is sent directly as the user name without a lookup.
            iotService.resetPassword(userNameOrEmail, newPassword, verificationCode, resetCallback);
        }
    }

    /**
     * Every path dismisses verifyingDialog first; a null response or empty code then returns
     * without any message.
     */
    private ApiCallbacks.Callback2 resetCallback = new ApiCallbacks.Callback2() {
        @Override
        public void onSuccess(Object responseObj) {
            verifyingDialog.dismiss();
            if (responseObj == null) {
                return;
            }

            HttpResponse httpResponse = (HttpResponse) responseObj;
            AppLogger.info("IOT_SERVICE", " FragIOTResetPassword iotForgetPasswordVerification: " + httpResponse.body);
            NormalCallBack normalCallBack = gson.fromJson(httpResponse.body, NormalCallBack.class);
            if (normalCallBack == null || StringUtils.isEmpty(normalCallBack.getCode()))
                return;
            if (normalCallBack.getCode().equals("0")) {
                // Success is posted through handler so the dialog and fragment switch run on the
                // handler's thread.
                handler.post(() -> showSuccessAndSignIn());
            } else {
                AppLogger.error("IOT_SERVICE", " FragIOTResetPassword Getting result of resetting is failed:" + normalCallBack.getMessage());
                WAApplication.instance.showToast(getActivity(), true, normalCallBack.getMessage());
            }
        }

        @Override
        public void onFailure(Exception error) {
            AppLogger.error("IOT_SERVICE", " FragIOTResetPassword Getting result of resetting is failed:" + error.getMessage());
            verifyingDialog.dismiss();
            // The failure toast uses a fixed text, not the exception's message, which only goes to
            // the log.
            WAApplication.instance.showToast(getActivity(), true, "Password modification failed, please try again.");
        }
    };

    public void applySkin() {
        refreshTheme();
    }

    private void refreshTheme() {
        // applyTheme sets the overall background; the button text uses colorSurface and the input
        // text colorBlack.
        applyTheme(rootView); // 整体背景

        // nextButton
        if (nextButton != null) nextButton.setTextColor(ThemeColors.colorSurface);
        // passwordEdit 文字颜色
        if (passwordEdit != null) passwordEdit.setTextColor(ThemeColors.colorBlack);

        /**
         * 动态创建新的对象
         */
        applyThemeDrawables();
    }

    private void applyThemeDrawables() {
        int accentColor = ThemeColors.colorActive;
        int duplicatedColor = ThemeColors.colorSelected;
        Drawable drawableSiginUpButton = SkinStrings.getDrawable("shape_iot_login_bg");
        // The Submit button background is tinted with a state list from colorActive and
        // colorSelected and set only when both button and drawable exist.
        drawableSiginUpButton = SkinStrings.tintDrawable(drawableSiginUpButton, SkinStrings.createColorStateList(accentColor, duplicatedColor));
        if (nextButton != null && drawableSiginUpButton != null) {
            nextButton.setBackground(drawableSiginUpButton);
        }
        // line1Image
        Drawable hr = SkinStrings.getTintedDrawable("deviceaddflow_login_001", ThemeColors.colorAccent);
        if (hr != null) {
            if (line1Image != null) {
                line1Image.setImageDrawable(hr);
            }
        }

    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        // The keyboard is hidden before the activity check; the pop only happens while the
        // fragment is still attached.
        hideKeyboard(passwordEdit);
        if (getActivity() == null) {
            return;
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onMoreAction() {
        super.onMoreAction();
        // Hides the keyboard so it does not stay open over whatever the base class's action shows.
        hideKeyboard(passwordEdit);
    }
}
