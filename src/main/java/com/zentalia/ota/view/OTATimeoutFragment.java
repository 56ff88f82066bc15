/*
 * Shows a fixed unknown-error screen after an update fails; OTAFragment's failure callback opens
 * it for codes other than 5, 2 and 9. The Next button leaves the update flow through exitOtaFlow.
 */
package com.zentalia.ota.view;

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
import com.galsaza.action.log.LogHelper;

import config.ThemeColors;

public class OTATimeoutFragment extends BaseOTAFragment {
    private View header;
    private ImageView errorImage;
    private TextView errorText;
    private TextView errorHintText;
    private Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ota_timeout, null);
        setTitleText(root, SkinStrings.getString("devicelist_Device_update"));

        header = root.findViewById(R.id.vheader);
        errorImage = root.findViewById(R.id.img_error);
        errorText = root.findViewById(R.id.tv_error);
        errorHintText = root.findViewById(R.id.tv_error_hint);
        nextButton = root.findViewById(R.id.btn_next);

        nextButton.setOnClickListener(v -> onNextClick(v));


        if (errorText != null) {
            errorText.setText(SkinStrings.getString("newadddevice_Unknown_error"));
        }

        if (errorHintText != null) {
            // Any format placeholder in the looked-up message is filled with the title_dev_add
            // string.
            errorHintText.setText(String.format(SkinStrings.getString("newadddevice_An_unknown_error_has_occurred__Restart_the____and_try_again_"),
                    SkinStrings.getString("title_dev_add")));
        }

        if (nextButton != null) {
            nextButton.setText(SkinStrings.getString("adddevice_Next"));
        }

        applyTheme();

        return root;
    }

    /**
     * A Next click goes through closeScreen to exitOtaFlow, ending the update flow.
     */
    private void onNextClick(View v) {
        closeScreen();
    }

    private void closeScreen() {
        exitOtaFlow();
    }



    /**
     * Only fonts and the header colour are themed here, and header must already be bound by
     * onCreateView.
     */
    private void applyTheme() {
        LPFontUtils.getInstance().applyTextStyle(errorText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(errorHintText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(nextButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);

        // Theme Colors
        header.setBackgroundColor(ThemeColors.colorPanel);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Logs each time the screen resumes, including its first display.
        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "ota timeout onResume.");
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
