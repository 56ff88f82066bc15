/*
 * Shows the selected device's preset slots as a list, lets the user pick one whose title is not
 * empty, and on Done hands it to the hosting AlarmSettingMainActivity as an AlarmMusicItem.
 * onCreateView runs initViews, which builds the adapter and calls loadPresets. loadPresets shows a
 * loading dialog with a 10-second fallback and asks PlaybackService for the presets. Its callback
 * turns the returned items into AlbumInfo rows and posts them through the fragment's handler.
 * presetItems is shared between that callback and the row click listener. The listener uses
 * iMoreStatus as the single selection mark and selectedAlbum as the current choice.
 */
package com.galsaza.view.alarm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.adapter.PresetAdapter;
import com.galsaza.view.dlg.PlayQueueHelper;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;

public class FragAlarmPresetsChooser extends FragTabAlarmBase {
    ListView presetList;

    View headerView;
    View contentView;
    View rootView;

    TextView titleView;
    RelativeLayout emptyLayout;
    Button backButton;
    Button moreButton;
    String titleText = "";
    com.galsaza.view.alarm.adapter.PresetAdapter presetAdapter;

    Context context;
    Activity activity;

    List<AlbumInfo> presetItems;
    List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> queueItems;
    /**
     * Carries both the 10-second dialog timeout and the posted list update, so
     * removeCallbacksAndMessages(null) cancels whichever of them is still pending.
     */
    Handler handler = new Handler();
    /**
     * Null until a row with a non-empty title is tapped; Done passes an item to the activity only
     * while this is set.
     */
    AlbumInfo selectedAlbum;
    View placeholderView = null;

    ImageView iconOne = null;
    ImageView iconTwo = null;
    ImageView iconThree = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept across view rebuilds; it is detached from its old parent first
        // because a view that still has a parent cannot be returned to be added again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_alarm_favorite, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        initViews();
        bindListeners();
        loadData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initViews() {
        presetList = (ListView) rootView.findViewById(R.id.vlist1);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        headerView = rootView.findViewById(R.id.vheader);
        contentView = rootView.findViewById(R.id.vcontent1);

        titleText = SkinStrings.getString("devicelist_Preset_Content");
        titleView.setText(titleText.toUpperCase());

        moreButton.setVisibility(View.VISIBLE);
        moreButton.setText(SkinStrings.getString("alarm_Done"));
        initPageView(contentView);
        // Cleared after initPageView, which puts a tinted drawable on vmore, so the Done button
        // shows as plain text.
        moreButton.setBackground(null);

        setEmptyText(rootView, SkinStrings.getString("favorite_Favorites_is_empty_"));
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);

        presetAdapter = new PresetAdapter(this.getActivity());
        presetList.setAdapter(presetAdapter);
        // Each build of the view sends a fresh preset request, so the list reflects the device at
        // that moment.
        loadPresets();

        emptyLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindListeners() {
        // Returning true consumes every touch on the root, so touches do not fall through to views
        // behind this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done with nothing selected just goes back and leaves the activity's current
                // selection unchanged.
                if (selectedAlbum != null) {
                    // The item carries the preset's title and its 1-based slot number, which is
                    // set in the row click listener.
                    AlarmMusicItem mi = new AlarmMusicItem("PresetSongs", "");
                    mi.setTitle(selectedAlbum.title);
                    mi.setIndex(selectedAlbum.presetIndex);
                    ((AlarmSettingMainActivity) activity).setSelectedItem(mi);
                    AlbumInfoManager.getInstance().notifyDataChanged(mi);
                    FragmentSwitcher.popBackStack(getActivity());
                } else {
                    FragmentSwitcher.popBackStack(getActivity());
                }
            }
        });

        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing every mark first keeps at most one row marked.
                for (int i = 0; i < presetItems.size(); i++) {
                    presetItems.get(i).iMoreStatus = 0;
                }
                AlbumInfo info = presetItems.get(position);

                // iMoreStatus was just reset to 0, so only the title decides. A titled row becomes
                // the selection, even if tapped again, while an untitled one clears the selection
                // and shows a toast.
                if (info.iMoreStatus == 0 && !TextUtils.isEmpty(info.title)) {
                    info.iMoreStatus = 1;
                    selectedAlbum = info;
                    // Slots are 1-based: tapping row 0 stores preset 1, and tapping row 4 stores
                    // preset 5.
                    info.presetIndex = position + 1;
                } else {
                    info.iMoreStatus = 0;
                    selectedAlbum = null;
                    String message = SkinStrings.getString("alarm_Content_is_empty__please_choose_a_valid_music");
                    WAApplication.instance.showToast(getActivity(), true, message);
                }

                presetAdapter.notifyDataSetChanged();
            }
        });
    }

    public void loadData() {
        initPlaceholder();
    }

    public void loadPresets() {
        WAApplication.instance.toggleLoadingDialog(activity, true, SkinStrings.getString("alarm_Loading____"));
        // Hide the loading dialog if no answer arrives within 10 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(activity, false, null);
            }
        }, 10000);
        PlaybackService.requestPresets(WAApplication.instance.selectedDevice, new PlaybackService.PresetCallback() {
            @Override
            public void onPresetsLoaded(List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> items) {
                WAApplication.instance.toggleLoadingDialog(activity, false, null);
                if (handler == null) {
                    return;
                }

                // Drops the pending 10-second timeout so it does not fire after the data has
                // arrived.
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is checked before use, and the rows are built on the
                        // handler's thread.
                        if (presetAdapter == null) {
                            return;
                        }

                        // The device's preset count is capped by AppConfig.maxPresetCount. For
                        // example, if the device reports 10 and the cap is 6, limitPresets
                        // receives 6.
                        int count = WAApplication.instance.selectedDevice.devStatus.preset_key;
                        if (count > AppConfig.maxPresetCount) {
                            count = AppConfig.maxPresetCount;
                        }
                        List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> filterItems = PlayQueueHelper.limitPresets(items, count);
                        queueItems = filterItems;
                        // A new list is built on each load, replacing the rows and their marks
                        // from any earlier load.
                        presetItems = new ArrayList<AlbumInfo>();
                        for (org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem item : filterItems) {
                            AlbumInfo info = new AlbumInfo();
                            info.setTitle(item.name);
                            info.playUri = item.url;
                            info.source = item.source;
                            // The item's source fills both source and sourceType.
                            info.sourceType = item.source;
                            presetItems.add(info);
                        }
                        presetAdapter.setData(presetItems);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.toggleLoadingDialog(activity, false, null);
                handler.removeCallbacksAndMessages(null);
            }
        });
    }

    private void initPlaceholder() {
    }

    /**
     * Reports the back press as not handled by this fragment.
     */
    public boolean handleBackPressed() {
        return false;
    }
}
