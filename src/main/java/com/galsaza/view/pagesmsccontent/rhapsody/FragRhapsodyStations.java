/*
 * Shows one category's stations as a list and, when a station is tapped, either plays it or hands
 * it to the alarm picker. A caller passes the station list and category through setStations and
 * setTag before the view exists. onCreateView builds the views once and returns the same rootView
 * afterwards. If no stations were passed in, onActivityCreated shows the empty message and
 * requests stations for the category's first genre through StationsCallback, which fills the
 * adapter. Each tapped row becomes a NapsterSourceItem whose search URL points at that station's
 * tracks.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.adapter.rhapsody.StationAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.rhapsody.NapsterSourceItem;
import com.galsaza.model.rhapsody.RhapsodyAlbumInfo;
import com.galsaza.model.rhapsody.RhapsodyCategory;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyStation;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragRhapsodyStations extends FragRhapsodyBase {
    View header;
    private Button backButton;
    private TextView titleView;
    private Button moreButton;
    private StationAdapter adapter;

    /**
     * Stays null until setStations or a successful load. The click handler reads it by list
     * position, and onActivityCreated treats null and empty the same way.
     */
    private List<RhapsodyStation> stations = null;
    /**
     * Category used for the title and for the fallback load. If it stays null, no title is set and
     * nothing is fetched.
     */
    private RhapsodyCategory tag2 = null;
    public void setStations(List<RhapsodyStation> stations2) {
        stations = stations2;
    }

    public void setTag(RhapsodyCategory tag) {
        tag2 = tag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating and wiring happen only on the first call. Later calls return the kept
        // rootView, so the adapter contents and listeners are not rebuilt.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        header = rootView.findViewById(R.id.vheader);
        header.setVisibility(View.VISIBLE);
        backButton = (Button)rootView.findViewById(R.id.vback);
        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        listView = (PTRListView)rootView.findViewById(R.id.vlist);
        adapter = new StationAdapter(this);
        // The fragment's rhapsodyMode flag is passed on to the adapter. The same flag also turns
        // taps into alarm selection below.
        adapter.setRhapsodyMode(rhapsodyMode);
        adapter.setOnMoreClickListener(adapterListener);
        listView.setAdapter(adapter);
        listView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
        listView.getRefreshableView().setDividerHeight(2);

        if (tag2 != null) {
            // The category name is followed by the upper-cased localized stations word. For
            // example, "Jazz" and "Stations" give "Jazz STATIONS".
            titleView.setText(tag2.name + " " + SkinStrings.getLocalizedString(WAApplication.instance, 0, "napster_Stations").toUpperCase());
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An expired subscription stops the tap before any source is built.
                if (checkSubscriptionExpired()) {
                    return;
                }
                // The list position is shifted down by one so the first data row maps to index 0
                // of stations. For example, position 1 becomes 0, and position 0 becomes -1 and is
                // rejected by the bounds check.
                position--;
                if (position < 0 || position >= stations.size()) {
                    return;
                }
                RhapsodyStation station = stations.get(position);
                NapsterSourceItem source = new NapsterSourceItem();
                source.Name = station.name + " Station";
                source.Source = getSourceName();
                // The login user name comes from the account stored for userId under this source.
                source.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
                // The station id is put into the station-tracks URL format, so the player fetches
                // that station's track list.
                source.SearchUrl = String.format(RhapsodyUrls.stationTracksUrlFormat(), station.id);
                source.isRadio = false;

                // In alarm-selection mode the item goes to the host activity instead of being
                // played, so the login fields below are never set.
                if (rhapsodyMode) {
                    selectAsAlarm(source);
                    return;
                }
                RhapsodyGetUserInfoItem jsonItem = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
                // isLogin is 1 only when stored user info exists for this source and its msg is
                // exactly Auto_Define; that info's username then becomes userID. Every other case,
                // including no stored info, gives 0.
                if (jsonItem != null && jsonItem.msg != null && jsonItem.msg.equals("Auto_Define")) {
                    source.isLogin = 1;
                    source.userID = jsonItem.username;
                } else {
                    source.isLogin = 0;
                }
                // Plays the source with a one-element list holding a blank AlbumInfo, starting at
                // index 0. The loading indicator is switched on after the call.
                PlaybackService.playSourceItem(source, Arrays.asList(new AlbumInfo[] { new AlbumInfo() }), 0, new Object[0]);
                setLoadingIndicator(true);
            }
        });
    }

    /**
     * Copies the search URL into a play-list record, names it after the station and passes it to
     * the host activity. The direct cast requires AlarmMusicSelectActivity to host this fragment
     * whenever rhapsodyMode is set.
     */
    private void selectAsAlarm(final SourceItemBase item) {
        org.teleal.cling.support.playqueue.callback.model.PlayListInfo source = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo();
        source.searchUrl = item.SearchUrl;
        final AlarmMusicItem selected = new AlarmMusicItem(getSourceName(), source);
        selected.setName(item.Name);
        AlarmMusicSelectActivity parent = (AlarmMusicSelectActivity)getActivity();
        parent.selectAlbum(selected);
    }

    /**
     * A null or empty list does nothing. Otherwise every station in the list is converted to album
     * info and shown as a track list opened at index. Artist buttons and artists are then loaded
     * for the chosen station, and onCancelClicked runs last.
     */
    StationAdapter.OnMoreClickListener adapterListener = new StationAdapter.OnMoreClickListener() {
        @Override
        public void onMoreClick(int index, List<RhapsodyStation> itemList) {
            if (itemList == null || itemList.size() == 0) {
                return;
            }

            List list = new ArrayList<>();
            for (RhapsodyStation tmp : itemList) {
                list.add(RhapsodyAlbumInfo.convert(tmp));
            }
            showTrackList(list, index);
            updateArtistButtons(itemList.get(index));
            loadArtists(itemList.get(index));
            onCancelClicked(rootView);
        }
    };

    /**
     * Back pops the fragment stack. More replaces the content container with a new search
     * fragment.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragRhapsodySearch fragment = new FragRhapsodySearch();
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        }
    };

    @Override
    public void initData() {
        super.initData();
        enablePullToRefresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing or empty list shows the no-stations text first. A request starts only if the
        // category has at least one genre, and only the first genre's id is used. The callback is
        // created once and reused, so its failure count carries across requests.
        if (stations == null || stations.size() == 0) {
            String text = SkinStrings.getLocalizedString(WAApplication.instance, 0, "napster_No_stations_are_available_for_this_genre_");
            showEmptyView(rootView, true, text);
            if (tag2 == null) return;
            if (tag2.genres != null && tag2.genres.size() > 0) {
                if (stationsCallback == null) {
                    stationsCallback = new StationsCallback();
                }
                PlaylistService.loadGenreStations(tag2.genres.get(0).id, stationsCallback);
            }
            return;
        }
        // When stations were passed in, no request is made and the adapter gets them directly.
        showEmptyView(rootView, false, null);
        adapter.setStations(stations);
    }

    StationsCallback stationsCallback = null;
    class StationsCallback implements RhapsodyCallbacks.ListCallback {
        private int errorCount = 0;
        @Override
        public void onSuccess(List list) {
            // A success resets the failure count, so a later failure gets fresh retries.
            errorCount = 0;
            if (list == null || list.size() == 0) {
                String text = SkinStrings.getLocalizedString(WAApplication.instance, 0, "napster_No_stations_are_available_for_this_genre_");
                showEmptyView(rootView, true, text);
            } else {
                showEmptyView(rootView, false, null);
            }
            // The result is stored even when null or empty, so the click handler's bounds check
            // sees the latest list.
            stations = list;
            adapter.setStations(stations);
        }

        @Override
        public void onFailure(Throwable error) {
            // The count reaches 3 on the third failure in a row, so at most two retries follow the
            // first request. Failures 1 and 2 each resend the request; failure 3 stops.
            errorCount++;
            if (errorCount >= 3) {
                return;
            }
            if (stationsCallback == null) {
                stationsCallback = new StationsCallback();
            }
            PlaylistService.loadGenreStations(tag2.genres.get(0).id, stationsCallback);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only MessageMenuObject messages of type TYPE_FRAGMENT_HIDE refresh the rows. The refresh
        // is posted to handler instead of running inside the observer call.
        if (data == null || !(data instanceof MessageMenuObject)) {
            return;
        }
        if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void enablePullToRefresh() {
    }
}
