/*
 * Setup screen for when the device's indicator is not on: it tells the user to hold the Wi-Fi
 * button until the light blinks, and its Next button opens FragBLELink3SearchBLE.
 * refreshBackground colours the label, picks an animated or static device image, and tints the
 * Next button. The image is a GIF when the skin ships one, otherwise a frame animation from
 * AnimationUtils2, otherwise a static skin drawable. Back navigation stops any running frame
 * animation, then finishes the activity, returns to the device search, or pops the back stack
 * depending on AppConfig.bleNotOnEnabled and whether devices are known.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.anim.AnimationUtils2;
import com.galsaza.view.custom_view.GifView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

public class FragBLELink3IndicatorNotOn extends FragBLELink3Base {
    ImageView iconView;
    TextView labelView;
    Button nextButton;
    /**
     * Kept only when the frame-animation path is used, so onBackPressed can stop it.
     */
    private AnimationDrawable animation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLELink3IndicatorNotOn";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated anew on every call, so initViews rebinds the fields each time.
        rootView = inflater.inflate(R.layout.frag_blelink3_indicator_not_on, null);
        initViews();
        bindListeners();
        refreshBackground();
        applyRootStyle(rootView);
        applyFonts();
        return rootView;
    }

    @Override
    public void initViews() {
        super.initViews();
        iconView = (ImageView)rootView.findViewById(R.id.iv_icon);
        labelView = (TextView)rootView.findViewById(R.id.tv_label) ;
        nextButton = (Button)rootView.findViewById(R.id.btn_next);

        nextButton.setText(SkinStrings.getString("adddevice_Next"));
        // The title_dev_add text fills the placeholder in the instruction template.
        labelView.setText(String.format(SkinStrings.getString("newadddevice_Hold_the_Wi_Fi_button_on_your____until_the_indicator_starts_blinking_"),
                SkinStrings.getString("title_dev_add")));

        setTitle(rootView, SkinStrings.getString("newadddevice_Device_setup"));
        setMenuVisible(rootView, false);
        setBackVisible(rootView, true);
        setRightVisible(rootView, true);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragBLELink3SearchBLE frag = new FragBLELink3SearchBLE();
                ((LinkDeviceAddActivity)getActivity()).replaceFragment(frag ,true);
            }
        });
    }

    @Override
    public void refreshBackground() {
        // Applies the layout, then colours the label, chooses the device image and styles the Next
        // button through initBluetoothAdapter.
        super.refreshBackground();
        applyLayout(rootView);
        initBluetoothAdapter();
    }

    @Override
    public void applyFonts() {
        // Exactly one font path runs here: custom fonts when configured, otherwise LPFontUtils
        // text styles.
        if(AppConfig.useCustomFonts){
            FontManager.getInstance().applyFont(labelView, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(nextButton, FontConfig.getInstance().getFontFile());
        }else{
            LPFontUtils.getInstance().applyTextStyle(labelView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
            LPFontUtils.getInstance().applyTextStyle(nextButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The looping animation is stopped and its reference dropped before leaving; System.gc is
        // only a request to the runtime.
        if (animation != null) {
            animation.stop();
            animation = null;
            System.gc();
        }

        // Same back handling as the indicator screen but keyed on bleNotOnEnabled; the fallback
        // pop is skipped when the fragment is detached.
        if (AppConfig.bleNotOnEnabled) {
            boolean hasDevices = UpnpDeviceManager.getInstance().hasDevices();
            if (hasDevices) {
                if (getActivity() == null) return;
                getActivity().finish();
            } else {
                ((LinkDeviceAddActivity)getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH );
            }
        } else {
            if (getActivity() != null)
                FragmentSwitcher.popBackStack(getActivity());
        }
    }

    private void applyBackground() {
        // getIdentifier looks the drawable up by name at runtime and returns 0 when the skin has
        // none, which selects the else branch.
        int resId = WAApplication.instance.getResources().getIdentifier( "setup_icon_device_poweron_gif",
            "drawable",
            WAApplication.instance.getPackageName());
        if (resId != 0) {
            // The static icon is hidden before the GIF is shown; if the layout has no R.id.gif
            // view, no image is shown at all.
            iconView.setVisibility( View.GONE );
            GifView gifView = (GifView)rootView.findViewById(R.id.gif);
            if (gifView != null) {
                gifView.setVisibility( View.VISIBLE );
                gifView.setMovieResource(resId);
            }
        } else {
            animation = AnimationUtils2.createAnimationDrawable();
            // The frame animation is used only if it exists and has at least one frame; otherwise
            // the static "setup_icon_device_indicator_not" drawable is used, and if the skin lacks
            // that too, the layout's default image stays.
            if ((animation != null) && (animation.getNumberOfFrames() > 0)) {
                iconView.setImageDrawable( animation );
                animation.start();
            } else {
                Drawable drawable = SkinStrings.getDrawable("setup_icon_device_indicator_not");
                if (drawable != null) {
                    iconView.setImageDrawable(drawable);
                }
            }
        }
    }

    private void initBluetoothAdapter() {
        if (labelView != null) {
            labelView.setTextColor( ThemeColors.colorBorder );
        }

        applyBackground();

        // Same tinting as the indicator screen: active and selected colours over btn_background,
        // falling back to the untinted drawable.
        ColorStateList colorStateList = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable xDrawable = SkinStrings.wrapDrawable(getResources().getDrawable(R.drawable.btn_background));
        if (colorStateList != null) {
            xDrawable = SkinStrings.tintDrawable(xDrawable, colorStateList);
        }
        if ((xDrawable != null) && (nextButton != null)) {
            // Bounds are set to the minimum size before the drawable is assigned, and the text
            // colour is changed to match the tinted background.
            xDrawable.setBounds(0, 0, xDrawable.getMinimumWidth(), xDrawable.getMinimumHeight());
            nextButton.setBackground(xDrawable);
            nextButton.setTextColor(ThemeColors.colorSurface );
        }
    }
}
