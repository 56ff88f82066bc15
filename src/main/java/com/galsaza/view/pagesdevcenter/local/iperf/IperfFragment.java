/*
 * Shows a page that runs a network throughput test against the currently selected device and lists
 * the text lines reported back. onCreateView inflates the layout once and reuses it, then wires
 * the views, the listeners and a fresh adapter. The start button clears the list and calls
 * IperfNetwork.connect with the device IP. Lines arrive as EventBusInfo events only while the
 * fragment is resumed. Each event whose ip matches is appended to the list, and its status enables
 * or disables the start and feedback buttons.
 */
package com.galsaza.view.pagesdevcenter.local.iperf;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.ndk.EventBusInfo;
import com.galsaza.ndk.IperfNetwork;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesdevcenter.local.FragSendDebugLogH5;
import com.galsaza.view.pagesdevcenter.local.SendDebugLogFragment;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.AppConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IperfFragment extends Fragment {

    private View rootView;
    private View header;
    private Button backButton;
    private TextView titleView = null;
    private Button moreButton = null;
    private RecyclerView recyclerView;

    private IperfInfoAdapter adapter;
    private Button startButton;

    /**
     * Device IP captured in initViews; each incoming event's ip is compared with it, so events
     * tagged for another device are ignored.
     */
    private String ip = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view outlives view recreation; when reused it must first leave its old parent,
        // because a view can have only one parent and returning it still attached would fail.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iperf_network, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // These run on every onCreateView, even for a reused root, so listeners are set again and
        // a new adapter replaces the old one, dropping earlier lines.
        initViews();
        setListeners();
        onViewsReady();

        return rootView;
    }

    // UI Initialization
    public void initViews() {
        header = rootView.findViewById(R.id.vheader);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        recyclerView = rootView.findViewById(R.id.recycle_view);
        startButton = rootView.findViewById(R.id.btn_start);

        titleView.setText(SkinStrings.getString("Iperf Test"));

        moreButton.setVisibility(View.VISIBLE);
        moreButton.setText(SkinStrings.getString("Feedback"));
        moreButton.setBackground(null);

        // Read once per view creation; a device selected later is only picked up when the view is
        // created again.
        ip = WAApplication.instance.currentDevice.IP;

        adapter = new IperfInfoAdapter(getActivity());

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

    }

    // Listener for the interactions
    public void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });


        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The H5 log page needs an internet connection and shows a toast without one; the
                // other log page opens with no check.
                if (AppConfig.useH5DebugLog) {

                    if (NetworkUtils2.isNetworkConnected()) {
                        FragSendDebugLogH5 frag = new FragSendDebugLogH5();
                        FragmentSwitcher.addFragment(getActivity(), R.id.vcontent, frag, true);

                    } else {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("setting_Please_make_sure_you_are_connected_to_the_internet"));
                    }
                } else {
                    SendDebugLogFragment frag = new SendDebugLogFragment();
                    FragmentSwitcher.addFragment(getActivity(), R.id.vcontent, frag, true);
                }
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A null list means empty here; the adapter's addItem and getItemCount both
                    // accept it.
                    adapter.setItems(null);
                    adapter.notifyDataSetChanged();

                    String ip = IperfFragment.this.ip;
                    // Nothing is read back from this call; the list fills only through
                    // onReceiveEventMessage.
                    new IperfNetwork().connect(ip, 5001, 64*1024, 30 * 2);

                } catch (Exception exception) {
                    // Any exception is only printed, leaving the list cleared and the buttons
                    // unchanged.
                    exception.printStackTrace();
                }
            }
        });

    }

    public void onViewsReady() {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so events posted while the page is paused or covered
        // are not delivered to it and their lines never reach the list.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEventMessage(EventBusInfo message) {
        // Guards against an event arriving before initViews has created the adapter.
        if (adapter == null) {
            return;
        }


        if (TextUtils.equals(ip, message.ip)) {

            // Status 1 disables start and feedback, status 0 enables them again, and any other
            // status leaves them as they are; the body is appended in every case.
            if (message.status == 1) {
                startButton.setEnabled(false);
                moreButton.setEnabled(false);

            } else if (message.status == 0) {
                startButton.setEnabled(true);
                moreButton.setEnabled(true);
            }

            adapter.addItem(message.body);
            // Scrolls to the end so the newest line stays in view.
            recyclerView.smoothScrollToPosition(adapter.getItems().size());

        }


    }


}
