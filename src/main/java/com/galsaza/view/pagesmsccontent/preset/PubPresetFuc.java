/*
 * Lets a page store what it plays in one of the speaker's preset slots. addPreset keeps the
 * PresetModeItem, builds the slot popup and loads the slots, showing the popup once they arrive. A
 * tap in the popup calls saveToSlot, which writes the new values into the tapped KeyMappingItem,
 * saves them, and puts the old values back if the save fails. The shared main-thread handler runs
 * the UI work and also holds the wait dialog's timeout, which each answer cancels. addPreset has
 * to run first, because saveToSlot and every callback read presetItem and presetDialog from it.
 */
package com.galsaza.view.pagesmsccontent.preset;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;

import com.zalsabex.SkinStrings;
import com.galsaza.adapter.PresetAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PresetModeItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.view.dlg.PlayQueueHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem;
import org.teleal.cling.support.playqueue.callback.model.PlayListInfo;
import org.teleal.cling.support.playqueue.callback.util.MetadataBuilder;
import org.teleal.cling.support.playqueue.callback.util.XmlTextUtils;

/**
 * Saves what a page is playing as one of the speaker's presets: loads the preset slots, shows them
 * in a PlayQueueHelper popup over the page, and stores the item's queue in the slot the user taps:
 * with its tracks, or its stream (Url, Metadata) as the one track and the slot's Url, or, with
 * neither, as the source refills it. A name already stored in another slot is refused.
 */
public class PubPresetFuc {

    /** How long the loading dialog may stay while waiting for the speaker, in ms. */
    static final long LOAD_TIMEOUT_MILLIS = 10000;
    /**
     * How long the wait dialog may stay while a slot is being saved, in ms.
     */
    static final long SAVE_TIMEOUT_MILLIS = 5000;

    /**
     * Bound to the main looper so posted work touches the dialogs on the UI thread. It also holds
     * the pending timeout, so removeCallbacksAndMessages(null) on an answer stops that timeout
     * from closing a dialog shown later.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created by addPreset and used by saveToSlot and the callbacks, so each addPreset call
     * replaces the previous popup.
     */
    private PlayQueueHelper presetDialog;
    private PresetModeItem presetItem;

    public void addPreset(final PresetModeItem item) {
        // Without an activity there is nothing to show the dialogs on, so the call does nothing.
        if (item == null || item.activity == null)
            return;
        presetItem = item;
        presetDialog = new PlayQueueHelper(item.activity);
        presetDialog.setTitle(item.title);
        presetDialog.setOnPresetsChangedListener(new PresetAdapter.OnPresetsChangedListener() {
            @Override
            public void onPresetsChanged(int position, List<KeyMappingItem> presets) {
                saveToSlot(position, presets);
            }
        });
        // The wait dialog opens before the request, and its timeout closes it after 10 s if the
        // slots never arrive.
        showLoading(LOAD_TIMEOUT_MILLIS);
        PlaybackService.loadPresets(new PlaybackService.PresetListCallback() {
            @Override
            public void onSuccess(final List<KeyMappingItem> presets) {
                // Cancels the pending timeout before the UI work is posted.
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.toggleLoadingDialog(presetItem.activity, false, null);
                        // The popup is not shown a second time if it is already open, and not at
                        // all when there is no parent view to anchor it.
                        if (presetDialog.isShowing() || presetItem.parent == null)
                            return;
                        presetDialog.setPresets(presets);
                        presetDialog.showAtLocation(presetItem.parent, Gravity.CENTER, 0, 0);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                handler.removeCallbacksAndMessages(null);
                // On failure the wait dialog is closed and no popup appears.
                WAApplication.instance.toggleLoadingDialog(presetItem.activity, false, null);
            }
        });
    }

    /**
     * Refuses a duplicate name, saves the slot's old values, overwrites the slot with the page's
     * item, builds the track list, and then saves by tracks or by queue only.
     */
    private void saveToSlot(final int position, final List<KeyMappingItem> presets) {
        // Some pages hand the name on XML-escaped, as they do the Url; the builders escape it once.
        final String name = XmlTextUtils.unescape(presetItem.queueName);
        // The name may match only the tapped slot itself. If "Jazz" sits in slot 3 and slot 1 is
        // tapped, the toast shows and nothing is saved; if slot 3 is tapped, the save goes ahead.
        for (int i = 0; i < presets.size(); i++) {
            if (name.equals(presets.get(i).name) && i != position) {
                WAApplication.instance.showToast(presetItem.activity, true,
                        SkinStrings.getString("mymusic_Songs_already_exists"));
                return;
            }
        }
        // The old values let a failed save restore the slot, and let a successful save clear the
        // old entry in the popup.
        final String oldName = presets.get(position).name;
        final String oldImage = presets.get(position).picUrl;
        final String oldUrl = presets.get(position).url;
        final String oldSource = presets.get(position).source;
        final boolean oldRadio = presets.get(position).isRadio;
        PlayListInfo queue = new PlayListInfo(name, presetItem.sourceType, presetItem.searchUrl);
        queue.setPages(presetItem.search_page, presetItem.page_count);
        queue.loginUsername = presetItem.loginUserName;
        // The replaced name is the slot's previous name, or empty when the slot had none.
        queue.setReplacedName(oldName == null ? "" : oldName);
        presets.get(position).name = name;
        presets.get(position).picUrl = presetItem.strImgUrl;
        presets.get(position).source = presetItem.sourceType;
        presets.get(position).isRadio = presetItem.isRadio;
        // The stored url is the unescaped Url, or empty when the page gave none, so the length
        // check below is safe from null.
        presets.get(position).url = presetItem.Url == null ? "" : XmlTextUtils.unescape(presetItem.Url);
        List<AlbumInfo> tracks = presetItem.albumlist;
        // With no track list but a stream url, the one track comes from the page's Metadata (an
        // empty AlbumInfo if it does not parse), with its playUri set to that url. With neither,
        // tracks stays null and the queue is added without tracks.
        if (tracks == null && presets.get(position).url.length() > 0) {
            AlbumInfo stream = MetadataBuilder.parseMetadata(presetItem.Metadata);
            tracks = Collections.singletonList(stream == null ? new AlbumInfo() : stream);
            tracks.get(0).playUri = presets.get(position).url;
        }
        // The save has its own, shorter timeout of 5 s.
        showLoading(SAVE_TIMEOUT_MILLIS);
        ServiceCallback saved = new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.toggleLoadingDialog(presetItem.activity, false, null);
                        WAApplication.instance.showToast(presetItem.activity, true,
                                SkinStrings.getString("preset_Preset_OK"));
                        // The popup drops the previous name and image and shows the slot's new
                        // values.
                        presetDialog.refreshOldPreset(oldName, oldImage);
                        presetDialog.updatePreset(presets.get(position));
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.toggleLoadingDialog(presetItem.activity, false, null);
                        WAApplication.instance.showToast(presetItem.activity, true,
                                SkinStrings.getString("preset_Fail"));
                        // All five fields are restored so the popup's list matches the speaker
                        // again, and then that slot is redrawn.
                        presets.get(position).name = oldName;
                        presets.get(position).url = oldUrl;
                        presets.get(position).picUrl = oldImage;
                        presets.get(position).source = oldSource;
                        presets.get(position).isRadio = oldRadio;
                        presetDialog.resetPreset(presets.get(position), position);
                    }
                });
            }
        };
        // Slots are numbered from 1 on the speaker.
        if (tracks != null)
            PlaybackService.savePresetQueue(queue, tracks, presets, position + 1, saved);
        else
            PlaybackService.addToPreset(queue, presets, position + 1, saved);
    }

    /**
     * Shows the wait dialog; it closes itself after timeoutMillis if no answer came.
     */
    private void showLoading(long timeoutMillis) {
        WAApplication.instance.toggleLoadingDialog(presetItem.activity, true,
                SkinStrings.getString("content_Please_wait"));
        // The timeout sits on the shared handler, so any answer's removeCallbacksAndMessages
        // cancels it before it fires.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(presetItem.activity, false, null);
            }
        }, timeoutMillis);
    }
}
