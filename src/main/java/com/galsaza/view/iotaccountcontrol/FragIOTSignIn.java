/*
 * Shows the account sign-in form, keeps its button enabled only while both fields hold text, and
 * sends the credentials to IotAccountService. Clicking the button runs onBackClicked, which
 * validates the input and calls signIn. signInCallback parses the HTTP body with Gson, and on code
 * "0" it stores the username and tokens in IOTLocalPreference and opens the add-device screen. The
 * forgot-password link either requests a reset for the typed name through forgetPasswordCallback
 * or opens the FORGET PASSWORD fragment. userName is written on each click and read later by the
 * callbacks, and the host activity must be an AccountLoginActivity, because every navigation call
 * casts to it.
 */
package com.galsaza.view.iotaccountcontrol;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.galsaza.action.log.printer.LogPrinter;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.model.callback.LoginCallBack;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;

import config.AppConfig;
import config.ThemeColors;

public class FragIOTSignIn extends FragIOTAccountLoginBase {

    private static final String TAG = "IOT_SERVICE";
    private final String logTag = " FragIOTSignIn ";

    private View rootView = null;
    ImageView logoImage;
    private EditText nameInput, passwordInput;
    private Button signInButton;
    private TextView forgotPasswordText, warningText;
    private LoadingDialog3 loadingDialog;
    private ToggleButton hidePwdToggle;
    private TextView signUpText;
    private TextView hintText;
    private String userName, password;
    ImageView lineImage1, lineImage2;
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * this fragment, and the callbacks post their UI work through it.
     */
    private Handler handler = new Handler();
    private Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN makes the window pan so that the focused field stays visible above the soft
        // keyboard, instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so inflation and all setup run only on the first call.
        // Later calls, such as after the fragment comes back from the back stack, return the same
        // view with its listeners and typed text intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_sign_in_default, null);
            // 控件常规部分初始化
            initViews();
            // 绑定事件
            setListeners();
            // 设置主题化相关项目
            applyTheme();
            // 初始化title等的显示控件
            bindClickListeners(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This recomputes the button's enabled state and background each time the fragment
        // resumes, not only when a field changes.
        updateSignInButton();
    }

    public void initViews() {
        logoImage = rootView.findViewById(R.id.image_logo);
        nameInput = rootView.findViewById(R.id.edit_name);
        passwordInput = rootView.findViewById(R.id.edit_pwd);
        signInButton = rootView.findViewById(R.id.btn_sign_in);
        forgotPasswordText = rootView.findViewById(R.id.txt_forgot_password);

        warningText = rootView.findViewById(R.id.txt_warning);
        loadingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
        hidePwdToggle = rootView.findViewById(R.id.hide_pwd);
        signUpText = rootView.findViewById(R.id.txt_sign_up);
        lineImage1 = rootView.findViewById(R.id.iv_line1);
        lineImage2 = rootView.findViewById(R.id.iv_line2);
        hintText = rootView.findViewById(R.id.tv_label_hint);
        setButtonVisible(rootView, false);

        setTitleText(rootView, SkinStrings.getString("iot_LOGIN"));

        if (AppConfig.showAccountHint) {
            if (hintText != null) {
                hintText.setVisibility(View.VISIBLE);
                hintText.setText(SkinStrings.getString("This_is_your_HomeNetwerks_account_that_is_different_from_Alexa__"));
            }
        }

        // The callback's onTimeout shows a timed-out toast and its onTick does nothing. The
        // arguments 30000 and 1000 are passed to LoadingDialog3 as given.
        loadingDialog.startTimer(30000, 1000, new LoadingDialog3.TimerCallback() {
            @Override
            public void onTimeout() {
                WAApplication.instance.showToast(getActivity(), true, "Request timed out, please try again");
            }

            @Override
            public void onTick(long millis) {
            }
        });

        loadingDialog.showMessage(SkinStrings.getString("Logging in"), ThemeColors.colorSecondary);

        logoImage.setVisibility(View.GONE);
        // usernameOnly is checked before emailOnly, so if both flags are set, the hint reads
        // "Username".
        if (AppConfig.usernameOnly) {
            nameInput.setHint(SkinStrings.getString("Username"));
        } else if (AppConfig.emailOnly) {
            nameInput.setHint(SkinStrings.getString("E-mail"));
        } else {
            nameInput.setHint(SkinStrings.getString("Username or E-mail"));
        }
        signInButton.setText(SkinStrings.getString("iot_Sign_In"));
        forgotPasswordText.setText(SkinStrings.getString("iot_Forgot_your_password_"));
        signUpText.setText(SkinStrings.getString("iot_Don_t_have_an_account__Sign_up"));
    }

    public void setListeners() {
        // The toggle's checked state means the password is masked, and unchecked means it is shown
        // in clear text.
        hidePwdToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onPasswordVisibilityChanged(compoundButton, isChecked));
        // The listener is attached before this call, so if the toggle starts unchecked, the
        // listener runs and applies the masked input type at once.
        hidePwdToggle.setChecked(true);

        // Both fields share one watcher, so typing in either one re-evaluates the sign-in button.
        nameInput.addTextChangedListener(textWatcher);

        passwordInput.addTextChangedListener(textWatcher);

        // The sign-in button is wired to onBackClicked and the forgot-password text to
        // onMoreClicked.
        signInButton.setOnClickListener(this::onBackClicked);
        forgotPasswordText.setOnClickListener(this::onMoreClicked);

        if (signUpText != null) {
            signUpText.setOnClickListener(this::styleBackButton);
        }
    }

    /**
     * The keyboard is hidden before the input type is switched.
     */
    private void onPasswordVisibilityChanged(CompoundButton compoundButton, boolean isChecked) {
        if (passwordInput == null) {
            return;
        }
        hideKeyboard(passwordInput);
        if (!isChecked) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // This puts the cursor back at the end of the text after the input type change. For
        // example, with "secret12" the cursor lands at index 8.
        passwordInput.setSelection(passwordInput.getText().toString().length());
    }

    /**
     * An empty name returns without any message. A password that is empty or shorter than 8
     * characters gets a toast. The name is trimmed, as in updateSignInButton; the password is not.
     */
    private void onBackClicked(View ignoredView) {
        hideKeyboard(nameInput);
        hideKeyboard(passwordInput);
        userName = nameInput.getText().toString().trim();
        password = passwordInput.getText().toString();
        if (StringUtils.isEmpty(userName)) {
            return;
        }

        if (StringUtils.isEmpty(password) || password.length() < 8) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("adddevice_Password_length_needs_to_be_at_least_8"));
        } else {
            signIn(userName, password);
        }
    }

    /**
     * Unlike onBackClicked, this does not trim the name before checking it or storing it in
     * userName.
     */
    private void onMoreClicked(View ignoredView) {
        Editable nameText = nameInput.getText();
        if (nameText == null) {
            return;
        }
        userName = nameText.toString();
        // With a name, the dialog is shown, the name is stored in the activity through
        // setAccountPassword, and a reset is requested. forgetPasswordCallback then decides where
        // to navigate. With no name, the FORGET PASSWORD fragment opens directly.
        if (!StringUtils.isEmpty(userName)) {
            loadingDialog.show();
            ((AccountLoginActivity) getActivity()).setAccountPassword(userName);
            forgetPassword(userName);
        } else {
            ((AccountLoginActivity) getActivity()).showFragmentByTag("FORGET PASSWORD", true);
        }
    }

    /**
     * The sign-up text's click handler opens the SIGN UP fragment.
     */
    private void styleBackButton(View ignoredView) {
        ((AccountLoginActivity) getActivity()).showFragmentByTag("SIGN UP", true);
    }

    /**
     * This repeats the emptiness check on both values, so a direct call with empty input sends no
     * request and shows no dialog.
     */
    private void signIn(String account, String password) {
        if (StringUtils.isEmpty(account) || StringUtils.isEmpty(password)) {
            return;
        }
        // The dialog is shown before the request, and signInCallback dismisses it in each of its
        // branches.
        loadingDialog.show();
        IotAccountService.Companion.getInstance().signIn(account, password, signInCallback);
    }

    private void forgetPassword(String email) {
        IotAccountService.Companion.getInstance().forgotPassword(email, forgetPasswordCallback);
    }

    public void applyTheme() {
        applyStyle();
    }

    /**
     * This runs once, from onCreateView, after initViews has set the sign-up text, so the span
     * below wraps that text.
     */
    private void applyStyle() {
        setButtonTextColor(rootView, SkinStrings.getColorStateList(ThemeColors.colorSubText, ThemeColors.colorGray));

        signInButton.setTextColor(ThemeColors.colorSurface);

        if (nameInput != null) {
            nameInput.setTextColor(ThemeColors.colorBorder);
        }
        if (hintText != null) {
            hintText.setTextColor(ThemeColors.colorBorder);
        }
        if (passwordInput != null) {
            passwordInput.setTextColor(ThemeColors.colorBorder);
        }

        String signUpLabel = SkinStrings.getString("iot_Sign_up");
        if (signUpText != null) {
            signUpText.setTextColor(ThemeColors.colorBorder);
        }

        if (forgotPasswordText != null) {
            forgotPasswordText.setTextColor(ThemeColors.colorBorder);
        }

        // The cast assumes the TextView still holds a plain String, which is true here because
        // initViews set it with setText(String) just before.
        String text = (String) signUpText.getText();
        int signUpStartIndex = 0;
        // If the label is not found, the start stays 0 and the whole sentence is styled.
        if (text.contains(signUpLabel)) {
            signUpStartIndex = text.indexOf(signUpLabel);
        }
        SpannableString spannableString = new SpannableString(text);
        // 设置可点击的部分的颜色
        int finalSignUpStartIndex = signUpStartIndex;
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ThemeColors.colorAccent); // 设置颜色
                ds.setUnderlineText(true); // 设置下划线
            }

            @Override
            public void onClick(View widget) {
            }
        };
        // The span runs from the label's start to the end of the text. For example, in "Don't have
        // an account? Sign up" with the label "Sign up", the range is 23 to 30.
        spannableString.setSpan(clickableSpan, finalSignUpStartIndex, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A transparent highlight keeps a press on the span from drawing a colored background.
        signUpText.setHighlightColor(Color.TRANSPARENT);
        signUpText.setText(spannableString);

        // Both divider lines get the same accent-tinted drawable. They are left unchanged when the
        // drawable cannot be loaded.
        Drawable lineDrawable = SkinStrings.getDrawable("deviceaddflow_login_001", ThemeColors.colorAccent);

        if (lineDrawable != null) {
            if (lineImage1 != null) lineImage1.setImageDrawable(lineDrawable);
            if (lineImage2 != null) lineImage2.setImageDrawable(lineDrawable);
        }
    }


    /**
     * Back finishes the whole host activity rather than popping to an earlier fragment.
     */
    @Override
    public void onBackAction() {
        super.onBackAction();
        hideKeyboard(nameInput);
        hideKeyboard(passwordInput);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onMoreAction() {
        super.onMoreAction();
    }

    /**
     * This is called only from onLoginSuccess, after the loading dialog is dismissed.
     */
    private void navigateAfterLogin() {
        ((AccountLoginActivity) getActivity()).showAddDeviceFragment();
    }

    /**
     * A null result or empty code dismisses the dialog and returns. Code "0" means success,
     * and any other code shows the server message.
     */
    ApiCallbacks.Callback2 signInCallback = new ApiCallbacks.Callback2() {
        @Override
        public void onResult(Object result) {
            if (result == null) {
                loadingDialog.dismiss();
                return;
            }
            HttpResponse response = (HttpResponse) result;
            // The response body carries the account tokens, so it is not logged
            LogPrinter.debug(TAG, logTag + "iotSignInAccount: response received");
            LoginCallBack loginCallBack = gson.fromJson(response.body, LoginCallBack.class);
            if (loginCallBack == null || StringUtils.isEmpty(loginCallBack.getCode())) {
                loadingDialog.dismiss();
                return;
            }
            // Only the exact string "0" counts as success. Any other non-empty code takes the
            // error branch.
            if (loginCallBack.getCode().equals("0")) {
                IOTLocalPreference.Companion.setUsername(userName);
                IOTLocalPreference.Companion.setAccessToken(loginCallBack.getResult().getAccessToken());
                IOTLocalPreference.Companion.setRefreshToken(loginCallBack.getResult().getRefreshToken());

                // Posting through the handler moves the dismiss and the navigation onto the
                // handler's thread. The error branch below calls the dialog and toast directly.
                handler.post(this::onLoginSuccess);

            } else {
                loadingDialog.dismiss();
                if (StringUtils.isEmpty(loginCallBack.getMessage())) {
                    return;
                } else if (loginCallBack.getMessage().equals("Incorrect username or password")) {
                    WAApplication.instance.showToast(getActivity(), true, "your email or password is incorrect");
                } else {
                    WAApplication.instance.showToast(getActivity(), true, loginCallBack.getMessage());
                }
            }
        }

        private void onLoginSuccess() {
            loadingDialog.dismiss();
            navigateAfterLogin();
        }

        // A transport failure shows the same toast as wrong credentials, so the user cannot tell
        // the two apart.
        @Override
        public void onFailure(Exception e) {
            LogPrinter.error(TAG, logTag + "Getting result of sign-up is failed:" + e.getMessage());
            loadingDialog.dismiss();
            WAApplication.instance.showToast(getActivity(), true, "your email or password is incorrect");
        }
    };

    /**
     * Handles the reply to the reset request made in onMoreClicked. The dialog shown there is
     * dismissed first, before any parsing.
     */
    ApiCallbacks.Callback2 forgetPasswordCallback = new ApiCallbacks.Callback2() {
        @Override
        public void onResult(Object result) {
            loadingDialog.dismiss();
            if (result == null) return;
            HttpResponse response = (HttpResponse) result;
            LogPrinter.debug(TAG, logTag + "iotForgetPasswordAccount: " + response.body);
            NormalCallBack normalCallBack = gson.fromJson(response.body, NormalCallBack.class);
            if (normalCallBack == null || StringUtils.isEmpty(normalCallBack.getCode())) {
                return;
            }
            // Code "0" opens the verification screen. Any other code, and also onFailure, falls
            // back to the FORGET PASSWORD fragment.
            if (normalCallBack.getCode().equals("0")) {
                handler.post(this::openVerification);
            } else {
                ((AccountLoginActivity) getActivity()).showFragmentByTag("FORGET PASSWORD", true);
            }
        }

        // FragIOTVerification is put in login mode and shown through the host activity.
        private void openVerification() {
            FragIOTVerification frag = new FragIOTVerification();
            frag.setLoginMode(true);
            ((AccountLoginActivity) getActivity()).showFragment(frag, true);
        }

        @Override
        public void onFailure(Exception e) {
            LogPrinter.error(TAG, logTag + "Getting result of sign-up is failed:" + e.getMessage());
            ((AccountLoginActivity) getActivity()).showFragmentByTag("FORGET PASSWORD", true);
            loadingDialog.dismiss();
        }
    };


    /**
     * Both fields are trimmed here, so a whitespace-only password such as "   " keeps the button
     * disabled, even though onBackClicked would not trim it.
     */
    private void updateSignInButton() {
        String accountInput = nameInput.getText().toString().trim();
        String pwdInput = passwordInput.getText().toString().trim();
        if (StringUtils.isEmpty(accountInput) || StringUtils.isEmpty(pwdInput)) {
            signInButton.setEnabled(false);
        } else {
            signInButton.setEnabled(true);
        }

        int enableColor = ThemeColors.colorActive;
        int clickColor = ThemeColors.colorSelected;
        int disActiveColor = ThemeColors.colorSecondary;

        // The normal-state color is colorActive when the button is enabled and colorSecondary when
        // it is disabled. colorSelected is the pressed color in both cases.
        int normalState = enableColor;
        if (!signInButton.isEnabled()) {
            normalState = disActiveColor;
        }
        // The background is rebuilt on every call and is replaced only when the drawable loads.
        Drawable bgDraw = SkinStrings.getDrawable(SkinStrings.getResourceId("shape_iot_login_bg"), SkinStrings.getColorStateList(normalState, clickColor));
        if (signInButton != null && bgDraw != null) {
            signInButton.setBackground(bgDraw);
        }
    }

    /**
     * Only onTextChanged acts. It re-evaluates the button after every edit in either field.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSignInButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
