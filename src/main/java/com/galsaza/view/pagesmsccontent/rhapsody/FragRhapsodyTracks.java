/*
 * A fragment that shows up to 100 top tracks: those of the first genre of the set category, or the
 * overall ones when there is no category or genre. onActivityCreated fetches the list once through
 * PlaylistService and keeps it in tracks, so a re-created view reuses it instead of fetching
 * again. A row tap describes the list and the account in a source item and asks PlaybackService to
 * play every track, starting at the tapped row. The row's options button fills the shared options
 * menu for that track. setCategory has to be called before onActivityCreated, because tracksUrl
 * reads the category when the list loads.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.adapter.rhapsody.BaseTrackAdapter;
import com.galsaza.adapter.rhapsody.TrackAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.rhapsody.RhapsodyAlbumInfo;
import com.galsaza.model.rhapsody.NapsterSourceItem;
import com.galsaza.model.rhapsody.RhapsodyCategory;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.service.PlaybackService;

import java.util.ArrayList;
import java.util.List;

/**
 * The popular tracks tab: the top tracks of the category's first genre, or Napster's top
 * tracks without a category. A tapped track plays the list from it; a row's options button opens
 * the options menu for it.
 */
public class FragRhapsodyTracks extends FragRhapsodyBase {
    /**
     * Null until the first load succeeds. onActivityCreated and the click handler both test it.
     */
    private List<RhapsodyTrack> tracks;
    private TrackAdapter adapter;
    /**
     * Null selects the overall chart and the generic queue title.
     */
    private RhapsodyCategory category = null;

    public void setCategory(RhapsodyCategory category) {
        this.category = category;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives re-creation, so the views and listeners are set up only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            initViews();
            bindListeners();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        // A transparent divider of height zero leaves no visible gap between rows.
        listView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.transparent)));
        listView.getRefreshableView().setDividerHeight(0);
        initPageView(rootView);

        adapter = new TrackAdapter(this);
        // The adapter takes the base page's rhapsodyMode and alarmMode here, once, when the view
        // is built.
        adapter.setRhapsodyMode(rhapsodyMode);
        adapter.setAlarmMode(alarmMode);
        adapter.setOnMoreClickListener(moreClickListener);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the pull-to-refresh header rows, so those rows are
                // subtracted. With one header, position 3 is tracks index 2. Taps on a header or
                // past the end are ignored.
                int index = position - listView.getRefreshableView().getHeaderViewsCount();
                if (tracks == null || index < 0 || index >= tracks.size()) {
                    return;
                }
                // When checkSubscriptionExpired returns true, nothing plays.
                if (checkSubscriptionExpired()) {
                    return;
                }
                NapsterSourceItem item = new NapsterSourceItem();
                // The queue is named after the category, or after a localized tracks label when no
                // category was set.
                item.Name = category == null ? SkinStrings.getString(WAApplication.instance, 0, "napster_Tracks") : category.name;
                item.Source = getSourceName();
                item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
                // The queue's SearchUrl is the same address the list was loaded from.
                item.SearchUrl = tracksUrl();
                RhapsodyGetUserInfoItem userInfo = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
                // isLogin is 1 only when the account's msg is exactly "Auto_Define"; userID then
                // takes that account's username.
                if (userInfo != null && userInfo.msg != null && userInfo.msg.equals("Auto_Define")) {
                    item.isLogin = 1;
                    item.userID = userInfo.username;
                } else {
                    item.isLogin = 0;
                }
                // The whole list is converted and passed with the tapped index as the starting
                // track.
                PlaybackService.play(item, albumInfos(), index);
                setLoadingIndicator(true);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A kept, non-empty list is shown again without a request. A null or empty list triggers a
        // fetch.
        if (tracks != null && tracks.size() > 0) {
            adapter.setTracks(tracks);
            return;
        }
        // Both callbacks below hide the loading dialog shown here.
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
        RhapsodyCallbacks.ListCallback<RhapsodyTrack> callback = new RhapsodyCallbacks.ListCallback<RhapsodyTrack>() {
            @Override
            public void onSuccess(List<RhapsodyTrack> list) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // The list is kept for re-creation and for clicks. The empty hint shows when it
                // has no entries.
                tracks = list;
                adapter.setTracks(tracks);
                showEmptyView(rootView, list.isEmpty(), SkinStrings.getString(WAApplication.instance, 0, "napster_No_tracks"));
            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // On failure, tracks keeps whatever it held before, and the empty hint is shown.
                showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "napster_No_tracks"));
            }
        };
        PlaylistService.getTracks(tracksUrl(), callback);
    }

    /** The address of the tracks shown: the genre's top tracks, or the top tracks. */
    private String tracksUrl() {
        // Only the first genre is used: a category with genres [g1, g2] gives base +
        // "genres/g1/tracks/top?limit=100".
        if (category != null && category.genres != null && category.genres.size() > 0) {
            return RhapsodyUrls.base() + "genres/" + category.genres.get(0).id + "/tracks/top?limit=100";
        }
        return RhapsodyUrls.base() + "tracks/top?limit=100";
    }

    /**
     * Rebuilt from tracks on every call, each track converted with the current source name, so its
     * order matches the rows.
     */
    private List<AlbumInfo> albumInfos() {
        List<AlbumInfo> infos = new ArrayList<>();
        for (RhapsodyTrack track : tracks) {
            infos.add(RhapsodyAlbumInfo.convert(track, getSourceName()));
        }
        return infos;
    }

    /**
     * Fills the options menu for the tapped track. It makes entries 2, 9 and 10 visible and
     * refreshes the buttons, favourites, status and playlist menu for that track before
     * onCancelClicked runs.
     */
    private final BaseTrackAdapter.OnMoreClickListener moreClickListener = new BaseTrackAdapter.OnMoreClickListener() {
        @Override
        public void onMoreClick(int index, List<RhapsodyTrack> list) {
            // A null or empty list does nothing.
            if (list == null || list.size() == 0) {
                return;
            }
            showTrackList(albumInfos(), index);
            setOptionVisible(2, true);
            refreshTrackButtons(list.get(index));
            fetchTracks(list.get(index));
            refreshTrackFavorites(list.get(index));
            fetchTrackStatus(list.get(index));
            updatePlaylistMenu();
            setOptionVisible(9, true);
            setOptionVisible(10, true);
            onCancelClicked(rootView);
        }
    };
}
