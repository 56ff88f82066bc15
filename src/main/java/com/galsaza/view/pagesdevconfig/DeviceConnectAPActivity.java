/*
 * Lets the user choose the Wi-Fi network for the selected device. loadAvailableAps asks the device
 * for its current network and its scan list. It keeps the entries that have a BSSID, sorts them by
 * signal and shows them. Tapping an entry asks for a password unless the network is marked
 * unencrypted, then sendConfig sends the choice and checks two seconds later whether
 * NetworkChecker sees the connection. If it does not, a NetworkChecker listener waits and then
 * either closes the page, when the static fromSetup flag is set, or reloads the list.
 */
package com.galsaza.view.pagesdevconfig;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.WifiConnector;
import com.galsaza.adapter.ApListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.database.WifiPasswordStore;
import com.galsaza.model.AccessPoint;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.utils.ActivityUtils;
import com.galsaza.utils.NetworkChecker;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.SsidUtils;
import com.galsaza.view.dlg.PasswordDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceConnectAPActivity extends Activity {

    /**
     * Static, so every instance shares it and it keeps its value until other code changes it; it
     * decides whether the header shows and whether a finished connection closes the page.
     */
    public static boolean fromSetup = false;

    ListView deviceList;
    ApListAdapter apAdapter;
    TextView titleView, hintView;
    RelativeLayout headerLayout;
    ImageView backButton;
    Button refreshButton;

    DeviceProperty deviceProperty;
    NetworkChecker networkChecker;
    WifiPasswordStore passwordStore;

    Handler handler = new Handler();

    /**
     * Used when sendConfig's delayed check fails: a connection ends the wait, while a disconnect
     * or a state change switches to watching the selected device with waitListener.
     */
    private NetworkChecker.NetworkCheckListener connectListener = new NetworkChecker.NetworkCheckListener() {
        @Override
        public void onConnected(DeviceItem device) {
            finishIfFromSetup();
        }

        @Override
        public void onDisconnected(DeviceItem device) {
            startWaitingForDevice();
        }

        @Override
        public void onStateChanged(DeviceItem device) {
            startWaitingForDevice();
        }
    };

    /**
     * Every outcome ends the wait the same way, through finishIfFromSetup.
     */
    private NetworkChecker.NetworkCheckListener waitListener = new NetworkChecker.NetworkCheckListener() {
        @Override
        public void onConnected(DeviceItem device) {
            finishIfFromSetup();
        }

        @Override
        public void onDisconnected(DeviceItem device) {
            finishIfFromSetup();
        }

        @Override
        public void onStateChanged(DeviceItem device) {
            finishIfFromSetup();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_wifi_config_ap);
        initViews();
        setListeners();
        initManagers();
    }


    Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, false, null);
        }
    };

    public void initViews() {

        deviceList = (ListView) findViewById(R.id.vlist);
        titleView = (TextView) findViewById(R.id.vtitle);
        hintView = (TextView) findViewById(R.id.vdevice_select_namedhint);
        refreshButton = (Button) findViewById(R.id.device_add_refresh);
        headerLayout = (RelativeLayout) findViewById(R.id.vheader);
        backButton = (ImageView) findViewById(R.id.vback);


        // The header, which holds the back button, is shown only when opened from setup.
        if (fromSetup) {
            headerLayout.setVisibility(View.VISIBLE);
        } else {
            headerLayout.setVisibility(View.GONE);
        }

        refreshButton.setText(SkinStrings.getString("Refresh"));

        if (titleView != null) {
            titleView.setText(SkinStrings.getString("Connect App"));
        }

    }

    public void setListeners() {
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the list's current adapter rather than the apAdapter field, since
                // loadAvailableAps installs an empty adapter first and apAdapter only once the
                // scan arrives.
                ApListAdapter adapter = (ApListAdapter) deviceList.getAdapter();
                final AccessPoint ap = adapter.getItems().get(position);
                final DeviceConnectAPActivity activity = DeviceConnectAPActivity.this;
                promptPasswordAndConnect(ap, activity);
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadAvailableAps();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DeviceConnectAPActivity.this.finish();
            }
        });
    }

    public void initManagers() {
        passwordStore = new WifiPasswordStore(this);
        networkChecker = new NetworkChecker(this);
        ActivityUtils.initActivity(this);
    }


    private void promptPasswordAndConnect(final AccessPoint ap, final Activity activity) {

        // Only an encry of exactly "NONE" skips the password, so the entry built for the device's
        // current network, whose encry is empty, still prompts.
        boolean needsPassword = !ap.encry.equals("NONE");
        final DeviceItem device = WAApplication.instance.selectedDevice;

        if (needsPassword) {

            final String ssid = SsidUtils.formatSsid(ap.ssid);
            // Passwords are keyed by the formatted SSID, so a saved one prefills the dialog; with
            // none saved the field starts empty.
            final String storedPassword = passwordStore.getPassword(ssid);
            String password = null == storedPassword ? "" : storedPassword;

            final PasswordDialog dialog = new PasswordDialog(this, password, device.Name);
            dialog.setMessage(SkinStrings.getString("adddevice_Connect_to_Network") + "" + SkinStrings.getString("adddevice_Please_enter_the_password"));
            dialog.setCallback(new PasswordDialog.PasswordDialogCallback() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(boolean isRemment, String password) {

                    // Null or shorter than 5 characters, for example "abcd", shows a toast and
                    // sends nothing; the dialog closes either way, so retrying means tapping the
                    // network again.
                    if (null == password || password.length() == 0 || password.length() < 5) {
                        WAApplication.instance.showToast(activity, true, SkinStrings.getString("adddevice_Password_length_needs_to_be_at_least_5_characters"));
                    } else {
                        // Saved before sending, so the password is remembered even if the
                        // connection then fails.
                        passwordStore.savePassword(ssid, password);
                        sendConfig(ap, password);
                    }

                    dialog.dismiss();
                }
            });
            dialog.show();

        } else {
            sendConfig(ap, "");
        }

    }


    private void sendConfig(final AccessPoint ap, String password) {

        // Stays up through the two-second wait below and is hidden when that wait ends.
        WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("adddevice_Setting____"));

        // The last argument is null, so no result comes back here; success is judged only by the
        // delayed check.
        WifiConnector.connectAp(WAApplication.instance.selectedDevice, ap, password, null);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, false, null);

                final String ssid = SsidUtils.formatSsid(ap.ssid);
                // Connected to the target SSID after 2000 ms means success; otherwise a wait
                // prompt appears and NetworkChecker watches a placeholder device.
                if (NetworkChecker.isConnectedTo(WAApplication.instance, ssid)) {
                    WAApplication.instance.showToast(DeviceConnectAPActivity.this, true, SkinStrings.getString("adddevice_Success"));
                    finishIfFromSetup();

                } else {
                    final String prompt = SkinStrings.getString("adddevice_Please_wait");
                    WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, true, prompt);

                    networkChecker.setRunning(false);
                    networkChecker.addListener(connectListener);

                    // The placeholder carries only the SSID, as both ssidName and Name, for
                    // startCheck to look for.
                    DeviceItem device = new DeviceItem();
                    device.ssidName = ssid;
                    device.Name = ssid;

                    networkChecker.startCheck(device);
                }
            }
        }, 2000);
    }

    private void startWaitingForDevice() {

        // Runs through the handler, which was created with the activity on the main thread, so the
        // dialog and checker are driven from that thread whichever thread the listener callback
        // came on.
        handler.post(new Runnable() {

            @Override
            public void run() {

                // Unlike sendConfig, this watches the selected device itself rather than a
                // placeholder built from the SSID.
                DeviceItem device = WAApplication.instance.selectedDevice;

                final String prompt = SkinStrings.getString("adddevice_Please_wait");
                WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, true, prompt);

                networkChecker.setRunning(true);
                networkChecker.addListener(waitListener);

                networkChecker.startCheck(device);
            }

        });
    }

    /** Opened elsewhere, the page stays and shows the speaker's network again, which ends the wait. */
    private void finishIfFromSetup() {

        if (fromSetup) {
            finish();
            // Called right after finish() so the page leaves with the push-left animation instead
            // of the default one.
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else {
            loadAvailableAps();
        }
    }

    private void showConnectedSsid(final String ssid) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // A null or empty SSID means the device reported no network.
                if (ssid == null || ssid.equals("")) {
                    hintView.setText(SkinStrings.getString("content_The_device_isn_t_connected_to_the_internet"));
                } else {
                    final String format = SkinStrings.getString("adddevice_Device_is_connected_to____successfully");
                    // The localized text receives the SSID through String.format, so it needs one
                    // placeholder for it.
                    hintView.setText(String.format(format, ssid));
                }
            }
        });
    }

    private void loadAvailableAps() {

        // Every path below hides this again: the two failure callbacks and the end of a built
        // list.
        WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("adddevice_Please_wait"));

        // Clears the hint and installs an empty adapter so that old entries vanish while the
        // requests run.
        hintView.setText("");
        deviceList.setAdapter(new ApListAdapter(this));

        DeviceActions.getDeviceProperty(WAApplication.instance.selectedDevice, new DeviceActions.PropertyCallback() {


            @Override
            public void onSuccess(String requestTag, DeviceProperty result) {
                deviceProperty = result;

                // The raw essid is what scan entries are matched against and what the adapter
                // marks as selected; the formatted ssid is only for display.
                final String essid = deviceProperty.essid;
                final String ssid = SsidUtils.formatSsid(essid);

                showConnectedSsid(ssid);

                DeviceActions.getWifiList(WAApplication.instance.selectedDevice, new DeviceActions.WifiListCallback() {

                    @Override
                    public void onSuccess(String requestTag, List<AccessPoint> items) {
                        apAdapter = new ApListAdapter(DeviceConnectAPActivity.this);

                        boolean exist = false;
                        for (int i = 0; i < items.size(); i++) {
                            // An empty or null essid never matches, so such a device marks nothing
                            // as present.
                            if (essid != null && essid.length() > 0 && essid.equals(items.get(i).ssid)) {
                                exist = true;
                                break;
                            }
                        }

                        // Keep the network the device is on in the list even if the scan missed it
                        if (!exist && essid != null && essid.length() > 0) {
                            AccessPoint ap = new AccessPoint();
                            ap.ssid = essid;
                            ap.bssid = "";
                            ap.rssi = 100;
                            ap.channel = 1;
                            ap.auth = "OPEN";
                            ap.encry = "";

                            items.add(ap);
                        }

                        // Entries with an empty bssid are left out of the list shown.
                        List<AccessPoint> tmpList = new ArrayList<AccessPoint>();
                        for (int j = 0; j < items.size(); j++) {
                            AccessPoint ap = items.get(j);
                            if (!com.galsaza.utils.StringUtils.isEmpty(ap.bssid)) {
                                tmpList.add(ap);
                            }
                        }

                        AccessPoint[] apList = tmpList.toArray(new AccessPoint[]{});

                        // Strongest signal first
                        for (int i = 0; i < apList.length; i++) {
                            for (int j = i; j <= apList.length - 1; j++) {

                                // Each outer pass moves the greatest remaining entry to slot i:
                                // higher rssi wins, and on equal rssi the SSID later in String
                                // order wins, so with both at -50 "Beta" comes before "Alpha".
                                if (apList[i].rssi < apList[j].rssi) {
                                    AccessPoint tmp = apList[i];
                                    apList[i] = apList[j];
                                    apList[j] = tmp;
                                } else if (apList[i].rssi == apList[j].rssi) {
                                    if (apList[i].ssid.compareTo(apList[j].ssid) < 0) {
                                        AccessPoint tmp = apList[j];
                                        apList[j] = apList[i];
                                        apList[i] = tmp;
                                    }
                                }
                            }
                        }
                        // Arrays.asList gives a fixed-size list backed by the array; the device's
                        // current essid is passed along to be marked as the selected entry.
                        apAdapter.setItems(Arrays.asList(apList));
                        apAdapter.setSelectedSsid(essid);
                        deviceList.setAdapter(apAdapter);


                        WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, false, null);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // On either failure the dialog is hidden and the list stays as the empty
                        // adapter set above.
                        WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, false, null);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, false, null);
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Any pendSlave other than the literal "unkown" reloads the list on each resume, including
        // the first one after onCreate.
        if (!WAApplication.instance.selectedDevice.pendSlave.equals("unkown")
        ) {
            // Drops every pending task and message, including a sendConfig check still waiting out
            // its two seconds, before reloading.
            handler.removeCallbacksAndMessages(null);
            handler.removeCallbacks(timeoutTask);
            loadAvailableAps();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }
}
