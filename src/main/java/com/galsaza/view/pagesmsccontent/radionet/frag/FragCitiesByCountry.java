/*
 * Shows a list of radio entries that can be split into an A–Z tab and a by-country tab, with a
 * sticky letter header and a side bar for jumping to a letter. onCreateView builds the view only
 * once and runs initViews, bindListeners and initData in that order, so the listeners always find
 * their views. The first load, tab switches and load-more all go through one RadioDataLoader and
 * the shared loadCallback, whose page value decides which of the two lists receives the results.
 * The tab strip is hidden, so the A–Z list is what normally shows. Tapping an entry opens a genre
 * screen and hides this one.
 */
package com.galsaza.view.pagesmsccontent.radionet.frag;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.custom_view.SideBar;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.radionet.FragTabRadioNetBase;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.RadioNetConstants;
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetTypes;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 按国家列出电台
 */
public class FragCitiesByCountry extends FragTabRadioNetBase implements Observer {
    /**
     * Type id given by setParams, used for the first load when the A–Z list is still empty.
     */
    String typeId = "";
    private String title = "";
    private RadioGroup tabGroup = null;
    private RadioButton firstTab = null;
    private RadioButton secondTab = null;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private Handler handler = new Handler();
    private Resources resources = null;
    private TextView headerTextView = null;
    private TextView footerTextView = null;
    private TextView subtitleView = null;
    private TextView hintView = null;
    private TextView tipView = null;
    private TextView noticeView = null;
    private ExpendListView expandList = null;
    private DiscoveryListAdapter slideAdapter = null;
    FragmentActivity activity;
    PullableListViewWithControl listView;
    PodcastAdapter adapter;
    PullToRefreshLayout refreshLayout;
    RadioDataLoader dataLoader;
    private List<RadioItem> azItems;
    private List<RadioItem> countryItems;
    /**
     * Entry whose api_systemEnglish value is sent with every load-more request.
     */
    RadioItem currentItem;
    /**
     * Last page requested for each tab. Both start at 1, rise before a load-more request and are
     * lowered again by onFailure, never below 1.
     */
    int pageOne = 1;
    int pageTwo = 1;
    /**
     * Active tab: 1 for A–Z, 2 for by country. Item clicks, load-more, the failure rollback and
     * the tab background all branch on it.
     */
    int selectedTab = 1;
    private String categoryId;
    private LinearLayout titleLayout;
    private TextView catalogTitle;
    private SideBar sideBar;
    /**
     * First visible position seen by the previous onScroll. It starts at -1 so the first scroll
     * event always sets the header text.
     */
    private int lastFirstVisible = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept when the view is recreated, so returning to this fragment reuses the
        // inflated layout and the lists already loaded.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radiode_type, null);
            activity = getActivity();
            dataLoader = new RadioDataLoader();
            azItems = new ArrayList<>();
            countryItems = new ArrayList<>();
            initViews();
            bindListeners();
            initData();
        }
        return rootView;

    }

    @Override
    public void initViews() {
        catalogTitle = (TextView) rootView.findViewById(R.id.title_layout_catalog);
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        this.initPageView(rootView);

        // title comes from setParams, so setParams must run before the view is created or the
        // title stays empty.
        titleView.setText(title.toUpperCase());

        listView = (PullableListViewWithControl) rootView.findViewById(R.id.content_view);
        adapter = new PodcastAdapter(activity, -1);
        listView.setAdapter(adapter);
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        initRefreshView(rootView);

        listView.setCanPullDown(false);

        tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_tab);
        firstTab = (RadioButton) rootView.findViewById(R.id.radio_one);
        secondTab = (RadioButton) rootView.findViewById(R.id.radio_two);

        titleLayout = (LinearLayout) rootView.findViewById(R.id.title_layout);
        sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
        sideBar.setVisibility(View.VISIBLE);

        firstTab.setText(SkinStrings.getString("radionet_A_Z"));
        secondTab.setText(SkinStrings.getString("radionet_By_country"));

        // With the tab strip hidden, the by-country branch runs only if the group is checked from
        // code.
        tabGroup.setVisibility(View.GONE);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        listView.setCanPullDown(false);
        listView.setCanPullUp(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The click position indexes the active tab's list, which is the list the adapter
                // was given when that tab was selected.
                if (selectedTab == 1) {
                    openItem(position, azItems);
                } else {
                    openItem(position, countryItems);
                }

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (adapter.getItems() == null || adapter.getItems().size() == 0)
                    return;
                // section is the first sort character of the top row and nextSecPosition is that
                // of the row below it. position is where the lower row's letter group starts, so
                // it equals firstVisibleItem + 1 only when a new letter begins right under the top
                // row.
                int section = getLetterAt(firstVisibleItem);
                int nextSecPosition = getLetterAt(firstVisibleItem + 1);
                int position = getPositionForLetter(nextSecPosition);
                // On a new top row the header goes back to its resting place and takes the sort
                // letters of the first entry in the top row's letter group.
                if (firstVisibleItem != lastFirstVisible) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                    params.topMargin = 0;
                    titleLayout.setLayoutParams(params);
                    catalogTitle.setText(adapter.getItems().get(getPositionForLetter(section)).getSortLetters());
                }
                // When the next group starts right below, the header is pushed up by as much as
                // the top row's bottom edge has risen above the header height. For example, a 60
                // px header over a row whose bottom is at 40 px gets a top margin of -20, so the
                // next letter seems to push it off screen.
                if (position == firstVisibleItem + 1) {
                    View childView = view.getChildAt(0);
                    if (childView != null) {
                        int titleHeight = titleLayout.getHeight();
                        int bottom = childView.getBottom();
                        ViewGroup.MarginLayoutParams mLayoutParams = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                        if (bottom < titleHeight) {
                            float pushedDistance = bottom - titleHeight;
                            mLayoutParams.topMargin = (int) pushedDistance;
                            titleLayout.setLayoutParams(mLayoutParams);
                        } else if (mLayoutParams.topMargin != 0) {
                            mLayoutParams.topMargin = 0;
                            titleLayout.setLayoutParams(mLayoutParams);
                        }
                    }
                }
                lastFirstVisible = firstVisibleItem;
            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Selecting a tab points the adapter at that tab's list. The list is loaded only
                // if it is still empty; otherwise the cached entries are simply redrawn.
                if (checkedId == firstTab.getId()) {
                    selectedTab = 1;
                    adapter.setItems(azItems);
                    if (azItems.size() == 0) {
                        dataLoader.loadTab(categoryId, 1, loadCallback);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                } else if (checkedId == secondTab.getId()) {
                    selectedTab = 2;
                    adapter.setItems(countryItems);
                    if (countryItems.size() == 0) {
                        String catId = categoryId;
                        // By-country requests use DEFAULT_CATEGORY in place of SPECIAL_CATEGORY.
                        // categoryId must already be set through setParams for this equals call.
                        if (categoryId.equals(RadioNetConstants.SPECIAL_CATEGORY)) {
                            catId = RadioNetConstants.DEFAULT_CATEGORY;
                        }
                        dataLoader.loadTab(catId, 2, loadCallback);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                }
                updateTabBackground();
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Side bar letters are matched on their first character. An empty string is
                // ignored, and a letter with no entries (position -1) leaves the list where it is.
                if (StringUtils.isEmpty(s)) {
                    return;
                }
                char firstChar = s.charAt(0);
                int position = adapter.getPositionForLetter(firstChar);
                if (position != -1) {
                    // setSelection jumps at once, and smoothScrollToPosition then settles on the
                    // same row.
                    listView.setSelection(position);
                    listView.smoothScrollToPosition(position);
                }
            }
        });

        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout layout) {

            }

            @Override
            public void onLoadMore(PullToRefreshLayout layout) {
                // The page counter is raised before the request so the next page is asked for.
                // onFailure undoes the rise, so a retry asks for the same page.
                if (selectedTab == 1) { //A_Z
                    pageOne++;
                    dataLoader.loadPage(categoryId, currentItem.api_systemEnglish, RadioNetTypes.TYPE_CITIES, pageOne + "", 1, loadCallback);
                } else if (selectedTab == 2) { //ByCountry
                    String catId = categoryId;
                    if (categoryId.equals(RadioNetConstants.SPECIAL_CATEGORY)) {
                        catId = RadioNetConstants.DEFAULT_CATEGORY;
                    }
                    pageTwo++;
                    dataLoader.loadPage(catId, currentItem.api_systemEnglish, RadioNetTypes.TYPE_COUNTRIES, pageTwo + "", 2, loadCallback);
                }
            }
        });
        // First load: the A–Z tab is checked and the adapter gets azItems. If that list is still
        // empty, it is fetched by typeId.
        if (selectedTab == 1) {
            tabGroup.check(firstTab.getId());
            adapter.setItems(azItems);
            if (adapter.getItems().size() == 0) {
                dataLoader.loadByType(categoryId, typeId, loadCallback);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shared by every load in this fragment. The page value given to onPageSuccess is treated as a
     * tab number: 1 appends to azItems, 2 to countryItems, and any other value adds nothing but
     * still redraws the list.
     */
    RadioDataLoader.RadioNetCallback loadCallback = new RadioDataLoader.RadioNetCallback() {

        @Override
        public void onSuccess(String categoryId, int page, List<RadioItem> items) {

        }

        @Override
        public void onFailure(Throwable ex) {
            // Ends the load-more state and steps the active tab's page counter back. For example,
            // a failed request for page 3 of A–Z leaves pageOne at 2.
            refreshLayout.loadmoreCompleted();
            if (selectedTab == 1 && pageOne > 1) {
                pageOne--;
            } else if (selectedTab == 2 && pageTwo > 1) {
                pageTwo--;
            }
        }

        @Override
        public void onPageSuccess(String categoryId, int typeId, int page, List<RadioItem> items) {
            refreshLayout.loadmoreCompleted();
            List<RadioItem> converted = RadioDataLoader.convertItems(items);
            if (page == 1) {
                // Results are appended, not replaced, so successive pages build up one list per
                // tab.
                azItems.addAll(converted);
            } else if (page == 2) {
                countryItems.addAll(converted);
            }
            adapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // Back pops this fragment. The more button opens search in the same container and
                // hides this fragment instead of removing it.
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragSearchMain frag = new FragSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragCitiesByCountry.this);
            }
        }
    };

    /**
     * Returns the first sort character of the entry at position as an int code (sort letters "B"
     * give 66), or -1 when the list is empty or the position is outside it. No upper-casing
     * happens here.
     */
    public int getLetterAt(int position) {
        if (adapter.getItems() == null || adapter.getItems().size() == 0) {
            return -1;
        }
        if (position < 0 || position >= adapter.getItems().size()) {
            return -1;
        }
        RadioItem item = adapter.getItems().get(position);
        char section = item.getSortLetters().charAt(0);
        return section;
    }


    /**
     * Scans from the top for the first entry whose upper-cased first sort character equals
     * section, and returns its index or -1. index always equals i. With entries sorted A, A, B,
     * passing 66 returns 2.
     */
    public int getPositionForLetter(int section) {
        if (adapter.getItems() == null || adapter.getItems().size() == 0) {
            return -1;
        }
        for (int i = 0, index = i; i < adapter.getItems().size(); i++, index++) {
            String sortStr = adapter.getItems().get(index).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return index;
            }

        }
        return -1;
    }

    @Override
    public void initData() {
        super.initData();

        refreshAll();
    }

    /**
     * Opens the genre screen for the tapped entry under the current category, adds it to the
     * shared container and hides this fragment.
     */
    private void openItem(int position, List<RadioItem> list) {
        FragGenreType frag = new FragGenreType();
        RadioItem item = list.get(position);

        frag.setGenre(categoryId, item, item.title);
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
        FragmentSwitcher.hideFragment(getActivity(), FragCitiesByCountry.this);
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Call before the view is built: initViews reads title, and the loads read categoryId and
     * typeId.
     */
    public void setParams(String categoryId, String id, String title) {
        this.categoryId = categoryId;
        typeId = id;
        this.title = title;
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject msg = (MessageMenuObject) data;
            if (msg.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler == null)
                    return;
                // The refresh is posted to the handler instead of running inside update, so it
                // runs on the handler's thread after this notification returns.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (slideAdapter != null)
                            slideAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

    }

    Drawable selectorDrawable = null;

    private void updateTabColors() {
        firstTab.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        secondTab.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
    }

    private void updateTabBackground() {
        // The tinted selector is built once and then reused for whichever tab is selected.
        if (selectorDrawable == null) {
            Drawable orignDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            selectorDrawable = SkinStrings.tintDrawable(orignDrawable, ThemeColors.colorAccent);
        }

        // Both backgrounds are cleared first, so only the selected tab keeps the selector.
        firstTab.setBackground(null);
        secondTab.setBackground(null);
        if (selectorDrawable != null) {
            if (selectedTab == 1) {
                firstTab.setBackground(selectorDrawable);
            } else if (selectedTab == 2) {
                secondTab.setBackground(selectorDrawable);
            }

        }
    }

    private void refreshTabs() {
        updateTabColors();
        updateTabBackground();
    }

    private void refreshAll() {
        refreshTabs();
    }

    @Override
    protected void onBack() {
        // Inside the pager activity, back returns to the browse view; in any other host it closes
        // the activity.
        if (getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) getActivity()).showBrowse(true);
        } else {
            getActivity().finish();
        }
    }
}
