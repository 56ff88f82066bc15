/*
 * Lets the user pick a security type for a manually entered network from a fixed list, and reports
 * the choice back through EventBus. applyBackground builds six options into items before initViews
 * hands that list to the adapter. A tap records the item and redraws the highlight. When the page
 * is released it returns to the previous page and, if an option was tapped, posts that item, with
 * "None" turned into an empty name.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.adapter.SecurityAdapter2;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.model.OtherNetworkSecurityItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FragBLELink3SelectSecurity extends FragBLELink3Base {

    List<OtherNetworkSecurityItem> items = new ArrayList<>();

    SecurityAdapter2 securityAdapter;
    RecyclerView recyclerView;

    private OtherNetworkSecurityItem selectedItem = null;
    /**
     * Bound to the looper of the thread that creates the fragment; used only to redraw the
     * selection highlight.
     */
    private Handler handler = new Handler();
    /**
     * Used as the adapter's initial selected name, so it must be set before the view is built.
     */
    private String ssid = "";

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLELink3SelectSecurity";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_blelink3_network_select_security, null);
        initViews();
        bindListeners();
        refreshBackground();
        setupPage(rootView);
        applyFonts();
        return rootView;
    }

    @Override
    public void initViews() {

        recyclerView = rootView.findViewById(R.id.recycle_view);

        setTitle(rootView, SkinStrings.getString("Security"));

        showNextButton(rootView, false);
        showBackButton(rootView, true);
        showCloseButton(rootView, true);

        // Must run before setSecurities below, because it fills the items list that the adapter
        // receives.
        applyBackground();

        securityAdapter = new SecurityAdapter2(WAApplication.instance.getApplicationContext());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(WAApplication.instance.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(WAApplication.instance.getApplicationContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(new ColorDrawable(WAApplication.appResources.getColor(R.color.color_33ffffff)));
        recyclerView.addItemDecoration(dividerItemDecoration);

        securityAdapter.setSecurities(items);
        securityAdapter.setSelectedName(ssid);
        recyclerView.setAdapter(securityAdapter);
    }

    @Override
    public void bindListeners() {
        securityAdapter.setOnSecurityClickListener(new SecurityAdapter2.OnSecurityClickListener() {
            @Override
            public void onSecurityClick(final OtherNetworkSecurityItem item) {
                // Recorded at once, so releaseResources sees the choice even if the redraw has not
                // run yet.
                selectedItem = item;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        securityAdapter.setSelectedName(item.name);
                        securityAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void refreshBackground() {
        applyPageSkin(rootView);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (getActivity() != null) {
            FragmentSwitcher.popBackStack(getActivity());
            // Nothing is posted unless an option was tapped. The posted object is the same item
            // the list shows, so renaming "None" changes that list entry too.
            if (selectedItem != null) {
                if (TextUtils.equals(selectedItem.name, "None"))
                    selectedItem.name = "";
                EventBus.getDefault().post(selectedItem);
            }

        }
    }

    /**
     * Clears and refills items in place, so an adapter already holding this list sees the new
     * entries. All six options start unchecked, in the order shown.
     */
    private void applyBackground() {
        if (items != null) {
            items.clear();
        } else {
            items = new ArrayList<>();
        }

        OtherNetworkSecurityItem itemNone = new OtherNetworkSecurityItem();
        itemNone.name = "None";
        itemNone.bChecked = false;
        items.add(itemNone);

        OtherNetworkSecurityItem itemWep = new OtherNetworkSecurityItem();
        itemWep.name = "WEP";
        itemWep.bChecked = false;
        items.add(itemWep);

        OtherNetworkSecurityItem itemWpa = new OtherNetworkSecurityItem();
        itemWpa.name = "WPA";
        itemWpa.bChecked = false;
        items.add(itemWpa);

        OtherNetworkSecurityItem itemWpaEnterprise = new OtherNetworkSecurityItem();
        itemWpaEnterprise.name = "WPA Enterprise";
        itemWpaEnterprise.bChecked = false;
        items.add(itemWpaEnterprise);

        OtherNetworkSecurityItem itemWpa2Enterprise = new OtherNetworkSecurityItem();
        itemWpa2Enterprise.name = "WPA2 Enterprise";
        itemWpa2Enterprise.bChecked = false;
        items.add(itemWpa2Enterprise);

        OtherNetworkSecurityItem itemWpa3Enterprise = new OtherNetworkSecurityItem();
        itemWpa3Enterprise.name = "WPA3 Enterprise";
        itemWpa3Enterprise.bChecked = false;
        items.add(itemWpa3Enterprise);
    }
}
