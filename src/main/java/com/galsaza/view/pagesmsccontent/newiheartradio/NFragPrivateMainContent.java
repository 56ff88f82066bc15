/*
 * Builds the main browse screen for a radio account: a header with back and search buttons, a tab
 * group that swaps tab fragments into the container frame, and a slide-out menu list whose rows
 * open further pages. onCreateView inflates the layout once, then runs initViews, setListeners and
 * initData in that order, because the listener and data steps use the views that initViews looks
 * up; after that it starts preloading home, menu and user data. The shared itemInfo is handed to
 * each child fragment created here, and the click handlers use its activity and fragment id to
 * replace the page. After dialogs are dismissed, a logout notice is shown unless a static skip
 * flag was set.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.iheartradio.MenuAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.newiheartradio.IHeartMenuItem;
import com.galsaza.model.newiheartradio.IHeartSettingItem;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioBase;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioCustomRadio;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioForYou;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioLiveRadio;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioMyStations1;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioPerfectFor;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioPodcasts;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioSearch;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.iheartradio.api.IHeartRadioUrls;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import config.AppConfig;
import config.colors.ColorPalette;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class NFragPrivateMainContent extends IHeartRadioBase implements Observer {
    /**
     * Static, so the last chosen tab index (0 For You, 1 My Stations, 2 Perfect For) is shared by
     * all instances; only the tab listener writes it.
     */
    public static int selectedTab = 0;
    protected FrameLayout containerLayout;
    View headerView;
    private Button backButton = null, searchButton = null;
    private TextView titleView = null;
    private ImageView slideMenuIcon = null;
    RelativeLayout slideContentLayout;
    private LinearLayout slideMenuLayout = null;
    /**
     * Slide-menu list whose adapter and rows are built in setPullToRefreshMode.
     */
    private PTRListView listView4 = null;
    private MenuAdapter adapter = null;

    private RadioGroup tabGroup = null;
    private RadioButton forYouRadio = null, myStationsRadio = null, perfectForRadio = null;
    private LinearLayout tabLayout = null;
    /**
     * Menu rows are appended by setPullToRefreshMode on each initData call; the list is never
     * cleared here.
     */
    private List<IHeartMenuItem> items = new ArrayList<IHeartMenuItem>();

    /**
     * Tab fragments are created lazily and then reused, so switching back to a tab shows the same
     * instance.
     */
    private Fragment forYouFragment, myStationsFragment, perfectForFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated rootView is kept, so when the view is created again, setup and preloading
        // are skipped and the earlier views and listeners stay in place.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_niheartradio_private_maincontent, null);

            initViews();
            setListeners();
            initData();
            initPageView(rootView);

            // All three preloads pass null callbacks, so their results are not handled in this
            // class.
            IHeartDataLoader.preloadHomeData(false, null);
            IHeartDataLoader.preloadMenuData(false, null);
            IHeartDataLoader.preloadUserData(deviceUuid, false, (IHeartDataLoader.LoadCallback) null);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the footer visible while this page is shown.
        FragMenuContentCT.setFooterHidden(this.getActivity(), false);
    }

    @Override
    public void initViews() {
        containerLayout = (FrameLayout) rootView.findViewById(R.id.container);
        headerView = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        tabLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.vradio_group);
        forYouRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
        myStationsRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
        perfectForRadio = (RadioButton) rootView.findViewById(R.id.radio_three);

        searchButton = (Button) rootView.findViewById(R.id.vmore);
        // The right header button is turned into a search button.
        searchButton.setBackgroundResource(R.drawable.select_icon_navigation_search);
        searchButton.setVisibility(View.VISIBLE);

        // The third tab is hidden, though its text and color are still set like the others.
        perfectForRadio.setVisibility(View.GONE);

        forYouRadio.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_For_You"));
        myStationsRadio.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_My_Stations"));
        perfectForRadio.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Perfect_For"));

        slideMenuIcon = (ImageView) rootView.findViewById(R.id.viv_slidemenu);
        slideContentLayout = (RelativeLayout) rootView.findViewById(R.id.vslidecontent);
        slideMenuLayout = (LinearLayout) rootView.findViewById(R.id.layout_slide_menu);
        listView4 = (PTRListView) rootView.findViewById(R.id.vcombox_list);
        listView4.setMode(PullToRefreshBase.Mode.BOTH);
        listView4.setJustScrolling(true);

        titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_iHeartRadio").toUpperCase());
    }

    @Override
    public void setListeners() {
        searchButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        slideMenuIcon.setOnClickListener(clickListener);
        slideMenuLayout.setOnClickListener(clickListener);

        tabGroup.setOnCheckedChangeListener(checkedListener);

        listView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Titles are read once when the listener is created; a clicked row is matched by
            // comparing its value with them, and the rows were filled from the same string keys.
            String liveRadioTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Live_Radio");
            String customRadioTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Custom_Radio");
            String podcastsTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Podcasts");
            String settingsTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Settings");

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // list positions are offset by one against the adapter's items
                if (position - 1 >= 0 && position - 1 < adapter.getItems().size()) {
                    // Example: list position 2 picks adapter item 1, the Custom Radio row;
                    // position 0 or any position past the last item does nothing.
                    IHeartMenuItem item = adapter.getItems().get(position - 1);
                    // Stores the chosen value and redraws so the adapter can mark the clicked row.
                    adapter.setSelectedValue(item.value);
                    adapter.notifyDataSetChanged();

                    if (item.value.equals(liveRadioTitle)) {
                        IHeartRadioLiveRadio frag = new IHeartRadioLiveRadio();
                        frag.setItemInfo(itemInfo);
                        // Each page is opened in place of this one, using the host activity and
                        // fragment id from itemInfo.
                        replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), frag, true);
                    } else if (item.value.equals(customRadioTitle)) {
                        IHeartRadioCustomRadio frag = new IHeartRadioCustomRadio();
                        frag.setItemInfo(itemInfo);
                        replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), frag, true);
                    } else if (item.value.equals(podcastsTitle)) {
                        IHeartRadioPodcasts frag = new IHeartRadioPodcasts();
                        frag.setItemInfo(itemInfo);
                        replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), frag, true);
                    } else if (item.value.equals(settingsTitle)) {
                        // Settings also sets the item's own selected flag and receives a freshly
                        // built list of rows, so the user name and explicit-content state are read
                        // at click time.
                        item.selected = true;
                        NFragPrivateMainSettings frag = new NFragPrivateMainSettings();
                        frag.setItems(buildSettingsItems());
                        frag.setItemInfo(itemInfo);
                        replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), frag, true);
                    }
                }
            }
        });
    }


    @Override
    public void initData() {
        // Colors and the menu are set before the first tab is shown; the menu step needs the list
        // view found in initViews.
        applyTextColors();
        setPullToRefreshMode();

        // Shows For You as the starting tab, creating it only if absent and refreshing its
        // itemInfo every time.
        if (forYouFragment == null)
            forYouFragment = new IHeartRadioForYou();
        ((IHeartRadioForYou) forYouFragment).setItemInfo(itemInfo);
        FragmentSwitcher.replaceFragment(getActivity(), R.id.container, forYouFragment, false);
    }

    /**
     * Builds the slide-menu rows Live Radio, Custom Radio, an optional Podcasts and Settings, then
     * attaches them through a new MenuAdapter.
     */
    private void setPullToRefreshMode() {
        // Recreates the list if it was set to null, so the adds below always have a target.
        if (items == null) {
            items = new ArrayList<>();
        }

        IHeartMenuItem liveRadioItem = new IHeartMenuItem();
        liveRadioItem.value = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Live_Radio");
        items.add(liveRadioItem);

        IHeartMenuItem customRadioItem = new IHeartMenuItem();
        customRadioItem.value = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Custom_Radio");
        items.add(customRadioItem);

        IHeartMenuItem podcastsItem = new IHeartMenuItem();
        podcastsItem.value = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Podcasts");
        // Podcasts is added only when the AppConfig podcast flag is on and the current device
        // reports a non-empty podcast status; each null check stops at a missing device or status.
        // Example: without it there are three rows, so list position 3 opens Settings instead of
        // Podcasts.
        if (AppConfig.iheartPodcastEnabled && WAApplication.instance.currentDevice != null && WAApplication.instance.currentDevice.devStatus != null && !TextUtils.isEmpty(WAApplication.instance.currentDevice.devStatus.new_iheart_podcast)) {
            items.add(podcastsItem);
        }

        IHeartMenuItem settingsItem = new IHeartMenuItem();
        settingsItem.value = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Settings");
        items.add(settingsItem);

        // With no host activity, no adapter is created and the list shows no rows.
        if (itemInfo != null && itemInfo.getFragmentActivity() != null) {
            adapter = new MenuAdapter(itemInfo.getFragmentActivity());
            adapter.setItems(items);
            listView4.setAdapter(adapter);
        }
    }

    /**
     * Switches the container to the chosen tab and records selectedTab; every change first closes
     * the slide menu.
     */
    RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            slideMenuLayout.setVisibility(View.GONE);

            if (forYouRadio.getId() == checkedId) {//For You
                selectedTab = 0;
                if (forYouFragment == null)
                    forYouFragment = new IHeartRadioForYou();
                ((IHeartRadioForYou) forYouFragment).setItemInfo(itemInfo);
                FragmentSwitcher.replaceFragment(getActivity(), R.id.container, forYouFragment, false);
            } else if (myStationsRadio.getId() == checkedId) {// My Stations
                selectedTab = 1;
                // My Stations gets itemInfo only once, when it is created, while the other two
                // tabs get it again on each switch.
                if (myStationsFragment == null) {
                    myStationsFragment = new IHeartRadioMyStations1();
                    ((IHeartRadioMyStations1) myStationsFragment).setItemInfo(itemInfo);
                }
                FragmentSwitcher.replaceFragment(getActivity(), R.id.container, myStationsFragment, false);
            } else if (perfectForRadio.getId() == checkedId) {// Perfect For
                selectedTab = 2;
                if (perfectForFragment == null)
                    perfectForFragment = new IHeartRadioPerfectFor();
                ((IHeartRadioPerfectFor) perfectForFragment).setItemInfo(itemInfo);
                FragmentSwitcher.replaceFragment(getActivity(), R.id.container, perfectForFragment, false);
            }
        }
    };

    /**
     * One listener serves the header and slide-menu views and routes each click by comparing the
     * clicked view with the stored fields.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        @TargetApi(19)
        public void onClick(View v) {
            if (v == backButton) {
                // Back returns to the browse page when the host is MusicContentPagersActivity; any
                // other host activity is closed.
                if (itemInfo.getFragmentActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) itemInfo.getFragmentActivity()).showBrowse(true);
                } else
                    itemInfo.getFragmentActivity().finish();
            } else if (v == searchButton) {
                IHeartRadioSearch frag = new IHeartRadioSearch();
                frag.setItemInfo(itemInfo);
                replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), frag, true);
            } else if (v == slideMenuLayout) {
                // Tapping the open menu layout hides it, and the icon shows it again.
                slideMenuLayout.setVisibility(View.GONE);
            } else if (v == slideMenuIcon) {
                slideMenuLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    private void applyTextColors() {
        // The tab labels and the title all use the same white from ColorPalette.
        forYouRadio.setTextColor(ColorPalette.colorPercent100White);
        myStationsRadio.setTextColor(ColorPalette.colorPercent100White);
        perfectForRadio.setTextColor(ColorPalette.colorPercent100White);
        titleView.setTextColor(ColorPalette.colorPercent100White);
    }

    /**
     * Returns seven rows in order: Account, Logged In As, Options, Explicit Content, Legal, Terms
     * of Use, Privacy Policy. The three group titles are passed 0 and a null value, the four
     * entries 1.
     */
    private List<IHeartSettingItem> buildSettingsItems() {
        List<IHeartSettingItem> items = new ArrayList<IHeartSettingItem>();

        String accountTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Account");
        String optionsTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Options");
        String legalTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Legal");

        String loggedInAsTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Logged_In_As");
        String explicitContentTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Explicit_Content");

        String termsOfUseTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Terms_of_Use");
        String privacyPolicyTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Privacy_Policy");

        items.add(new IHeartSettingItem(accountTitle, 0, null));
        String loginName = IHeartRadioUserManager.getInstance().getUserInfo(deviceUuid).name;
        // A null user name becomes an empty string, so the row shows nothing rather than null.
        items.add(new IHeartSettingItem(loggedInAsTitle, 1, loginName == null ? "" : loginName));
        items.add(new IHeartSettingItem(optionsTitle, 0, null));

        String customRadio = IHeartRadioUserManager.getInstance().getUserInfo(deviceUuid).customRadio;
        // The user's customRadio value sets Explicit Content: "0" gives Off, "1" gives On, and any
        // other value gives null.
        String explicitContentValue = customRadio.equals("0") ? SkinStrings.getString("iheartradio_Off") : customRadio.equals("1") ? SkinStrings.getString("iheartradio_On") : null;
        items.add(new IHeartSettingItem(explicitContentTitle, 1, explicitContentValue));
        items.add(new IHeartSettingItem(legalTitle, 0, null));
        items.add(new IHeartSettingItem(termsOfUseTitle, 1, null));
        items.add(new IHeartSettingItem(privacyPolicyTitle, 1, null));

        return items;
    }


    @Override
    protected void dismissDialogs() {
        // The base dismissal runs first; then the flag decides whether the logout notice follows.
        super.dismissDialogs();
        // a set skip flag is consumed once instead of showing the logout notice
        if (IHeartRadioUrls.skipRefresh) {
            IHeartRadioUrls.skipRefresh = false;
        } else {
            showLogoutDialog();
        }
    }

    MessageDialog logoutDialog = null;

    /**
     * Shows a single-button notice that the account has logged out; a copy still showing is
     * dismissed first, so only one is open.
     */
    private void showLogoutDialog() {
        if (itemInfo.getFragmentActivity() == null && !(itemInfo.getFragmentActivity() instanceof MusicContentPagersActivity)) {
            return;
        }

        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }

        logoutDialog = new MessageDialog(itemInfo.getFragmentActivity(), R.style.CustomDialog);
        // The dialog is shown first and filled in afterwards; the title stays null and only the
        // confirm button is used.
        logoutDialog.show();

        String Title = null;
        String Message = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_iHeartRadio_account_has_logout");
        String ConfirmBtnTitle = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_I_got_it");

        logoutDialog.setTitle(Title);
        logoutDialog.setMessage(Message);
        logoutDialog.setConfirmText(ConfirmBtnTitle);

        logoutDialog.setTwoButtonMode(false);
        // Outside taps and back cannot close it, so the confirm button is the only way out.
        logoutDialog.setCanceledOnTouchOutside(false);
        logoutDialog.setCancelable(false);

        logoutDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutDialog.dismiss();
                // In MusicContentPagersActivity, confirm clears the back stack and puts the tab
                // index page in place; under other hosts it only closes the dialog.
                if (itemInfo.getFragmentActivity() != null && itemInfo.getFragmentActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) itemInfo.getFragmentActivity()).clearBackStack();
                    NFragTabIndexPage frag = new NFragTabIndexPage();
                    frag.setItemInfo(itemInfo);
                    FragmentSwitcher.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), frag, false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns false in every case; this page takes no action of its own on back.
     */
    public boolean onBackPressed() {
        return false;
    }

}
