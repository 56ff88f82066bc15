/*
 * Opening page of the IoT login flow. It shows an explanatory hint with Later and Login buttons.
 * Later opens the "iot instruction helper" page. Login opens "SIGN IN" when no username is stored
 * locally and "SWITCH ACCOUNT" otherwise, both by tag through the host AccountLoginActivity. Back
 * finishes the activity instead of popping a page. The view is inflated once and reused on later
 * onCreateView calls.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;

import config.ThemeColors;

public class FragIOTBeforeLoginEDGE extends FragIOTAccountLoginBase{
    private final String TAG = " FragIOTBeforeLoginEDGE ";
    private View rootView = null;
    private Button cancelButton;
    private Button loginButton;
    private TextView hintText;
    private Handler handler = new Handler();
    
    public FragIOTBeforeLoginEDGE() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only on first inflation, in order: find views, attach listeners, then label
        // and style the buttons.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot_before_login, null);
            
            initViews();
            setListeners();
            setupButtons();
            bindClickListeners(rootView);
        }
        return rootView;
    }
    
    public void initViews() {
        cancelButton = (Button) rootView.findViewById(R.id.bt_iot_cancel);
        loginButton = (Button) rootView.findViewById(R.id.bt_iot_login);
        hintText = (TextView)rootView.findViewById(R.id.tv_hint_title);
        // The hint and title are resolved through SkinStrings lookups, not used literally.
        hintText.setText(SkinStrings.getString("You can bind the device with your IoT account. After successful login you can use alexa voice command to control the light of the speaker"));
        setBackVisible(rootView, true);
        // The looked-up title is uppercased before display.
        setTitleText(rootView, SkinStrings.getString("IoT Login").toUpperCase());
    }
    
    public void setListeners() {
        // The null checks let setListeners run even if a button is missing from the layout.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> {
                // The Later button routes to onMoreClicked.
                onMoreClicked(v);
            });
        }
        
        if (loginButton != null) {
            loginButton.setOnClickListener(v -> {
                // The Login button routes to styleBackButton, which picks the next page.
                styleBackButton(v);
            });
        }
    }
    
    /**
     * Handle cancel/more button click.
     * Shows help/instruction fragment.
     */
    private void onMoreClicked(View view) {
        ((AccountLoginActivity) getActivity()).showFragmentByTag("iot instruction helper", true);
    }
    
    /**
     * Handle login button click.
     * Navigates to SIGN IN fragment if no account, SWITCH ACCOUNT if already logged in.
     */
    private void styleBackButton(View view) {
        // A null or empty stored username means no account yet. For example, "" opens "SIGN IN",
        // while "user1" opens "SWITCH ACCOUNT".
        if (StringUtils.isEmpty(IOTLocalPreference.Companion.getUsername())) {
            ((AccountLoginActivity) getActivity()).showFragmentByTag("SIGN IN", true);
        } else {
            ((AccountLoginActivity) getActivity()).showFragmentByTag("SWITCH ACCOUNT", true);
        }
    }
    
    /**
     * Runs after initViews, which found both buttons it labels here.
     */
    public void setupButtons() {
        cancelButton.setText(SkinStrings.getString("Later"));
        loginButton.setText(SkinStrings.getString("Login")); 
        applyLoginBackground();
    }
    private void applyLoginBackground() {
        // Named drawable tinted with colorActive and colorSelected; when the lookup returns null
        // the button keeps its layout background.
        Drawable bgDrawable = SkinStrings.tintDrawable(
            SkinStrings.getDrawableByName("shape_iot_login_bg"), 
            SkinStrings.createColorStateList(
                ThemeColors.colorActive, 
                ThemeColors.colorSelected));
                
        if ((loginButton != null) && (bgDrawable != null)) loginButton.setBackground(bgDrawable);
    }
    
    @Override
    public void onBackAction() {
        super.onBackAction();
        
        // Finishes the whole activity after the base handling, so back leaves the login flow from
        // this first page.
        getActivity().finish();
    }
}
