/*
 * Shows paged album lists for one first-level category under three radio tabs, and opens a details
 * page when an album is tapped or a search page from the more button. Every request goes through
 * loadAlbums, which lets only one request run at a time and records the tab and page it asked for.
 * The shared albumCallback reads those values back to file the result under that tab, update the
 * tab's has-more flag and page counter, and redraw only if that tab is still selected. showItems
 * is the one redraw path: it ends any pull-up gesture, toggles the empty label and hands the list
 * to the adapter. setCategory must run before the view is built, because the title and every
 * request use the category values.
 */
package com.galsaza.view.pagesmsccontent.ximalaya_new.fenlei;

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
import com.galsaza.adapter.xmly.XmlyAlbumAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListHotItem;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListItem;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.view.pagesmsccontent.FragTabPTRBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.ximalaya_new.FragTabXmlyNewBase;
import com.galsaza.view.pagesmsccontent.ximalaya_new.search.FragTabXmlyNewSearchMain;

import java.util.ArrayList;
import java.util.List;

import config.ThemeColors;

/**
 * Album list for one first-level category, with three tabs (1 hot, 2 recently updated, 3 classic).
 * Each tab keeps its own item list, page counter and has-more flag. currentType chooses which set
 * is shown, and each response is filed under the tab it was requested for.
 */
public class FragTabXmlyNewAlbumList extends FragTabXmlyNewBase {
    /**
     * 标题
     */
    private TextView titleView = null;

    /**
     * 空列表时显示
     */
    private TextView emptyView = null;

    /**
     * 返回键
     */
    private Button backButton = null;

    /**
     * 更多
     */
    private Button moreButton = null;

    /**
     * Created when the fragment is constructed, so posted runnables run on that thread's looper.
     * Both the search callback and the tab switch use it to defer list updates.
     */
    Handler handler = new Handler();

    /**
     * adapter
     */
    XmlyAlbumAdapter adapter;

    /**
     * 是否正处在加载中
     */
    private boolean loading = false;

    /**
     * 上方导航栏
     */
    private LinearLayout tabLayout;

    private RadioGroup radioGroup = null;

    private RadioButton hotRadio = null;

    private RadioButton recentRadio = null;

    private RadioButton classicRadio = null;

    /**
     * Picks which list, has-more flag and page counter the click, image, pull-up and failure
     * handlers read. It is also passed to the adapter in showItems.
     */
    private int currentType = 1;// 1.热门推荐 2.最近更新 3.经典旧作

    /**
     * The callback is not told which request it answers, so the tab and page are kept here. They
     * are overwritten only when a new request starts, and the loading flag allows that only after
     * the previous response has arrived.
     */
    private int loadingType = 1;

    private int loadingPage = 1;

    /**
     * 热门数据分组
     */
    private List<XmlyNewBaseItem> hotItems = new ArrayList<XmlyNewBaseItem>();

    /**
     * 最近更新数据分组
     */
    private List<XmlyNewBaseItem> recentItems = new ArrayList<XmlyNewBaseItem>();

    /**
     * 经典旧作数据分组
     */
    private List<XmlyNewBaseItem> classicItems = new ArrayList<XmlyNewBaseItem>();

    /**
     * 是否有更多类型为1的数据
     */
    private boolean hasMoreHot = false;

    /**
     * 是否有更多类型为2的数据
     */
    private boolean hasMoreRecent = false;

    /**
     * 是否有更多类型为3的数据
     */
    private boolean hasMoreClassic = false;

    /**
     * 热门查询到的页
     */
    private int hotPage = 1;

    /**
     * 最近查到的页
     */
    private int recentPage = 1;

    /**
     * 经典查到的页
     */
    private int classicPage = 1;

    /**
     * Set in initWidgets and read by applyThemeColors for the background colours, so theming must
     * not run before the widgets exist.
     */
    private Resources resources = null;

    /**
     * 一级分类id
     */
    private int categoryId = 0;

    /**
     * 一级分类名称
     */
    private String categoryTitle = "";

    /**
     * Must be called before the fragment's view is created: initWidgets uppercases the title once,
     * and the first request in onActivityCreated sends both values.
     */
    public void setCategory(int categoryId, String categoryTitle) {
        this.categoryId = categoryId;
        this.categoryTitle = categoryTitle;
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

        // hotPage is still 1 here, so the first request is page 1 of the hot tab, which is also
        // the default currentType.
        initTitleBar(true);

        // 加载数据
        loadAlbums(1, hotPage);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLoading();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_xmly_new_albumlist;
    }

    @Override
    public void initWidgets() {

        resources = WAApplication.instance.getResources();

        // The tab bar and more button start hidden in the layout as far as this code is concerned,
        // so they are shown explicitly; the empty label stays hidden until showItems decides from
        // real data.
        this.emptyView = (TextView) rootView.findViewById(R.id.id_emptylable);
        this.titleView = (TextView) rootView.findViewById(R.id.vtitle);
        this.backButton = (Button) rootView.findViewById(R.id.vback);
        this.moreButton = (Button) rootView.findViewById(R.id.vmore);
        this.tabLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        this.tabLayout.setVisibility(View.VISIBLE);
        this.moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        hotRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
        recentRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
        classicRadio = (RadioButton) rootView.findViewById(R.id.radio_three);

        hotRadio.setText(SkinStrings.getString("ximalaya_Hot"));
        recentRadio.setText(SkinStrings.getString("ximalaya_Recent_update"));
        classicRadio.setText(SkinStrings.getString("ximalaya_Classic"));
        titleView.setText(categoryTitle.toUpperCase());
        emptyView.setText(SkinStrings.getString("ximalaya_No_Results"));
        emptyView.setVisibility(View.GONE);

        initViews(rootView);
        // The adapter is attached after initViews so that listView is set up by the base class
        // before use.
        adapter = createAdapter();
        this.listView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {

        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragTabXmlyNewSearchMain searchMain = new FragTabXmlyNewSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, searchMain, true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        // Pull-down only finishes the gesture and does not reload; fresh data comes only from
        // pull-up or from selecting a tab whose list is empty.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout view) {
                // 刷新完成
                view.refreshCompleted();
            }

            // Pulling up loads the next page of the current tab. The page counter is raised once
            // that page arrives. A tab with no more pages only ends the gesture.
            @Override
            public void onLoadMore(PullToRefreshLayout view) {
                // While a request is in flight the gesture is ended at once, because loadAlbums
                // would ignore a second call. The counter holds the last page received, so the
                // next page is counter + 1. Example: hot page 1 loaded gives hotPage = 1, and a
                // pull-up asks for page 2.
                if (loading) {
                    loadMoreDone();
                    return;
                }
                if (currentType == 1) {
                    if (hasMoreHot) {
                        loadAlbums(1, hotPage + 1);
                    } else {
                        loadMoreDone();
                    }
                } else if (currentType == 2) {
                    if (hasMoreRecent) {
                        loadAlbums(2, recentPage + 1);
                    } else {
                        loadMoreDone();
                    }
                } else if (currentType == 3) {
                    if (hasMoreClassic) {
                        loadAlbums(3, classicPage + 1);
                    } else {
                        loadMoreDone();
                    }
                }
            }
        });

        listView.setOnScrollListener(new ListScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                // Image loading is paused on every scroll state change. In the shown code only the
                // tab change handler turns it back on.
                getAdapter().setImageLoadPaused(true);
                // 0 is AbsListView.SCROLL_STATE_IDLE.
                if (scrollState == 0) {
                    stopLoading();
                }
            }

            @Override
            public void loadItemImage(AbsListView view, int position) {

                ImageView imageView = FragTabPTRBase.findImageViewByTag(view, position, R.id.vicon);
                if (imageView == null)
                    return;

                String url = "";

                // Positions beyond the current tab's list are skipped, since the list view can ask
                // for a row the list no longer holds. Items of all three tabs are cast to the hot
                // item type to read the cover URL.
                if (currentType == 1) {
                    if (hotItems == null || hotItems.size() == 0)
                        return;

                    if (position >= hotItems.size())
                        return;

                    XmlyNewAlbumListHotItem item = (XmlyNewAlbumListHotItem) hotItems.get(position);
                    url = item.cover_url_large;
                } else if (currentType == 2) {
                    if (recentItems == null || recentItems.size() == 0)
                        return;

                    if (position >= recentItems.size())
                        return;

                    XmlyNewAlbumListHotItem item = (XmlyNewAlbumListHotItem) recentItems.get(position);
                    url = item.cover_url_large;
                } else if (currentType == 3) {
                    if (classicItems == null || classicItems.size() == 0)
                        return;

                    if (position >= classicItems.size())
                        return;

                    XmlyNewAlbumListHotItem item = (XmlyNewAlbumListHotItem) classicItems.get(position);
                    url = item.cover_url_large;
                }

                // Covers are requested as a square sized by the width_80 dimension, with the
                // adapter's default image used both as placeholder and on error.
                int wh = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_80);
                ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(wh, wh);
                ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false).setAsBitmap(true)
                        .setPlaceHolderResId(getAdapter().getDefaultImageResId()).setErrorResId(getAdapter().getDefaultImageResId()).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).setSize(size)
                        .build();

                GlideMgtUtil.loadStringRes(getContext(), imageView, url, config, null);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // Switching tabs resumes image loading, which scrolling paused.
                stopLoading();
                getAdapter().setImageLoadPaused(false);

                if (id == hotRadio.getId()) {
                    currentType = 1; // 热门推荐
                    // A tab that already has data is redrawn through the handler without a
                    // request. An empty tab is cleared at once and asks for its stored page, which
                    // is 1 until a response for that tab arrives. That request is ignored if
                    // another is still in flight.
                    if (hotItems != null && hotItems.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showItems(hotItems);
                            }
                        });
                    } else {
                        showItems(hotItems);
                        loadAlbums(1, hotPage);
                    }
                } else if (id == recentRadio.getId()) {
                    currentType = 2; // 最近更新
                    if (recentItems != null && recentItems.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showItems(recentItems);
                            }
                        });
                    } else {
                        showItems(recentItems);
                        loadAlbums(2, recentPage);
                    }
                } else if (id == classicRadio.getId()) {
                    currentType = 3; // 经典旧作
                    if (classicItems != null && classicItems.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showItems(classicItems);
                            }
                        });
                    } else {
                        showItems(classicItems);
                        loadAlbums(3, classicPage);
                    }
                }
            }
        });
    }

    @Override
    public void onSkinChanged() {
        applyThemeColors();
    }

    /**
     * 应用主题色
     */
    private void applyThemeColors() {

        // Tab bar and radio group share the content background colour, and each tab's text colour
        // list is built from the theme's secondary and primary colours.
        tabLayout.setBackgroundColor(resources.getColor(R.color.content_bg));
        radioGroup.setBackgroundColor(resources.getColor(R.color.content_bg));

        hotRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        recentRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        classicRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        Resources resources = WAApplication.instance.getResources();
        // Each radio button gets the same selector drawable tinted with the theme's primary
        // colour.
        Drawable drawableHot = resources.getDrawable(R.drawable.select_tabs_radiobtn_color);
        Drawable cover1 = SkinStrings.tintDrawable(drawableHot, ThemeColors.colorPrimary);
        Drawable cover2 = SkinStrings.tintDrawable(drawableHot, ThemeColors.colorPrimary);
        Drawable cover3 = SkinStrings.tintDrawable(drawableHot, ThemeColors.colorPrimary);
        hotRadio.setBackground(cover1);
        recentRadio.setBackground(cover2);
        classicRadio.setBackground(cover3);
    }

    /**
     * 创建Adapter
     * 
     * @return XmlyAlbumAdapter
     */
    private XmlyAlbumAdapter createAdapter() {
        XmlyAlbumAdapter adapter = new XmlyAlbumAdapter(getActivity());
        adapter.setItemClickListener(new XmlyAlbumAdapter.OnItemClickListener2() {

            @Override
            public void onItemClick(int position, List<XmlyNewBaseItem> items) {
                // The row position indexes the currently selected tab's list; the items argument
                // from the adapter is not used. The chosen item is handed to the details page as a
                // hot item.
                if (currentType == 1) {
                    XmlyNewBaseItem item = hotItems.get(position);
                    FragTabXmlyNewAlbumListDetails details = new FragTabXmlyNewAlbumListDetails();
                    details.setAlbumItem((XmlyNewAlbumListHotItem) item);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, details, true);
                } else if (currentType == 2) {
                    XmlyNewBaseItem item = recentItems.get(position);
                    FragTabXmlyNewAlbumListDetails details = new FragTabXmlyNewAlbumListDetails();
                    details.setAlbumItem((XmlyNewAlbumListHotItem) item);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, details, true);
                } else if (currentType == 3) {
                    XmlyNewBaseItem item = classicItems.get(position);
                    FragTabXmlyNewAlbumListDetails details = new FragTabXmlyNewAlbumListDetails();
                    details.setAlbumItem((XmlyNewAlbumListHotItem) item);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, details, true);
                }
            }
        });
        return adapter;
    }

    /**
     * 获取Adapter
     * 
     * @return XmlyAlbumAdapter
     */
    private XmlyAlbumAdapter getAdapter() {
        return adapter;
    }

    /**
     * 加载数据
     * 
     * @param type
     *            1.热门推荐 2.最近更新 3.经典旧作
     * @param page
     *            页码
     */
    private void loadAlbums(int type, int page) {
        // Only one request runs at a time; a call made while one is pending is dropped, not
        // queued.
        if (loading) {
            return;
        }
        loading = true;
        loadingType = type;
        loadingPage = page;
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("ximalaya_Loading____"));
        // Pages are requested 20 items at a time for the category id and title set through
        // setCategory.
        XmlySearchApi.getAlbumList(categoryId, categoryTitle, type, page, 20, albumCallback);
    }

    /**
     * 加载数据回调
     */
    XmlySearchCallback albumCallback = new XmlySearchCallback() {

        @Override
        public void onSuccess(XmlyNewAlbumListItem item, final List<XmlyNewBaseItem> items) {
            // The dialog is hidden and the loading flag cleared before the merge is posted, and
            // the tab and page are copied into finals now, so a request started in between cannot
            // redirect this result.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            loading = false;
            final int type = loadingType;
            final int page = loadingPage;
            if (handler == null)
                return;

            if (type == 1) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // More pages are assumed whenever the returned page is non-empty, so the
                        // end is only found by an empty page. Example: page 2 returns 20 items, so
                        // hasMoreHot is true and hotPage becomes 2; page 3 returns none, so the
                        // flag turns false and later pull-ups only end the gesture.
                        if (items != null && items.size() > 0) {
                            hasMoreHot = true;
                        } else
                            hasMoreHot = false;

                        // An existing list is appended to. An empty list is replaced by the
                        // received list object itself, which may be empty or null; showItems then
                        // shows the empty label.
                        if (hotItems != null && hotItems.size() > 0)
                            hotItems.addAll(items != null ? items : new ArrayList<XmlyNewBaseItem>());
                        else
                            hotItems = items;

                        // The page is stored even when it came back empty, so the next load for
                        // this tab starts from it.
                        hotPage = page;
                        // A response for a tab that is no longer selected is only stored; it
                        // appears when that tab is picked, through the non-empty branch of the tab
                        // handler.
                        if (currentType == 1)
                            showItems(hotItems);
                    }
                });

            } else if (type == 2) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Same merge rules as the hot tab, applied to the recently updated lists
                        // and counter.
                        if (items != null && items.size() > 0) {
                            hasMoreRecent = true;
                        } else
                            hasMoreRecent = false;

                        if (recentItems != null && recentItems.size() > 0)
                            recentItems.addAll(items != null ? items : new ArrayList<XmlyNewBaseItem>());
                        else
                            recentItems = items;

                        recentPage = page;
                        if (currentType == 2)
                            showItems(recentItems);
                    }
                });

            } else if (type == 3) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Same merge rules as the hot tab, applied to the classic lists and
                        // counter.
                        if (items != null && items.size() > 0) {
                            hasMoreClassic = true;
                        } else
                            hasMoreClassic = false;

                        if (classicItems != null && classicItems.size() > 0)
                            classicItems.addAll(items != null ? items : new ArrayList<XmlyNewBaseItem>());
                        else
                            classicItems = items;

                        classicPage = page;
                        if (currentType == 3)
                            showItems(classicItems);
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // Flags and page counters are left as they were, so the next pull-up asks for the same
            // page again.
            loading = false;
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Redrawing the selected tab's existing list is what ends the pull-up gesture
                    // and refreshes the empty label after a failure.
                    List<XmlyNewBaseItem> items = null;
                    if (currentType == 1)
                        items = hotItems;
                    else if (currentType == 2)
                        items = recentItems;
                    else if (currentType == 3)
                        items = classicItems;
                    showItems(items);
                }
            });
        }

    };

    /**
     * 显示条目列表
     * 
     * @param items
     *            条目
     */
    private void showItems(List<XmlyNewBaseItem> items) {
        XmlyAlbumAdapter adapter = getAdapter();
        if (adapter == null)
            return;

        // Every redraw ends a pending pull-up, which is how successful and failed loads both
        // finish the gesture.
        loadMoreDone();

        // The empty label follows the list passed in, so a null list counts as empty.
        if (items != null && items.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        adapter.setItems(items);
        // The adapter is told which tab (1, 2 or 3) the items belong to before it is notified of
        // the change.
        adapter.setPosition(currentType);
        adapter.notifyDataSetChanged();
    }

    private void stopLoading() {

    }

    @Override
    public boolean isCacheEnabled() {
        return false;
    }
}
