/*
 * Shows the selected device's iHeartRadio favorites as a list and lets the user pick one as the
 * alarm source. initViews requests the favorites, and RadioListCallback handles the reply. It
 * drops items whose type is "CT", fills empty fields from cached data and marks the row matching
 * AlarmPresetInfo.currentSource.Name. It then hands the list to the adapter and, for network
 * replies only, asks for the details still missing; the detail callbacks patch items and hand the
 * list over again. A tap stores pendingIndex and presets the station on the device. On success the
 * new source name is recorded and a message makes uiHandler move the mark, using the
 * selectedIndex/pendingIndex pair that findCurrentPreset resets.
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

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.iheartradio.api.IHeartRadioUrls;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.newiheartradio.model.IHeartRadioLiveItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.custom_view.EmptyRecyclerView;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.dlg.PlayQueueHelper;
import com.galsaza.view.pagesdevconfig.alexa_alarm.adapter.AlexaAlarmAdapter;
import com.galsaza.view.pagesdevconfig.alexa_alarm.model.AlarmPresetInfo;
import com.galsaza.view.pagesmsccontent.newiheartradio.NFragExplicitContent;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragAlarmiHeartFavorites extends FragAlexaAlarmBase {
    AlexaAlarmAdapter adapter;
    EmptyRecyclerView recyclerView;

    /**
     * The list the adapter shows, replaced as a whole on each load and set to null when a load
     * returns nothing, so every reader checks for null first.
     */
    private List<IHeartRadioLiveItem> favorites = new ArrayList<>();
    /** 启动页面后，列表中选中的位置 */
    private int selectedIndex = -1;
    /** 点击操作后，待更新的位置 */
    private int pendingIndex = -1;
    /**
     * Message 1 is posted only after a preset succeeds, so the mark moves only once the device has
     * accepted the new station. The no-argument Handler binds to the looper of the thread that
     * builds the fragment, so updateSelection runs there and not on the callback's thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                updateSelection();
            }
        }
    };
    /**
     * Keeps only one explicit-content dialog; showExplicitDialog dismisses a showing one before
     * making a new one.
     */
    MessageDialog dialog = null;
    /**
     * The loader callbacks are created lazily on first need and reused for every later request of
     * the same kind.
     */
    RadioListCallback radioListCallback = null;
    ContentInfoCallback contentInfoCallback = null;
    ArtistInfoCallback artistInfoCallback = null;
    StationInfoCallback stationInfoCallback = null;

    /**
     * The parent calls this with true just before showing this tab. The selection is recomputed
     * because the current preset may have changed on the other tab. The adapter is still null if
     * the view has not been built yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            findCurrentPreset();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so a second onCreateView after a tab switch reuses it and
        // does not request the favorites again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_alarm_iheart_favorites, null);

            initViews();

            setListeners();

            initData();
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a queued selection update; the mark is recomputed by findCurrentPreset the next
        // time the tab becomes visible.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void initViews() {
        recyclerView = (EmptyRecyclerView)rootView.findViewById(R.id.recycle_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        adapter = new AlexaAlarmAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // With no selected device the empty list stays as it is and nothing is requested.
        // Otherwise up to 999 favorites from offset 0 are requested for the device's uuid.
        DeviceItem device = WAApplication.instance.selectedDevice;
        if (device == null) {
            return;
        }
        deviceUuid = device.uuid;

        if (radioListCallback == null) {
            radioListCallback = new RadioListCallback();
        }
        IHeartDataLoader.getFavoriteStations(deviceUuid, 999, 0, true, radioListCallback);
    }

    @Override
    public void setListeners() {
        adapter.setOnItemClickListener(new AlexaAlarmAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Recorded before the preset request so that updateSelection knows which row to
                // mark once the device confirms.
                pendingIndex = position;
                IHeartRadioLiveItem item = favorites.get(position);
                playStation(item);
            }
        });
    }

    /**
     * Refuses non-live stations while the user's customRadio flag is "0" and offers the
     * explicit-content settings instead. Otherwise it derives the id the device would report:
     * stationId for "LR", and artistId, trackId or moodId for "CR" chosen by seedType, compared
     * case-insensitively. For example, a "CR" item with seedType "track" is compared by trackId.
     * Types with neither marker compare an empty id and build no preset.
     */
    private void playStation(final IHeartRadioLiveItem station) {
        NIHeartRadioGetUserInfoItem currentUserInfo = IHeartRadioUserManager.getInstance().getUserInfo();
        if (currentUserInfo != null && currentUserInfo.customRadio.equals("0")
                && !station.type.toUpperCase().contains("LIVE")) {
            showExplicitDialog(WAApplication.instance.getString(R.string.explicit_content_restricted),
                    WAApplication.instance.getString(R.string.explicit_content_restricted_detaile),
                    WAApplication.instance.getString(R.string.cancel),
                    WAApplication.instance.getString(R.string.settings_item_002));
        } else {
            String stationId = "";
            if (station.type.contains("LR")) {
                stationId = station.stationId;
            } else if (station.type.contains("CR")) {
                if (station.seedType.toUpperCase().contains("ARTIST")) {
                    stationId = station.artistId;
                } else if (station.seedType.toUpperCase().contains("TRACK")) {
                    stationId = station.trackId;
                } else if (station.seedType.toUpperCase().contains("MOOD")) {
                    stationId = station.moodId;
                }
            }
            // Tapping the station that is already playing sends nothing to the device and leaves
            // the mark as it is.
            if (isCurrentStation(stationId)) {
                return;
            }

            // Live stations get the live URL with isRadio false. Custom stations get the custom
            // URL built from artistId whatever the seed type, with isRadio true. Both use toneid
            // 6, which presetStation sends as the key "6".
            if (station.type.contains("LR")) {
                SourceItemBase item = new SourceItemBase();
                item.Name = station.name;
                item.Source = "iHeartRadio";
                item.SearchUrl = String.format(IHeartRadioUrls.getLiveRadioUrl(), station.stationId);
                item.isRadio = false;
                item.Quality = "0";
                item.hasMedia = false;
                item.toneid = 6;
                presetStation(item);
            } else if (station.type.contains("CR")) {
                SourceItemBase item = new SourceItemBase();
                item.Name = station.name;
                item.Source = "iHeartRadio";
                item.SearchUrl = String.format(IHeartRadioUrls.getCustomRadioUrl(), station.artistId);
                item.isRadio = true;
                item.Quality = "0";
                item.hasMedia = false;
                item.toneid = 6;
                presetStation(item);
            }
        }
    }

    /**
     * Returns true only when the device's current DLNA track source is iHeartRadio and its album
     * info is an IHeartRadioAlbumInfo whose StationID equals the given id. No selected device
     * gives false.
     */
    protected boolean isCurrentStation(String stationId) {
        DeviceItem device = WAApplication.instance.selectedDevice;
        if (device == null) {
            return false;
        }
        DeviceInfoExt devInfoExt = device.devInfoExt;
        if (org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isIHeartRadio(devInfoExt.getDlnaTrackSource())) {
            IHeartRadioAlbumInfo info = null;
            if (devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo) {
                info = (IHeartRadioAlbumInfo)devInfoExt.albumInfo;
            }
            return info != null && info.StationID.equals(stationId);
        }
        return false;
    }

    private void presetStation(final SourceItemBase item) {
        // The device's queue is backed up under the key toneid. On success the name goes into the
        // shared AlarmPresetInfo.currentSource, which findCurrentPreset matches against later. On
        // failure only a toast appears, and the mark and pendingIndex are left unchanged.
        DlnaServiceProvider.backupQueueForDevice(WAApplication.instance.selectedDevice, "" + item.toneid, item, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                AlarmPresetInfo.currentSource.Name = item.Name;

                Message msg = Message.obtain();
                msg.what = 1;
                uiHandler.sendMessage(msg);

                AppLogger.log("PLAYER-UI", "preset iheart favorites success.");
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Success"));
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("Fail"));
                AppLogger.log("PLAYER-UI", "preset iheart favorites failure: " + error.getMessage());
            }
        });
    }

    protected void showExplicitDialog(String title, String msg, String cancelTxt, String confirmTxt) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        // The dialog is shown before its texts and listener are set. Touching outside it is
        // disabled, so the user must pick one of the two buttons.
        dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        dialog.show();

        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelText(cancelTxt);
        dialog.setOptionText(confirmTxt);
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setButtonListener(new MessageDialog.DialogButtonListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                // Confirming opens the explicit-content settings page in the R.id.vfrag container.
                NFragExplicitContent frag = new NFragExplicitContent();
                IHeartRadioBase.replaceFragment(getActivity(), R.id.vfrag, frag, true);
                dialog.dismiss();
            }
        });
    }

    /**
     * Moves the mark from selectedIndex to pendingIndex. When nothing was selected yet, only the
     * new row is marked.
     */
    private void updateSelection() {
        // -1 means no tap is waiting or findCurrentPreset has since reset the pair.
        if (pendingIndex < 0) return;

        if (selectedIndex < 0) {
            selectedIndex = pendingIndex;
            favorites.get(selectedIndex).selected = true;
            adapter.notifyItemChanged(selectedIndex);
        } else {
            // A row on screen has its mark changed directly on the holder. A row off screen has no
            // holder, so notifyItemChanged lets the adapter rebind it later. For example, with
            // selectedIndex 2 and pendingIndex 5, row 2 loses the mark and row 5 gains it.
            AlexaAlarmAdapter.ItemViewHolder holder = (AlexaAlarmAdapter.ItemViewHolder)recyclerView.findViewHolderForLayoutPosition(selectedIndex);
            if (holder != null) {
                holder.selectedMark.setVisibility(View.GONE);
            } else {
                adapter.notifyItemChanged(selectedIndex);
            }
            IHeartRadioLiveItem item = favorites.get(selectedIndex);
            item.selected = false;

            selectedIndex = pendingIndex;
            item = favorites.get(selectedIndex);
            item.selected = true;

            holder = (AlexaAlarmAdapter.ItemViewHolder)recyclerView.findViewHolderForLayoutPosition(selectedIndex);
            if (holder != null) {
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyItemChanged(selectedIndex);
            }
        }
    }

    /**
     * Forwards a content description to applyContentDescription through its own favorites
     * reference; a failure is ignored.
     */
    class ContentInfoCallback implements IHeartDataLoader.ArtistNameCallbackBase<String> {
        FragAlarmiHeartFavorites favorites;

        @Override
        public void onSuccess(String reference, String info, boolean fromCache) {
            favorites.applyContentDescription(reference, info);
        }

        @Override
        public void onFailure(Throwable error, String reference) {
        }
    }

    /**
     * The reference is the artistId requested in fetchMissingDetails. A failure leaves the item
     * without a description.
     */
    class ArtistInfoCallback implements IHeartDataLoader.ArtistNameCallbackBase<String> {

        @Override
        public void onSuccess(String reference, String info, boolean fromCache) {
            applyArtistDescription(reference, info);
        }

        @Override
        public void onFailure(Throwable error, String reference) {
        }
    }

    /**
     * The map carries the "name" and "description" that applyStationInfo copies into the matching
     * live item.
     */
    class StationInfoCallback implements IHeartDataLoader.ArtistNameCallbackBase<Map<String, String>> {

        @Override
        public void onSuccess(String reference, Map<String, String> info, boolean fromCache) {
            applyStationInfo(reference, info);
        }

        @Override
        public void onFailure(Throwable error, String reference) {
        }
    }

    /**
     * Receives the favorites list, and for network replies the fromCache flag is false.
     */
    class RadioListCallback implements IHeartDataLoader.ListCallback<IHeartRadioLiveItem> {

        @Override
        public void onSuccess(List<IHeartRadioLiveItem> source, boolean fromCache) {
            List<IHeartRadioLiveItem> items = new ArrayList<>();

            // Hidden first, so the loading dialog also closes on an empty reply.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (source != null && source.size() != 0) {
                for (int i = 0; i < source.size(); i++) {
                    IHeartRadioLiveItem item = source.get(i);
                    // Keeps every item whose type is not exactly "CT".
                    if (!item.type.equals("CT")) {
                        items.add(item);
                    }
                }
                // The order matters here: cached names must be filled before findCurrentPreset
                // matches by name, and the adapter gets the list only after the mark is set.
                favorites = items;
                fillMissingDescriptions();
                findCurrentPreset();
                adapter.setItems(favorites);
                // Details are requested only for network replies, so a cached reply triggers no
                // requests of its own.
                if (!fromCache) fetchMissingDetails();
                adapter.notifyDataSetChanged();
            } else {
                // On a null or empty reply the adapter is cleared and favorites becomes null;
                // findCurrentPreset runs first and only resets both indexes.
                findCurrentPreset();
                adapter.setItems(null);
                favorites = null;
            }
        }

        @Override
        public void onFailure(Throwable e) {
            // On failure the previous list stays on screen.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("iheart_radio_loadfail"));
        }
    }

    /**
     * Requests station info for live items that lack a name or a description. Requests artist
     * info, always keyed by artistId, for custom ARTIST or TRACK items that lack a description.
     * MOOD seeds are skipped. These seedType checks are case-sensitive, unlike those in
     * playStation. Replies arrive one by one through the shared callbacks.
     */
    private void fetchMissingDetails() {
        if (favorites == null || favorites.size() == 0) {
            return;
        }
        for (int i = 0; i < favorites.size(); i++) {
            IHeartRadioLiveItem item = favorites.get(i);
            if (item != null) {
                if (item.type.contains("LR")) {
                    if (StringUtils.isEmpty(item.name) ||
                            StringUtils.isEmpty(item.description)) {
                        if (stationInfoCallback == null) {
                            stationInfoCallback = new StationInfoCallback();
                        }
                        IHeartDataLoader.getLiveStationInfo(item.stationId, false, stationInfoCallback);
                    }
                } else if (item.type.contains("CR")) {
                    if (!item.seedType.contains("MOOD")) {
                        if ((item.seedType.contains("ARTIST") ||
                                item.seedType.contains("TRACK"))) {
                            if (StringUtils.isEmpty(item.description)) {
                                if (artistInfoCallback == null) {
                                    artistInfoCallback = new ArtistInfoCallback();
                                }
                                IHeartDataLoader.getArtistInfo(item.artistId, false, artistInfoCallback);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the description on each "CT" item with this contentId. It then re-runs
     * findCurrentPreset and gives the list to the adapter again. An empty description changes
     * nothing.
     */
    private void applyContentDescription(String contentId, String desc) {
        if (favorites == null || favorites.size() == 0 || StringUtils.isEmpty(desc)) {
            return;
        }
        for (int i = 0; i < favorites.size(); i++) {
            IHeartRadioLiveItem item = favorites.get(i);
            if (item.type.contains("CT")) {
                if (item.contentId.equals(contentId)) {
                    item.description = desc;
                    favorites.set(i, item);
                }
            }
        }

        findCurrentPreset();
        adapter.setItems(favorites);
    }

    /**
     * Every ARTIST or TRACK item with this artistId gets the description, so several favorites by
     * the same artist are filled from one reply.
     */
    private void applyArtistDescription(String artistId, String desc) {
        if (favorites == null || favorites.size() == 0 || StringUtils.isEmpty(desc)) {
            return;
        }
        for (int i = 0; i < favorites.size(); i++) {
            IHeartRadioLiveItem item = favorites.get(i);
            if (item.seedType.contains("ARTIST") || item.seedType.contains("TRACK")) {
                if (item.artistId.equals(artistId)) {
                    item.description = desc;
                    favorites.set(i, item);
                }
            }
        }

        findCurrentPreset();
        adapter.setItems(favorites);
    }

    /**
     * Name and description are overwritten from the map even when a key is missing. The preset
     * match is redone because a newly filled name may now match the current source.
     */
    private void applyStationInfo(String stationId, Map<String, String> info) {
        if (favorites == null || favorites.size() == 0 || info == null || info.size() == 0) {
            return;
        }
        for (int i = 0; i < favorites.size(); i++) {
            IHeartRadioLiveItem item = favorites.get(i);
            if (item.type.contains("LR")) {
                if (item.stationId.equals(stationId)) {
                    String name = info.get("name");
                    String desc = info.get("description");
                    item.name = name;
                    item.description = desc;
                    favorites.set(i, item);
                }
            }
        }

        findCurrentPreset();
        adapter.setItems(favorites);
    }

    /**
     * Reads only local caches and sends no requests. A field is filled only while it is empty and
     * the cached value is non-empty, so names and descriptions that came with the list are kept.
     */
    private void fillMissingDescriptions() {
        if (favorites == null || favorites.size() == 0) {
            return;
        }
        for (int i = 0; i < favorites.size(); i++) {
            IHeartRadioLiveItem item = favorites.get(i);
            if (item != null) {
                if (item.type.contains("LR")) {
                    if (StringUtils.isEmpty(item.name)) {
                        String stationName = IHeartDataLoader.getCachedStationName(item.stationId);
                        if (stationName != null && stationName.length() > 0) {
                            item.name = stationName;
                        }
                    }
                    if (StringUtils.isEmpty(item.description)) {
                        String desc = IHeartDataLoader.getCachedStationDescription(item.stationId);
                        if (desc != null && desc.length() > 0) {
                            item.description = desc;
                        }
                    }
                    favorites.set(i, item);
                } else if (item.type.contains("CR")) {
                    if (!item.seedType.contains("MOOD")) {
                        if ((item.seedType.contains("ARTIST") || item.seedType.contains("TRACK"))) {
                            if (item.description == null || item.description.length() <= 0) {
                                String artistDesc = IHeartDataLoader.getCachedArtistDescription(item.artistId);
                                if (!StringUtils.isEmpty(artistDesc)) {
                                    item.description = artistDesc;
                                    favorites.set(i, item);
                                }
                            }
                        }
                    }
                } else if (item.type.contains("CT")) {
                    if (item.description == null || item.description.length() <= 0) {
                        String desc = IHeartDataLoader.getCachedContentDescription(item.contentId);
                        if (!StringUtils.isEmpty(desc)) {
                            item.description = desc;
                            favorites.set(i, item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both indexes are reset, then the first named item whose name appears inside the preset name
     * of the current source becomes the selection. For example, a preset name "Z100 New York"
     * selects an item named "Z100". Unnamed items keep their flag, and items after the match are
     * not visited.
     */
    private void findCurrentPreset() {
        selectedIndex = pendingIndex = -1;
        if (favorites == null || favorites.size() <= 0)
            return;
        int len = favorites.size();
        for (int i = 0; i < len; i++) {
            IHeartRadioLiveItem item = favorites.get(i);
            if (!StringUtils.isEmpty(item.name)) {
                item.selected = false;
                String currentChannel = AlarmPresetInfo.currentSource.Name;
                // 只要当前频道名称包含列表项的频道名称，即认为匹配
                if (PlayQueueHelper.getPresetName(currentChannel).contains(item.name)) {
                    item.selected = true;
                    pendingIndex = i;
                    selectedIndex = i;
                    break;
                }
            }
        }
    }
}
