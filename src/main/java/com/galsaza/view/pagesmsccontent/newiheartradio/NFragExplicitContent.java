/*
 * Shows an iHeartRadio explicit-content toggle and sends each change to the server for the account
 * in deviceUuid. onCreateView builds the view once and runs initViews, setListeners, initData and
 * initPageView in that order. Because initViews sets the checkbox from cached user info before
 * setListeners attaches the change listener, that first state is not sent back. After a successful
 * change the cached customRadio value is saved, non-live iHeartRadio playback is stopped when the
 * option is turned off, and the settings page from setSettings is refreshed. On failure the box is
 * set back without sending anything.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioBase;

/**
 * Settings page with a single checkbox that turns explicit custom radio content on or off for the
 * account in deviceUuid.
 */
public class NFragExplicitContent extends IHeartRadioBase {

    private NFragPrivateMainSettings settings;
    private boolean explicit = false;

    public void setExplicit(boolean v) {
        explicit = v;
    }

    private View rootView;
    View headerView;
    private Button backButton;
    private TextView titleView;
    private Button moreButton;
    private CheckBox explicitCheckBox;

    private TextView label1;
    private TextView label2;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once per fragment instance and returned as it is on later
        // calls, so its views and listeners keep their state.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.frag_niheartradio_explicit_content, null);
            initViews();
            setListeners();
            initData();
            initPageView(rootView);
        }
        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        explicitCheckBox = (CheckBox) rootView.findViewById(R.id.btn_explicit);

        label1 = (TextView) rootView.findViewById(R.id.tv_label1);
        label2 = (TextView) rootView.findViewById(R.id.tv_label2);
        label1.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Custom_Radio_may_contain_explicit_content__which_may_be_inappropriate_for_users_under_th"));
        label2.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Explicit"));

        moreButton.setVisibility(View.INVISIBLE);
        titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Explicit_Content").toUpperCase());
        // A missing user record or a customRadio of "0" leaves the box unchecked, and any other
        // value checks it. When a record exists, its customRadio must be non-null.
        NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo(deviceUuid);
        if (userInfo == null || userInfo.customRadio.equals("0")) {
            explicitCheckBox.setChecked(false);
        } else {
            explicitCheckBox.setChecked(true);
        }
    }

    @Override
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
        explicitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Kept so onFailure can detach this listener and then attach it again.
                final CompoundButton.OnCheckedChangeListener self = this;
                // With no handler the change is never sent, and the checkbox keeps the state the
                // user picked.
                if (handler == null) return;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 10000);
                // Checked maps to "1" and unchecked to "0", the same values initViews reads back
                // into the checkbox.
                final String listenerFull = isChecked ? "1" : "0";
                final String customRadio = listenerFull;
                IHeartDataLoader.setCustomRadio(deviceUuid, customRadio, new ResultCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        NIHeartRadioGetUserInfoItem cacheItem = IHeartRadioUserManager.getInstance().getUserInfo(deviceUuid);
                        // With no cached user info, the server value has still changed, but
                        // neither the cache nor the settings page is updated.
                        if (cacheItem == null) {
                            return;
                        }
                        cacheItem.customRadio = customRadio;
                        IHeartRadioUserManager.getInstance().saveUserInfo(cacheItem, deviceUuid);
                        // Only switching the option off runs setPullToRefreshMode; turning it on
                        // leaves playback alone.
                        if (cacheItem.customRadio.equals("0")) {
                            LogHelper.AppLogger.log("APP-UI", "IHEART_NEW Explicit Content界面设置不可用");
                            setPullToRefreshMode();
                        }
                        // The settings page is refreshed only if setSettings was called before the
                        // change.
                        if (settings != null) {
                            settings.refreshCustomRadio();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Restores the earlier state without firing the change listener, so the
                        // restored value is not sent to the server.
                        explicitCheckBox.setOnCheckedChangeListener(null);
                        explicitCheckBox.setChecked(!isChecked);
                        explicitCheckBox.setOnCheckedChangeListener(self);
                    }
                });


            }
        });
    }

    // Stops playback when the device is playing a non-live iHeartRadio station
    private void setPullToRefreshMode() {
        DeviceItem acDevice = WAApplication.instance.currentDevice;

        if (acDevice == null)
            return;

        DeviceInfoExt devInfoExt = acDevice.devInfoExt;
        // The track source must be non-null here. Only the exact source "iHeartRadio" goes on to
        // the station check.
        String trackSrc = devInfoExt.getDlnaTrackSource();
        if (trackSrc.equals("iHeartRadio")) {
            if (devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo) {
                String itemType = ((IHeartRadioAlbumInfo) (devInfoExt.albumInfo)).stationType;
                // Live stations are left playing; every other station type, compared without
                // regard to case, is stopped.
                if (itemType.toUpperCase().equals("LIVE")) ;
                else {
                    devInfoExt.getDlnaPlayStatus();
                    WAApplication.instance.getCurrentService().stop();
                    // The cached play status is set to "STOPPED" right after the stop call, so it
                    // reads stopped at once.
                    devInfoExt.setDlnaPlayStatusByLocal("STOPPED");
                }
            }
        }
    }

    /**
     * Gives the page whose refreshCustomRadio runs after each successful change; if this is never
     * called, that refresh is skipped.
     */
    public void setSettings(NFragPrivateMainSettings se) {
        settings = se;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the activity's footer once the activity has been created for this page.
        FragMenuContentCT.setFooterHidden(getActivity(), true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void initData() {

    }

}
