/*
 * Collects an email and a username for sign-up, validates them on Next, and looks the username up
 * through IotAccountService. Depending on the lookup code and user status, lookUpCallback stores
 * both values in AccountLoginActivity and then does one of three things: sends a confirmation code
 * and opens VERIFICATION, warns that the user exists, or opens INPUT PASSWORD. AppConfig.emailOnly
 * hides the username field and uses the email as the username. AppConfig.usernameOnly hides the
 * email field. The Next button's state follows the text in both fields through one shared
 * TextWatcher.
 */
package com.galsaza.view.iotaccountcontrol;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.printer.LogPrinter;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.model.callback.ConfirmUserInfo;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.AppConfig;
import config.ThemeColors;

import java.util.Locale;

public class FragIOTSignUp extends FragIOTAccountLoginBase {

    private static final String TAG = "IOT_SERVICE";
    private final String logTag = " FragIOTSignUp ";

    private View rootView = null;
    private RelativeLayout usernameLayout, emailLayout;
    private EditText emailInput, usernameInput;
    private Button nextButton;
    private TextView warningText;
    private LoadingDialog3 loadingDialog;
    ImageView lineImage1, lineImage2;
    ImageView logoImage;
    private String userName, email;
    private Handler handler = new Handler();
    private Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and listener setup run only when no view is cached, so listeners are never
        // added twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_sign_up_default, null);
            // 控件常规部分初始化
            initViews();
            // 绑定事件
            setListeners();
            // 设置主题化相关项目
            applyTheme();
            // 初始化title等的显示控件
            bindClickListeners(rootView);
        }
        // This runs on every call, so on the first creation initViews runs twice. Each run
        // re-finds the views and replaces loadingDialog with a new instance whose timer is
        // started.
        initViews();
        return rootView;
    }

    public void initViews() {
        lineImage1 = rootView.findViewById(R.id.iv_line1);
        lineImage2 = rootView.findViewById(R.id.iv_line2);
        logoImage = rootView.findViewById(R.id.image_logo);
        emailInput = rootView.findViewById(R.id.edit_email);
        usernameInput = rootView.findViewById(R.id.edit_username);
        nextButton = rootView.findViewById(R.id.btn_sign_up);
        warningText = rootView.findViewById(R.id.txt_warning);
        usernameLayout = rootView.findViewById(R.id.username_layout);
        emailLayout = rootView.findViewById(R.id.email_layout);
        loadingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
        // This timer overload takes no callback, so unlike the sign-in screen, no timeout toast is
        // set up here.
        loadingDialog.startTimer(30000, 1000);

        setTitleText(rootView, SkinStrings.getString("iot_SIGN_UP_1_3"));
        setButtonVisible(rootView, false);
        logoImage.setVisibility(View.GONE);

        // The two flags hide one field each. With neither flag set, both fields are shown.
        usernameLayout.setVisibility(AppConfig.emailOnly ? View.GONE : View.VISIBLE);
        emailLayout.setVisibility(AppConfig.usernameOnly ? View.GONE : View.VISIBLE);

        nextButton.setText(SkinStrings.getString("iot_Next"));
    }

    public void setListeners() {
        emailInput.addTextChangedListener(textWatcher);
        usernameInput.addTextChangedListener(textWatcher);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(emailInput);
                hideKeyboard(usernameInput);
                // The email is trimmed and the username is not, so leading or trailing spaces in
                // the username reach the lookup as typed.
                email = emailInput.getText().toString().trim();
                userName = usernameInput.getText().toString();
                // In email-only mode, the email replaces whatever the hidden username field holds.
                if (AppConfig.emailOnly) {
                    userName = email;
                }
                // The email is checked before the username, so a bad email and an empty username
                // together show only the email toast.
                if (StringUtils.isEmpty(email) || !StringUtils.isValidEmail(email)) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Please enter E-mail"));
                    return;
                } else if (StringUtils.isEmpty(userName)) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Please enter username"));
                    return;
                }
                loadingDialog.show();
                lookUpUsername();
            }
        });
    }

    private void lookUpUsername() {
        IotAccountService.Companion.getInstance().lookupMemberByUsername(userName, lookUpCallback);
    }

    /**
     * No callback is passed, so the result of the resend never reaches this fragment.
     */
    private void sendVerificationCode() {
        IotAccountService.Companion.getInstance().resendConfirmCode(userName, null);
    }

    public void applyTheme() {
        applyStyle();
    }

    private void applyStyle() {
        setButtonTextColor(rootView, SkinStrings.getColorStateList(ThemeColors.colorSubText, ThemeColors.colorGray));

        if (usernameInput != null) {
            usernameInput.setTextColor(ThemeColors.colorBorder);
        }
        if (emailInput != null) {
            emailInput.setTextColor(ThemeColors.colorBorder);
        }
        if (nextButton != null) {
            nextButton.setTextColor(ThemeColors.colorSurface);
        }

        updateNextButton();
    }

    /**
     * This is called from applyStyle and on every text change, so it also reapplies the divider
     * drawables each time.
     */
    private void updateNextButton() {
        String emailStr = emailInput.getText().toString().trim();
        String usernameStr = usernameInput.getText().toString().trim();
        if (AppConfig.emailOnly) {
            usernameStr = emailStr;
        }
        if (StringUtils.isEmpty(usernameStr) || StringUtils.isEmpty(emailStr)) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }

        int enableColor = ThemeColors.colorActive;
        int clickColor = ThemeColors.colorSelected;
        int disActiveColor = ThemeColors.colorSecondary;

        int normalState = enableColor;
        if (!nextButton.isEnabled()) {
            normalState = disActiveColor;
        }
        Drawable bgDraw = SkinStrings.getDrawable(SkinStrings.getResourceId("shape_iot_login_bg"), SkinStrings.getColorStateList(normalState, clickColor));
        if (nextButton != null && bgDraw != null) {
            nextButton.setBackground(bgDraw);
        }
        // The dividers are tinted with the accent color and left unchanged if the drawable cannot
        // be loaded.
        Drawable lineDrawable = SkinStrings.getDrawable("deviceaddflow_login_001", ThemeColors.colorAccent);

        if (lineDrawable != null) {
            if (lineImage1 != null) lineImage1.setImageDrawable(lineDrawable);
            if (lineImage2 != null) lineImage2.setImageDrawable(lineDrawable);
        }
    }

    /**
     * Handles the lookup started from the Next button. userName and email are the values captured
     * on that click.
     */
    ApiCallbacks.Callback2 lookUpCallback = new ApiCallbacks.Callback2() {
        @Override
        public void onResult(Object result) {
            // The dialog is dismissed before any check, so an early return never leaves it
            // showing.
            loadingDialog.dismiss();
            if (result == null || getActivity() == null) {
                return;
            }
            HttpResponse response = (HttpResponse) result;
            LogPrinter.debug(TAG, logTag + "iotLookUpMemberWithUsername success: " + response.body);
            ConfirmUserInfo confirmUserInfo = gson.fromJson(response.body, ConfirmUserInfo.class);
            if (confirmUserInfo == null || StringUtils.isEmpty(confirmUserInfo.getCode())) {
                return;
            }
            ((AccountLoginActivity) getActivity()).setAccountPassword(userName);
            ((AccountLoginActivity) getActivity()).setAccountCode(email);

            // Code "0" leads to a status check. Any other non-empty code opens INPUT PASSWORD.
            if (confirmUserInfo.getCode().equals("0")) {
                // Status matching uses Locale.ROOT so that upper-casing is not affected by the
                // device language. A status other than UNCONFIRMED or CONFIRMED causes no action.
                if (confirmUserInfo.getResult().getUserStatus().toUpperCase(Locale.ROOT).equals("UNCONFIRMED")) {
                    sendVerificationCode();
                    ((AccountLoginActivity) getActivity()).showFragmentByTag("VERIFICATION", true);
                } else if (confirmUserInfo.getResult().getUserStatus().toUpperCase(Locale.ROOT).equals("CONFIRMED")) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("User already exists. Please sign in."));
                }
            } else {
                ((AccountLoginActivity) getActivity()).showFragmentByTag("INPUT PASSWORD", true);
            }
        }

        // A failed lookup only logs and dismisses the dialog, and the user stays on this form.
        @Override
        public void onFailure(Exception e) {
            LogPrinter.debug(TAG, logTag + "iotLookUpMemberWithUsername failed: " + e.getLocalizedMessage());
            loadingDialog.dismiss();
        }
    };

    /**
     * Only onTextChanged acts, and it refreshes the Next button after each edit in either field.
     */
    TextWatcher textWatcher = new TextWatcher() {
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
    };

    /**
     * Back returns to the previous screen when the activity was opened from local settings.
     * Otherwise it closes the activity.
     */
    @Override
    public void onBackAction() {
        super.onBackAction();
        if (getActivity() == null) {
            return;
        }
        hideKeyboard(emailInput);
        hideKeyboard(usernameInput);
        AccountLoginActivity activity = (AccountLoginActivity) getActivity();
        // The cast requires the host to be an AccountLoginActivity. The null check above keeps it
        // from running after detachment.
        if (activity.isFromLocalSetting()) {
            FragmentSwitcher.popBackStack(activity);
        } else {
            activity.finish();
        }

    }

}
