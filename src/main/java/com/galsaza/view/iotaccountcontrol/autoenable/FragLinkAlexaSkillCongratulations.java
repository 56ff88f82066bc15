/*
 * Shows the closing success screen of the linking flow. Its device wording depends on
 * AppConfig.isAlexaVariant and on the project of the device in the optional DataInfo. The back and
 * top buttons are hidden, and Done finishes the hosting activity. setDataInfo has to be called
 * before the view is created for the device check to apply.
 */
package com.galsaza.view.iotaccountcontrol.autoenable;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.model.DeviceProperty;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;

import config.AppConfig;
import config.ThemeColors;

public class FragLinkAlexaSkillCongratulations extends FragIOTAccountLoginBase {

    private View rootView = null;
    private TextView titleLabel;
    private TextView bodyLabel;
    private TextView footerLabel;
    private Button doneButton;
    private ImageView logoView;

    /**
     * Optional. If it is null or has no deviceItem, the default device words are used.
     */
    DataInfo dataInfo = null;
    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once, so the texts are chosen only on the first creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot_alexa_skill_congratulation, null);
            initViews();
            bindListeners();
            initContent();

            bindClickListeners(rootView);
        }
        return rootView;
    }

    public void initViews() {
        titleLabel = rootView.findViewById(R.id.tv_label1);
        bodyLabel = rootView.findViewById(R.id.tv_label2);
        footerLabel = rootView.findViewById(R.id.tv_label3);
        doneButton = rootView.findViewById(R.id.btn_done);
        logoView = rootView.findViewById(R.id.iv_logo);

        // With both header buttons hidden, Done is the only control on screen that leaves this
        // page.
        setBackVisible(rootView, false);
        setButtonVisible(rootView, false);
        setTitleText(rootView, SkinStrings.getString(""));

        titleLabel.setText(SkinStrings.getString("Congratulations"));

        // In the variant build, an AxModel project gives "mirror" in both sentences, and any other
        // device gives "bath fan" in the body and "fan" in the footer. Other builds use fixed skin
        // strings.
        if(AppConfig.isAlexaVariant){
            String bodyDevice = "bath fan";
            String footerDevice = "fan";
            if(dataInfo != null && dataInfo.deviceItem != null && DeviceProperty.AxModel.isAxModel(dataInfo.deviceItem.project)){
                bodyDevice = "mirror";
                footerDevice = "mirror";
            }

            bodyLabel.setText(String.format("You have successfully set up your BRIGHTLINE Alexa %s and it is ready for your Alexa Commands." ,bodyDevice));
            footerLabel.setText(String.format("Please see your Instruction Manual for commands specifically created for your BRIGHTLINE Alexa %s. For feature specifically related to Alexa products, please feel free to search for 'Learn What Alexa Can Do'." ,footerDevice));
        }else{
            bodyLabel.setText(SkinStrings.getString("You have successfully set up your HOMEWERKS Alexa bath fan and it is ready for your Alexa Commands."));
            footerLabel.setText(SkinStrings.getString("Please see your Instruction Manual for commands specifically created for your HOMEWERKS Alexa fan. For feature specifically related to Alexa products, please feel free to search for 'Learn What Alexa Can Do'."));
        }

        doneButton.setText(SkinStrings.getString("Done"));
    }

    public void bindListeners() {
        // Done finishes the whole activity rather than popping this fragment.
        doneButton.setOnClickListener(this::styleBackButton);
    }

    
    /**
     * Finishes the hosting activity when the fragment is attached. It does nothing once
     * getActivity returns null.
     */
    private void styleBackButton(View view) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public void initContent() {
        initSkin();
    }

    private void applyColors() {
        if (titleLabel != null) {
            titleLabel.setTextColor(ThemeColors.colorBlack);
        }
        if (bodyLabel != null) {
            bodyLabel.setTextColor(ThemeColors.colorBlack);
        }
        if (footerLabel != null) {
            footerLabel.setTextColor(ThemeColors.colorBlack);
        }

        int activeColor = ThemeColors.colorActive;
        int selectedColor = ThemeColors.colorSelected;
        Drawable baseBackground = SkinStrings.getDrawable("btn_background");
        Drawable tintedBackground = SkinStrings.tintDrawable(
                baseBackground,
                SkinStrings.getColorStateList(activeColor, selectedColor));

        if (doneButton != null && tintedBackground != null) {
            doneButton.setTextColor(ThemeColors.colorSurface);
            doneButton.setBackground(tintedBackground);
        }

        // The logo is replaced only when the skin drawable resolves. Otherwise the layout's image
        // stays.
        if (logoView != null) {
            Drawable logoDrawable = SkinStrings.getDrawable("setup_ble3_logo");
            if (logoDrawable != null) {
                logoView.setImageDrawable(logoDrawable);
            }
        }
    }

    /**
     * applyColors runs after applyTheme, so its label colors and button background are the last
     * values set.
     */
    private void initSkin() {
        applyTheme(rootView);
        applyColors();
    }
}
