/*
 * Shows a list of recently played radio items under three tabs: all items, stations only and
 * podcasts only. A caller passes the list and title through setData before the view exists.
 * onCreateView then inflates the layout once, registers with AlbumInfoManager, and runs initViews,
 * bindListeners and applyTheme in that order. Changing tabs gives the adapter either recentItems
 * or a filtered copy, and moves the tinted background to the checked button. Tapping a row opens a
 * station or podcast detail fragment over this one. Play-status messages refresh the list on the
 * UI thread.
 */
package com.galsaza.view.pagesmsccontent.radionet.frag;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.discovery.DiscoveryListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.radionet.FragPodcastDetail;
import com.galsaza.view.pagesmsccontent.radionet.FragStationDetail;
import com.galsaza.view.pagesmsccontent.radionet.FragTabRadioNetBase;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.adapter.RadioDataManager;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetCategories;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class FragRecentlyPlayed extends FragTabRadioNetBase implements Observer {
    private TextView emptyView;
    /**
     * Starts as an empty string so initViews can format and uppercase it even if setData was never
     * called. initViews reads it only once, so setData has to run before onCreateView.
     */
    private String title = "";
    private RadioGroup tabGroup = null;
    private RadioButton allButton = null;
    private RadioButton stationsButton = null;
    private RadioButton podcastsButton = null;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;

    /**
     * Created when the fragment object is built, so it posts to the looper of that thread. update
     * and loadCallback use it to run their list work there.
     */
    private Handler handler = new Handler();
    private Resources resources = null;

    private TextView spareTextViewOne = null;
    private TextView spareTextViewTwo = null;
    private TextView spareTextViewThree = null;
    private TextView spareTextViewFour = null;
    private TextView spareTextViewFive = null;
    private TextView spareTextViewSix = null;
    private ExpendListView expandableList = null;
    /**
     * Backs the All tab and is the source the Stations and Podcasts tabs filter from. setData
     * swaps this reference instead of copying the caller's list.
     */
    private List<RadioItem> recentItems = new ArrayList<>();
    /**
     * Filled only by loadCallback for page type 2, and only read in its empty-list check.
     */
    private List<RadioItem> extraItems = new ArrayList<>();
    private DiscoveryListAdapter recentAdapter = null;

    PullableListViewWithControl listView;
    PodcastAdapter adapter;
    /**
     * Builds a new list of the items whose dataType contains the given category as a substring,
     * keeping their order. For example, [station, podcast, station] filtered by STATION gives two
     * items. The source list is left untouched, and empty input returns an empty list.
     */
    List<RadioItem> filterByType(List<RadioItem> items, String type) {
        ArrayList<RadioItem> filtered = new ArrayList<>();
        for (RadioItem item : items) {
            if (item.dataType.contains(type)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    RadioDataLoader dataLoader;

    PullToRefreshLayout refreshLayout;

    /**
     * 1 means All, 2 Stations and 3 Podcasts. The tab listener sets it, and updateTabBackground
     * reads it to choose which button gets the background.
     */
    int currentTab = 1;
    /**
     * Captured once in onCreateView. itemClickListener uses it to reach RadioDataManager, and
     * update uses it for runOnUiThread.
     */
    FragmentActivity activity;

    // Loads the chosen item's details, then plays that single item.
    PodcastAdapter.ItemActionListener itemClickListener = new PodcastAdapter.ItemActionListener() {
        @Override
        public void onItemAction(int position, List<RadioItem> data) {
            // Passes the whole list along with the chosen item and its id. dataLoader is created
            // in initViews, so an item action before that point has nothing to call.
            dataLoader.loadStationDetail(data, data.get(position), data.get(position).id, new RadioDataLoader.RadioNetCallback() {
                @Override
                public void onSuccess(String tag, int index, List<RadioItem> list) {
                    // Copies the item at the tapped position of the returned list into a
                    // one-element list. Playing it from index 0 queues only that item. Failures in
                    // both callbacks are ignored.
                    List<RadioItem> items = new ArrayList<>();
                    items.add(list.get(position));
                    RadioDataManager.getInstance(activity).play(items, 0, new ServiceCallback() {
                        @Override
                        public void onSuccess(Map result) {

                        }

                        @Override
                        public void onFailure(Throwable error) {

                        }
                    });
                }

                @Override
                public void onPageSuccess(String tag, int index, int total, List<RadioItem> items) {

                }

                @Override
                public void onFailure(Throwable error) {

                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates and wires the view only on the first call. Later calls, such as after returning
        // from the back stack, reuse rootView, so the observer is not registered twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radiode_recently_played, null);
            AlbumInfoManager.getInstance().addObserver(this);
            activity = getActivity();
            // initViews creates the adapter, list view and buttons that bindListeners and
            // applyTheme use, so this order must stay.
            initViews();
            bindListeners();
            applyTheme();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreateView, so the manager stops calling update once
        // the fragment is destroyed.
        AlbumInfoManager.getInstance().deleteObserver(this);
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        emptyView = (TextView) rootView.findViewById(R.id.emtpy_textview);
        // The title is formatted in at this point only, so changing the title later does not
        // update this text.
        emptyView.setText(String.format(SkinStrings.getString("radionet_No_stations_available_for__"), title));
        emptyView.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        titleView.setText(title.toUpperCase());
        listView = rootView.findViewById(R.id.content_view);
        adapter = new PodcastAdapter(activity, 200);
        listView.setAdapter(adapter);
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        initRefreshView(rootView);
        listView.setCanPullDown(false);
        listView.setCanPullUp(false);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_tab);
        allButton = (RadioButton) rootView.findViewById(R.id.radio_one);
        stationsButton = (RadioButton) rootView.findViewById(R.id.radio_two);
        podcastsButton = (RadioButton) rootView.findViewById(R.id.radio_three);
        // Needed by itemClickListener, which calls loadStationDetail on every item action.
        dataLoader = new RadioDataLoader();
        allButton.setText(SkinStrings.getString("radionet_All"));
        stationsButton.setText(SkinStrings.getString("radionet_Stations"));
        podcastsButton.setText(SkinStrings.getString("radionet_Podcasts"));
    }

    Drawable tabBackground = null;

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<RadioItem> list = adapter.getItems();
                // Uses the row id as an index into the adapter's current list, which is the
                // filtered copy on the Stations and Podcasts tabs. STATION is checked first, so a
                // dataType that contains both categories opens station detail. Items matching
                // neither category do nothing.
                int p = (int) id;
                RadioItem item = list.get(p);
                if (item.dataType.contains(RadioNetCategories.STATION)) {
                    openStationDetail(p, adapter.getItems());
                } else if (item.dataType.contains(RadioNetCategories.PODCAST)) {
                    openPodcastDetail(p, adapter.getItems());
                }
            }
        });

        // All gives the adapter recentItems itself, while the other two tabs give it a new
        // filtered copy each time they are selected.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == allButton.getId()) {
                    currentTab = 1;
                    adapter.setItems(recentItems);
                    adapter.notifyDataSetChanged();
                } else if (checkedId == stationsButton.getId()) {
                    currentTab = 2;
                    adapter.setItems(filterByType(recentItems, RadioNetCategories.STATION));
                    adapter.notifyDataSetChanged();
                } else if (checkedId == podcastsButton.getId()) {
                    currentTab = 3;
                    adapter.setItems(filterByType(recentItems, RadioNetCategories.PODCAST));
                    adapter.notifyDataSetChanged();
                }
                // Runs after currentTab has been updated, so the background follows the tab that
                // was just checked.
                updateTabBackground();
            }
        });

        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout layout) {

            }

            @Override
            public void onLoadMore(PullToRefreshLayout layout) {
                layout.loadmoreCompleted();
                if (currentTab != 1 && currentTab != 2) {
                    int tab = currentTab;
                }
            }
        });
        // currentTab starts at 1, so the first bind checks All. RadioGroup.check fires the
        // listener above when the checked id changes. The explicit setItems here also sets the
        // list when All was already checked, and the notify is skipped when the list is empty.
        if (currentTab == 1) {
            tabGroup.check(allButton.getId());
            adapter.setItems(recentItems);
            if (recentItems.size() != 0) adapter.notifyDataSetChanged();
        }
        adapter.setItemActionListener(itemClickListener);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // Goes through refreshState to refreshTabs, which sets the text colors and the selected
        // tab background.
        refreshState();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back pops the back stack. More adds a search fragment into R.id.vfrag and hides this
            // one rather than removing it, so its view and lists remain.
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragSearchMain frag = new FragSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragRecentlyPlayed.this);
            }
        }
    };

    private void openStationDetail(int index, List<RadioItem> items) {
        FragStationDetail frag = new FragStationDetail();
        // Passes the chosen item with the "playlists" tag to the detail fragment, then shows it
        // over this hidden fragment. openPodcastDetail below follows the same steps.
        frag.setRadioItem(items.get(index), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    private void openPodcastDetail(int index, List<RadioItem> items) {
        FragPodcastDetail detail = new FragPodcastDetail();
        detail.setRadioItem(items.get(index), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detail, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setData(List<RadioItem> items, String title) {
        // Keeps the caller's list by reference, so loadCallback's addAll also changes the caller's
        // list.
        this.recentItems = items;
        this.title = title;
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // On a fragment-hide message, posts a refresh of recentAdapter, if it has been set, to the
        // handler's thread.
        if (data instanceof MessageMenuObject && ((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            if (handler == null)
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (recentAdapter != null) {
                        recentAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        // Observer notifications may come from any thread, so the play-status refresh is moved to
        // the UI thread through the captured activity.
        if (data instanceof AlbumInfoMessage && ((AlbumInfoMessage) data).getType().equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onBack() {
        // Inside MusicContentPagersActivity, back returns to its browse page; any other host
        // activity is finished.
        if (getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) getActivity()).showBrowse(true);
        } else {
            getActivity().finish();
        }
    }

    /**
     * onPageSuccess does all its work on the handler's thread. Page type 1 appends to recentItems
     * and type 2 to extraItems. The empty view shows only while both lists are empty. For example,
     * three type-1 items arriving into empty lists give recentItems a size of 3 and hide the empty
     * view. The loading dialog is dismissed on both success and failure.
     */
    RadioDataLoader.RadioNetCallback loadCallback = new RadioDataLoader.RadioNetCallback() {

        @Override
        public void onSuccess(String tag, int index, List<RadioItem> items) {

        }

        @Override
        public void onPageSuccess(String category, final int index, final int type, final List<RadioItem> items) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    pullRefreshLayout.loadmoreCompleted();

                    if (type == 1) {
                        recentItems.addAll(items);
                    } else if (type == 2) extraItems.addAll(items);
                    if (recentItems.size() == 0 && extraItems.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }

                    adapter.notifyDataSetChanged();
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    };


    private void applyTabTextColors() {
        // Builds a color state list from the secondary and primary theme colors. All three tab
        // buttons get the same pair.
        allButton.setTextColor(SkinStrings.createTextColors(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        stationsButton.setTextColor(SkinStrings.createTextColors(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        podcastsButton.setTextColor(SkinStrings.createTextColors(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
    }

    private void updateTabBackground() {
        // Builds the drawable only once, wrapped and tinted with the accent color, then caches it.
        // The same instance is moved between buttons, so all three backgrounds are cleared first
        // and only the button for currentTab gets it.
        if (tabBackground == null) {
            tabBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            tabBackground = SkinStrings.tintDrawable(tabBackground, ThemeColors.colorAccent);
        }
        allButton.setBackground(null);
        stationsButton.setBackground(null);
        podcastsButton.setBackground(null);

        if (tabBackground != null){
            if (currentTab == 1){
                allButton.setBackground(tabBackground);
            }else if (currentTab == 2){
                stationsButton.setBackground(tabBackground);
            }else if (currentTab == 3){
                podcastsButton.setBackground(tabBackground);
            }
        }
    }

    private void refreshTabs() {
        applyTabTextColors();
        updateTabBackground();
    }

    /**
     * Delegates to refreshTabs; applyTheme reaches the tab styling through this method.
     */
    private void refreshState() {
        refreshTabs();
    }
}
