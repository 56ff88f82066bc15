/*
 * Shows the Wi-Fi networks a BLE-connected device can see and lets the user pick one for setup.
 * The list comes either from values set before the view is built (setSsid, setApList) or from a
 * request to one of two BLE managers, whose callback retries failures and then hands the result to
 * refreshApList. populateApList adds the current SSID if it is absent, drops entries with rejected
 * BSSIDs, sorts by signal and preselects the current network. Callback results reach the views
 * through uiHandler on the main thread, whose message codes stop the swipe spinner, close the
 * loading dialog and rebind the list. The OK button hands the chosen item to the activity and
 * returns to the previous page.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lp.ble.manager.ApItem;
import com.lp.ble.manager.ApListCallback;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.packet.DeviceInfo;
import com.lp.ble.service.BleProvisionManager;
import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.SsidUtils;
import com.galsaza.view.custom_view.RefreshLayout;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.adapter.WifiListAdapter;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragBLELink3SelectNetwork extends FragBLELink3Base {

    public RefreshLayout refreshLayout;

    ListView listView;
    TextView otherNetworkView;
    TextView refreshTextView;
    TextView labelView;
    Button okButton;

    WifiListAdapter apAdapter;

    /**
     * Row the user last tapped, or the row matching ssid that initBluetoothAdapter found; null
     * until one of these happens, and passed to the activity as is by OK.
     */
    ApItem selectedAp;

    /**
     * Device info that is only stored here and forwarded to the other-network page.
     */
    private DeviceInfo bleCallback;
    /**
     * Current network name used for preselection and for the placeholder entry in populateApList;
     * it must be set before onCreateView, because initViews reads it.
     */
    private String ssid = "";

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Preset scan result; if it is null or empty when the view is built, a fresh request is made
     * instead. populateApList may insert into this same list.
     */
    List<ApItem> apList = new ArrayList<>();

    public void setApList(List<ApItem> apList) {
        this.apList = apList;
    }

    public void setBleCallback(DeviceInfo bleCallback) {
        this.bleCallback = bleCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLELink3SelectNetwork";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_blelink3_select_network, null);
        initViews();
        bindListeners();
        refreshBackground();
        setupPage(rootView);
        applyFonts();
        return rootView;
    }

    @Override
    public void initViews() {
        super.initViews();

        refreshTextView = rootView.findViewById(R.id.tv_refresh);
        labelView = rootView.findViewById(R.id.tv_label1);
        listView = rootView.findViewById(R.id.vlist);
        okButton = rootView.findViewById(R.id.btn_ok);
        refreshLayout = rootView.findViewById(R.id.swipe_layout);
        otherNetworkView = rootView.findViewById(R.id.tv_other_network);

        apAdapter = new WifiListAdapter(getActivity());
        listView.setAdapter(apAdapter);

        setTitle(rootView, SkinStrings.getString("newadddevice_Device_setup"));
        otherNetworkView.setVisibility(View.INVISIBLE);

        if (labelView != null)
            labelView.setText(SkinStrings.getString("adddevice_Please_choose_from_the_list_of_available_networks"));

        showNextButton(rootView, false);
        showBackButton(rootView, true);
        showCloseButton(rootView, true);

        // An empty preset list shows the loading dialog and asks the device; a preset list is
        // shown without any request.
        if(apList == null || apList.size() == 0){
            requestWifiList(true);
        }
        else {
            refreshApList(ssid, apList);
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        if (refreshTextView != null) {
            refreshTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestWifiList(true);
                }
            });
        }

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Marks a swipe refresh so requestWifiList skips the loading dialog; message 0
                    // clears the flag.
                    refreshing = true;
                    // Waits 500 ms and then requests without a dialog, since the swipe spinner
                    // already shows progress.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestWifiList(false);
                        }
                    }, 500);
                }
            });
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The position indexes the adapter's current items, so the highlighted row and
                // selectedAp always refer to the same entry.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedAp = apAdapter.getItems().get(position);
                        apAdapter.setSelectedPosition(position);
                        apAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LinkDeviceAddActivity) getActivity()).setCurrentApItem(selectedAp);
                    // selectedAp can be null here when nothing was tapped and no row matched ssid.
                    FragmentSwitcher.popBackStack(getActivity());
                }
            });
        }

        if (otherNetworkView != null) {
            otherNetworkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Manual entry page for a network that is not in the scan; it receives the
                    // same device info.
                    FragBLELink3OtherNetwork network = new FragBLELink3OtherNetwork();
                    network.setBleDevice(bleCallback);
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(network, true);
                }
            });
        }
    }

    @Override
    public void refreshBackground() {
        super.refreshBackground();
        applyPageSkin(rootView);
        applyBackground();
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        if (AppConfig.useSkinFonts) {
            FontManager.getInstance().applyFont(labelView, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(refreshTextView, FontConfig.getInstance().getFontFamily());
            FontManager.getInstance().applyFont(okButton, FontConfig.getInstance().getFontFile());
            FontManager.getInstance().applyFont(otherNetworkView, FontConfig.getInstance().getFontFile());
        } else {
            LPFontUtils.getInstance().applyTextStyle(labelView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
            LPFontUtils.getInstance().applyTextStyle(refreshTextView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
            LPFontUtils.getInstance().applyTextStyle(okButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
            LPFontUtils.getInstance().applyTextStyle(otherNetworkView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        }

    }

    private void applyBackground() {
        if (labelView != null)
            labelView.setTextColor(ThemeColors.colorBorder);
        if (refreshTextView != null) {
            refreshTextView.setTextColor(ThemeColors.colorBorder);
        }
        if (otherNetworkView != null) {
            otherNetworkView.setTextColor(ThemeColors.colorTint);
        }

        // The button background is tinted with the active and selected theme colours; without a
        // tint list the plain drawable is used.
        ColorStateList tintList = SkinStrings.createTintList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable drawableNormal = SkinStrings.wrapDrawable(getResources().getDrawable(R.drawable.btn_background));

        if (tintList != null) {
            drawableNormal = SkinStrings.tintDrawable(drawableNormal, tintList);
        }
        if (drawableNormal != null && okButton != null) {
            drawableNormal.setBounds(0, 0, drawableNormal.getMinimumWidth(), drawableNormal.getMinimumHeight());
            okButton.setBackground(drawableNormal);
            okButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    /**
     * Shows either the list or the refresh text, never both; false is used when no networks came
     * back, so the user can tap the text to try again.
     */
    private void setListVisible(boolean visible) {
        refreshLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        refreshTextView.setVisibility(!visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Counts consecutive failed requests; only a successful response resets it.
     */
    private int retryCount = 0;
    private boolean refreshing = false;

    /**
     * The loading dialog appears only when bLooding is true and no swipe refresh is running. Both
     * managers report to wifiListCallback, so the retry and display logic is the same whichever
     * one AppConfig.useBleWifiManager picks.
     */
    private void requestWifiList(boolean bLooding) {
        if (!refreshing && bLooding)
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("adddevice_Loading____"));

        LogHelper.AppLogger.log("BLE-SETUP", logTag + " getWiFiList++");
        if (AppConfig.useBleWifiManager) {
            BleProvisionManager.getInstance().requestApList(wifiListCallback);
        } else {
            BleServiceManager.getInstance().getApList(wifiListCallback);
        }
    }

    ApListCallback wifiListCallback = new ApListCallback() {
        @Override
        public void onSuccess(List<ApItem> list) {
            retryCount = 0;
            LogHelper.AppLogger.log("BLE-SETUP", logTag + " getWiFiList success");
            // A non-empty result is shown; an empty one stops the spinner, closes the dialog and
            // shows the refresh text instead of an empty list.
            if (list != null && list.size() > 0)
                refreshApList(ssid, list);
            else {
                uiHandler.sendEmptyMessage(0);
                uiHandler.sendEmptyMessage(1);

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setListVisible(false);
                    }
                });
            }
        }

        @Override
        public void onFailure(Exception e) {
            LogHelper.AppLogger.log("BLE-SETUP", logTag + " getWiFiList failed: " + e.getLocalizedMessage());

            if (uiHandler == null && getActivity() == null)
                return;

            // Retry after a short pause before giving up
            if (retryCount <= 3) {
                // Retries run while retryCount is 0 to 3. That is 4 retries, 5 requests in all and
                // about 8 s of waiting. Each retry is posted to the main thread after 2 s. The
                // count is not reset on failure, so once used up, later failures give up at once
                // until a success.
                retryCount++;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestWifiList(false);
                    }
                }, 2000);
                return;
            }
            // Retries are used up: the list is hidden and the same cleanup as for an empty result
            // runs.
            LogHelper.AppLogger.log("DIRECT-LINK", " getWLANList 3 steps onFailed.");

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setListVisible(false);
                    uiHandler.sendEmptyMessage(0);
                    uiHandler.sendEmptyMessage(1);
                }
            });

        }
    };

    /**
     * Runs on the main thread through refreshApList. The presence check compares
     * SsidUtils.normalizeSsid on both sides, so names that normalize the same do not add a second
     * entry.
     */
    private void populateApList(String ssid, List<ApItem> list) {
        setListVisible(true);

        boolean bSsidSame = false;
        String currSsid = SsidUtils.normalizeSsid(ssid);

        for (int i = 0; i < list.size(); i++) {
            ApItem obj = list.get(i);
            String temp = SsidUtils.normalizeSsid(obj.getSsid());
            if (TextUtils.equals(currSsid, temp)) {
                bSsidSame = true;
                break;
            }
        }

        // Keep the current network in the list even when the scan did not return it
        if (!bSsidSame) {
            // A null or empty ssid adds nothing. The placeholder is inserted at index 0 of the
            // passed list itself, and its rssi of 100 sorts it above any scanned entry with a
            // lower rssi.
            if (ssid != null && ssid.length() > 0) {
                ApItem tmp = new ApItem();
                tmp.setSsid(ssid);
                tmp.setBssid("00:00:00:00:00:01");
                tmp.setRssi(100);
                tmp.setChannel(1);
                tmp.setAuth("OPEN");
                tmp.setEncry("");
                list.add(0, tmp);
            }
        }

        List<ApItem> listTmp = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            ApItem obj = list.get(i);
            String tmp = SsidUtils.normalizeSsid(list.get(i).getSsid());
            // Entries whose BSSID NetworkUtils2 rejects are dropped here, and the placeholder goes
            // through the same check.
            if (NetworkUtils2.isInvalidBssid(list.get(i).getBssid())) {
                continue;
            }
            listTmp.add(obj);
        }

        ApItem[] array = listTmp.toArray(new ApItem[0]);

        // Strongest signal first; equal signals ordered by SSID, descending
        for (int i = 0; i < array.length; i++) {
            // Trace with A(-40), C(-70), B(-40): for i=0, B ties with A and has the larger SSID,
            // so they swap, giving B, C, A. For i=1, A is stronger than C, so they swap, giving B,
            // A, C.
            for (int j = i; j <= array.length - 1; j++) {
                if (array[i].getRssi() < array[j].getRssi()) {
                    ApItem tmp = array[i];
                    array[i] = array[j];
                    array[j] = tmp;
                } else if (array[i].getRssi() == array[j].getRssi() && array[i].getSsid().compareTo(array[j].getSsid()) < 0) {
                    ApItem tmp = array[j];
                    array[j] = array[i];
                    array[i] = tmp;
                }
            }
        }

        // Arrays.asList gives a fixed-size list backed by the sorted array.
        apAdapter.setItems(Arrays.asList(array));

        apAdapter.setSelectedSsid(ssid);
        // Preselects the row whose normalized SSID equals ssid, or -1 when none matches.
        apAdapter.setSelectedPosition(indexOfSsid(apAdapter.getItems(), ssid));

        // Both messages run after this method returns, in order: 2 rebinds the list and scrolls to
        // the match, then 1 closes the loading dialog.
        uiHandler.sendEmptyMessage(2);
        uiHandler.sendEmptyMessage(1);
    }

    private void refreshApList(final String ssid, final List<ApItem> list) {
        // The message is queued before the post, so the swipe spinner stops before the list is
        // built.
        uiHandler.sendEmptyMessage(0);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                populateApList(ssid, list);
            }
        });
    }

    /**
     * Returns the first index whose normalized SSID equals the normalized ssid; returns -1 for a
     * null or empty list or when nothing matches.
     */
    private int indexOfSsid(List<ApItem> list, String ssid) {
        int nRet = -1;
        if (list == null || list.size() == 0)
            return nRet;

        for (int i = 0; i < list.size(); i++) {
            ApItem item = list.get(i);
            String temp = SsidUtils.normalizeSsid(item.getSsid());
            if (SsidUtils.normalizeSsid(ssid).equals(temp)) {
                nRet = i;
                break;
            }
        }
        return nRet;
    }


    /**
     * Selects the row for ssid in the list view, comparing names after normalizing them and
     * stripping quotes. The loop does not stop at a match, so with duplicates the last match wins.
     * A null ssid clears selectedAp.
     */
    private void initBluetoothAdapter() {
        WifiListAdapter adapter = (WifiListAdapter) listView.getAdapter();
        List<ApItem> wifiList = adapter.getItems();

        for (ApItem apItem : wifiList) {
            String apItemName = SsidUtils.normalizeSsid(apItem.getSsid());
            if (ssid != null) {
                String SSIDRemoveQuote = WAApplication.stripQuotes(SsidUtils.normalizeSsid(ssid));
                String wifiNameRemoveQuote = WAApplication.stripQuotes(apItemName);

                if (SSIDRemoveQuote.equals(wifiNameRemoveQuote)) {
                    selectedAp = apItem;
                    int index = wifiList.indexOf(apItem);
                    // Places the matched row at the top offset the first visible row has now, or
                    // at 0 when no rows are laid out.
                    View v = listView.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();
                    listView.setItemChecked(index, true);
                    listView.setSelectionFromTop(index, top);
                }
            } else {
                selectedAp = null;
            }
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        if (uiHandler != null) {
            // Drops pending retries, the delayed swipe request and queued UI messages, so none of
            // them touch the views after the page is left.
            uiHandler.removeCallbacksAndMessages(null);
        }

        if (getActivity() != null) {
            FragmentSwitcher.popBackStack(getActivity());
        }
    }

    // 0: stop refreshing, 1: hide loading dialog, 2: show the scanned list
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    refreshing = false;
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                    break;
                case 1: {
                    // Skipped when the fragment is detached, since closing the dialog needs an
                    // activity.
                    if (getActivity() == null)
                        return;

                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                break;
                case 2:
                    // Setting the adapter again resets the list view to the new items;
                    // initBluetoothAdapter then checks the row for ssid and scrolls to it.
                    listView.setAdapter(apAdapter);
                    initBluetoothAdapter();
                    break;

                default:
                    break;
            }
        }
    };
}
