/*
 * Lets the user enter a user name and ask IotAccountService for a password reset, then opens the
 * verification step on success. onCreateView inflates the layout once and caches it, so views,
 * listeners and theme are wired only on first creation. A tap on the next button hides the
 * keyboard, shows the loading dialog, stores the trimmed name on the hosting AccountLoginActivity
 * and sends forgotPassword. The reply body is parsed as a NormalCallBack: code "0" posts a switch
 * to FragIOTVerificationEDGE in reset-password mode, and any other code shows a toast with the
 * server message.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;

import config.ThemeColors;

public class FragIOTForgetPasswordEDGE extends FragIOTAccountLoginBase {

    /**
     * Prefix put in front of every log line this fragment writes.
     */
    private final String tag = " FragIOTForgetPasswordEDGE ";

    private View rootView = null;

    private LoadingDialog3 loadingDialog;
    private EditText nameField;
    private Button nextButton;

    private Gson gson = new Gson();
    private Handler handler = new Handler();

    /**
     * Written by the click handler just before the request and read by requestPasswordReset, so it
     * always holds the name from the latest tap.
     */
    private String userName = "";

    private Resources resources;
    ImageView logoImage;

    public FragIOTForgetPasswordEDGE() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();

        // The view is kept across onCreateView calls, so returning to this fragment reuses it
        // without adding listeners or applying the theme again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_forgot_password, null);
            initViews();
            setupListeners();
            initTheme();
            bindClickListeners(rootView);
        }
        return rootView;
    }

    public void initViews() {
        logoImage = rootView.findViewById(R.id.image_logo);
        nameField = rootView.findViewById(R.id.edit_name);
        nextButton = rootView.findViewById(R.id.btn_next);
        // The dialog needs the hosting activity, so it is created here rather than in a field
        // initializer.
        loadingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
        setButtonVisible(rootView, false);
        setTitleText(rootView, SkinStrings.translate("Set Password").toUpperCase());
        nameField.setHint(SkinStrings.translate("User name"));
        logoImage.setVisibility(View.INVISIBLE);
    }

    public void setupListeners() {
        nextButton.setOnClickListener(view -> {
            styleBackButton(view);
        });
    }

    private void styleBackButton(View view){
        hideKeyboard(nameField);
        loadingDialog.show();
        // Surrounding spaces are removed, so "  bob " is sent as "bob"; an empty field is still
        // sent as an empty name.
        userName = nameField.getText().toString().trim();

        ((AccountLoginActivity) getActivity()).setAccountPassword(userName);
        requestPasswordReset();
    }

    private void requestPasswordReset(){
        IotAccountService.Companion.getInstance().forgotPassword(userName, new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object result) {
                // Dismissing first means every early return below leaves the loading dialog
                // closed.
                loadingDialog.dismiss();
                if (result == null) return;

                HttpResponse httpResult = (HttpResponse) result;
                LogHelper.AppLogger.info("IOT_SERVICE", tag + "iotForgetPasswordAccount: " + httpResult.body);
                // An empty body makes Gson return null, and a null reply or empty code ends the
                // flow with no message to the user.
                NormalCallBack callBack = gson.fromJson(httpResult.body, NormalCallBack.class);
                if(callBack == null || StringUtils.isEmpty(callBack.getCode()))
                    return;
                // The Handler was built on the thread that created the fragment, so the fragment
                // switch runs on that thread's looper.
                if (callBack.getCode().equals("0"))
                    handler.post(() -> showVerification());
                else {
                    loadingDialog.dismiss();
                    WAApplication.instance.showToast(getActivity(), true, callBack.getMessage());
                }
            }

            private void showVerification() {
                FragIOTVerificationEDGE fragment = new FragIOTVerificationEDGE();
                // The flag is set before the fragment is shown so the verification screen starts
                // in reset-password mode.
                fragment.setResetPasswordMode(true);
                ((AccountLoginActivity) getActivity()).showFragment(fragment, true);
            }

            @Override
            public void onFailure(Exception error) {
                loadingDialog.dismiss();
                // A null error closes the dialog and shows nothing.
                if (error == null) return;
                LogHelper.AppLogger.error("IOT_SERVICE", tag + "Getting result of sign-up is failed:" + error.getLocalizedMessage());
                WAApplication.instance.showToast(getActivity(), true, error.getMessage());
            }
        });
    }


    public void initTheme() {
        applyTheme();
    }

    private void applyTheme(){
        // The shared theme is applied first, then the button colours are overridden on top of it.
        applyTheme(rootView);

        nextButton.setTextColor(ThemeColors.colorSurface);
        applyButtonBackground();
    }

    private void applyButtonBackground(){
        int colorUnselected = ThemeColors.colorActive;
        int colorSelected = ThemeColors.colorSelected;
        Drawable background = SkinStrings.getDrawableByName("shape_iot_login_bg");
        // Two-state tint list: colorActive for the normal state and colorSelected for the selected
        // state.
        ColorStateList tintColors = SkinStrings.createColorStateList(colorUnselected, colorSelected);
        Drawable tintedBackground = SkinStrings.tintDrawable(background, tintColors);
        // If the skin drawable cannot be found, the button keeps the background from the layout.
        if(nextButton != null && tintedBackground != null){
            nextButton.setBackground(tintedBackground);
        }
    }

    @Override
    public void onBackAction() {
        super.onBackAction();

        hideKeyboard(nameField);

        // After the fragment is detached there is no activity whose back stack could be popped.
        if (getActivity() == null)
            return;
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
