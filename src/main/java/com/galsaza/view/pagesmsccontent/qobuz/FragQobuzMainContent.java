/*
 * Builds the main browse page for the streaming service. Six radio tabs swap cached child
 * fragments into the inner container, a slide-out menu opens full-page sections, and a header row
 * in that menu logs the user out. onCreateView inflates the layout once and then runs initViews,
 * bindListeners and applyTheme in that order; initViews must run first because the other two use
 * the views it looks up. Tab changes go through onTabSelected, which records the choice in the
 * static selectedTab and repaints the tab backgrounds. Menu taps go both to messageHandler, which
 * highlights the row, and to onMenuItemClicked, which opens the section.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.adapter.qobuz.SlideMenuAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzGetUserInfoItem;
import com.galsaza.model.qobuz.QobuzMenuItem;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.qobuz.options.favorites.FragQobuzFavorites;
import com.galsaza.view.pagesmsccontent.qobuz.options.playlist.FragOptionsPlaylist;
import com.galsaza.view.pagesmsccontent.qobuz.options.purchases.FragQobuzPurchases;
import com.galsaza.view.pagesmsccontent.qobuz.options.search.FragQobuzSearchMain;
import com.galsaza.view.pagesmsccontent.qobuz.options.streaming.FragStreaming;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields used here but not declared, such as rootView, appContext and dialogItem, and the helpers
 * switchFragment, navigateBack, initPageView and onRefreshData, come from FragQobuzBase or its
 * ancestors.
 */
public class FragQobuzMainContent extends FragQobuzBase {
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    /**
     * A badge showing how many genres are chosen; updateRefreshMode sets its text and visibility.
     */
    private TextView genreCountView = null;

    /**
     * The six tabs below correspond, in declaration order, to selectedTab values 1 through 6 and
     * to the tabId cases in updateTabBackground.
     */
    private RadioGroup tabGroup = null;
    private RadioButton newReleasesTab = null;
    private RadioButton playlistTab = null;
    private RadioButton streamingChartsTab = null;
    private RadioButton downloadChartsTab = null;
    private RadioButton selectedByQobuzTab = null;
    private RadioButton selectedByMediaTab = null;

    private FrameLayout contentFrame = null;
    private LinearLayout slideMenuLayout = null;
    private PTRListView pullToRefreshList = null;

    private ImageView slideMenuButton = null;

    /**
     * The order matters: the slide menu's click positions are used directly as indexes into this
     * list by onMenuItemClicked and messageHandler. initViews appends the entries, and it runs
     * only while rootView is null, so they are added once per fragment instance.
     */
    private List<QobuzMenuItem> menuItems = new ArrayList<QobuzMenuItem>();
    private SlideMenuAdapter menuAdapter = null;

    private TextView logoutView = null;

    // the tab selected last time (1-6)
    public static int selectedTab = 1;

    private Resources resources4 = null;

    /**
     * Each tab's fragment is created on its first selection and then reused, so returning to a tab
     * shows the same instance rather than a new one.
     */
    private Fragment newReleaseFragment = null;
    private Fragment playlistFragment = null;
    private Fragment streamingChartsFragment = null;
    private Fragment downloadChartsFragment = null;
    private Fragment selectedByQobuzFragment = null;
    private Fragment selectedByMediaFragment = null;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The shared footer, hidden on the login page, is shown again while this page is shown.
        FragMenuContentCT.setFooterHidden(getActivity(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and initialises the page. Later calls return the same view
        // tree, so listeners, menu rows and the list header are not added a second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qobuz_main_content, null);
            initViews();
            bindListeners();
            applyTheme();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The badge is recomputed each time the page resumes, so it reflects whatever genre
        // selection QobuzLocalStore holds when the page comes back into view.
        updateRefreshMode();
    }

    /**
     * The badge shows a count only when the stored comma-separated genre ids name fewer genres
     * than the full genre list. For example, with 10 genres and ids "3,7", the split gives 2, and
     * since 2 < 10 the badge reads "2". With no genres, an empty id string, or all 10 ids, it is
     * hidden. INVISIBLE keeps the badge's layout space, unlike GONE.
     */
    private void updateRefreshMode() {
        List<QobuzBaseItem> genres = QobuzLocalStore.getInstance().getGenres();
        if (genres == null || genres.size() <= 0) {
            genreCountView.setText("");
            genreCountView.setVisibility(View.INVISIBLE);
        } else {
            String genreIds = QobuzLocalStore.getInstance().getGenreIds();
            if (StringUtils.isEmpty(genreIds)) {
                genreCountView.setText("");
                genreCountView.setVisibility(View.INVISIBLE);
            } else {
                // String.split drops trailing empty strings, so "3,7," still counts 2 ids, and ","
                // alone yields a zero-length array, which takes the hidden branch below.
                String genreArray[] = genreIds.split(",");
                if (genreArray == null || genreArray.length <= 0) {
                    genreCountView.setText("");
                    genreCountView.setVisibility(View.INVISIBLE);
                } else {
                    // A count equal to or larger than the genre list is treated as every genre
                    // being chosen, so no badge is shown.
                    if (genreArray.length < genres.size()) {
                        genreCountView.setText(genreArray.length + "");
                        genreCountView.setVisibility(View.VISIBLE);
                    } else {
                        genreCountView.setText("");
                        genreCountView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void initViews() {
        resources4 = WAApplication.instance.getResources();
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        genreCountView = (TextView) rootView.findViewById(R.id.vgenre_count);

        tabGroup = (RadioGroup) rootView.findViewById(R.id.vradio_group);
        newReleasesTab = (RadioButton) rootView.findViewById(R.id.radio_one);
        playlistTab = (RadioButton) rootView.findViewById(R.id.radio_two);
        streamingChartsTab = (RadioButton) rootView.findViewById(R.id.radio_three);
        downloadChartsTab = (RadioButton) rootView.findViewById(R.id.radio_four);
        selectedByQobuzTab = (RadioButton) rootView.findViewById(R.id.radio_five);
        selectedByMediaTab = (RadioButton) rootView.findViewById(R.id.radio_six);

        contentFrame = (FrameLayout) rootView.findViewById(R.id.container);
        slideMenuLayout = (LinearLayout) rootView.findViewById(R.id.layout_slide_menu);
        slideMenuButton = (ImageView) rootView.findViewById(R.id.viv_slidemenu);
        // This pull-to-refresh list holds the slide-menu rows, not the tab content, which goes
        // into contentFrame.
        pullToRefreshList = (PTRListView) rootView.findViewById(R.id.vcombox_list);
        pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshList.setJustScrolling(true);

        newReleasesTab.setText(SkinStrings.getString("qobuz_New_Releases"));
        playlistTab.setText(SkinStrings.getString("qobuz_Qobuz_Playlist"));
        streamingChartsTab.setText(SkinStrings.getString("qobuz_Streaming_charts"));
        downloadChartsTab.setText(SkinStrings.getString("qobuz_Download_charts"));
        selectedByQobuzTab.setText(SkinStrings.getString("qobuz_Selected_by_Qobuz"));
        selectedByMediaTab.setText(SkinStrings.getString("qobuz_Selected_by_the_Media"));

        titleView.setText(SkinStrings.getString("qobuz_Qobuz").toUpperCase());
        initPageView(rootView);
        moreButton.setVisibility(View.VISIBLE);
        Drawable moreBackground = WAApplication.instance.getResources().getDrawable(R.drawable.selector_icon_qobuz_more);
        moreButton.setBackground(moreBackground);

        // The menu rows are built in the fixed order Search, Playlists, Favorites, Purchases,
        // Streaming. onMenuItemClicked later tells them apart by comparing titles with these same
        // skin strings, so a row's title must stay unique and match the string used there.
        QobuzMenuItem searchItem = new QobuzMenuItem();
        searchItem.title = SkinStrings.getString("qobuz_Search");
        searchItem.defaultIconRes = R.drawable.sourcemanage_qobuz_002_default;
        searchItem.selectedIconRes = R.drawable.sourcemanage_qobuz_002_selected;
        menuItems.add(searchItem);

        QobuzMenuItem playlistItem = new QobuzMenuItem();
        playlistItem.title = SkinStrings.getString("qobuz_Playlists");
        playlistItem.defaultIconRes = R.drawable.sourcemanage_qobuz_004_default;
        playlistItem.selectedIconRes = R.drawable.sourcemanage_qobuz_004_selected;
        menuItems.add(playlistItem);

        QobuzMenuItem favoritesItem = new QobuzMenuItem();
        favoritesItem.title = SkinStrings.getString("qobuz_Favorites");
        favoritesItem.defaultIconRes = R.drawable.sourcemanage_qobuz_005_default;
        favoritesItem.selectedIconRes = R.drawable.sourcemanage_qobuz_005_selected;
        menuItems.add(favoritesItem);

        QobuzMenuItem purchasesItem = new QobuzMenuItem();
        purchasesItem.title = SkinStrings.getString("qobuz_Purchases");
        purchasesItem.defaultIconRes = R.drawable.sourcemanage_qobuz_006_default;
        purchasesItem.selectedIconRes = R.drawable.sourcemanage_qobuz_006_selected;
        menuItems.add(purchasesItem);

        QobuzMenuItem streamingItem = new QobuzMenuItem();
        streamingItem.title = SkinStrings.getString("qobuz_Streaming");
        streamingItem.defaultIconRes = R.drawable.sourcemanage_qobuz_028_default;
        streamingItem.selectedIconRes = R.drawable.sourcemanage_qobuz_028_selected;
        menuItems.add(streamingItem);

        // The header carries the account name and the logout label. It is inflated without a
        // parent and attached to the list below.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_qobuz_slidemenu_header, null);
        logoutView = (TextView) headerView.findViewById(R.id.vlogout);
        TextView emailView = (TextView) headerView.findViewById(R.id.vlable_email);
        // The username is filled in only when the current device, its extended info and its UUID
        // are all present; otherwise the label keeps whatever text the layout gives it.
        if (WAApplication.instance.currentDevice != null) {
            DeviceInfoExt infoExt = WAApplication.instance.currentDevice.devInfoExt;
            if (infoExt != null) {
                if (infoExt.getDeviceUUID() != null) {
                    emailView.setText(QobuzLocalStore.getInstance().getUserInfo(infoExt.getDeviceUUID()).username);
                }
            }
        }

        logoutView.setText(SkinStrings.getString("qobuz_logout"));

        // ListView on older Android versions accepts addHeaderView only before setAdapter, so the
        // header is added first.
        pullToRefreshList.getRefreshableView().addHeaderView(headerView);
        menuAdapter = new SlideMenuAdapter(appContext);
        menuAdapter.setItems(menuItems);
        pullToRefreshList.setAdapter(menuAdapter);

        logoutView.setOnClickListener(clickListener);

        // A tap is handled in two ways. The position is sent as the message's what value, so the
        // row highlight is applied on a later pass of the handler's queue. The section switch
        // happens immediately.
        menuAdapter.setOnItemClickListener(new SlideMenuAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                messageHandler.sendEmptyMessage(position);
                onMenuItemClicked(position);
            }
        });

        // The page always opens on the new-releases content. This matches updateTabBackground(1)
        // in applyTheme, and it does not consult selectedTab.
        if (newReleaseFragment == null)
            newReleaseFragment = new FragQobuzNewRelease();
        FragmentSwitcher.replaceFragment(getActivity(), R.id.container, newReleaseFragment, false);
    }

    @Override
    public void bindListeners() {
        // Every click on the page goes through the single clickListener, which dispatches by
        // comparing view identity.
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        slideMenuLayout.setOnClickListener(clickListener);
        slideMenuButton.setOnClickListener(clickListener);

        // RadioGroup fires this only when the checked button changes, so tapping the tab that is
        // already checked does not reload its content.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onTabSelected(checkedId);
            }
        });
    }

    @Override
    public void applyTheme() {
        genreCountView.setTextColor(ThemeColors.colorAccent);

        // One tinted drawable is built once and shared by all tabs. updateTabBackground first
        // clears every tab, so only one tab holds it at a time.
        if (selectedTabBackground == null)
            selectedTabBackground = SkinStrings.tintDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color), ThemeColors.colorAccent);

        newReleasesTab.setTextColor(SkinStrings.createTextColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        playlistTab.setTextColor(SkinStrings.createTextColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        streamingChartsTab.setTextColor(SkinStrings.createTextColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        downloadChartsTab.setTextColor(SkinStrings.createTextColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        selectedByQobuzTab.setTextColor(SkinStrings.createTextColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        selectedByMediaTab.setTextColor(SkinStrings.createTextColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));

        // The first tab is highlighted to match the new-releases fragment that initViews placed in
        // the container.
        updateTabBackground(1);
    }

    /**
     * All six backgrounds are cleared before one is set, so a tabId outside 1 to 6 leaves no tab
     * highlighted. The drawable is built here too if it is still null, so this method works even
     * if called before applyTheme has created it.
     */
    private void updateTabBackground(int tabId) {
        if (selectedTabBackground == null)
            selectedTabBackground = SkinStrings.tintDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color), ThemeColors.colorAccent);

        newReleasesTab.setBackground(null);
        playlistTab.setBackground(null);
        streamingChartsTab.setBackground(null);
        downloadChartsTab.setBackground(null);
        selectedByQobuzTab.setBackground(null);
        selectedByMediaTab.setBackground(null);

        if (selectedTabBackground != null) {
            if (tabId == 1) {
                newReleasesTab.setBackground(selectedTabBackground);
            } else if (tabId == 2) {
                playlistTab.setBackground(selectedTabBackground);
            } else if (tabId == 3) {
                streamingChartsTab.setBackground(selectedTabBackground);
            } else if (tabId == 4) {
                downloadChartsTab.setBackground(selectedTabBackground);
            } else if (tabId == 5) {
                selectedByQobuzTab.setBackground(selectedTabBackground);
            } else if (tabId == 6) {
                selectedByMediaTab.setBackground(selectedTabBackground);
            }
        }
    }

    /**
     * Sections are chosen by title, not by position, and a title that matches none of the five
     * strings does nothing. Each tap creates a new section fragment and places it in R.id.vfrag,
     * the outer page host, whereas tabs only swap R.id.container inside this page.
     */
    private void onMenuItemClicked(int position) {
        final QobuzMenuItem item = menuItems.get(position);
        if (item.title.equals(SkinStrings.getString("qobuz_Search"))) {
            FragQobuzSearchMain searchMain = new FragQobuzSearchMain();
            switchFragment(getActivity(), R.id.vfrag, searchMain, true);
        } else if (item.title.equals(SkinStrings.getString("qobuz_Playlists"))) {
            FragOptionsPlaylist playlist = new FragOptionsPlaylist();
            switchFragment(getActivity(), R.id.vfrag, playlist, true);
        } else if (item.title.equals(SkinStrings.getString("qobuz_Favorites"))) {
            FragQobuzFavorites favorites = new FragQobuzFavorites();
            switchFragment(getActivity(), R.id.vfrag, favorites, true);
        } else if (item.title.equals(SkinStrings.getString("qobuz_Purchases"))) {
            FragQobuzPurchases purchases = new FragQobuzPurchases();
            switchFragment(getActivity(), R.id.vfrag, purchases, true);
        } else if (item.title.equals(SkinStrings.getString("qobuz_Streaming"))) {
            FragStreaming streaming = new FragStreaming();
            switchFragment(getActivity(), R.id.vfrag, streaming, true);
        }
    }

    /**
     * The slide menu is hidden first so it does not cover the new tab content. For example,
     * checking the third tab sets selectedTab to 3, creates FragStreamingCharts on its first
     * visit, and paints the third tab. An unknown id leaves selectedTab unchanged and repaints the
     * previous tab.
     */
    private void onTabSelected(int checkedId) {
        slideMenuLayout.setVisibility(View.GONE);
        if (newReleasesTab.getId() == checkedId) {
            selectedTab = 1;
            if (newReleaseFragment == null)
                newReleaseFragment = new FragQobuzNewRelease();
            FragmentSwitcher.replaceFragment(getActivity(), R.id.container, newReleaseFragment, false);
        } else if (playlistTab.getId() == checkedId) {
            selectedTab = 2;
            if (playlistFragment == null)
                playlistFragment = new FragQobuzPlaylist();
            FragmentSwitcher.replaceFragment(getActivity(), R.id.container, playlistFragment, false);
        } else if (streamingChartsTab.getId() == checkedId) {
            selectedTab = 3;
            if (streamingChartsFragment == null)
                streamingChartsFragment = new FragStreamingCharts();
            FragmentSwitcher.replaceFragment(getActivity(), R.id.container, streamingChartsFragment, false);
        } else if (downloadChartsTab.getId() == checkedId) {
            selectedTab = 4;
            if (downloadChartsFragment == null)
                downloadChartsFragment = new FragDownloadCharts();
            FragmentSwitcher.replaceFragment(getActivity(), R.id.container, downloadChartsFragment, false);
        } else if (selectedByQobuzTab.getId() == checkedId) {
            selectedTab = 5;
            if (selectedByQobuzFragment == null)
                selectedByQobuzFragment = new FragSelectedByQobuz();
            FragmentSwitcher.replaceFragment(getActivity(), R.id.container, selectedByQobuzFragment, false);
        } else if (selectedByMediaTab.getId() == checkedId) {
            selectedTab = 6;
            if (selectedByMediaFragment == null)
                selectedByMediaFragment = new FragSelectedByTheMedia();
            FragmentSwitcher.replaceFragment(getActivity(), R.id.container, selectedByMediaFragment, false);
        }

        updateTabBackground(selectedTab);
    }

    /**
     * The dialog offers Cancel and Logout. Only the confirm path sets
     * FragQobuzBase.skipLoginStatus, and it does so before the request starts, so the flag is set
     * whatever the outcome.
     */
    private void showLogoutDialog() {
        QobuzDialogs.showDialogWithActions(getActivity(), SkinStrings.getString("qobuz_Logout"),
                SkinStrings.getString("qobuz_Would_you_like_to_log_out_"),
                SkinStrings.getString("qobuz_Cancel"),
                SkinStrings.getString("qobuz_Logout"),
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onCancel() {
                        QobuzDialogs.dismissDialog();
                    }

                    @Override
                    public void onConfirm() {
                        FragQobuzBase.skipLoginStatus = true;
                        logout();
                        QobuzDialogs.dismissDialog();
                    }
                });
    }

    /**
     * The loading indicator is either the custom dialog described by dialogItem or the app-wide
     * loading dialog, chosen by AppConfig.useCustomLoadingDialog. The timeout, success and failure
     * paths hide it using the same branch, and for the custom dialog that goes through
     * onRefreshData.
     */
    private void logout() {
        final String msg = SkinStrings.getString("qobuz_Please_wait");
        if (AppConfig.useCustomLoadingDialog) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, msg);

        if (messageHandler == null)
            return;

        // Hide the loading dialog if the logout request takes too long.
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useCustomLoadingDialog)
                    onRefreshData();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        };
        // The timeout is 20 × 1000 ms, which is 20 seconds. Both callbacks cancel it, so on a
        // normal reply the indicator is hidden once. If the timer fires first, a later reply runs
        // its hide branch again.
        messageHandler.postDelayed(timeout, 20 * 1000);

        // A successful reply posts the page change to messageHandler, so the fragment transaction
        // runs on that handler's looper thread, which is the thread that created this fragment.
        // This holds whichever thread delivers the callback.
        QobuzApi.logout("Qobuz", new QobuzApi.UserInfoCallback() {
            @Override
            public void onSuccess(QobuzGetUserInfoItem info) {
                messageHandler.removeCallbacks(timeout);
                if (AppConfig.useCustomLoadingDialog)
                    onRefreshData();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                if (messageHandler == null)
                    return;

                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The login page replaces the whole page in R.id.vfrag. The back stack is
                        // then cleared so Back cannot return to the signed-in page. The cast
                        // requires the host activity to be a MusicContentPagersActivity.
                        FragQobuzLogin loginFrag = new FragQobuzLogin();
                        FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, loginFrag, false);
                        ((MusicContentPagersActivity) getActivity()).clearBackStack();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                // On failure only the loading indicator is hidden. The page stays as it was and no
                // error is shown.
                messageHandler.removeCallbacks(timeout);
                if (AppConfig.useCustomLoadingDialog)
                    onRefreshData();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }

    /**
     * msg.what carries a slide-menu position. The handler looks up that row's title and marks it
     * as selected in the adapter. Runnables posted to this handler by logout run as message
     * callbacks and never reach handleMessage.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int position = msg.what;
            String selectedItemTitle = menuItems.get(position).title;
            menuAdapter.setSelectedTitle(selectedItemTitle);
            menuAdapter.notifyDataSetChanged();
        }
    };

    /**
     * This is the shared tinted background for the selected tab, filled lazily by applyTheme or
     * updateTabBackground.
     */
    Drawable selectedTabBackground = null;

    /**
     * The logout label in the menu header also uses this listener; initViews attaches it, and the
     * last branch below handles it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (backButton == v) {
                navigateBack();
            } else if (moreButton == v) {
                // The genre screen is opened as a separate activity. When the user comes back,
                // this fragment's onResume recomputes the badge from the stored genre ids.
                Intent intent = new Intent(getActivity(), QobuzGenresActivity.class);
                intent.putExtra("QobuzGenresActivity genre type", 3);
                ((MusicContentPagersActivity) getActivity()).startActivity(intent);
            } else if (slideMenuLayout == v) {
                // A tap on the slide-menu layout itself closes the menu, while the menu button
                // below toggles it open and closed.
                slideMenuLayout.setVisibility(View.GONE);
            } else if (v == slideMenuButton) {
                if (slideMenuLayout.getVisibility() == View.VISIBLE) {
                    slideMenuLayout.setVisibility(View.GONE);
                } else {
                    slideMenuLayout.setVisibility(View.VISIBLE);
                }
            } else if (v == logoutView) {
                showLogoutDialog();
            }
        }
    };
}
