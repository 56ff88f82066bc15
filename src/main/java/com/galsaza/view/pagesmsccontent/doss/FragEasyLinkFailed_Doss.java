/*
 * Second page of the link wizard, shown when linking a device fails. It shows the SSID of the
 * phone's current Wi-Fi network and relabels the two navigation buttons as Retry and Next. The
 * Retry button gets a refresh icon. Retry sends the host LinkDeviceAddActivity back to the
 * password step, and Next moves it on to the device settings step.
 */
package com.galsaza.view.pagesmsccontent.doss;

import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

public class FragEasyLinkFailed_Doss extends FragEasyLinkBackBase {

    /**
     * Cached across onCreateView calls, so the layout is inflated only once for the life of the
     * fragment.
     */
    private View rootView = null;

    private TextView wifiNameText = null;
    private String currentSsid = "";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // On later calls the cached view is detached from its old parent first, because Android
        // throws if a view that already has a parent is added to another.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_failed_doss, null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
                if (parentViewGroup != null) {
                    parentViewGroup.removeView(rootView);
                }
            }
        }
        // setupViews needs rootView set, so it must run after the inflate or reuse above.
        setupViews();
        bindListeners();
        initData();
        initPageView(rootView);

        return rootView;
    }

    public void setupViews() {
        // Reset first so that, when no Wi-Fi info is available, the name is hidden rather than
        // showing an SSID from an earlier pass.
        currentSsid = null;
        WifiInfo currWifi = NetworkUtils2.getCurrentWifiInfo();
        if(currWifi != null) currentSsid = currWifi.getSSID();
        
        if(currentSsid != null)
        {
        	// getSSID can return the name wrapped in double quotes, so the quotes are stripped
        	// before logging and display.
        	String tmpStr = WAApplication.stripQuotes(currentSsid);
        	
        	LogHelper.AppLogger.log("MUZO-UI", "easylink failed,  currWiFiSSID = " + tmpStr);

            wifiNameText = (TextView) rootView.findViewById(R.id.txt_dev_wifiname);
            wifiNameText.setText( String.format("%s", tmpStr) );
            wifiNameText.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift
            // when no SSID is known.
            wifiNameText = (TextView) rootView.findViewById(R.id.txt_dev_wifiname);
        	wifiNameText.setVisibility(View.INVISIBLE);
        }
        
        setPrevButtonText(rootView, SkinStrings.getString("adddevice_Retry").toUpperCase());
        setNextButtonText(rootView, SkinStrings.getString("adddevice_NEXT").toUpperCase());
        setNextButtonVisible(rootView, true);

        // the "previous" button acts as retry, so it gets a refresh icon
        Button btn = (Button) rootView.findViewById(R.id.veasy_link_prev);
        Drawable draw = getResources().getDrawable( R.drawable.icon_easy_link_refresh);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are set
        // from its minimum size first.
        draw.setBounds( 0, 0, draw.getMinimumWidth(), draw.getMinimumHeight() );
        btn.setCompoundDrawables(draw, null, null, null);
    }

    public void bindListeners() {
    }

    public void initData() {

        initExtras();
    }


    @Override
    public void onPrevious() {
        // Retry returns to the password entry step so the user can link again.
        super.onPrevious();
        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
    }

    @Override
    public void onNext() {
        // Next goes on to device settings even though linking failed.
        super.onNext();
        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SETTING);
    }

    private void initExtras() {
    }

}
