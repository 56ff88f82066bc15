/*
 * Shows the failure screen of the device-add flow, which offers only retry or cancel. onCreateView
 * inflates the layout once and then reuses it. Each call binds the views, wires the two click
 * handlers, applies theme colors and lets the base class set up the header. Retry sends the
 * hosting LinkDeviceAddActivity back to its network-connect step and clears the current fragment.
 * Cancel finishes the activity.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

import config.ThemeColors;

public class FragDirectLinkFailed extends FragEasyLinkBackBase {

    private Resources resources = null;
    private View rootView = null;
    private ImageView failedImage = null;
    private TextView failedText = null;
    private TextView retryText = null;
    private TextView cancelAllText = null;
    private View stepBottomView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only on the first call, so a recreated view reuses the same tree
        // and the later steps bind to it again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_link_failed, null);
        }
        initViews();
        setListeners();
        applyTheme();
        initHeader(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initViews() {
        stepBottomView = rootView.findViewById(R.id.easy_link_step_btm);

        failedImage = (ImageView) rootView.findViewById(R.id.img_failed);
        failedText = (TextView) rootView.findViewById(R.id.tvfailed);
        retryText = (TextView) rootView.findViewById(R.id.vtxt_retry);
        cancelAllText = (TextView) rootView.findViewById(R.id.cancel_all);

        retryText.setText(SkinStrings.getString("adddevice_Retry"));
        cancelAllText.setText(SkinStrings.getString("adddevice_Cancel_setup"));
        // The header's back and forward controls are hidden, so the retry and cancel texts are the
        // screen's only navigation.
        setBackVisible(rootView,false);
        setForwardVisible(rootView,false);
        setTitleText(rootView,SkinStrings.getString("orbitsound_connection_failed"));
    }

    public void setListeners() {
        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinkDeviceAddActivity)getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_SET_CONNECT_NETWORK,false);
                FragmentSwitcher.clearCurrentFragment(getActivity());
            }
        });

        cancelAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() returns null once the fragment is detached, so finish is called
                // only while it is attached.
                if(getActivity() != null){
                    getActivity().finish();
                }
            }
        });
    }

    public void applyTheme() {
        applyColors();
    }

    /**
     * Every view here is dereferenced without a null check, so initViews must have run first.
     */
    private void applyColors() {
        cancelAllText.setTextColor(ThemeColors.colorTint);
        retryText.setTextColor(ThemeColors.colorSurface);
        rootView.setBackgroundColor(ThemeColors.colorDeep);
        stepBottomView.setBackgroundColor(ThemeColors.colorDark);
    }

}
