/*
 * Password step of the link wizard. It reads the phone's current SSID, fills in any password saved
 * for it in WifiPasswordStore and shows the router name. A location check shows or hides a prompt
 * that opens the location settings, and while location is on, the SSID and password are read again
 * on each resume. A broadcast receiver updates the router name when Wi-Fi becomes enabled. Next
 * saves the typed password under the SSID and moves to the WPS step. Back either closes the
 * activity or returns to device search.
 */
package com.galsaza.view.pagesmsccontent.doss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.database.WifiPasswordStore;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

public class FragEasyLinkPwd_Doss extends FragEasyLinkBackBase{
	
	private View rootView = null;
	private EditText pwdEdit = null;
	private TextView routerNameText = null;
	private ToggleButton pwdShower = null;
	private String currentSsid = null;
	/**
	 * Guards the registration in onCreate and the unregistration in onDestroy.
	 */
	private boolean receiverRegistered = false;
	WifiPasswordStore passwordStore;
	private View gpsLayout;
	private Button gpsButton = null;
	private TextView gpsHintText = null;
	TextView showPwdLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The filter is kept in a field because onResume registers the receiver again with the
		// same filter.
		wifiStateFilter = new IntentFilter();
		wifiStateFilter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION);
		if( !receiverRegistered ){
			getActivity().registerReceiver( wifiStateReceiver, wifiStateFilter);
			receiverRegistered = true;
		}
		// Created here because setupViews, run later from onCreateView, already reads saved
		// passwords from it.
		passwordStore = new WifiPasswordStore(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
   		 // Same one-time inflate and detach-on-reuse as the other wizard pages, so field values
   		 // survive when the page is shown again.
   		 if(rootView==null)
   		 {
   			rootView = inflater.inflate(R.layout.frag_link_input_pwd_doss, null);
   		 }else
   		 {
				if (rootView.getParent() != null) {
					ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
					if (parentViewGroup != null) {
						parentViewGroup.removeView(rootView);
					}
				}
   		 }
		setupViews();
		bindListeners();
		initData();
		initPageView(rootView);
		
        return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each return to the foreground, for example from the location settings screen, rechecks
		// location and re-reads the SSID and saved password.
		getActivity().registerReceiver( wifiStateReceiver,  wifiStateFilter );
		refreshWifiState();
	}
	
	/**
	 * Returns whether location is enabled. When it is on, the GPS prompt is hidden and the SSID,
	 * password and router name are refreshed. When it is off, only the prompt is shown and the
	 * fields are left as they were. gpsLayout must already be set by setupViews.
	 */
	private boolean refreshWifiState() {
		boolean ret = isLocationEnabled( getActivity() );
		
		if(ret)
		{
			gpsLayout.setVisibility(View.INVISIBLE);
			
            WifiInfo currWifi = NetworkUtils2.getCurrentWifiInfo();
            // With no Wi-Fi info, currentSsid keeps its earlier value, so the fields below are
            // refilled from that SSID.
            if( currWifi != null )
            	currentSsid = currWifi.getSSID();

            // TextUtils.isEmpty covers both null and "", so neither triggers a password lookup.
            if( !TextUtils.isEmpty( currentSsid) )
            {
    			String pwd = passwordStore.getPassword(currentSsid);
    			pwdEdit.setText(pwd);
    			// Puts the cursor after the filled-in password.
    			pwdEdit.setSelection(pwdEdit.getText().toString().length());
    			
    			String tmpStr = WAApplication.stripQuotes(currentSsid);
    			routerNameText.setText( SkinStrings.getString("Your router's name is") + "  " + tmpStr);
            }
		}
		else
			gpsLayout.setVisibility(View.VISIBLE);
		
		return ret;
	}

	
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	
		if( receiverRegistered ){
			getActivity().unregisterReceiver(wifiStateReceiver);
			receiverRegistered = false;
		}
    }
	
	public void setupViews()
	{
		// Runs on every onCreateView, so labels and the pre-filled password are reapplied each
		// time the view is created.
		pwdShower = (ToggleButton) rootView.findViewById(R.id.pwd_shower);
		pwdEdit = (EditText) rootView.findViewById(R.id.edit_router_pwd);
		routerNameText = (TextView) rootView.findViewById(R.id.txt_hint_curr_router);
		showPwdLabel = (TextView) rootView.findViewById(R.id.pwd_shower_label);
		
		setPrevButtonText(rootView, SkinStrings.getString("adddevice_BACK"));
        setNextButtonText(rootView, SkinStrings.getString("adddevice_NEXT"));

		pwdShower.setText(SkinStrings.getString("Your router's name is  "));
		// The label may be absent from the layout, so it is set only when found.
		if ( showPwdLabel != null)
			showPwdLabel.setText( SkinStrings.getString("Show Password"));
		
		pwdEdit.requestFocus();
		pwdEdit.setHint(SkinStrings.getString("adddevice_Password"));
		
		currentSsid = null;
        WifiInfo currWifi = NetworkUtils2.getCurrentWifiInfo();
        if(currWifi != null)currentSsid = currWifi.getSSID();
        
        // Only null is checked here, so an empty SSID still gets a password lookup.
        if( currentSsid != null )
        {
        	String pwd = passwordStore.getPassword(currentSsid);
            pwdEdit.setText(pwd);
            pwdEdit.setSelection(pwdEdit.getText().toString().length());
            
			String tmpStr = WAApplication.stripQuotes(currentSsid);
			routerNameText.setText( SkinStrings.getString("Your router's name is") + "  " + tmpStr);
        }
        
		gpsLayout = rootView.findViewById(R.id.rl_gps);
		gpsButton = (Button) rootView.findViewById(R.id.btn_gps);
		gpsHintText = (TextView)rootView.findViewById(R.id.tv_gps_hint);
		
		if (gpsHintText != null)
			gpsHintText.setText(SkinStrings.getString("adddevice_Please_turn_on_GPS_in_your_phone_settings_first__then_return_to_this_app_"));
    }
	
	public void bindListeners() {
		// Switches the field between visible and masked text, then restores focus and puts the
		// cursor back at the end.
		pwdShower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				hideKeyboard();
				if (checked) {
					pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							| InputType.TYPE_TEXT_VARIATION_NORMAL);
				} else {
					pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				pwdEdit.requestFocus();
				pwdEdit.setSelection(pwdEdit.getText().toString().length());
			}
		});
		
		// gps set
		if (gpsButton != null)
		{
			gpsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the system location settings; when the user comes back, onResume runs
					// refreshWifiState again.
					Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					FragEasyLinkPwd_Doss.this.startActivity(i);
				}
			});
		}
	}
	
	protected void hideKeyboard() {

	       InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	       
	       // Hides the soft keyboard only when the input method service is present and active.
	       if (imm != null &imm.isActive()) 
	    	   imm.hideSoftInputFromWindow(pwdEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	       
	}
	
    public void initData(){
    	
    	initExtras();
    }
	
	@Override
	public void onPrevious() {
		super.onPrevious();
		
		// If any device is already known, the whole add-device activity is closed; otherwise the
		// wizard goes back to the device search step.
		if( UpnpDeviceManager.getInstance().hasDevices() )
			AppManager.getInstance().finishActivity(getActivity());
		else
			((LinkDeviceAddActivity)getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH, false);		
	}

	@Override
	public void onNext() {
		super.onNext();
		String pwdStr = pwdEdit.getText().toString();
		// With no known SSID, Next does nothing. Otherwise the password is saved under the same
		// SSID string used for the lookup, so it is filled in next time.
		if ( currentSsid != null ) {
			passwordStore.savePassword(currentSsid, pwdStr);
	        ((LinkDeviceAddActivity)getActivity()).setLinkTitle(pwdStr);
			((LinkDeviceAddActivity)getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_STEP_WPS);
		}
	}
	
	private void initExtras(){
	}
	private IntentFilter wifiStateFilter;
	
	/**
	 * Reacts only to WIFI_STATE_ENABLED. A missing state extra reads as 0, which is not that
	 * state, so it is ignored. It updates just the router name label, not the password field.
	 */
	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if( (intent == null) || (context ==null) ){
				return;
			}

			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			if (state == WifiManager.WIFI_STATE_ENABLED) {	
	            WifiInfo currWifi = NetworkUtils2.getCurrentWifiInfo();
	            if(currWifi == null)return;
	            
	            currentSsid = currWifi.getSSID();
	            if(currentSsid == null)return;
	            
	            // Here the SSID is shortened with trimSsid for display, unlike the stripQuotes
	            // call used elsewhere on this page.
	            String tmpStr = NetworkUtils2.trimSsid(currentSsid);
	            routerNameText.setText(SkinStrings.getString("Your router's name is")+ "  "+tmpStr);					
			} 
		}
	};
}
