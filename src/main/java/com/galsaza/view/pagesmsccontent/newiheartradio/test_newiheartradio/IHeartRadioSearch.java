/*
 * Runs a four-tab iHeartRadio search screen covering stations, artists, songs and podcasts. Text
 * entered in a search popup is sent through IHeartDataLoader for the selected tab, and that tab's
 * callback stores the page and passes it to one shared SearchResultAdapter. searchType (0 to 3)
 * selects the tab. Each tab keeps its own result list and the text those results answer, so
 * returning to a tab already searched for the same text reuses its list instead of querying again.
 * Pulling up from the list end fetches the next 50 items, starting at an offset equal to the
 * current list size. Tapping a row plays it, opens a podcast page, or in alarm mode hands it to
 * the alarm picker; the row's album tap opens a menu that adds or removes the matching user
 * station.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.iheartradio.api.IHeartRadioUrls;
import com.galsaza.adapter.iheartradio.IHeartRadioBaseAdapter;
import com.galsaza.adapter.iheartradio.SearchResultAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.HistoryItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.ArtistItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.newiheartradio.model.IHeartRadioLiveItem;
import com.galsaza.model.newiheartradio.model.PodcastInfo;
import com.galsaza.model.newiheartradio.model.SongItem;
import com.galsaza.model.newiheartradio.model.StationItem;
import com.galsaza.model.newiheartradio.model.TalkShowItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dlg.SearchPopup;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Relies on rootView, listView, handler, itemInfo, optionsDialog, deviceUuid, resources and
 * alarmMode, which it inherits rather than declares; itemInfo must be set before onCreateView,
 * because building the search popup reads its activity.
 */
public class IHeartRadioSearch extends IHeartRadioBase {
    private final int pageSize = 50;
    /**
     * Each tab's callback is created on first use and kept, so one instance serves that tab's
     * first pages and its appended pages alike.
     */
    PodcastSearchCallback podcastCallback;
    private TextView hintView;
    /**
     * Text that podcastResults belongs to. The podcast callback sets it when a response arrives,
     * and it is cleared when a different search text is submitted.
     */
    private String podcastQuery;
    /**
     * Text of the current search; tab switches and pull-up paging both reuse it rather than
     * reading the search header.
     */
    private String query;
    /**
     * Clickable first row of the list; tapping it opens the search popup, and after a search it
     * shows the searched text.
     */
    private View searchHeader;
    private TextView searchKeyView;
    /**
     * Popup where the user types or picks a search; built in setPullToRefreshMode and dismissed on
     * pause.
     */
    private SearchPopup dialog2;
    /**
     * One adapter serves all four tabs. Its setSearchType picks which list it renders, numbered 1
     * to 4, one above this fragment's searchType of 0 to 3.
     */
    SearchResultAdapter adapter;
    private Button backButton;
    StationSearchCallback stationCallback;
    ArtistSearchCallback artistCallback;
    SongSearchCallback songCallback;
    private String stationQuery;
    private String artistQuery;
    private String songQuery;
    /**
     * Stays false until the first search; onScroll only reveals the in-list tab strip once it is
     * true, so no tabs appear before there is anything to switch between.
     */
    private boolean searching;
    /**
     * Re-read on every resume; pull-up paging is skipped entirely while it is null.
     */
    NIHeartRadioGetUserInfoItem userInfo;
    View header;
    /**
     * Each list is null after a first page that came back empty, replaced by a new first page, and
     * extended in place by later pages.
     */
    List<StationItem> stationResults;
    List<ArtistItem> artistResults;
    List<SongItem> songResults;
    List<TalkShowItem> podcastResults;
    /**
     * Pinned copy of the tab strip, shown above the list only while the in-list copy has scrolled
     * out of view.
     */
    private View tabBar;
    private RadioGroup tabGroup;
    /**
     * Copy of the tab strip that is added as the second header row of the list; its checked tab is
     * kept in step with tabGroup.
     */
    private View tabHeader;
    private RadioGroup tabHeaderGroup;
    private TextView titleView;
    private Button moreButton;
    /**
     * 0 stations, 1 artists, 2 songs, 3 podcasts, following the radio_one to radio_four mapping in
     * the tab listeners.
     */
    private int searchType;

    /**
     * The four search callbacks share one shape, differing only in tab number, adapter type and
     * target list: record the query, drop responses for a tab that is no longer selected, then
     * replace, append to or clear the tab's list and refresh the adapter.
     */
    class StationSearchCallback implements IHeartDataLoader.ItemsCallback<StationItem, String> {
        @Override
        public void onSuccess(String query, List<StationItem> stationItems, boolean more) {
            // Records which text the station results answer; search compares against it to serve
            // the tab from memory on a later visit.
            IHeartRadioSearch.this.stationQuery = query;
            // If the user has moved to another tab, the response only closes the loading dialog;
            // the visible list and stationResults are left untouched.
            if (IHeartRadioSearch.this.searchType != 0) {
                WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
                return;
            }
            // more is true for pull-up pages, which are appended to the existing list. That list
            // is non-null here because paging only starts when stationResults already holds items.
            // An empty extra page leaves the list unchanged.
            if (more) {
                if (!(stationItems == null || stationItems.size() == 0)) {
                    IHeartRadioSearch.this.stationResults.addAll(stationItems);
                }
            } else if (stationItems == null || stationItems.size() == 0) {
                IHeartRadioSearch.this.stationResults = null;
                IHeartRadioSearch.this.showEmptyView(IHeartRadioSearch.this.rootView, true, String.format(SkinStrings.get(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), new Object[]{query}));
            } else {
                IHeartRadioSearch.this.showEmptyView(IHeartRadioSearch.this.rootView, false, null);
                IHeartRadioSearch.this.stationResults = stationItems;
            }
            // The list and adapter are updated through the handler so they run on its thread;
            // adapter type 1 is the station layout, one above searchType 0.
            IHeartRadioSearch.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    IHeartRadioSearch.this.listView.onRefreshComplete();
                    IHeartRadioSearch.this.adapter.setSearchType(1);
                    IHeartRadioSearch.this.adapter.setStationItems(IHeartRadioSearch.this.stationResults);
                    WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
                }
            });
        }

        @Override
        public void onFailure(String query, Throwable error) {
            // Runs directly instead of being posted. It resets the pull indicator, closes the
            // loading dialog and shows a failure toast, keeping whatever results were there
            // before.
            IHeartRadioSearch.this.listView.onRefreshComplete();
            WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
            WAApplication.instance.showToast(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), true, SkinStrings.get(WAApplication.instance, 0, "iheartradio_Fail"));
        }
    }

    class ArtistSearchCallback implements IHeartDataLoader.ItemsCallback<ArtistItem, String> {
        @Override
        public void onSuccess(String query, List<ArtistItem> artistItems, boolean more) {
            // Same flow as the station callback for artists: the query is recorded before the tab
            // check.
            IHeartRadioSearch.this.artistQuery = query;
            // Artist responses are applied only while searchType is 1.
            if (IHeartRadioSearch.this.searchType != 1) {
                WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
                return;
            }
            // Pull-up pages append to artistResults, which paging only extends when it already has
            // items.
            if (more) {
                if (!(artistItems == null || artistItems.size() == 0)) {
                    IHeartRadioSearch.this.artistResults.addAll(artistItems);
                }
            } else if (artistItems == null || artistItems.size() == 0) {
                IHeartRadioSearch.this.artistResults = null;
                IHeartRadioSearch.this.showEmptyView(IHeartRadioSearch.this.rootView, true, String.format(SkinStrings.get(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), new Object[]{query}));
            } else {
                IHeartRadioSearch.this.showEmptyView(IHeartRadioSearch.this.rootView, false, null);
                IHeartRadioSearch.this.artistResults = artistItems;
            }
            // Adapter type 2 is the artist layout, one above searchType 1.
            IHeartRadioSearch.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    IHeartRadioSearch.this.listView.onRefreshComplete();
                    IHeartRadioSearch.this.adapter.setSearchType(2);
                    IHeartRadioSearch.this.adapter.setArtistItems(IHeartRadioSearch.this.artistResults);
                    WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
                }
            });
        }

        @Override
        public void onFailure(String query, Throwable error) {
            // Failure keeps earlier artist results and only resets the indicator, dialog and
            // toast.
            IHeartRadioSearch.this.listView.onRefreshComplete();
            WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
            WAApplication.instance.showToast(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), true, SkinStrings.get(WAApplication.instance, 0, "iheartradio_Fail"));
        }
    }

    class SongSearchCallback implements IHeartDataLoader.ItemsCallback<SongItem, String> {
        @Override
        public void onSuccess(String query, List<SongItem> songItems, boolean more) {
            // Song responses record their query the same way, so the songs tab can be served from
            // memory later.
            IHeartRadioSearch.this.songQuery = query;
            // Song responses are applied only while searchType is 2.
            if (IHeartRadioSearch.this.searchType != 2) {
                WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
                return;
            }
            // Extra song pages are appended; a first page replaces the list or nulls it when
            // empty.
            if (more) {
                if (!(songItems == null || songItems.size() == 0)) {
                    IHeartRadioSearch.this.songResults.addAll(songItems);
                }
            } else if (songItems == null || songItems.size() == 0) {
                IHeartRadioSearch.this.songResults = null;
                IHeartRadioSearch.this.showEmptyView(IHeartRadioSearch.this.rootView, true, String.format(SkinStrings.get(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), new Object[]{query}));
            } else {
                IHeartRadioSearch.this.showEmptyView(IHeartRadioSearch.this.rootView, false, null);
                IHeartRadioSearch.this.songResults = songItems;
            }
            // Adapter type 3 is the song layout, one above searchType 2.
            IHeartRadioSearch.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    IHeartRadioSearch.this.listView.onRefreshComplete();
                    IHeartRadioSearch.this.adapter.setSearchType(3);
                    IHeartRadioSearch.this.adapter.setSongItems(IHeartRadioSearch.this.songResults);
                    WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
                }
            });
        }

        @Override
        public void onFailure(String query, Throwable error) {
            // Song failures leave songResults as they were.
            IHeartRadioSearch.this.listView.onRefreshComplete();
            WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
            WAApplication.instance.showToast(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), true, SkinStrings.get(WAApplication.instance, 0, "iheartradio_Fail"));
        }
    }

    class PodcastSearchCallback implements IHeartDataLoader.ItemsCallback<TalkShowItem, String> {
        @Override
        public void onSuccess(String query, List<TalkShowItem> items, boolean more) {
            // Podcast results arrive as TalkShowItem rows; the query is recorded before the tab
            // check.
            IHeartRadioSearch.this.podcastQuery = query;
            // Podcast responses are applied only while searchType is 3.
            if (IHeartRadioSearch.this.searchType != 3) {
                WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
                return;
            }
            // Extra podcast pages are appended to podcastResults; an empty first page nulls it and
            // shows the empty view.
            if (more) {
                if (!(items == null || items.size() == 0)) {
                    IHeartRadioSearch.this.podcastResults.addAll(items);
                }
            } else if (items == null || items.size() == 0) {
                IHeartRadioSearch.this.podcastResults = null;
                IHeartRadioSearch.this.showEmptyView(IHeartRadioSearch.this.rootView, true, String.format(SkinStrings.get(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), new Object[]{query}));
            } else {
                IHeartRadioSearch.this.showEmptyView(IHeartRadioSearch.this.rootView, false, null);
                IHeartRadioSearch.this.podcastResults = items;
            }
            // Adapter type 4 is the podcast layout, one above searchType 3.
            IHeartRadioSearch.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    IHeartRadioSearch.this.listView.onRefreshComplete();
                    IHeartRadioSearch.this.adapter.setSearchType(4);
                    IHeartRadioSearch.this.adapter.setPodcastItems(IHeartRadioSearch.this.podcastResults);
                    WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
                }
            });
        }

        @Override
        public void onFailure(String query, Throwable error) {
            // Podcast failures leave podcastResults as they were.
            IHeartRadioSearch.this.listView.onRefreshComplete();
            WAApplication.instance.toggleLoadingDialog(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), false, null);
            WAApplication.instance.showToast(IHeartRadioSearch.this.itemInfo.getFragmentActivity(), true, SkinStrings.get(WAApplication.instance, 0, "iheartradio_Fail"));
        }
    }

    /**
     * Describes what a result would seed as a user station. type is one of LIVE, ARTIST, TRACK or
     * TALK_SHOW as set by toSearchTarget, and value is the id that updateAddState compares against
     * the user's stations.
     */
    class SearchTarget {
        public String type;
        public String value;
    }

    /**
     * Callbacks start null and are created lazily by search and the pull-up listener. The per-tab
     * query fields record which text each tab's results answer.
     */
    public IHeartRadioSearch() {
        this.moreButton = null;
        this.adapter = null;
        this.searchType = 0;
        this.query = "";
        this.stationQuery = "";
        this.artistQuery = "";
        this.songQuery = "";
        this.podcastQuery = "";
        this.searching = false;
        this.stationCallback = null;
        this.artistCallback = null;
        this.songCallback = null;
        this.podcastCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view hierarchy is built only once; later calls return the same rootView with its
        // results and scroll state. initViews must run before setListeners, which wires the popup,
        // adapter and tab groups that initViews creates.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.frag_niheartradio_search, null);
            initViews();
            setListeners();
            initData();
            initPageView(this.rootView);
        }
        return this.rootView;
    }

    @Override
    public void initViews() {
        // Header views come from the inflated layout, so the layout must provide every id used
        // here.
        this.header = this.rootView.findViewById(R.id.vheader);
        this.backButton = (Button) this.rootView.findViewById(R.id.vback);
        this.titleView = (TextView) this.rootView.findViewById(R.id.vtitle);
        this.titleView.setText(SkinStrings.get(WAApplication.instance, 0, "iheartradio_IHEARTRADIO_SEARCH"));
        this.moreButton = (Button) this.rootView.findViewById(R.id.vmore);
        // The top-right button is disabled and kept invisible on this screen.
        this.moreButton.setEnabled(false);
        this.moreButton.setVisibility(View.INVISIBLE);
        this.hintView = (TextView) this.rootView.findViewById(R.id.search_hint);
        // The hint is the two localized halves joined by a line break; it is hidden as soon as a
        // search runs.
        this.hintView.setText(SkinStrings.get("iheartradio_Search_for_stations__artists_") + "\r\n" + SkinStrings.get("iheartradio_songs_or_podcasts"));
        this.listView = (PTRListView) this.rootView.findViewById(R.id.vlist);
        // The pinned tab bar starts gone and is shown by onScroll only after the list has scrolled
        // past its headers.
        this.tabBar = this.rootView.findViewById(R.id.include_5_radiobutton);
        this.tabBar.setVisibility(View.GONE);
        this.tabGroup = (RadioGroup) this.rootView.findViewById(R.id.radiogroup);
        // The pinned group's four children are used as radio buttons in the order stations,
        // artists, songs, podcasts, which must match the radio_one to radio_four ids checked in
        // its listener.
        this.tabGroup.setBackgroundResource(R.drawable.global_navigationbarback_002_an);
        ((RadioButton) this.tabGroup.getChildAt(0)).setText(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Stations"));
        ((RadioButton) this.tabGroup.getChildAt(0)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) this.tabGroup.getChildAt(0)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) this.tabGroup.getChildAt(1)).setText(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Artists"));
        ((RadioButton) this.tabGroup.getChildAt(1)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) this.tabGroup.getChildAt(1)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) this.tabGroup.getChildAt(2)).setText(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Songs"));
        ((RadioButton) this.tabGroup.getChildAt(2)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) this.tabGroup.getChildAt(2)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) this.tabGroup.getChildAt(3)).setText(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Podcasts"));
        ((RadioButton) this.tabGroup.getChildAt(3)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) this.tabGroup.getChildAt(3)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        // The search header is added before the tab header, so it is the list's first header row
        // and the tab strip the second; onScroll's threshold of 2 depends on this order.
        this.searchHeader = LayoutInflater.from(WAApplication.instance).inflate(R.layout.layout_search_header, null);
        this.searchKeyView = (TextView) this.searchHeader.findViewById(R.id.search_key);
        // Until a search runs, the header shows this prompt; search replaces it with the searched
        // text in black.
        this.searchKeyView.setText(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Create_Artist_Radio_or_Search_for_Station"));
        this.listView.getRefreshableView().addHeaderView(this.searchHeader);
        this.tabHeader = LayoutInflater.from(WAApplication.instance).inflate(R.layout.item_tab_radiogroup_5_radiobtns, null);
        // The in-list group is styled the same way as the pinned one, so the two strips look alike
        // when they swap.
        this.tabHeaderGroup = (RadioGroup) this.tabHeader.findViewById(R.id.radiogroup);
        ((RadioButton) this.tabHeaderGroup.getChildAt(0)).setText(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Stations"));
        ((RadioButton) this.tabHeaderGroup.getChildAt(0)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) this.tabHeaderGroup.getChildAt(0)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) this.tabHeaderGroup.getChildAt(1)).setText(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Artists"));
        ((RadioButton) this.tabHeaderGroup.getChildAt(1)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) this.tabHeaderGroup.getChildAt(1)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) this.tabHeaderGroup.getChildAt(2)).setText(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Songs"));
        ((RadioButton) this.tabHeaderGroup.getChildAt(2)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) this.tabHeaderGroup.getChildAt(2)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) this.tabHeaderGroup.getChildAt(3)).setText(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Podcasts"));
        ((RadioButton) this.tabHeaderGroup.getChildAt(3)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) this.tabHeaderGroup.getChildAt(3)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        // The in-list tabs start invisible rather than gone, which keeps their row in place;
        // onScroll shows them once searching is true.
        if (this.tabHeader != null) {
            this.tabHeader.setVisibility(View.INVISIBLE);
        }
        this.listView.getRefreshableView().addHeaderView(this.tabHeader);
        // The adapter gets the alarm mode, so taps can be routed to the alarm picker instead of
        // playback.
        this.adapter = new SearchResultAdapter(this);
        this.adapter.setAlarmMode(this.alarmMode);
        this.listView.setAdapter(this.adapter);
        // Must run after the adapter and headers exist, since setListeners next attaches the
        // popup's listener.
        setPullToRefreshMode();
    }

    private void setPullToRefreshMode() {
        // Builds the search popup for the hosting activity; this must happen before setListeners,
        // which registers the popup's search listener.
        this.dialog2 = new SearchPopup(this.itemInfo.getFragmentActivity(), "iheartradio_search");
        this.dialog2.setTitle(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Create_Artist_Radio_or_Search_for_Station"));
    }

    @Override
    public void setListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves this fragment through the activity's fragment back stack.
                FragmentSwitcher.popBackStack(IHeartRadioSearch.this.itemInfo.getFragmentActivity());
            }
        });
        if (this.searchHeader != null) {
            this.searchHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the search header opens the popup from the tapped view.
                    IHeartRadioSearch.this.dialog2.show(v);
                }
            });
        }
        this.dialog2.setSearchPopupListener(new SearchPopup.SearchPopupListener() {
            @Override
            public void onSearch(HistoryItem item) {
                // Submitting the current text again does nothing. New text clears all four tab
                // queries, so every tab will query for it instead of showing lists for the old
                // text, and then only the current tab is searched. For example, after "jazz" on
                // artists, submitting "rock" fetches artists for rock; songs are fetched for rock
                // only when that tab is chosen.
                if (!IHeartRadioSearch.this.query.equals(item.searchKey)) {
                    IHeartRadioSearch.this.stationQuery = "";
                    IHeartRadioSearch.this.artistQuery = "";
                    IHeartRadioSearch.this.songQuery = "";
                    IHeartRadioSearch.this.podcastQuery = "";
                    IHeartRadioSearch.this.search(item.searchKey);
                }
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Once the in-list tabs scroll away, the pinned tab bar takes their place.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A firstVisibleItem of 2 or more means both header rows, the search header and
                // the tab header, are off screen. The pinned bar then appears and the in-list copy
                // is hidden, so only one tab strip is ever visible.
                if (firstVisibleItem >= 2) {
                    IHeartRadioSearch.this.tabBar.setVisibility(View.VISIBLE);
                    if (IHeartRadioSearch.this.tabHeader != null) {
                        IHeartRadioSearch.this.tabHeader.setVisibility(View.INVISIBLE);
                        return;
                    }
                    return;
                }
                // Near the top the pinned bar is removed; the in-list tabs come back only once a
                // search has run.
                IHeartRadioSearch.this.tabBar.setVisibility(View.GONE);
                if (IHeartRadioSearch.this.searching && IHeartRadioSearch.this.tabHeader != null) {
                    IHeartRadioSearch.this.tabHeader.setVisibility(View.VISIBLE);
                }
            }
        });
        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
            }

            // Pulling from the end loads the next page of the current tab.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // Nothing is requested without user info. For the selected tab the offset is its
                // current result count: with 50 stations shown, the request asks for 50 more
                // starting at offset 50, with more set to true so the callback appends them.
                if (IHeartRadioSearch.this.userInfo != null) {
                    if (IHeartRadioSearch.this.searchType == 0) {
                        // Paging only extends a tab that already holds results, which also
                        // guarantees the list exists when the callback appends to it.
                        if (IHeartRadioSearch.this.stationResults != null && IHeartRadioSearch.this.stationResults.size() != 0) {
                            int index = IHeartRadioSearch.this.stationResults.size();
                            IHeartRadioSearch.this.showLoadingIndicator(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Searching") + "'" + IHeartRadioSearch.this.query + "'", true, 15000);
                            if (IHeartRadioSearch.this.stationCallback == null) {
                                IHeartRadioSearch.this.stationCallback = new StationSearchCallback();
                            }
                            IHeartDataLoader.searchStations(IHeartRadioSearch.this.userInfo, IHeartRadioSearch.this.query, index, 50, true, IHeartRadioSearch.this.stationCallback);
                            return;
                        }
                    } else if (IHeartRadioSearch.this.searchType == 1) {
                        if (IHeartRadioSearch.this.artistResults != null && IHeartRadioSearch.this.artistResults.size() != 0) {
                            int index = IHeartRadioSearch.this.artistResults.size();
                            IHeartRadioSearch.this.showLoadingIndicator(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Searching") + "'" + IHeartRadioSearch.this.query + "'", true, 15000);
                            if (IHeartRadioSearch.this.artistCallback == null) {
                                IHeartRadioSearch.this.artistCallback = new ArtistSearchCallback();
                            }
                            IHeartDataLoader.searchArtists(IHeartRadioSearch.this.userInfo, IHeartRadioSearch.this.query, index, 50, true, IHeartRadioSearch.this.artistCallback);
                            return;
                        }
                    } else if (IHeartRadioSearch.this.searchType == 2) {
                        if (IHeartRadioSearch.this.songResults != null && IHeartRadioSearch.this.songResults.size() != 0) {
                            int index = IHeartRadioSearch.this.songResults.size();
                            IHeartRadioSearch.this.showLoadingIndicator(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Searching") + "'" + IHeartRadioSearch.this.query + "'", true, 15000);
                            if (IHeartRadioSearch.this.songCallback == null) {
                                IHeartRadioSearch.this.songCallback = new SongSearchCallback();
                            }
                            IHeartDataLoader.searchSongs(IHeartRadioSearch.this.userInfo, IHeartRadioSearch.this.query, index, 50, true, IHeartRadioSearch.this.songCallback);
                            return;
                        }
                    } else if (IHeartRadioSearch.this.searchType == 3) {
                        if (IHeartRadioSearch.this.podcastResults != null && IHeartRadioSearch.this.podcastResults.size() != 0) {
                            int index = IHeartRadioSearch.this.podcastResults.size();
                            IHeartRadioSearch.this.showLoadingIndicator(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Searching") + "'" + IHeartRadioSearch.this.query + "'", true, 15000);
                            if (IHeartRadioSearch.this.podcastCallback == null) {
                                IHeartRadioSearch.this.podcastCallback = new PodcastSearchCallback();
                            }
                            IHeartDataLoader.searchPodcasts(IHeartRadioSearch.this.userInfo, IHeartRadioSearch.this.query, index, 50, true, IHeartRadioSearch.this.podcastCallback);
                            return;
                        }
                    }
                    // Reached when the selected tab has nothing to extend; the pull indicator is
                    // still reset so it does not stay spinning.
                    IHeartRadioSearch.this.finishRefresh();
                }
            }
        });
        this.tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps radio_one to radio_four onto searchType 0 to 3 and checks the same child in
                // the in-list group, keeping both strips on one tab.
                if (checkedId == R.id.radio_one) {
                    IHeartRadioSearch.this.searchType = 0;
                    ((RadioButton) IHeartRadioSearch.this.tabHeaderGroup.getChildAt(0)).setChecked(true);
                } else if (checkedId == R.id.radio_two) {
                    IHeartRadioSearch.this.searchType = 1;
                    ((RadioButton) IHeartRadioSearch.this.tabHeaderGroup.getChildAt(1)).setChecked(true);
                } else if (checkedId == R.id.radio_three) {
                    IHeartRadioSearch.this.searchType = 2;
                    ((RadioButton) IHeartRadioSearch.this.tabHeaderGroup.getChildAt(2)).setChecked(true);
                } else if (checkedId == R.id.radio_four) {
                    IHeartRadioSearch.this.searchType = 3;
                    ((RadioButton) IHeartRadioSearch.this.tabHeaderGroup.getChildAt(3)).setChecked(true);
                }
                // Searching with the unchanged text shows the tab's stored list when it already
                // answers that text, and otherwise fetches its first page.
                IHeartRadioSearch.this.search(IHeartRadioSearch.this.query);
            }
        });
        this.tabHeaderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Mirror of the pinned-bar listener, keeping tabGroup in step with taps on the
                // in-list strip.
                if (checkedId == R.id.radio_one) {
                    IHeartRadioSearch.this.searchType = 0;
                    ((RadioButton) IHeartRadioSearch.this.tabGroup.getChildAt(0)).setChecked(true);
                } else if (checkedId == R.id.radio_two) {
                    IHeartRadioSearch.this.searchType = 1;
                    ((RadioButton) IHeartRadioSearch.this.tabGroup.getChildAt(1)).setChecked(true);
                } else if (checkedId == R.id.radio_three) {
                    IHeartRadioSearch.this.searchType = 2;
                    ((RadioButton) IHeartRadioSearch.this.tabGroup.getChildAt(2)).setChecked(true);
                } else if (checkedId == R.id.radio_four) {
                    IHeartRadioSearch.this.searchType = 3;
                    ((RadioButton) IHeartRadioSearch.this.tabGroup.getChildAt(3)).setChecked(true);
                }
                // Same as for the pinned bar: the current text is searched on the newly chosen
                // tab.
                IHeartRadioSearch.this.search(IHeartRadioSearch.this.query);
            }
        });
        // A row tap plays or opens the result; the album tap opens the add/remove options menu for
        // it.
        if (this.adapter != null) {
            this.adapter.setItemClickCallback(new IHeartRadioBaseAdapter.ItemClickCallback() {
                @Override
                public void onItemClick(int position, List items) {
                    IHeartRadioSearch.this.playResult(position, items);
                }
            });
            this.adapter.setAlbumClickCallback(new IHeartRadioBaseAdapter.AlbumClickCallback() {
                @Override
                public void onAlbumClick(int position, List items) {
                    IHeartRadioSearch.this.showItemMenu(position, items);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The popup is closed when the fragment pauses, so it is not left open over a paused
        // screen.
        if (this.dialog2 != null && this.dialog2.isShowing()) {
            this.dialog2.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only pulling from the end is enabled, which is how further pages are loaded; the
        // pull-down handler does nothing.
        this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        this.listView.setJustScrolling(false);
        // User info for this device is re-read on each resume; paging and the explicit-content
        // check in playResult both read this field.
        this.userInfo = IHeartRadioUserManager.getInstance().getUserInfo(this.deviceUuid);
    }

    @Override
    public void initData() {
    }

    /**
     * Resets the pull indicator through the handler when a pull produced no request, so the
     * indicator does not stay in its refreshing state.
     */
    private void finishRefresh() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                IHeartRadioSearch.this.listView.onRefreshComplete();
            }
        });
    }

    // Shows cached results when the tab was already searched for this text, otherwise queries the first page.
    private void search(String text) {
        // The loading indicator is shown before the memory check; when the tab's stored list is
        // reused, it is closed again straight away.
        showLoadingIndicator(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Searching") + "'" + text + "'", true, 15000);
        // Marking a search as started lets onScroll reveal the in-list tabs; the header now shows
        // the searched text and the hint is hidden.
        this.searching = true;
        this.searchKeyView.setText(text);
        this.searchKeyView.setTextColor(this.resources.getColor(R.color.black));
        this.hintView.setVisibility(View.GONE);
        // query changes here, before any response arrives, so paging and tab switches use the new
        // text from now on.
        this.query = text;
        // Dispatches on searchType. For each tab, a stored query equal to text means the stored
        // list is shown without a request; otherwise the first page is fetched. For example, on
        // the songs tab with songQuery "adele" and text "adele", the adapter switches to type 3
        // and shows songResults.
        if (this.searchType != 0) {
            int index;
            if (this.searchType != 1) {
                if (this.searchType != 2) {
                    // A searchType outside 0 to 3 only closes the loading dialog.
                    if (this.searchType != 3) {
                        WAApplication.instance.toggleLoadingDialog(this.itemInfo.getFragmentActivity(), false, null);
                        return;
                    } else if (this.podcastQuery.equals(text)) {
                        WAApplication.instance.toggleLoadingDialog(this.itemInfo.getFragmentActivity(), false, null);
                        this.adapter.setSearchType(4);
                        if (this.podcastResults == null || this.podcastResults.size() == 0) {
                            this.adapter.setPodcastItems(null);
                            showEmptyView(this.rootView, true, String.format(SkinStrings.get(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), new Object[]{text}));
                            return;
                        }
                        this.adapter.setPodcastItems(this.podcastResults);
                        showEmptyView(this.rootView, false, null);
                        return;
                    } else {
                        // Otherwise the first podcast page is fetched from offset 0, 50 items,
                        // with more set to false so the callback replaces podcastResults.
                        if (this.podcastCallback == null) {
                            this.podcastCallback = new PodcastSearchCallback();
                        }
                        index = 0;
                        IHeartDataLoader.searchPodcasts(this.userInfo, text, index, 50, false, this.podcastCallback);
                        return;
                    }
                } else if (this.songQuery.equals(text)) {
                    WAApplication.instance.toggleLoadingDialog(this.itemInfo.getFragmentActivity(), false, null);
                    this.adapter.setSearchType(3);
                    if (this.songResults == null || this.songResults.size() == 0) {
                        this.adapter.setSongItems(null);
                        showEmptyView(this.rootView, true, String.format(SkinStrings.get(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), new Object[]{text}));
                        return;
                    }
                    this.adapter.setSongItems(this.songResults);
                    showEmptyView(this.rootView, false, null);
                    return;
                } else {
                    // Fresh song search: offset 0, page of 50, replacing songResults when it
                    // arrives.
                    if (this.songCallback == null) {
                        this.songCallback = new SongSearchCallback();
                    }
                    index = 0;
                    IHeartDataLoader.searchSongs(this.userInfo, text, index, 50, false, this.songCallback);
                    return;
                }
            } else if (this.artistQuery.equals(text)) {
                WAApplication.instance.toggleLoadingDialog(this.itemInfo.getFragmentActivity(), false, null);
                this.adapter.setSearchType(2);
                if (this.artistResults == null || this.artistResults.size() == 0) {
                    this.adapter.setArtistItems(null);
                    showEmptyView(this.rootView, true, String.format(SkinStrings.get(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), new Object[]{text}));
                    return;
                }
                this.adapter.setArtistItems(this.artistResults);
                showEmptyView(this.rootView, false, null);
                return;
            } else {
                // Fresh artist search: offset 0, page of 50, replacing artistResults when it
                // arrives.
                if (this.artistCallback == null) {
                    this.artistCallback = new ArtistSearchCallback();
                }
                index = 0;
                IHeartDataLoader.searchArtists(this.userInfo, text, index, 50, false, this.artistCallback);
                return;
            }
        } else if (this.stationQuery.equals(text)) {
            WAApplication.instance.toggleLoadingDialog(this.itemInfo.getFragmentActivity(), false, null);
            this.adapter.setSearchType(1);
            if (this.stationResults == null || this.stationResults.size() == 0) {
                this.adapter.setStationItems(null);
                showEmptyView(this.rootView, true, String.format(SkinStrings.get(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), new Object[]{text}));
                return;
            }
            this.adapter.setStationItems(this.stationResults);
            showEmptyView(this.rootView, false, null);
            return;
        } else {
            // Fresh station search: offset 0, page of 50, with more false so the callback replaces
            // stationResults.
            if (this.stationCallback == null) {
                this.stationCallback = new StationSearchCallback();
            }
            IHeartDataLoader.searchStations(this.userInfo, text, 0, 50, false, this.stationCallback);
        }
    }

    /**
     * Converts the tapped list into album infos for the options dialog, using the convert overload
     * for each row type and leaving out any other type. The add/remove entries are first set from
     * the stations already known, and set again once loadTargetState's reload finishes.
     */
    private void showItemMenu(int index, List items) {
        AlbumInfo album;
        List<AlbumInfo> albums = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof StationItem) {
                album = IHeartRadioAlbumInfo.convert((StationItem) item);
                albums.add(album);
            } else if (item instanceof ArtistItem) {
                album = IHeartRadioAlbumInfo.convert((ArtistItem) item);
                albums.add(album);
            } else if (item instanceof SongItem) {
                album = IHeartRadioAlbumInfo.convert((SongItem) item);
                albums.add(album);
            } else if (item instanceof TalkShowItem) {
                album = IHeartRadioAlbumInfo.convert((TalkShowItem) item);
                albums.add(album);
            }
        }
        showTrackList(albums, index);
        // The target is built from the tapped row itself, index into the original items, and
        // decides which station id the menu compares and acts on.
        SearchTarget target = toSearchTarget(items.get(index));
        updateAddState(target);
        loadTargetState(target);
        // Visibility is refreshed after the add/remove state is set, then the options dialog is
        // shown from the root view.
        refreshVisibility();
        showOptionsDialog(this.rootView);
    }

    /**
     * Songs are keyed by their artist id, because adding a song in onSecondaryMenuAction creates a
     * station seeded by that artist. A null item or an unknown type gives null.
     */
    private SearchTarget toSearchTarget(Object item) {
        if (item == null) {
            return null;
        }
        SearchTarget target = new SearchTarget();
        if (item instanceof StationItem) {
            target.value = ((StationItem) item).id;
            target.type = "LIVE";
        } else if (item instanceof ArtistItem) {
            target.value = ((ArtistItem) item).id;
            target.type = "ARTIST";
        } else if (item instanceof SongItem) {
            target.value = ((SongItem) item).artistId;
            target.type = "TRACK";
        } else if (!(item instanceof TalkShowItem)) {
            return null;
        } else {
            target.value = ((TalkShowItem) item).id;
            target.type = "TALK_SHOW";
        }
        return target;
    }

    // Shows the remove entry when the target is already among the user's stations, the add entry otherwise.
    private void updateAddState(SearchTarget target) {
        // isAdded stays false unless a station in the user's list matches the target.
        boolean isAdded = false;
        List<IHeartRadioLiveItem> stations = IHeartDataLoader.getLiveStations(this.deviceUuid);
        // With no stations known, nothing can match, so the remove entry is hidden and the add
        // entry shown.
        if (stations == null || stations.size() == 0) {
            setViewsVisible(false, 0);
            setViewsVisible(true, 1);
            return;
        }
        int i = 0;
        // Walks the user's stations in order and stops at the first match.
        while (true) {
            if (i < stations.size()) {
                IHeartRadioLiveItem station = stations.get(i);
                boolean matches;
                // LIVE results are compared with station.id. ARTIST and TRACK both match
                // artist-seeded stations by seedId, so a song counts as added when its artist
                // already has a station. TALK_SHOW compares talkShowId.
                if (target.type.equals("LIVE") && (station.stationType.toUpperCase().contains("") || station.stationType.toUpperCase().contains(""))) {
                    matches = target.value.equals(station.id);
                } else if (target.type.equals("ARTIST") && station.seedType.toUpperCase().contains("ARTIST")) {
                    matches = target.value.equals(station.seedId);
                } else if (target.type.equals("TRACK") && station.seedType.toUpperCase().contains("ARTIST")) {
                    matches = target.value.equals(station.seedId);
                } else {
                    matches = target.type.equals("TALK_SHOW") && station.stationType.contains("") && target.value.equals(station.talkShowId);
                }
                if (matches) {
                    isAdded = true;
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        // The two entries are toggled opposite to each other, so exactly one of remove and add is
        // visible.
        setViewsVisible(isAdded, 0);
        setViewsVisible(!isAdded, 1);
    }

    private void loadTargetState(final SearchTarget target) {
        // Reloads the user's stations and, when they arrive, recomputes the add/remove entries and
        // redraws the dialog, so the menu reflects stations added or removed since the last load.
        // The refresh runs when the dialog is absent or still showing; a failed reload keeps the
        // state from the first pass.
        IHeartDataLoader.loadUserStations(this.deviceUuid, 999, 0, false, new IHeartDataLoader.ListCallback() {
            @Override
            public void onSuccess(List list, boolean refresh) {
                if (IHeartRadioSearch.this.optionsDialog == null || IHeartRadioSearch.this.optionsDialog.isShowing()) {
                    IHeartRadioSearch.this.updateAddState(target);
                    IHeartRadioSearch.this.showOptionsDialog(IHeartRadioSearch.this.rootView);
                }
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    @Override
    public void onSecondaryMenuAction() {
        // Add action for the album at the dialog's selected position. A station result is added by
        // its id. Artist and song results create a new station seeded by the artist id, or the
        // song's artistId, matching how toSearchTarget keys them.
        if (isReady()) {
            AlbumInfo album = this.optionsDialog.albumInfos.get(this.optionsDialog.selectedPosition);
            if (album != null && (album instanceof IHeartRadioAlbumInfo)) {
                showLoadingIndicator(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Adding____"), true, 5000);
                IHeartRadioAlbumInfo albumInfo = (IHeartRadioAlbumInfo) album;
                if (albumInfo.SearchStationItem != null) {
                    // The add and create callbacks are created on first use and then reused.
                    if (this.addCallback == null) {
                        this.addCallback = new AddStationCallback();
                    }
                    IHeartDataLoader.addStation(albumInfo.SearchStationItem.id, this.addCallback);
                } else if (albumInfo.SearchArtistItem != null) {
                    if (this.createCallback == null) {
                        this.createCallback = new CreateStationCallback();
                    }
                    IHeartDataLoader.createStation(albumInfo.SearchArtistItem.id, null, null, this.createCallback);
                } else if (albumInfo.SearchSongItem != null) {
                    if (this.createCallback == null) {
                        this.createCallback = new CreateStationCallback();
                    }
                    IHeartDataLoader.createStation(albumInfo.SearchSongItem.artistId, null, null, this.createCallback);
                } else {
                    // Results with none of the three search items, podcasts included, have no add
                    // call here, so the loading dialog is closed at once.
                    WAApplication.instance.toggleLoadingDialog(this.itemInfo.getFragmentActivity(), false, null);
                }
            }
        }
    }

    @Override
    public void onPrimaryMenuAction() {
        // Remove action for the selected album. Station and podcast results pass their own id. For
        // artist and song results, the user station is looked up with findArtistStationId from the
        // artist id, mirroring the seedId match in updateAddState.
        if (isReady()) {
            AlbumInfo album = this.optionsDialog.albumInfos.get(this.optionsDialog.selectedPosition);
            if (album != null && (album instanceof IHeartRadioAlbumInfo)) {
                showLoadingIndicator(SkinStrings.get(WAApplication.instance, 0, "iheartradio_Deleting____"), true, 5000);
                IHeartRadioAlbumInfo albumInfo = (IHeartRadioAlbumInfo) album;
                // One delete callback is created on first use and shared by all four result types.
                if (this.deleteCallback == null) {
                    this.deleteCallback = new DeleteStationCallback();
                }
                if (albumInfo.SearchStationItem != null) {
                    IHeartDataLoader.deleteStation("", albumInfo.SearchStationItem.id, this.deleteCallback);
                } else if (albumInfo.SearchArtistItem != null) {
                    IHeartDataLoader.deleteStation("", findArtistStationId(albumInfo.SearchArtistItem.id), this.deleteCallback);
                } else if (albumInfo.SearchSongItem != null) {
                    IHeartDataLoader.deleteStation("", findArtistStationId(albumInfo.SearchSongItem.artistId), this.deleteCallback);
                } else if (albumInfo.SearchPodcastItem != null) {
                    IHeartDataLoader.deleteStation("", albumInfo.SearchPodcastItem.id, this.deleteCallback);
                }
            }
        }
    }

    /**
     * Alarm mode only: wraps the converted result as an AlarmMusicItem named after its preset name
     * and hands it to the hosting AlarmMusicSelectActivity. The cast fails if another activity
     * hosts the fragment.
     */
    private void addSearchResultToAlarm(StationItem item) {
        AlbumInfo as = IHeartRadioAlbumInfo.convert(item);
        AlarmMusicItem alarmItem = new AlarmMusicItem("", as);
        alarmItem.setName(((IHeartRadioAlbumInfo) as).presetName);
        ((AlarmMusicSelectActivity) this.itemInfo.getFragmentActivity()).selectAlbum(alarmItem);
    }

    /**
     * Artist version of the alarm hand-off; the host must again be AlarmMusicSelectActivity.
     */
    private void addArtistToAlarm(ArtistItem item) {
        AlbumInfo as = IHeartRadioAlbumInfo.convert(item);
        AlarmMusicItem alarmItem = new AlarmMusicItem("", as);
        alarmItem.setName(((IHeartRadioAlbumInfo) as).presetName);
        ((AlarmMusicSelectActivity) this.itemInfo.getFragmentActivity()).selectAlbum(alarmItem);
    }

    /**
     * Song version of the alarm hand-off; the host must again be AlarmMusicSelectActivity.
     */
    private void addSongToAlarm(SongItem item) {
        AlbumInfo as = IHeartRadioAlbumInfo.convert(item);
        AlarmMusicItem alarmItem = new AlarmMusicItem("", as);
        alarmItem.setName(((IHeartRadioAlbumInfo) as).presetName);
        ((AlarmMusicSelectActivity) this.itemInfo.getFragmentActivity()).selectAlbum(alarmItem);
    }

    /**
     * Builds a playback source from the tapped row for the current tab. A row whose type does not
     * fit the tab is ignored.
     */
    private void playResult(int position, List items) {
        String name = null;
        String url = null;
        Object item = items.get(position);
        // Outside alarm mode, every tab except stations is refused with the explicit-content
        // dialog when the user's customRadio value is "0"; station playback and alarm picks are
        // not affected.
        if (!this.alarmMode && this.userInfo != null && this.userInfo.customRadio.equals("0") && this.searchType != 0) {
            showExplicitContentDialog();
            return;
        } else if (this.searchType == 0) {
            if (item instanceof StationItem) {
                StationItem stationItem = (StationItem) item;
                if (this.alarmMode) {
                    addSearchResultToAlarm(stationItem);
                    return;
                }
                name = stationItem.name;
                url = String.format(IHeartRadioUrls.stationUrl(), new Object[]{stationItem.id});
                if (isCurrentStation(stationItem.id)) {
                    showBusy(false);
                    return;
                }
            } else {
                return;
            }
        } else if (this.searchType == 1) {
            if (item instanceof ArtistItem) {
                ArtistItem artistItem = (ArtistItem) item;
                if (this.alarmMode) {
                    addArtistToAlarm(artistItem);
                    return;
                }
                name = artistItem.name;
                url = String.format(IHeartRadioUrls.artistUrl(), new Object[]{artistItem.id});
                if (isCurrentStation(artistItem.id)) {
                    showBusy(false);
                    return;
                }
            } else {
                return;
            }
        } else if (this.searchType == 2) {
            if (item instanceof SongItem) {
                SongItem songItem = (SongItem) item;
                if (this.alarmMode) {
                    addSongToAlarm(songItem);
                    return;
                }
                name = songItem.title;
                url = String.format(IHeartRadioUrls.songUrl(), new Object[]{songItem.trackId});
                if (isCurrentStation(songItem.trackId)) {
                    showBusy(false);
                    return;
                }
            } else {
                return;
            }
        } else if (this.searchType == 3) {
            if (item instanceof TalkShowItem) {
                TalkShowItem show = (TalkShowItem) item;
                PodcastInfo podcastInfo = new PodcastInfo();
                podcastInfo.id = show.id;
                podcastInfo.title = show.title;
                podcastInfo.imageUrl = show.imageUrl;
                IHeartRadioPodcastDetail detail = new IHeartRadioPodcastDetail();
                detail.setPodcastInfo(podcastInfo);
                detail.setItemInfo(this.itemInfo);
                replaceFragment(this.itemInfo.getFragmentActivity(), this.itemInfo.getFragId(), detail, true);
                return;
            } else {
                return;
            }
        }
        // Describes the stream for the playback service: the name and URL come from the branch
        // above, and the source is marked as iHeartRadio.
        SourceItemBase source = new SourceItemBase();
        source.Name = name;
        source.Source = "iHeartRadio";
        source.SearchUrl = url;
        source.isRadio = false;
        source.Quality = "0";
        source.hasMedia = false;
        NIHeartRadioGetUserInfoItem ui = IHeartRadioUserManager.getInstance().getCurrentUserInfo();
        // The login fields are filled only when the current user info's msg equals "Auto_Define";
        // any other case, including missing info, sends the source as not logged in.
        if (ui == null || ui.msg == null || !ui.msg.equals("Auto_Define")) {
            source.isLogin = 0;
        } else {
            source.isLogin = 1;
            source.userID = ui.name;
        }
        // Playback starts with a one-element list holding a new AlbumInfo at index 0, and the busy
        // state is set until playback reports back.
        PlaybackService.play(source, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}), 0, new Object[0]);
        showBusy(true);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // When a fragment-hide menu message arrives, the adapter is told to redraw through the
        // handler, so its rows are rebound against current state; other messages are left to the
        // base class.
        if ((data instanceof MessageMenuObject) && ((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (IHeartRadioSearch.this.adapter != null) {
                        IHeartRadioSearch.this.adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
