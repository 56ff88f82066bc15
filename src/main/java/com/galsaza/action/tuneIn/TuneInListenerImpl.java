/*
 * Carries out the requests the TuneIn screens make of the host app: playing a station on the
 * selected device, login, logout and account prompts, token sync from the device, play or pause,
 * and saving a station as a preset or alarm. Most entry points store the calling activity in a
 * shared field that showLoading reads later. Saving a preset runs showPresetDialog, which wires
 * the dialog's change listener, then loadQueueAndShow fetches the presets and shows the dialog.
 * Picking a slot renames the queue, updates the slot at once and calls queueItems. One main-thread
 * Handler carries both the loading timeouts and the service results.
 */
package com.galsaza.action.tuneIn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.zentalia.tuneIn.bean.callback.RefreshTokenCallBack;
import com.zentalia.tuneIn.bean.upload.TuneInAlarmUpload;
import com.zentalia.tuneIn.bean.upload.TuneInPresetUpload;
import com.zentalia.tuneIn.utils.TuneInTextUtil;
import com.zentalia.tuneIn.view.listener.TokenCallback;
import com.zentalia.tuneIn.view.listener.TuneInListener;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.prime.DialogHelper;
import com.galsaza.action.tuneIn.bean.DeviceTokenInfo;
import com.galsaza.adapter.PresetAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dlg.PlayQueueHelper;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.radiotune.FragCustomRadioTuneIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class TuneInListenerImpl implements TuneInListener {
    /**
     * Last activity passed to any entry point; showLoading uses it, so before any other call it
     * hands null to TuneInHelper.showLoading.
     */
    FragmentActivity activity;
    private final String tag = "TunInListenerImpl";
    /**
     * The preset being saved; set by showPresetDialog and read by the slot listener,
     * updateQueueName and loadQueueAndShow, so it must be set before those run.
     */
    private PresetModeItem presetItem;
    /**
     * When false, the next showAccountChanged call shows no prompt and sets it back to true, so
     * dismissAccountChanged skips exactly one prompt.
     */
    private boolean showAccountChangedTip = true;
    /**
     * Same one-shot rule for showAccountLogout; confirming logout here clears it so the user's own
     * logout raises no "has logout" prompt.
     */
    private boolean showLogoutTip = true;
    /**
     * Created in showPresetDialog and used by loadQueueAndShow and by the slot callbacks to redraw
     * changed slots.
     */
    private PlayQueueHelper queueDialog;
    /**
     * Bound to the main looper; removeCallbacksAndMessages(null) on it clears both pending loading
     * timeouts and queued result posts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public TuneInListenerImpl() {
        presetItem = null;
    }

    @Override
    public void playRadio(FragmentActivity activity, String playUrl, String playName, String thumbUrl) {
        this.activity = activity;
        // A missing name becomes "TuneIn Radio" plus a random hex suffix from 1 to 65535; e.g. a
        // random value of 0.5 gives 32768, shown as "8000".
        if (TextUtils.isEmpty(playName)) {
            playName = ("TuneIn Radio" + Integer.toHexString((int) (Math.random() * 65535 + 1)));
        }
        LogHelper.AppLogger.info(tag, "准备播放 playUrl=" + playUrl + "  playname=" + playName);
        SourceItemBase item = new SourceItemBase();
        item.Name = playName;
        item.Source = "newTuneIn";
        item.SearchUrl = playUrl;
        DeviceItem mSelectedTrans = WAApplication.instance.currentDevice;
        // isLogin is 1 only when a refresh-token record stored for the selected device's uuid
        // holds a non-empty access token; with no device it is 0.
        if (mSelectedTrans != null) {
            RefreshTokenCallBack callBack = TuneInTextUtil.getRefreshToken(activity, mSelectedTrans.devStatus.uuid);
            if (callBack != null && callBack.getAuth() != null && !TextUtils.isEmpty(callBack.getAuth().getAccess_token())) {
                item.isLogin = 1;
            } else {
                item.isLogin = 0;
            }
        } else {
            item.isLogin = 0;
        }
        item.userID = "";
        item.sourceVersion = "1.0";
        // After sending the source, a 5000 ms countdown dialog runs and the play controls panel is
        // made visible.
        PlaybackService.playSource(item);
        WAApplication.instance.showCountdownDialog(activity, 5000L, null);
        FragMenuContentCT.setPlayControlUserVisible(activity, true);
        FragMenuContentCT.switchPanel(activity, true);
    }

    @Override
    public void logout(final FragmentActivity activity, int mPos) {
        this.activity = activity;
        DialogHelper.showDialog(activity, SkinStrings.getString("newtuneIn_logout"), SkinStrings.getString("newtuneIn_Would_you_like_to_log_out_"), SkinStrings.getString("newtuneIn_Cancel"), SkinStrings.getString("newtuneIn_logout"), new DialogHelper.DialogCallback() {
            @Override
            public void onClose() {
            }

            @Override
            public void onConfirm() {
                showLogoutTip = false;
                TuneInHelper.logout(activity, true, null);
            }
        });
    }

    @Override
    public void login(final FragmentActivity activity, int mPos) {
        this.activity = activity;
        // Uses the selected device's uuid, so a device must be selected when this is called.
        TuneInHelper.openLogin(activity, true, WAApplication.instance.currentDevice.devStatus.uuid, "login");
    }

    @Override
    public void exitPage(FragmentActivity activity) {
        this.activity = activity;
        // Inside the music pages activity this returns to its browse view; any other host activity
        // is closed.
        if (activity instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) activity).showBrowse(true);
        } else {
            activity.finish();
        }
    }

    @Override
    public void syncTokenFromDevice(final FragmentActivity activity, final TokenCallback callback) {
        this.activity = activity;
        // The device is captured now, so the token is saved for the device that was asked even if
        // the selection changes before the reply.
        final DeviceItem currentItem = WAApplication.instance.currentDevice;
        TuneInTokenRequest.getTokenFromDevice(currentItem, new ResultCallback() {
            @Override
            public void onSuccess(Object mitem) {
                // A null result is treated as a failure, the same as onFailure.
                if (mitem != null) {
                    HttpResponse response = (HttpResponse) mitem;
                    LogHelper.AppLogger.debug("LOGIN_TAG", "getTokenFromDevice received");
                    LogHelper.AppLogger.debug("LOGIN_TAG", "getTokenFromDevice code=" + response.code);
                    // The response body is parsed as DeviceTokenInfo and stored for the captured
                    // device before the caller hears of success.
                    DeviceTokenInfo tokenInfo = GsonUtil.fromJson(response.body, DeviceTokenInfo.class);
                    TuneInHelper.saveDeviceToken(activity, currentItem, tokenInfo);
                    if (callback != null) callback.onSuccess();
                } else {
                    LogHelper.AppLogger.debug("LOGIN_TAG", "getTokenFromDevice获取token失败");
                    if (callback != null) callback.onFailure();
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogHelper.AppLogger.debug("LOGIN_TAG", "getTokenFromDevice获取token失败 e=" + e);
                if (callback != null) callback.onFailure();
            }
        });
    }

    @Override
    public void sendPageMessage(FragmentActivity activity, int state) {
        this.activity = activity;
        // State goes in arg1 and the activity in obj; when the pages activity has no handler the
        // message is dropped.
        if (MusicContentPagersActivity.sHandler != null) {
            Message message = new Message();
            message.arg1 = state;
            message.obj = activity;
            MusicContentPagersActivity.sHandler.sendMessage(message);
        }
    }

    @Override
    public void showLoading(boolean isShowing) {
        TuneInHelper.showLoading(activity, isShowing);
    }

    @Override
    public void showAccountChanged(final FragmentActivity activity) {
        this.activity = activity;
        // If the tip was dismissed, this call shows nothing and re-arms the flag for the next
        // change.
        if (showAccountChangedTip) {
            DialogHelper.showDialog(activity, null, SkinStrings.getString("newtuneIn_TuneIn_account_has_been_changed"), null, SkinStrings.getString("newtuneIn_OK"), new DialogHelper.DialogCallback() {
                @Override
                public void onClose() {
                    // Closing the prompt reopens login for the selected device with the "other"
                    // mode; with no device selected nothing happens.
                    if (WAApplication.instance.currentDevice != null) {
                        String uuid = WAApplication.instance.currentDevice.devStatus.uuid;
                        TuneInHelper.openLogin(activity, false, uuid, "other");
                    }
                }

                @Override
                public void onConfirm() {}
            });
        } else {
            showAccountChangedTip = true;
        }
    }

    @Override
    public void showAccountLogout(final FragmentActivity activity) {
        Log.d("TuneINlogout", "isShowLogoutAccount=" + showLogoutTip);
        this.activity = activity;
        // Same one-shot logic as showAccountChanged, using showLogoutTip.
        if (showLogoutTip) {
            DialogHelper.showDialog(activity, null, SkinStrings.getString("newtuneIn_TuneIn_account_has_logout"), null, SkinStrings.getString("newtuneIn_OK"), new DialogHelper.DialogCallback() {
                @Override
                public void onClose() {
                    if (WAApplication.instance.currentDevice != null) {
                        String uuid = WAApplication.instance.currentDevice.devStatus.uuid;
                        TuneInHelper.openLogin(activity, false, uuid, "other");
                    }
                }

                @Override
                public void onConfirm() {}
            });
        } else {
            showLogoutTip = true;
        }
    }

    @Override
    public void togglePlayback() {
        DeviceItem mSelectedTrans = WAApplication.instance.currentDevice;
        if (mSelectedTrans == null) return;
        DeviceInfoExt ext = mSelectedTrans.devInfoExt;
        if (ext == null) return;
        // The pause/play timer restarts before the command is sent.
        mSelectedTrans.devInfoExt.mPausePlayDelayedTimer.updateStartTime();
        String status = ext.getDlnaPlayStatus();
        final String trackSource = ext.getDlnaTrackSource();
        String nextStatus = status;
        // STOPPED and PAUSED_PLAYBACK send play, PLAYING sends pause; any other status sends
        // nothing and writes back the same value.
        if (status.equals("STOPPED")) {
            WAApplication.instance.getCurrentService().play();
            nextStatus = "PLAYING";
        } else if (status.equals("PLAYING")) {
            WAApplication.instance.getCurrentService().pause();
            nextStatus = "PAUSED_PLAYBACK";
        } else if (status.equals("PAUSED_PLAYBACK")) {
            WAApplication.instance.getCurrentService().play();
            // For a "Prime" track source the local status stays PAUSED_PLAYBACK after play; any
            // other source is marked PLAYING.
            if (!trackSource.equals("Prime")) {
                nextStatus = "PLAYING";
            } else {
                nextStatus = "PAUSED_PLAYBACK";
            }
        }
        // The local status changes at once, ahead of the device's report.
        ext.setDlnaPlayStatusByLocal(nextStatus);
    }

    @Override
    public void showMessage(String msg, int mPos) {
        TuneInHelper.showMessage(msg, mPos, null);
    }

    @Override
    public void onPageShown(FragmentActivity activity, boolean isBrowser) {

    }

    @Override
    public void dismissAccountChanged() {
        this.showAccountChangedTip = false;
    }

    @Override
    public void dismissLogout() {
        this.showLogoutTip = false;
    }

    @Override
    public void addPreset(final FragmentActivity activity, final View anchor, final TuneInPresetUpload presetUpload) {
        this.activity = activity;
        Log.d("TUNEINPRESET", "执行了");
        // The album info takes the upload's fields, then artist and creator are both set to
        // "newTuneIn" before the metadata string is built from it.
        AlbumInfo infoDouBan = presetToAlbumInfo(presetUpload);
        infoDouBan.creator = "newTuneIn";
        infoDouBan.artist = infoDouBan.creator;
        infoDouBan.playUri = presetUpload.getPlayUrl();
        infoDouBan.sourceType = "newTuneIn";
        String temp = org.teleal.cling.support.playqueue.callback.util.MetadataBuilder.buildMetadata(infoDouBan, true);
        PresetModeItem presetModeItem = new PresetModeItem();
        presetModeItem.activity = activity;
        presetModeItem.parent = anchor;
        // A radio preset with no paging: search id and page counts are zero, the album list is
        // null, and the title doubles as the queue name.
        presetModeItem.search_id = 0;
        presetModeItem.searchUrl = presetUpload.getPlayUrl();
        presetModeItem.title = presetUpload.getTitle();
        presetModeItem.search_page = 0;
        presetModeItem.page_count = 0;
        presetModeItem.strImgUrl = presetUpload.getAlbumArturi();
        presetModeItem.albumlist = null;
        presetModeItem.queueName = presetUpload.getTitle();
        Log.d("TuneinQueue", "queuename=" + presetModeItem.queueName);
        presetModeItem.sourceType = "newTuneIn";
        presetModeItem.Url = presetUpload.getPlayUrl();
        presetModeItem.Metadata = temp;
        presetModeItem.isRadio = true;
        showPresetDialog(activity, presetModeItem);
    }

    /**
     * Field-by-field copy of the preset upload; addPreset overrides artist, creator and source
     * type afterwards.
     */
    private AlbumInfo presetToAlbumInfo(TuneInPresetUpload presetUpload) {
        AlbumInfo info = new AlbumInfo();
        info.playUri = presetUpload.getPlayUrl();
        info.title = presetUpload.getTitle();
        info.artist = presetUpload.getArtist();
        info.albumArtURI = presetUpload.getAlbumArturi();
        info.album = presetUpload.getAlbum();
        info.tuneIn_songid = presetUpload.getSong_id();
        return info;
    }

    @Override
    public void addAlarm(FragmentActivity activity, TuneInAlarmUpload alarmUpload) {
        this.activity = activity;
        List<AlbumInfo> songs = new ArrayList<AlbumInfo>();
        // alarmToAlbumInfo always sets an empty artist, so its output always falls into the branch
        // below and gets "TuneIn" as artist and creator.
        AlbumInfo infoDouBan = alarmToAlbumInfo(alarmUpload);
        infoDouBan.sourceType = "newTuneIn";
        if (infoDouBan.artist.trim().length() == 0) {
            infoDouBan.artist = "TuneIn";
            infoDouBan.creator = "TuneIn";
        }
        songs.add(infoDouBan);
        SourceItemBase item = new SourceItemBase();
        item.Name = infoDouBan.title;
        item.Source = "newTuneIn";
        item.SearchUrl = infoDouBan.playUri;
        item.isRadio = true;
        sendToAlarmSelect(activity, item, songs);
    }

    @Override
    public void showCustomRadio(FragmentActivity activity) {
        this.activity = activity;
        FragmentSwitcher.addFragment(activity, R.id.vfrag, new FragCustomRadioTuneIn(), true);
    }

    /**
     * AlarmItem转换
     */
    public static AlbumInfo alarmToAlbumInfo(TuneInAlarmUpload alarmItem) {
        // Album, artist and creator start empty and duration is a fixed 1000; only image, play URL
        // and name come from the upload.
        AlbumInfo albumInfo = new AlbumInfo();
        albumInfo.album = "";
        albumInfo.albumArtURI = alarmItem.getImage();
        albumInfo.artist = "";
        albumInfo.creator = "";
        albumInfo.duration = 1000;
        albumInfo.playUri = alarmItem.getPlayUrl();
        albumInfo.title = alarmItem.getPlayName();
        return albumInfo;
    }

    private void sendToAlarmSelect(FragmentActivity activity, SourceItemBase sourceObj, List<AlbumInfo> list) {
        this.activity = activity;
        AlarmMusicItem item = new AlarmMusicItem(sourceObj.Source, list);
        if (sourceObj != null) {
            item.setName(sourceObj.Name);
            item.setSearchUrl(sourceObj.SearchUrl);
        }
        // The item reaches the alarm screen only when the host is AlarmMusicSelectActivity; in any
        // other activity it is built and dropped.
        if (activity instanceof AlarmMusicSelectActivity) {
            AlarmMusicSelectActivity alarmMusicSelectActivity = (AlarmMusicSelectActivity) activity;
            alarmMusicSelectActivity.selectAlbum(item);
        }
    }

    public void showPresetDialog(final FragmentActivity activity, final PresetModeItem item) {
        this.activity = activity;
        this.presetItem = item;
        // The item is stored before the null check, so a null call also clears the previous
        // preset.
        if (presetItem == null) return;
        queueDialog = new PlayQueueHelper(presetItem.activity);
        queueDialog.setTitle(presetItem.title);
        queueDialog.setOnPresetsChangedListener(new PresetAdapter.OnPresetsChangedListener() {
            @Override
            public void onPresetsChanged(final int mPos, final List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> items) {
                // The name is timestamped first so the duplicate check below compares the name
                // that would be saved.
                updateQueueName();
                // Another slot already holding this name stops the save; e.g. slots "A","B" with
                // queue "A" and mPos 1 aborts, but mPos 0 is allowed because that slot is
                // overwritten.
                for (int j = 0; j < items.size(); j++) {
                    final String queueName = presetItem.queueName;
                    if (queueName.equals(items.get(j).name) && !queueName.equals(items.get(mPos).name)) {
                        WAApplication.instance.showToast(presetItem.activity, true, SkinStrings.getString("mymusic_Songs_already_exists"));
                        return;
                    }
                }
                final org.teleal.cling.support.playqueue.callback.model.PlayListInfo queue = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo(presetItem.queueName, presetItem.sourceType, presetItem.searchUrl);
                queue.setPages(presetItem.search_page, presetItem.page_count);
                queue.loginUsername = TuneInTextUtil.getLoginInfo(activity);
                final String oldName = items.get(mPos).name;
                final String oldImage = items.get(mPos).picUrl;
                final String oldSource = items.get(mPos).source;
                final boolean oldRadio = items.get(mPos).isRadio;
                // A replaced Spotify slot sends an empty replaced name; any other source sends the
                // slot's old name.
                if (org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isSpotify(items.get(mPos).source)) {
                    queue.setReplacedName("");
                } else {
                    queue.setReplacedName(oldName);
                }
                // The slot is updated before the request is sent. onFailure puts the old values
                // back and resets the slot.
                items.get(mPos).name = presetItem.queueName;
                items.get(mPos).source = presetItem.sourceType;
                items.get(mPos).picUrl = presetItem.strImgUrl;
                items.get(mPos).isRadio = presetItem.isRadio;
                // Shows the loading dialog with a 5 s auto-hide; queueItems cancels that timeout
                // when a result arrives.
                showLoadingDelayed((FragmentActivity) presetItem.activity);
                // The service gets the slot as mPos + 1, e.g. the first row (index 0) is sent as
                // 1.
                queueItems(queue, items, mPos + 1, new ServiceCallback() {
                    @Override
                    public void onSuccess(Map maps) {
                        WAApplication.instance.toggleLoadingDialog(presetItem.activity, false, null);
                        WAApplication.instance.showToast(presetItem.activity, true, SkinStrings.getString("preset_Preset_OK"));
                        // The dialog redraws both the preset that was replaced and the slot's new
                        // content.
                        queueDialog.refreshOldPreset(oldName, oldImage);
                        queueDialog.updatePreset(items.get(mPos));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        WAApplication.instance.toggleLoadingDialog(presetItem.activity, false, null);
                        WAApplication.instance.showToast(presetItem.activity, true, SkinStrings.getString("preset_Fail"));
                        // All four fields changed before the request are restored, then the dialog
                        // redraws that slot.
                        items.get(mPos).name = oldName;
                        items.get(mPos).picUrl = oldImage;
                        items.get(mPos).source = oldSource;
                        items.get(mPos).isRadio = oldRadio;
                        queueDialog.resetPreset(items.get(mPos), mPos);
                    }
                });
            }
        });
        loadQueueAndShow();
    }

    private void updateQueueName() {
        if (!TextUtils.isEmpty(presetItem.queueName)) {
            // A name with exactly one "_#~" part after it whose suffix is 19 characters with a '-'
            // and a ':' gets a new time after the part before the separator; a two-part name with
            // any other suffix is left as is.
            String[] arrays = presetItem.queueName.split("_#~");
            if (arrays.length == 2) {
                //替换名称中已有的时间戳
                if (arrays[1].length() == 19 && arrays[1].indexOf("-") != -1 && arrays[1].indexOf(":") != -1) {
                    presetItem.queueName = arrays[0] + PresetModeItem.getLocalFormatTime();
                }
            } else if (!TextUtils.isEmpty(presetItem.sourceType) && !presetItem.sourceType.equals("Pandora") && !presetItem.sourceType.equals("Douban")) {
                //过滤已带时间格式的名称
                if (!(presetItem.queueName.indexOf("-") != -1 && presetItem.queueName.indexOf(":") != -1)) {
                    presetItem.queueName += PresetModeItem.getLocalFormatTime();
                }

            }

        }
    }

    private void showLoadingDelayed(final FragmentActivity activity) {
        this.activity = activity;
        WAApplication.instance.toggleLoadingDialog(activity, true, SkinStrings.getString("content_Please_wait"));
        // Timeout in case no result arrives; both result callbacks in queueItems clear this post.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(activity, false, null);
            }
        }, 5000);
    }

    protected void queueItems(org.teleal.cling.support.playqueue.callback.model.PlayListInfo queue, List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> items, int position, final ServiceCallback callback) {
        PlaybackService.addToPreset(queue, items, position, new ServiceCallback() {
            @Override
            public void onSuccess(final Map map) {
                // Results arrive from the service and are posted to the main thread; clearing the
                // handler first cancels the loading timeout along with any other pending post.
                if (handler == null) return;
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onSuccess(map);
                    }
                });
            }

            @Override
            public void onFailure(final Throwable error) {
                if (handler == null) return;
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            error.printStackTrace();
                            callback.onFailure(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Needs showPresetDialog to have set presetItem and queueDialog; shows loading for at most 10
     * s while presets load.
     */
    void loadQueueAndShow() {
        WAApplication.instance.toggleLoadingDialog(presetItem.activity, true, SkinStrings.getString("content_Please_wait"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(presetItem.activity, false, null);
            }
        }, 10 * 1000);
        PlaybackService.loadPresets(new PlaybackService.PresetListCallback() {
            @Override
            public void onSuccess(final List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> items) {
                WAApplication.instance.toggleLoadingDialog(presetItem.activity, false, null);
                if (handler == null) return;
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is shown if the dialog is already open or the preset has no
                        // anchor view to centre on.
                        if (queueDialog == null || queueDialog.isShowing()) {
                            return;
                        }
                        if (presetItem.parent == null) return;
                        queueDialog.setPresets(items);
                        queueDialog.showAtLocation(presetItem.parent, Gravity.CENTER, 0, 0);
                    }
                });

            }

            @Override
            public void onFailure(Throwable error) {
                // On failure the dialog is never shown; the loading dialog is hidden and its
                // timeout cancelled.
                WAApplication.instance.toggleLoadingDialog(presetItem.activity, false, null);
                handler.removeCallbacksAndMessages(null);
            }
        });
        queueDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }
}
