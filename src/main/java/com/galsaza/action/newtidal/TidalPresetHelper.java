/*
 * Saves a browsed music list as a speaker preset. It converts the list to play data, lets the user
 * pick a slot in a PlayQueueHelper popup, and writes the list to that slot through the device's
 * DLNA service. Three static fields carry the state between calls: mainHandler runs UI work and
 * timed loading-dialog dismissals on the main thread, presetDialog is the popup, and pendingPreset
 * is the item being saved. Calls run in the order saveMusicListAsPreset, showPresetDialog,
 * showPresetSelection. Picking a slot fires onPresetsChanged, which updates the slot in place,
 * calls pushToQueue and restores the slot on failure.
 */
package com.galsaza.action.newtidal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.zentalia.lpmdpkit.PresetDataBuilder;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPPlayItem;
import com.zentalia.lpmdpkit.bean.LPPlayMediaData;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zalsabex.SkinStrings;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.PresetAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PresetModeItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.view.dlg.PlayQueueHelper;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.model.PlayListInfo;
import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;

/**
 * All state lives in static fields, so a second save started before the first finishes replaces
 * pendingPreset and presetDialog. Listeners from the earlier dialog then read the new pending
 * item.
 */
public class TidalPresetHelper {

    /**
     * Bound to the main looper, so posted Runnables run on the UI thread.
     * removeCallbacksAndMessages(null) on it cancels every pending timed dismissal at once,
     * including ones scheduled by other methods.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static PlayQueueHelper presetDialog = null;
    private static PresetModeItem pendingPreset = null;

    /**
     * Returns quietly when the fragment, the list or its header is null, or when the built play
     * data is empty.
     */
    public static void saveMusicListAsPreset(Fragment fragment, LPPlayMusicList musicList) {
        LogHelper.AppLogger.log("MUZO-UI", "musicList = " + GsonUtils.toJson3(musicList));
        if (fragment == null || musicList == null || musicList.getHeader() == null) {
            return;
        }

        // Changes the caller's header object in place by appending the local formatted time to its
        // title. That new title then becomes the popup title, the preset title and the queue name.
        musicList.getHeader().setHeadTitle(musicList.getHeader().getHeadTitle() + PresetModeItem.getLocalFormatTime());
        String buildDataJson = PresetDataBuilder.getInstance().buildSingleSource(musicList);
        // The builder's JSON is parsed back only to take its first play-data entry, which is the
        // payload sent to the speaker unless the source is radio.
        LPPlayMediaData lpPlayMediaData = GsonUtils.fromJson(buildDataJson, LPPlayMediaData.class);
        if (lpPlayMediaData == null || lpPlayMediaData.getPlayData() == null || lpPlayMediaData.getPlayData().isEmpty()) {
            return;
        }

        PresetModeItem item = new PresetModeItem();
        item.activity = fragment.getActivity();
        item.parent = fragment.getView();
        // Search id and paging are all zero and albumlist is null, so PlayListInfo later receives
        // page 0 of 0.
        item.search_id = 0;
        item.searchUrl = musicList.getHeader().getSearchUrl();
        item.title = musicList.getHeader().getHeadTitle();
        item.search_page = 0;
        item.page_count = 0;
        item.strImgUrl = musicList.getHeader().getImageUrl();
        item.albumlist = null;
        item.queueName = musicList.getHeader().getHeadTitle();

        String playItemList = lpPlayMediaData.getPlayData().get(0);
        if (musicList.getAccount() != null) {
            item.sourceType = musicList.getAccount().getSource();
            item.loginUserName = musicList.getAccount().getUserName();
            // Matching is case-insensitive; only this radio source string sets isRadio and
            // switches the payload to playlist XML.
            item.isRadio = "Zentalia Radio".equalsIgnoreCase(musicList.getAccount().getSource());
            if ("Zentalia Radio".equalsIgnoreCase(musicList.getAccount().getSource())) {
                // Radio presets are stored as a single-track playlist built from the first item
                SourceItemBase sourceItemBase = new SourceItemBase();
                sourceItemBase.Name = musicList.getHeader().getHeadTitle();
                sourceItemBase.Source = musicList.getAccount().getSource();

                List<AlbumInfo> infoList = new ArrayList<>();
                AlbumInfo albumInfo = new AlbumInfo();
                albumInfo.sourceType = musicList.getAccount().getSource();

                // With a null or empty list, or a null first item, the playlist still holds one
                // AlbumInfo with only sourceType set, and SearchUrl is left unset.
                if (musicList.getList() != null && !musicList.getList().isEmpty()) {
                    if (musicList.getList().get(0) != null) {
                        LPPlayItem lpPlayItem = musicList.getList().get(0);

                        albumInfo.playUri = lpPlayItem.getTrackUrl();
                        sourceItemBase.SearchUrl = lpPlayItem.getTrackUrl();
                        // A non-numeric track id is logged and leaves song_id at its default, so
                        // the save goes on.
                        try {
                            albumInfo.song_id = Long.parseLong(lpPlayItem.getTrackId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        albumInfo.title = lpPlayItem.getTrackName();
                        albumInfo.albumArtURI = lpPlayItem.getTrackImage();
                    }
                }

                infoList.add(albumInfo);

                // The radio XML replaces the builder's first play-data entry as the payload sent
                // to the speaker.
                playItemList = PlayListXmlBuilder.toPlaylistXml(sourceItemBase, infoList);
            }
        }

        showPresetDialog(fragment, item, playItemList);
    }

    /**
     * Stores presetItem in pendingPreset before the null check, so a null argument also clears any
     * earlier pending item. The dialog and its slot listener are built first, and
     * showPresetSelection then loads the presets and shows it.
     */
    private static void showPresetDialog(Fragment fragment, PresetModeItem presetItem, String playItemList) {
        pendingPreset = presetItem;
        if (pendingPreset == null) {
            return;
        }

        presetDialog = new PlayQueueHelper(pendingPreset.activity);
        presetDialog.setTitle(pendingPreset.title);
        presetDialog.setOnPresetsChangedListener(new PresetAdapter.OnPresetsChangedListener() {
            @Override
            public void onPresetsChanged(int position, final List<KeyMappingItem> mPresets) {
                final String oldName;
                final String oldImage;
                boolean contains = false;
                // Checks every slot; contains becomes true when any slot already holds the queue
                // name.
                for (int i = 0; i < mPresets.size(); i++) {
                    if (pendingPreset.queueName.equals(mPresets.get(i).name)) {
                        contains = true;
                        break;
                    }
                }

                // The same name may only be stored again on the slot that already holds it
                if (contains && !pendingPreset.queueName.equals(mPresets.get(position).name)) {
                    WAApplication.instance.showToast(pendingPreset.activity, true, SkinStrings.getString("mymusic_Songs_already_exists"));
                    return;
                }

                final PlayListInfo regPlayItem = new PlayListInfo(pendingPreset.queueName, pendingPreset.sourceType, pendingPreset.searchUrl);
                regPlayItem.loginUsername = pendingPreset.loginUserName;
                regPlayItem.setPages(pendingPreset.search_page, pendingPreset.page_count);

                // The old name and image are kept so they can restore the slot on failure and be
                // passed to refreshOldPreset on success.
                String oldTitle = mPresets.get(position).name;
                String url = mPresets.get(position).picUrl;

                oldName = oldTitle;
                oldImage = url;

                // When SourceTypeUtils.isSpotify matches the slot's old source, an empty replaced
                // name is sent; otherwise the old title is sent.
                if (org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isSpotify(mPresets.get(position).source)) {
                    regPlayItem.setReplacedName("");
                } else {
                    regPlayItem.setReplacedName(oldTitle);
                }

                final String oldSource = mPresets.get(position).source;
                final boolean oldRadio = mPresets.get(position).isRadio;
                // The slot is overwritten in the shared list before the device call, so
                // presetQueueWithContext already sees the new values; onFailure restores all four
                // fields.
                mPresets.get(position).name = pendingPreset.queueName;
                mPresets.get(position).source = pendingPreset.sourceType;
                mPresets.get(position).picUrl = pendingPreset.strImgUrl;
                mPresets.get(position).isRadio = pendingPreset.isRadio;

                // The loading dialog hides itself after 5 seconds unless a pushToQueue result
                // cancels the timer first.
                showTimedLoading(pendingPreset.activity);

                // The index sent is the list position plus one; for example, position 0 is sent as
                // 1.
                pushToQueue(regPlayItem, playItemList, mPresets, position + 1, new ServiceCallback() {
                    @Override
                    public void onSuccess(Map map) {
                        WAApplication.instance.toggleLoadingDialog(pendingPreset.activity, false, null);

                        WAApplication.instance.showToast(pendingPreset.activity, true, SkinStrings.getString("preset_Preset_OK"));
                        // refreshOldPreset receives the previous name and image, and updatePreset
                        // receives the slot as it now stands.
                        presetDialog.refreshOldPreset(oldName, oldImage);
                        presetDialog.updatePreset(mPresets.get(position));
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        WAApplication.instance.toggleLoadingDialog(pendingPreset.activity, false, null);

                        WAApplication.instance.showToast(pendingPreset.activity, true, SkinStrings.getString("preset_Fail"));
                        mPresets.get(position).name = oldName;
                        mPresets.get(position).picUrl = oldImage;
                        mPresets.get(position).source = oldSource;
                        mPresets.get(position).isRadio = oldRadio;
                        presetDialog.resetPreset(mPresets.get(position), position);
                    }
                });
            }
        });

        showPresetSelection(fragment);
    }

    private static void showTimedLoading(final Activity activity) {
        WAApplication.instance.toggleLoadingDialog(activity, true, SkinStrings.getString("content_Please_wait"));
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(activity, false, null);
            }
        }, 5000);
    }

    /**
     * Uses the current device service first and falls back to the current service. With neither,
     * onFailure runs synchronously on the caller's thread. Device results first cancel all pending
     * main-handler work, including the timed loading dismissal, and are then reposted to the main
     * thread.
     */
    private static void pushToQueue(PlayListInfo regPlayItem, String playItems, List<KeyMappingItem> presetList, int position, final ServiceCallback callback) {
        DlnaServiceProvider service = WAApplication.instance.getCurrentDeviceService();
        if (service == null) {
            service = WAApplication.instance.getCurrentService();
        }
        if (service == null) {
            callback.onFailure(new Exception("no speaker service"));
            return;
        }
        service.presetQueueWithContext(regPlayItem, playItems, presetList, position, new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(map);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            throwable.printStackTrace();
                            callback.onFailure(throwable);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a loading dialog with a 10-second fallback dismissal, then requests the speaker's
     * preset list asynchronously. The dismiss listener at the end is attached right away, before
     * the list arrives.
     */
    private static void showPresetSelection(final Fragment fragment) {
        WAApplication.instance.toggleLoadingDialog(pendingPreset.activity, true, SkinStrings.getString("content_Please_wait"));

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(pendingPreset.activity, false, null);
            }
        }, 10000);

        PlaybackService.getPresetList(new PlaybackService.PresetListCallback() {
            @Override
            public void onSuccess(final List<KeyMappingItem> list) {
                // Only the dialog is hidden here; the queued 10-second dismissal stays pending.
                WAApplication.instance.toggleLoadingDialog(pendingPreset.activity, false, null);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The popup appears only if it is not already showing and
                        // pendingPreset.parent is non-null; otherwise the fetched list is dropped.
                        if (presetDialog != null && !presetDialog.isShowing()) {
                            if (pendingPreset.parent == null) {
                                return;
                            }
                            // The source fragment is hidden just before the popup appears; the
                            // dismiss listener below clears the current fragment when the popup
                            // closes.
                            FragmentSwitcher.hideFragment(fragment.getActivity(), fragment);
                            presetDialog.setPresets(list);
                            // 17 = Gravity.CENTER
                            presetDialog.showAtLocation(pendingPreset.parent, 17, 0, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                // On failure the dialog is hidden through the fragment's activity, all pending
                // main-handler work including the 10-second timer is cancelled, and no popup is
                // shown.
                WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                mainHandler.removeCallbacksAndMessages(null);
            }
        });
        presetDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                FragmentSwitcher.clearCurrentFragment(fragment.getActivity());
            }
        });
    }

}
