/*
 * Shows the radio stations of one genre in two tabs, most heard and A to Z, using one
 * PodcastAdapter that is pointed at the list of whichever tab is current. setGenre supplies the
 * genre id, the RadioItem and the title, and it must run before the view is created: initViews
 * formats the title into the empty text, and bindListeners reads genreId and
 * radioItem.api_systemEnglish to request page 1. Pages come from RadioDataLoader.loadPage with a
 * type code of 1 or 2. loadCallback posts back through the handler, appends the page to the
 * matching list and refreshes the adapter. Scrolling to the bottom requests the next page of the
 * current tab, and a failed request steps that tab's page counter back. Tapping a row opens
 * FragStationDetail over this fragment, the adapter's item action loads the station and plays it,
 * and play-status messages redraw the rows.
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
import com.galsaza.view.pagesmsccontent.radionet.FragStationDetail;
import com.galsaza.view.pagesmsccontent.radionet.FragTabRadioNetBase;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetTypes;
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.adapter.RadioDataManager;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class FragGenreType extends FragTabRadioNetBase implements Observer
{
    PodcastAdapter adapter;
    PullableListViewWithControl listView;
    PullToRefreshLayout refreshLayout;
    RadioItem radioItem;
    RadioDataLoader radioNetModel;
    private String title = "";
    private RadioGroup tabGroup = null;
    private RadioButton mostHeardTab = null;
    private RadioButton azTab = null;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private String genreId;
    private Handler handler = new Handler();
    private Resources resources = null;
    private TextView hintView = null;
    private TextView subtitleView = null;
    private TextView footerView = null;
    private TextView loadingView = null;
    private TextView errorView = null;
    private TextView placeholderView = null;
    private ExpendListView expandList = null;
    /**
     * Rows loaded for the most heard tab (type code 1). Each page is appended in arrival order,
     * and the rows are kept as long as the cached view lives.
     */
    private List<RadioItem> mostHeardItems = new ArrayList<RadioItem>();
    /**
     * Rows loaded for the A to Z tab (type code 2), filled the same way as mostHeardItems.
     */
    private List<RadioItem> azItems = new ArrayList<RadioItem>();
    private DiscoveryListAdapter listAdapter = null;
    private TextView emptyView;
    /**
     * Last page number requested for the most heard tab. It starts at 1 because the first request
     * asks for page "1", and each load-more adds one before asking.
     */
    int mostHeardPage = 1;
    int azPage = 1;
    /**
     * Selected tab: 1 for most heard, 2 for A to Z. It chooses the list that row taps read, the
     * page counter that load-more advances, and the tab that gets the highlight background.
     */
    int currentTab = 1;
    /**
     * Row action from the adapter: it fetches the station detail for the tapped item and then
     * plays it as a one-item queue. The detail callback's failure and page methods do nothing, so
     * a failed lookup starts no playback.
     */
    PodcastAdapter.ItemActionListener itemListener = new PodcastAdapter.ItemActionListener()
    {
        @Override
        public void onItemAction(final int index, final List<RadioItem> show)
        {
            radioNetModel.loadStationDetail(show, show.get(index), show.get(index).id, new RadioDataLoader.RadioNetCallback()
            {
                @Override
                public void onFailure(Throwable e)
                {
                }

                @Override
                public void onSuccess(String itemType, int index2, List<RadioItem> items)
                {
                    // Takes the element at the outer index from the returned list, not at index2,
                    // and starts playback at position 0 of this single-item list. The play
                    // callback's results are not used.
                    List<RadioItem> root = new ArrayList<RadioItem>();
                    root.add(items.get(index));
                    RadioDataManager.getInstance(activity).play(root, 0, new ServiceCallback()
                    {
                        @Override
                        public void onFailure(Throwable obj)
                        {
                        }

                        @Override
                        public void onSuccess(Map map)
                        {
                        }
                    });
                }

                @Override
                public void onPageSuccess(String itemType, int index2, int loadCount, List<RadioItem> items)
                {
                }
            });
        }
    };
    /**
     * Back pops this fragment. More adds FragSearchMain into R.id.vfrag and hides this fragment
     * instead of removing it, so this instance and its loaded lists are kept.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragSearchMain fragdiscovery = new FragSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragdiscovery, true);
                FragmentSwitcher.hideFragment(getActivity(), FragGenreType.this);
            }
        }
    };
    /**
     * Shared callback for every page request from this fragment. The type argument of
     * onPageSuccess is compared with the codes 1 and 2 that are also passed to loadPage, and it
     * decides which tab's list grows, whatever tab is selected at that moment.
     */
    RadioDataLoader.RadioNetCallback loadCallback = new RadioDataLoader.RadioNetCallback()
    {
        @Override
        public void onFailure(Throwable throwable)
        {
            // Ends the load-more spinner and undoes the page step taken in onLoadMore, so the next
            // pull asks for the same page again. For example, azPage 3 becomes 4 on load-more and
            // goes back to 3 here. The lower bound of 1 keeps a failed first load from dropping
            // the counter to 0.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    pullRefreshLayout.loadmoreCompleted();
                    if (currentTab == 1 && mostHeardPage > 1) {
                        mostHeardPage--;
                    } else if (currentTab == 2 && azPage > 1) {
                        azPage--;
                    }
                }
            });
            // Hides the loading dialog on the thread that delivered the failure, outside the
            // posted runnable.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }

        @Override
        public void onPageSuccess(String subTag, final int index, final int type, final List<RadioItem> listitem)
        {
            // View changes are posted to the handler field, whose looper belongs to the thread
            // that constructed this fragment.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    pullRefreshLayout.loadmoreCompleted();
                    if (type == 1) {
                        mostHeardItems.addAll(listitem);
                    } else if (type == 2) {
                        azItems.addAll(listitem);
                    }
                    // The empty text shows only when both tabs have no rows, so an empty A to Z
                    // tab shows no empty text while most heard has rows.
                    if ((mostHeardItems.size() == 0) && (azItems.size() == 0)) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // The refresh runs after either list grows, including when the page belongs to
                    // the tab that is not shown.
                    adapter.notifyDataSetChanged();
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            });
        }

        @Override
        public void onSuccess(String subTag, int index, List<RadioItem> listitem)
        {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflation, observer registration and setup run only for the first view. Later calls
        // return the cached rootView with its lists, page counters and listeners unchanged.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.frag_radiode_genre_type, null);
            // Registers for the album messages handled in update. The matching deleteObserver call
            // is in onDestroy.
            AlbumInfoManager.getInstance().addObserver(FragGenreType.this);
            // activity must be set before initViews because the PodcastAdapter and the loading
            // dialogs use it.
            activity = getActivity();
            initViews();
            bindListeners();
            applyTheme();
        }
        return rootView;
    }

    @Override
    public void initViews()
    {
        resources = WAApplication.instance.getResources();
        backButton = ((Button) rootView.findViewById(R.id.vback));
        titleView = ((TextView) rootView.findViewById(R.id.vtitle));
        moreButton = ((Button) rootView.findViewById(R.id.vmore));

        emptyView = ((TextView) rootView.findViewById(R.id.emtpy_textview));
        // Reads title, so setGenre has to run before the first onCreateView for the genre name to
        // appear.
        emptyView.setText(String.format(
                SkinStrings.getString("radionet_No_stations_available_for__"), this.title));
        emptyView.setVisibility(View.GONE);

        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        titleView.setText(title.toUpperCase());
        listView = ((PullableListViewWithControl) rootView.findViewById(R.id.content_view));
        adapter = new PodcastAdapter(activity, 200);
        listView.setAdapter(adapter);
        refreshLayout = ((PullToRefreshLayout) rootView.findViewById(R.id.refresh_view));
        // initRefreshView comes from the base class. The load-more callbacks work through the
        // inherited pullRefreshLayout, not the refreshLayout field found just above.
        initRefreshView(rootView);

        // Pulling down is disabled and onRefresh is empty, so only the load-more gesture at the
        // bottom fetches data.
        listView.setCanPullDown(false);

        tabGroup = ((RadioGroup) rootView.findViewById(R.id.rg_tab));
        mostHeardTab = ((RadioButton) rootView.findViewById(R.id.radio_one));
        azTab = ((RadioButton) rootView.findViewById(R.id.radio_two));

        // Created once per view; every page and station request from this fragment goes through
        // this instance.
        radioNetModel = new RadioDataLoader();

        mostHeardTab.setText(SkinStrings.getString("radionet_Most_heard"));
        azTab.setText(SkinStrings.getString("radionet_A_Z"));
    }

    /**
     * Wires the buttons, row taps, tab switches and load-more. When the most heard tab has no rows
     * yet, it then starts the first load for that tab.
     */
    @Override
    public void bindListeners()
    {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, final int index, long arg3)
            {
                // currentTab picks the list, so the tapped index is looked up in the same list the
                // adapter is showing.
                if (currentTab == 1) {
                    openStationDetail(index, mostHeardItems);
                } else {
                    openStationDetail(index, azItems);
                }
            }
        });
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // On a tab switch the adapter is pointed at that tab's list. Page 1 is requested
                // only while the list is still empty; otherwise the cached rows are redrawn. The
                // highlight background then moves to the new tab.
                if (checkedId == mostHeardTab.getId())
                {
                    currentTab = 1;
                    adapter.setItems(mostHeardItems);
                    if (mostHeardItems.size() == 0) {
                        radioNetModel.loadPage(genreId, radioItem.api_systemEnglish, RadioNetTypes.MOST_HEARD, "1", 1, loadCallback);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if (checkedId == azTab.getId())
                {
                    currentTab = 2;
                    adapter.setItems(azItems);
                    if (azItems.size() == 0) {
                        radioNetModel.loadPage(genreId, radioItem.api_systemEnglish, RadioNetTypes.ALPHABETICAL, "1", 2, loadCallback);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
                applyTabBackground();
            }
        });
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {}

            // Advances the current tab's page before the request. For example, mostHeardPage 1
            // becomes 2 and "2" is sent. The failure callback steps it back, and either callback
            // closes the dialog opened here.
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
            {
                WAApplication.instance.toggleLoadingDialog(activity, true, SkinStrings.getString("radionet_Loading____"));
                if (currentTab == 1)
                {
                    mostHeardPage++;
                    radioNetModel.loadPage(genreId, radioItem.api_systemEnglish, RadioNetTypes.MOST_HEARD, mostHeardPage + "", 1, loadCallback);
                }
                else if (currentTab == 2)
                {
                    azPage++;
                    radioNetModel.loadPage(genreId, radioItem.api_systemEnglish, RadioNetTypes.ALPHABETICAL, azPage + "", 2, loadCallback);
                }
            }
        });
        // currentTab starts at 1, so the first bind checks the most heard tab. If no rows are
        // cached, it shows the searching dialog and requests page 1.
        if (currentTab == 1)
        {
            tabGroup.check(mostHeardTab.getId());
            adapter.setItems(mostHeardItems);
            if (mostHeardItems.size() == 0)
            {
                WAApplication.instance.toggleLoadingDialog(activity, true, SkinStrings.getString("radionet_Searching"));
                radioNetModel.loadPage(genreId, radioItem.api_systemEnglish, RadioNetTypes.MOST_HEARD, "1", 1, loadCallback);
            }
            else
            {
                adapter.notifyDataSetChanged();
            }
        }
        // Item actions are attached last; they depend on radioNetModel, which initViews created.
        adapter.setItemActionListener(itemListener);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters from AlbumInfoManager to match the registration in onCreateView.
        AlbumInfoManager.getInstance().deleteObserver(FragGenreType.this);
    }

    /**
     * Runs the base theming and then recolors the tabs. onCreateView calls it after initViews
     * because the tab buttons must already exist.
     */
    @Override
    public void applyTheme()
    {
        super.applyTheme();
        refreshSkin();
    }

    FragmentActivity activity;

    /**
     * Opens FragStationDetail for the row at index in the given list with the "playlists" tag,
     * adds it into R.id.vfrag and hides this fragment so it can be shown again later.
     */
    private void openStationDetail(int index, List<RadioItem> items)
    {
        FragStationDetail fragTrackDetail = new FragStationDetail();
        fragTrackDetail.setRadioItem(items.get(index), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragTrackDetail, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Stores the genre to show. Call it before the view is created, since initViews and
     * bindListeners read these values only on the first onCreateView.
     */
    public void setGenre(String genreId, RadioItem item, String title)
    {
        this.genreId = genreId;
        radioItem = item;
        this.title = title;
    }

    /**
     * Receives notifications from the observables this fragment is registered with, after the base
     * update has run. A fragment-hide menu message refreshes listAdapter when one is set, and a
     * play-status album message redraws the station rows.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);
        if ((data instanceof MessageMenuObject)) {
            MessageMenuObject mm = (MessageMenuObject)data;
            if (mm.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE)
            {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        if ((data instanceof AlbumInfoMessage)) {
            AlbumInfoMessage msg = (AlbumInfoMessage)data;
            MessageAlbumType str = msg.getType();
            if (str.equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
                // runOnUiThread moves the adapter refresh to the main thread, whichever thread
                // posted the notification.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Inside MusicContentPagersActivity, back returns to the browse view; in any other host it
     * finishes the whole activity.
     */
    @Override
    protected void onBack()
    {
        if ((getActivity() instanceof MusicContentPagersActivity)) {
            ((MusicContentPagersActivity)getActivity()).showBrowse(true);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Tinted tab highlight, built on first use and then reused. applyTabBackground gives it to one
     * tab at a time.
     */
    Drawable tabBackground = null;

    /**
     * Both tabs get a color state list built from the secondary and primary theme colors and keyed
     * on the checked state, so the text color follows selection without further calls.
     */
    private void applyTabTextColors()
    {
        mostHeardTab.setTextColor(SkinStrings.getCheckedColorList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        azTab.setTextColor(SkinStrings.getCheckedColorList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
    }

    /**
     * Clears both tab backgrounds and then gives the highlight to the tab named by currentTab.
     * Clearing first keeps the single drawable on one button, and a currentTab other than 1 or 2
     * leaves both tabs plain.
     */
    private void applyTabBackground()
    {
        if (tabBackground == null)
        {
            Drawable tabbg = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            tabBackground = SkinStrings.wrapDrawable(tabbg);
            tabBackground = SkinStrings.tintDrawable(tabBackground, ThemeColors.colorAccent);
        }
        mostHeardTab.setBackground(null);
        azTab.setBackground(null);
        if (tabBackground != null) {
            if (currentTab == 1) {
                mostHeardTab.setBackground(tabBackground);
            } else if (currentTab == 2) {
                azTab.setBackground(tabBackground);
            }
        }
    }

    /**
     * Applies the tab text colors first and then the highlight background; refreshSkin simply
     * delegates here.
     */
    private void applySkin()
    {
        applyTabTextColors();
        applyTabBackground();
    }

    private void refreshSkin()
    {
        applySkin();
    }
}
