/*
 * Shows podcasts in two tabs, most heard and A–Z, each backed by its own cached list that grows
 * page by page. Switching tabs points the shared PodcastAdapter at that tab's list, and it
 * requests page 1 only when that list is still empty. Pulling up requests the next page for the
 * current tab. Results arrive in dataCallback, are posted to the UI thread and are appended to the
 * list named by the tab number sent with the request. setPlaylist must run before the view is
 * built for its title to show, and its items join the most-heard list on the next resume.
 */
package com.galsaza.view.pagesmsccontent.radionet;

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
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.adapter.RadioDataManager;
import com.galsaza.view.pagesmsccontent.radionet.frag.FragSearchMain;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetTypes;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class FragPodcastsAll extends FragTabRadioNetBase implements Observer {

    /**
     * Set in onCreateView before initViews; used for the adapter, for play requests and for
     * runOnUiThread in update.
     */
    FragmentActivity fragmentActivity;
    PullToRefreshLayout refreshLayout;
    PullableListViewWithControl listView;
    PodcastAdapter listAdapter;
    RadioDataLoader dataLoader;

    /**
     * Empty by default so toUpperCase in initViews works before setPlaylist; it is only read in
     * initViews, so a later setPlaylist does not change the shown title.
     */
    private String title = "";

    private RadioGroup tabGroup = null;
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Handler() binds to the looper of the thread that builds the fragment, so dataCallback's
     * posts run there.
     */
    private Handler uiHandler = new Handler();
    private Resources pageResources = null;

    private TextView textViewV = null;
    private TextView textViewW = null;
    private TextView textViewX = null;
    private TextView textViewY = null;
    private TextView textViewZ = null;
    private TextView textViewE = null;

    private ExpendListView expandableList = null;

    /**
     * Items handed in by setPlaylist wait here until onResume appends them to mostHeardItems, and
     * the field is then set to null. It starts empty, so a resume without setPlaylist appends
     * nothing.
     */
    private List<RadioItem> pendingItems = new ArrayList<>();
    /**
     * Cached pages for tab 1 and tab 2; each page result is appended, so the order follows the
     * order in which replies arrive.
     */
    private List<RadioItem> mostHeardItems = new ArrayList<>();
    private List<RadioItem> azItems = new ArrayList<>();

    private DiscoveryListAdapter menuAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused when the fragment's view is recreated, so observer
        // registration and setup happen once per instance; onDestroy removes the observer again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radiode_genre_type, null);
            AlbumInfoManager.getInstance().addObserver(this);
            fragmentActivity = getActivity();
            // Order matters: initViews creates the widgets that bindListeners and the tab styling
            // in initData use.
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumInfoManager.getInstance().deleteObserver(this);
    }


    @Override
    public void initViews() {
        pageResources = WAApplication.instance.getResources();

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        titleView.setText(title.toUpperCase());
        listView = rootView.findViewById(R.id.content_view);

        listAdapter = new PodcastAdapter(fragmentActivity, 200);
        listView.setAdapter(listAdapter);

        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        initRefreshView(rootView);
        // Only pull-up loading is used; pull-down refresh is turned off, matching the empty
        // onRefresh.
        listView.setCanPullDown(false);

        tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_tab);
        radioOne = (RadioButton) rootView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) rootView.findViewById(R.id.radio_two);

        dataLoader = new RadioDataLoader();
        radioOne.setText(SkinStrings.getString("radionet_Most_heard"));
        radioTwo.setText(SkinStrings.getString("radionet_A_Z"));
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is used as the index into the adapter's current list.
                openPodcastDetail((int) id, listAdapter.getItems());
            }
        });

        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

                WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Loading____"));
                // loadMoreTab remembers whose counter was raised so onFailure lowers the right
                // one. For example, on tab 1 with mostHeardPage 1, the counter becomes 2 and page
                // "2" is requested; a failure sets it back to 1.
                loadMoreTab = currentTab;
                if (currentTab == 1) {
                    mostHeardPage++;
                    dataLoader.requestPodcasts(RadioNetTypes.MOST_HEARD, "" + mostHeardPage, 1, dataCallback);
                } else if (currentTab == 2) {
                    azPage++;
                    dataLoader.requestPodcasts(RadioNetTypes.ALPHABETICAL, "" + azPage, 2, dataCallback);
                }
            }

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radioOne.getId()) {
                    currentTab = 1;

                    listAdapter.setItems(mostHeardItems);

                    // A tab's first visit fetches page "1"; later switches reuse the cached list
                    // without a request.
                    if (mostHeardItems.size() == 0) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Loading____"));
                        dataLoader.requestPodcasts(RadioNetTypes.MOST_HEARD, "1", 1, dataCallback);
                    } else
                        listAdapter.notifyDataSetChanged();
                } else if (checkedId == radioTwo.getId()) {
                    currentTab = 2;
                    listAdapter.setItems(azItems);

                    if (azItems.size() == 0) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Loading____"));
                        dataLoader.requestPodcasts(RadioNetTypes.ALPHABETICAL, "1", 2, dataCallback);
                    } else
                        listAdapter.notifyDataSetChanged();
                }
                // Moves the highlight drawable to the newly checked tab.
                updateTabBackground();
            }
        });

        listAdapter.setItemActionListener(loadCallback);
    }

    /**
     * The int type passed to requestPodcasts comes back here and names the list that receives the
     * items (1 most heard, 2 A–Z); onSuccess does nothing on this page.
     */
    RadioDataLoader.RadioNetCallback dataCallback = new RadioDataLoader.RadioNetCallback() {
        @Override
        public void onPageSuccess(String search, int page, int type, List<RadioItem> items) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    pullRefreshLayout.loadmoreCompleted();
                    // Only a reply for the tab that started the load-more clears loadMoreTab; a
                    // reply for the other tab leaves it set, so a later failure still rolls back
                    // the right counter.
                    if (type == loadMoreTab)
                        loadMoreTab = 0;
                    if (type == 1)
                        mostHeardItems.addAll(items);
                    else if (type == 2)
                        azItems.addAll(items);

                    // The adapter is redrawn even when the items went to the list of the tab that
                    // is not shown.
                    listAdapter.notifyDataSetChanged();

                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            });
        }

        @Override
        public void onSuccess(String search, int page, List<RadioItem> items) {

        }

        @Override
        public void onFailure(Throwable throwable) {
            // The footer and loading dialog are closed and a raised page counter is restored; no list is touched.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    pullRefreshLayout.loadmoreCompleted();
                    if (loadMoreTab == 1)
                        mostHeardPage--;
                    else if (loadMoreTab == 2)
                        azPage--;
                    loadMoreTab = 0;
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            });
        }

    };

    PodcastAdapter.ItemActionListener loadCallback = new PodcastAdapter.ItemActionListener() {
        @Override
        public void onItemAction(int position, List<RadioItem> items) {
            // Plays the whole list starting at the tapped position; the results of the play
            // callback are ignored.
            RadioDataManager.getInstance(fragmentActivity).play(items, position,
                    new ServiceCallback() {
                        @Override
                        public void onSuccess(Map map) {

                        }

                        @Override
                        public void onFailure(Throwable throwable) {

                        }
                    });
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back pops the fragment back stack; more opens the search page in R.id.vfrag with a
            // back stack entry.
            if (v == backButton)
                FragmentSwitcher.popBackStack(getActivity());
            else if (v == moreButton) {
                FragSearchMain fragment = new FragSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        }
    };

    /**
     * currentTab is 1 or 2 and starts on most heard; the page counters hold the last requested
     * page per tab; loadMoreTab 0 means no load-more is outstanding.
     */
    int currentTab = 1;
    int mostHeardPage = 1;
    int azPage = 1;
    int loadMoreTab = 0;

    @Override
    public void initData() {
        super.initData();
        // Runs after initViews, since the tab styling needs the radio buttons.
        applyTabStyle();
    }

    private void openPodcastDetail(int position, List<RadioItem> items) {
        FragPodcastDetail fragment = new FragPodcastDetail();
        // The detail page gets the tapped item and the fixed tag "playlists".
        fragment.setRadioItem(items.get(position), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume appends pendingItems to mostHeardItems once and points the adapter at the
        // current tab's list. The null checks guard against setPlaylist having stored null.
        if (mostHeardItems != null && pendingItems != null) {
            mostHeardItems.addAll(pendingItems);
            pendingItems = null;
        }

        if (listAdapter != null) {
            // Points the adapter back at the list of the tab that was active before the pause.
            listAdapter.setItems(currentTab == 2 ? azItems : mostHeardItems);
            listAdapter.notifyDataSetChanged();
        }
    }

    public void setPlaylist(List<RadioItem> items, String title, String vendor) {
        pendingItems = items;
        this.title = title;
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject message = (MessageMenuObject) data;
            // Only hide messages redraw menuAdapter, and only once it has been set.
            if (message.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (uiHandler == null) return;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (menuAdapter != null) menuAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        if (data instanceof AlbumInfoMessage) {
            AlbumInfoMessage msg = (AlbumInfoMessage) data;
            if (msg.getType().equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
                // Observable.notifyObservers calls update on the sender's thread, so the redraw is
                // moved to the UI thread.
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    private void applyTabTextColor() {
        // Each tab gets a colour state list built from the secondary and primary theme colours, so
        // the text colour follows the checked state.
        radioOne.setTextColor(SkinStrings.createColorStateList(
            ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioTwo.setTextColor(SkinStrings.createColorStateList(
            ThemeColors.colorSecondary, ThemeColors.colorPrimary));
    }

    Drawable tabDrawable = null;
    private void updateTabBackground() {
        // The tinted drawable is built once and cached, and the same instance is moved between the
        // two buttons.
        if (tabDrawable == null) {
            tabDrawable = SkinStrings.tintDrawable(
                WAApplication.instance.getResources().getDrawable(
                    R.drawable.select_tabs_radiobtn_color), ThemeColors.colorAccent);
        }

        // Both backgrounds are cleared first so only the current tab ends up highlighted; with a
        // tab value other than 1 or 2, neither is.
        radioOne.setBackground(null);
        radioTwo.setBackground(null);

        if (tabDrawable != null) {
            if (currentTab == 1)
                radioOne.setBackground(tabDrawable);
            else if (currentTab == 2)
                radioTwo.setBackground(tabDrawable);
        }
    }

    private void refreshTabStyle() {
        applyTabTextColor();
        updateTabBackground();
    }

    private void applyTabStyle() {
        refreshTabStyle();
    }

    @Override
    protected void onBack() {
        // Inside MusicContentPagersActivity, back returns to the browse view; any other host
        // activity is closed.
        if( getActivity() instanceof MusicContentPagersActivity){
            ((MusicContentPagersActivity)getActivity()).showBrowse(true);
        }
        else
            getActivity().finish();
    }

}
