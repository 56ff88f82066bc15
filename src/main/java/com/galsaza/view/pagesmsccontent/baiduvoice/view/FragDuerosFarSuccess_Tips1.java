/*
 * First tips page shown after a successful login. It fills a title, a subtitle, four tip lines and
 * the device name from skin strings and dataInfo. Next opens FragDuerosFarSuccess_Tips2 in the
 * same frame and forwards all three model objects. The settings icon opens the extension page, and
 * AppConfig decides whether that icon is visible. findViews reads dataInfo directly, so
 * setDataInfo must be called before the view is created.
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

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.AppConfig;
import config.ThemeColors;

public class FragDuerosFarSuccess_Tips1 extends FragDuerosBase {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view lookup, listener and style steps all depend on rootView being assigned here
        // first.
        rootView = inflater.inflate(R.layout.frag_dueros_login_success_tips1, container, false);
        findViews();
        setListeners();
        applyStyle();
        return rootView;
    }

    private TextView deviceNameView;
    private ImageView settingImage;
    Button nextButton;
    private TextView titleView;
    private TextView subtitleView;
    private TextView tipView1;
    private TextView tipView2;
    private TextView tipView3;
    private TextView tipView4;

    /**
     * Besides caching the views, this sets all of the page's texts. The text views and nextButton
     * are used without null checks, so the layout must provide each of them.
     */
    public void findViews() {
        deviceNameView = rootView.findViewById(R.id.device_name);
        settingImage = rootView.findViewById(R.id.dueros_setting);
        nextButton = (Button) rootView.findViewById(R.id.vbtn1);

        titleView = (TextView) rootView.findViewById(R.id.vtxt_label);
        subtitleView = (TextView) rootView.findViewById(R.id.vtxt_label2);
        tipView1 = (TextView) rootView.findViewById(R.id.vtxt1);
        tipView2 = (TextView) rootView.findViewById(R.id.vtxt2);
        tipView3 = (TextView) rootView.findViewById(R.id.vtxt3);
        tipView4 = (TextView) rootView.findViewById(R.id.vtxt4);

        titleView.setText(SkinStrings.getString("dueros_OK_title"));
        subtitleView.setText(SkinStrings.getString("dueros_you_can_ask_dueros"));
        tipView1.setText(SkinStrings.getString("dueros_far_tips1_tips1"));
        tipView2.setText(SkinStrings.getString("dueros_far_tips1_tips2"));
        tipView3.setText(SkinStrings.getString("dueros_far_tips1_tips3"));
        tipView4.setText(SkinStrings.getString("dueros_far_tips1_tips4"));
        nextButton.setText(SkinStrings.getString("dueros_Next"));

        // The device name falls back to ssidName when Name is empty. For example, a device with an
        // empty Name shows its ssidName instead.
        if (dataInfo.deviceItem != null && dataInfo.deviceItem != null) {
            String name = dataInfo.deviceItem.Name;
            if (StringUtils.isEmpty(name)) {
                name = dataInfo.deviceItem.ssidName;
            }
            if (deviceNameView != null)
                SkinViews.setText(deviceNameView, name, 0);
        }

        // Runs after the texts are set. It applies the base background and header styling to this
        // page's root view.
        initPageView(rootView);
    }

    @Override
    public void setListeners() {
        // Both views share one listener, which tells them apart by comparing the clicked view
        // against the cached fields.
        nextButton.setOnClickListener(clickListener);
        settingImage.setOnClickListener(clickListener);
    }

    public void applyStyle() {
        applyColors();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == nextButton) {
                FragDuerosFarSuccess_Tips2 pager = new FragDuerosFarSuccess_Tips2();
                pager.setDataInfo(dataInfo);
                pager.setLoginInfo(loginInfo);
                pager.setBindInfo(bindInfo);
                // Copies every model into the next page so the chain keeps its state. This call
                // passes false, unlike openExtensionPage.
                FragmentSwitcher.replaceFragment(getActivity(), dataInfo.frameId, pager, false);
            } else if (v == settingImage) {
                openExtensionPage();
            }
        }
    };

    /**
     * Gives the button a tinted drawable built from colorActive and colorSelected, and sets its
     * text to colorSurface.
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

        // INVISIBLE rather than GONE keeps the icon's space in the layout when settings are turned
        // off.
        settingImage.setVisibility(AppConfig.showDuerosSettings ? View.VISIBLE : View.INVISIBLE);
    }
}
