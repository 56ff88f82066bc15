/*
 * Builds the "For you" radio page with two short lists, recently played and recommended, each
 * filled by its own RadioDataLoader request when the view is first created. The two requests share
 * a counter, so one loading dialog stays up until both have answered. Each success caps the
 * visible list at three recent or ten recommended items and keeps the full result for the matching
 * See all page. Tapping a row opens a station or podcast detail page depending on the item's data
 * type, and the row action starts playback through RadioDataManager. AlbumInfoManager play-status
 * messages redraw both lists.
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
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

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
import com.galsaza.view.pagesmsccontent.radionet.FragEditorsPicksAll;
import com.galsaza.view.pagesmsccontent.radionet.FragPodcastDetail;
import com.galsaza.view.pagesmsccontent.radionet.FragStationDetail;
import com.galsaza.view.pagesmsccontent.radionet.FragTabRadioNetBase;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.adapter.RadioDataManager;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetCategories;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class FragForYou extends FragTabRadioNetBase implements Observer {


    private TextView seeAllRecentView;
    private TextView seeAllRecommendView;
    private TextView recommendLabel;

    RadioDataLoader radioRepository;
    // number of requests still running; the loading dialog closes when it reaches zero
    int pendingRequests = 2;

    /**
     * The dialog and the counter reset go together, so this must run right before the two requests
     * start; each request then calls onLoadFinished once, from either its success or its failure
     * callback.
     */
    void showLoading() {
        WAApplication.instance.toggleLoadingDialog(hostActivity, true, SkinStrings.getString("radionet_Loading____"));
        pendingRequests = 2;
    }

    /**
     * Example: recent succeeds (counter 2 to 1, dialog stays), then recommended fails (1 to 0,
     * dialog closes). The dialog is closed through the current getActivity() rather than
     * hostActivity.
     */
    void onLoadFinished() {
        pendingRequests--;
        if (pendingRequests == 0) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached rootView means the layout, observer, loader and both requests are set up only
        // on the first call; later calls return the same view without reloading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radiode_for_you, null);
            AlbumInfoManager.getInstance().addObserver(this);
            hostActivity = getActivity();
            // A new loader object is created per fragment; it is used only by the two requests
            // started in bindListeners.
            radioRepository = new RadioDataLoader();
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

    private String title = "";

    private Button backButton = null;

    private Button moreButton = null;

    private Handler handler = new Handler();
    private Resources resources = null;


    private ExpendListView recentList = null;

    PodcastAdapter recentAdapter = null;
    PodcastAdapter recommendAdapter = null;

    /**
     * recentItems and recommendItems are the capped lists the adapters display, while recentPlayed
     * and recommended keep every loaded item for the See all pages.
     */
    private List<RadioItem> recentItems = new ArrayList<>();
    private List<RadioItem> recommendItems = new ArrayList<>();
    private List<RadioItem> recentPlayed = new ArrayList<>();
    private List<RadioItem> recommended = new ArrayList<>();
    private ExpendListView recommendList;
    private TextView recentLabel;
    private TextView emptyRecentView;
    private TextView emptyRecommendView;

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        recentLabel = (TextView) rootView.findViewById(R.id.grounp_tracks);
        recommendLabel = (TextView) rootView.findViewById(R.id.grounp_tracks2);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        // Empty unless setTitle was called before the view was first created.
        titleView.setText(title.toUpperCase());
        emptyRecentView = rootView.findViewById(R.id.empty_recently);
        emptyRecommendView = rootView.findViewById(R.id.empty_recommended);
        seeAllRecentView = rootView.findViewById(R.id.foryou_seeall1);
        seeAllRecommendView = rootView.findViewById(R.id.foryou_seeall2);

        recentList = (ExpendListView) rootView.findViewById(R.id.listview_station1);
        recommendList = (ExpendListView) rootView.findViewById(R.id.listview_station2);

        recentAdapter = new PodcastAdapter(hostActivity, -1);
        recommendAdapter = new PodcastAdapter(hostActivity, -1);

        // The adapters get these lists while they are still empty; the load callbacks later append
        // into the same list objects and then call notifyDataSetChanged.
        recentAdapter.setItems(recentItems);
        recommendAdapter.setItems(recommendItems);

        recentList.setAdapter(recentAdapter);
        recommendList.setAdapter(recommendAdapter);
        recentLabel.setText(SkinStrings.getString("radionet_Recently_played"));
        recommendLabel.setText(SkinStrings.getString("radionet_Recommended"));
        seeAllRecentView.setText(SkinStrings.getString("radionet_See_all__"));
        seeAllRecommendView.setText(SkinStrings.getString("radionet_See_all__"));
        emptyRecentView.setText(SkinStrings.getString("radionet_You_haven_t_listened_to_any_stations_yet_"));
        emptyRecommendView.setText(SkinStrings.getString("radionet_Please_listen_to_some_stations_to_get_recommendations_"));
    }

    FragmentActivity hostActivity;

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        seeAllRecentView.setOnClickListener(clickListener);
        seeAllRecommendView.setOnClickListener(clickListener);

        recentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id, cast to int, selects the item, and dataType picks the page. An item
                // whose type contains STATION opens station detail, even if it also contains
                // PODCAST. One containing only PODCAST opens podcast detail, and any other item
                // does nothing.
                RadioItem station = recentItems.get((int) id);
                if (station.dataType.contains(RadioNetCategories.STATION)) {
                    openStationDetail((int) id, recentItems);
                } else if (station.dataType.contains(RadioNetCategories.PODCAST)) {
                    openPodcastDetail((int) id, recentItems);
                }
            }
        });

        // The row action passes the adapter's list and the tapped index to RadioDataManager.play;
        // both result callbacks are empty.
        recentAdapter.setItemActionListener(new PodcastAdapter.ItemActionListener() {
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
        });

        // Same routing as the recent list, but indexed into recommendItems.
        recommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RadioItem station = recommendItems.get((int) id);
                if (station.dataType.contains(RadioNetCategories.STATION)) {
                    openStationDetail((int) id, recommendItems);
                } else if (station.dataType.contains(RadioNetCategories.PODCAST)) {
                    openPodcastDetail((int) id, recommendItems);
                }
            }
        });

        recommendAdapter.setItemActionListener(new PodcastAdapter.ItemActionListener() {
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
        });

        // showLoading must come before both requests, so the counter is back at two before either
        // callback can decrement it.
        showLoading();
        radioRepository.loadRecentlyPlayed(hostActivity, RadioNetCategories.STATION, new RadioDataLoader.RadioNetCallback() {
            @Override
            public void onSuccess(String q, int pageNo, List<RadioItem> items) {
                onLoadFinished();
                // Shows at most three recent items. For example, seven results put items 0 to 2 on
                // the page, while all seven go to recentPlayed for the See all page.
                if (items.size() > 3) {
                    recentItems.addAll(items.subList(0, 3));
                } else {
                    recentItems.addAll(items);
                }
                recentPlayed.addAll(items);
                recentAdapter.notifyDataSetChanged();

                // With no items the empty text replaces the list, and See all becomes INVISIBLE,
                // which keeps its layout space, rather than GONE.
                if (recentItems.size() == 0) {
                    emptyRecentView.setVisibility(View.VISIBLE);
                    seeAllRecentView.setVisibility(View.INVISIBLE);
                } else {
                    emptyRecentView.setVisibility(View.GONE);
                    seeAllRecentView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Throwable th) {
                // Failure only counts the request as finished; the list and empty-text views keep
                // their initial state.
                onLoadFinished();
            }

            @Override
            public void onPageSuccess(String q, int pageNo, int size, List<RadioItem> items) {

            }
        });
        radioRepository.loadRecommended(hostActivity, RadioNetCategories.STATION, new RadioDataLoader.RadioNetCallback() {
            @Override
            public void onSuccess(String q, int pageNo, List<RadioItem> items) {
                onLoadFinished();
                // Caps the page at ten. For example, 25 results show the first ten, and all 25 are
                // kept in recommended for See all.
                if (items.size() > 10) {
                    recommendItems.addAll(items.subList(0, 10));
                } else {
                    recommendItems.addAll(items);
                }
                recommended.addAll(items);
                recommendAdapter.notifyDataSetChanged();
                if (recommendItems.size() == 0) {
                    emptyRecommendView.setVisibility(View.VISIBLE);
                    seeAllRecommendView.setVisibility(View.INVISIBLE);
                } else {
                    emptyRecommendView.setVisibility(View.GONE);
                    seeAllRecommendView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Throwable th) {
                onLoadFinished();
            }

            @Override
            public void onPageSuccess(String q, int pageNo, int size, List<RadioItem> items) {

            }
        });
    }

    @Override
    public void initData() {
        super.initData();
    }


    /**
     * Back pops the stack, and More adds the search page without hiding this one. See all for
     * recent opens FragRecentlyPlayed with the full recentPlayed list. See all for recommended
     * opens FragEditorsPicksAll with the full recommended list and the STATION category.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragSearchMain editorsPicksAll = new FragSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, editorsPicksAll, true);
            } else if (v == seeAllRecentView) {
                FragRecentlyPlayed fragRecentlyPlayed = new FragRecentlyPlayed();
                fragRecentlyPlayed.setData(recentPlayed, SkinStrings.getString("radionet_Recently_played"));
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragRecentlyPlayed, true);
            } else if (v == seeAllRecommendView) {
                FragEditorsPicksAll fragEditorsPicksAll = new FragEditorsPicksAll();
                fragEditorsPicksAll.setData(recommended, SkinStrings.getString("radionet_Recommended"), RadioNetCategories.STATION);
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragEditorsPicksAll, true);
            }
        }
    };

    /**
     * Adds the detail page into R.id.vfrag on top of this fragment without hiding it.
     */
    private void openStationDetail(int pos, List<RadioItem> items) {
        FragStationDetail fragStationDetail = new FragStationDetail();
        fragStationDetail.setRadioItem(items.get(pos), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragStationDetail, true);
    }

    private void openPodcastDetail(int pos, List<RadioItem> items) {
        FragPodcastDetail podcastDetail = new FragPodcastDetail();
        podcastDetail.setRadioItem(items.get(pos), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, podcastDetail, true);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    private DiscoveryListAdapter listAdapter = null;

    public void setTitle(String mTitle) {
        title = mTitle;
    }

    /**
     * Observable calls update on the notifying thread, so each refresh is posted to run later,
     * either through the fragment's Handler or through runOnUiThread. A play-status message
     * redraws both lists so their rows reflect the new play state.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject mess = (MessageMenuObject) data;
            if (mess.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler == null)
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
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
                        recentAdapter.notifyDataSetChanged();
                        recommendAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Inside MusicContentPagersActivity, going back shows the browse view; in any other host
     * activity it finishes that activity.
     */
    @Override
    protected void goBack() {
        if (getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) getActivity()).showBrowse(true);
        } else getActivity().finish();
    }

}
