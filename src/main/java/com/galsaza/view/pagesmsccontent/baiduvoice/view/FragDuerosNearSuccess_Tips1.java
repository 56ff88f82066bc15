/*
 * Shows one tips page for a device: it puts the device's display name in the header, plays an
 * animation or falls back to still images, and themes the next button. onCreateView inflates the
 * layout, then runs initViews, bindListeners and initTheme in that order, so every view field is
 * set before listeners and colors use it. Tapping next builds FragDuerosNearSuccess_Tips2, gives
 * it the same dataInfo, loginInfo and bindInfo held by FragDuerosBase, and swaps it into the
 * container dataInfo.frameId names. The settings icon opens the extension page.
 */
package com.galsaza.view.pagesmsccontent.baiduvoice.view;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.custom_view.GifView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.amazon.AlexaDeviceResources;

import config.AppConfig;
import config.ThemeColors;

public class FragDuerosNearSuccess_Tips1 extends FragDuerosBase {
    private TextView deviceNameView;
    private ImageView settingView;
    Button nextButton;
    private ImageView imageView1 = null;
    private ImageView imageView2 = null;
    private ImageView imageView3 = null;
    /**
     * One listener serves both clickable views and tells them apart by identity; a click from any
     * other view does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == nextButton) {
                FragDuerosNearSuccess_Tips2 fcmp = new FragDuerosNearSuccess_Tips2();
                fcmp.setDataInfo(dataInfo);
                fcmp.setLoginInfo(loginInfo);
                fcmp.setBindInfo(bindInfo);
                // The next page gets the same info objects so it keeps the device and account
                // context, and it replaces this page in the same container.
                FragmentSwitcher.replaceFragment(getActivity(), dataInfo.frameId, fcmp, false);
            } else if (v == settingView) {
                openExtensionPage();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.frag_dueros_login_success_near, container, false);
        initViews();
        bindListeners();
        initTheme();
        return rootView;

    }

    @Override
    public void initViews() {
        deviceNameView = rootView.findViewById(R.id.device_name);
        settingView = rootView.findViewById(R.id.dueros_setting);
        imageView1 = rootView.findViewById(R.id.vimg1);
        imageView2 = rootView.findViewById(R.id.vimg2);
        imageView3 = rootView.findViewById(R.id.vimg3);
        nextButton = rootView.findViewById(R.id.vbtn1);
        initPageView(rootView);
        nextButton.setText(SkinStrings.getString("dueros_Next"));

        if (dataInfo.deviceItem != null) {
            if (dataInfo.deviceItem == null) return;
            // Name is preferred and ssidName is used when Name is empty. For example, Name "" with
            // ssidName "Room_1" shows "Room_1". With no deviceItem the header keeps its layout
            // text.
            String name = dataInfo.deviceItem.Name;
            if (StringUtils.isEmpty(name)) {
                name = dataInfo.deviceItem.ssidName;
            }
            if (deviceNameView != null) {
                SkinViews.applyText(deviceNameView, name, Typeface.NORMAL);
            }
        }

        // Runs after the three image views are assigned, because both the GIF path and the image
        // path change them.
        playAnimation();
    }

    private void playAnimation() {
        // Animations are looked up by name at run time, and getIdentifier returns 0 when no
        // drawable has that name. A 0 moves on to the second name, and a second 0 falls through to
        // the still images.
        int id = WAApplication.instance.getResources().getIdentifier("alexa_anim_far", "drawable", WAApplication.instance.getPackageName());
        if (id != 0) {
            showGif(id);
            return;
        }

        id = WAApplication.instance.getResources().getIdentifier("amazon_alexa_001", "drawable", WAApplication.instance.getPackageName());
        if (id != 0) {
            showGif(id);
            return;
        }

        // 动画资源丢失，使用图片代替
        showAmazonImages();
    }

    private void showAmazonImages() {
        AlexaDeviceResources.showSuccessImages(dataInfo.deviceItem, imageView1, imageView2, imageView3);
    }

    private void showGif(int id) {
        // The still images are hidden so that only the GIF is visible in their place.
        imageView1.setVisibility(View.GONE);
        imageView2.setVisibility(View.GONE);
        imageView3.setVisibility(View.GONE);
        GifView gv = rootView.findViewById(R.id.gif);
        gv.setVisibility(View.VISIBLE);
        gv.setMovieResource(id);
    }

    @Override
    public void bindListeners() {
        nextButton.setOnClickListener(clickListener);
        settingView.setOnClickListener(clickListener);
    }

    public void initTheme() {
        applyButtonTheme();
    }

    private void applyButtonTheme() {
        // The button background is tinted with a color-state list built from the accent and tint
        // colors. If the result is null, the button keeps its layout background and text color.
        Drawable common_btn_bg = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1));
        common_btn_bg = SkinStrings.tintDrawable(common_btn_bg, SkinStrings.createColorStateList(ThemeColors.colorAccent, ThemeColors.colorTint));
        if (nextButton != null && common_btn_bg != null) {
            nextButton.setBackground(common_btn_bg);
            nextButton.setTextColor(ThemeColors.colorPrimary);
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout when AppConfig turns the
        // setting button off.
        settingView.setVisibility(AppConfig.showSettingButton ? View.VISIBLE : View.INVISIBLE);
    }
}
