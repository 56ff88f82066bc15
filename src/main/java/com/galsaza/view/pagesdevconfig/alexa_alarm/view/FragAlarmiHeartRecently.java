/*
 * Shows the iHeartRadio recently played list for the selected device so that one entry can be
 * picked as the alarm source. initViews starts the load, and ListLoadCallback receives the list.
 * It fills blank names and descriptions from the loader's lookups and marks the row that matches
 * AlarmPresetInfo.currentSource. For data not served from cache, it also requests missing station
 * and artist info, whose callbacks patch rows by id and push the list back to the adapter. A row
 * click goes through the explicit-content check and the already-playing check, then backs up a
 * queue on the device; on success a handler message moves the selected mark. items,
 * matchedPosition and playingPosition are shared by all these paths.
 */
package com.galsaza.view.pagesdevconfig.alexa_alarm.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.iheartradio.api.IHeartDataLoader.ArtistNameCallbackBase;
import com.galsaza.action.iheartradio.api.IHeartDataLoader.ListCallback;
import com.galsaza.action.iheartradio.api.IHeartRadioUrls;
import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.newiheartradio.model.IHeartRadioItem2;
import com.zalsabex.SkinStrings;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.custom_view.EmptyRecyclerView;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.dlg.PlayQueueHelper;
import com.galsaza.view.pagesdevconfig.alexa_alarm.adapter.AlarmAdapter;
import com.galsaza.view.pagesdevconfig.alexa_alarm.model.AlarmPresetInfo;
import com.galsaza.view.pagesmsccontent.newiheartradio.NFragExplicitContent;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Iheart recently alarm option page.
 */
public class FragAlarmiHeartRecently extends FragAlexaAlarmBase {

    EmptyRecyclerView recyclerView;
    List<IHeartRadioItem2> items = new ArrayList<>();
    AlarmAdapter adapter;
    /**
     * Row that currently shows the selected icon, or -1 when none does; updatePlayingItem clears
     * this row before moving the mark.
     */
    private int playingPosition = -1;
    /**
     * Row that should carry the mark next: set by a click or by refreshPlayingState, and -1 when
     * nothing matches.
     */
    private int matchedPosition = -1;
    /**
     * Created once in initViews and reused for later loads of the list.
     */
    ListLoadCallback loadCallback = null;

    ArtistInfoCallback artistCallback = null;
    TrackDescCallback trackCallback = null;
    StationInfoCallback stationCallback = null;

    /**
     * Built with no arguments, so it uses the looper of the thread that constructs the fragment;
     * message what == 1 comes from a successful preset and moves the selected mark there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                updatePlayingItem();
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the page becomes visible, the mark is recomputed from
        // AlarmPresetInfo.currentSource, so a preset chosen elsewhere shows up; adapter stays null
        // if initViews returned early.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refreshPlayingState();
            if (this.adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so returning to this page neither inflates again nor
        // reloads the list; initListeners must follow initViews because it needs the adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_alarm_iheart_recently, null);
            initViews();
            initListeners();
            initData();
        }
        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        // Drops any queued mark update that has not run yet when the page pauses.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initViews() {
        recyclerView = rootView.findViewById(R.id.recycle_view);
        // With no selected device, this returns before the adapter is built, so initListeners does
        // nothing and no list is loaded.
        if (WAApplication.instance.selectedDevice == null) return;
        deviceUuid = WAApplication.instance.selectedDevice.uuid;
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter = new AlarmAdapter(this.getActivity());
        recyclerView.setAdapter(this.adapter);
        if (loadCallback == null) {
            loadCallback = new ListLoadCallback();
        }
        // The result arrives in ListLoadCallback.onLoaded, or onFailure shows a toast.
        IHeartDataLoader.loadRecentlyPlayed(deviceUuid, true, loadCallback);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initListeners() {
        if (this.adapter == null) return;
        this.adapter.setOnItemClickListener(new AlarmAdapter.AlarmItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Recorded before playing so that, after a successful preset, updatePlayingItem
                // marks this row; if playStation returns early, no message is sent and the mark
                // stays where it was.
                matchedPosition = position;
                IHeartRadioItem2 item = items.get(position);
                playStation(item);
            }
        });
    }

    /**
     * Moves the selected mark from playingPosition to matchedPosition and does nothing while
     * matchedPosition is negative. When no row was playing, it records the position and marks
     * the row without resetting a previous one.
     */
    private void updatePlayingItem() {
        if (matchedPosition < 0) return;
        if (playingPosition < 0) {
            playingPosition = matchedPosition;
            // current no radio is playing, no need to reset previous radio's state.
        } else {
            // reset previous radio's state.
            AlarmAdapter.AlarmViewHolder viewHolder = (AlarmAdapter.AlarmViewHolder) recyclerView
                    .findViewHolderForLayoutPosition(playingPosition);
            // An on-screen row is updated directly; an off-screen row is rebound through
            // notifyItemChanged so it reflects its selected flag.
            if (viewHolder != null) {
                viewHolder.selectedIcon.setVisibility(View.GONE);
            } else {
                adapter.notifyItemChanged(playingPosition);
            }
            items.get(playingPosition).selected = false;
            playingPosition = matchedPosition;
        }
        items.get(playingPosition).selected = true;
        AlarmAdapter.AlarmViewHolder playingViewHolder = (AlarmAdapter.AlarmViewHolder) recyclerView
                .findViewHolderForLayoutPosition(playingPosition);
        if (playingViewHolder != null) {
            playingViewHolder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            adapter.notifyItemChanged(playingPosition);
        }
    }

    /**
     * Gates the click on the user's customRadio setting and on whether the device already plays
     * this station, then builds a SourceItemBase for "LR" or "CR" types and hands it to
     * presetStation.
     */
    private void playStation(IHeartRadioItem2 station) {
        NIHeartRadioGetUserInfoItem user = IHeartRadioUserManager.getInstance().getUserInfo();
        if (user != null) {
            // Only when user info exists and customRadio equals "0" are types without "LIVE"
            // (checked case-insensitively) blocked with the explicit-content dialog; with no user
            // info, nothing is blocked.
            if(user.customRadio.equals("0")){
                if(!station.type.toUpperCase().contains("LIVE")){
                    showExplicitDialog(WAApplication.instance.getString(R.string.explicit_content_restricted),
                            WAApplication.instance.getString(R.string.explicit_content_restricted_detaile),
                            WAApplication.instance.getString(R.string.cancel),
                            WAApplication.instance.getString(R.string.settings_item_002));
                    return;
                }
            }
        }

        // if station is selected, no need to set play queue again.
        if (!station.type.contains("CT")) {
            // The id compared with the device is stationId for "LR" types and contentId for "CR"
            // types; an already-playing match returns without setting the queue again.
            String stationID = "";
            if (station.type.contains("LR")) {
                stationID = station.stationId;
            } else if (station.type.contains("CR")) {
                stationID = station.contentId;
            }
            boolean selected = isStationPlaying(stationID);
            if (selected) {
                return;
            }
        }
        // The two branches differ only in URL format, the id put into it and isRadio; types
        // containing neither "LR" nor "CR" reach no branch and preset nothing.
        if (station.type.contains("LR")) {
            SourceItemBase sourceItem = new SourceItemBase();
            sourceItem.Name = station.name;
            sourceItem.Source = "iHeartRadio";
            sourceItem.SearchUrl = String.format(IHeartRadioUrls.liveStationUrlFormat(), station.stationId);
            sourceItem.isRadio = false;
            sourceItem.Quality = "0";
            sourceItem.hasMedia = false;
            sourceItem.toneid = 6;
            presetStation(sourceItem);
        } else if (station.type.contains("CR")) {
            SourceItemBase sourceItem = new SourceItemBase();
            sourceItem.Name = station.name;
            sourceItem.Source = "iHeartRadio";
            sourceItem.SearchUrl = String.format(IHeartRadioUrls.customStationUrlFormat(), station.contentId);
            sourceItem.isRadio = true;
            sourceItem.Quality = "0";
            sourceItem.hasMedia = false;
            sourceItem.toneid = 6;
            presetStation(sourceItem);
        }
    }

    /**
     * Returns true only when the device's DLNA track source is iHeartRadio and its albumInfo is an
     * IHeartRadioAlbumInfo whose StationID equals stationID; no selected device gives false.
     */
    protected boolean isStationPlaying(String stationID) {
        boolean selected = false;
        DeviceItem deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem == null)
            return false;
        DeviceInfoExt deviceExt = deviceItem.devInfoExt;

        boolean source_iheart = org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isIHeartRadio(deviceExt.getDlnaTrackSource());
        if (source_iheart) {
            IHeartRadioAlbumInfo iHeartRadioAlbumInfo = null;
            if (deviceExt.albumInfo instanceof IHeartRadioAlbumInfo) {
                iHeartRadioAlbumInfo = (IHeartRadioAlbumInfo) deviceExt.albumInfo;
            }
            selected = iHeartRadioAlbumInfo != null && iHeartRadioAlbumInfo.StationID.equals(stationID);
        } else {
            selected = false;
        }
        return selected;
    }

    /**
     * Kept so that a new explicit-content dialog replaces one still on screen instead of stacking.
     */
    MessageDialog dialog = null;

    protected void showExplicitDialog(String title, String detail, String cancelString, String settingsString) {
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
            dialog = null;
        }

        dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(detail);
        dialog.setCancelText(cancelString);
        dialog.setOptionText(settingsString);
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);

        // Cancel just closes the dialog; confirm first opens NFragExplicitContent in R.id.vfrag
        // and then closes it.
        dialog.setButtonListener(new MessageDialog.DialogButtonListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                NFragExplicitContent content = new NFragExplicitContent();
                IHeartRadioBase.replaceFragment(getActivity(), R.id.vfrag, content, true);
                dialog.dismiss();
            }
        });
    }

    /**
     * Passes toneid as a string together with the source item; success stores the preset name in
     * AlarmPresetInfo.currentSource, which refreshPlayingState later matches against, and asks the
     * handler to move the mark.
     */
    private void presetStation(final SourceItemBase preset) {
        DlnaServiceProvider.backupQueueForDevice(WAApplication.instance.selectedDevice, "" + preset.toneid, preset, new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                AlarmPresetInfo.currentSource.Name = preset.Name;
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Success"));
                AppLogger.log("APP-UI", "preset iheart recently success.");
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Fail"));
                AppLogger.log("APP-UI", "preset iheart recently failure: " + error.getMessage());
            }
        });
    }

    /**
     * Fills blank fields synchronously from the loader's getters, before the first render: "LR"
     * rows get station name and description, "CR" rows with ARTIST or TRACK content get an artist
     * description, and "CT" rows get a track description. "MOOD" rows are left as they are. A
     * lookup result replaces a field only when it is non-empty.
     */
    private void fillMissingInfo() {
        if (items == null || items.size() == 0) return;
        for (int i = 0; i < items.size(); i++) {
            IHeartRadioItem2 iHeartRadioItem = items.get(i);
            if (iHeartRadioItem != null) {
                if (iHeartRadioItem.type.contains("LR")) {
                    if (StringUtils.isEmpty(iHeartRadioItem.name)) {
                        String name = IHeartDataLoader.getStationName(iHeartRadioItem.stationId);
                        if (name != null && name.length() > 0) {
                            iHeartRadioItem.name = name;
                        }
                    }
                    if (StringUtils.isEmpty(iHeartRadioItem.description)) {
                        String desc = IHeartDataLoader.getStationDescription(iHeartRadioItem.stationId);
                        if (desc != null && desc.length() > 0) {
                            iHeartRadioItem.description = desc;
                        }
                    }

                    items.set(i, iHeartRadioItem);
                } else if (iHeartRadioItem.type.contains("CR")) {
                    if (iHeartRadioItem.contentType.contains("MOOD")) {

                    } else if (iHeartRadioItem.contentType.contains("ARTIST") || iHeartRadioItem.contentType.contains("TRACK")) {
                        if (iHeartRadioItem.description == null || iHeartRadioItem.description.length() <= 0) {
                            String desc = IHeartDataLoader.getArtistDescription(iHeartRadioItem.contentId);
                            if (!StringUtils.isEmpty(desc)) {
                                iHeartRadioItem.description = desc;
                                items.set(i, iHeartRadioItem);
                            }
                        }
                    }
                } else if (iHeartRadioItem.type.contains("CT")) {
                    if(iHeartRadioItem.description == null || iHeartRadioItem.description.length() <= 0){
                        String desc = IHeartDataLoader.getTrackDescription(iHeartRadioItem.contentId);
                        if (!StringUtils.isEmpty(desc)) {
                            iHeartRadioItem.description = desc;
                            items.set(i, iHeartRadioItem);
                        }
                    }
                }
            }
        }

    }

    /**
     * Asynchronous follow-up for what fillMissingInfo could not fill: "LR" rows missing a name or
     * description, and "CR" ARTIST/TRACK rows missing a description, each trigger a request. One
     * shared callback per kind delivers the results by id to updateStationInfo or
     * updateArtistDescription.
     */
    private void fetchMissingInfo() {
        if (items == null || items.size() == 0) return;

        for (int i = 0; i < items.size(); i++) {
            IHeartRadioItem2 iHeartRadioItem = items.get(i);
            if (iHeartRadioItem != null) {
                if (iHeartRadioItem.type.contains("LR")) {
                    //radio
                    if (StringUtils.isEmpty(iHeartRadioItem.name) || StringUtils.isEmpty(iHeartRadioItem.description)) {
                        if(stationCallback==null){
                            stationCallback = new StationInfoCallback();
                        }
                        IHeartDataLoader.loadStationInfo(iHeartRadioItem.stationId,false, stationCallback);
                    }

                } else if (iHeartRadioItem.type.contains("CR")) {
                    //radio
                    if (iHeartRadioItem.contentType.contains("MOOD")) {

                    } else if (iHeartRadioItem.contentType.contains("ARTIST") || iHeartRadioItem.contentType.contains("TRACK")) {
                        if (StringUtils.isEmpty(iHeartRadioItem.description)) {
                            if(artistCallback==null){
                                artistCallback = new ArtistInfoCallback();
                            }

                            IHeartDataLoader.loadArtistDescription(iHeartRadioItem.contentId,false,artistCallback);
                        }
                    }
                }
            }
        }
    }


    /**
     * 更新列表中的歌手信息描述
     */
    private void updateArtistDescription(String id, String desc) {
        if (items == null || items.size() == 0) return;
        if (StringUtils.isEmpty(desc)) return;

        for (int i = 0; i < items.size(); i++) {
            IHeartRadioItem2 iHeartRadioItem = items.get(i);
            if (iHeartRadioItem.contentType.contains("ARTIST") || iHeartRadioItem.contentType.contains("TRACK")) {
                if (iHeartRadioItem.contentId.equals(id)) {
                    iHeartRadioItem.description = desc;
                    items.set(i, iHeartRadioItem);
                }
            }
        }
        refreshPlayingState();
        adapter.setItems(items);
    }

    /**
     * 更新列表中的电台信息描述
     */
    private void updateStationInfo(String id, Map<String, String> infos) {
        if (items == null || items.size() == 0) return;
        if (infos == null || infos.size() == 0) return;

        for (int i = 0; i < items.size(); i++) {
            IHeartRadioItem2 iHeartRadioItem = items.get(i);
            if (iHeartRadioItem.type.contains("LR")) {
                if (iHeartRadioItem.stationId.equals(id)) {
                    String name = infos.get("name");
                    String desc = infos.get("description");
                    iHeartRadioItem.name = name;
                    iHeartRadioItem.description = desc;
                    items.set(i, iHeartRadioItem);
                }
            }
        }
        refreshPlayingState();
        adapter.setItems(items);
    }

    /**
     * Same pattern as updateArtistDescription, but it matches "CT" rows by contentId.
     */
    private void updateTrackDescription(String id, String desc) {
        if (items == null || items.size() == 0) return;
        if (StringUtils.isEmpty(desc)) return;

        for (int i = 0; i < items.size(); i++) {
            IHeartRadioItem2 iHeartRadioItem = items.get(i);
            if (iHeartRadioItem.type.contains("CT")) {
                if (iHeartRadioItem.contentId.equals(id)) {
                    iHeartRadioItem.description = desc;
                    items.set(i, iHeartRadioItem);
                }
            }
        }
        refreshPlayingState();
        adapter.setItems(items);
    }

    /**
     * Recomputes the highlighted row from AlarmPresetInfo.currentSource.Name. Both positions reset to
     * -1 first, so when nothing matches, no position is set. Rows with an empty contentType are
     * skipped and keep their flag. The first row whose name occurs in the formatted queue name
     * wins, and the loop stops there. For example, a row named "Rock" before one named "Rock 101"
     * takes the match for a "Rock 101" queue.
     */
    private void refreshPlayingState(){
        matchedPosition = -1;
        playingPosition = -1;
        if (items != null && items.size() > 0) {
            int length = items.size();
            for (int i = 0; i < length; i++) {
                IHeartRadioItem2 item = items.get(i);
                if (StringUtils.isEmpty(item.contentType)) continue;
                item.selected = false;
                String playQueName = PlayQueueHelper.getPresetName(AlarmPresetInfo.currentSource.Name);
                if (playQueName.contains(item.name)) {
                    item.selected = true;
                    matchedPosition = i;
                    playingPosition = i;
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initData() {
    }

    /**
     * Receives the recently played list; when fromCache is false, it also starts fetchMissingInfo
     * so that lookups that came back blank are requested.
     */
    class ListLoadCallback implements ListCallback<IHeartRadioItem2> {

        @Override
        public void onLoaded(List<IHeartRadioItem2> data, boolean fromCache) {
            // An empty or null result clears the adapter and sets items to null;
            // refreshPlayingState runs on the previous list first.
            if (data == null || data.size() == 0) {
                refreshPlayingState();
                adapter.setItems(null);
                items = null;
                return;
            }
            // The loader's list object becomes items itself, so later fills and the id-based
            // updates change that same list.
            items = data;
            fillMissingInfo();
            refreshPlayingState();
            adapter.setItems(items);
            if (!fromCache) {
                //需要重新获取没load完的数据
                fetchMissingInfo();
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(Throwable tr) {
            // A load failure leaves the current items and adapter untouched and only logs and
            // shows a toast.
            AppLogger.log("APP-UI", "获取iheart最近播放失败 : " + tr.getMessage());
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("iheart_radio_loadfail"));
        }
    }

    /**
     * Routes a loaded artist description, keyed by the id it was requested for, into
     * updateArtistDescription; failures are ignored and the row keeps its blank description.
     */
    class ArtistInfoCallback implements ArtistNameCallbackBase<String> {

        @Override
        public void onSuccess(String s, String descr, boolean fromCache) {
            updateArtistDescription(s, descr);
        }

        @Override
        public void onFailure(Throwable tr, String s) {

        }
    }

    /**
     * Routes loaded station name and description into updateStationInfo; failures are ignored.
     */
    class StationInfoCallback implements ArtistNameCallbackBase<Map<String, String>> {

        @Override
        public void onSuccess(String s, Map<String, String> descrs, boolean fromCache) {
            updateStationInfo(s, descrs);
        }

        @Override
        public void onFailure(Throwable tr, String s) {

        }
    }

    /**
     * Routes a loaded track description into updateTrackDescription; failures are ignored.
     */
    class TrackDescCallback implements ArtistNameCallbackBase<String> {

        @Override
        public void onSuccess(String s, String descr, boolean fromCache) {
            updateTrackDescription(s, descr);
        }

        @Override
        public void onFailure(Throwable tr, String s) {

        }
    }
}
