/*
 * The page view is inflated once and cached in rootView. On activity creation the station list is
 * loaded through IHeartDataLoader.loadForYou, unless stations already holds items. A grid tap
 * passes the station to play, which builds a SourceItemBase with the station URL and the login
 * state and hands it to PlaybackService.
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
import com.galsaza.adapter.iheartradio.AlbumGridAdapter;
import com.galsaza.adapter.iheartradio.IHeartRadioBaseAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioItem;
import com.galsaza.service.PlaybackService;
import com.pulltorefresh.library.view.PTRGridView;
import com.zalsabex.SkinStrings;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.Arrays;
import java.util.List;

/**
 * The "For You" tab of the iHeartRadio main page: the stations recommended to the user, as a
 * grid; picking one plays it on the speaker (a featured station by its featured address, any
 * other as a live station).
 */
public class IHeartRadioForYou extends IHeartRadioBase {

    private AlbumGridAdapter adapter = null;
    /**
     * Set only on a successful load. It stays null after a failure, so the next onActivityCreated
     * tries again.
     */
    private List<IHeartRadioItem> stations = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built only once. Later calls return the same view, so the grid and adapter keep their
        // items.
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
        adapter = new AlbumGridAdapter(this);
        adapter.setAlarmMode(alarmMode);
        adapter.setItemClickCallback(new IHeartRadioBaseAdapter.ItemClickCallback<IHeartRadioItem>() {
            @Override
            public void onItemClick(int position, List<IHeartRadioItem> items) {
                play(items.get(position));
            }
        });
        gridView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips the request when stations has been loaded, which avoids a reload when the page's
        // view is recreated.
        if (stations == null || stations.size() == 0) {
            showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true, 10000);
            IHeartDataLoader.loadForYou(deviceUuid, false, new IHeartDataLoader.ListCallback<IHeartRadioItem>() {
                @Override
                public void onSuccess(List<IHeartRadioItem> items, boolean fromCache) {
                    // The loading dialog is dismissed on both success and failure.
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    stations = items;
                    adapter.setItems(items);
                    // A null or empty result shows the no-results view over the grid.
                    showEmptyView(rootView, items == null || items.size() == 0,
                            SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                }

                @Override
                public void onFailure(Throwable error) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                }
            });
        }
    }

    private void play(IHeartRadioItem item) {
        // Ignores a null item and a tap on the station that is already current.
        if (item == null || isCurrentStation(item.id)) {
            return;
        }
        // Matching is case-insensitive. For example, the type "FEATURED_STATION" selects the
        // featured URL, and "LIVE" or a null type selects the live URL.
        boolean featured = item.type != null && item.type.toLowerCase().contains("featured");
        SourceItemBase source = new SourceItemBase();
        source.Name = item.name;
        source.Source = "iHeartRadio";
        // The chosen URL is a format string that receives the station id.
        source.SearchUrl = String.format(featured ? IHeartRadioUrls.getFeaturedStationUrl() : IHeartRadioUrls.getLiveStationUrl(), item.id);
        source.isRadio = true;
        source.Quality = "0";
        source.hasMedia = false;
        NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo();
        // Login is flagged only when the user info's msg is exactly "Auto_Define", and then the
        // user info name is sent as userID.
        if (userInfo != null && "Auto_Define".equals(userInfo.msg)) {
            source.isLogin = 1;
            source.userID = userInfo.name;
        } else {
            source.isLogin = 0;
        }
        // The queue holds one empty AlbumInfo at index 0. What is played is described by the
        // source fields set above.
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
