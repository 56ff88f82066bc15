/*
 * Shows the user's favorite iHeartRadio stations in a grid and plays the one tapped. onCreateView
 * inflates the layout once and builds the adapter, whose click callback passes the tapped station
 * to play. onResume fetches the favorites again into that adapter and shows the empty view when
 * none arrive or the load fails. play turns a station into a SourceItemBase for PlaybackService,
 * choosing the live or artist-station address by the station's type, and marks it logged in when
 * the stored user info allows.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.iheartradio.api.IHeartRadioUrls;
import com.galsaza.adapter.iheartradio.IHeartRadioBaseAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioLiveItem;
import com.galsaza.service.PlaybackService;
import com.pulltorefresh.library.view.PTRGridView;
import com.zalsabex.SkinStrings;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.Arrays;
import java.util.List;

/**
 * The "My Stations" tab of the iHeartRadio main page: the user's favorite stations; picking one
 * plays it on the speaker, a live station (LR) by its live address and a custom station by the
 * artist station of its seed.
 */
public class IHeartRadioMyStations1 extends IHeartRadioBase {

    private IHeartRadioBaseAdapter<IHeartRadioLiveItem> adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so a fragment that comes back reuses the view and adapter
        // built the first time instead of building them again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_niheartradio_listview, null);
            initViews();
            initPageView(rootView);
        }
        return rootView;
    }

    @Override
    public void initViews() {
        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        // Each row shows the station's name over its description.
        adapter = new IHeartRadioBaseAdapter<IHeartRadioLiveItem>(getActivity()) {
            @Override
            protected String getTitle(IHeartRadioLiveItem item) {
                return item.name;
            }

            @Override
            protected String getSubtitle(IHeartRadioLiveItem item) {
                return item.description;
            }

            @Override
            protected String getImageUrl(IHeartRadioLiveItem item) {
                return "";
            }
        };
        // The callback gets the adapter's list and the tapped index, so play receives the station
        // item itself.
        adapter.setItemClickCallback(new IHeartRadioBaseAdapter.ItemClickCallback<IHeartRadioLiveItem>() {
            @Override
            public void onItemClick(int position, List<IHeartRadioLiveItem> items) {
                play(items.get(position));
            }
        });
        gridView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every visit, so stations added or removed on other pages show up here.
        IHeartDataLoader.loadFavoriteStations(deviceUuid, 999, 0, false, new IHeartDataLoader.ListCallback<IHeartRadioLiveItem>() {
            @Override
            public void onSuccess(List<IHeartRadioLiveItem> items, boolean fromCache) {
                adapter.setItems(items);
                // The flag is true only for a null or empty list, so the no-results text is
                // requested only then.
                showEmptyView(rootView, items == null || items.size() == 0,
                        SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
            }

            @Override
            public void onFailure(Throwable error) {
                showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
            }
        });
    }

    private void play(IHeartRadioLiveItem item) {
        // Null items and the station already playing are ignored, so tapping the current station
        // does not start it again.
        if (item == null || isCurrentStation(item.id)) {
            return;
        }
        // A station is live when its type is "LR" in any case or contains "LIVE" once upper-cased:
        // "lr" and "liveRadio" are live, while "CR" or a null type are not and take the
        // artist-station branch.
        boolean live = item.type != null && (item.type.equalsIgnoreCase("LR") || item.type.toUpperCase().contains("LIVE"));
        SourceItemBase source = new SourceItemBase();
        source.Name = item.name;
        source.Source = "iHeartRadio";
        if (live) {
            // The live address format is filled with the station's own id, and the other format
            // with the artist id of its seed.
            source.SearchUrl = String.format(IHeartRadioUrls.getLiveStationUrl(), item.id);
        } else {
            source.SearchUrl = String.format(IHeartRadioUrls.getArtistStationUrl(), item.artistId);
        }
        // Only the non-live (custom) stations are marked as radio.
        source.isRadio = !live;
        source.Quality = "0";
        source.hasMedia = false;
        NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo();
        // Only user info whose msg is "Auto_Define" counts as logged in and sends the user's name
        // as userID. Otherwise isLogin is 0 and userID is left unset.
        if (userInfo != null && "Auto_Define".equals(userInfo.msg)) {
            source.isLogin = 1;
            source.userID = userInfo.name;
        } else {
            source.isLogin = 0;
        }
        // The queue handed over is one empty AlbumInfo starting at index 0, and the station itself
        // travels in the source's SearchUrl.
        PlaybackService.play(source, Arrays.asList(new AlbumInfo()), 0);
    }

    @Override
    protected boolean isBlurEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundColor() {
        return Color.TRANSPARENT;
    }
}
