/*
 * Shows the chosen network's name, pre-fills its saved password for secured networks, and on
 * Continue hands the setup over to the connecting step. onCreateView runs initViews, setListeners
 * and applyViewStyles in that order; the later two read the view fields that initViews sets.
 * initViews also creates passwordStore before restorePassword reads it. Continue first checks that
 * the phone is still joined to LinkDeviceAddActivity.linkedSsid, then stores the password and
 * calls proceedWithAccessPoint, which repeats the length rule before showStep. A second button
 * sends the activity back to the access-point list step.
 */
package com.galsaza.view.pagesmsccontent.easylink.directez3;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.database.WifiPasswordStore;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AccessPoint;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.SsidUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

import config.ThemeColors;

/**
 * Setup step that shows the network held in LinkDeviceAddActivity.selectedProduct, takes its
 * password and moves the activity on with showStep. Its state comes from static fields of
 * LinkDeviceAddActivity.
 */
public class FragDirectEZ3IntentWiFiPassword extends FragDirectLinkBase {
	/**
	 * Created in initViews; restorePassword, onContinueClicked and proceedWithAccessPoint read it
	 * and need it to be non-null.
	 */
	private WifiPasswordStore passwordStore;
	/**
	 * Kept across onCreateView calls so the layout is inflated only once; later calls look up,
	 * rebind and restyle the same views.
	 */
	View rootView;
	TextView wifiNameText;
	Button continueButton;
	Button chooseWifiButton;
	EditText passwordEdit;
	ToggleButton passwordToggle;
	RelativeLayout wifiNameLayout;
	RelativeLayout wifiPwdLayout;
	TextView labelText;
	View line1View, line2View;
	/**
	 * Set in proceedWithAccessPoint from WAApplication.instance.selectedDevice.uuid, so
	 * selectedDevice must be non-null by then.
	 */
	String deviceUuid = "";
	/**
	 * Holds the text last read from passwordEdit in proceedWithAccessPoint for a secured network.
	 */
	String password = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Passing a null parent means no layout params from container are applied to the inflated
		// root.
		if (rootView == null)
			rootView = inflater.inflate(R.layout.frag_directez3_intent_wifi_password, null);
		// Order matters: setListeners and applyViewStyles dereference fields that initViews
		// assigns.
		initViews();
		setListeners();
		applyViewStyles();
		initHeaderView(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void initViews() {
		line1View = rootView.findViewById(R.id.vline1);
		line2View = rootView.findViewById(R.id.vline2);
		labelText = (TextView) rootView.findViewById(R.id.tv_label1);
		wifiNameText = (TextView) rootView.findViewById(R.id.tv_wifi_name);
		chooseWifiButton = (Button) rootView.findViewById(R.id.btn_choose_wifi);
		passwordEdit = (EditText) rootView.findViewById(R.id.edit_password);
		passwordToggle = (ToggleButton) rootView.findViewById(R.id.toggle_btn_password);
		wifiNameLayout = (RelativeLayout) rootView.findViewById(R.id.wifi_name_layout);
		wifiPwdLayout = (RelativeLayout) rootView.findViewById(R.id.wifi_pwd_layout);
		continueButton = (Button) rootView.findViewById(R.id.btn_continue);
		setLeftButtonVisible(rootView, false);
		setRightButtonVisible(rootView, false);
		setTitleText(rootView, SkinStrings.getString("adddevice_Speaker_network").toUpperCase());
		continueButton.setText(SkinStrings.getString("adddevice_Continue"));
		passwordEdit.setHint(SkinStrings.getString("adddevice_Please_enter_Wi_Fi_password"));
		labelText.setText(SkinStrings.getString("adddevice_Please_enter_a_password_for_this_network"));
		chooseWifiButton.setText(SkinStrings.getString("adddevice_Use_Another_Network"));

		// With no selected product the name stays empty, so the label shows blank instead of
		// failing.
		String ssidString = "";
		if (LinkDeviceAddActivity.selectedProduct != null)
			ssidString = SsidUtils.decodeSsid(LinkDeviceAddActivity.selectedProduct.ssid);
		wifiNameText.setText(ssidString);

		// The store must exist before restorePassword runs on the next line.
		passwordStore = new WifiPasswordStore(getActivity());
		restorePassword();
	}

	public void setListeners() {
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onContinueClicked();
			}
		});

		chooseWifiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click can arrive after the fragment is detached, when getActivity returns
				// null.
				if (getActivity() == null)
					return;
				((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_CHOOSE_APLIST);
			}
		});

		// findViewById returns null when the layout has no such id, so the toggle is optional.
		if (passwordToggle != null) {
			passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hideKeyboard();
					// Checked shows the characters; unchecked masks them again.
					if (isChecked)
						passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					else
						passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

					passwordEdit.requestFocus();
					// Puts the caret after the last character, for example at index 8 for an
					// 8-character password, so typing continues at the end.
					passwordEdit.setSelection(passwordEdit.getText().toString().length());
				}
			});
		}
	}

	private void onContinueClicked() {
		// WifiInfo.getSSID() wraps UTF-8 names in double quotes. They are stripped so the name can
		// be compared with linkedSsid.
		String ssid = NetworkUtils2.getConnectionInfo().getSSID();
		ssid = WAApplication.stripQuotes(ssid);

		// The phone must still be connected to the device's network
		if (!LinkDeviceAddActivity.linkedSsid.equals(ssid)) {
			// The toast reads the reconnect text, the expected network name, then the continue
			// text.
			String msgInfo = SkinStrings.getString("adddevice_Please_reconnect") + " " + LinkDeviceAddActivity.linkedSsid + " ";
			msgInfo += SkinStrings.getString("adddevice_to_continue_configure_process");
			WAApplication.instance.showToast(getActivity(), true, msgInfo);
			return;
		}

		// With no selected product nothing happens and the user stays on this step.
		if (LinkDeviceAddActivity.selectedProduct != null) {
			Editable e = passwordEdit.getText();
			String pwd = "";
			if (e != null) {
				pwd = e.toString();
			}
			// Passwords are stored only for networks whose encry is not exactly "NONE" and only at
			// 5 characters or more; "abcd" (4) is not saved here.
			if (LinkDeviceAddActivity.selectedProduct != null
					&& !"NONE".equals(LinkDeviceAddActivity.selectedProduct.encry) && pwd.length() >= 5) {
				passwordStore.savePassword(SsidUtils.decodeSsid(LinkDeviceAddActivity.selectedProduct.ssid), pwd);
			}
			// proceedWithAccessPoint reads passwordEdit again and applies its own length check.
			proceedWithAccessPoint(LinkDeviceAddActivity.selectedProduct, getActivity());
		}
	}

	/**
	 * Splits on ap.encry: secured networks need a password of at least 5 characters before the
	 * connecting step; open ones go straight there.
	 */
	private void proceedWithAccessPoint(AccessPoint ap, Activity activity) {
		// Only the exact value "NONE" counts as open; any other value asks for a password.
		// ap.encry must not be null here.
		boolean isSecure = !ap.encry.equals("NONE");
		deviceUuid = WAApplication.instance.selectedDevice.uuid;
		if (isSecure) {
			String ssidKey = SsidUtils.decodeSsid(ap.ssid);
			passwordStore.getPassword(ssidKey);
			Editable e = passwordEdit.getText();
			if (e != null) {
				password = e.toString();
				// A password of 5 or more characters, for example "secret" (6), passes; 1 to 4
				// characters, or an empty field, gives the toast and the step does not change.
				if (password != null && password.length() > 0 && password.length() >= 5) {
					passwordStore.savePassword(ssidKey, password);
					// currentDevice is preferred; selectedDevice is only the fallback, so at least
					// one must be set. Both activity fields are written before showStep.
					if (WAApplication.instance.currentDevice != null)
						((LinkDeviceAddActivity) getActivity()).password = WAApplication.instance.currentDevice.Name;
					else
						((LinkDeviceAddActivity) getActivity()).password = WAApplication.instance.selectedDevice.Name;

					((LinkDeviceAddActivity) getActivity()).ssid = password;
					((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_CONNECTING);
				} else {
					WAApplication.instance.showToast(activity, true, SkinStrings.getString("adddevice_Password_length_needs_to_be_at_least_5_characters"));
				}
			}
		} else {
			// Open network: no password is read or stored, and the same device-name choice is made
			// as in the secured branch.
			if (WAApplication.instance.currentDevice != null)
				((LinkDeviceAddActivity) getActivity()).password = WAApplication.instance.currentDevice.Name;
			else
				((LinkDeviceAddActivity) getActivity()).password = WAApplication.instance.selectedDevice.Name;

			((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_CONNECTING);
		}
	}

	protected void hideKeyboard() {
		// Needs an attached fragment, since getActivity is dereferenced directly.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null & imm.isActive()) {
			imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void applyViewStyles() {
		// The base style runs first, then the theme colors set on top of it.
		applyBaseStyle(rootView);
		applyThemeColors();
	}

	private void applyPasswordToggleIcon() {
		// Passing the same color for both states keeps the eye icon one color whether checked or
		// not.
		Drawable d = SkinStrings.wrapDrawable(SkinStrings.loadDrawable(WAApplication.instance, 0, "select_icon_pwd_shower_ggmm"));
		d = SkinStrings.tintDrawable(d, SkinStrings.createCheckedColorList(ThemeColors.colorMuted, ThemeColors.colorMuted));
		// The drawable may come back null, and then the toggle keeps its layout background.
		if (passwordToggle != null && d != null)
			passwordToggle.setBackground(d);

	}

	private void applyContinueButtonStyle() {
		// The background tint switches between colorActive and colorSelected as the button is
		// pressed.
		ColorStateList textColorlist = SkinStrings.createPressedColorList(ThemeColors.colorActive, ThemeColors.colorSelected);
		Drawable actionDrawable = getResources().getDrawable(R.drawable.btn_background);
		Drawable bg = SkinStrings.wrapDrawable(actionDrawable);

		if (textColorlist != null)
			bg = SkinStrings.tintDrawable(bg, textColorlist);

		if (bg != null) {
			if (continueButton != null) {
				// The bounds use the minimum size of the unwrapped resource drawable, not of the
				// tinted wrapper.
				bg.setBounds(0, 0, actionDrawable.getMinimumWidth(), actionDrawable.getMinimumHeight());
				continueButton.setBackground(bg);
				continueButton.setTextColor(ThemeColors.colorSurface);
			}
		}
	}

	private void applyThemeColors() {
		// Each view is null-checked, because findViewById returns null for ids missing from the
		// layout.
		if (passwordEdit != null) {
			passwordEdit.setTextColor(ThemeColors.colorBorder);
			passwordEdit.setHintTextColor(ThemeColors.colorMuted);
		}

		if (chooseWifiButton != null) {
			chooseWifiButton.setTextColor(ThemeColors.colorHighlight);
		}

		if (line1View != null) {
			line1View.setBackgroundColor(ThemeColors.colorHighlight);
		}

		if (line2View != null) {
			line2View.setBackgroundColor(ThemeColors.colorHighlight);
		}

		applyPasswordToggleIcon();
		applyContinueButtonStyle();

	}

	/**
	 * Fills passwordEdit with the stored password of a secured network, or clears it for an open
	 * one; a missing entry becomes "".
	 */
	private void restorePassword() {
		AccessPoint ap = LinkDeviceAddActivity.selectedProduct;
		if (ap == null)
			return;
		// "NONE".equals accepts a null encry, which counts as secured here.
		boolean isSecure = !"NONE".equals(ap.encry);
		if (isSecure) {
			String ssidKey = SsidUtils.decodeSsid(ap.ssid);
			String password = passwordStore.getPassword(ssidKey);
			if (password == null)
				password = "";
			SkinViews.setText(passwordEdit, password, 0);
		} else {
			SkinViews.setText(passwordEdit, "", 0);
		}
	}

}
