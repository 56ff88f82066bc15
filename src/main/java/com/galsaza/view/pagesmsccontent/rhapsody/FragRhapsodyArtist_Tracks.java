/*
 * Shows an artist's tracks in a divided list and starts playback from the tapped track. Playback
 * goes to the player, or, when rhapsodyMode is set, the choice goes to the alarm music picker.
 * setTracks and setArtist must be called before the view is created, and the adapter is built only
 * for a non-empty track list. A row's more button opens the track options menu, and a
 * fragment-hide message redraws the rows.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.adapter.rhapsody.BaseTrackAdapter;
import com.galsaza.adapter.rhapsody.TrackAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.rhapsody.NapsterSourceItem;
import com.galsaza.model.rhapsody.RhapsodyAlbumInfo;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragRhapsodyArtist_Tracks extends FragRhapsodyBase {
    private List<RhapsodyTrack> tracks = null;
    private TrackAdapter adapter = null;

    private RhapsodyArtist artist;

    public void setArtist(RhapsodyArtist artist) {
        this.artist = artist;
    }

    public void setTracks(List<RhapsodyTrack> tracks) {
        this.tracks = tracks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
        listView.getRefreshableView().setDividerHeight(2);
        initPageView(rootView);

        if (tracks != null && tracks.size() > 0) {
            adapter = new TrackAdapter(this);
            // The adapter gets the same rhapsodyMode flag as the fragment, and it sends each row's
            // more button to trackLoadCallback.
            adapter.setRhapsodyMode(rhapsodyMode);
            adapter.setTracks(tracks);
            adapter.setOnMoreClickListener(trackLoadCallback);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (artist == null) {
                    return;
                }
                if (checkSubscriptionExpired()) {
                    return;
                }
                // the list starts with a header row
                int index = position - 1;
                // Example: list position 1 is the first track, index 0. Position 0 and any
                // position past the last track give an index outside the list and are ignored.
                if (index >= 0 && index < tracks.size()) {
                    NapsterSourceItem sourceItem = new NapsterSourceItem();
                    sourceItem.Name = artist.name;
                    sourceItem.Source = getSourceName();
                    sourceItem.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
                    // The top-tracks template is filled with the artist id, a fixed string, a
                    // count of 100 and an offset of 0. In alarm mode the same URL becomes the play
                    // list's search URL.
                    sourceItem.SearchUrl = String.format(RhapsodyUrls.getTopTracksUrl(), artist.id, "ZTg0Njg0YmYtZjU0Yi00NTcyLWJjNWYtNzg4MWU5ZGM2NDhi", 100, 0);
                    if (rhapsodyMode) {
                        playSourceItem(sourceItem, index);
                    } else {
                        //播放
                        RhapsodyGetUserInfoItem bean = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
                        // isLogin is 1 only when the account record exists and its msg is exactly
                        // Auto_Define. In that case the record's username is also copied into
                        // userID.
                        if (bean != null && bean.msg != null && bean.msg.equals("Auto_Define")) {
                            sourceItem.isLogin = 1;
                            sourceItem.userID = bean.username;
                        } else
                            sourceItem.isLogin = 0;
                        // PlaybackService.play gets one blank AlbumInfo per track, so the list is
                        // as long as tracks and index falls inside it.
                        List<AlbumInfo> albInfos = new ArrayList<>();
                        for (int i = 0; i < tracks.size(); i++)
                            albInfos.add(new AlbumInfo());
                        PlaybackService.play(sourceItem, albInfos, index);
                        setLoadingIndicator(true);
                    }
                }
            }
        });
    }

    /**
     * Builds a play list entry from the source item's search URL, names it after the artist and
     * passes it to the host activity. The host activity must be an AlarmMusicSelectActivity, or
     * the cast throws.
     */
    private void playSourceItem(SourceItemBase sourceItem, int position) {
        org.teleal.cling.support.playqueue.callback.model.PlayListInfo item = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo();
        item.searchUrl = sourceItem.SearchUrl;
        // The index passed in already has the header removed, so adding 1 gives back the list
        // position: tapping list position 3 gives index 2 and a lastPlayIndex of 3.
        item.lastPlayIndex = 1 + position;

        AlarmMusicItem alarmMusicItem = new AlarmMusicItem(getSourceName(), item);
        alarmMusicItem.setName(sourceItem.Name);

        ((AlarmMusicSelectActivity) getActivity()).selectAlbum(alarmMusicItem);
    }

    @Override
    public void initData() {

    }

    /**
     * First visible row and its pixel offset, saved in onPause and applied again in onResume. A
     * partly scrolled-off row gives a negative offset, and an empty list stores 0.
     */
    int firstVisiblePosition = 0;
    int topOffset = 0;

    @Override
    public void onResume() {
        super.onResume();
        listView.getRefreshableView().setSelectionFromTop(firstVisiblePosition, topOffset);
    }

    @Override
    public void onPause() {
        super.onPause();
        firstVisiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
        View v = listView.getRefreshableView().getChildAt(0);
        topOffset = (v == null) ? 0 : v.getTop();
    }

    /**
     * Runs when a row's more button is tapped and receives the tapped index and the adapter's
     * track list. Every track is converted to an AlbumInfo for showTrackList. Then the refresh and
     * fetch calls all act on the one tapped track, the playlist menu is updated, options 2, 9 and
     * 10 are shown and 13 and 14 are hidden. onCancelClicked on the root view comes last.
     */
    BaseTrackAdapter.OnMoreClickListener trackLoadCallback = new BaseTrackAdapter.OnMoreClickListener() {
        @Override
        public void onMoreClick(int index, List<RhapsodyTrack> pTracks) {
            if (pTracks == null || pTracks.size() == 0)
                return;

            List<AlbumInfo> albInfos = new ArrayList<AlbumInfo>();
            for (RhapsodyTrack track : pTracks)
                albInfos.add(RhapsodyAlbumInfo.convert(track, getSourceName()));
            showTrackList(albInfos, index);
            setOptionVisible(2, true);

            refreshTrackButtons(pTracks.get(index));
            fetchTracks(pTracks.get(index));
            refreshTrackFavorites(pTracks.get(index));
            fetchTrackStatus(pTracks.get(index));

            updatePlaylistMenu();

            setOptionVisible(9, true);
            setOptionVisible(10, true);

            setOptionVisible(13, false);
            setOptionVisible(14, false);

            onCancelClicked(rootView);
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {
            MessageMenuObject obj = (MessageMenuObject) data;
            if (obj.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler != null) {
                    // The redraw is posted to the handler instead of running in place. It is
                    // skipped when there is no handler, or when there is no adapter because the
                    // track list was empty.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }
}
