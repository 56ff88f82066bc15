/*
 * Signs a user in with a name and password, and starts the forgotten-password flow from the same
 * screen. A text watcher on both fields enables and tints the Sign In button; a tap sends the
 * trimmed name and the password to the account service, and loginCallback stores the username and
 * tokens on code "0" before opening the add-device screen, or shows the server message under the
 * form. Tapping the forgot-password link with a name typed saves that name in AccountLoginActivity
 * and requests a reset, after which resetCallback opens the verification screen in reset-password
 * mode; with no name, a non-zero code or a failure, the forgotten-password page is shown instead.
 * Successful results post their navigation through the handler.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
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
import com.galsaza.action.log.LogHelper;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.iotaccountcontrol.model.callback.LoginCallBack;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;

import config.ThemeColors;

public class FragIOTSignInEDGE extends FragIOTAccountLoginBase {

    private View rootView = null;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button signInButton;
    private TextView forgotPasswordText;
    /**
     * Shows the server's message when sign-in returns a non-zero code.
     */
    private TextView warningText;
    private LoadingDialog3 loadingDialog;
    private TextView signUpText;
    /**
     * new Handler() binds to the constructing thread's looper; the callbacks post their success
     * navigation to it.
     */
    private Handler handler;
    private ToggleButton hidePwdToggle;
    private Gson gson;
    private ApiCallbacks.Callback2 loginCallback;
    private ApiCallbacks.Callback2 resetCallback;
    ImageView imageLogo;
    private final String logTag = " FragIOTSignInEDGE ";
    /**
     * Set by onSignInClicked (trimmed) or by onForgotPasswordClicked (as typed); loginCallback
     * stores this field, so it holds whatever the last of those clicks put there.
     */
    private String username;
    private String password;

    public FragIOTSignInEDGE() {
        handler = new Handler();
        gson = new Gson();
        resetCallback = new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object response) {
                // Closes the loading dialog opened in onForgotPasswordClicked first, on every
                // outcome.
                loadingDialog.dismiss();
                if (response == null)
                    return;
                HttpResponse result = (HttpResponse) response;
                LogHelper.info("IOT_SERVICE", logTag + "iotForgetPasswordAccount: " + result.body);
                NormalCallBack normalCallBack = gson.fromJson(result.body, NormalCallBack.class);
                // A null parse result or an empty code ends here with no navigation.
                if (normalCallBack == null || StringUtils.isEmpty(normalCallBack.getCode()))
                    return;

                // Code "0" means the reset request was accepted, so the verification screen opens;
                // any other code falls back to the forgotten-password page.
                if (normalCallBack.getCode().equals("0")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openVerification();
                        }
                    });
                } else {
                    ((AccountLoginActivity) getActivity()).showFragmentByTag("FORGET PASSWORD", true);
                }
            }

            private void openVerification() {
                FragIOTVerificationEDGE frag = new FragIOTVerificationEDGE();
                // Switches the new verification screen to reset-password mode before it is shown.
                frag.setResetPasswordMode(true);
                ((AccountLoginActivity) getActivity()).showFragment(frag, true);
            }

            @Override
            public void onFailure(Exception e) {
                // A failure also falls back to the forgotten-password page, and then the dialog is
                // closed.
                LogHelper.error("IOT_SERVICE", logTag + "Getting result of sign-up is failed:" + e.getMessage());
                ((AccountLoginActivity) getActivity()).showFragmentByTag("FORGET PASSWORD", true);
                loadingDialog.dismiss();
            }
        };
        loginCallback = new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object response) {
                // Each path that ends without navigating closes the loading dialog itself; the
                // success path leaves it open until dismissAndFinish runs.
                if (response == null) {
                    loadingDialog.dismiss();
                    return;
                }
                HttpResponse result = (HttpResponse) response;
                LoginCallBack loginCallBack = gson.fromJson(result.body, LoginCallBack.class);
                // The response body carries the tokens, so only the result code is logged
                LogHelper.info("IOT_SERVICE", logTag + "iotSignInAccount: " + (loginCallBack == null ? null : loginCallBack.getCode()));
                if (loginCallBack == null || StringUtils.isEmpty(loginCallBack.getCode())) {
                    loadingDialog.dismiss();
                    return;
                }
                if (loginCallBack.getCode().equals("0")) {

                    // The username and both tokens are saved before navigation is posted, so the
                    // next screen already sees them.
                    IOTLocalPreference.Companion.setUsername(username);
                    IOTLocalPreference.Companion.setAccessToken(loginCallBack.getResult().getAccessToken());
                    IOTLocalPreference.Companion.setRefreshToken(loginCallBack.getResult().getRefreshToken());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissAndFinish();
                        }
                    });
                } else {
                    // A rejected sign-in keeps the user on this form, with the server's message in
                    // warningText.
                    loadingDialog.dismiss();
                    warningText.setText(loginCallBack.getMessage());
                }
            }

            private void dismissAndFinish() {
                loadingDialog.dismiss();

                finishLogin();
            }

            @Override
            public void onFailure(Exception e) {
                // Only the dialog is closed; no message is shown for a failed request.
                LogHelper.error("IOT_SERVICE", logTag + "Getting result of sign-up is failed:" + e.getMessage());
                loadingDialog.dismiss();
            }
        };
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
        // The view is cached, so the setup below runs once per fragment instance and later calls
        // return the same view with its text intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_sign_in, null);
            initViews();
            bindListeners();
            initTheme();

            bindClickListeners(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputes the button so it matches whatever the fields hold when the fragment returns,
        // since the watcher only fires on edits.
        updateSignInButton();
    }

    public void initViews() {
        imageLogo = (ImageView) rootView.findViewById(R.id.image_logo);
        usernameEdit = (EditText) rootView.findViewById(R.id.edit_name);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_pwd);
        signInButton = (Button) rootView.findViewById(R.id.btn_sign_in);
        forgotPasswordText = (TextView) rootView.findViewById(R.id.txt_forgot_password);
        warningText = (TextView) rootView.findViewById(R.id.txt_warning);
        loadingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
        hidePwdToggle = (ToggleButton) rootView.findViewById(R.id.hide_pwd);
        signUpText = (TextView) rootView.findViewById(R.id.txt_sign_up);

        setButtonVisible(rootView, false);
        setTitleText(rootView, SkinStrings.getString("Sign In").toUpperCase());
        imageLogo.setVisibility(View.INVISIBLE);

        usernameEdit.setHint(SkinStrings.getString("Username"));
    }

    public void bindListeners() {
        hidePwdToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onPasswordVisibilityChanged(buttonView, isChecked));
        // Set after the listener is attached, so if this changes the state the listener runs and
        // applies the masked input type.
        hidePwdToggle.setChecked(true);
        // One watcher serves both fields, so editing either recomputes the button.
        usernameEdit.addTextChangedListener(passwordWatcher);
        passwordEdit.addTextChangedListener(passwordWatcher);
        signInButton.setOnClickListener(v -> onSignInClicked(v));
        forgotPasswordText.setOnClickListener(v -> onForgotPasswordClicked(v));
        if (signUpText != null)
            signUpText.setOnClickListener(v -> onSignUpClicked(v));
    }

    private void onPasswordVisibilityChanged(CompoundButton buttonView, boolean isChecked) {
        if (passwordEdit == null)
            return;
        hideKeyboard(passwordEdit);
        if (isChecked == false)
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        else
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.requestFocus();
        // Changing the input type can move the cursor, so focus is taken and the cursor is put
        // back at the end.
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    private void onSignInClicked(View view) {

        hideKeyboard(usernameEdit);
        hideKeyboard(passwordEdit);

        username = usernameEdit.getText().toString().trim();
        password = passwordEdit.getText().toString();

        // The name is sent trimmed, as updateSignInButton judges it; the password as typed.
        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
            signIn(username, password);
        }
    }

    /**
     * The name is taken as typed, without the trim used by sign-in, and stored in the activity
     * through setAccountPassword, so later screens of the reset flow read it back with
     * getAccountPassword. For example "bob" shows the loading dialog and requests a reset, while
     * an empty field goes straight to the forgotten-password page.
     */
    private void onForgotPasswordClicked(View view) {
        Editable inputUsername = usernameEdit.getText();
        if (inputUsername != null) {
            username = inputUsername.toString();
            if (!StringUtils.isEmpty(username)) {
                loadingDialog.show();
                ((AccountLoginActivity) getActivity()).setAccountPassword(username);
                sendForgotPasswordEmail(username);
            } else {
                // Show the forget password page
                ((AccountLoginActivity) getActivity()).showFragmentByTag("FORGET PASSWORD", true);
            }
        }
    }

    private void onSignUpClicked(View view) {
        ((AccountLoginActivity) getActivity()).showFragmentByTag("SIGN UP", true);
    }

    /**
     * Checks again so that any caller with an empty value sends no request and shows no loading
     * dialog; the result goes to loginCallback.
     */
    private void signIn(String username, String password) {

        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            return;
        }

        loadingDialog.show();
        IotAccountService.Companion.getInstance().signIn(username, password, loginCallback);
    }

    /**
     * Requests a reset for the name; resetCallback closes the loading dialog and picks the next
     * screen.
     */
    private void sendForgotPasswordEmail(String username) {

        IotAccountService.Companion.getInstance().forgotPassword(username, resetCallback);
    }

    /**
     * Must follow initViews, as it uses signUpText, signInButton and usernameEdit; it ends by
     * putting focus on the username field.
     */
    public void initTheme() {
        initSignUpLink();

        usernameEdit.requestFocus();
    }

    /**
     * Applies the base theme, colours the Sign In text, then makes the whole sign-up text one span
     * in the accent colour with an underline; the span's own click does nothing, and navigation
     * comes from the click listener set in bindListeners.
     */
    private void initSignUpLink() {
        applyTheme(rootView);

        signInButton.setTextColor(ThemeColors.colorSurface);

        // Get the text from TextView
        String text = (String) signUpText.getText();
        // Create a SpannableString from the original text
        SpannableString spannableString = new SpannableString(text);

        // Create a ClickableSpan
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Set the link color to the theme accent color
                ds.setColor(ThemeColors.colorAccent);
                ds.setUnderlineText(true); // Add underline to the link
            }

            @Override
            public void onClick(View view) {

            }
        };

        // Make the whole text clickable

        spannableString.setSpan(clickableSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A transparent highlight keeps a tap from colouring the link text.
        signUpText.setHighlightColor(Color.TRANSPARENT);

        signUpText.setText(spannableString);
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        hideKeyboard(usernameEdit);
        hideKeyboard(passwordEdit);
        if (getActivity() != null)
        {
            // Back here closes the whole activity instead of popping a fragment.
            getActivity().finish();
        }
    }

    @Override
    public void onMoreAction() {
        super.onMoreAction();
    }

    /**
     * Opens the add-device screen once the sign-in has been stored.
     */
    private void finishLogin() {
        ((AccountLoginActivity) getActivity()).showAddDeviceFragment();
    }

    /**
     * Both fields are judged trimmed, so a value of spaces only keeps the button disabled. The
     * background is rebuilt on each call, with colorActive as the normal colour when enabled and
     * colorSecondary when disabled, and colorSelected for the selected state; for example "bob"
     * with an empty password disables the button and tints it colorSecondary.
     */
    private void updateSignInButton() {
        String text1 = usernameEdit.getText().toString().trim();
        String text2 = passwordEdit.getText().toString().trim();

        if (StringUtils.isEmpty(text1) || StringUtils.isEmpty(text2)) {
            signInButton.setEnabled(false);
        } else {
            signInButton.setEnabled(true);
        }

        int colorActive = ThemeColors.colorActive;
        int colorSelected = ThemeColors.colorSelected;
        int colorDisabled = ThemeColors.colorSecondary;

        int normalColor = signInButton.isEnabled() ? colorActive : colorDisabled;

        Drawable tintDrawable = SkinStrings.tintDrawable(SkinStrings.getDrawable("shape_iot_login_bg"), SkinStrings.createColorStateList(normalColor, colorSelected));

        // Set background drawable
        if (signInButton != null && tintDrawable != null) {
            signInButton.setBackground(tintDrawable);
        }
    }

    /**
     * A field initializer, so it exists before bindListeners attaches it to both fields; only
     * onTextChanged acts, recomputing the button on every edit.
     */
    TextWatcher passwordWatcher = new TextWatcher() {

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
