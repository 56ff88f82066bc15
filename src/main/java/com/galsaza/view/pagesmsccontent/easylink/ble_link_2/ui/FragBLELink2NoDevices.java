/*
 * Shows the no-devices-found page: three message lines and a try-again button. The button and Back
 * both lead to FragBLELink2SetupMode. applySkin tints the button after initView has found it.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui;

import android.content.res.ColorStateList;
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
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.ThemeColors;

public class FragBLELink2NoDevices extends FragBLELink2Base {
    TextView titleLabel1;
    TextView titleLabel2;
    TextView titleLabel3;
    ImageView iconBackground;
    ImageView icon;
    Button tryButton;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.frag_blelink2_no_device, null);

        // initView must run first, because bindEvents and applySkin use the tryButton it finds.
        initView();
        bindEvents();
        applySkin();
        return rootView;
    }

    @Override
    public void initView() {
        super.initView();
        iconBackground = rootView.findViewById(R.id.iv_icon_bg);
        icon = rootView.findViewById(R.id.iv_icon);
        tryButton = rootView.findViewById(R.id.btn_try);
        titleLabel1 = rootView.findViewById(R.id.tv_info1);
        titleLabel2 = rootView.findViewById(R.id.tv_info2);
        titleLabel3 = rootView.findViewById(R.id.tv_info3);

        tryButton.setText(SkinStrings.getString("newble_006"));
        titleLabel1.setText(SkinStrings.getString("newble_007"));
        titleLabel2.setText(SkinStrings.getString("newble_008"));
        titleLabel3.setText(SkinStrings.getString("newble_009"));
    }

    @Override
    public void bindEvents() {
        super.bindEvents();

        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyBackground();
            }
        });
    }

    @Override
    public void applySkin() {
        super.applySkin();
        refreshBluetoothAdapter();
    }

    /**
     * Replaces this page with the setup-mode page; both the button and Back use this.
     */
    private void applyBackground(){
        FragBLELink2SetupMode frag = new FragBLELink2SetupMode();
        LinkDeviceAddActivity act = (LinkDeviceAddActivity)getActivity();
        act.replaceFragment(frag, true);
    }

    @Override
    public void onBack() {
        super.onBack();
        applyBackground();
    }

    /**
     * Tints the try button's background with colorActive and colorSelected and sets its text to
     * colorSurface. It is skipped when the drawable or the button is null.
     */
    private void refreshBluetoothAdapter(){
        int p = ThemeColors.colorActive;
        int n = ThemeColors.colorSelected;
        ColorStateList colorStateList = SkinStrings.createColorStateList(p, n);
        Drawable drawable = getResources().getDrawable(R.drawable.btn_background);
        drawable = SkinStrings.wrapDrawable(drawable);
        if (colorStateList != null) {
            drawable = SkinStrings.tintDrawable(drawable, colorStateList);
        }
        if ((drawable != null) && (tryButton != null)) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tryButton.setBackground(drawable);
            tryButton.setTextColor(ThemeColors.colorSurface);
        }
    }

}
