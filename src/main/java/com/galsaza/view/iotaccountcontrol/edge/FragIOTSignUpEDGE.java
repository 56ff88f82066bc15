/*
 * Collects a username and e-mail for sign-up, checks them locally, then asks the account service
 * whether the username already exists, showing a loading dialog while the request runs. The view
 * is inflated once and cached in rootView. initViews must run before setupListeners and
 * applyTheme, because those use the views and dialog it looks up. The lookup callback hands the
 * entered values to the hosting AccountLoginActivity. It then opens the verification screen, opens
 * the password screen, or shows a toast, depending on the returned code and user status. Back
 * navigation either pops the back stack or finishes the activity.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.iotaccountcontrol.model.callback.ConfirmUserInfo;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

import java.util.Locale;

public class FragIOTSignUpEDGE extends FragIOTAccountLoginBase {
    private final String tag = " FragIOTSignUpEDGE ";
    private EditText emailEdit;
    private EditText usernameEdit;
    RelativeLayout usernameLayout;
    ImageView logoImage;
    private TextView warningText;
    private Button signUpButton;
    private View rootView = null;
    private Handler handler = new Handler();
    private String username;
    private String email;
    private LoadingDialog3 loadingDialog;
    private Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Because rootView is cached, a returning fragment reuses the same views and typed text,
        // and the init chain runs once per fragment instance.
        if (null == rootView) {
            // Inflated without a parent; the returned view is attached by the framework when
            // onCreateView returns it.
            rootView = inflater.inflate(R.layout.frag_account_sign_up, null);
            initViews();
            setupListeners();
            applyTheme();
            bindClickListeners(rootView);
        }

        return rootView;
    }

    public void initViews()
    {
        usernameLayout = (RelativeLayout) rootView.findViewById(R.id.username_layout);
        logoImage = rootView.findViewById(R.id.image_logo);
        emailEdit = (EditText) rootView.findViewById(R.id.edit_email);
        usernameEdit = (EditText)rootView.findViewById(R.id.edit_username);
        signUpButton = rootView.findViewById(R.id.btn_sign_up);
        warningText = rootView.findViewById(R.id.txt_warning);
        // The dialog is created once here, shown on submit, and dismissed by both outcomes of
        // lookUpCallback.
        loadingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
        setTitleText(rootView, SkinStrings.getString("SIGN UP").toUpperCase());
        setButtonVisible(rootView, false);
        logoImage.setVisibility(View.INVISIBLE);
        usernameLayout.setVisibility(View.VISIBLE);
    }

    public void setupListeners()
    {
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(emailEdit);
                hideKeyboard(usernameEdit);
                // Only the e-mail is trimmed; the username is taken exactly as typed, surrounding
                // spaces included.
                email = emailEdit.getText().toString().trim();
                username = usernameEdit.getText().toString();
                // The checks run in order, so with both fields blank only the username toast
                // appears; the e-mail must also pass StringUtils.isEmail before any request is
                // sent.
                if(StringUtils.isEmpty(username))
                {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Please enter username"));
                }
                else if((StringUtils.isEmpty(email) || !StringUtils.isEmail(email)))
                {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Please enter E-mail"));
                }
                else
                {
                    // The dialog is shown before the request so the callback's dismiss always has
                    // an open dialog to close.
                    loadingDialog.show();
                    lookUpMember();
                }
            }
        });
    }

    public void applyTheme()
    {
        applyButtonStyle();
    }

    private void applyButtonStyle() {
        applyTheme(rootView);
        int txtColor = ThemeColors.colorSurface;
        signUpButton.setTextColor(txtColor);
        applyButtonBackground();
    }

    private void applyButtonBackground() {
        int buttonFormStart = ThemeColors.colorActive;
        int buttonFormEnd = ThemeColors.colorSelected;
        
        // Tints the shared login background shape with colorActive and colorSelected for its two
        // states; if no drawable comes back, the button keeps the background from the layout.
        Drawable drawable = SkinStrings.tintDrawable(SkinStrings.getDrawable("shape_iot_login_bg"), SkinStrings.createColorStates(buttonFormStart, buttonFormEnd));
        
        if (signUpButton != null && drawable != null) {
            signUpButton.setBackground(drawable);
        }
    }

    private void lookUpMember()
    {
        // The call is asynchronous and the result arrives in lookUpCallback, which still reads the
        // username and email fields captured at click time.
        IotAccountService.Companion.getInstance().lookupMemberByUsername(username, lookUpCallback);
    }

    ApiCallbacks.Callback2 lookUpCallback = new ApiCallbacks.Callback2(){

        @Override
        public void onSuccess(Object result) {
            // Dismissing first means every early return below still closes the dialog, including a
            // null result or a detached fragment.
            loadingDialog.dismiss();
            if (null == result || getActivity() == null) {
                return;
            }
            HttpResponse httpResponse = (HttpResponse) result;
            AppLogger.info("IOT_SERVICE"," FragIOTSignUpEDGE iotLookUpMemberWithUsername success: " +httpResponse.body);

            ConfirmUserInfo json = gson.fromJson(httpResponse.body, ConfirmUserInfo.class);
            // An empty code ends handling silently, with no toast and no navigation.
            if(StringUtils.isEmpty(json.getCode()))
            {
                return;
            }
            ((AccountLoginActivity)getActivity()).setAccountPassword(username);
            ((AccountLoginActivity)getActivity()).setAccountCode(email);
            // With code "0" the user status decides: UNCONFIRMED resends the code and opens
            // VERIFICATION, CONFIRMED shows a toast, and any other status does nothing; every
            // other code opens INPUT PASSWORD.
            if(json.getCode().equals("0"))
            {
                 // Upper-casing with Locale.ROOT makes the match case-insensitive, so
                 // "unconfirmed" also matches, and avoids locale-specific casing such as the
                 // Turkish dotted I.
                 if(json.getResult().getUserStatus().toUpperCase(Locale.ROOT).equals("UNCONFIRMED"))
                 {
                    resendVerificationCode();
                    ((AccountLoginActivity) getActivity()).showFragmentByTag("VERIFICATION", true);
                 }
                 else if(json.getResult().getUserStatus().toUpperCase(Locale.ROOT).equals("CONFIRMED"))
                 {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("User already exists. Please sign in."));
                 }
            }
            else
            {
                ((AccountLoginActivity) getActivity()).showFragmentByTag("INPUT PASSWORD", true);
            }
        }

        @Override
        public void onFailure(Exception e) {
            // On failure the code only logs and closes the dialog; the user sees no message.
            AppLogger.info("IOT_SERVICE"," FragIOTSignUpEDGE iotLookUpMemberWithUsername failed: " +e.getLocalizedMessage());
            loadingDialog.dismiss();
        }
    };

    @Override
    public void onBackAction()
    {
        // The base back action runs first; if the fragment is already detached, nothing else
        // happens.
        super.onBackAction();
        if(getActivity() == null)
        {
            return;
        }
        hideKeyboard(emailEdit);
        hideKeyboard(usernameEdit);
        AccountLoginActivity activity = (AccountLoginActivity) getActivity();
        // isFromLocalSetting decides between popping this fragment off the back stack and closing
        // the whole activity.
        if (activity.isFromLocalSetting()) {
            FragmentSwitcher.popBackStack(activity);
        }
        else {
            activity.finish();
        }
    }


    private void resendVerificationCode()
    {
        // A null callback means the resend result is never observed; navigation to verification
        // does not wait for it.
        IotAccountService.Companion.getInstance().resendConfirmCode(username, null);
    }
}
