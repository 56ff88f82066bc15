/*
 * Lets the user pick a preset name or type a new one for the selected device, sends the rename to
 * the device, and then closes the screen, sometimes after voice-service or IoT account checks.
 * onCreate reads the device and launch extras, then builds the list: a custom-name entry, the
 * current name, and the translated presets. The save button goes through onSaveClicked and
 * saveName, which calls sendRename to rename the device directly or sendSlaveRename to rename it
 * through its group master. Both retry on error and share one counter. Every way out, including
 * success, timeout, Alexa or IoT callbacks and cancel, meets in finishEditing, whose submitted
 * flag lets only the first caller act. When a non-blank fromWPS extra is set, that path runs
 * completeServiceLinking, which reports which service applies through result code 2 before
 * finishWithResult.
 */
package com.galsaza.view.pagesdevcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceAction;
import com.galsaza.action.DeviceCache;
import com.galsaza.action.background.BackgroundStyler;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.adapter.NameListAdapter;
import com.galsaza.amazon.account.AmazonAccountCallback;
import com.galsaza.amazon.account.AmazonAccountManager;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.ActivityUtils;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.NameValidator;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.dlg.DialogBuilder;
import com.galsaza.view.dlg.InputDialog;
import com.galsaza.view.dlg.MessageDialogManager;
import com.galsaza.view.dlg.dlg_options.SettingOptionEventMessageItem;
import com.galsaza.view.dlg.msgdlg.MessageDlgItem;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.IOTRegistDeviceParam;
import com.galsaza.view.iotaccountcontrol.autoenable.AutoEnableManager;
import com.galsaza.view.iotaccountcontrol.registration.DeviceRegistrar;
import com.galsaza.view.pagesmsccontent.baiduvoice.api.DuerosAccountApi;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosLoginInfo;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;

public class AliasSettingActivity extends Activity {
	TextView titleView = null;

	RelativeLayout contentLayout;
	View headerView;
	Button backButton;
	ImageView cancelButton;
	TextView moreButton;
	ListView deviceList;
	NameListAdapter adapter;
	InputDialog nameDialog;
	/**
	 * Preset name keys from the skin strings; each is translated before it is shown or compared,
	 * so the list matches the current language.
	 */
	String[] presetNames;
	private Resources resources = null;

	/**
	 * Static copy of WAApplication.instance.selectedDevice, refreshed in onCreate and onResume;
	 * the Alexa and IoT callbacks read it instead of the device passed to sendRename.
	 */
	public static DeviceItem currentDevice;

	private Handler handler = new Handler();
	DeviceCache deviceCache = new DeviceCache();

	DialogBuilder dialog;
	/**
	 * A non-blank value marks the setup flow started with the fromWPS extra: back and cancel are
	 * hidden, the back key is swallowed, and finishing runs service linking.
	 */
	public String wpsSource = "";

	/**
	 * Shared by sendRename and sendSlaveRename and never reset, so all failed attempts in this
	 * screen count toward one limit.
	 */
	private int retryCount = 0;
	/**
	 * Attempts stop once retryCount exceeds this, so a rename is tried at most four times:
	 * retryCount values 0, 1, 2 and 3.
	 */
	private final int maxRetries = 3;
	private boolean nameChanged = false;
	/**
	 * Set only when the launch intent has fromOption and no fromWPS; it changes the save button
	 * label from Next to Done.
	 */
	private boolean fromOption = false;
	/**
	 * Name before any rename, captured in onCreate and passed to DeviceRegistrar when the IoT
	 * record is updated after auto-enable.
	 */
	String oldDeviceName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initNameDialog, because the dialog buttons read the resources
		// field it sets and applyTheme styles views it finds. wpsSource and fromOption must be
		// read before both.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_device_rename);

		currentDevice = WAApplication.instance.selectedDevice;
		if (currentDevice != null) {
			oldDeviceName = currentDevice.Name;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// fromWPS takes priority; if it is present, fromOption is ignored even when both
			// extras are set.
			if (intent.hasExtra("fromWPS")) {
				wpsSource = intent.getStringExtra("fromWPS");
			}else if(intent.hasExtra("fromOption")){
				fromOption = true;
			}
		}
		initViews();
		bindListeners();
		initNameDialog();

		AppManager.getInstance().registerActivity(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another screen may have changed the selected device while this one was paused, so the
		// static copy is reloaded.
		currentDevice = WAApplication.instance.selectedDevice;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLogger.log("MUZO-UI", "Alias Setting on destroy");
		// Cancelling the 15-second rename timer keeps its onFinish from calling finishEditing on a
		// destroyed activity.
		if (setNameTimer != null) {
			setNameTimer.cancel();
			setNameTimer = null;
		}
		presetNames = null;
		adapter = null;
		if (nameDialog != null) {
			nameDialog.dismiss();
			nameDialog = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (deviceCache != null) {
			deviceCache = null;
		}

	}

	/**
	 * Latches on the first finishEditing call, so later completions such as a late rename
	 * response, the timeout or an Alexa callback do nothing.
	 */
	private boolean submitted = false;

	/**
	 * Ends editing once. Without a device or devStatus it closes directly. In the setup flow it
	 * checks account linking first. Otherwise it closes with no result set.
	 */
	private void finishEditing() {
		if (submitted) {
			return;
		}
		submitted = true;
		// The rename timeout is no longer needed once editing ends, whichever path got here.
		if (setNameTimer != null) {
			setNameTimer.cancel();
			setNameTimer = null;
		}
		DeviceItem item = currentDevice;
		if (item == null) {
			finishWithResult();
		} else if (item.devStatus == null) {
			finishWithResult();
		} else {
			if (wpsSource != null && !wpsSource.trim().equals("")) {
				completeServiceLinking();
			} else {
				finishWithResult();
			}
		}
	}

	/**
	 * Builds the name list. For example, with current name Kitchen and presets translating to
	 * Office, Kitchen and Bedroom, the items become Custom, Kitchen, Bedroom, Office, with only
	 * Kitchen marked selected.
	 */
	public void initViews() {
		resources = WAApplication.instance.getResources();
		contentLayout = (RelativeLayout) findViewById(R.id.vcontent);
		headerView = findViewById(R.id.vheader);
		backButton = (Button) findViewById(R.id.btn_back);
		titleView = (TextView) findViewById(R.id.vtitle);
		titleView.setText(SkinStrings.translate("adddevice_Name_Device"));
		if(AppConfig.translateTitles) {
			String titleText = titleView.getText().toString();
			titleText = SkinStrings.formatTitle(titleText);
			titleView.setText(titleText);
		}
		moreButton = (TextView) findViewById(R.id.vmore);
		cancelButton = (ImageView) findViewById(R.id.valias_editor_cancel);

		deviceList = (ListView) findViewById(R.id.vlist);
		presetNames = SkinStrings.getStringArray("devicemanage_devicerename_list_002");

		// set1 first holds only the current device name, so strings1 below starts with at most
		// that one entry. set2 is never filled, so extraItems stays empty.
		Set<String> set1 = new HashSet<String>(20);
		TreeSet<String> set2 = new TreeSet<String>();

		if (WAApplication.instance.selectedDevice != null) {
			set1.add(WAApplication.instance.selectedDevice.Name);
		}

		Vector<String> strings1 = new Vector<String>(20);
		strings1.addAll(set1);

		if (wpsSource != null && !wpsSource.trim().equals("")) {
			backButton.setVisibility(View.INVISIBLE);
		}

		// A null comparator sorts by natural String order; with one or zero entries this leaves
		// the list unchanged.
		Collections.sort(strings1, null);

		Vector<String> strStandard = new Vector<String>(20);
		// Presets equal to the current name are skipped so that name does not appear twice in the
		// list.
		for (int i = 0; i < presetNames.length; i++) {
			boolean found = false;
			for (String item : set1) {
				if (item.equals(SkinStrings.translate(presetNames[i]))) {
					found = true;
					break;
				}
			}

			if (!found) {
				strStandard.add(SkinStrings.translate(presetNames[i]));
			}
		}
		Collections.sort(strStandard);

		strings1.addAll(strStandard);

		// After this, set1 holds the current name plus every translated preset, and each of them
		// gets a false entry in selectMap below.
		for (int i = 0; i < presetNames.length; i++) {
			set1.add(SkinStrings.translate(presetNames[i]));
		}

		List<String> extraItems = new ArrayList<String>();
		Map<String, Boolean> selectMap = new HashMap<String, Boolean>();
		extraItems.addAll(set2);

		// 名称被赋予状态为false
		for (String str : set1) {
			selectMap.put(str, false);
		}

		adapter = new NameListAdapter(this);
		boolean isRenameMode = wpsSource != null && !wpsSource.trim().equals("");
		adapter.setRenameMode(isRenameMode);

		// 列表首项为用户自定义状态为false
		String cusString = SkinStrings.translate("adddevice_Custom___");
		// Index 0 is always the custom entry; the item click handler opens the input dialog for
		// position 0 instead of selecting it.
		strings1.add(0, cusString);
		selectMap.put(cusString, false);

		// 当前机器名称状态为true
		DeviceItem deviceItem = WAApplication.instance.selectedDevice;
		if (deviceItem != null) {
			// Runs after the false entries, so the current name ends up true even if it also
			// matches a preset.
			selectMap.put(deviceItem.Name, true);
		}

		adapter.setItems(strings1);
		adapter.setSelectionMap(selectMap);
		adapter.setExtraItems(extraItems);
		adapter.setSelectListener(selectListener);
		deviceList.setAdapter(adapter);

		// 当前机器项被中间选中
		if (deviceItem != null && strings1.size() > 20) {
			for (int i = 0; i < strings1.size(); i++) {
				String temp = strings1.get(i);
				if (temp.equals(deviceItem.Name)) {
					if (i > 7) {
						int position = i - 7;
						deviceList.setSelection(position);
					}
					break;
				}
			}
		}

		applyWindowBackground();
		setupDoneButton();
	}

	/**
	 * Set by the list's select listener and by a confirmed custom name; stays null until the user
	 * picks something.
	 */
	private String selectedName = null;

	NameListAdapter.NameSelectListener selectListener = new NameListAdapter.NameSelectListener() {
		@Override
		public void onSelected(int position, String name) {
			selectedName = name;
		}

		@Override
		public void onExists(int position, String name) {
			WAApplication.instance.showToast(AliasSettingActivity.this, true, SkinStrings.translate("adddevice_Name_exists"));
		}
	};

	public void bindListeners() {
		cancelButton.setOnClickListener(cancelClickListener);

		deviceList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position 0 is the custom entry. The isShowing check stops a second tap from
				// resetting text the user is still typing.
				if (position == 0) {
					if (!nameDialog.isShowing()) {
						nameDialog.reset();
						nameDialog.show();
					}
				} else {
					adapter.selectItem(position);
				}
			}
		});

		// Back closes the screen without finishEditing, so no event is posted and no result is
		// set.
		if (backButton != null) {
			backButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		moreButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button stays disabled for two seconds so quick repeated taps cannot start
				// overlapping renames.
				moreButton.setEnabled(false);

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						moreButton.setEnabled(true);
					}
				}, 2000);
				onSaveClicked();
			}
		});
	}

	View.OnClickListener cancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the cancel image triggers finishEditing; other views that share this listener
			// are ignored.
			if (v == cancelButton) {
				finishEditing();
			}
		}
	};

	/**
	 * Twenty-second limit on the account-linking calls started by completeServiceLinking. On
	 * expiry it reports Alexa false with result code 2 and closes.
	 */
	private CountDownTimer userInfoTimer = new CountDownTimer(20000, 1000) {

		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {

			if (AliasSettingActivity.this == null) {
				return;
			}
			AppLogger.log("MUZO-UI", "---AliasSettingActivity getUserInfotimer超时");
			WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
			Intent intent = new Intent();
			setResult(2, intent.putExtra("Alexa", false));
			finishWithResult();

		}
	};

	/**
	 * Fifteen-second limit on a rename to a device without MQTT support. sendRename restarts it on
	 * each attempt, and on expiry editing ends whatever the device replied.
	 */
	private CountDownTimer setNameTimer = new CountDownTimer(15000, 1000) {

		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			AppLogger.log("MUZO-UI", "---AliasSettingActivity setDeviceNameTimer超时");
			WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
			finishEditing();
		}
	};

	/**
	 * A null selectedName falls through isNameTaken, which returns false, to saveName, which then
	 * just ends editing.
	 */
	private void onSaveClicked() {
		DeviceItem item = currentDevice;
		if (item == null) {
			finishWithResult();
			return;
		}

		// Keeping the current name is checked before isNameTaken, because the device's own entry
		// in the device lists would otherwise report its name as taken.
		if (!StringUtils.isBlank(selectedName) && selectedName.equals(item.Name)) {
			finishEditing();
			return;
		}

		if (isNameTaken(selectedName)) {
			WAApplication.instance.showToast(this, true, SkinStrings.translate("adddevice_Name_exists"));
		} else {
			saveName(selectedName);
		}
	}

	public void initNameDialog() {
		nameDialog = new InputDialog(this, R.style.CustomDialog);
		nameDialog.setTitle(SkinStrings.translate("adddevice_Please_enter_name"));
		nameDialog.setCancelable(false);
		nameDialog.setCancelButton(SkinStrings.translate("devicelist_Cancel"), resources.getColor(R.color.color_44a1dc));
		nameDialog.setConfirmButton(SkinStrings.translate("devicelist_Confirm"), resources.getColor(R.color.color_44a1dc));
		nameDialog.setInputDialogListener(new InputDialog.InputDialogListener() {

			@Override
			public void onConfirm(String text) {
				// Checks run in order: blank, duplicate of a listed or online name, invalid
				// characters. The first failure shows a toast and leaves the dialog input for
				// another try.
				if (StringUtils.isBlank(text)) {
					WAApplication.instance.showToast(AliasSettingActivity.this, true,
							SkinStrings.translate("adddevice_The_name_of_device_is_empty_"));
					return;
				}

				if (adapter.getItems().contains(text) || isNameTaken(text)) {
					WAApplication.instance.showToast(AliasSettingActivity.this, true, SkinStrings.translate("adddevice_Name_exists"));
					return;
				} else if (NameValidator.hasInvalidChars(text)) {
					String message = SkinStrings.translate("adddevice_Only_numbers__letters_and_underscore_are_allowed");
					WAApplication.instance.showToast(AliasSettingActivity.this, true, message);
					return;
				} else if (text.trim().length() > 0) {
					// Index 0 is the custom entry and is not deselected. Every other item is set
					// to false so the new name is the only one selected.
					for (int i = 1; i < adapter.getItems().size(); i++) {
						adapter.getSelectionMap().put(adapter.getItems().get(i), false);
					}
					// Inserted at index 1, just below the custom entry. Calling onSelected with
					// position -1 makes the typed name the one saved.
					adapter.getItems().add(1, text);
					adapter.getSelectionMap().put(text, true);
					adapter.notifyDataSetChanged();
					deviceList.setSelection(0);
					if (selectListener != null) {
						selectListener.onSelected(-1, text);
					}
				}

			}

			@Override
			public void onCancel() {

			}
		});

		// Theme and styles are applied here, after initViews, because applyTheme and applyStyles
		// use views and wpsSource set earlier.
		ViewUtils.applyTheme((ViewGroup) getWindow().getDecorView());
		ActivityUtils.initActivity(this);
		applyStyles();
	}

	private void applyTheme() {
		if (headerView != null) {
			// The setup flow uses the dark header colour and leaves the content background alone.
			if (wpsSource != null && !wpsSource.trim().equals("")) {
				headerView.setBackgroundColor(ThemeColors.colorDark);
			} else {
				headerView.setBackgroundColor(ThemeColors.colorBackdrop);
			}
		}
		if (titleView != null) {
			titleView.setTextColor(ThemeColors.colorTitle);
		}
		if (contentLayout != null) {
			if (wpsSource != null && !wpsSource.trim().equals("")) {
			} else {
				// With window backgrounds enabled, either a solid colour or the launch image fills
				// the window, and the subtitle colour is used if the drawable is null. Otherwise
				// only the content layout is coloured.
				if (AppConfig.windowBackgroundEnabled) {
					Drawable bg = null;
					if(AppConfig.useSolidBackground){
						bg = new ColorDrawable(ThemeColors.colorContentBg);
					} else {
						bg = WAApplication.appResources.getDrawable(R.drawable.launchflow_launchimage_001_an);
					}
					if(bg != null){
						getWindow().setBackgroundDrawable(bg);
					} else {
						getWindow().setBackgroundDrawable(new ColorDrawable(ThemeColors.colorSubtitle));
					}
				} else {
					contentLayout.setBackgroundColor(ThemeColors.colorSubtitle);
				}
			}

		}

		Drawable src = WAApplication.instance.getResources().getDrawable(R.drawable.global_deviceaddflow_back_default);
		// The back arrow drawable is tinted with the indicator and track colours and used as the
		// cancel image.
		Drawable def = SkinStrings.tintDrawable(src, SkinStrings.createColorFilter(ThemeColors.colorIndicator, ThemeColors.colorTrack));

		if (def != null && cancelButton != null) {
			cancelButton.setBackground(def);
		}

		// In compact header mode the title is left-aligned between the back and save buttons
		// instead of keeping the layout position.
		if (AppConfig.useCompactHeader) {
			if (backButton != null) {
				backButton.setMinWidth(WAApplication.appResources.getDimensionPixelSize(R.dimen.width_20));
				backButton.setMinimumWidth(WAApplication.appResources.getDimensionPixelSize(R.dimen.width_20));
			}
			if (titleView != null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				layoutParams.leftMargin = WAApplication.appResources.getDimensionPixelSize(R.dimen.width_10);
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.btn_back);
				layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.vmore);
				titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				titleView.setLayoutParams(layoutParams);
			}
		}
	}

	private void applyFont(){
		if (AppConfig.useCustomFont) {
			FontManager mgr = FontManager.getInstance();
			FontConfig fontConfig = FontConfig.getInstance();
			mgr.applyFont(titleView, fontConfig.getFontName());
		}
	}

	private void applyStyles() {
		applyFont();
		applyTheme();
		// Hiding cancel, along with the back button in initViews, leaves the save button as the
		// only way forward in the setup flow.
		if (wpsSource != null && !wpsSource.trim().equals("")) {
			cancelButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Upnp devices are matched case-sensitively and slave devices ignoring case; empty names are
	 * skipped. An item that throws, for example because its Name is null, is caught and skipped,
	 * so the scan carries on.
	 */
	public boolean isNameTaken(String name) {
		boolean isTaken = false;

		if (name == null) {
			isTaken = false;
			return isTaken;
		} else {
			isTaken = false;

			UpnpDeviceManager manager = UpnpDeviceManager.getInstance();
			List<DeviceItem> deviceList = manager.getDeviceList();
			SlaveDeviceManager sm = SlaveDeviceManager.getInstance();
			// The slave collection is copied to an array so the loop iterates over a fixed
			// snapshot.
			DeviceItem[] slaveList = sm.getAllDevices().toArray(new DeviceItem[0]);

			for (int i = 0; i < deviceList.size(); i++) {
				try {
					DeviceItem item = deviceList.get(i);
					if (item != null) {
						if (item.Name.length() > 0 && name.equals(item.Name)) {
							return true;
						}
					}
				} catch (Exception e) {
				}
			}

			for (int i = 0; i < slaveList.length; i++) {
				try {
					DeviceItem item = slaveList[i];
					if (item != null) {
						if (item.Name.length() > 0 && name.equalsIgnoreCase(item.Name)) {
							return true;
						}
					}
				} catch (Exception e) {
				}
			}
			return isTaken;
		}
	}

	/**
	 * Uses WAApplication.instance.selectedDevice rather than currentDevice. A blank name ends
	 * editing without contacting the device.
	 */
	private void saveName(String name) {
		if (name == null || name.length() == 0) {
			finishEditing();
			return;
		}

		DeviceItem item = WAApplication.instance.selectedDevice;
		if (item == null) {
			return;
		}
		WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.translate("devicelist_Please_wait"));
		// The pendSlave role picks the route. A slave goes through its master, found by the uuid
		// in Router, while networkAvailable is true; when the flag is false it is renamed
		// directly. A master is renamed directly, and any other value just ends editing.
		if (item.pendSlave.equals("slave")) {
			if (!WAApplication.instance.networkAvailable) {
				sendRename(item, name);
			} else {
				DeviceItem groupMaster = null;
				if (SlaveDeviceManager.getInstance().getDeviceByUuid(item.uuid) != null) {
					UpnpDeviceManager manager = UpnpDeviceManager.getInstance();
					groupMaster = manager.findDeviceByUuid(item.Router);

					if (groupMaster != null) {
						sendSlaveRename(groupMaster, item, name);
					}
				}
				// Covers both an unknown slave uuid and a missing master; the loading dialog is
				// hidden here because no request was sent.
				if (groupMaster == null) {
					WAApplication.instance.toggleLoadingDialog(this, false, null);
					finishEditing();
				}
			}
		} else if (item.pendSlave.equals("master")) {
			sendRename(item, name);
		} else {
			WAApplication.instance.toggleLoadingDialog(this, false, null);
			finishEditing();
		}
	}

    /**
     * With auto-enable, an auth code is requested and registerIotDevice finishes the job.
     * Otherwise the user chooses between logging in again to bind and updating the existing IoT
     * record.
     */
    private void promptIotRebind(final DeviceItem device) {
		if (AppConfig.autoEnableIot) {
			WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.translate("devicelist_Please_wait"));
			AutoEnableManager.INSTANCE.requestAuthCode(currentDevice, this::registerIotDevice);
		} else {
			DialogBuilder dialog = new DialogBuilder(this);
			dialog.reset();
			dialog.setMessage(SkinStrings.translate("Need to re-Binding Device after renaming"));
			dialog.setButtons(SkinStrings.translate("Binding Device"), SkinStrings.translate("Cancel"));
			dialog.setCallback(new DialogBuilder.DialogCallback() {
				@Override
				public void onConfirm(Dialog dialog) {
					dialog.dismiss();
					// Editing ends before the login screen starts, so with no setup flow the
					// rename screen closes as the login screen opens.
					finishEditing();
					Intent intent = new Intent(AliasSettingActivity.this, AccountLoginActivity.class);
					intent.putExtra("IOT_CURRENT_DEVICE", device);
					intent.putExtra("FRAGMENT_TAG", "to add device for IOT");
					startActivity(intent);
				}

				@Override
				public void onCancel(Dialog dialog) {
					dialog.dismiss();
					IOTRegistDeviceParam param = new IOTRegistDeviceParam();
					param.deviceItem = currentDevice;
					param.bShowDlg = true;
					param.cxt = AliasSettingActivity.this;
					DeviceRegistrar.updateDevice(
							param, true,
							new DeviceRegistrar.RegisterCallback() {
								@Override
								public void onSuccess() {
									showAlexaDiscoverDialog();
								}

								@Override
								public void onFailure() {
									finishEditing();
								}
							});
				}
			});
			dialog.show();
		}
    }


	/**
	 * Returns Unit because it is passed as a Kotlin function reference. On failure it only hides
	 * the loading dialog; on success it updates the IoT record, reports a discovery event, and
	 * ends editing whether the report succeeds or fails.
	 */
	private Unit registerIotDevice(Boolean success) {
		if (!success) {
			WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
			return null;
		}

		IOTRegistDeviceParam p = new IOTRegistDeviceParam();
		p.deviceItem = currentDevice;
		p.bShowDlg = false;
		p.cxt = AliasSettingActivity.this;
		// The old name goes with the update, unlike the manual cancel path in promptIotRebind,
		// which leaves it unset.
		p.oldDeviceName = oldDeviceName;

		DeviceRegistrar.updateDevice(
				p, true,
				new DeviceRegistrar.RegisterCallback() {
					@Override
					public void onSuccess() {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
			
						// report event for discover again
						IotAccountService.Companion.getInstance().reportEvent(
								IOTLocalPreference.Companion.getAccessToken(),
								new ApiCallbacks.ApiCallback() {
									@Override
									public void onSuccess(Object data) {
										HttpResponse result = (HttpResponse) data;
										finishEditing();
										AppLogger.log("IOT_SERVICE", " iotDiscoverReoprtEvent, result: " + result.message);
									}

									@Override
									public void onError(Exception error) {
										finishEditing();
									}
								});
					}
			
					@Override
					public void onFailure() {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
						finishEditing();
					}
				});
		return null;
	}

	/**
	 * Shown after a manual IoT update succeeds; dismissing it is what ends editing on that path.
	 */
	private void showAlexaDiscoverDialog() {
		MessageDlgItem itemObj = new MessageDlgItem();
		itemObj.activity = this;
		itemObj.title = SkinStrings.translate("");
		itemObj.message = SkinStrings.translate("Now_please_tell_Alexa_to_discover_this_device");
		itemObj.btnConfimText = SkinStrings.translate("OK");
		itemObj.btnConfimColor = ThemeColors.colorPrimary;
		MessageDialogManager.showSingleButton(
				itemObj,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						MessageDialogManager.dismissDialog();
						finishEditing();
					}
				});
	}

	/**
	 * Sends the rename, retrying on each error until retryCount exceeds maxRetries. The local name
	 * and the Alexa check run right after dispatch, so they do not wait for the device's reply.
	 */
	private void sendRename(final DeviceItem device, final String name) {
		if (retryCount > maxRetries) {
			WAApplication.instance.toggleLoadingDialog(this, false, null);
			finishEditing();
			return;

		} else {
			// The timeout runs only for devices without mqtt_support of 1. cancel before start
			// makes each retry restart the full 15 seconds.
			if ((device.devStatus == null || !TextUtils.equals(device.devStatus.mqtt_support, "1")) && setNameTimer != null) {
				setNameTimer.cancel();
				setNameTimer.start();
			}

			ResultCallback callback = new ResultCallback() {
				@Override
				public void onSuccess(Object data) {
					AppLogger.log("MUZO-UI", "set name success.");
					// A late reply after the screen started finishing only hides the loading
					// dialog, because editing has already ended.
					if (AliasSettingActivity.this.isFinishing()) {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
						return;
					}
					if (data != null && data instanceof HttpResponse) {
						HttpResponse respInfo = (HttpResponse)data;
						// The reply message is lowercased before comparison, so any capitalisation
						// of operation not allowed stops here with a toast and leaves editing
						// open.
						if (TextUtils.equals(respInfo.message.toLowerCase(), "operation not allowed")) {
							WAApplication.instance.showToast(AliasSettingActivity.this, true, "Operation not allowed");
							WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
							return;
						}
					}
					updateLocalName(name, device);
					WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
					finishEditing();
				}

				@Override
				public void onError(Exception error) {
					AppLogger.log("MUZO-UI", "set name failed:" + error.getLocalizedMessage());
					// No retry once the activity is finishing; otherwise the failed count rises
					// and the same name is sent again.
					if (AliasSettingActivity.this.isFinishing()) {
						return;
					}
					retryCount++;
					sendRename(device, name);
				}
			};

			AppLogger.log("MUZO-UI", "set name to: " + name);
			DeviceAction.renameDevice(device, name, callback);

			// The device object and cache take the new name now, so checkAlexaProfile and later
			// screens see it even before the device answers.
			updateLocalName(name, device);
			// This check runs on every attempt, including retries, so an Alexa device can trigger
			// it more than once.
			if (device != null && device.devStatus != null && device.devStatus.isSupportAmazonAlexa()) {
				checkAlexaProfile();
			}
		}
	}

	/**
	 * 获取亚马逊帐号profile
	 */
	private void checkAlexaProfile() {
		// Only the linked case moves on. Not linked, profile loaded and error only hide the
		// loading dialog, leaving the rename reply or the timer to end editing.
		AmazonAccountManager.linkAccount(
				currentDevice,
				new AmazonAccountCallback() {
					@Override
					public void onNotLinked() {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
					}

					@Override
					public void onProfileLoaded(AlexaProfileInfo profile) {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
					}

					@Override
					public void onLinked() {
						// An IoT rebind is offered only for MQTT devices when IoT is enabled.
						// Without auto-enable it also needs a stored access token; otherwise
						// editing just ends.
						if (AppConfig.iotEnabled && TextUtils.equals(currentDevice.devStatus.mqtt_support, "1")) {
							AppLogger.log("MUZO-UI", "device mqtt_support: " + currentDevice.devStatus.mqtt_support);
							WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
							if (AppConfig.autoEnableIot) {
								promptIotRebind(currentDevice);
							} else {
								if (!StringUtils.isBlank(IOTLocalPreference.Companion.getAccessToken())) {
									promptIotRebind(currentDevice);
								} else {
									finishEditing();
								}
							}

						} else {
							finishEditing();
						}
					}

					@Override
					public void onError(Exception error) {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
					}
				});
	}

	/**
	 * Renames a slave by sending the request to its group master, with no timeout timer. Errors
	 * share retryCount with sendRename, so earlier direct failures reduce the retries left here.
	 */
	private void sendSlaveRename(final DeviceItem groupMaster, final DeviceItem device, final String name) {
		if (retryCount > maxRetries) {
			WAApplication.instance.toggleLoadingDialog(this, false, null);
			finishEditing();
			return;
		} else {
			ResultCallback callback = new ResultCallback() {
				@Override
				public void onSuccess(Object data) {
					WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
					if (data != null && data instanceof HttpResponse) {
						HttpResponse respInfo = (HttpResponse)data;
						if (TextUtils.equals(respInfo.message.toLowerCase(), "operation not allowed")) {
							WAApplication.instance.showToast(AliasSettingActivity.this, true, "Operation not allowed");
							return;
						}
					}
					// On this path the local rename happens before editing ends.
					updateLocalName(name, device);
					finishEditing();
				}

				@Override
				public void onError(Exception error) {
					// The loading dialog is hidden before the retry, so later attempts run without
					// it.
					WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
					retryCount++;
					sendSlaveRename(groupMaster, device, name);
				}
			};
			DeviceAction.renameSlaveDevice(groupMaster, device, name, callback);
		}

	}

	/**
	 * An empty name is ignored, and a null name would throw, so callers must pass a non-null name;
	 * saveName checks that first. Each group member's RouterAlias is set to the new name.
	 */
	private void updateLocalName(String name, DeviceItem device) {
		if (!name.equals("")) {
			if (device != null) {
				device.Name = name;
				deviceCache.saveDevice(device.uuid, device);
				SlaveDeviceManager sm = SlaveDeviceManager.getInstance();
				// The group members are found by the selected device's uuid, which a rename keeps.
				List<DeviceItem> slaveList = sm.getGroupDevices(WAApplication.instance.selectedDevice.uuid);

				for (int i = 0; i < slaveList.size(); i++) {
					DeviceItem element = slaveList.get(i);
					element.RouterAlias = name;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true in the setup flow swallows the back key so the screen cannot be left.
			// Otherwise finish is called and false is returned.
			if (wpsSource != null && !wpsSource.trim().equals("")) {
				return true;
			} else {
				finish();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void applyWindowBackground(){
		// Runs at the end of initViews, before applyTheme, which may then set its own window
		// background.
		BackgroundStyler.applyBackground(getWindow().getDecorView(), R.color.content_bg, 0);
	}

	private void setupDoneButton(){
		moreButton.setTextSize(16f);
		// Both branches style the button the same way; only the label differs, Done when opened
		// from options and Next otherwise.
		if(fromOption){
			moreButton.setText(SkinStrings.translate("devicelist_Done"));
			moreButton.setTextColor(ThemeColors.colorTitle);
			moreButton.setScaleX(1.0f);
			moreButton.setBackgroundDrawable(null);
			moreButton.setPadding(20, 0, 20, 0);
		}else{
			moreButton.setText(SkinStrings.formatTitle(SkinStrings.translate("adddevice_NEXT")));
			moreButton.setTextColor(ThemeColors.colorTitle);
			moreButton.setScaleX(1.0f);
			moreButton.setBackgroundDrawable(null);
			moreButton.setPadding(20, 0, 20, 0);
		}
	}

	/**
	 * The checks run in order, Alexa, DuerOS, TVS, IoT, none, and the first that matches wins; a
	 * device with Alexa support and a dueros_ver takes the Alexa path. Only the Alexa and DuerOS
	 * branches wait for a callback, so only they start the 20-second timer.
	 */
	private void completeServiceLinking() {
		DeviceItem item = WAApplication.instance.selectedDevice;
		if (item == null) {
			finishWithResult();
			return;
		} else {
			WAApplication.instance.toggleLoadingDialog(this, true, null);
			boolean isUserInfoTimerStart = true;
			if (item.devStatus.isSupportAmazonAlexa()) {
				linkAlexaAccount(item);
			} else if (AppConfig.duerosEnabled && !StringUtils.isBlank(item.devStatus.dueros_ver)) {
				linkDuerosAccount(item);
			} else if(AppConfig.tvsEnabled && !StringUtils.isBlank(item.devStatus.tvs_ver)){
				WAApplication.instance.toggleLoadingDialog(this, false, null);
				Intent intent = new Intent();
				setResult(2, intent.putExtra("tvs", true));
				finishWithResult();
				isUserInfoTimerStart = false;
			} else if (AppConfig.iotEnabled && TextUtils.equals(item.devStatus.mqtt_support, "1")) {
				WAApplication.instance.toggleLoadingDialog(this, false, null);
				Intent intent = new Intent();
				setResult(2, intent.putExtra("iot", true));
				finishWithResult();
				isUserInfoTimerStart = false;
			} else {
				WAApplication.instance.toggleLoadingDialog(this, false, null);
				finishWithResult();
				isUserInfoTimerStart = false;
			}

			if (isUserInfoTimerStart && userInfoTimer != null) {
				userInfoTimer.start();
			}
		}
	}

	private void linkDuerosAccount(DeviceItem item) {
		DuerosAccountApi.getLoginInfo(
				item,
				"ALEXA",
				new DuerosAccountApi.DuerosLoginCallback() {
				
					@Override
					public void onSuccess(DuerosLoginInfo profile) {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
					
						// A message other than login or not login sets no result, but the screen
						// still closes.
						if (profile.msg.equals("login")) {
							Intent intent = new Intent();
							setResult(2, intent.putExtra("DUEROS", true));
						} else if (profile.msg.equals("not login")) {
							Intent intent = new Intent();
							setResult(2, intent.putExtra("DUEROS", false));
						}
						finishWithResult();
					}
				
					@Override
					public void onFailure(int code, Exception ex) {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
						WAApplication.instance.showToast(
								AliasSettingActivity.this,
								true,
								SkinStrings.translate("adddevice_Fail"));
						finishWithResult();
					}
				});
	}

	private void linkAlexaAccount(DeviceItem item) {
		AmazonAccountManager.linkAccount(item,
				new AmazonAccountCallback() {
					@Override
					public void onNotLinked() {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
						Intent intent = new Intent();
						setResult(2, intent.putExtra("Alexa", false));
						finishWithResult();
					}

					@Override
					public void onProfileLoaded(AlexaProfileInfo profile) {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
						Intent intent = new Intent();
						setResult(2, intent.putExtra("Alexa", false));
						// Both extras go on the same intent, so the second setResult passes Alexa
						// false together with the loaded profile.
						setResult(2, intent.putExtra("AlexaSplash", profile));
						finishWithResult();
					}

					@Override
					public void onLinked() {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
						Intent intent = new Intent();
						setResult(2, intent.putExtra("Alexa", true));
						finishWithResult();
					}

					@Override
					public void onError(Exception error) {
						WAApplication.instance.toggleLoadingDialog(AliasSettingActivity.this, false, null);
						Intent intent = new Intent();
						setResult(2, intent.putExtra("Alexa", false));
						finishWithResult();
					}
				});
	}

	/**
	 * This cancels the linking timer, posts a settings event and closes the screen through
	 * AppManager.
	 */
	private void finishWithResult() {
		// Cancelling the timer keeps its onFinish from firing after a linking callback and calling
		// this method again with Alexa set to false.
		if (null != userInfoTimer) {
			userInfoTimer.cancel();
		}
		SettingOptionEventMessageItem itemObj = new SettingOptionEventMessageItem();
		EventBus.getDefault().post(itemObj);
		AppManager.getInstance().unregisterActivity(this);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
