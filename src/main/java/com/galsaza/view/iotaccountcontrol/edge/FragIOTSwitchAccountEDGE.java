/*
 * Shows the account stored in IOTLocalPreference inside a themed sentence and offers a logout
 * button and a change-password link. The view is inflated once and cached. The activity field is
 * refreshed on every onCreateView, and the logout and forgot-password callbacks use it. On code
 * "0", logout clears the stored username, save time and tokens, then returns to SIGN IN. The
 * password link sends a forgot-password request. On code "0" it opens a verification fragment in
 * reset mode; otherwise it opens FORGET PASSWORD. Back always finishes the activity.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;

import config.ThemeColors;

public class FragIOTSwitchAccountEDGE extends FragIOTAccountLoginBase {
    private final String tag = " FragIOTSwitchAccountEDGE ";
    ImageView splashLogo;
    private TextView accountText;
    private TextView changePasswordText;
    private Button switchAccountButton;

    private View rootView = null;
    private Handler handler = new Handler();
    private AccountLoginActivity activity;
    private LoadingDialog3 loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assigned before the cached-view check, so the reference is updated even when rootView is
        // reused.
        activity = (AccountLoginActivity) getActivity();
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_iot_switch_account, null);
            initViews();
            setupListeners();
            applyStyle();
            bindClickListeners(rootView);
        }

        return rootView;
    }

    public void initViews()
    {
        setBackVisible(rootView, true);
        splashLogo = rootView.findViewById(R.id.vsplash_logo);
        accountText = rootView.findViewById(R.id.txt_account);
        changePasswordText = rootView.findViewById(R.id.txt_change_password);
        switchAccountButton = rootView.findViewById(R.id.btn_switch_account);
        String curAccount = IOTLocalPreference.Companion.getUsername();
        // The localized template holds one %s; its index is found before formatting so the span
        // can cover exactly the inserted username.
        String s = SkinStrings.getString("Your current login account is: %s. If you want to switch accounts, please log out first.");
        int startIndex = s.indexOf("%s");
        String completeString = String.format(s, curAccount);
        SpannableString strSpan = new SpannableString(completeString);
        // Only a placeholder after the first character gets a span (not found gives -1, at the
        // start gives 0). In the English template %s sits at index 31, so the username "bob" is
        // styled over characters 31 to 34.
        if (startIndex > 0) {
            // The empty onClick means the span is used only to colour and underline the username.
            strSpan.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.colorAccent);
                    ds.setUnderlineText(true);
                }
            }, startIndex, startIndex + curAccount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // A transparent highlight keeps a touch on the styled text from showing a coloured block.
        accountText.setHighlightColor(Color.TRANSPARENT);
        accountText.setText(strSpan);
        loadingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
        setTitleText(rootView, SkinStrings.getString("IoT Account"));
        splashLogo.setVisibility(View.INVISIBLE);
    }

    public void setupListeners()
    {
        if(switchAccountButton != null) {
            // onMoreClicked triggers logout, and styleBackButton sends the forgot-password
            // request.
            switchAccountButton.setOnClickListener(this::onMoreClicked);
        }

        if(changePasswordText != null) {
            changePasswordText.setOnClickListener(this::styleBackButton);
        }
    }


    private void onMoreClicked(View view) {
        logout();
    }

    private void styleBackButton(View view) {
        sendForgetPasswordRequest();
    }


    private void sendForgetPasswordRequest()
    {
        // Shown before the request; both callback paths dismiss it.
        loadingDialog.show();
        String accountCode = IOTLocalPreference.Companion.getUsername();
        // The stored username is handed to the activity through setAccountPassword before the
        // request is sent.
        activity.setAccountPassword(accountCode);
        IotAccountService.Companion.getInstance().forgotPassword(accountCode, new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object o) {
                loadingDialog.dismiss();
                if (null == o) {
                    return;
                }
                HttpResponse httpResponse = (HttpResponse) o;
                AppLogger.info("IOT_SERVICE"," FragIOTSwitchAccountEDGE iotForgetPasswordAccount: " + httpResponse.body);
                // GsonUtil.fromJson may yield null here, which the following check treats the same
                // as an empty code.
                NormalCallBack json = GsonUtil.fromJson(httpResponse.body, NormalCallBack.class);
                if(json == null || StringUtils.isEmpty(json.getCode()))
                {
                    return;
                }

                if(json.getCode().equals("0"))
                {
                    // The verification screen is opened through handler, which runs it on the
                    // looper of the thread that created this fragment.
                    handler.post(this::openVerification);
                }
                else
                {
                    ((AccountLoginActivity) getActivity()).showFragmentByTag("FORGET PASSWORD", true);
                }
            }

            private void openVerification() {
                FragIOTVerificationEDGE verificationFragment = new FragIOTVerificationEDGE();
                // Reset mode must be set before showFragment so the verification screen starts in
                // that mode.
                verificationFragment.setResetPasswordMode(true);
                ((AccountLoginActivity) getActivity()).showFragment(verificationFragment, true);
            }

            @Override
            public void onFailure(Exception e) {
                loadingDialog.dismiss();
                // A failed request falls back to the same FORGET PASSWORD screen as a non-"0"
                // code.
                AppLogger.error("IOT_SERVICE"," FragIOTSwitchAccountEDGE Getting result of sign-up is failed:" +e.getMessage());
                ((AccountLoginActivity) getActivity()).showFragmentByTag("FORGET PASSWORD", true);
            }
        });
    }

    public void applyStyle()
    {
        applyThemeButton();
    }

    private void applyThemeButton() {
        applyButtonStyle();
    }

    private void applyButtonStyle() {

        // The text colour comes from colorSurface, and the background uses the same two-state tint
        // as the sign-up button.
        int textColor = ThemeColors.colorSurface;
        switchAccountButton.setTextColor(textColor);

        int buttonFormStart = ThemeColors.colorActive;
        int buttonFormEnd = ThemeColors.colorSelected;
        
        Drawable drawable = SkinStrings.tintDrawable(SkinStrings.getDrawable("shape_iot_login_bg"), SkinStrings.createColorStates(buttonFormStart, buttonFormEnd));
        
        if (switchAccountButton != null && drawable != null) {
            switchAccountButton.setBackground(drawable);
        }
    }

    private void logout()
    {
        // Opens a countdown dialog of 20000 ms (20 seconds); both callbacks call
        // toggleLoadingDialog(activity, false, null) when the request completes.
        WAApplication.instance.showCountdownDialog(activity, 20000L, null);
        IotAccountService.Companion.getInstance().logout(new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object o) {
                WAApplication.instance.toggleLoadingDialog(activity, false, null);
                if (null == o) {
                    return;
                }
                HttpResponse httpResponse = (HttpResponse) o;
                Gson gson = new Gson();
                NormalCallBack json = gson.fromJson(httpResponse.body, NormalCallBack.class);
                AppLogger.info("IOT_SERVICE"," FragIOTSwitchAccountEDGE iotLogout: " +httpResponse.body);

                if(json == null || StringUtils.isEmpty(json.getCode()))
                {
                    return;
                }
                // Only code "0" clears credentials; any other code leaves the stored login in
                // place and keeps this screen.
                if(json.getCode().equals("0"))
                {
                    /**
                     * User logged out successfully, clean up authentication data
                     */
                    IOTLocalPreference.Companion.setUsername("");
                    // The save time is reset to 0 along with the emptied username and tokens, so
                    // nothing of the old session stays stored.
                    IOTLocalPreference.Companion.setSaveTime(0L);
                    IOTLocalPreference.Companion.setAccessToken("");
                    IOTLocalPreference.Companion.setRefreshToken("");

                    /**
                     * Entry sign in fragment
                     */
                    activity.showFragmentByTag("SIGN IN", false);
                }
            }

            @Override
            public void onFailure(Exception e) {
                WAApplication.instance.toggleLoadingDialog(activity, false, null);
                // A failed logout only logs; the stored account and this screen stay unchanged.
                AppLogger.error("IOT_SERVICE","logout, failed:" +e.getMessage());
            }
        });
    }

    @Override
    public void onBackAction()
    {
        super.onBackAction();
       // Unlike the sign-up screen, back here always closes the activity rather than popping the
       // back stack.
       activity.finish();
    }

}
