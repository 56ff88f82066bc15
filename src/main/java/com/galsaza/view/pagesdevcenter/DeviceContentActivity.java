/*
 * Shows a speaker's presets in a plain list built in code. onCreate resolves the device and wires
 * the list to the adapter, then loadPresets asks PlaybackService for the key mappings. On the main
 * thread it copies them into the presets field, which both the adapter and the tap handler read. A
 * tapped row finds its preset by position, so presets must stay in step with the rows the adapter
 * shows.
 */
package com.galsaza.view.pagesdevcenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.action.DeviceActions;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.alarm.adapter.PresetAdapter;
import com.galsaza.view.dlg.PlayQueueHelper;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;

/**
 * The presets of a speaker (the one named by the "uuid" extra, else the selected one). A tap
 * plays the preset; when opened from the alarm pages ("fromAlarm"), the tap picks the preset as
 * the alarm's music ("PresetSongs" with its 1-based index) and closes the page.
 */
public class DeviceContentActivity extends FragmentActivity {
    /**
     * Service callbacks are re-posted here, so presets and the adapter are touched only on the
     * main thread, whatever thread the service calls back on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled by the loader and indexed by onPresetClicked; index i is the row at list position i.
     */
    private final List<AlbumInfo> presets = new ArrayList<>();
    private PresetAdapter adapter;
    private DeviceItem device;
    /**
     * Read once in onCreate; it decides whether a tap selects alarm music or plays the preset.
     */
    private boolean fromAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromAlarm = getIntent().getBooleanExtra("fromAlarm", false);
        String uuid = getIntent().getStringExtra("uuid");
        // With no uuid extra, or a uuid the device manager does not find, the selected device is
        // used instead. It may still be null, and then no presets are requested and the list stays
        // empty.
        device = uuid != null ? UpnpDeviceManager.getInstance().findDeviceByUuid(uuid) : null;
        if (device == null) {
            device = WAApplication.instance.selectedDevice;
        }

        ListView list = new ListView(this);
        adapter = new PresetAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPresetClicked(position);
            }
        });
        setContentView(list);
        // Runs after the adapter is attached, so the results always have an adapter to go to.
        loadPresets();
    }

    private void loadPresets() {
        if (device == null) {
            return;
        }
        PlaybackService.requestPresets(device, new PlaybackService.PresetCallback() {
            @Override
            public void onPresetsLoaded(final List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> items) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The speaker's preset_key count is capped at AppConfig.maxPresetCount
                        // before being passed on; for example, preset_key 12 with a maximum of 10
                        // passes 10.
                        int count = device.devStatus.preset_key;
                        if (count > AppConfig.maxPresetCount) {
                            count = AppConfig.maxPresetCount;
                        }
                        // Cleared before refilling, so a repeated load replaces the rows instead
                        // of appending duplicates.
                        presets.clear();
                        for (org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem item : PlayQueueHelper.limitPresets(items, count)) {
                            AlbumInfo info = new AlbumInfo();
                            info.setTitle(item.name);
                            info.playUri = item.url;
                            info.source = item.source;
                            // source and sourceType both take item.source.
                            info.sourceType = item.source;
                            presets.add(info);
                        }
                        adapter.setData(presets);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                // On failure the trace is printed and a toast is shown on the main thread; presets
                // already loaded stay in the list.
                error.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DeviceContentActivity.this, "Could not load presets", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void onPresetClicked(int position) {
        // Positions with no matching preset are ignored, which includes every tap while the list
        // is still empty.
        if (position < 0 || position >= presets.size()) {
            return;
        }
        AlbumInfo info = presets.get(position);
        if (fromAlarm) {
            AlarmMusicItem item = new AlarmMusicItem("PresetSongs", info);
            item.setTitle(info.title);
            // Presets are 1-based here and in playPreset, so the row at position 0 is preset 1.
            item.setIndex(position + 1);
            AlbumInfoManager.getInstance().selectAlarmItem(item);
            // Closes the page right after the choice, returning to the alarm page that opened it.
            finish();
        } else {
            DeviceActions.playPreset(device, position + 1);
        }
    }
}
