/*
 * Hosts the iHeartRadio source picker for an alarm in one of two modes, chosen by showHeader when
 * the view is first built. With the header, a Recently tab and a Favorites tab swap two reused
 * child fragments into R.id.viheart_content, and Recently is shown first. Without it, the whole
 * R.id.vfrag container is replaced by the general iHeartRadio index page. Tab changes go through
 * tabHandler messages 1 and 2, and pending messages are dropped on pause.
 */
package com.galsaza.view.pagesdevconfig.alexa_alarm.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.newiheartradio.NFragTabIndexPage;
import com.galsaza.view.pagesmsccontent.newiheartradio.utils.IHeartItemInfo;

import config.ThemeColors;

public class FragAlarmiHeartMain extends FragAlexaAlarmBase {
    View headerView, radioLayout;
    TextView titleView;
    Button backButton, moreButton;
    RadioGroup tabGroup;
    RadioButton recentlyTab, favoritesTab;
    DeviceItem device;

    FragAlarmiHeartRecently recentlyFragment;
    FragAlarmiHeartFavorites favoritesFragment;
    boolean showHeader = false;

    /**
     * Must be called before onCreateView, because initViews reads the flag once and the built view
     * is kept afterwards.
     */
    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    /**
     * Message 1 shows Recently and message 2 shows Favorites. Posting them runs the fragment
     * switch as its own message after the checked-change listener returns.
     */
    private Handler tabHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    showRecentlyTab();
                    break;
                case 2:
                    showFavoritesTab();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_alarm_iheart_main, null);

            initViews();

            setListeners();

            initData();
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tabHandler != null) {
            tabHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void initViews() {
        // header area
        headerView = rootView.findViewById(R.id.vheader);
        radioLayout = rootView.findViewById(R.id.radiobtns_layout);
        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        backButton = (Button)rootView.findViewById(R.id.vback);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        tabGroup = (RadioGroup)rootView.findViewById(R.id.radiogroup);
        recentlyTab = (RadioButton)rootView.findViewById(R.id.radio_one);
        favoritesTab = (RadioButton)rootView.findViewById(R.id.radio_two);

        // Tab labels switch between colorSecondary and colorPrimary through a selector depending
        // on their state.
        titleView.setText("iHeartradio".toUpperCase());
        recentlyTab.setText(SkinStrings.getString("Recently").toUpperCase());
        favoritesTab.setText(SkinStrings.getString("Favorites").toUpperCase());
        recentlyTab.setTextColor(SkinStrings.createColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        favoritesTab.setTextColor(SkinStrings.createColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        initPageView(rootView);

        createTabFragments();

        // Header and tabs start hidden, and with no selected device they stay hidden and no page
        // is shown.
        headerView.setVisibility(View.GONE);
        radioLayout.setVisibility(View.GONE);

        device = WAApplication.instance.selectedDevice;
        if (device == null) {
            return;
        }
        deviceUuid = device.uuid;
        if (showHeader) {
            // show header area
            headerView.setVisibility(View.VISIBLE);
            radioLayout.setVisibility(View.VISIBLE);

            showRecentlyTab();
        } else {
            showIndexPage();
        }
    }

    /**
     * Each child is created only once and then reused, and a fresh arguments bundle holding one
     * tag string is set on each.
     */
    private void createTabFragments() {
        // set data to new instance
        if (recentlyFragment == null) {
            recentlyFragment = new FragAlarmiHeartRecently();
        }
        Bundle args = new Bundle();
        args.putString("iheart recently tag", "iheart recently tag");
        recentlyFragment.setArguments(args);

        if (favoritesFragment == null) {
            favoritesFragment = new FragAlarmiHeartFavorites();
        }
        args = new Bundle();
        args.putString("iheart favorites tag", "iheart favorites tag");
        favoritesFragment.setArguments(args);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored once the fragment is detached, since popping the back stack needs the
                // activity.
                if (getActivity() == null) {
                    return;
                }
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == recentlyTab.getId()) {
                    tabHandler.sendEmptyMessage(1);
                } else if (checkedId == favoritesTab.getId()) {
                    tabHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    private void showRecentlyTab() {
        // The visible hint is set before switching so the favorites list recomputes its mark from
        // the current preset.
        recentlyFragment.setUserVisibleHint(true);
        FragmentSwitcher.switchFragment(getActivity(), recentlyFragment, R.id.viheart_content);
    }

    private void showFavoritesTab() {
        favoritesFragment.setUserVisibleHint(true);
        FragmentSwitcher.switchFragment(getActivity(), favoritesFragment, R.id.viheart_content);
    }

    /**
     * Replaces R.id.vfrag, which holds this fragment's own area, with the index page. The
     * IHeartItemInfo tells that page to use the same container.
     */
    private void showIndexPage() {
        IHeartItemInfo info = new IHeartItemInfo(getActivity(), R.id.vfrag, 1);
        NFragTabIndexPage pg = new NFragTabIndexPage();
        pg.setItemInfo(info);
        FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, pg, false);
    }
}
