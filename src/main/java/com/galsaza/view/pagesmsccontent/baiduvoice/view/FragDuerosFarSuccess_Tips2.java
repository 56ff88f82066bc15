/*
 * Second tips page after a successful login. It shows a microphone tip, the device name, and
 * either an animation or a set of static device images. Next ends the flow in a way that depends
 * on dataInfo.fromAddr and on the type of the hosting activity. The settings icon opens the
 * extension page through the base class. As in Tips1, dataInfo must be set before the view is
 * created, because findViews dereferences it.
 */
package com.galsaza.view.pagesmsccontent.baiduvoice.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.custom_view.GifView;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.amazon.AlexaDeviceResources;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosAccount;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosDataInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosLoginInfo;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSwitchNetwork_Android_O;

import config.AppConfig;
import config.ThemeColors;

public class FragDuerosFarSuccess_Tips2 extends FragDuerosBase {
    private TextView deviceNameView;
    private ImageView settingImage;
    private TextView closeMicTextView;

    private ImageView imageView1 = null;
    private ImageView imageView2 = null;
    private ImageView imageView3 = null;
    Button nextButton;

    /**
     * These setter overrides assign the same inherited fields as the base setters do.
     */
    @Override
    public void setBindInfo(DuerosAccount bindInfo) {
        this.bindInfo = bindInfo;
    }

    @Override
    public void setDataInfo(DuerosDataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    @Override
    public void setLoginInfo(DuerosLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before findViews, setListeners and applyStyle run, since each of
        // them reads from it.
        rootView = inflater.inflate(R.layout.frag_dueros_login_success_tips2, container, false);
        findViews();
        setListeners();
        applyStyle();
        return rootView;
    }

    public void findViews() {
        deviceNameView = rootView.findViewById(R.id.device_name);
        settingImage = rootView.findViewById(R.id.dueros_setting);
        closeMicTextView = rootView.findViewById(R.id.vtxt_close_microphone);
        imageView1 = (ImageView) rootView.findViewById(R.id.vimg1);
        imageView2 = (ImageView) rootView.findViewById(R.id.vimg2);
        imageView3 = (ImageView) rootView.findViewById(R.id.vimg3);

        nextButton = (Button) rootView.findViewById(R.id.vbtn1);

        // Here the base background and header styling are applied before the texts are set,
        // whereas Tips1 does it last.
        initPageView(rootView);

        closeMicTextView.setText(SkinStrings.getString("dueros_far_tips2_tips1"));
        nextButton.setText(SkinStrings.getString("dueros_Next"));

        // Uses the same name fallback as Tips1: an empty Name is replaced by the device's
        // ssidName.
        if (dataInfo.deviceItem != null && dataInfo.deviceItem != null) {
            String name = dataInfo.deviceItem.Name;
            if (StringUtils.isEmpty(name)) {
                name = dataInfo.deviceItem.ssidName;
            }
            if (deviceNameView != null)
                SkinViews.setText(deviceNameView, name, 0);
        }

        loadAnimation();
    }

    // Prefers an animated drawable from the skin, otherwise falls back to static device images.
    private void loadAnimation() {
        // getIdentifier returns 0 when the package has no drawable with that name. The lookup
        // therefore tries alexa_anim_far first, then amazon_alexa_001, and only falls back to
        // static images when both are missing.
        int resId = WAApplication.instance.getResources().getIdentifier("alexa_anim_far", "drawable", WAApplication.instance.getPackageName());
        if (resId != 0) {
            playGif(resId);
            return;
        }

        resId = WAApplication.instance.getResources().getIdentifier("amazon_alexa_001", "drawable", WAApplication.instance.getPackageName());
        if (resId != 0) {
            playGif(resId);
            return;
        }
        loadStaticImages();
    }

    private void loadStaticImages() {
        // The three image views are filled from dataInfo.deviceItem by AlexaDeviceResources.
        AlexaDeviceResources.showSuccessImages(dataInfo.deviceItem, imageView1, imageView2, imageView3);
    }

    /**
     * Hides the three static image views so that only the GifView shows. The layout must contain
     * R.id.gif, because it is used without a null check.
     */
    private void playGif(int gifRc) {
        imageView1.setVisibility(View.GONE);
        imageView2.setVisibility(View.GONE);
        imageView3.setVisibility(View.GONE);

        GifView gifView = rootView.findViewById(R.id.gif);
        gifView.setVisibility(View.VISIBLE);
        gifView.setMovieResource(gifRc);
    }

    @Override
    public void setListeners() {
        nextButton.setOnClickListener(clickListener);
        settingImage.setOnClickListener(clickListener);
    }

    public void applyStyle() {
        applyColors();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The activity is fetched once. Only the Next path checks it for null;
            // openExtensionPage does its own check.
            FragmentActivity activity = getActivity();
            if (v == nextButton) {
                if (null == activity) {
                    return;
                }
                // When fromAddr is 1, the page switches to the Android O direct network page only
                // if the config flag is on, the device runs Android O or above, and the host is a
                // LinkDeviceAddActivity; otherwise the activity finishes. When fromAddr is 0, it
                // shows devices only on a MusicContentPagersActivity. When it is 2, the activity
                // finishes. Any other value does nothing.
                if (dataInfo.fromAddr == 1) {
                    if (AppConfig.directLinkAndroidOEnabled && NetworkUtils2.isAndroidOOrAbove()
                            && activity instanceof LinkDeviceAddActivity) {
                        FragDirectSwitchNetwork_Android_O o_pager = new FragDirectSwitchNetwork_Android_O();
                        ((LinkDeviceAddActivity) activity).replaceFragment(o_pager, false);
                    } else {
                        activity.finish();
                    }
                } else if (dataInfo.fromAddr == 0) {
                    if (activity instanceof MusicContentPagersActivity) {
                        ((MusicContentPagersActivity) activity).showDevices(true);
                    }
                } else if (dataInfo.fromAddr == 2) {
                    activity.finish();
                }
            } else if (v == settingImage) {
                openExtensionPage();
            }
        }
    };

    /**
     * Uses the same button tint and text color as Tips1, so both pages style their Next button the
     * same way.
     */
    private void applyColors() {
        Drawable normal = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1);

        normal = SkinStrings.wrapDrawable(normal);
        ColorStateList button_text_color = SkinStrings.createColorStateList(ThemeColors.colorActive,
                ThemeColors.colorSelected);
        Drawable drawable = SkinStrings.tintDrawable(normal, button_text_color);
        if (nextButton != null && drawable != null) {
            nextButton.setBackground(drawable);
            nextButton.setTextColor(ThemeColors.colorSurface);
        }

        // The settings icon stays hidden but keeps its layout space whenever AppConfig turns
        // Dueros settings off.
        settingImage.setVisibility(AppConfig.showDuerosSettings ? View.VISIBLE : View.INVISIBLE);
    }
}
