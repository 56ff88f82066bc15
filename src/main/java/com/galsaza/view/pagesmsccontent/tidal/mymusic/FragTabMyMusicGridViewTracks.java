/*
 * Shows a grid of tracks split into up to three radio-button tabs, one per main item passed to
 * setMainItems. setMainItems must be called before the view is created, because initViews reads
 * those items. Each tab is fetched fifty tracks at a time through SearchApi, and every response
 * reaches tracksCallback, which stores it under requestTab: the tab that was selected when the
 * request began. Each tab keeps its own list, server total and received count, and a tab whose
 * count has reached its total is not requested again. The loading flag allows one request at a
 * time, and loadSelectedTabIfEmpty fetches any tab selected meanwhile once that request ends; view
 * changes go through handler51.
 */
package com.galsaza.view.pagesmsccontent.tidal.mymusic;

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
import com.galsaza.adapter.tidal.TiDalGridTracksAdapter;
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

public class FragTabMyMusicGridViewTracks extends FragTidalBase implements Observer {

    private Button backButton = null, moreButton = null;

    private TextView titleView = null;

    /**
     * Carries posted view changes, the delayed dialog dismissal and follow-up loads; it is bound
     * to the thread that constructs the fragment, and showCachedTracks clears every pending post
     * on it.
     */
    private Handler handler51 = new Handler();
    private RadioGroup tabRadioGroup = null;
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;
    private RadioButton radioThree = null;
    private LinearLayout layoutTabHost;
    /**
     * Number of items copied in by setMainItems; items past the third get no button, and with one
     * item or none the tab bar is hidden.
     */
    public int itemCount = 0;
    private int selectedTab = 0;// 0,1,2

    private TiDalGridTracksAdapter tracksAdapter = null;
    private String title = "";
    private String sessionToken = "";
    /**
     * Copy of the list given to setMainItems; item i backs tab i and supplies its label, its path
     * and, for tab 0, the id used in the request.
     */
    private List<TiDalMainBaseItem> mainItems = null;
    private Resources resources = null;

    /**
     * Each stays null until its tab's first non-empty page arrives; that page's list object itself
     * then becomes the tab's list.
     */
    private List<TiDalTracksBaseItem> firstTabTracks = null;
    private List<TiDalTracksBaseItem> secondTabTracks = null;
    private List<TiDalTracksBaseItem> thirdTabTracks = null;

    /**
     * loading runs from a request's start until its callback or the cached-path step ends;
     * requestTab is fixed when the request starts and decides which tab's fields the answer
     * updates.
     */
    private boolean loading = false;
    private int requestTab = 0;

    /**
     * Per tab, total is the count last reported with a non-empty page, and loaded is the number of
     * tracks received, duplicates included, which serves as the next offset.
     */
    private int firstTabTotal = 0;
    private int firstTabLoaded = 0;
    private int secondTabTotal = 0;
    private int secondTabLoaded = 0;
    private int thirdTabTotal = 0;
    private int thirdTabLoaded = 0;

    /**
     * Back pops this fragment; more adds a FragTiDalSearchMain over it and only hides this one, so
     * its views and cached tabs survive.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragTiDalSearchMain fragSch = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragSch, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicGridViewTracks.this);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the first tab at its received count, which is 0 on first show; with no items
        // nothing can be requested, so the empty message shows at once.
        if (mainItems != null && mainItems.size() > 0) {
            String path = mainItems.get(0).path;
            loadTracks(path, sessionToken, firstTabLoaded);
        } else {
            setEmptyVisible(rootView, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across view recreation; it is first detached from its old parent
        // because Android throws when a view that still has a parent is added again. initViews and
        // bindListeners then run again, building a fresh adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_mymusic_gridview_tracks, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        initViews();
        bindListeners();
        initSkin();
        return rootView;
    }

    /**
     * Title and token are always replaced, but a null or empty list leaves mainItems and itemCount
     * as they were. A non-empty list is copied into a new list, so later adds or removals on the
     * caller's list do not reach the tabs.
     */
    public void setMainItems(List<TiDalMainBaseItem> mainItems_list, String title_, String token_) {
        title = title_;
        sessionToken = token_;
        if (mainItems_list != null && mainItems_list.size() > 0) {
            int count = mainItems_list.size();
            mainItems = new ArrayList<TiDalMainBaseItem>();
            for (int i = 0; i < count; i++) {
                TiDalMainBaseItem item = mainItems_list.get(i);
                mainItems.add(item);
            }
            itemCount = mainItems.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);

        // tab host
        layoutTabHost = (LinearLayout)rootView.findViewById(R.id.tabhost_layout);
        layoutTabHost.setVisibility(View.VISIBLE);
        tabRadioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        radioOne = (RadioButton) rootView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) rootView.findViewById(R.id.radio_two);
        radioThree = (RadioButton) rootView.findViewById(R.id.radio_three);

        // Labels follow item order: item 0 names the first button, item 1 the second, item 2 the
        // third.
        for(int i = 0; i < itemCount; i++){
            String name = mainItems.get(i).name;

            if(i == 0){
                radioOne.setText(name);
            }else if(i == 1){
                radioTwo.setText(name);
            }else if(i == 2){
                radioThree.setText(name);
            }
        }
        // With a single item only tab 0 is reachable; the hide is posted, so it takes effect after
        // this method returns.
        if(itemCount <= 1){
            hideTabLayout();
        }

        initPullableViews(rootView);
        titleView.setText(title);
        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));

        setEmptyVisible(rootView, false);
        // The adapter takes the session token when built, so the token must already be set here;
        // it shows nothing until the first response is posted to it.
        tracksAdapter = new TiDalGridTracksAdapter(getActivity(), sessionToken, -1);
        gridView.setAdapter(tracksAdapter);
    }

    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullRefreshLayout) {
                // Pulling to refresh only closes the indicator; tab lists and counters stay as
                // they are, so nothing is fetched again.
                clearState();

                pullRefreshLayout.refreshCompleted();
                if(tracksAdapter == null)
                    return;
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {
                String path = "";
                // The indicator is closed before the request is made; if a request is already
                // running, loadTracks drops this one.
                pullRefreshLayout.loadmoreCompleted();
                if(selectedTab == 0){
                    // The offset is the number of tracks received for this tab. For example,
                    // after two full pages the offset is 100.
                    path = mainItems.get(0).path;

                    loadTracks(path, sessionToken, firstTabLoaded);
                }else if(selectedTab == 1){
                    path = mainItems.get(1).path;

                    loadTracks(path, sessionToken, secondTabLoaded);
                }else if(selectedTab == 2){
                    path = mainItems.get(2).path;

                    loadTracks(path, sessionToken, thirdTabLoaded);
                }

            }
        });

        // A tab that already holds tracks is shown from memory; an empty one is requested from
        // offset 0. If a request is running, that call is dropped and loadSelectedTabIfEmpty
        // fetches the tab when the running one ends.
        tabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String path = "";
                if(checkedId == radioOne.getId()){
                    selectedTab = 0;

                    if(firstTabTracks != null && firstTabTracks.size() > 0){
                        updateAdapter(firstTabTracks);
                    } else{
                        path = mainItems.get(0).path;
                        loadTracks(path, sessionToken, 0);
                    }
                }else if(checkedId == radioTwo.getId()){
                    selectedTab = 1;

                    if(secondTabTracks != null && secondTabTracks.size() > 0){
                        updateAdapter(secondTabTracks); 
                    }else{
                        path = mainItems.get(1).path;
                        loadTracks(path, sessionToken, 0);
                    }
                }else if(checkedId == radioThree.getId()){

                    selectedTab = 2;

                    if(thirdTabTracks != null && thirdTabTracks.size() > 0){
                        updateAdapter(thirdTabTracks);
                    } else{
                        path = mainItems.get(2).path;
                        loadTracks(path, sessionToken, 0);
                    }
                }
                // The highlight follows the checked button whether the tab came from memory or is
                // still loading.
                selectTab(selectedTab);
            }
        });

        // position indexes the selected tab's list, the same list last handed to the adapter for
        // that tab. The detail fragment is added on top and this one hidden, not removed.
        tracksAdapter.setOnItemClickListener(new TiDalGridTracksAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                if (selectedTab == 0) {
                    FragTabMyMusicTracksDetail detail = new FragTabMyMusicTracksDetail();
                    detail.setData(firstTabTracks.get(position), sessionToken, false, true);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detail, true);
                } else if (selectedTab == 1) {
                    FragTabMyMusicTracksDetail detail = new FragTabMyMusicTracksDetail();
                    detail.setData(secondTabTracks.get(position), sessionToken, false, true);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detail, true);
                } else if (selectedTab == 2) {
                    FragTabMyMusicTracksDetail detail = new FragTabMyMusicTracksDetail();
                    detail.setData(thirdTabTracks.get(position), sessionToken, false, true);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detail, true);
                }
                FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicGridViewTracks.this);
            }
        });
    }

    Drawable selectedTabBackground = null;

	/**
	 * Runs from onCreateView after listeners are bound, so the colours and highlight are reapplied
	 * every time the view is created.
	 */
	public void initSkin()
	{
        setRefreshModes();
	}

	private void setRefreshModes()
	{
        layoutTabHost.setBackgroundColor(ThemeColors.colorContentBg);
        tabRadioGroup.setBackgroundColor(ThemeColors.colorContentBg);

        applyTextColors();

        // Highlights the selected tab whenever the skin is applied.
        selectTab(selectedTab);
    }

    private void applyTextColors(){
        radioOne.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioTwo.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioThree.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
    }

    /**
     * The tinted highlight drawable is built once, on the first call, from the accent colour, and
     * that one instance then moves between buttons. All three backgrounds are cleared first, so
     * one button shows it for index 0 to 2 and none for any other index.
     */
    private void selectTab(int index){
        if(null == selectedTabBackground){
            selectedTabBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            selectedTabBackground = SkinStrings.tintDrawable(selectedTabBackground, ThemeColors.colorAccent);
        }

        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);

        if(null != selectedTabBackground){

            if(index == 0){
                radioOne.setBackground(selectedTabBackground);
            }else if(1 == index){
                radioTwo.setBackground(selectedTabBackground);
            }else if(2 == index){
                radioThree.setBackground(selectedTabBackground);
            }
        }
    }

    private void clearState(){
    }

    /**
     * Runs on a later handler turn, after the ending request has cleared loading. It does nothing
     * while a request runs, when the selected tab is the one just answered, or without items;
     * otherwise an empty selected tab is fetched from offset 0. Example: tab 0 is loading and the
     * user picks tab 1, whose load is dropped; when tab 0 answers, requestTab 0 differs from
     * selectedTab 1, so tab 1 is requested.
     */
    private void loadSelectedTabIfEmpty(){
        handler51.post(new Runnable() {
            @Override
            public void run() {
                if(loading || selectedTab == requestTab || mainItems == null)
                    return;
                List<TiDalTracksBaseItem> list = selectedTab == 0 ? firstTabTracks
                        : (selectedTab == 1 ? secondTabTracks : thirdTabTracks);
                if(list == null || list.size() == 0)
                    loadTracks(mainItems.get(selectedTab).path, sessionToken, 0);
            }
        });
    }

    /**
     * Hides the whole tab bar through the handler, so it runs after any posts already queued
     * there.
     */
    private void hideTabLayout(){
        if(handler51 == null){
            return;
        }
        handler51.post(new Runnable() {
            @Override
            public void run() {
                layoutTabHost.setVisibility(View.GONE);
            }
        });
    }

    private void loadTracks(String path, String token, int offset){
        // Only one request runs at a time. Calls made while loading are dropped rather than
        // queued; an empty tab selected meanwhile is fetched once the load ends.
        if(loading)
            return;

        clearState();

        loading = true;
        // Fixed before the request goes out, so the answer is filed under this tab even if the
        // user switches tabs while waiting.
        requestTab = selectedTab;
        // One of two progress dialogs is shown depending on AppConfig; every dismissal in this
        // class checks the same flag to close the matching one.
        if(AppConfig.useCustomProgDialog){
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message ="";

            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);

        }else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }
        // Dismiss the loading dialog after 20 seconds at the latest
        handler51.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(AppConfig.useCustomProgDialog){
                    showDefaultProgDialog();
                }else{
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

            }
        }, 20000);

        // The empty message is hidden while loading; the callback shows it again if the tab stays
        // empty.
        setEmptyVisible(rootView, false);

        // The call is chosen by selectedTab: tab 0 asks for artist items by its item's id, tabs 1
        // and 2 for genre tracks by path, each page holding 50 tracks with 160x160 images. A tab
        // whose count equals a non-zero total is not requested; for example, with total 120 after
        // pages of 50, 50 and 20, loaded is 120 and only showCachedTracks runs.
        if(selectedTab == 0){
            if(firstTabTotal == firstTabLoaded && firstTabTotal != 0){
                showCachedTracks();
            }else{
                SearchApi.getArtistItems("artists", mainItems.get(0).id+"", "160x160", token, offset, 50, tracksCallback);
            }
        }else if(selectedTab == 1){
            if(secondTabTotal == secondTabLoaded && secondTabTotal != 0){
                showCachedTracks();
            }else{
                SearchApi.requestTracks("genres", path,token, "160x160", offset, 50, tracksCallback);
            }
        }else if(selectedTab == 2){
            if(thirdTabTotal == thirdTabLoaded && thirdTabTotal != 0){
                showCachedTracks();
            }else{
                SearchApi.requestTracks("genres", path, token, "160x160", offset, 50, tracksCallback);
            }
        }
    }

    /**
     * Removes every pending post on the handler, including the 20-second dismissal and any queued
     * adapter update, then in one posted step closes the dialog, clears loading and ends
     * load-more. loading stays true until that step runs, so calls made before it are dropped.
     */
    private void showCachedTracks(){
        if(handler51 == null){
            if(AppConfig.useCustomProgDialog){
                showDefaultProgDialog();
            }else{
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            loadMoreDone();
            return;
        }
        handler51.removeCallbacksAndMessages(null);
        handler51.post(new Runnable() {
            @Override
            public void run() {
                if(AppConfig.useCustomProgDialog){
                    showDefaultProgDialog();
                }else{
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

                loading = false;

                loadMoreDone();
                loadSelectedTabIfEmpty();
            }
        });
    }

    // Returns only the items that are not yet in the requesting tab's list
    private List<TiDalTracksBaseItem> filterNewTracks(String type, List<TiDalTracksBaseItem> tracksItems){
        // Only the list of the tab that sent the request is compared. If that list is empty, the input
        // comes back unchanged, including any duplicates inside it. Each call compares every new
        // item with every held item.
        TiDalTracksBaseItem item, item1;

        if(requestTab == 0){
            if(firstTabTracks == null || firstTabTracks.size() == 0)
                return tracksItems;

            List<TiDalTracksBaseItem> results = new ArrayList<TiDalTracksBaseItem>();
            int count = tracksItems.size();
            for(int i = 0; i < count; i++){
                item = tracksItems.get(i);
                boolean duplicated = false;

                int count1 = firstTabTracks.size();
                for(int j = 0; j < count1; j++){
                    item1 = firstTabTracks.get(j);

                    // For "playlists", items match on uuid; each incoming item is cast to
                    // TiDalPlaylistsTracksItem without a check, so this type must deliver only
                    // such items, while held items of other classes never match.
                    if(type.equals("playlists")){
                        if(item1 instanceof TiDalPlaylistsTracksItem
                                && ((TiDalPlaylistsTracksItem) item1).uuid.equals(((TiDalPlaylistsTracksItem) item).uuid)){
                            duplicated  = true;
                            break;
                        }
                    }else{
                        // Other types match on song_id. Example: with ids 1 to 50 held, a page
                        // with ids 48 to 97 yields the 47 items 51 to 97.
                        if(item1.song_id == item.song_id){
                            duplicated  = true;
                            break;
                        }
                    }

                }
                if(!duplicated){
                    results.add(item);
                }
            }
            return results;

        }else if(requestTab == 1){
            if(secondTabTracks == null || secondTabTracks.size() == 0)
                return tracksItems;

            List<TiDalTracksBaseItem> results = new ArrayList<TiDalTracksBaseItem>();

            int count = tracksItems.size();
            for(int i = 0; i < count; i++){
                item = tracksItems.get(i);
                boolean duplicated = false;

                int count1 = secondTabTracks.size();
                for(int j = 0; j < count1; j++){
                    item1 = secondTabTracks.get(j);

                    if(type.equals("playlists")){
                        if(item1 instanceof TiDalPlaylistsTracksItem
                                && ((TiDalPlaylistsTracksItem) item1).uuid.equals(((TiDalPlaylistsTracksItem) item).uuid)){
                            duplicated  = true;
                            break;
                        }
                    }else{
                        if(item1.song_id == item.song_id){
                            duplicated  = true;
                            break;
                        }
                    }

                }
                if(!duplicated){
                    results.add(item);
                }
            }
            return results;

        }else if(requestTab == 2){
            if(thirdTabTracks == null || thirdTabTracks.size() == 0)
                return tracksItems;

            List<TiDalTracksBaseItem> results = new ArrayList<TiDalTracksBaseItem>();

            int count = tracksItems.size();
            for(int i = 0; i < count; i++){
                item = tracksItems.get(i);
                boolean duplicated = false;

                int count1 = thirdTabTracks.size();
                for(int j = 0; j < count1; j++){
                    item1 = thirdTabTracks.get(j);

                    if(type.equals("playlists")){
                        if(item1 instanceof TiDalPlaylistsTracksItem
                                && ((TiDalPlaylistsTracksItem) item1).uuid.equals(((TiDalPlaylistsTracksItem) item).uuid)){
                            duplicated  = true;
                            break;
                        }
                    }else{
                        if(item1.song_id == item.song_id){
                            duplicated  = true;
                            break;
                        }
                    }

                }
                if(!duplicated){
                    results.add(item);
                }
            }
            return results;

        }

        // A requestTab outside 0 to 2 lets the page through unfiltered.
        return tracksItems;

    }

    /**
     * The response is filed under the tab that sent the request, whichever tab is selected when
     * it arrives.
     */
    SearchApi.TidalTracksCallback tracksCallback = new SearchApi.TidalTracksCallback() {
        @Override
        public void onSuccess(final String type, int total, final List<TiDalTracksBaseItem> tracksItems) {

            // Dialog, loading flag and load-more state are reset first, for every answer, whether
            // empty or not.
            if(AppConfig.useCustomProgDialog){
                showDefaultProgDialog();
            }else{
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            loading = false;
            loadMoreDone();

            if(handler51 == null)
                return;

            if(requestTab == 0){

                if (tracksItems != null && tracksItems.size() > 0) {
                    setEmptyVisible(rootView, false);

                    // Only a non-empty page updates the total and count; an empty page leaves both
                    // unchanged.
                    firstTabTotal = total;
                    if(firstTabTracks == null){
                        // The first page counts in full, since there is nothing yet to filter
                        // against.
                        firstTabTracks = tracksItems;

                        firstTabLoaded += tracksItems.size();

                    }else{
                        // Only tracks not already held are kept, but loaded grows by the whole
                        // page, so the next offset counts tracks received.
                        List<TiDalTracksBaseItem> newItems = filterNewTracks(type, tracksItems);
                        if(newItems != null){
                            // Example: with 50 held, a page of 50 of which 3 are already held adds
                            // 47 tracks and raises loaded to 100.
                            firstTabLoaded += tracksItems.size();

                            firstTabTracks.addAll(newItems);
                        }

                    }

                    // The grid changes only if the answering tab is still selected; otherwise the
                    // tracks wait in the list until that tab is picked.
                    if(requestTab == selectedTab)
                        updateAdapter(firstTabTracks);

                } else {
                    // An empty page shows the empty message only for the selected tab and only
                    // while it holds nothing, so an empty last page never blanks a filled grid.
                    if(requestTab == selectedTab && (firstTabTracks == null || firstTabTracks.size() <= 0))
                        setEmptyVisible(rootView, true);
                }

            }else if(requestTab == 1){
                // Same steps as tab 0, applied to the second tab's list and counters; tab 2 below
                // repeats them with the third tab's fields.
                if (tracksItems != null && tracksItems.size() > 0) {
                    setEmptyVisible(rootView, false);

                    secondTabTotal = total;

                    if(secondTabTracks == null){
                        secondTabTracks = tracksItems;
                        secondTabLoaded += tracksItems.size();
                    }else{
                        List<TiDalTracksBaseItem> newItems = filterNewTracks(type, tracksItems);
                        if(newItems != null){
                            secondTabLoaded += tracksItems.size();
                            secondTabTracks.addAll(newItems);
                        }

                    }

                    if(requestTab == selectedTab)
                        updateAdapter(secondTabTracks);

                } else {
                    if(requestTab == selectedTab && (secondTabTracks == null || secondTabTracks.size() <= 0))
                        setEmptyVisible(rootView, true);
                }
            }else if(requestTab == 2){
                if (tracksItems != null && tracksItems.size() > 0) {
                    setEmptyVisible(rootView, false);

                    thirdTabTotal = total;
                    if(thirdTabTracks == null){
                        thirdTabTracks = tracksItems;
                        thirdTabLoaded += tracksItems.size();
                    }else{
                        List<TiDalTracksBaseItem> newItems = filterNewTracks(type, tracksItems);
                        if(newItems != null){
                            thirdTabLoaded += tracksItems.size();
                            thirdTabTracks.addAll(newItems);
                        }

                    }

                    if(requestTab == selectedTab)
                        updateAdapter(thirdTabTracks);

                } else {
                    if(requestTab == selectedTab && (thirdTabTracks == null || thirdTabTracks.size() <= 0))
                        setEmptyVisible(rootView, true);
                }
            }
            // Called after every success, so a tab selected during this request is fetched once
            // this request is done.
            loadSelectedTabIfEmpty();

        }

        @Override
        public void onFailure(Throwable error) {
            // Lists and counters are left as they were, so a later load-more asks for the same
            // offset again.
            loading = false;

            loadMoreDone();

            if(handler51 == null){
                if(AppConfig.useCustomProgDialog){
                    showDefaultProgDialog();
                }else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            loadSelectedTabIfEmpty();
            handler51.post(new Runnable() {
                @Override
                public void run() {
                    if(AppConfig.useCustomProgDialog){
                        showDefaultProgDialog();
                    }else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    if(tracksAdapter == null)
                        return;

                    // The empty message follows what the adapter currently shows, not the list of
                    // the tab whose request failed.
                    if (tracksAdapter.getData() != null && tracksAdapter.getData().size() > 0)
                        setEmptyVisible(rootView, false);
                    else
                        setEmptyVisible(rootView, true);
                }
            });

        }
    };

    /**
     * Hands the tab's list itself, not a copy, to the adapter on the handler's thread; tracks
     * later appended to that list appear at the next notify.
     */
    private void updateAdapter(final List<TiDalTracksBaseItem> list){
        if(handler51 == null){
            return;
        }

        handler51.post(new Runnable() {
            @Override
            public void run() {
                tracksAdapter.setData(list);
                tracksAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);
        if (data instanceof MessageMenuObject)
        {
            MessageMenuObject msg = (MessageMenuObject) data;
            MessageMenuType msgType = msg.getType();
        }
    }

}
