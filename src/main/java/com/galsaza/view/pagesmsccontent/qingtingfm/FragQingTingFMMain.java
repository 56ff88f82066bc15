/*
 * Shows a two-tab list for the QingTing FM source, with stations on one tab and favorites on the
 * other, plus a back button and a button that opens search. onCreateView inflates or reuses
 * rootView and then runs initViews, bindListeners and initData in that order. onActivityCreated
 * attaches the adapter and requests a session. A successful session is stored in the ActionManager
 * singleton and triggers the station load, and every later request reads its token from there.
 * List callbacks fill stationList or favoriteList and hand them to the adapter through updateList.
 * currentTab is shared by tab changes, item clicks, callbacks and the Observer update, and decides
 * which list and detail fragment apply.
 */
package com.galsaza.view.pagesmsccontent.qingtingfm;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qingting.ActionManager;
import com.galsaza.action.qingtingfm.QingTingRequest;
import com.galsaza.action.qingtingfm.QingTingRequest.ListCallback;
import com.galsaza.action.qingtingfm.QingTingRequest.SourceCallback;
import com.galsaza.adapter.qingtingfm.QingTingFMMainAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qingtingfm.ActionResult;
import com.galsaza.model.qingtingfm.ClassifyItem;
import com.galsaza.model.qingtingfm.MediaItem;
import com.galsaza.model.qingtingfm.StationItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qingtingfm.search.FragQingTingSearchMain;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FragQingTingFMMain extends FragTabQingTingBase implements Observer
{

    /** Header views */
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;

    /** Tab views */
    private LinearLayout tabhostLayout;
    private RadioGroup tabGroup = null;
    private RadioButton stationRadio = null;
    private RadioButton favoriteRadio = null;

    /** Selected tab index */
    private int currentTab = 0;

    /** Data */
    public List<MediaItem> stationList = new ArrayList<MediaItem>();
    /**
     * The favorites callback assigns the returned list directly to this field, so it can become
     * null; the item click and onTabChanged check for that.
     */
    public List<MediaItem> favoriteList = new ArrayList<MediaItem>();

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the fragment; it runs the adapter updates and the 15-second dialog dismissals.
     */
    private Handler handler = new Handler();
    private Resources resources = null;
    /**
     * Built lazily on the first updateTabIndicator call and then shared by both radio buttons,
     * since only one of them shows it at a time.
     */
    Drawable selectedTabDrawable = null;

    @Override
    public void initViews()
    {
        resources = WAApplication.instance.getResources();

        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        tabhostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabhostLayout.setVisibility(View.VISIBLE);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.vradio_group);
        stationRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
        favoriteRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);

        stationRadio.setText(SkinStrings.getString("qingtingfm_Station"));
        favoriteRadio.setText(SkinStrings.getString("qingtingfm_Favorite"));
        // toUpperCase() uses the default locale.
        titleView.setText(SkinStrings.getString("qingtingfm_QINGTINGFM").toUpperCase());
        initViews(rootView);
        setEmptyText(rootView, SkinStrings.getString("qingtingfm_NO_Result"));
        // The empty view starts hidden; showEmptyView turns it on later when the session or the
        // data is missing.
        setEmptyVisible(rootView, false);
    }

    @Override
    public void bindListeners()
    {
        moreButton.setOnClickListener(headerClickListener);
        backButton.setOnClickListener(headerClickListener);

        // onTabChanged sets currentTab before the button is re-checked, so the re-check uses the
        // new index; this relies on the child at that index being the matching radio button.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                FragQingTingFMMain.this.onTabChanged(checkedId);

                // keep the button of the current tab checked
                RadioButton rButton = (RadioButton) tabGroup.getChildAt(currentTab);
                if (rButton != null)
                    rButton.setChecked(true);
            }
        });

        // Both pull gestures only end their indicator at once; no data is reloaded from here.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout)
            {
                pullToRefreshLayout.refreshCompleted();
            }


            @Override
            public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout)
            {
                pullToRefreshLayout.loadmoreCompleted();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes stationList directly, so on the station tab positions 0 to 2
                // are the fixed entries added in stationCallback; an item with isHeader set
                // returns before any fragment is added or hidden.
                if (currentTab == 0) {
                    StationItem rItem = (StationItem) stationList.get(position);
                    if (rItem.isHeader)
                        return;
                    FragQingTingStationDetails detailF = new FragQingTingStationDetails();
                    detailF.setStationItem(rItem);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detailF, true);
                } else if (currentTab == 1) {
                    if (favoriteList == null)
                        return;
                    // Favorites entries are cast to ClassifyItem, so the favorites request must
                    // deliver that type.
                    ClassifyItem classifyItem = (ClassifyItem) favoriteList.get(position);
                    FragQingTingdianBoClassifyInfo fragClassify = new FragQingTingdianBoClassifyInfo();
                    fragClassify.setClassifyItem(classifyItem);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragClassify, true);
                }
                // Hides this fragment only after a detail fragment has been pushed, so the user is
                // never left with no visible page.
                FragmentSwitcher.hideFragment(getActivity(), FragQingTingFMMain.this);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A kept rootView must be detached from its old parent first, because a view can have only
        // one parent when the container adds it again; initViews and bindListeners still run on
        // every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qingting_main, null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        initViews();
        bindListeners();
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Each time the activity is created, a new session request is sent, and its success
        // reloads the station list.
        listView.setAdapter(createAdapter());
        registerRequestCallback();
    }

    private void onTabChanged(int tabId)
    {
        // A non-empty cached list is shown again without a request; a null or empty one starts a
        // network load. The indicator is updated in both cases.
        if (tabId == stationRadio.getId()) {
            currentTab = 0;
            if (stationList != null && stationList.size() > 0)
                updateList(currentTab, stationList);
            else
                loadStations();


        } else if (tabId == favoriteRadio.getId()) {
            currentTab = 1;
            if (favoriteList != null && favoriteList.size() > 0)
                updateList(currentTab, favoriteList);
            else
                loadFavorites();
        }
        updateTabIndicator(currentTab);
    }

    @Override
    public void initData()
    {
        applyTheme();
    }

    protected void applyTheme()
    {
        ((RelativeLayout) rootView.findViewById(R.id.vcontent)).setBackgroundColor(ThemeColors.colorContentBg);

        tabGroup.setBackgroundColor(ThemeColors.colorContentBg);

        stationRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        favoriteRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));

        // Marks the tab given by currentTab, which is the station tab before any tab change.
        updateTabIndicator(currentTab);
    }

    /**
     * Both backgrounds are cleared first so that only the selected tab carries the drawable; a tab
     * value other than 0 or 1 leaves both cleared.
     */
    private void updateTabIndicator(int tab)
    {

        if (selectedTabDrawable == null) {
            // getDrawable is wrapped before tinting so the tint is applied to the wrapper held in
            // selectedTabDrawable.
            selectedTabDrawable = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            selectedTabDrawable = SkinStrings.tintDrawable(selectedTabDrawable, ThemeColors.colorAccent);
        }

        stationRadio.setBackground(null);
        favoriteRadio.setBackground(null);

        if (selectedTabDrawable != null) {
            if (tab == 0) {
                stationRadio.setBackground(selectedTabDrawable);
            } else if (1 == tab) {
                favoriteRadio.setBackground(selectedTabDrawable);
            }


        }
    }

    /**
     * Shared by both header buttons; the button is identified by comparing object identity with
     * the stored fields.
     */
    View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {

            // The search fragment is added before this one is hidden, the same order as the list
            // item clicks use.
            if (v == backButton) {
                goBack();
            } else if (v == moreButton) {

                FragQingTingSearchMain searchFrag = new FragQingTingSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, searchFrag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragQingTingFMMain.this);
            }
        }
    };

    private void registerRequestCallback()
    {
        QingTingRequest.requestSource(requestCallback);
    }

    /**
     * onSuccess must store the session before calling loadStations, because loadStations reads it
     * back and shows the empty view when it is null.
     */
    SourceCallback requestCallback = new SourceCallback() {
        @Override
        public void onSuccess(ActionResult result)
        {

            ActionManager.getInstance().setSession(result);
            loadStations();
        }


        @Override
        public void onFailure(Throwable error)
        {
            showEmptyView(true);
            try {
                // Any exception raised while showing the toast is ignored, so a failure here
                // cannot stop the callback.
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("qingtingfm_Search_failed"));
            } catch (Exception e) {
            }
        }
    };


    /**
     * With no session it only shows the empty view. Otherwise it shows the loading dialog and
     * schedules a dismissal after 15000 ms, so the dialog also closes if no callback arrives; the
     * callbacks close it themselves on completion.
     */
    public void loadStations()
    {
        if (ActionManager.getInstance().getSession() == null) {
            showEmptyView(true);
            return;
        }
        String loadingText = SkinStrings.getString("qingtingfm_Loading____");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, loadingText);

        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 15000);
        setEmptyVisible(rootView, false);
        // The token comes from the session that requestCallback stored.
        QingTingRequest.requestStations(ActionManager.getInstance().getSession().token, stationCallback);
    }

    /**
     * Follows the same steps as loadStations, but requests favorites and reports to
     * favoriteCallback.
     */
    private void loadFavorites()
    {
        if (ActionManager.getInstance().getSession() == null) {
            showEmptyView(true);
            return;
        }
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qingtingfm_Loading____"));

        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 15000);
        setEmptyVisible(rootView, false);
        QingTingRequest.requestFavorites(ActionManager.getInstance().getSession().token, favoriteCallback);
    }

    /**
     * On success the list is rebuilt from scratch. When the response is non-empty, three fixed
     * entries with ids 0, 1242 and 1243 come first. For example, five returned stations give eight
     * rows, and row 3 is the first returned station.
     */
    ListCallback stationCallback = new ListCallback() {
        @Override
        public void onSuccess(List<MediaItem> lists)
        {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            // An empty or null response still replaces stationList with an empty list, so the
            // adapter is cleared as well as the empty view shown.
            if (lists == null || lists.size() <= 0) {
                showEmptyView(true);
            }
            stationList = new ArrayList<MediaItem>();
            if (lists != null && lists.size() > 0) {
                // fixed entries shown above the loaded stations
                MediaItem item0 = new StationItem();
                item0.id = 0;
                item0.title = SkinStrings.getString("qingtingfm_Ranking_List");
                ((StationItem) item0).isHeader = false;
                stationList.add(item0);

                MediaItem item1 = new StationItem();
                item1.id = 1242;
                item1.title = SkinStrings.getString("qingtingfm_States_Station");
                ((StationItem) item1).isHeader = false;
                stationList.add(item1);

                MediaItem item2 = new StationItem();
                item2.id = 1243;
                item2.title = SkinStrings.getString("qingtingfm_Net_Station");
                ((StationItem) item2).isHeader = false;
                stationList.add(item2);

            }
            if (lists != null) {
                stationList.addAll(lists);
            }
            updateList(0, stationList);
        }


        @Override
        public void onFailure(Throwable error)
        {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            // A failure keeps the previous stationList, so cached rows stay visible and the empty
            // view appears only when nothing was cached.
            if (stationList == null || stationList.size() <= 0) {
                showEmptyView(true);
            }

            try {
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("qingtingfm_Search_failed"));
                // This call is inside the try block, so if the toast throws, the list is not
                // pushed to the adapter again.
                updateList(0, stationList);
            } catch (Exception e) {
            }
        }
    };

    ListCallback favoriteCallback = new ListCallback() {
        @Override
        public void onSuccess(List<MediaItem> lists)
        {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            if (lists == null || lists.size() <= 0) {
                showEmptyView(true);
            }

            // The reference is stored without copying. A null response makes favoriteList null, so
            // updateList returns early and the adapter keeps its earlier rows.
            favoriteList = lists;
            updateList(1, favoriteList);
        }


        @Override
        public void onFailure(Throwable error)
        {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            // As with stations, the old favorites stay visible after a failure, and the empty view
            // appears only when none are cached.
            if (favoriteList == null || favoriteList.size() <= 0) {
                showEmptyView(true);
            }

            try {
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("qingtingfm_Search_failed"));
                updateList(1, favoriteList);
            } catch (Exception e) {
            }
        }
    };


    /////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// List Adapter //////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

    private QingTingFMMainAdapter createAdapter()
    {
        // Created here and attached in onActivityCreated; later updates reach it through
        // getListAdapter.
        return new QingTingFMMainAdapter(getActivity());
    }

    private QingTingFMMainAdapter getListAdapter()
    {
        // ListView wraps its adapter in a HeaderViewListAdapter when header or footer views are
        // present, so the wrapper must be unwrapped before the cast.
        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            return (QingTingFMMainAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        }
        return (QingTingFMMainAdapter) listView.getAdapter();
    }

    /**
     * A null list is ignored. The adapter change is posted to the handler so it runs on that
     * handler's looper. tabPos is passed to the adapter along with the data so the rows and the
     * active tab stay matched.
     */
    private void updateList(final int tabPos, final List<MediaItem> list)
    {
        if (list == null)
            return;

        if (handler == null) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run()
            {
                QingTingFMMainAdapter adapter = getListAdapter();
                if (adapter != null) {
                    adapter.setTabIndex(tabPos);
                    // setData receives the same list object held in stationList or favoriteList.
                    adapter.setData(list);
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void update(Observable observable, Object data)
    {
        // The base class handles the message first; this class only reacts to fragment-hide
        // messages.
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject msgObject = (MessageMenuObject) data;
            MessageMenuType msgType = msgObject.getType();
            if (msgType == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler == null)
                    return;

                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The check runs inside the posted task because the view may be gone by
                        // the time the task runs.
                        if (listView == null)
                            return;

                        // Only the tab in currentTab at run time is pushed again; the other cached
                        // list is not touched.
                        if (currentTab == 0) {
                            updateList(0, stationList);
                        } else if (currentTab == 1) {
                            updateList(1, favoriteList);
                        }
                    }
                });
            }
        }
    }

}
