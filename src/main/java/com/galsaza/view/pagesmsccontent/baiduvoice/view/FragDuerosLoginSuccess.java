/*
 * Shows a sign-in success message for the device, then after 500 ms moves on to a tips page chosen
 * by the device's DuerOS state. It reads the inherited dataInfo, loginInfo and bindInfo, which
 * FragDuerosLoginRequest sets, and passes them on unchanged.
 */
package com.galsaza.view.pagesmsccontent.baiduvoice.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.baiduvoice.api.DuerosDeviceState;
import config.ThemeColors;

public class FragDuerosLoginSuccess extends FragDuerosBase {

    // OAuth认证完毕之后的回调界面
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_dueros_login_success, container, false);
        initViews();
        bindListeners();
        bindData();
        return rootView;
    }

    View header;
    private Handler handler = new Handler();
    TextView titleView;
    Button backButton;
    TextView labelText;

    @Override
    public void initViews() {
        header = rootView.findViewById(R.id.vheader);
        titleView = rootView.findViewById(R.id.vtitle);
        backButton = rootView.findViewById(R.id.vback);
        labelText = rootView.findViewById(R.id.tv_label0);
        labelText.setText(SkinStrings.getString("dueros_landing_success"));
        backButton.setVisibility(View.GONE);

        // The title is the device Name, or ssidName when Name is empty.
        if (dataInfo.deviceItem != null) {
            String name = dataInfo.deviceItem.Name;
            if (StringUtils.isEmpty(name)) name = dataInfo.deviceItem.ssidName;
            if (titleView != null) {
                SkinViews.setText(titleView, name, 0);
            }
        }
        initPageView(rootView);
        // The delay is scheduled in initViews, so it starts when the view is created and keeps the
        // message visible for half a second.
        handler.postDelayed(() -> navigateNext(),500);
    }

    @Override
    public void bindListeners() {
    }

    public void bindData() {
        applyTheme();
    }

    private void navigateNext() {
        FragmentActivity activity = getActivity();
        // If the fragment has left its activity by the time the delay ends, nothing happens.
        if (activity == null) {
            return;
        }
        // Without a device item there is no state to check, so the whole activity is closed.
        if (dataInfo.deviceItem == null) {
            activity.finish();
            return;
        }

        int state = DuerosDeviceState.getState(dataInfo.deviceItem);
        // A state of 4 leads to FragDuerosFarSuccess_Tips1 and every other value to
        // FragDuerosNearSuccess_Tips1; both are shown in frameId with the same info.
        if (state == 4) {
            FragDuerosFarSuccess_Tips1 fm = new FragDuerosFarSuccess_Tips1();
            fm.setDataInfo(dataInfo);
            fm.setLoginInfo(loginInfo);
            fm.setBindInfo(bindInfo);
            FragmentSwitcher.replaceFragment(activity, dataInfo.frameId, fm, false);
        } else {
            FragDuerosNearSuccess_Tips1 fm = new FragDuerosNearSuccess_Tips1();
            fm.setDataInfo(dataInfo);
            fm.setLoginInfo(loginInfo);
            fm.setBindInfo(bindInfo);
            FragmentSwitcher.replaceFragment(activity, dataInfo.frameId, fm, false);
        }
    }


    //皮肤样式
    protected void applyTheme() {
        labelText.setTextColor(ThemeColors.colorText);
    }
}
