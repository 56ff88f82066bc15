/*
 * Collects a new password twice, checks both copies against one local strength rule and against
 * each other, and then sends a sign-up request through IotAccountService using values read from
 * the hosting AccountLoginActivity. The view tree is inflated once and cached in rootView, so
 * setup runs on the first onCreateView only. The result arrives in signUpCallback, which parses
 * the JSON body into NormalCallBack. On code "0" it posts a step that writes the values back into
 * the activity and opens the VERIFICATION fragment; other outcomes show messageDialog. The fields
 * userName, userEmail and newPassword are shared between the Submit handler and that callback.
 */
package com.galsaza.view.iotaccountcontrol;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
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
import com.google.gson.JsonParseException;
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
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

public class FragIOTInputPassword extends FragIOTAccountLoginBase {

    ImageView line1Image;
    ImageView line2Image;
    private View rootView;
    private ToggleButton hidePasswordToggle;
    private ToggleButton hideConfirmPasswordToggle;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private LoadingDialog3 progressDialog;
    private LoadingDialog3 messageDialog;
    private Button signUpButton;
    private Gson gson = new Gson();
    private TextView hintText;
    private ImageView logoImage;
    /**
     * Bound to the looper of the thread that constructs the fragment; the callbacks post dialog
     * and navigation work through it so that work runs on that thread whichever thread delivers
     * the response.
     */
    private Handler handler = new Handler();
    /**
     * The three strings start empty, so the isEmpty checks in signUpCallback skip any value that
     * was never filled; newPassword is overwritten on each Submit click and read back when the
     * response arrives.
     */
    private String userName = "";
    private String userEmail = "";
    private String newPassword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only while rootView is null reuses the same view tree, with its typed text and
        // listeners, on later onCreateView calls, so the setup calls below run once per fragment
        // instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot_input_password_default, null);
            initViews();
            setListeners();
            applySkin();
            bindClickListeners(rootView);

        }
        return rootView;
    }

    public void initViews() {
        line1Image = (ImageView) rootView.findViewById(R.id.iv_line1);
        line2Image = (ImageView) rootView.findViewById(R.id.iv_line2);
        logoImage = (ImageView) rootView.findViewById(R.id.image_logo);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_password);
        confirmPasswordEdit = (EditText) rootView.findViewById(R.id.edit_confirm_password);
        hidePasswordToggle = (ToggleButton) rootView.findViewById(R.id.hide_pwd);
        hideConfirmPasswordToggle = (ToggleButton) rootView.findViewById(R.id.hide_confirm_pwd);
        signUpButton = (Button) rootView.findViewById(R.id.btn_sign_up);
        // progressDialog covers the request and is dismissed first in both callback paths;
        // messageDialog hides its loading indicator and starts with an empty message that the
        // callbacks replace.
        progressDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
        messageDialog = new LoadingDialog3(getActivity(), false, R.style.CustomDialog_CanClose);
        messageDialog.setLoadingVisible(false);
        messageDialog.setIcon(R.drawable.deviceaddflow_login_004);
        messageDialog.setMessage("", ThemeColors.colorSecondary);
        setTitleText(rootView, SkinStrings.getString("iot_SIGN_UP_2_3"));
        setBackVisible(rootView, true);
        setButtonVisible(rootView, false);
        // Both values are captured once, when the view is first created; later changes in the
        // activity are not seen by this fragment.
        userName = ((AccountLoginActivity) getActivity()).getAccountPassword();
        userEmail = ((AccountLoginActivity) getActivity()).getAccountCode();
        hintText = (TextView) rootView.findViewById(R.id.txt_password_hint);
        hintText.setTextColor(ThemeColors.colorLabel);
        // The hint starts as HTML whose images are resolved by a getter tinted dark gray, and the
        // localized rule text is then appended after it.
        hintText.setText(Html.fromHtml(
                ColorUtils.getHintHtml(),
                ColorUtils.getImageGetter(
                        WAApplication.instance.getApplicationContext(),
                        getResources().getColor(R.color.dark_gray))
                , null));
        // The regex removes runs of horizontal whitespace at either end, so "  At least one number
        // " is appended as "At least one number".
        hintText.append(SkinStrings.getString("iot_______Your_password_needs_to_meet_the_following_conditions__nAt_least_one_number_or_one_symbol_is_in").replaceAll("(^\\h*)|(\\h*$)", ""));
        // Only the first eye toggle is shown, but the confirm field still starts masked because
        // setListeners checks the hidden toggle too.
        hideConfirmPasswordToggle.setVisibility(View.GONE);
        signUpButton.setText(SkinStrings.getString("iot_Submit"));

    }

    public void setListeners() {
        // 按下“注册”按钮
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(passwordEdit);
                hideKeyboard(confirmPasswordEdit);
                newPassword = passwordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText().toString();
                // Both entries must pass the strength rule before they are compared, so "abc" and
                // "abd" report a strength failure rather than a mismatch; "abcdefg1" twice passes
                // both checks and starts the request.
                if (isPasswordValid(newPassword) && isPasswordValid(confirmPassword)) {
                    if (newPassword.equals(confirmPassword)) {
                        progressDialog.show();
                        signUpAccount(userName, userEmail, newPassword);
                    } else {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Password doesn't match"));
                    }
                } else {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Password strength failure"));
                }
            }
        });

        // 点击“隐藏密码”的小眼睛
        hidePasswordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                hideKeyboard(passwordEdit);
                // Checked means masked: unchecked switches to visible-password input, checked back
                // to password input.
                if (!b) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);// 显示明文
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);// 隐藏明文
                }
                // Moves the cursor back to the end of the text after the input type change.
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
            }
        });
        // Set after the listener is attached, so the field starts masked; the listener fires only
        // if the toggle was not already checked.
        hidePasswordToggle.setChecked(true);

        // 点击“隐藏确认密码”的小眼睛
        hideConfirmPasswordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                hideKeyboard(confirmPasswordEdit);
                if (!b) {
                    confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);// 显示明文
                } else {
                    confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);// 隐藏明文
                }
                confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().toString().length());
            }
        });
        hideConfirmPasswordToggle.setChecked(true);
    }

    /**
     * Requires at least 8 characters, at least one ASCII letter and at least one digit; matches
     * tests the whole string, hence the ".*" on each side. "password1" passes, "password" fails
     * for lack of a digit, "abc123" fails on length.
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

    /**
     * Any null response, unparsable body or empty code returns silently after the progress dialog
     * is dismissed, leaving the user on this screen with no message.
     */
    private ApiCallbacks.Callback2 signUpCallback = new ApiCallbacks.Callback2() {
        @Override
        public void onSuccess(Object responseObj) {
            progressDialog.dismiss();
            if (responseObj == null) {
                return;
            }

            HttpResponse httpResponse = (HttpResponse) responseObj;
            AppLogger.info("IOT_SERVICE", "FragIOTInputPassword iotSignUpAccount: " + httpResponse.body);
            NormalCallBack normalCallBack;
            try {
                // Only JsonParseException is caught here; a null or empty body is handled by the
                // null check on normalCallBack below.
                normalCallBack = gson.fromJson(httpResponse.body, NormalCallBack.class);
            } catch (JsonParseException e) {
                AppLogger.error("IOT_SERVICE", "FragIOTInputPassword sign-up response could not be parsed:" + e);
                return;
            }
            if (normalCallBack == null || StringUtils.isEmpty(normalCallBack.getCode())) {
                return;
            }

            if (normalCallBack.getCode().equals("0")) {
                handler.post(() -> {
                    // The posted step can run after the fragment is detached, so a missing
                    // activity ends it before any cast.
                    if (getActivity() == null) {
                        return;
                    }
                    // Each value is written back only when non-empty, before the switch, so the
                    // activity already holds them when VERIFICATION is shown.
                    if (!StringUtils.isEmpty(userName)) {
                        ((AccountLoginActivity) getActivity()).setAccountPassword(userName);
                    }
                    if (!StringUtils.isEmpty(newPassword)) {
                        ((AccountLoginActivity) getActivity()).setAccountEmail(newPassword);
                    }
                    if (!StringUtils.isEmpty(userEmail)) {
                        ((AccountLoginActivity) getActivity()).setAccountCode(userEmail);
                    }

                    ((AccountLoginActivity) getActivity()).showFragmentByTag("VERIFICATION", true);
                });

            } else {
                // A non-zero code shows the server's message in the dismissible dialog instead of
                // navigating.
                messageDialog.setMessage(normalCallBack.getMessage(), ThemeColors.colorSecondary);
                showDialogDelayed(messageDialog);
            }
        }

        @Override
        public void onFailure(Exception error) {
            progressDialog.dismiss();
            // With a null error the dialog is still shown, carrying whatever message it last held,
            // which is empty if nothing has set one.
            if (error != null) {
                AppLogger.error("IOT_SERVICE", "FragIOTInputPassword Getting result of sign-up is failed:" + error);
                messageDialog.setMessage(error.getLocalizedMessage(), ThemeColors.colorSecondary);
            }
            showDialogDelayed(messageDialog);
        }
    };

    /**
     * "Delayed" means queued on handler, not timed: the dialog is shown when the handler's thread
     * next runs the posted task.
     */
    private void showDialogDelayed(LoadingDialog3 dialog) {
        handler.post(() -> showDialog(dialog));
    }

    private static void showDialog(LoadingDialog3 dialog) {
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The service takes the password before the email, while this method takes username, email,
     * password; the arguments are reordered here.
     */
    private void signUpAccount(String username, String email, String password) {
        IotAccountService iotApi = IotAccountService.getInstance();
        iotApi.signUp(username, password, email, signUpCallback);
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        if (getActivity() == null) {
            return;
        }
        hideKeyboard(passwordEdit);
        hideKeyboard(confirmPasswordEdit);
        AccountLoginActivity accountLoginActivity = (AccountLoginActivity) getActivity();
        // When the screen was opened from local settings the fragment is popped; otherwise the
        // whole login activity is closed.
        if (accountLoginActivity.isFromLocalSetting()) {
            FragmentSwitcher.popBackStack(accountLoginActivity);
        } else {
            accountLoginActivity.finish();
        }
    }

    public void applySkin(){
        applyTextColors();
    }

    private void applyTextColors(){
        applyTheme(rootView); // 整体背景
        // signUpButton 文字颜色
        if(signUpButton!=null)signUpButton.setTextColor(ThemeColors.colorSurface);

        // passwordEdit/confirmPasswordEdit 文字颜色
        if (passwordEdit != null) passwordEdit.setTextColor(ThemeColors.colorBlack);
        if (confirmPasswordEdit != null) confirmPasswordEdit.setTextColor(ThemeColors.colorBlack);

        /**
         * 动态创建新的对象
         */
        applySkinDrawables();
    }

    private void applySkinDrawables(){
        int accentColor = ThemeColors.colorActive;
        int duplicatedColor = ThemeColors.colorSelected;
        Drawable drawableSiginUpButton = SkinStrings.getDrawable("shape_iot_login_bg");
        // The button background is tinted with a state list built from colorActive and
        // colorSelected and is set only when both button and drawable exist.
        drawableSiginUpButton = SkinStrings.tintDrawable(drawableSiginUpButton, SkinStrings.createColorStateList(accentColor, duplicatedColor));
        if(signUpButton!=null && drawableSiginUpButton!=null){
            signUpButton.setBackground(drawableSiginUpButton);
        }
        // line1Image, line2Image
        Drawable hr = SkinStrings.getTintedDrawable("deviceaddflow_login_001", ThemeColors.colorAccent);
        // One tinted Drawable instance is shared by both divider images.
        if(hr!=null){
            if(line1Image!=null){line1Image.setImageDrawable(hr);}
            if(line2Image!=null){line2Image.setImageDrawable(hr);}
        }

    }
}
