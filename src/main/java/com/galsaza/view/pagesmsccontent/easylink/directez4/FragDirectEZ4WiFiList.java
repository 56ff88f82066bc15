/*
 * Lists the Wi-Fi networks reported by the selected device so the user can pick one during
 * direct-link setup, then moves the host LinkDeviceAddActivity on to the password or connecting
 * step. The list comes from the activity-scoped ApViewModel cache when it has entries, otherwise
 * from DeviceActions.getWifiList, which retries on failure. Results go through the main-thread
 * handler, which adds the device's current network if it is missing, drops invalid BSSIDs, sorts
 * by signal and preselects the current network. Message 0 on the handler ends the refresh spinner
 * and message 1 dismisses the loading dialog. List taps and automatic preselection both write
 * LinkDeviceAddActivity.selectedProduct, and the continue button reads it.
 */
package com.galsaza.view.pagesmsccontent.easylink.directez4;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.ApListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AccessPoint;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.SsidUtils;
import com.galsaza.utils.WifiLabelUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.custom_view.RefreshLayout;
import com.galsaza.view.dlg.LoadingDialog;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.FragOtherNetwork;
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.viewModel.ApViewModel;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragDirectEZ4WiFiList extends FragDirectLinkBase {
    TextView titleLabel;
    Button continueButton;
    ListView apListView;
    TextView otherNetworkView;

    RefreshLayout refreshLayout;

    /**
     * Copied from WAApplication in initData, but requests below read
     * WAApplication.instance.selectedDevice directly.
     */
    DeviceItem selectedDevice = null;
    /**
     * True only between a pull-to-refresh gesture and handler message 0; while set,
     * requestWifiList skips the cache and the loading dialog.
     */
    boolean isRefreshing = false;
    View rootView;
    LoadingDialog loadingDialog = null;
    /**
     * Created once and kept across view recreations, so the chosen position lives here and is not
     * tied to a single ListView.
     */
    ApListAdapter apListAdapter;

    /**
     * The device's network name, decoded by requestWifiList; updateApList and selectCurrentSsid
     * match list entries against it.
     */
    private String currentSsid = "";

    private ApViewModel viewModel;


    /**
     * Runs on the main looper, so posted list updates and dialog dismissals touch views on the UI
     * thread whatever thread delivered the network callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Ends pull-to-refresh: clears the flag so the next request may use the cache
                // again, and stops the spinner.
                case 0:
                    isRefreshing = false;
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    break;
                // Dismisses the loading dialog only if it is showing, so repeated 1 messages are
                // harmless.
                case 1:
                    if ((loadingDialog != null) && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(getActivity(), R.style.CustomDialog);
        loadingDialog.setMessage(SkinStrings.getString("adddevice_Loading____"), ThemeColors.colorSecondary);


        // Scoped to the activity, so every fragment that asks the same activity gets the same
        // ApViewModel and its cached AP list.
        ViewModelProvider viewModelProvider = new ViewModelProvider(getActivity());
        viewModel = viewModelProvider.get(ApViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept and returned again when the view is recreated, but the widgets
        // are rebound and the list is requested again on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_directez4_wifi_list, null);
        }
        // Order matters: init binds the widgets that initEvents and initData then use; initData's
        // theme calls would fail on null views otherwise.
        init();
        initEvents();
        initData();

        initPageView(rootView);
        return rootView;
    }

    public void init() {
        titleLabel = (TextView) rootView.findViewById(R.id.tv_label1);
        apListView = (ListView) rootView.findViewById(R.id.vlist);
        continueButton = (Button) rootView.findViewById(R.id.btn_continue);
        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.swipe_layout);
        otherNetworkView = (TextView) rootView.findViewById(R.id.other_network);
        showBackButton(rootView, false);
        showNextButton(rootView, false);
        String mNetworkOfSpeaker = WifiLabelUtils.normalizeWifiLabel("adddevice_Speaker_network");
        setTitle(rootView, mNetworkOfSpeaker);

        continueButton.setText(SkinStrings.getString("adddevice_Continue"));
        if (apListAdapter == null)
            apListAdapter = new ApListAdapter(getActivity());


        if (titleLabel != null) {

            SkinViews.setText(titleLabel, SkinStrings.getString("adddevice_Please_choose_from_the_list_of_available_networks"), 0);
        }

        // Initial load shows the loading dialog unless the cached list is used.
        requestWifiList(true);
    }

    public void initEvents() {
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this::onRefresh);
        }
        otherNetworkView.setOnClickListener(this::onOtherNetworkClick);
        apListView.setOnItemClickListener(this::onApItemClick);
        continueButton.setOnClickListener(this::onContinueClick);
    }

    /**
     * Fired by the refresh gesture; setting isRefreshing first makes the delayed requestWifiList
     * bypass the cache and go to the device.
     */
    private void onRefresh() {
        isRefreshing = true;
        handler.postDelayed(
                this::refreshList
                , 500);
    }

    private void refreshList() {
        requestWifiList(false);
    }

    private void onOtherNetworkClick(View view) {
        if (getActivity() == null) {
            return;
        }
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(new FragOtherNetwork(), true);
    }

    /**
     * Stores the tapped AP as the activity-wide selection and redraws the rows so the new selected
     * position is highlighted.
     */
    private void onApItemClick(AdapterView<?> parent, View view, int position, long id) {
        ApListAdapter pAdapter = ((ApListAdapter) apListView.getAdapter());

        LinkDeviceAddActivity.selectedProduct = pAdapter.getItems().get(position);
        pAdapter.setSelectedPosition(position);
        pAdapter.notifyDataSetChanged();
    }

    /**
     * Proceeds only when a row is selected and the phone is still joined to
     * LinkDeviceAddActivity.linkedSsid; otherwise it returns, showing a toast in the second case.
     */
    private void onContinueClick(View view) {
        if (apListAdapter.getSelectedPosition() == -1)
            return;

        if (getActivity() == null) {
            return;
        }

        String pSSID = WifiUtils.INSTANCE.getCurrentSsid();
        if (!(LinkDeviceAddActivity.linkedSsid.equals(pSSID))) {
            String pHeader = SkinStrings.getString("adddevice_Please_reconnect") + " " + LinkDeviceAddActivity.linkedSsid + " ";
            String pMess = pHeader + SkinStrings.getString("adddevice_to_continue_configure_process");
            WAApplication.instance.showToast(getActivity(), true, pMess);
            return;
        }
        // Networks whose encry is "NONE" skip the password step: the name of the current device,
        // or the selected device when there is none, is stored as the activity's password. Any
        // other value, including the empty encry of the placeholder added in updateApList, goes to
        // the password input step.
        if (LinkDeviceAddActivity.selectedProduct.encry.equals("NONE")) {
            if (WAApplication.instance.currentDevice != null) {
                ((LinkDeviceAddActivity) getActivity()).password = WAApplication.instance.currentDevice.Name;
            } else {
                ((LinkDeviceAddActivity) getActivity()).password = WAApplication.instance.selectedDevice.Name;
            }

            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_CONNECTING);
        } else {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_INPUT_WIFI_PASSWORD);
        }
    }

    public void initData() {
        this.selectedDevice = WAApplication.instance.selectedDevice;
        if (titleLabel != null) {

            titleLabel.setTextColor(config.ThemeColors.colorHighlight);
        }
        // applyContinueButtonTheme runs after updateTheme, so its tinted background with explicit
        // bounds is the one left on the button.
        updateTheme();
        applyContinueButtonTheme();
    }

    private void applyContinueButtonTheme() {
        ColorStateList pColorStateList = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable pDrawable = getResources().getDrawable(R.drawable.btn_background);
        Drawable pTinted = SkinStrings.wrapDrawable(pDrawable);
        if (pColorStateList != null)
            pTinted = SkinStrings.tintDrawable(pTinted, pColorStateList);

        if (pTinted != null) {
            if (continueButton != null) {
                // Bounds come from the original, untinted drawable
                pTinted.setBounds(0, 0, pDrawable.getMinimumWidth(), pDrawable.getMinimumHeight());
                continueButton.setBackground(pTinted);
                continueButton.setTextColor(ThemeColors.colorSurface);
            }
        }
    }

    /**
     * Returns early before the view exists; otherwise assumes init has already bound titleLabel,
     * otherNetworkView and continueButton.
     */
    public void updateTheme() {
        if (rootView == null) return;
        titleLabel.setTextColor(ThemeColors.colorMuted);
        otherNetworkView.setTextColor(ThemeColors.colorTint);
        continueButton.setTextColor(ThemeColors.colorSurface);
        Drawable pDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
        ColorStateList list = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        pDrawable = SkinStrings.wrapDrawable(pDrawable);
        pDrawable = SkinStrings.tintDrawable(pDrawable, list);

        if (pDrawable != null) {
            continueButton.setBackground(pDrawable);
        }

        applyPageSkin(rootView);
    }


    /**
     * With no selected device there is nothing to query, so it only dismisses the dialog and
     * stops.
     */
    private void requestWifiList(boolean isShowingLoading) {
        if (WAApplication.instance.selectedDevice == null) {
            handler.sendEmptyMessage(1);
            return;
        }

        currentSsid = WAApplication.instance.selectedDevice.devStatus.essid;
        currentSsid = SsidUtils.decode(currentSsid);

        // A normal load shows the cached list at once when it is non-empty and makes no request;
        // an empty or absent cache shows the dialog and falls through to the network.
        if (!isRefreshing) {

            // Reuse the list cached in the view model when there is one
            List<AccessPoint> pList = viewModel.getApList().getValue();
            if ((pList != null) && (pList.isEmpty() == false)) {
                showApList(currentSsid, pList);
                return;
            } else {
                loadingDialog.show();
            }
        }

        loadApList();
    }

    /**
     * Each call makes a fresh callback object, so its retryCount starts at zero for every load.
     */
    private void loadApList() {
        LogHelper.logger.debug("DirectConnect", "FragDirectEZ4WiFiList:loadApList:loadApList ++++");

        DeviceActions.getWifiList(WAApplication.instance.selectedDevice, new DeviceActions.WifiListCallback() {
            private int retryCount = 0;
            @Override
            public void onSuccess(String ssid, List<AccessPoint> wlanGetApListEx) {
                LogHelper.logger.debug("DirectConnect",
                        "FragDirectEZ4WiFiList:onSuccess:wlanGetApListEx=" + wlanGetApListEx);

                // A success resets the counter, so a later failure on the same callback gets the
                // full set of retries again.
                retryCount = 0;

                if ((handler == null) && (getActivity() == null)) {
                    return;
                }

                // A non-empty result is handed to showApList; an empty or null one stops the
                // spinner, dismisses the dialog and hides the list.
                if ((wlanGetApListEx != null) && (wlanGetApListEx.size() > 0)) {
                    if (currentSsid != null)
                        showApList(currentSsid, wlanGetApListEx);
                    return;
                }

                handler.sendEmptyMessage(0);
                handler.sendEmptyMessage(1);
                handler.post(() -> this.hideLoading());
            }

            private void hideLoading() {
                setListVisible(false);
            }

            @Override
            public void onFailure(Throwable error) {
                LogHelper.logger.error("DirectConnect", "FragDirectEZ4WiFiList:onFailed:wlanGetApListEx Failed: " + error);
                if ((handler == null) && (getActivity() == null)) {
                    return;
                }
                // Counts 0 through 3 pass, so one load makes at most four retries, two seconds
                // apart, before onFailedFinal runs.
                if (retryCount  <=3) {
                    retryCount ++;
                    // The same request is re-sent with this callback 2 s later, posted to the
                    // main thread rather than blocking the thread that delivered the failure.
                    handler.postDelayed(() -> DeviceActions.getWifiList(WAApplication.instance.selectedDevice, this), 2000);
                }
                else {
                    handler.post(() -> this.onFailedFinal());
                }
            }

            // Runs on the main thread through handler.post, hides the list and clears both the
            // spinner and the dialog.
            private void onFailedFinal() {
                setListVisible(false);

                handler.sendEmptyMessage(0);
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * INVISIBLE rather than GONE, so the list area keeps its space while empty.
     */
    private void setListVisible(boolean show) {
        refreshLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Stops the spinner now and defers the rebuild to the main thread, since the callback may
     * arrive on another thread.
     */
    private void showApList(String currentSsid, List<AccessPoint> lists) {
        handler.sendEmptyMessage(0);
        handler.post(() -> this.updateApList(lists, currentSsid));
    }

    /**
     * Rebuilds the adapter contents: ensure the current network is present, filter, sort, then
     * preselect it. The placeholder is inserted into the list passed in, at index 0.
     */
    private void updateApList(List<AccessPoint> lists, String currentSsid) {
        setListVisible(true);
        boolean foundSelected = false;
        // Matches decoded names; the first hit is enough to know no placeholder is needed.
        for (int i = 0; i < lists.size(); i++) {

            String ssidSpeaker = currentSsid;
            String ssidList = SsidUtils.decode(lists.get(i).ssid);
            if (ssidSpeaker.equals(ssidList)) {
                foundSelected = true;
                break;
            }
        }
        // Make sure the speaker's current network appears in the list
        if (foundSelected == false) {
            // A blank current SSID means the device reports no network, so no placeholder is
            // added.
            if ((currentSsid != null) && (currentSsid.length() > 0)) {
                AccessPoint speakerAp = new AccessPoint();
                speakerAp.ssid = currentSsid;
                speakerAp.bssid = "00:00:00:00:00:01";
                speakerAp.rssi = 100;
                speakerAp.channel = 1;
                speakerAp.auth = "OPEN";
                speakerAp.encry = "";
                lists.add(0, speakerAp);
            }
        }

        List<AccessPoint> filteredList = new ArrayList<AccessPoint>();
        for (int i = 0; i < lists.size(); ++i) {
            AccessPoint ap = lists.get(i);
            String ssid = SsidUtils.decode(lists.get(i).ssid);
            // Entries whose BSSID NetworkUtils2 reports as invalid are left out of what the user
            // sees.
            if (NetworkUtils2.isInvalidBssid(lists.get(i).bssid))
                continue;
            else
                filteredList.add(ap);
        }

        // Strongest signal first; on equal signal the ssids are compared
        AccessPoint[] apArray = filteredList.toArray(new AccessPoint[0]);
        // Exchange sort: after pass i, slot i holds the best remaining entry, by higher rssi first
        // and, on equal rssi, by the greater raw ssid string. Example: (40,"B"),(60,"A"),(60,"C")
        // gives (60,"C"),(60,"A"),(40,"B").
        for (int i = 0; i < apArray.length; i++) {
            for (int j = i; j <= apArray.length - 1; j++) {
                if (apArray[i].rssi < apArray[j].rssi) {
                    AccessPoint temp = apArray[i];
                    apArray[i] = apArray[j];
                    apArray[j] = temp;

                } else if (apArray[i].rssi == apArray[j].rssi) {
                    if (apArray[i].ssid.compareTo(apArray[j].ssid) < 0) {
                        AccessPoint temp = apArray[j];
                        apArray[j] = apArray[i];
                        apArray[i] = temp;
                    }
                }
            }
        }

        // The preselected index is looked up in the sorted items; -1 when the current network was
        // filtered out or absent.
        apListAdapter.setItems(Arrays.asList(apArray));
        apListAdapter.setSelectedSsid(currentSsid);
        int whichIs = findSsidPosition(apListAdapter.getItems(), currentSsid);
        apListAdapter.setSelectedPosition(whichIs);
        ((Activity) apListView.getContext()).runOnUiThread(() -> bindAdapter());
        handler.sendEmptyMessage(1);
    }

    private void bindAdapter() {
        apListView.setAdapter(apListAdapter);
        selectCurrentSsid();
    }

    /**
     * Compares decoded names in both arguments and returns the first matching index, or -1 for a
     * null or empty list or no match.
     */
    private int findSsidPosition(List<AccessPoint> aps, String ssid) {
        int ssidPosition = -1;
        if (aps == null || aps.size() == 0) {
            return ssidPosition;
        } else {
            for (int i = 0; i < aps.size(); i++) {
                AccessPoint ap = aps.get(i);
                if (SsidUtils.decode(ssid).equals(SsidUtils.decode(ap.ssid))) {
                    ssidPosition = i;
                    break;
                }
            }
            return ssidPosition;
        }
    }

    /**
     * Strips quotes from both names before comparing. The loop does not stop at a match, so with
     * duplicate names the last one stays in selectedProduct.
     */
    private void selectCurrentSsid() {
        ListView lView = this.apListView;
        List<AccessPoint> lists = ((ApListAdapter) lView.getAdapter()).getItems();
        for (AccessPoint ap : lists) {
            String ssid = SsidUtils.decode(ap.ssid);
            String group = currentSsid;
            if (group != null) {
                group = WAApplication.stripQuotes(SsidUtils.decode(group));
                ssid = WAApplication.stripQuotes(ssid);
                if (group.equals(ssid)) {
                    LinkDeviceAddActivity.selectedProduct = ap;
                    int whichIs = lists.indexOf(ap);
                    // Keeps the first visible row's pixel offset so the list scrolls to the match
                    // without jumping; 0 when nothing is laid out yet.
                    View v = lView.getChildAt(0);
                    int top = (v == null ? 0 : v.getTop());
                    lView.setItemChecked(whichIs, true);
                    lView.setSelectionFromTop(whichIs, top);
                }
            }
        }
    }
}
