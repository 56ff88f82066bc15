/*
 * Shows the announcers of one category in three tabs: hot, latest and most fans. Each tab keeps
 * its own cached list, page counter and "has more" flag. loadData sends one paged request at a
 * time, and dataCallback files the result under the tab that asked for it. refreshList then hands
 * the list of the tab on screen to the adapter through a posted Runnable. setZhuboInfo must be
 * called before the view is built, since the title and every request read it.
 */
package com.galsaza.view.pagesmsccontent.ximalaya_new.zhubo;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.signing.XmlySearchApi;
import com.galsaza.action.signing.XmlySearchCallback;
import com.galsaza.adapter.ListScrollListener;
import com.galsaza.adapter.xmly.XmlyAnnouncerAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListItem;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.model.ximalaya_new.XmlyNewZhuboAnnouncersItemInfo;
import com.galsaza.model.ximalaya_new.XmlyNewZhuboItemInfo;
import com.galsaza.view.pagesmsccontent.FragTabPTRBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.ximalaya_new.FragTabXmlyNewBase;
import com.galsaza.view.pagesmsccontent.ximalaya_new.search.FragTabXmlyNewSearchMain;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class FragTabXmlyNewZhuboDetail extends FragTabXmlyNewBase {
    private LinearLayout tabhostLayout;
    private TextView titleView = null;
    private TextView emptyLabel = null;
    private Button backButton = null;
    private Button moreButton = null;
    /**
     * Used only by refreshList; it was created with the fragment, so posted adapter updates run on
     * that thread's looper.
     */
    Handler handler = new Handler();
    /**
     * Set by loadData and cleared by both callback paths; while it is true, any further loadData
     * call returns at once, so at most one request is in flight across all three tabs.
     */
    private boolean loading = false;
    /**
     * Tab of the request in flight; the callback uses it to choose the list, page and flag to
     * update, and it can differ from tabIndex if the user switches tabs before the response
     * arrives.
     */
    private int loadingTab = 1;
    private RadioGroup tabGroup = null;
    private RadioButton hotRadio = null;
    private RadioButton latestRadio = null;
    private RadioButton fansRadio = null;
    // 1 = hot, 2 = latest, 3 = most fans
    private int tabIndex = 1;

    /**
     * Per-tab caches kept across tab switches, so returning to a tab redraws it without a new
     * request; onSuccess may replace a reference with the list it received.
     */
    private List<XmlyNewBaseItem> hotItems = new ArrayList<>();
    private List<XmlyNewBaseItem> latestItems = new ArrayList<>();
    private List<XmlyNewBaseItem> fansItems = new ArrayList<>();
    /**
     * Set true when a page comes back with at least one item, so load-more keeps asking until a
     * page returns empty.
     */
    private boolean hasMoreHot = false;
    private boolean hasMoreLatest= false;
    private boolean hasMoreFans = false;
    /**
     * One-based page last requested per tab; load-more increments it before calling loadData, and
     * onFailure rolls it back.
     */
    private int hotPage = 1;
    private int latestPage = 1;
    private int fansPage = 1;
    private Resources resources = null;
    private XmlyNewZhuboItemInfo zhuboInfo = null;

    XmlyAnnouncerAdapter adapter;

    /**
     * Must run before the fragment's view is created: initWidget dereferences vcategory_name and
     * loadData reads id, so a null here throws NullPointerException.
     */
    public void setZhuboInfo(XmlyNewZhuboItemInfo zhuboInfo) {
        this.zhuboInfo = zhuboInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initPage(true);
        // The first request is for the hot tab, matching the initial tabIndex of 1, at page 1.
        loadData(1,hotPage);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.cancelPending();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_xmly_new_zhubo_detail;
    }

    @Override
    public void initWidget() {
        resources = WAApplication.instance.getResources();
        emptyLabel = (TextView) this.rootView.findViewById(R.id.id_emptylable);
        titleView = (TextView) this.rootView.findViewById(R.id.vtitle);
        backButton = (Button) this.rootView.findViewById(R.id.vback);
        moreButton = (Button) this.rootView.findViewById(R.id.vmore);
        this.tabhostLayout = (LinearLayout)this.rootView.findViewById(R.id.tabhost_layout);

        this.tabhostLayout.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(this.rootView);

        tabGroup = this.rootView.findViewById(R.id.radiogroup);
        hotRadio = this.rootView.findViewById(R.id.radio_one);
        latestRadio = this.rootView.findViewById(R.id.radio_two);
        fansRadio = this.rootView.findViewById(R.id.radio_three);

        emptyLabel.setText(SkinStrings.getString("ximalaya_No_Results"));
        hotRadio.setText(SkinStrings.getString("ximalaya_Hot"));
        latestRadio.setText(SkinStrings.getString("zuixin"));
        fansRadio.setText(SkinStrings.getString("fans_zuiduo"));

        // The category name is upper-cased with the default locale to form the page title.
        titleView.setText(zhuboInfo.vcategory_name.toUpperCase());

        initViews(rootView);
        adapter = createAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void initListener() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragTabXmlyNewSearchMain nextFrag = new FragTabXmlyNewSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, nextFrag, true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-down only ends the refresh indicator; no request is made and the cached
                // lists stay as they are.
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Only the tab on screen pages. For example, on the hot tab with hasMoreHot true,
                // hotPage goes from 1 to 2 and page 2 is requested; with no more pages the
                // indicator just stops.
                if(tabIndex == 1){
                    if(hasMoreHot){
                        hotPage++;
                        loadData(1,hotPage);
                    }else{
                        stopRefreshing();
                    }
                }else if(tabIndex == 2){
                    if(hasMoreLatest){
                        latestPage++;
                        loadData(2,latestPage);
                    }else{
                        stopRefreshing();
                    }
                }else if(tabIndex == 3){
                    if(hasMoreFans){
                        fansPage++;
                        loadData(3,fansPage);
                    }else{
                        stopRefreshing();
                    }
                }
            }
        });

        listView.setOnScrollListener(new ListScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                // Any scroll state change pauses adapter image loading; only a tab switch resumes
                // it.
                adapter.setImageLoadPaused(true);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    cancelPending();
                }
            }

            @Override
            public void loadItemImage(AbsListView view, int position) {
                // The icon is found by its tag for this position; the method returns if no such
                // view is found.
                ImageView img = FragTabPTRBase.findImageViewByTag(view, position, R.id.vicon);
                if (img == null) return;

                String url = "";
                // Position indexes the list of the tab on screen, which is the list refreshList
                // last gave the adapter, and each item is cast to the announcer type to read its
                // avatar URL.
                if(tabIndex == 1){
                    url = ((XmlyNewZhuboAnnouncersItemInfo) hotItems.get(position)).avatar_url;
                }else if(tabIndex == 2){
                    url = ((XmlyNewZhuboAnnouncersItemInfo) latestItems.get(position)).avatar_url;
                }else if(tabIndex == 3){
                    url = ((XmlyNewZhuboAnnouncersItemInfo) fansItems.get(position)).avatar_url;
                }

                // The avatar is requested as a square of the width_60 dimension in pixels. It uses
                // the adapter's default image as placeholder and on error, and caches the source
                // on disk.
                int dimens = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_60);
                ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(dimens, dimens);

                ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                        .setSkipMemoryCache(false)
                        .setAsBitmap(true)
                        .setPlaceHolderResId(adapter.getDefaultImageResId())
                        .setErrorResId(adapter.getDefaultImageResId())
                        .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                        .setSize(size)
                        .build();

                GlideMgtUtil.loadStringRes(getContext(), img, url, config, null);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                cancelPending();
                // Switching tabs resumes image loading that scrolling paused.
                adapter.setImageLoadPaused(false);
                if(checkedId == hotRadio.getId()){
                    tabIndex = 1;
                    // tabIndex must be set before refreshList or loadData, because the post reads
                    // it to pick the tab and the callback compares the requested tab with it.
                    if(hotItems != null && hotItems.size() > 0){
                        refreshList(hotItems);
                    }else{
                        // An empty tab first shows its empty list and then requests its current
                        // page; if another tab's request is still in flight, loadData drops this
                        // one.
                        refreshList(hotItems);
                        loadData(1,hotPage);
                    }
                }else if(checkedId == latestRadio.getId()){
                    tabIndex = 2;
                    if(latestItems != null && latestItems.size() > 0){
                        refreshList(latestItems);
                    }else{
                        refreshList(latestItems);
                        loadData(2,latestPage);
                    }
                }else if(checkedId == fansRadio.getId()){
                    tabIndex = 3;
                    if(fansItems != null && fansItems.size() > 0){
                        refreshList(fansItems);
                    }else{
                        refreshList(fansItems);
                        loadData(3,fansPage);
                    }
                }
            }
        });
    }

    @Override
    public void applySkin() {
        applyThemeColors();
    }

    private void applyThemeColors(){
        // Each radio gets a text color state list built from the secondary and primary theme
        // colors and a background tinted with the primary color.
        this.tabhostLayout.setBackgroundColor(ThemeColors.colorContentBg);

        tabGroup.setBackgroundColor(ThemeColors.colorContentBg);
        hotRadio.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary,ThemeColors.colorPrimary));
        latestRadio.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary,ThemeColors.colorPrimary));
        fansRadio.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary,ThemeColors.colorPrimary));

        Drawable unselectedBg = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
        Drawable unselectedSelector1 = SkinStrings.tintDrawable(unselectedBg, ThemeColors.colorPrimary);
        Drawable unselectedSelector2 = SkinStrings.tintDrawable(unselectedBg,ThemeColors.colorPrimary);
        Drawable unselectedSelector3 = SkinStrings.tintDrawable(unselectedBg,ThemeColors.colorPrimary);
        hotRadio.setBackground(unselectedSelector1);
        latestRadio.setBackground(unselectedSelector2);
        fansRadio.setBackground(unselectedSelector3);
    }

    private XmlyAnnouncerAdapter createAdapter() {
        XmlyAnnouncerAdapter newAdapter = new XmlyAnnouncerAdapter(getActivity());
        newAdapter.setItemClickListener(new XmlyAnnouncerAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(int pos, List<XmlyNewBaseItem> xmlyNewBaseItems) {
                // pos indexes the list of the tab on screen rather than the list passed in. The
                // chosen announcer opens in a new detail fragment added to vfrag.
                if(tabIndex == 1){
                    FragTabXmlyNewZhuboDetailInfo fragTabXmlyNewZhuboDetailInfo = new FragTabXmlyNewZhuboDetailInfo();
                    fragTabXmlyNewZhuboDetailInfo.setAnnouncerInfo((XmlyNewZhuboAnnouncersItemInfo) hotItems.get(pos));
                    FragmentSwitcher.addFragment(getActivity(),R.id.vfrag,fragTabXmlyNewZhuboDetailInfo,true);
                }else if(tabIndex == 2){
                    FragTabXmlyNewZhuboDetailInfo fragTabXmlyNewZhuboDetailInfo = new FragTabXmlyNewZhuboDetailInfo();
                    fragTabXmlyNewZhuboDetailInfo.setAnnouncerInfo((XmlyNewZhuboAnnouncersItemInfo) latestItems.get(pos));
                    FragmentSwitcher.addFragment(getActivity(),R.id.vfrag,fragTabXmlyNewZhuboDetailInfo,true);
                }else if(tabIndex == 3){
                    FragTabXmlyNewZhuboDetailInfo fragTabXmlyNewZhuboDetailInfo = new FragTabXmlyNewZhuboDetailInfo();
                    fragTabXmlyNewZhuboDetailInfo.setAnnouncerInfo((XmlyNewZhuboAnnouncersItemInfo) fansItems.get(pos));
                    FragmentSwitcher.addFragment(getActivity(),R.id.vfrag,fragTabXmlyNewZhuboDetailInfo,true);
                }
            }
        });
        return newAdapter;
    }

    XmlySearchCallback dataCallback = new XmlySearchCallback() {

        @Override
        public void onFailure(Throwable s) {
            // Clearing loading first lets the next load-more or tab switch send a new request.
            loading = false;
            // Only the tab that failed is rolled back, and page 1 never drops below 1. For
            // example, if load-more moved latestPage from 3 to 4 and that request fails,
            // latestPage returns to 3, so the next load-more asks for page 4 again.
            if(loadingTab == 1 && hotPage > 1){
                hotPage--;
            }else if(loadingTab == 2 && latestPage > 1){
                latestPage--;
            }else if(loadingTab == 3 && fansPage > 1){
                fansPage--;
            }
            finishLoading();
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            // The list redrawn is the one for the tab on screen, not the tab that failed, so the
            // empty view reflects what the user sees.
            List<XmlyNewBaseItem> items = null;
            if(tabIndex == 1){
                items = hotItems;
            }else if(tabIndex == 2){
                items = latestItems;
            }else if(tabIndex == 3){
                items = fansItems;
            }
            refreshList(items);
        }

        @Override
        public void onSuccess(XmlyNewAlbumListItem parent, List<XmlyNewBaseItem> data) {
            // The loading dialog and refresh indicator are cleared before the result is filed, so
            // the UI settles even when the data is empty.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            loading = false;
            stopRefreshing();

            if(loadingTab == 1){
                // An empty page (size 0 or null) marks the end for this tab, and later load-more
                // calls only stop the indicator.
                if (data != null && data.size() > 0) {
                    hasMoreHot = true;
                }else{
                    hasMoreHot = false;
                }

                // A non-empty cache gets the new page appended; an empty cache is replaced by the
                // returned list itself, so later pages are appended to that list.
                if (hotItems != null && hotItems.size() > 0) {
                    hotItems.addAll(data);
                } else {
                    hotItems = data;
                }

                // The list is redrawn only if the user is still on the requested tab. For example,
                // if the hot tab's page 2 arrives while the latest tab is shown, hotItems grows
                // but the screen keeps the latest list.
                if(tabIndex == 1){
                    refreshList(hotItems);
                }
            }else if(loadingTab == 2){
                if (data != null && data.size() > 0) {
                    hasMoreLatest= true;
                }else{
                    hasMoreLatest= false;
                }

                if (latestItems != null && latestItems.size() > 0) {
                    latestItems.addAll(data);
                } else {
                    latestItems = data;
                }

                if(tabIndex == 2){
                    refreshList(latestItems);
                }
            }else if(loadingTab == 3){
                if (data != null && data.size() > 0) {
                    hasMoreFans= true;
                }else{
                    hasMoreFans= false;
                }

                if (fansItems != null && fansItems.size() > 0) {
                    fansItems.addAll(data);
                } else {
                    fansItems = data;
                }

                if(tabIndex == 3){
                    refreshList(fansItems);
                }
            }
        }
    };

    private void loadData(final int tab, int page) {
        // A call made while a request is pending is dropped, not queued; the page counter the
        // caller already changed stays as it is.
        if (loading) return;

        loading = true;
        // loadingTab is recorded before the request is sent so the callback can file the response
        // under the right tab.
        loadingTab = tab;

        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("ximalaya_Loading____"));
        // The request asks for 10 announcers of this category, and the tab number goes through
        // unchanged as the sort argument.
        XmlySearchApi.getAnnouncers(zhuboInfo.id,page,10, tab, dataCallback);
    }

    private void refreshList(final List<XmlyNewBaseItem> items) {
        // If the handler or adapter is not set, the call returns without touching the view.
        if (handler == null) return;
        if (adapter == null) return;

        // The update is posted rather than run inline, so the adapter changes on the handler's
        // looper whatever thread calls this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null or empty list shows the empty view; the adapter still receives the list,
                // so old rows are cleared.
                if(items == null || items.size() <= 0 ){
                    showEmptyView(rootView,true);
                }else{
                    showEmptyView(rootView,false);
                }

                adapter.setItems(items);
                // tabIndex is read when the Runnable runs, not when it was posted, so a tab switch
                // in between tags the items with the newer tab.
                adapter.setPosition(tabIndex);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean interceptBackPressed() {
        return false;
    }

    private void cancelPending() {
    }
}
