/*
 * Shows skip and login buttons under a themed header. Login opens the sign-in screen when no
 * access token is stored and the switch-account screen otherwise, adding both to the back stack.
 * Skip opens a hint dialog whose confirm button closes the whole activity. The view is inflated
 * once and kept, and setup runs in a fixed order: find views, attach listeners, then apply texts,
 * colors and theme.
 */
package com.galsaza.view.iotaccountcontrol;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.DialogBuilder;

import config.AppConfig;
import config.ThemeColors;

public class FragIOTBeforeLogin extends FragIOTAccountLoginBase {

    private View rootView = null;
    private DialogBuilder hintDialog;
    private Button cancelButton;
    private Button loginButton;
    private TextView hintTitle;
    ImageView infoIcon;
    TextView infoText;

    private final String tag = " FragIOTBeforeLogin ";
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across calls, so a recreated view, for example after popping back to
        // this screen, reuses the same inflated tree and skips setup.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot_before_login_default, null);
            // initViews must run first, because setupListeners and applyTexts act only on the
            // views it finds and silently skip any that are null.
            initViews();
            setupListeners();
            applyTexts();
            bindClickListeners(rootView);
        }
        return rootView;
    }

    public void initViews() {

        hintDialog = new DialogBuilder(getActivity());
        hintDialog.create();
        hintDialog.create();
        // Only the confirm button gets a label here. Its callback in setupListeners leaves the
        // flow.
        hintDialog.setButtons("", SkinStrings.getString("I know"));
        hintDialog.setMessage(SkinStrings.getString("This feature is needed in the future and you can do the following:\nSelect the device in the device list, click on \"Gears\"->Binding device"));

        hintTitle = rootView.findViewById(R.id.tv_hint_title);
        cancelButton = rootView.findViewById(R.id.bt_iot_cancel);
        loginButton = rootView.findViewById(R.id.bt_iot_login);

        infoIcon = rootView.findViewById(R.id.iv_info);
        infoText = rootView.findViewById(R.id.tv_info);

        setBackVisible(rootView, true);

        // With Alexa hints on, the icon is hidden and sample voice commands are shown. Otherwise
        // only the icon is visible.
        if (AppConfig.showAlexaHints) {
            if (infoIcon != null) infoIcon.setVisibility(View.GONE);
            if (infoText != null) {
                infoText.setVisibility(View.VISIBLE);
                String text = SkinStrings.getString("Alexa, turn on/off bathroom light. \r\nAlexa, change bathroom light to  daylight. \r\nAlexa, turn on/off bathroom fan.\r\nAlexa, ask smart fan to run for 5 minutes on bathroom.");
                infoText.setText(text);
            }
        } else {
            if (infoIcon != null) infoIcon.setVisibility(View.VISIBLE);
            if (infoText != null) infoText.setVisibility(View.GONE);
        }

    }

    public void setupListeners() {

        if (hintDialog != null) {
            // Confirm dismisses the dialog, then calls onBackAction, which finishes the activity.
            // Cancel only dismisses, leaving the user on this screen.
            hintDialog.setCallback(new DialogBuilder.DialogCallback() {
                @Override
                public void onConfirm(Dialog dialog) {

                    //  Back
                    dialog.dismiss();

                    onBackAction();

                }

                @Override
                public void onCancel(Dialog dialog) {
                    // Cancel
                    dialog.dismiss();
                }
            });
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(this::onSkipClicked);
        }

        if (loginButton != null) {
            loginButton.setOnClickListener(this::onLoginClicked);
        }
    }

    private void onSkipClicked(View v) {

        showHintDialog();
    }

    private void onLoginClicked(View v) {

        // The route depends on the stored token. When StringUtils.isEmpty reports it empty, SIGN
        // IN opens; otherwise SWITCH ACCOUNT opens. Both are pushed with includeInBack true, so
        // the activity's back handling sends back presses to their own onBackAction.
        String token = IOTLocalPreference.Companion.getAccessToken();
        if (StringUtils.isEmpty(token)) {
            ((AccountLoginActivity) getActivity()).showFragmentByTag("SIGN IN", true);
        } else {
            ((AccountLoginActivity) getActivity()).showFragmentByTag("SWITCH ACCOUNT", true);
        }
    }

    public void applyTexts() {

        // applyTheme colors the header and sets the root background. The explicit colors below are
        // for this screen's own buttons and texts.
        applyTheme(rootView);

        if (cancelButton != null) {
            cancelButton.setTextColor(ThemeColors.colorText);
            cancelButton.setText(SkinStrings.getString("iot_Skip")); // SKIP
        }
        if (hintTitle != null) {
            String text = SkinStrings.getString("iot_Please_bind_the_device__After_successful_login_you_can_use_the_voice_control_to_switch_light_and_the");

            hintTitle.setText(text);
            hintTitle.setTextColor(ThemeColors.colorBlack);
        }
        if (infoText != null)
            infoText.setTextColor(ThemeColors.colorBlack);

        if (loginButton != null) {
            loginButton.setTextColor(ThemeColors.colorText);
            loginButton.setText(SkinStrings.getString("iot_LOGIN")); // LOGIN
        }

        // The header title reuses the login label, upper-cased.
        String title = SkinStrings.getString("iot_LOGIN").toUpperCase();
        setTitleText(rootView, title);

        applyLoginBackground();

    }

    private void applyLoginBackground() {

        int color1 = ThemeColors.colorActive;
        int color2 = ThemeColors.colorSelected;

        // The skin drawable is tinted with a color state list built from colorActive and
        // colorSelected. If the result is null, the button keeps its layout background.
        Drawable d = SkinStrings.tintDrawable(SkinStrings.getSkinDrawable("shape_iot_login_bg"), SkinStrings.createColorStateList(color1, color2));

        if (loginButton != null && d != null)
            loginButton.setBackground(d);
    }

    /**
     * Overrides the empty base hook. Back from this screen, whether from the key, the header back
     * view or the dialog's confirm, ends the whole activity instead of popping a fragment.
     */
    @Override
    public void onBackAction() {
        super.onBackAction();
        getActivity().finish();
    }

    /**
     * hintDialog is built in initViews, so this must not run before onCreateView.
     */
    private void showHintDialog() {
        hintDialog.show();
    }
}
