/*
 * Shows a settings page with four streaming quality rows and saves the one the user picks.
 * updateRefreshMode builds the rows from the quality stored in QobuzLocalStore and the device
 * user's Hi-Res entitlement, and the adapter displays them. A tap reaches messageHandler either at
 * once or, for the two Hi-Res rows, only after two confirmation dialogs. messageHandler then
 * re-marks the rows, turns the tapped position into a quality level and stores it. The rows and
 * selectedQuality are shared by the builder and the handler, and the adapter is given the same
 * streamingItems list.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.streaming;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.adapter.qobuz.QobuzStreamingAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzGetUserInfoItem;
import com.galsaza.model.qobuz.QobuzStreamingItem;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzDialogs;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class FragStreaming extends FragQobuzBase {
    /**
     * Applies a selection. msg.what carries the tapped list position, not a quality level. A
     * position outside 0..3 unchecks every row and saves nothing.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int index = msg.what;

            // Walks every row so exactly one ends up checked. For example, position 2 checks the
            // CD row, unchecks the other three and stores quality 4 - 2 = 2.
            for (int i = 0; i < streamingItems.size(); i++) {
                QobuzStreamingItem item = streamingItems.get(i);
                if (index == i) {
                    item.bChecked = true;
                    // list positions 0..3 map to quality levels 4..1
                    selectedQuality = 4 - index;
                    QobuzLocalStore.getInstance().setStreamingQuality(selectedQuality);
                } else {
                    item.bChecked = false;
                }
                streamingItems.set(i, item);
            }

            // The list is handed to the adapter again, and notifyDataSetChanged redraws the rows
            // with their new checked states.
            adapter.setItems(streamingItems);
            adapter.notifyDataSetChanged();
        }
    };

    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private QobuzStreamingAdapter adapter = null;
    /**
     * Rows are kept in fixed order 0..3: Hi-Res 192, Hi-Res 96, CD, MP3. The handler's 4 - index
     * mapping and the click listener's position <= 1 Hi-Res check both rely on this order.
     */
    private List<QobuzStreamingItem> streamingItems = new ArrayList<QobuzStreamingItem>();

    /**
     * Quality level 1..4 as stored in QobuzLocalStore; it stays 0 until updateRefreshMode reads
     * the stored value.
     */
    int selectedQuality = 0;
    private Resources resources;
    /**
     * Read once in initViews. A null value or a null credentialItem leaves both Hi-Res rows
     * disabled.
     */
    private QobuzGetUserInfoItem userInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreations, so setup runs once. updateRefreshMode clears
        // the rows before appending, so running it again rebuilds the same list.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qobuz_streaming, null);
            // initViews must run before bindListeners, because bindListeners registers on the
            // adapter that initViews creates.
            initViews();
            bindListeners();
            updateRefreshMode();
        }

        return rootView;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
        listView.getRefreshableView().setScrollingCacheEnabled(false);
        initPageView(rootView);

        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);
        titleView.setText(SkinStrings.getString("qobuz_Streaming").toUpperCase());
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // userInfo is loaded before updateRefreshMode because the Hi-Res rows take their enable
        // flags from it.
        userInfo = QobuzLocalStore.getInstance().getUserInfoForDevice();
        updateRefreshMode();
        adapter = new QobuzStreamingAdapter(getActivity());
        adapter.setItems(streamingItems);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (AppConfig.useCustomLoading)
                    hideProgressDialog();

                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        adapter.setOnItemClickListener(new QobuzStreamingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Disabled rows, which are the Hi-Res ones when the user lacks the entitlement,
                // ignore taps.
                if (!streamingItems.get(position).enable) {
                    return;
                }

                // Positions 0 and 1 are the two Hi-Res rows. They only take effect after both
                // warnings are confirmed, so cancelling either dialog keeps the current quality.
                if (position <= 1) { // Hi-Res Disclaimer
                    showHiResWarning(position);
                } else {
                    messageHandler.sendEmptyMessage(position);
                }
            }
        });
    }

    /**
     * Rebuilds the four rows from scratch. Each row is checked when the stored quality equals its
     * level (4, 3, 2, 1 from top to bottom), so a stored value outside 1..4 leaves no row checked.
     * The Hi-Res rows are enabled only when the user's credentials allow Hi-Res streaming; CD and
     * MP3 are always enabled.
     */
    private void updateRefreshMode() {
        streamingItems.clear();
        selectedQuality = QobuzLocalStore.getInstance().getStreamingQuality();

        QobuzStreamingItem hiRes192Item = new QobuzStreamingItem();
        if (selectedQuality == 4) {
            hiRes192Item.bChecked = true;
        } else {
            hiRes192Item.bChecked = false;
        }

        if (userInfo != null && userInfo.credentialItem != null) {
            if (userInfo.credentialItem.parameters_hires_purchases_streaming) {
                hiRes192Item.enable = true;
            } else {
                hiRes192Item.enable = false;
            }
        } else {
            hiRes192Item.enable = false;
        }

        hiRes192Item.name = SkinStrings.getString("HiRes - 24 bits / up to 192 kHz");
        hiRes192Item.icon_id = R.drawable.global_choice_an;
        streamingItems.add(hiRes192Item);

        QobuzStreamingItem hiRes96Item = new QobuzStreamingItem();
        if (selectedQuality == 3) {
            hiRes96Item.bChecked = true;
        } else {
            hiRes96Item.bChecked = false;
        }

        if (userInfo != null && userInfo.credentialItem != null) {
            if (userInfo.credentialItem.parameters_hires_purchases_streaming) {
                hiRes96Item.enable = true;
            } else {
                hiRes96Item.enable = false;
            }
        } else {
            hiRes96Item.enable = false;
        }

        hiRes96Item.name = SkinStrings.getString("HiRes - 24 bits / up to 96 kHz");
        hiRes96Item.icon_id = R.drawable.global_choice_an;
        streamingItems.add(hiRes96Item);

        QobuzStreamingItem cdItem = new QobuzStreamingItem();

        if (selectedQuality == 2) {
            cdItem.bChecked = true;
        } else {
            cdItem.bChecked = false;
        }

        cdItem.enable = true;
        cdItem.name = SkinStrings.getString("CD - 16 bits / 44,1 kHz");
        cdItem.icon_id = R.drawable.global_choice_an;
        streamingItems.add(cdItem);

        QobuzStreamingItem mp3Item = new QobuzStreamingItem();

        if (selectedQuality == 1) {
            mp3Item.bChecked = true;
        } else {
            mp3Item.bChecked = false;
        }

        mp3Item.enable = true;
        mp3Item.name = SkinStrings.getString("MP3 - 320kbps");
        mp3Item.icon_id = R.drawable.global_choice_an;
        streamingItems.add(mp3Item);

    }

    /**
     * quality holds the list position from the click listener and is forwarded unchanged.
     * Confirming opens the second warning; cancelling only closes this dialog.
     */
    private void showHiResWarning(final int quality) {

        QobuzDialogs.showDialogWithActions(getActivity(),
                SkinStrings.getString("Important"),
                SkinStrings.getString("qobuz_The_Hi_Res_files_are_large_and_quickly_fill_your_storage_space__nFor_an_optimal_listening_experience"),
                SkinStrings.getString("qobuz_Cancel"),
                SkinStrings.getString("OK"),
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onCancel() {
                        QobuzDialogs.dismissDialog();
                    }

                    @Override
                    public void onConfirm() {
                        QobuzDialogs.dismissDialog();
                        showMobileDataWarning(quality);
                    }
                });
    }

    private void showMobileDataWarning(final int quality) {
        QobuzDialogs.showDialogWithActions(getActivity(),
                SkinStrings.getString("Important"),
                SkinStrings.getString("qobuz_One_more_thing__Access_from_mobile_networks_to_large_Hi_Res_files_may_quickly_consume_your_data_plan"),
                SkinStrings.getString("qobuz_Cancel"),
                SkinStrings.getString("OK"),
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onCancel() {
                        QobuzDialogs.dismissDialog();
                    }

                    @Override
                    public void onConfirm() {
                        // The position reaches messageHandler only here, after both dialogs have
                        // been accepted.
                        messageHandler.sendEmptyMessage(quality);
                        QobuzDialogs.dismissDialog();
                    }
                });
    }
}
