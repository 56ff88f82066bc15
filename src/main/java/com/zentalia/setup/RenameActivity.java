/*
 * Lets the user choose or type a new name for the currently selected device, apply it, and then
 * leave the screen. initViews fills NameListAdapter with a custom-entry row, the current name and
 * preset names, and the adapter remembers which text is selected. The header button disables
 * itself and calls saveName, which either skips renaming or passes the choice to renameDevice.
 * renameDevice picks a direct rename, a rename through the master, or a local-only change based on
 * pendSlave. Renames that go through, and the unchanged case, continue to syncAlexaProfile and
 * finishWithAlexa, where the finishing flag lets the screen close or move to AlexaActivity once.
 */
package com.zentalia.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentalia.alexa.AlexaActivity;
import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceAction;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.amazon.account.AmazonAccountCallback;
import com.galsaza.amazon.account.AmazonAccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.NameValidator;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.InputDialog;
import com.galsaza.view.iotaccountcontrol.IOTRegistDeviceParam;
import com.galsaza.view.iotaccountcontrol.registration.DeviceRegistrar;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备重命名页面
 */
public class RenameActivity extends Activity {

    private TextView titleView;
    private Button moreButton;
    private RelativeLayout headerView;
    private ListView namesList;
    private NameListAdapter nameAdapter;
    /**
     * Set by saveName. It is true only when a name different from device.Name is being applied.
     * syncAlexaProfile reads it to decide whether to show or hide the loading dialog itself, and
     * whether to register with the IoT service after linking.
     */
    private boolean nameChanged = false;
    /**
     * The device name before the rename. It is captured before device.Name is overwritten and sent
     * to IoT registration as oldDeviceName.
     */
    private String oldName = "";
    /**
     * Main-looper handler used to delay finish() after AlexaActivity is started.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    String[] presetNames;
    /**
     * Guard for finishWithAlexa. After the first call, later calls from other callbacks only hide
     * the loading dialog.
     */
    private boolean finishing = false;

    /**
     * Reads the application-wide selected device on every call. It may be null, in which case
     * initViews builds nothing and saveName goes straight to the finishing path.
     */
    private DeviceItem getCurrentDevice() {
        return WAApplication.instance.selectedDevice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);
        initViews();
        initTheme();
    }

    public void initViews() {
        DeviceItem device = getCurrentDevice();
        if (device == null)
            return;
        headerView = (RelativeLayout) findViewById(R.id.vheader);
        titleView = (TextView) findViewById(R.id.tv_title);
        moreButton = (Button) findViewById(R.id.img_more);
        namesList = (ListView) findViewById(R.id.list_names);

        if (titleView != null) {
            titleView.setText(SkinStrings.getString("adddevice_Name_Device"));
            LPFontUtils.getInstance().applyTextStyle(titleView, LPFontUtils.LP_Enum_Text_Type.Text_Title);
        }

        // Row order is fixed: index 0 is the custom-entry row, index 1 the current name, then
        // presets other than the current name. For example, current "Kitchen" with presets
        // ["Kitchen","Bedroom"] gives ["Custom...","Kitchen","Bedroom"].
        if (namesList != null) {
            List<String> list = new ArrayList<>();
            list.add(SkinStrings.getString("adddevice_Custom___"));
            String deviceName = device.getSpeakerName();
            list.add(deviceName);
            presetNames = SkinStrings.getStringArray("devicemanage_devicerename_list_002");
            if (presetNames != null && presetNames.length > 0) {
                for (String name : presetNames) {
                    if (!deviceName.equals(name)) {
                        list.add(name);
                    }
                }
            }
            nameAdapter = new NameListAdapter(list);
            // The current name starts selected, so saving without touching the list takes the
            // unchanged path in saveName.
            nameAdapter.setSelectedName(deviceName);
            namesList.setAdapter(nameAdapter);
            namesList.setOnItemClickListener((parent, view, position, id) -> {
                onNameItemClicked(parent, view, position, id);
            });
        }

        if (moreButton != null) {
            moreButton.setOnClickListener(view -> {
                onMoreClicked(view);
            });
        }
    }

    /**
     * Position 0 opens the custom-name dialog. Any other row's text becomes the selection, and
     * redrawing the list moves the visible radio to that row.
     */
    private void onNameItemClicked(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            showCustomNameDialog();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nameAdapter.setSelectedName((String)nameAdapter.getItem(position));
                    nameAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void onMoreClicked(View view) {
        // The button is disabled to block repeat saves. On this screen it is only re-enabled when
        // the name fails validation or the rename does not go through.
        view.setEnabled(false);
        saveName();
    }

    private void initTheme() {
        applyColors();
    }

    /**
     * With iotEnabled the button shows a "Next" label. Otherwise it shows a tinted arrow whose
     * color state list gives a separate color while the button is disabled during a save.
     */
    private void applyColors() {
        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.colorDark);
        }
        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorLight);
        }
        if (moreButton != null) {
            moreButton.setTextColor(ThemeColors.colorHint);
            if (AppConfig.iotEnabled) {
                moreButton.setBackground(null);
                moreButton.setText(SkinStrings.getString("adddevice_Next"));
            }
            else {
                Drawable img = SkinStrings.tintDrawable(
                        SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_arrow_r)),
                        SkinStrings.colorStateList(ThemeColors.colorHint, ThemeColors.colorDisabled));
                moreButton.setText("");
                if (img != null) {
                    moreButton.setBackground(img);
                }
            }
        }
    }

    /**
     * The cancel button is hidden, and the listener is attached after show().
     */
    private void showCustomNameDialog() {
        final InputDialog dialog = new InputDialog(this, R.style.CustomDialog);
        dialog.setMessage(SkinStrings.getString("adddevice_Please_enter_name"));
        dialog.setCancelVisible(false);
        dialog.show();
        dialog.setInputDialogListener(new InputDialog.InputDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String name) {
                // An empty entry only shows a toast and leaves the current selection unchanged.
                if (StringUtils.isEmpty(name)) {
                    WAApplication.instance.showToast(RenameActivity.this, true,
                            SkinStrings.getString("adddevice_The_name_of_device_is_empty_"));
                }
                else {
                    // The typed name is inserted at index 1, just below the custom row, and
                    // selected. Duplicates are not filtered, and getView marks rows by text, so
                    // every row with the same text shows as selected.
                    nameAdapter.addName(name);
                    nameAdapter.setSelectedName(name);
                    nameAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns false for every key without calling super, so the Activity's own key handling is not
     * run from here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * With no device, no adapter, an empty selection, or a selection equal to device.Name, nothing
     * is renamed. Control goes straight to syncAlexaProfile, which finishes the screen when the
     * device is null.
     */
    private void saveName() {
        DeviceItem device = getCurrentDevice();
        if (device == null || nameAdapter == null || TextUtils.isEmpty(nameAdapter.getSelectedName())
                || nameAdapter.getSelectedName().equals(device.Name)) {
            nameChanged = false;
            syncAlexaProfile(device);
            return;
        }

        nameChanged = true;
        // Saved before renameDevice, because its success callbacks overwrite device.Name.
        oldName = device.Name;
        this.renameDevice(device, nameAdapter.getSelectedName());
    }

    /**
     * Validation runs first and re-enables the button on rejection. A "master" device, or a
     * "slave" device when the network is unavailable, is renamed directly. A "slave" device with
     * network is renamed through the master it names in Router. Any other pendSlave value only
     * changes the local name. Success paths continue to syncAlexaProfile, and error paths
     * re-enable the button.
     */
    private void renameDevice(final DeviceItem device, final String newName) {
        if (NameValidator.isInvalidName(newName)) {
            String prompt = SkinStrings.getString("adddevice_Only_numbers__letters_and_underscore_are_allowed");
            WAApplication.instance.showToast(RenameActivity.this, true, prompt);
            // let the user pick another name after the rejected one
            if (moreButton != null) {
                moreButton.setEnabled(true);
            }
            return;
        }
        if (device != null && !TextUtils.isEmpty(newName)) {
            if ("master".equals(device.pendSlave) || ("slave".equals(device.pendSlave) && !WAApplication.instance.networkAvailable)) {
                WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("devicelist_Please_wait"));
                DeviceAction.renameDevice(device, newName, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The direct-rename success path leaves the loading dialog up. Because
                        // nameChanged is true, syncAlexaProfile does not show it again, and
                        // finishWithAlexa hides it.
                        device.Name = newName;
                        syncAlexaProfile(device);
                    }

                    @Override
                    public void onError(Exception error) {
                        WAApplication.instance.toggleLoadingDialog(RenameActivity.this, false, null);
                        enableMoreButton();
                    }
                });
            }
            else if ("slave".equals(device.pendSlave)) {
                // a slave is renamed through its master
                DeviceItem slaveItem = SlaveDeviceManager.getInstance().getDeviceByUuid(device.uuid);
                // The master is looked up by the slave's Router uuid. If either lookup returns
                // null, nothing is sent and the button is re-enabled so the user can retry.
                DeviceItem masterItem = UpnpDeviceManager.getInstance().findDeviceByUuid(device.Router);
                if (slaveItem != null && masterItem != null) {
                    WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("devicelist_Please_wait"));
                    DeviceAction.renameSlaveDevice(masterItem, slaveItem, newName, new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            WAApplication.instance.toggleLoadingDialog(RenameActivity.this, false, null);
                            device.Name = newName;
                            syncAlexaProfile(device);
                        }

                        @Override
                        public void onError(Exception error) {
                            WAApplication.instance.toggleLoadingDialog(RenameActivity.this, false, null);
                            enableMoreButton();
                        }
                    });
                }
                else {
                    enableMoreButton();
                }
            }
            else {
                device.Name = newName;
                syncAlexaProfile(device);
            }
        }
    }

    /**
     * Posts to the UI thread because it is called from rename callbacks as well as UI code.
     */
    private void enableMoreButton() {
        runOnUiThread(() -> {
            if (moreButton != null) {
                moreButton.setEnabled(true);
            }
        });
    }

    /**
     * Runs only after registerDevice succeeds. It updates the registration, then reports an event
     * using the stored access token. When reached from onLinked, finishWithAlexa has already run,
     * so these finishWithAlexa calls only hide the loading dialog.
     */
    private void registerIotDevice(IOTRegistDeviceParam param) {
        DeviceRegistrar.updateDevice(param,true,  new DeviceRegistrar.RegisterCallback() {
            @Override
            public void onSuccess() {
                IotAccountService.Companion.getInstance().reportEvent(
                        IOTLocalPreference.Companion.getAccessToken(), new ApiCallbacks.RequestCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                WAApplication.instance.toggleLoadingDialog(RenameActivity.this, false, null);
                                // The result is cast only to log the response body after
                                // navigating.
                                HttpResponse response = (HttpResponse)result;
                                finishWithAlexa(true, true, null);
                                LogHelper.Companion.log("IOT_SERVICE", " iotDiscoverReoprtEvent, result: " + response.body);
                            }

                            @Override
                            public void onError(Exception e) {
                                finishWithAlexa(false, false, null);
                            }
                        });
            }

            @Override
            public void onFailure() {
                finishWithAlexa(false, false, null);
            }
        });
    }

    /**
     * Builds the registration parameters with the pre-rename name and this activity as context.
     * When iotEnabled is off, it goes straight to finishWithAlexa without navigating.
     */
    private void registerIotDeviceFromItem(DeviceItem device) {
        if (AppConfig.iotEnabled) {
            IOTRegistDeviceParam param = new IOTRegistDeviceParam();
            param.deviceItem = device;
            param.bShowDlg = true;
            param.cxt = this;
            param.oldDeviceName = oldName;
            DeviceRegistrar.registerDevice(param, new DeviceRegistrar.RegisterCallback() {
                @Override
                public void onSuccess() {
                    registerIotDevice(param);
                }

                @Override
                public void onFailure() {
                    finishWithAlexa(false, false, null);
                }
            });
        }
        else {
            finishWithAlexa(false, false, null);
        }
    }

    /**
     * Only a device whose status reports Alexa support links an account. Any other device,
     * including a null one, closes the screen.
     */
    private void syncAlexaProfile(DeviceItem device) {
        if (device != null && device.devStatus != null && device.devStatus.isSupportAmazonAlexa()) {
            // When nameChanged is true, renameDevice has already shown the loading dialog, so it
            // is neither shown again nor hidden in the error and profile callbacks.
            if (!nameChanged) {
                WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("devicelist_Please_wait"));
            }
            AmazonAccountManager.linkAccount(device, new AmazonAccountCallback() {
                @Override
                public void onError(Exception error) {
                    if (!nameChanged) {
                        WAApplication.instance.toggleLoadingDialog(RenameActivity.this, false, null);
                    }
                    finishWithAlexa(false, false, null);
                }

                @Override
                public void onLinked() {
                    WAApplication.instance.toggleLoadingDialog(RenameActivity.this, false, null);
                    // Opens AlexaActivity on its switch view, then, only when MQTT is enabled, the
                    // device reports mqtt_support "1" and the name changed, starts IoT
                    // registration.
                    finishWithAlexa(true, true, null);
                    if (AppConfig.mqttEnabled && TextUtils.equals(device.devStatus.mqtt_support, "1") && nameChanged) {
                        registerIotDeviceFromItem(device);
                    }
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onProfileLoaded(AlexaProfileInfo info) {
                    if (!nameChanged) {
                        WAApplication.instance.toggleLoadingDialog(RenameActivity.this, false, null);
                    }
                    // Opens AlexaActivity without the switch extra and hands it the loaded
                    // profile.
                    finishWithAlexa(true, false, info);
                }
            });
        } else {
            finishWithAlexa(false, false, null);
        }
    }

    /**
     * Hides the loading dialog on every call, even repeated ones, before the finishing guard. With
     * toAlexa false it simply finishes. Otherwise the profile is stored statically on
     * AlexaActivity before it starts (null on the onLinked path), and this screen finishes 200 ms
     * later.
     */
    private void finishWithAlexa(boolean toAlexa, boolean switchOn, AlexaProfileInfo info) {
        WAApplication.instance.toggleLoadingDialog(this, false, null);
        if (finishing) return;
        finishing = true;
        if (!toAlexa) {
            finish();
            return;
        }
        Intent intent = new Intent(this, AlexaActivity.class);
        if (switchOn) {
            intent.putExtra("ZENTALIA_ALEXA_VIEW", "ZENTALIA_ALEXA_SWITCH");
        }
        AlexaActivity.setProfileInfo(info);
        startActivity(intent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200L);
    }

    /**
     * Caches a row's text view and radio button so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView aliasText;
        RadioButton selectRadio;
    }

    /**
     * Keeps the list it is given as its backing list, so rows added by addName change that same
     * list. Selection is tracked by text, not by position.
     */
    private class NameListAdapter extends BaseAdapter {
        private List<String> names = new ArrayList<>();
        Drawable checkIcon = null;
        private String selectedName = "";

        public NameListAdapter(List<String> list) {
            if (list != null) {
                names = list;
            }
            checkIcon = SkinStrings.getDrawable("global_choice_an", ThemeColors.colorTint);
        }

        /**
         * Inserts at index 1 so the custom-entry row stays first.
         */
        public void addName(String name) {
            if (names != null) {
                names.add(1, name);
            }
            else {
                names = new ArrayList<>();
                names.add(name);
            }
        }

        public void setSelectedName(String name) {
            selectedName = name;
        }

        public String getSelectedName() {
            return selectedName;
        }

        @Override
        public int getCount() {
            return names != null ? names.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return names != null ? names.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click handler uses the position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh holder is created on each call but replaced by the tag when a view is
            // recycled.
            ViewHolder holder = new ViewHolder();
            if (view == null) {
                view = LayoutInflater.from(RenameActivity.this).inflate(R.layout.item_add_alias_new, null);
                holder.aliasText = (TextView) view.findViewById(R.id.vdevalias);
                holder.selectRadio = (RadioButton) view.findViewById(R.id.vdevalias_select);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            if (checkIcon != null) {
                holder.selectRadio.setButtonDrawable(checkIcon);
            }
            // Hidden first, because a recycled row keeps the visibility from its previous item. It
            // is shown again only when the text equals the selected name.
            holder.selectRadio.setVisibility(View.INVISIBLE);
            String item = names.get(i);
            holder.aliasText.setText(item);
            holder.aliasText.setTextColor(ThemeColors.colorBorder);
            LPFontUtils.getInstance().applyTextStyle(holder.aliasText, LPFontUtils.LP_Enum_Text_Type.Text_Tab);

            if (item.equals(selectedName)) {
                holder.selectRadio.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }
}
