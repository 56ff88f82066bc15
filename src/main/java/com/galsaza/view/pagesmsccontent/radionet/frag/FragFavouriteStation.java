/*
 * Shows a list of favourite radio stations and lets the user play a station, open its detail page,
 * go back or open the search page. The host passes the station list and title through setData
 * before the view is built. onCreateView then builds the views once, wires the listeners and
 * starts the favourites request, whose success appends its results to that same list. onResume
 * hands the list to the adapter and redraws it. The fragment also observes AlbumInfoManager so it
 * can redraw rows when a play-status or fragment-hide message arrives.
 */
package com.galsaza.view.pagesmsccontent.radionet.frag;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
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
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.radionet.FragStationDetail;
import com.galsaza.view.pagesmsccontent.radionet.FragTabRadioNetBase;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.adapter.RadioDataManager;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetCategories;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class FragFavouriteStation extends FragTabRadioNetBase implements Observer {

    PullableListViewWithControl stationListView;
    PullToRefreshLayout refreshLayout;
    private RelativeLayout emptyLayout;
    private TextView emptyTextView;



    /**
     * Starts empty, so the header shows an empty title unless setData runs before onCreateView
     * calls initViews.
     */
    private String title = "";

    private Button backButton = null;

    private Button moreButton = null;

    private TextView titleView = null;

    private Handler handler = new Handler();
    private Resources resources = null;


    private TextView hintView = null;

    private TextView subtitleView = null;

    private TextView summaryView = null;

    private TextView footerView = null;

    private TextView extraView = null;

    private TextView detailView = null;

    private ExpendListView expandedList = null;

    private List<TiDalTracksBaseItem> tracksA = null;

    private List<TiDalTracksBaseItem> tracksB = null;

    private List<TiDalTracksBaseItem> tracksC = null;

    private List<RadioItem> recentStations = null;

    /**
     * List behind the station rows: it comes from setData, and the favourites loaded in
     * bindListeners are appended to it. The item-click handler indexes into this same list.
     */
    private List<RadioItem> stations = null;
    private List<RadioItem> otherStations = null;

    private DiscoveryListAdapter listAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so inflating, observer registration and the
        // favourites request happen only on the first call. Later calls return the cached view
        // without reloading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radiode_editorspicks_all, null);
            // Registered here and removed in onDestroy, so update receives messages for the
            // fragment's whole life, including while it is hidden behind another page.
            AlbumInfoManager.getInstance().addObserver(this);
            hostActivity = getActivity();
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        titleView.setText(title.toUpperCase());
        stationListView = (PullableListViewWithControl) rootView.findViewById(R.id.content_view);
        stationAdapter = new PodcastAdapter(hostActivity, 200);
        stationListView.setAdapter(stationAdapter);
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);
        emptyTextView.setText(SkinStrings.getString("radionet_You_haven_t_added_any_stations_yet_"));
        // Both pull directions are turned off, so the refresh layout never triggers a reload; the
        // list is filled only by setData and the favourites request.
        stationListView.setCanPullDown(false);
        stationListView.setCanPullUp(false);
    }

    FragmentActivity hostActivity;

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is used directly as an index into stations, which lines up
                // with the rows because onResume gives the adapter this same list.
                openStationDetail(position, stations);
            }
        });
        stationAdapter.setItemActionListener(adapterListener);
        {
            // The loading dialog opens before the request, and both onSuccess and onFailure close
            // it.
            WAApplication.instance.toggleLoadingDialog(hostActivity, true, SkinStrings.getString("radionet_Loading____"));
            RadioDataLoader.loadFavorites(hostActivity, RadioNetCategories.STATION, new RadioDataLoader.RadioNetCallback() {
                @Override
                public void onSuccess(String q, int pageNo, List<RadioItem> items) {
                    WAApplication.instance.toggleLoadingDialog(FragFavouriteStation.this.getActivity(), false, null);
                    // Results are appended rather than replacing the list, so items passed through
                    // setData stay in front of the loaded favourites.
                    stations.addAll(items);
                    stationAdapter.notifyDataSetChanged();
                    // The empty hint depends on the combined size. For example, no items from
                    // setData and none loaded shows the hint, while one item from either source
                    // hides it.
                    if (stations.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Throwable th) {
                    WAApplication.instance.toggleLoadingDialog(FragFavouriteStation.this.getActivity(), false, null);
                    // On failure nothing is added, so the hint shows only if the list from setData
                    // was empty.
                    if (stations.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageSuccess(String q, int pageNo, int size, List<RadioItem> items) {

                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addObserver call in onCreateView, so messages stop once the fragment is
        // destroyed.
        AlbumInfoManager.getInstance().deleteObserver(this);
    }

    @Override
    public void initData() {
        super.initData();
        reserved();
    }

    PodcastAdapter.ItemActionListener adapterListener = new PodcastAdapter.ItemActionListener() {
        @Override
        public void onItemAction(int pos, List<RadioItem> data) {
            RadioDataManager.getInstance(hostActivity).play(data, pos, new ServiceCallback() {
                @Override
                public void onSuccess(Map response) {

                }

                @Override
                public void onFailure(Throwable th) {

                }
            });

        }
    };

    PodcastAdapter stationAdapter;
    PodcastAdapter recentStationAdapter = null;
    PodcastAdapter radioAdapter = null;


    /**
     * Back pops the fragment back stack. More adds the search page into R.id.vfrag and hides this
     * fragment, so only the new page is visible.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragSearchMain editorsPicksAll = new FragSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, editorsPicksAll, true);
                FragmentSwitcher.hideFragment(getActivity(), FragFavouriteStation.this);
            }
        }
    };

    /**
     * Builds a FragStationDetail for the item at pos, tagged with the "playlists" string, adds it
     * into R.id.vfrag and hides this fragment.
     */
    private void openStationDetail(int pos, List<RadioItem> items) {
        FragStationDetail fragStationDetail = new FragStationDetail();
        fragStationDetail.setRadioItem(items.get(pos), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragStationDetail, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The list is handed to the adapter on every resume, so a list replaced through setData
        // after the first display is picked up when the fragment comes back to the foreground.
        stationAdapter.setItems(stations);
        stationAdapter.notifyDataSetChanged();
    }


    public void setData(List<RadioItem> items, String mTitle, String itemType) {
        stations = items;
        title = mTitle;
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // java.util.Observable calls update on the thread that sent the notification. Both
        // branches therefore post the adapter refresh as a Runnable, one through the fragment's
        // Handler and one through runOnUiThread.
        if (data instanceof MessageMenuObject) {
            MessageMenuObject mess = (MessageMenuObject) data;
            if (mess.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler == null)
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stationAdapter != null) {
                            stationAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        if (data instanceof AlbumInfoMessage) {
            MessageAlbumType messagType = ((AlbumInfoMessage) data).getType();
            if (messagType.equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stationAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    private void reserved() {

    }

    @Override
    protected void goBack() {
        // Inside MusicContentPagersActivity, going back shows the browse view instead of leaving;
        // in any other host activity it finishes that activity.
        if (getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) getActivity()).showBrowse(true);
        } else getActivity().finish();
    }



}
