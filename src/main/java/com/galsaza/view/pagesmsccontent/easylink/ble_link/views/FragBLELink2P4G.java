/*
 * Shows a setup step that asks the user to join a 2.4G Wi-Fi network and then move on to the
 * Bluetooth step. onCreateView inflates the layout, then initViews fills in the skinned texts,
 * image and header, bindListeners wires the Next button, and setupLayout applies the theme
 * colours. Next moves the hosting LinkDeviceAddActivity to its LINK_BLE_WPS step, but only once
 * fine location permission is granted. Back either returns to the device search step or closes the
 * activity, depending on a static flag on that activity.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link.views;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.ThemeColors;

public class FragBLELink2P4G extends FragBLEBase{

	private View rootView = null;
	private Button btnNext = null;
	ImageView vimg;
	TextView vtxt1, vtxt2;
	Resources res = WAApplication.instance.getResources();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated only the first time, and later calls reuse the cached view.
		// initViews and the steps after it still run on every call, so the views and listeners are
		// looked up and bound again. The null parent means no layout params come from the
		// container.
		if (rootView == null)
			rootView = inflater.inflate(R.layout.frag_ble_link_24g, null);

		initViews();
		bindListeners();
		setupLayout();

		return rootView;
	}


	public void initViews() {
		btnNext = (Button) rootView.findViewById(R.id.vnext);
		vtxt1 = (TextView) rootView.findViewById(R.id.vtxt1);
		String str = SkinStrings.getString("adddevice_Make_sure_your_phone_is_connected_to_2_4G_Wi_Fi__not_5G_");
		vtxt1.setText(str);
		vtxt2 = (TextView) rootView.findViewById(R.id.vtxt2);
		str = SkinStrings.getString("adddevice_Not_sure_what_you_re_currently_using__Refer_to_your_router_s_user_guide_for_more_info_");
		vtxt2.setText(str);
		vimg = (ImageView) rootView.findViewById(R.id.vimg);
		str = SkinStrings.getString("adddevice_Next");
		btnNext.setText(str);

		Drawable drawable = SkinStrings.getDrawable(WAApplication.instance,0,"deviceaddflow_001");
		// The skin may supply no image for this key. In that case the ImageView keeps whatever
		// background the layout gives it.
		if (drawable != null) {
			vimg.setBackgroundDrawable(drawable);
		}

		str = SkinStrings.getString("adddevice_Add_Device").toUpperCase();
		setHeaderTitle(rootView, str);
		showExitButton(rootView, false);
		showBackButton(rootView, true);
		showHeader(rootView, true);
		bindHeaderEvents(rootView);
	}

	public void bindListeners() {
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the permission this only shows a toast and does not request it, so the
				// user stays on this step until the permission is granted some other way.
				if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					WAApplication.instance.showToast(getActivity(),true, SkinStrings.getString("Please open location permissions"));
				}else {
					((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_BLE_WPS);
				}
			}
		});
	}

	public void setupLayout() {
		applyTheme();
	}


	public void applyTheme() {

		applyHeaderSkin(rootView);
		Drawable drawable = res.getDrawable(R.drawable.btn_background);
		Drawable background = SkinStrings.wrapDrawable(drawable);
		ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
		// If no colour state list can be built, the wrapped drawable is used untinted.
		if (csl != null) {
			background = SkinStrings.tintDrawable(background, csl);
		}
		// The background and text colour are applied only when the raw drawable resolved, so a
		// missing resource leaves the button's layout styling in place.
		if (drawable != null && btnNext != null) {
			btnNext.setBackground(background);
			btnNext.setTextColor(ThemeColors.colorSurface);
		}
		if (vtxt1 != null) {
			vtxt1.setTextColor(ThemeColors.colorBorder);
		}
	}

	@Override
	public void onBack() {
		super.onBack();
		// The static flag decides whether this step was reached from the device search. If it was,
		// back returns there; otherwise the whole add-device activity closes.
		if(LinkDeviceAddActivity.fromLinkLoader) {
			((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
		}else
			getActivity().finish();
	}


}
