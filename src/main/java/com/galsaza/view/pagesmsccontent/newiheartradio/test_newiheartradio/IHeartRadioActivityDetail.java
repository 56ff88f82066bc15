/*
 * Shows the station groups of one iHeartRadio detail item in a list and turns taps into playback,
 * alarm selection, or adding and removing saved stations. setDetailInfo must be called before the
 * view is first created, because initViews reads the detail's title and groups. A row tap goes to
 * ItemClickListenerPlaceholder, which hands a SourceItemBase to PlaybackService. An album tap goes
 * to AlbumSelectListener, which opens the options dialog; its primary and secondary actions then
 * remove or add the selected station through IHeartDataLoader. Featured stations are created
 * first, and the station id in the response body drives a second remove or add call.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.iheartradio.IHeartRadioAdapter;
import com.galsaza.adapter.iheartradio.IHeartRadioBaseAdapter.AlbumClickCallback;
import com.galsaza.adapter.iheartradio.IHeartRadioBaseAdapter.ItemClickCallback;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.iheartradio.api.IHeartRadioUrls;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.newiheartradio.model.IHeartRadioItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioLiveItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioPerfectItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioStationGroup;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Uses fields it does not declare, among them rootView, listView, alarmMode, dialog,
 * optionsDialog, deviceUuid, handler, itemInfo, addCallback and deleteCallback, which come from
 * IHeartRadioBase.
 */
public class IHeartRadioActivityDetail extends IHeartRadioBase {
    /**
     * Supplies the title and the station groups; initViews dereferences it, so it must be set
     * before onCreateView first runs.
     */
    private IHeartRadioPerfectItem detailInfo;
    private Button backButton = null;
    private Button searchButton = null;
    private TextView titleView = null;
    private IHeartRadioAdapter stationAdapter = null;

    /**
     * Handles a tap on a station row; the order of checks decides the outcome, and alarm selection
     * takes priority over everything else.
     */
    class ItemClickListenerPlaceholder implements ItemClickCallback<IHeartRadioItem> {

        @Override
        public void onItemClick(int index, List<IHeartRadioItem> albums) {
            IHeartRadioItem album = albums.get(index);
            // A null entry in the list is ignored rather than failing.
            if (album == null) return;
            // In alarm mode the tap only picks the station for the alarm; nothing is played.
            if (alarmMode) {
                addToAlarm(album);
                return;
            }

            NIHeartRadioGetUserInfoItem nuser = IHeartRadioUserManager.getInstance().getUserInfo();
            // A user whose customRadio flag is "0" gets a dialog instead of playback for items
            // typed exactly "featured".
            if (nuser != null && nuser.customRadio.equals("0") && album.type.equals("featured")) {
                showExplicitContentDialog();
                return;
            }

            // Tapping the station that is already playing only clears the busy indicator, so
            // playback is not restarted.
            if (isCurrentStation(album.id)) {
                showBusy(false);
                return;
            }
            // The type is matched case-insensitively by substring, so "Live" and "LIVE" both take
            // this branch. Types containing neither "live" nor "featured" do nothing.
            if (album.type.toLowerCase().contains("live")) {
                SourceItemBase user = new SourceItemBase();
                user.Name = album.name;
                user.Source = "iHeartRadio";
                // The station id is placed into the live-station URL template with String.format.
                user.SearchUrl = String.format(IHeartRadioUrls.getLiveStationUrl(), album.id);
                user.isRadio = false;
                user.Quality = "0";
                user.hasMedia = false;

                NIHeartRadioGetUserInfoItem nheij = IHeartRadioUserManager.getInstance().getUserInfo();
                // The login flag is 1, with the user's name as userID, only when msg equals
                // "Auto_Define"; in every other case it is 0.
                if (nheij != null && nheij.msg != null && nheij.msg.equals("Auto_Define")) {
                    user.isLogin = 1;
                    user.userID = nheij.name;
                } else {
                    user.isLogin = 0;
                }
                // A list holding one empty AlbumInfo is passed with index 0; the station itself is
                // described by the source item and its SearchUrl.
                PlaybackService.playSource(user, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}), 0);
                showBusy(true);
            } else if (album.type.toLowerCase().contains("featured")) {
                SourceItemBase user = new SourceItemBase();
                user.Name = album.name;
                user.Source = "iHeartRadio";
                user.SearchUrl = String.format(IHeartRadioUrls.getFeaturedStationUrl(), album.id);
                user.isRadio = false;
                user.Quality = "0";
                user.hasMedia = false;

                NIHeartRadioGetUserInfoItem nheij = IHeartRadioUserManager.getInstance().getUserInfo();
                if (nheij != null && nheij.msg != null && nheij.msg.equals("Auto_Define")) {
                    user.isLogin = 1;
                    user.userID = nheij.name;
                } else {
                    user.isLogin = 0;
                }
                PlaybackService.playSource(user, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}), 0);
                showBusy(true);
            }
        }


    };

    /**
     * Handles an album tap by opening the options dialog for that item, with its add/remove state
     * set.
     */
    class AlbumSelectListener implements AlbumClickCallback<IHeartRadioItem> {
        @Override
        public void onAlbumClick(int index, List<IHeartRadioItem> albums) {
            List<AlbumInfo> numAlbums = new ArrayList<AlbumInfo>();
            for (int i = 0; i < albums.size(); i++) {
                // Each item is converted with the current device's uuid, so positions in numAlbums
                // match positions in albums and index still points at the tapped item.
                numAlbums.add(IHeartRadioAlbumInfo.convert(albums.get(i), WAApplication.instance.currentDevice.uuid));
            }
            showTrackList(numAlbums, index);
            IHeartRadioItem itt = albums.get(index);
            // Sets the buttons from the cached saved stations straight away; loadStationList then
            // refreshes them once the server list arrives.
            updateFavoriteButtons(itt);

            loadStationList(itt);
            refreshVisibility();
            showOptionsDialog(rootView);
        }
    }

    public void setDetailInfo(IHeartRadioPerfectItem detailInfo) {
        this.detailInfo = detailInfo;
    }

    /**
     * Created lazily in bindListeners and kept, so binding again reuses the same instances.
     */
    ItemClickListenerPlaceholder itemClickListener = null;
    AlbumSelectListener albumSelectListener = null;

    /**
     * Serves both the back and the search button, telling them apart by reference.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == searchButton) {
                IHeartRadioSearch searchFrag = new IHeartRadioSearch();
                searchFrag.setItemInfo (itemInfo);
                replaceFragment(getActivity(), R.id.vfrag, searchFrag, true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated only once and kept in rootView. Later calls return it without
        // running the init steps again. initViews must run before bindListeners, because
        // bindListeners uses searchButton and stationAdapter.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.frag_niheartradio_activity_detail, null);
            initViews();
            bindListeners();
            initData();
            initPageView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    View headerView;

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        searchButton = (Button) rootView.findViewById(R.id.vmore);
        searchButton.setBackgroundResource(R.drawable.select_icon_navigation_search);
        searchButton.setVisibility(View.VISIBLE);

        titleView.setText(detailInfo.title.toUpperCase());

        stationAdapter = new IHeartRadioAdapter(this);
        stationAdapter.setAlarmMode(alarmMode);

        // Only groups that have items reach the adapter; this is null when detailInfo has no
        // groups at all.
        List<IHeartRadioStationGroup> stations = filterStationsWithItems(detailInfo.groups);

        stationAdapter.setData(stations);

        listView.setAdapter(stationAdapter);
    }

    /**
     * Returns null for null or empty input; otherwise returns a new list in the same order without
     * the groups whose items are null or empty. For example, groups A (3 items), B (0 items) and C
     * (null) give [A].
     */
    private List<IHeartRadioStationGroup> filterStationsWithItems(List<IHeartRadioStationGroup> stations) {
        if (stations == null || stations.size() == 0) {
            return null;
        }

        List<IHeartRadioStationGroup> result = new ArrayList<IHeartRadioStationGroup>();
        for (int i = 0; i < stations.size(); i++) {
            IHeartRadioStationGroup station = stations.get(i);
            if (station.items == null || station.items.size() <= 0) continue;
            result.add(station);
        }

        return result;
    }

    @Override
    public void bindListeners() {
        searchButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        if (itemClickListener == null) {
            itemClickListener = new ItemClickListenerPlaceholder();
        }
        stationAdapter.setItemClickCallback(itemClickListener);

        if (albumSelectListener == null) {
            albumSelectListener = new AlbumSelectListener();
        }
        stationAdapter.setAlbumClickCallback(albumSelectListener);
    }

    /**
     * Converts the item using the selected device's uuid and names the alarm entry after its
     * presetName. The casts require convert to return an IHeartRadioAlbumInfo and the host
     * activity to be an AlarmMusicSelectActivity.
     */
    private void addToAlarm(IHeartRadioItem album) {
        AlbumInfo albumInfo = IHeartRadioAlbumInfo.convert(album, WAApplication.instance.selectedDevice.uuid);
        AlarmMusicItem musicItem = new AlarmMusicItem("", albumInfo);
        musicItem.setName(((IHeartRadioAlbumInfo) albumInfo).presetName);
        ((AlarmMusicSelectActivity) getActivity()).selectAlbum(musicItem);
    }

    /**
     * Chooses which of view 0 and view 1 to show, depending on whether the item is among this
     * device's cached saved stations; exactly one of the two ends up visible.
     */
    private void updateFavoriteButtons(IHeartRadioItem album) {
        List<IHeartRadioLiveItem> items = IHeartDataLoader.getCachedStations(deviceUuid);
        // With no cached stations the item counts as not saved: view 0 is hidden and view 1 is
        // shown.
        if (items == null || items.size() == 0) {
            setViewsVisible(false, 0);
            setViewsVisible(true, 1);
            return;
        }

        boolean has = false;
        for (int i = 0; i < items.size(); i++) {
            IHeartRadioLiveItem itt = items.get(i);
            boolean breakAfter = false;
            // A live item is matched on its station id.
            if (album.type.toLowerCase().contains("live")) {
                if (itt.name.toUpperCase().contains("") || itt.name.toUpperCase().contains("")) {
                    if (album.id.equals(itt.id)) {
                        has = true;
                        breakAfter = true;
                    }
                }
            } else if (album.type.toLowerCase().contains("featured")) {
                // A featured item is matched through a cached entry whose type contains "MOOD" and
                // whose parentId equals the item's id; for example, featured id "f1" matches a
                // MOOD entry with parentId "f1".
                if (itt.type.toUpperCase().contains("MOOD") && album.id.equals(itt.parentId)) {
                    has = true;
                    breakAfter = true;
                }
            }
            // The loop stops at the first match.
            if (breakAfter) break;
        }

        setViewsVisible(has, 0);
        setViewsVisible(!has, 1);
    }

    /**
     * Fetches this device's saved stations. On success it refreshes the buttons and shows the
     * options dialog again only when dialog is null or still showing, so a dialog the user has
     * closed is not reopened.
     */
    private void loadStationList(final IHeartRadioItem itemInfo) {
        IHeartDataLoader.loadStations(deviceUuid, 999, 0, false, new IHeartDataLoader.ListCallback() {
            @Override
            public void onSuccess(List arg0, boolean arg1) {
                if (dialog == null || dialog.isShowing()) {
                    updateFavoriteButtons(itemInfo);
                    showOptionsDialog(rootView);
                }
            }

            @Override
            public void onError(Throwable arg0) {

            }
        });
    }

    @Override
    public void initData() {
        setPullToRefreshMode();
    }

    /**
     * When a fragment-hide menu message arrives, the list is redrawn through handler instead of
     * directly in the observer callback.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject
                && ((MessageMenuObject)data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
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

    /**
     * Primary action: takes the entry selected in the options dialog, shows the "Deleting"
     * indicator, and passes its StationItem to playStation. When there is no StationItem, the
     * loading dialog is closed again.
     */
    @Override
    public void onPrimaryMenuAction() {
        if (!isReady()) return;
        AlbumInfo info = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (info == null) return;
        if (!(info instanceof IHeartRadioAlbumInfo)) return;

        showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Deleting____"), true, 5000L);
        IHeartRadioAlbumInfo iinfo = (IHeartRadioAlbumInfo) info;
        if (iinfo.StationItem != null) {
            playStation(iinfo.StationItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * Removes a station from the saved list. A live station is removed by its own id. A featured
     * station is removed through its cached MOOD entry. If no such entry exists, the station is
     * created first and DeleteStationCallback removes the id returned in the response.
     */
    private void playStation(IHeartRadioItem item) {
        if (deleteCallback == null) deleteCallback = new IHeartRadioBase.DeleteStationCallback();
        if (item.type.toLowerCase().contains("live")) {
            IHeartDataLoader.deleteStation("", item.id, deleteCallback);
        } else if (item.type.toLowerCase().contains("featured")) {
            String stationId = findMoodStationId(item.id);
            if (StringUtils.isNotEmpty(stationId)) {
                IHeartDataLoader.deleteStation("", stationId, deleteCallback);
            } else {
                if (deleteCallback2 == null) {
                    deleteCallback2 = new DeleteStationCallback();
                }
                IHeartDataLoader.createFeaturedStation(item.id, deleteCallback2);
            }
        }
    }

    /**
     * Linear search of the cached stations that returns the id of the first entry whose type
     * contains "MOOD" and whose parent is parentId; it returns null when none matches.
     */
    private String findMoodStationId(String parentId) {
        List<IHeartRadioLiveItem> items = IHeartDataLoader.getCachedStations(deviceUuid);
        for (int i = 0; i < items.size(); i++) {
            IHeartRadioLiveItem item = items.get(i);
            if (item.type.contains("MOOD") && item.parentId.equals(parentId)) {
                return item.id;
            }
        }
        return null;
    }

    DeleteStationCallback deleteCallback2 = null;
    AddStationCallback addCallback2 = null;

    /**
     * Secondary action: mirrors the primary one, but shows the "Adding" indicator and calls
     * addStation.
     */
    @Override
    public void onSecondaryMenuAction() {
        if (!isReady()) return;
        AlbumInfo info = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (info == null) return;
        if (!(info instanceof IHeartRadioAlbumInfo)) return;

        showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Adding____"), true, 5000L);
        IHeartRadioAlbumInfo iinfo = (IHeartRadioAlbumInfo) info;
        if (iinfo.StationItem != null) {
            addStation(iinfo.StationItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * A live station is added directly by id. A featured station is created first, and
     * AddStationCallback then adds the returned id as a custom station. Other types do nothing.
     */
    private void addStation(IHeartRadioItem item) {
        if (item == null) return;

        if (item.type.toLowerCase().contains("live")) {
            if (addCallback == null) addCallback = new IHeartRadioBase.AddStationCallback();
            IHeartDataLoader.addLiveStation(item.id, addCallback);
        } else if (item.type.toLowerCase().contains("featured")) {
            if (addCallback2 == null) {
                addCallback2 = new AddStationCallback();
            }
            IHeartDataLoader.createFeaturedStation(item.id, addCallback2);
        }
    }

    private void setPullToRefreshMode() {
    }

    /**
     * Second step of adding a featured station: it receives the createFeaturedStation result and
     * adds the new station id from the response body.
     */
    class AddStationCallback extends ResultCallback {

        @Override
        public void onSuccess(Object data) {
            if (data == null) {
                this.onError(new Exception("error"));
                return;
            }
            HttpResponse response = (HttpResponse) data;
            if (response == null) {
                this.onError(new Exception("error"));
                return;
            }

            String id = response.body;
            // An empty body returns without calling onError, so no failure toast appears and the
            // loading dialog is not closed here.
            if (id == null || id.length() == 0) return;
            // addCallback is created on demand, because this path can run without addStation's
            // live branch ever having created it.
            if (addCallback == null) addCallback = new IHeartRadioBase.AddStationCallback();
            IHeartDataLoader.addCustomStation("", id, addCallback);
        }

        @Override
        public void onError(Exception e) {
            // On failure it closes the loading dialog, shows the failure toast and dismisses the
            // options dialog if it is showing.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Added_fail"));
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    }

    /**
     * Second step of removing a featured station that had no cached MOOD entry: it removes the id
     * returned by createFeaturedStation.
     */
    class DeleteStationCallback extends ResultCallback {

        @Override
        public void onSuccess(Object data) {
            if (data == null) {
                this.onError(new Exception("error"));
                return;
            }
            HttpResponse response = (HttpResponse) data;
            if (response == null) {
                this.onError(new Exception("error"));
                return;
            }

            String id = response.body;
            if (id == null || id.length() == 0) return;
            // Uses the deleteCallback that playStation sets before any request is sent, so the
            // final result is handled by the base class callback.
            IHeartDataLoader.deleteStation("", id, deleteCallback);
        }

        @Override
        public void onError(Exception e) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            // Same failure handling as AddStationCallback, but with the delete-failure message.
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Delete_fail"));
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    }


}
