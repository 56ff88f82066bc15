/*
 * Lets a user request a password reset by entering an email address or, when
 * AppConfig.usernameLoginEnabled is set, a username. The next button is enabled only while the
 * trimmed input is non-empty. On tap, an email is first looked up through lookupMemberByEmail to
 * find the account's username, while a non-email entry in username mode skips that lookup. Either
 * way, sendResetEmail calls forgotPassword with the username field and, on code "0", opens
 * FragIOTVerification. The email and username fields carry values between these steps, and the
 * progress dialog shown on tap is closed once a reply is parsed or a request fails.
 */
package com.galsaza.view.iotaccountcontrol;

import android.content.res.Resources;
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
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.model.callback.LookEmailCallBack;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;

import config.AppConfig;
import config.ThemeColors;

/**
 * This fragment handles the "Forgot Password" functionality, allowing users to enter their email
 * to receive password reset instructions. Features:
 * <ul>
 *   <li>Email input validation</li>
 *   <li>Password reset request handling</li>
 * </ul>
 */
public class FragIOTForgetPassword extends FragIOTAccountLoginBase {
    /**
     * Prefix for log lines. The surrounding spaces separate it from the text on either side.
     */
    private final String TAG = " FragIOTForgetPassword ";

    ImageView lineImage, logoImage;
    private EditText emailInput;
    private Button nextButton;
    private View rootView = null;
    /**
     * Created in initViews with its timer started at 30000 ms total in 1000 ms steps. It is shown
     * when next is tapped.
     */
    private LoadingDialog3 progressDialog;
    private Resources resources;
    private TextView emailLabel;
    private Gson gson = new Gson();
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment. It is
     * used to post navigation after a successful reset reply.
     */
    private Handler handler = new Handler();

    /** Email address entered by user */
    private String email = "";
    /** Username associated with the email */
    private String username = "";

    public FragIOTForgetPassword() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates and initializes the view hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        // The view is inflated and set up only once, so returning to this fragment keeps the text
        // already typed.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_forgot_password_defualt, null);

            initViews();
            initListeners();
            refreshStyles();

            bindClickListeners(rootView);
        }
        return rootView;
    }

    /**
     * Initializes UI components and sets up initial values.
     */
    public void initViews() {
        lineImage = (ImageView) rootView.findViewById(R.id.iv_line1);
        logoImage = (ImageView) rootView.findViewById(R.id.image_logo);
        emailInput = (EditText) rootView.findViewById(R.id.edit_name);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        progressDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
        emailLabel = (TextView)rootView.findViewById(R.id.txt_email_label);

        // The timer is configured here, well before the dialog is first shown by a tap on next.
        progressDialog.startTimer(30000, 1000);
        setButtonVisible(rootView, false);
        setTitleText(rootView, SkinStrings.text("iot_LOGIN"));
        logoImage.setVisibility(View.GONE);
        // In username mode the hint asks for a username, which goes to the reset request as typed.
        emailInput.setHint(SkinStrings.text(AppConfig.usernameLoginEnabled ? "Username" : "Email address"));
        emailLabel.setText(SkinStrings.text("iot_Enter_the_email_address_you_used_to_create_your_account_to_retrieve_your_password_"));
        nextButton.setText(SkinStrings.text("iot_Next"));
    }

    /**
     * Sets up event listeners for UI components.
     */
    public void initListeners() {
        // The watcher calls updateNextButton on every edit, so the enabled state and tint always
        // follow the current text.
        emailInput.addTextChangedListener(textWatcher);

        nextButton.setOnClickListener(this::styleBackButton);
    }

    /**
     * Handles next button click, validates email and initiates password reset.
     */
    private void styleBackButton(View view) {
        // The keyboard is hidden before validation, so it closes even when the empty check returns
        // early.
        hideKeyboard(emailInput);
        // This only rejects an empty string. The text is trimmed before it is sent.
        if (StringUtils.isEmpty(emailInput.getText().toString())) {
            return;
        }
        progressDialog.show();
        // The trimmed input is stored in email even in username mode, where it is then copied to
        // username.
        email = emailInput.getText().toString().trim();
        // A username needs no lookup by email: as on the sign-in page, it is sent as typed.
        if (AppConfig.usernameLoginEnabled && !StringUtils.isEmail(email)) {
            username = email;
            ((AccountLoginActivity) getActivity()).setAccountPassword(username);
            sendResetEmail();
            return;
        }
        // Looks up the account for this email. The reply is JSON whose string code is checked
        // against "0".
        IotAccountService.Companion.getInstance().lookupMemberByEmail(email, new ApiCallbacks.Callback2() {

            /**
             * Handles successful response from IoT account service.
             * Processes the callback data and updates UI accordingly.
             */
            @Override
            public void onSuccess(Object result) {
                // A null result ends the callback here, before any dismiss call, so the dialog
                // stays up until its own timer runs out.
                if (result == null) return;
                HttpResponse response = (HttpResponse) result;
                LogHelper.appLogger.info("IOT_SERVICE", TAG + "iotForgetPasswordAccount: " + response.body);
                LookEmailCallBack lookEmailCallBack = gson.fromJson(response.body, LookEmailCallBack.class);
                // A body that parses to null or has an empty code dismisses the dialog without
                // showing a toast.
                if (lookEmailCallBack == null || StringUtils.isEmpty(lookEmailCallBack.getCode())) {
                    progressDialog.dismiss();
                    return;
                }
                // Success needs both code "0" and a non-empty username in the result. The username
                // then goes to the activity through setAccountPassword and the email through
                // setAccountCode. Any other code shows the server's message instead.
                if (lookEmailCallBack.getCode().equals("0")) {
                    if (lookEmailCallBack.getResult() != null && !StringUtils.isEmpty(lookEmailCallBack.getResult().getUsername())) {
                        username = lookEmailCallBack.getResult().getUsername();
                        ((AccountLoginActivity) getActivity()).setAccountPassword(username);
                        ((AccountLoginActivity) getActivity()).setAccountCode(email);
                        // The dialog is left open here, and sendResetEmail dismisses it when its
                        // own reply or failure arrives.
                        sendResetEmail();
                    } else {
                        progressDialog.dismiss();
                        WAApplication.instance.showToast(getActivity(), true, "Username is empty");
                    }
                } else {
                    progressDialog.dismiss();
                    WAApplication.instance.showToast(getActivity(), true, lookEmailCallBack.getMessage());
                }
            }

            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                // A null exception dismisses the dialog without logging anything or showing a
                // toast.
                if (e != null) {
                    LogHelper.appLogger.error("IOT_SERVICE", TAG + "Getting result of sign-up is failed:" + e.getLocalizedMessage());
                    WAApplication.instance.showToast(getActivity(), true, e.getMessage());
                }
            }
        });
    }

    /**
     * Requests a password reset for the looked-up username, or the typed one in username mode.
     */
    private void sendResetEmail() {
        // The reset request uses the username returned by the lookup, or in username mode the
        // typed one.
        IotAccountService.Companion.getInstance().forgotPassword(username, new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object result) {
                // The dialog is dismissed before the null check and parsing, so every reply from
                // the reset request closes it.
                progressDialog.dismiss();
                if (result == null) return;
                HttpResponse response = (HttpResponse) result;
                LogHelper.appLogger.info("IOT_SERVICE", TAG + "iotForgetPasswordAccount: " + response.body);
                NormalCallBack normalCallBack = gson.fromJson(response.body, NormalCallBack.class);
                if (normalCallBack == null || StringUtils.isEmpty(normalCallBack.getCode())) {
                    return;
                }
                if (normalCallBack.getCode().equals("0")) {
                    // Navigation is posted through handler rather than run directly from this
                    // callback.
                    handler.post(() -> openVerification());
                } else {
                    WAApplication.instance.showToast(getActivity(), true, normalCallBack.getMessage());
                }
            }

            /**
             * Navigates to verification fragment after successful password reset request.
             */
            private void openVerification() {
                FragIOTVerification fragIOTCheckCode = new FragIOTVerification();
                // The verification screen is created with setLoginMode(true) and handed to the
                // activity's showFragment with true as its second argument.
                fragIOTCheckCode.setLoginMode(true);
                ((AccountLoginActivity) getActivity()).showFragment(fragIOTCheckCode, true);
            }

            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                if (e != null) {
                    LogHelper.appLogger.error("IOT_SERVICE", TAG + "Getting result of sign-up is failed:" + e.getLocalizedMessage());
                    WAApplication.instance.showToast(getActivity(), true, e.getMessage());
                }
            }
        });
    }

    /**
     * Refreshes UI styles based on current theme.
     */
    public void refreshStyles() {
        applyColors();
    }

    private void applyColors() {
        // applyTheme runs first, so the label, button and input colours set afterwards take effect
        // last. updateNextButton then sets the button's enabled state and background.
        applyTheme(rootView);

        if (emailLabel != null) {
            emailLabel.setTextColor(ThemeColors.colorBorder);
        }

        if (nextButton != null) {
            nextButton.setTextColor(ThemeColors.colorSurface);
        }

        if (emailInput != null) {
            emailInput.setTextColor(ThemeColors.colorBorder);
        }
        updateNextButton();
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            updateNextButton();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void updateNextButton() {
        if(StringUtils.isEmpty(emailInput.getText().toString().trim())){
            nextButton.setEnabled(false);
        }else{
            nextButton.setEnabled(true);
        }

        int activeColor = ThemeColors.colorActive;
        int selectedColor = ThemeColors.colorSelected;

        // A disabled button swaps the active colour for colorSecondary in the tint state list, and
        // the selected colour stays the same.
        if (!nextButton.isEnabled()) {
            activeColor = ThemeColors.colorSecondary;
        }

        Drawable iconNext = SkinStrings.drawable("shape_iot_login_bg");
        iconNext = SkinStrings.tint(iconNext,
                SkinStrings.stateList(activeColor, selectedColor));
        if (nextButton != null && iconNext != null){
            nextButton.setBackground(iconNext);
        }

        // The divider image is rebuilt with the accent colour on every call and is set only when
        // both the view and the drawable exist.
        Drawable iconLine = SkinStrings.drawableByName("deviceaddflow_login_001", ThemeColors.colorAccent);
        if(lineImage != null && iconLine != null){
            lineImage.setImageDrawable(iconLine);
        }
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        // The keyboard is hidden before popping, and the pop is skipped when the fragment is no
        // longer attached to an activity.
        hideKeyboard(emailInput);
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
