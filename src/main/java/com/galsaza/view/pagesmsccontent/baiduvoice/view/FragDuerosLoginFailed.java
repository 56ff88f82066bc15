/*
 * Shows the DuerOS sign-in failure page with a back button and a retry button. The previous step
 * passes data, bind and login info through the setters before the view is created, since initViews
 * reads dataInfo3 to set the title. Back restarts the web sign-in in FragDuerosLogin. Retry reruns
 * FragDuerosLoginRequest with the same login info, and so with the same authorization code.
 */
package com.galsaza.view.pagesmsccontent.baiduvoice.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosAccount;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosDataInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosLoginInfo;
import config.ThemeColors;

public class FragDuerosLoginFailed extends FragDuerosBase {
    /**
     * Filled by this class's overridden setters and used only to hand the flow's state to the next
     * page.
     */
    DuerosDataInfo dataInfo3 = null;
    DuerosAccount authInfo = null;
    DuerosLoginInfo loginInfo3 = null;

    @Override
    public void setBindInfo(DuerosAccount bindInfo) {
        authInfo = bindInfo;
    }

    @Override
    public void setDataInfo(DuerosDataInfo infoData) {
        dataInfo3 = infoData;
    }

    @Override
    public void setLoginInfo(DuerosLoginInfo loginInfo) {
        loginInfo3 = loginInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_dueros_login_failed, container, false);
        initViews();
        bindListeners();
        bindData();
        return rootView;
    }

    View header;
    TextView titleView;
    Button headerBackButton;

    TextView labelText;
    Button backButton, retryButton;

    @Override
    public void initViews() {
        header = rootView.findViewById(R.id.vheader);
        titleView = rootView.findViewById(R.id.vtitle);
        headerBackButton = rootView.findViewById(R.id.vback);
        labelText = rootView.findViewById(R.id.tv_label0);
        backButton = rootView.findViewById(R.id.vbtn1);
        retryButton = rootView.findViewById(R.id.vbtn2);
        initPageView(rootView);
        // i18n

        backButton.setText(SkinStrings.getString("dueros_back"));
        retryButton.setText(SkinStrings.getString("dueros_retry"));
        labelText.setText(SkinStrings.getString("dueros_landing_timeout"));
        // The header back button is hidden, so the two page buttons are the only ways out of this
        // page.
        headerBackButton.setVisibility(View.GONE);

        // The title uses the device Name, or ssidName when Name is empty; with no deviceItem the
        // title is left unset.
        if (dataInfo3.deviceItem != null) {
            if (dataInfo3.deviceItem != null) {
                String name = dataInfo3.deviceItem.Name;
                if (StringUtils.isEmpty(name)) name = dataInfo3.deviceItem.ssidName;
                if (titleView != null) {
                    SkinViews.setText(titleView, name, 0);
                }
            }
        }

    }

    /**
     * One listener serves both buttons and tells them apart by comparing the clicked view with the
     * fields set in initViews.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // Back goes to a new FragDuerosLogin, which loads the authorize page again to
                // obtain a new code; only data and bind info are passed.
                FragDuerosLogin login = new FragDuerosLogin();
                login.setDataInfo(dataInfo3);
                login.setBindInfo(authInfo);
                FragmentSwitcher.replaceFragment(getActivity(), dataInfo3.frameId, login, false);
            } else if (v == retryButton) {
                // Retry skips the web page and passes loginInfo3 on, so the token request reuses
                // the code that was already captured.
                FragDuerosLoginRequest login = new FragDuerosLoginRequest();
                login.setDataInfo(dataInfo3);
                login.setBindInfo(authInfo);
                login.setLoginInfo(loginInfo3);
                FragmentSwitcher.replaceFragment(getActivity(), dataInfo3.frameId, login, false);
            }
        }
    };

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        retryButton.setOnClickListener(clickListener);
    }

    public void bindData() {
        applyTheme();
    }

    /**
     * Each button background is wrapped and tinted with a color state list built from the active
     * and selected theme colors; a null drawable leaves that button as it was.
     */
    protected void applyTheme() {
        labelText.setTextColor(ThemeColors.colorText);

        Drawable backBackground = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(WAApplication.instance.getResources()
                .getDrawable(R.drawable.alexa_button1)), SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        if (backButton != null && backBackground != null) {
            backButton.setBackground(backBackground);
            backButton.setTextColor(ThemeColors.colorSurface);
        }

        Drawable retryBackground = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(WAApplication.instance.getResources()
                .getDrawable(R.drawable.alexa_button2)), SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        if (retryButton != null && retryBackground != null) {
            retryButton.setBackground(retryBackground);
            retryButton.setTextColor(ThemeColors.colorActive);
        }
    }
}
