/*
 * Shows one category's entries as up to three tabs, each with its own paged grid of results.
 * setCategoryItems must run before the view is built, because initViews reads the tabItems and
 * itemCount it sets to label and show the tabs. requestTracks asks SearchApi for 50 items of the
 * current tab, guarded by the loading flag and a 20-second timeout on handler46. trackCallback
 * appends the results to that tab's list and its total and loaded counts, and updateTrackList
 * posts the list to the single adapter that all tabs share. Switching tabs shows a cached list or
 * requests from offset 0, and tapping a grid item opens a detail fragment.
 */
package com.galsaza.view.pagesmsccontent.tidal.genres;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.adapter.tidal.AlbumGridAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Per-tab state lives in parallel field triples (first, second, third) indexed by currentTab 0 to
 * 2, so any change to tab handling has to be made in all three branches of each method.
 */
public class FragTabGenresGridViewTracks extends FragTidalBase implements Observer
{
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * A Handler created with no arguments is bound to the looper of the thread that constructs the
     * fragment, and every list update, tab hide and indicator dismissal is posted through it.
     */
    private Handler handler46 = new Handler();
    /**
     * Only hides the loading indicator after the delay; it leaves loading set, so that flag is
     * cleared only by a callback or by finishRequest.
     */
    private final Runnable loadingTimeout = new Runnable() {
        @Override
        public void run() {
            if(AppConfig.useCustomProgressDialog){
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }
    };
    /**
     * Holds the tab that was current when the last request was sent; onSuccess compares it with
     * currentTab to decide whether to keep the page.
     */
    private int requestTab = 0;

    private RadioGroup radioGroup = null;
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;
    private RadioButton radioThree = null;
    private LinearLayout tabLayout;

    /**
     * Counts the filtered entries; only the first three get a tab, so any further entries are
     * never shown.
     */
    public int itemCount = 0;
    private int currentTab = 0;
    private AlbumGridAdapter trackAdapter = null;

    private String title = "";
    private String itemType = "";
    /**
     * Stays null until setCategoryItems receives a non-empty list, and onActivityCreated and
     * onLoadMore check for that before indexing it.
     */
    private List<TiDalMainBaseItem> tabItems = null;

    private Resources resources;

    /**
     * Null means the tab has never received a page; the first non-empty page becomes the list
     * object itself, and later pages are appended to it.
     */
    private List<TiDalTracksBaseItem> firstTabTracks = null;
    private List<TiDalTracksBaseItem> secondTabTracks = null;
    private List<TiDalTracksBaseItem> thirdTabTracks = null;

    /**
     * Set by requestTracks and cleared by the callbacks or finishRequest; while it is set, every
     * further requestTracks call returns at once.
     */
    private boolean loading = false;
    /**
     * The total is the server-reported count and the loaded count is the next offset. For example,
     * with a total of 120, pages of 50, 50 and 20 bring the loaded count to 120, and requestTracks
     * then calls finishRequest instead of sending a request.
     */
    private int firstTabTotal = 0;
    private int firstTabLoaded = 0;
    private int secondTabTotal = 0;
    private int secondTabLoaded = 0;
    private int thirdTabTotal = 0;
    private int thirdTabLoaded = 0;


    /**
     * Keeps only entries whose flag matches the type: with "albums" and four entries of which two
     * have hasAlbums set, tabItems holds those two and itemCount is 2. Any type other than
     * "playlists" or "albums" yields an empty list.
     */
    public void setCategoryItems(List<TiDalMainBaseItem> v, String categoryName, String type){
        title = categoryName;
        itemType = type;

        if(v != null && v.size() > 0){
            int cnt = v.size();
            tabItems = new ArrayList<TiDalMainBaseItem>();
            for(int i = 0; i < cnt; i++){
                TiDalMainBaseItem item = v.get(i);
                // The type must be non-null, since equals is called on it for every entry.
                if(itemType.equals("playlists") && item.hasPlaylists){
                    tabItems.add(item);
                }
                else if(itemType.equals("albums") && item.hasAlbums){
                    tabItems.add(item);
                }
            }
            itemCount = tabItems.size();
        } else {
            // With null or empty input, title and type are still updated, but tabItems and
            // itemCount keep their earlier values.
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation; it is detached from its old parent
        // first, because Android refuses to add a view that already has a parent.
        if(contentView == null){
            contentView = inflater.inflate(R.layout.frag_tidal_whatsnew_gridview_tracks, null);
        } else if (contentView.getParent() != null) {
            ((ViewGroup)contentView.getParent()).removeView(contentView);
        }
        // Order matters: bindListeners uses the views and the adapter that initViews creates, and
        // setupTheme colours the tab views found there.
        initViews();
        bindListeners();
        setupTheme();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load is for the current tab. On a recreated view it continues from the
        // items already loaded rather than from 0.
        if(tabItems != null && tabItems.size() > currentTab){
            int loaded = currentTab == 1 ? secondTabLoaded : (currentTab == 2 ? thirdTabLoaded : firstTabLoaded);
            requestTracks(tabItems.get(currentTab).path, itemType, loaded);
        } else {
            // With no entry for the current tab nothing is requested, so the empty state is shown
            // straight away.
            setEmptyVisible(rootView, true);
        }
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        tabLayout = (LinearLayout) contentView.findViewById(R.id.tabhost_layout);
        tabLayout.setVisibility(View.VISIBLE);

        radioGroup = (RadioGroup) contentView.findViewById(R.id.radiogroup);
        radioOne = (RadioButton) contentView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) contentView.findViewById(R.id.radio_two);
        radioThree = (RadioButton) contentView.findViewById(R.id.radio_three);

        // Labels follow the order of tabItems, so tab index i always requests
        // tabItems.get(i).path.
        for(int i = 0; i < itemCount; i++){
            String text = tabItems.get(i).name;
            if(i == 0){
                radioOne.setText(text);
            } else if(i == 1){
                radioTwo.setText(text);
            } else if(i == 2){
                radioThree.setText(text);
            }
        }

        // With zero or one entry the whole tab bar is hidden, and the single grid shows tab 0.
        if(itemCount <= 1){
            hideTabLayout();
        }
        // Without a third item, the third tab has no label and is hidden.
        radioThree.setVisibility(itemCount > 2 ? View.VISIBLE : View.GONE);

        initPullableViews(contentView);
        titleView.setText(title.toUpperCase());

        this.initPageView(contentView);
        setEmptyText(contentView, SkinStrings.getString("tidal_NO_Result"));
        // The empty state stays hidden until a request ends with nothing to show.
        setEmptyVisible(rootView, false);

        // A new adapter is created on every view creation, so a recreated view is blank until a
        // request result or a tab switch posts a list to it.
        trackAdapter = new AlbumGridAdapter(getActivity(), itemType, -1);
        listView.setAdapter(trackAdapter);
    }

    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // Pulling down does not reload anything; it ends the refresh animation and clears the
        // adapter's refreshing state.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullRefreshLayout) {
                cancelLoading();
                pullRefreshLayout.refreshCompleted();
                if(trackAdapter == null){
                    return;
                }

                trackAdapter.setRefreshing(false);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {
                // Load-more uses the current tab's loaded count as the offset, which counts every
                // item the server has returned for that tab.
                pullRefreshLayout.loadmoreCompleted();
                // Guards against a tab index beyond the filtered entries, for example tab 2 when
                // only two entries exist.
                if(tabItems == null || tabItems.size() <= currentTab){
                    return;
                }
                if(currentTab == 0){
                    requestTracks(tabItems.get(0).path, itemType, firstTabLoaded);
                }else if(currentTab == 1){
                    requestTracks(tabItems.get(1).path, itemType, secondTabLoaded);
                } else if(currentTab == 2){
                    requestTracks(tabItems.get(2).path, itemType, thirdTabLoaded);
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A tab that already has items is shown from its cache without a request; an empty
                // or null tab is requested from offset 0. If a load is running, requestTracks
                // returns at once and the grid keeps the previous tab's list.
                if(checkedId == radioOne.getId()){
                    currentTab = 0;
                    if(firstTabTracks == null || firstTabTracks.size() <= 0){
                        requestTracks(tabItems.get(0).path, itemType, 0);
                    } else{
                        updateTrackList(firstTabTracks);
                    }

                } else if(checkedId == radioTwo.getId()){
                    currentTab = 1;
                    if(secondTabTracks == null || secondTabTracks.size() <= 0){
                        requestTracks(tabItems.get(1).path, itemType, 0);
                    } else{
                        updateTrackList(secondTabTracks);
                    }
                } else if(checkedId == radioThree.getId()){
                    currentTab = 2;
                    if(thirdTabTracks == null || thirdTabTracks.size() <= 0){
                        requestTracks(tabItems.get(2).path, itemType, 0);
                    } else{
                        updateTrackList(thirdTabTracks);
                    }
                }
                // Runs after currentTab is updated, so the highlight follows the newly checked
                // tab.
                selectTab(currentTab);
            }
        });

        //set up album click
        trackAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener()
        {
            @Override
            public void onItemClick(int position){
                // The position indexes the list the adapter currently shows, which may still
                // belong to another tab while the current tab is loading.
                FragTabGenresTracksDetail albums = new FragTabGenresTracksDetail();
                albums.setItem(trackAdapter.getData().get(position), itemType);
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, albums, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabGenresGridViewTracks.this);
            }
        });
    }

    public void setupTheme() {
        setRefreshModes();
    }

    /**
     * Colours the tab bar and radio group with the content background, then applies text colours
     * and the highlight.
     */
    private void setRefreshModes() {
        tabLayout.setBackgroundColor(ThemeColors.colorContentBg);
        radioGroup.setBackgroundColor(ThemeColors.colorContentBg);

        applyTextColors();
        // The highlighted tab matches currentTab.
        selectTab(currentTab);
    }

    /**
     * Each radio gets a two-colour state list built from the secondary and primary theme colours,
     * so the checked tab's text colour differs from the others.
     */
    private void applyTextColors() {
        radioOne.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioTwo.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioThree.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
    }

    Drawable tabDrawable = null;
    /**
     * The accent-tinted drawable is built once and cached. Each call clears all three backgrounds
     * and then gives the drawable to the one radio matching position, so a position outside 0 to 2
     * leaves no tab highlighted.
     */
    private void selectTab(int position){
        if(tabDrawable == null){
            tabDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            tabDrawable = SkinStrings.wrapDrawable(tabDrawable);
            tabDrawable = SkinStrings.tintDrawable(tabDrawable, ThemeColors.colorAccent);
        }

        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);

        if(tabDrawable != null){
            if(position == 0){
                radioOne.setBackground(tabDrawable);
            } else if(1 == position){
                radioTwo.setBackground(tabDrawable);
            } else if(2 == position){
                radioThree.setBackground(tabDrawable);
            }
        }
    }

    /**
     * Hiding is posted rather than done directly, so it runs after the current work on the
     * handler's thread.
     */
    private void hideTabLayout(){
        if(handler46 == null){
            return;
        }

        handler46.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Sends one page request of 50 at the given offset for the current tab, using the tab's path.
     * Before the request, it marks loading, records requestTab, shows the indicator and restarts
     * the timeout. The image size string depends on the type: "320x214" for playlists, "160x160"
     * for albums and empty otherwise.
     */
    private void requestTracks(String url, final String itemType, int offset){
        if(loading){
            return;
        }


        cancelLoading();
        loading = true;
        requestTab = currentTab;

        if(AppConfig.useCustomProgressDialog){
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }

        // Removing before posting keeps at most one pending timeout, which fires 20,000 ms after
        // the latest request.
        handler46.removeCallbacks(loadingTimeout);
        handler46.postDelayed(loadingTimeout, 20 * 1000);

        setEmptyVisible(rootView, false);

        String img = "";
        if (itemType.equals("playlists")) {
            img = "320x214";
        } else if (itemType.equals("albums")) {
            img = "160x160";
        }

        if (currentTab == 0) {
            // A tab counts as complete only when its total is non-zero and equals the loaded
            // count. Before any page arrives both are 0, so the first request is always sent; with
            // a total of 75 and 75 loaded, no request goes out.
            if (firstTabTotal == firstTabLoaded && firstTabTotal != 0) {;
                finishRequest();
            } else{
                SearchApi.requestTracks("genres", url, itemType, img, offset, 50, trackCallback);
            }
        } else if (currentTab == 1) {
            if (secondTabTotal == secondTabLoaded && secondTabTotal != 0) {
                finishRequest();
            } else{
                SearchApi.requestTracks("genres", url, itemType, img, offset, 50, trackCallback);
            }
        } else if (currentTab == 2) {
            if (thirdTabTotal == thirdTabLoaded && thirdTabTotal != 0) {
                finishRequest();
            } else{
                SearchApi.requestTracks("genres", url, itemType, img, offset, 50, trackCallback);
            }
        }
    }

    /**
     * Ends a request that needed no network call by dismissing the indicator and clearing loading
     * on the handler's thread.
     */
    private void finishRequest(){
        if(handler46 == null){
            if(AppConfig.useCustomProgressDialog){
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            showDefaultProgDialog();
            return;
        }
        // This drops only the pending 20-second timeout; queued list updates and tab hiding
        // still run.
        handler46.removeCallbacks(loadingTimeout);

        // Clearing loading inside the posted runnable means a requestTracks call made before it
        // runs is still rejected.
        handler46.post(new Runnable() {
            @Override
            public void run() {
                if(AppConfig.useCustomProgressDialog){
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                loading = false;
                showDefaultProgDialog();
            }
        });
    }

    /**
     * Back pops the fragment stack; More adds the search fragment on top and hides this one rather
     * than removing it, so the tab lists and counts are still there when it is shown again.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == backButton) {
                if(AppConfig.useCustomProgressDialog){
                    showDefaultProgDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            }  else if(v == moreButton){
                FragTiDalSearchMain frag = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabGenresGridViewTracks.this);
            }
        }
    };

    /**
     * Both callbacks clear loading, which is what lets the next requestTracks call go through.
     */
    SearchApi.TidalTracksCallback trackCallback = new SearchApi.TidalTracksCallback()
    {
        // The 20-second runnable posted by requestTracks is not removed here, so it may still fire
        // later and dismiss the indicator again, unless the next request replaces it first.
        @Override
        public void onSuccess(String itemType, int total, List<TiDalTracksBaseItem> items) {
            if(AppConfig.useCustomProgressDialog){
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            loading = false;
            if(AppConfig.useCustomProgressDialog){
                showDefaultProgDialog();
            } else{
                showDefaultProgDialog();
            }

            if(handler46 == null){
                return;
            }


            // Results are kept only while the tab that was current when the request was sent is
            // still current.
            if(requestTab != currentTab){
                return;
            }
            // Each tab branch follows the same rule: the first non-empty page is stored as the
            // tab's list, and later pages pass through filterNewTracks before they are appended.
            if(currentTab == 0){
                if(items != null && items.size() > 0){
                    setEmptyVisible(rootView, false);
                    // The total is overwritten by every non-empty page, and the loaded count grows
                    // by every item in the page, including those dropped by filtering.
                    firstTabTotal = total;
                    // Example: page one has 50 items, so the list is that page and the loaded
                    // count is 50. Page two has 50 items, 3 of them already present, so 47 are
                    // appended and the loaded count becomes 100, which is the next offset.
                    if(firstTabTracks == null){
                        firstTabTracks = items;
                        firstTabLoaded += items.size();
                    } else {
                        List<TiDalTracksBaseItem> newItems = filterNewTracks(itemType, items);
                        if(newItems != null){
                            firstTabLoaded += items.size();
                            firstTabTracks.addAll(newItems);
                        }
                    }

                    updateTrackList(firstTabTracks);
                } else {
                    // An empty page shows the empty state only when the tab has nothing loaded;
                    // otherwise the existing items stay on screen.
                    if(firstTabTracks == null || firstTabTracks.size() <= 0){
                        setEmptyVisible(rootView, true);
                    }
                }
            } else if(currentTab == 1){
                if(items != null && items.size() > 0){
                    setEmptyVisible(rootView, false);
                    secondTabTotal = total;
                    if(secondTabTracks == null){
                        secondTabTracks = items;
                        secondTabLoaded += items.size();
                    } else {
                        List<TiDalTracksBaseItem> newItems = filterNewTracks(itemType, items);
                        if(newItems != null){
                            secondTabLoaded += items.size();
                            secondTabTracks.addAll(newItems);
                        }
                    }

                    updateTrackList(secondTabTracks);
                } else {
                    if(secondTabTracks == null || secondTabTracks.size() <= 0){
                        setEmptyVisible(rootView, true);
                    }
                }
            } else if(currentTab == 2){
                if(items != null && items.size() > 0){
                    setEmptyVisible(rootView, false);
                    thirdTabTotal = total;
                    if(thirdTabTracks == null){
                        thirdTabTracks = items;
                        thirdTabLoaded += items.size();
                    } else {
                        List<TiDalTracksBaseItem> newItems = filterNewTracks(itemType, items);
                        if(newItems != null){
                            thirdTabLoaded += items.size();
                            thirdTabTracks.addAll(newItems);
                        }
                    }

                    updateTrackList(thirdTabTracks);
                } else {
                    if(thirdTabTracks == null || thirdTabTracks.size() <= 0){
                        setEmptyVisible(rootView, true);
                    }
                }
            }
        }

        // Clears loading at once, then on the handler's thread dismisses the indicator and shows
        // the empty state only if the adapter holds no data.
        @Override
        public void onFailure(Throwable e) {
            loading = false;

            if(AppConfig.useCustomProgressDialog){
                showDefaultProgDialog();
            } else{
                showDefaultProgDialog();
            }

            if(handler46 == null){
                if(AppConfig.useCustomProgressDialog){
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            handler46.post(new Runnable() {
                @Override
                public void run() {
                    if(AppConfig.useCustomProgressDialog){
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }

                    if (trackAdapter == null) {
                        return;
                    }

                    // The adapter may hold another tab's list here, since tab switches can post a
                    // cached list while this request was running.
                    if(trackAdapter.getData() == null || trackAdapter.getData().size() <= 0){
                        setEmptyVisible(rootView, true);
                    } else {
                        setEmptyVisible(rootView, false);
                    }

                }
            });
        }
    };

    /**
     * Returns the items of a page that are not already in the current tab's list: playlists are
     * matched by uuid, other types by song_id. Items are checked against the stored list, not
     * against each other, so a page with the same item twice keeps both. Each new item is compared
     * with every stored one: 100 stored and 50 new means up to 5,000 comparisons.
     */
    private List<TiDalTracksBaseItem> filterNewTracks(String itemType, List<TiDalTracksBaseItem> newItems){
        if(currentTab == 0){
            // With nothing stored, the page is returned unchanged; the same happens for a tab
            // index outside 0 to 2.
            if(firstTabTracks == null || firstTabTracks.size() == 0){
                return newItems;
            }
            List<TiDalTracksBaseItem> items = new ArrayList<>();

            int newCount = newItems.size();
            for(int i = 0; i < newCount; i++){
                TiDalTracksBaseItem newItem = newItems.get(i);
                boolean same = false;
                int sourceCount = firstTabTracks.size();
                for (int j = 0; j < sourceCount; j++) {
                    TiDalTracksBaseItem item = firstTabTracks.get(j);
                    if(itemType.equals("playlists")){
                        // For the playlists type, every new item must be a
                        // TiDalPlaylistsTracksItem, because it is cast without a check and a
                        // mismatch throws ClassCastException.
                        if(item instanceof TiDalPlaylistsTracksItem && ((TiDalPlaylistsTracksItem) item).uuid.equals(((TiDalPlaylistsTracksItem) newItem).uuid)){
                            same = true;
                            break;
                        }
                    } else {
                        if(item.song_id == newItem.song_id){
                            same = true;
                            break;
                        }
                    }
                }

                if(!same){
                    items.add(newItem);
                }
            }
            return items;
        }
        else if(currentTab == 1){
            if(secondTabTracks == null || secondTabTracks.size() == 0){
                return newItems;
            }
            List<TiDalTracksBaseItem> items = new ArrayList<TiDalTracksBaseItem>();

            int newCount = newItems.size();
            for(int i = 0; i < newCount; i++){
                TiDalTracksBaseItem newItem = newItems.get(i);
                boolean same = false;
                int sourceCount = secondTabTracks.size();
                for (int j = 0; j < sourceCount; j++) {
                    TiDalTracksBaseItem item = secondTabTracks.get(j);
                    if(itemType.equals("playlists")){
                        if(item instanceof TiDalPlaylistsTracksItem && ((TiDalPlaylistsTracksItem) item).uuid.equals(((TiDalPlaylistsTracksItem) newItem).uuid)){
                            same = true;
                            break;
                        }
                    } else {
                        if(item.song_id == newItem.song_id){
                            same = true;
                            break;
                        }
                    }
                }

                if(!same){
                    items.add(newItem);
                }
            }
            return items;
        } else if(currentTab == 2){
            if(thirdTabTracks == null || thirdTabTracks.size() == 0){
                return newItems;
            }
            List<TiDalTracksBaseItem> items = new ArrayList<TiDalTracksBaseItem>();

            int newCount = newItems.size();
            for(int i = 0; i < newCount; i++){
                TiDalTracksBaseItem newItem = newItems.get(i);
                boolean same = false;
                int sourceCount = thirdTabTracks.size();
                for (int j = 0; j < sourceCount; j++) {
                    TiDalTracksBaseItem item = thirdTabTracks.get(j);
                    if(itemType.equals("playlists")){
                        if(item instanceof TiDalPlaylistsTracksItem && ((TiDalPlaylistsTracksItem) item).uuid.equals(((TiDalPlaylistsTracksItem) newItem).uuid)){
                            same = true;
                            break;
                        }
                    } else {
                        if(item.song_id == newItem.song_id){
                            same = true;
                            break;
                        }
                    }
                }

                if(!same){
                    items.add(newItem);
                }
            }
            return items;
        }
        return newItems;
    }

    /**
     * The list is handed to the adapter on the handler's thread, followed by notifyDataSetChanged
     * so the grid redraws with it.
     */
    private void updateTrackList(final List<TiDalTracksBaseItem> items){
        if(handler46 == null){
            return;
        }

        handler46.post(new Runnable() {
            @Override
            public void run() {
                trackAdapter.setData(items);
                trackAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every notification reaches the base class first; this class looks only at menu messages
        // of the fragment-hide type.
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject msgObj = (MessageMenuObject) data;
            MessageMenuType type = msgObj.getType();

            if (type == MessageMenuType.TYPE_FRAGMENT_HIDE) {

            }
        }
    }

    private void cancelLoading(){
    }
}
