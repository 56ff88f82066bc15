/*
 * Shows a form for joining a network by hand, with four rows keyed by id: 1 network name, 2
 * security, 3 username and 4 password. The rows are built once, on the first onResume, and handed
 * to the adapter on every resume. Tapping the security row opens FragBLELink3SelectSecurity. The
 * chosen value comes back as an OtherNetworkSecurityItem on the EventBus and is written into row
 * 2. Next reads row 1 as the SSID and row 4 as the password and passes them, with bleDevice, to
 * FragBLELink3Connecting. The fragment registers on the bus when its view is created and
 * unregisters in onDestroy.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lp.ble.manager.ApItem;
import com.lp.ble.packet.DeviceInfo;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.adapter.OtherNetworkAdapter;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.model.OtherNetworkItem;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.model.OtherNetworkSecurityItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragBLELink3OtherNetwork extends FragBLELink3Base {

    RecyclerView recyclerView;
    Button nextButton;

    /**
     * Form rows in display order; the lookups below find rows by their id field (1 to 4), not by
     * position.
     */
    List<OtherNetworkItem> items = new ArrayList<>();
    OtherNetworkAdapter adapter;
    /**
     * Lets the rows be built only once, so values written into them survive later resumes, for
     * example the security value set after coming back from the selection screen.
     */
    private boolean dataLoaded = false;

    /**
     * The BLE device being set up; it is handed unchanged to the connecting screen when Next is
     * pressed.
     */
    private DeviceInfo bleDevice;

    public void setBleDevice(DeviceInfo bleDevice) {
        this.bleDevice = bleDevice;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLELink3OtherNetwork";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view can be created again while the fragment instance lives on. The check avoids a
        // second register call, which EventBus rejects for a subscriber that is already
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        rootView = inflater.inflate(R.layout.frag_blelink3_other_network, null);
        initViews();
        bindListeners();
        refreshBackground();
        setupKeyboardDismiss(rootView);
        applyFonts();
        return rootView;
    }

    private void applyBackground() {
        // Clears the list in place instead of replacing it, so a list the adapter may already hold
        // is emptied as well.
        if (items != null) items.clear();
        else items = new ArrayList<>();

        OtherNetworkItem item = new OtherNetworkItem();
        item.label = "Network name:";
        item.id = 1;
        item.name = "";
        items.add(item);

        OtherNetworkItem item1 = new OtherNetworkItem();
        item1.label = "Security:";
        item1.id = 2;
        item1.name = "";
        items.add(item1);

        OtherNetworkItem item2 = new OtherNetworkItem();
        item2.label = "Username:";
        item2.id = 3;
        item2.name = "";
        items.add(item2);

        OtherNetworkItem item3 = new OtherNetworkItem();
        item3.label = "Password:";
        item3.id = 4;
        item3.name = "";
        items.add(item3);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!dataLoaded) {
            dataLoaded = true;
            applyBackground();
        }
        // The same items list is given to the adapter on every resume, so the adapter list and
        // items stay in step for the index-based lookups below.
        adapter.setNetworks(items);
        // 设置适配器
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void initViews() {
        nextButton = rootView.findViewById(R.id.btn_next);
        recyclerView = rootView.findViewById(R.id.recycle_view);

        nextButton.setText(SkinStrings.getString("adddevice_Next"));

        setTitle(rootView, SkinStrings.getString("Other Network"));
        setBackVisible(rootView, false);
        setHomeVisible(rootView, true);
        setRightVisible(rootView, true);

        adapter = new OtherNetworkAdapter(WAApplication.instance.getApplicationContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(WAApplication.instance.getApplicationContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(WAApplication.instance.getApplicationContext(), DividerItemDecoration.VERTICAL));
    }

    @Override
    public void bindListeners() {
        adapter.setOnNetworkClickListener(new OtherNetworkAdapter.OnNetworkClickListener() {
            @Override
            public void onNetworkClick(OtherNetworkItem item) {
                // Only the security row (id 2) reacts to taps. Its current value goes to the
                // selection screen through setSsid.
                if (item.id == 2) {
                    FragBLELink3SelectSecurity fragment = new FragBLELink3SelectSecurity();
                    fragment.setSsid(item.name);
                    LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                    activity.replaceFragment(fragment, true);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: if row 1 holds "Home" and row 4 holds "abc", the ApItem gets SSID and
                // display SSID "Home", and setCredentials receives ("Home", "abc").
                ApItem apItem = startBleSetup();
                FragBLELink3Connecting fragment = new FragBLELink3Connecting();
                fragment.setBleDevice(bleDevice);
                fragment.setCredentials(apItem.getSsid(), requestLocationPermission());
                fragment.setApItem(apItem);
                LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                activity.replaceFragment(fragment, false);
            }
        });
    }

    @Override
    public void refreshBackground() {
        setupTopBar(rootView);
        initBluetoothAdapter();
    }

    /**
     * Tints the btn_background drawable with the active and selected theme colours and puts it
     * behind the Next button. If no tint list is produced, the drawable is used untinted. The
     * bounds are set to the drawable's minimum size.
     */
    private void initBluetoothAdapter() {
        ColorStateList tintList = SkinStrings.createColorStateList(config.ThemeColors.colorActive, config.ThemeColors.colorSelected);
        Drawable wrappedDrawable = getResources().getDrawable(R.drawable.btn_background);
        Drawable wrappedDrawable1 = SkinStrings.wrapDrawable(wrappedDrawable);
        if (tintList != null) {
            wrappedDrawable1 = SkinStrings.tintDrawable(wrappedDrawable1, tintList);
        }
        if (wrappedDrawable1 != null && nextButton != null) {
            wrappedDrawable1.setBounds(0, 0, wrappedDrawable1.getMinimumWidth(), wrappedDrawable1.getMinimumHeight());
            nextButton.setBackground(wrappedDrawable1);
            nextButton.setTextColor(config.ThemeColors.colorSurface);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getActivity() != null) {
            FragmentSwitcher.popBackStack(getActivity());
        }
    }

    /**
     * Builds the access-point item from row 1 alone. Both the SSID and the display SSID get the
     * same text, which is "" when that row cannot be read.
     */
    private ApItem startBleSetup() {
        ApItem apItem = new ApItem();
        String ssid = enableBluetooth();
        apItem.setDisplaySSID(ssid);
        apItem.setSsid(ssid);
        return apItem;
    }

    /**
     * Returns the text of the row with id 4. It returns "" when the adapter or its list is
     * missing, or when no row has id 4.
     */
    private String requestLocationPermission() {
        if (adapter == null) return "";
        if (adapter.getNetworks() == null) return "";
        for (int i = 0; i < adapter.getNetworks().size(); i++) {
            if (items.get(i).id == 4) {
                return items.get(i).name;
            }
        }
        return "";
    }

    /**
     * Same lookup as above, but for the row with id 1, the network name.
     */
    private String enableBluetooth() {
        if (adapter == null) return "";
        if (adapter.getNetworks() == null) return "";
        for (int i = 0; i < adapter.getNetworks().size(); i++) {
            if (items.get(i).id == 1) {
                return items.get(i).name;
            }
        }
        return "";
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so the adapter can be notified
     * directly. An event that arrives before initViews has created the adapter is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectSecurityEvent(OtherNetworkSecurityItem event) {
        if (adapter == null) return;
        if (adapter.getNetworks() == null) return;
        for (int i = 0; i < adapter.getNetworks().size(); i++) {
            if (items.get(i).id == 2) {
                // Only the first row with id 2 is updated. notifyItemChanged(i) redraws just that
                // row instead of the whole list.
                items.get(i).name = event.name;
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }
}
