/*
 * Shows the login failure message with the device's name and two buttons. Back returns along the
 * back stack, and the button labelled skip closes the whole Alexa flow. Views are built once in
 * onCreateView, and the name is filled in on each resume.
 */
package com.zentalia.alexa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.model.DeviceItem;

/**
 * Page shown after a failed login. Back returns to the "ZENTALIA_ALEXA_VIEW" back-stack entry. The
 * second button, labelled with the skip string, ends the Alexa flow.
 */
public class AlexaLoginFailedFragment extends BaseAlexaFragment {
    
    // MARK: - UI Components
    private ImageView failedImage;
    private TextView deviceNameText;
    private TextView messageText;
    private Button backButton;
    private Button retryButton;
    
    // MARK: - Fragment Lifecycle
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Built only once; later calls reuse rootView with its text, listeners and fonts
            // already in place.
            rootView = inflater.inflate(R.layout.fragment_alexa_login_failed, null);
            
            // Initialize UI components
            backButton = rootView.findViewById(R.id.btn_back);
            retryButton = rootView.findViewById(R.id.btn_retry);
            messageText = rootView.findViewById(R.id.tv_failed);
            deviceNameText = rootView.findViewById(R.id.tv_device_name);
            failedImage = rootView.findViewById(R.id.img_failed);
            
            // Set text content
            messageText.setText(SkinStrings.getString("alexa_Amazon_login_timeout"));
            backButton.setText(SkinStrings.getString("alexa_Back"));
            // Despite the field name, this button carries the skip label, and its handler ends the
            // flow instead of retrying the login.
            retryButton.setText(SkinStrings.getString("alexa_Skip"));
            
            // Set click listeners
            backButton.setOnClickListener(this::onBackClicked);
            retryButton.setOnClickListener(this::onRetryClicked);
            
            // Apply fonts
            LPFontUtils.getInstance().applyTextStyle(messageText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
            LPFontUtils.getInstance().applyTextStyle(deviceNameText, LPFontUtils.LP_Enum_Text_Type.Text_Title);
            LPFontUtils.getInstance().applyTextStyle(backButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
            LPFontUtils.getInstance().applyTextStyle(retryButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        }
        
        return rootView;
    }
    
    // MARK: - Click Actions
    
    private void onBackClicked(View view) {
        openAlexaView();
    }
    
    private void onRetryClicked(View view) {
        finishOnUiThread();
    }
    
    // MARK: - Navigation
    
    private void finishOnUiThread() {
        // Finishing runs through the UI thread; a click already runs there, so it happens at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishAlexaFlow();
            }
        });
    }
    
    private void openAlexaView() {
        // Returns to the page recorded under this back-stack name.
        popBackStackTo("ZENTALIA_ALEXA_VIEW");
    }
    
    // MARK: - Fragment Lifecycle
    
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null || !(getActivity() instanceof AlexaActivity)) {
            return;
        }
        
        AlexaActivity activity = (AlexaActivity) getActivity();
        DeviceItem device = activity.getDevice();
        if (device == null) {
            return;
        }
        
        // Filled on resume rather than at creation, so the name follows the activity's current
        // device each time the page shows. A host that is not an AlexaActivity, or that has no
        // device, leaves the text unchanged.
        deviceNameText.setText(device.getSpeakerName());
    }
}
