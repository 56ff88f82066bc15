/*
 * Shows the pairing-mode step of the device-add flow as a list of three entries. Tapping an entry
 * stores that item in LinkDeviceAddActivity.selectedSpeakerMode and moves the activity to the
 * password-input step. onCreateView runs a fixed order: initViews builds the items and the
 * adapter, then the click listener is attached to that adapter, then the title bar is skinned and
 * bound. The inflated root view is cached, so a repeated onCreateView reuses it and rebuilds the
 * list. Back finishes the whole host activity.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinImages;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.easylink.SpeakerSelectModeAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.easylink.SpeakerSelectModeItem;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FragEasyLinkNewDeviceMode extends FragEasyLinkBackBase implements Observer {
    @Override
    public void update(Observable o, Object arg) {

    }

    private Resources resources = null;
    private View rootView = null;

    private ListView listView = null;
    private List<SpeakerSelectModeItem> modeItems = new ArrayList<>();
    private String[] modeLabels = null;
    private String[] modeHints = null;
    private int[] modeIcons = null;
    private SpeakerSelectModeAdapter adapter;

    TextView titleText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated only once per instance; every later call reuses it and still
        // runs the setup steps below.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_device_mode, null);
        }

        // initViews must run first: setItemClickListener dereferences the adapter that initViews
        // creates.
        initViews();
        setItemClickListener();
        loadData();
        bindTitleBar(rootView);
        setNextVisible(rootView,false);
        setCancelVisible(rootView, true);
        return rootView;
    }

    public void initViews() {
        // The flag is a static field of the host activity, so it stays set after this fragment
        // goes away.
        LinkDeviceAddActivity.isConnectPending = true;
        resources = WAApplication.instance.getResources();
        listView = (ListView) rootView.findViewById(R.id.vlist);
        titleText = (TextView) rootView.findViewById(R.id.vtxt1);

        // addModeItems reads resources, which is why resources is assigned first.
        addModeItems();
        titleText.setText(SkinStrings.getString("adddevice_Please_select_your_device"));

        adapter = new SpeakerSelectModeAdapter(getActivity());
        adapter.setData(modeItems);
        listView.setAdapter(adapter);
    }

    /**
     * 添加配对连接模式条目
     */
    private void addModeItems() {
        if (modeItems == null) {
            modeItems = new ArrayList<>();
        }
        // Clearing keeps the list at three entries when initViews runs again on a reused view;
        // without it a second pass would leave six.
        modeItems.clear();
        SpeakerSelectModeItem modeItem1 = new SpeakerSelectModeItem();
        modeItem1.id_icon = SkinImages.getImageId("global_into");
        modeItem1.strContext = SkinStrings.getString("creative_device_3");
        modeItem1.color_bg = resources.getColor(R.color.black);
        // The mode numbers run opposite to the string keys: mode 1 shows creative_device_3 and
        // mode 3 shows creative_device_1. The whole item, mode included, is what the next step
        // receives.
        modeItem1.mode = 1;
        modeItems.add(modeItem1);

        SpeakerSelectModeItem modeItem2 = new SpeakerSelectModeItem();
        modeItem2.id_icon = SkinImages.getImageId("global_into");
        modeItem2.strContext = SkinStrings.getString("creative_device_2");
        modeItem2.color_bg = resources.getColor(R.color.black);
        modeItem2.mode = 2;
        modeItems.add(modeItem2);

        SpeakerSelectModeItem modeItem3 = new SpeakerSelectModeItem();
        modeItem3.id_icon = SkinImages.getImageId("global_into");
        modeItem3.strContext = SkinStrings.getString("creative_device_1");
        modeItem3.color_bg = resources.getColor(R.color.black);
        modeItem3.mode = 3;
        modeItems.add(modeItem3);

    }

    public void setItemClickListener() {
        adapter.setOnItemClickListener(new SpeakerSelectModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes the same list that was handed to the adapter, so it maps
                // straight onto modeItems.
                if(modeItems == null)
                    return;
                // The choice goes into a static field so the password step can read it after this
                // fragment is replaced.
                LinkDeviceAddActivity.selectedSpeakerMode = modeItems.get(position);
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
            }
        });
    }

    public void loadData() {
        refreshLayout();
    }

    private void refreshLayout() {
        applyTitleBarSkin(rootView);
    }

    /**
     * After the base handling, back leaves the add-device flow entirely by finishing the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onStepStart() {
        super.onStepStart();
    }
}
