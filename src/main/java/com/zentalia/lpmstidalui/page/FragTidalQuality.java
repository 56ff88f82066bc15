/*
 * Shows the streaming audio quality choices and keeps the check mark in step with the stored
 * quality. loadData hides the HiFi options for a PREMIUM subscription, then asks the host callback
 * for the current quality behind a loading dialog. It falls back to TidalManager's cached value on
 * error or when no host is present, and it reruns on every onResume. A click stores the chosen
 * level in TidalManager, sends a local broadcast that this page's own receiver answers by
 * redrawing from that cache, and reports the level to the host. The receiver is registered in
 * initViews and unregistered in onDestroy.
 */
package com.zentalia.lpmstidalui.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.callback.DataCallback;
import com.zentalia.dialog.LoadingDialog;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.playlist.PlaylistContext;
import com.zentalia.lpmstidalui.R;

public class FragTidalQuality extends FragTidalBase implements View.OnClickListener {

    private View headerBack;
    private TextView titleView;

    private TextView normalQualityView;
    private TextView highQualityView;
    private TextView hifiQualityView;
    private View masterScoreView;
    private View hifiScoreView;

    // Current audio quality
    private int currentQuality = -1;

    /**
     * Listens for the same action this page sends after a click, so any sender of that action
     * triggers a redraw.
     */
    private QualityChangeReceiver qualityReceiver;

    /**
     * Bound to the main looper, so updateQualityUi can be called from any thread and still touch
     * views on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected int getLayoutId() {
        return R.layout.frag_new_tidal_quality;
    }

    @Override
    protected void initViews() {
        headerBack = rootView.findViewById(R.id.tidal_header_back);
        titleView = rootView.findViewById(R.id.tidal_header_title);
        View headerSearch = rootView.findViewById(R.id.tidal_header_search);
        headerSearch.setVisibility(View.GONE);
        normalQualityView = rootView.findViewById(R.id.tidal_quality_normal);
        highQualityView = rootView.findViewById(R.id.tidal_quality_high);
        hifiQualityView = rootView.findViewById(R.id.tidal_quality_hifi);
        hifiScoreView = rootView.findViewById(R.id.tidal_quality_hifi_score);
        masterScoreView = rootView.findViewById(R.id.tidal_quality_master_score);

        // Receiver audio quality broadcast
        IntentFilter filter = new IntentFilter();
        // This action string has to match the one in sendQualityChangeBroadcast and the check in
        // QualityChangeReceiver.
        filter.addAction("com.zentalia.lpmstidalui.page.QualityChangeNotify");
        filter.setPriority(Integer.MAX_VALUE);
        qualityReceiver = new QualityChangeReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(qualityReceiver, filter);
    }

    @Override
    protected void bindListeners() {
        headerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNavigator.goBack(parentFragment);
            }
        });
        // Quality option click
        normalQualityView.setOnClickListener(this);
        highQualityView.setOnClickListener(this);
        hifiQualityView.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        titleView.setText(getString(R.string.new_tidal_Quality));

        // The match ignores case, so "premium" also hides the HiFi row and both score badges; a
        // null or other subscription leaves them as laid out.
        if("PREMIUM".equalsIgnoreCase(TidalManager.getInstance().getSubscription())) {
            hifiQualityView.setVisibility(View.GONE);
            hifiScoreView.setVisibility(View.GONE);
            masterScoreView.setVisibility(View.GONE);
        }
        // Get current audio quality
        if (PlaylistContext.callback != null) {
            // The dialog opens before the asynchronous query, with a 5000 ms value passed in; both
            // callback branches close it again by passing false.
            LoadingDialog.showLoading(getActivity(),true,5000L,PlaylistContext.getStringById(R.string.new_tidal_Please_wait));
            PlaylistContext.callback.getQuality("tidal", new DataCallback() {
                @Override
                public void onResult(int quality) {
                    // Negative values count as errors: -1, for example, goes to onError, which
                    // closes the dialog and shows the cached quality instead.
                    if (quality >= 0) {
                        LoadingDialog.showLoading(getActivity(),false,0L,"");
                        updateQualityUi(quality);
                    } else {
                        onError(new Exception("quality error = " + quality));
                    }
                }

                @Override
                public void onError(Exception e) {
                    LoadingDialog.showLoading(getActivity(),false,0L,"");
                    updateQualityUi(TidalManager.getInstance().getCurrentQuality());
                }
            });
        } else {
            updateQualityUi(TidalManager.getInstance().getCurrentQuality());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs loadData again on each resume, so the quality is queried afresh whenever the page
        // returns to the foreground.
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the receiver from redrawing this fragment's views after it is
        // destroyed.
        LocalBroadcastManager.getInstance(PlaylistContext.appContext).unregisterReceiver(qualityReceiver);
    }

    @Override
    public void onClick(View v) {
        // Maps the clicked view to a level: high gives 1, hifi 2, master 3, and any other view,
        // including the normal row, gives 0.
        int id = v.getId();
        int quality = 0;
        if (id == R.id.tidal_quality_high) {
            quality = 1;
        } else if (id == R.id.tidal_quality_hifi) {
            quality = 2;
        } else if (id == R.id.tidal_quality_master) {
            quality = 3;
        }
        // currentQuality is -1 until the first posted updateQualityUi runs, so a click before then
        // is processed even if it matches the real setting.
        if (currentQuality == quality) {
            // No need to process the same quality option
            return;
        }

        // Cache quality
        TidalManager.getInstance().setAudioQuality(quality);
        // Broadcast audio quality
        sendQualityChangeBroadcast();

        // Report the new quality
        if (PlaylistContext.callback != null) PlaylistContext.callback.setQuality("tidal", String.valueOf(quality));
    }

    private void sendQualityChangeBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.zentalia.lpmstidalui.page.QualityChangeNotify");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // LocalBroadcastManager delivers within this process only, reaching registered receivers
        // such as QualityChangeReceiver, which redraws from TidalManager's value.
        LocalBroadcastManager.getInstance(PlaylistContext.appContext).sendBroadcast(intent);
    }

    // Update audio quality option ui
    private void updateQualityUi(final int quality) {
        // The redraw runs later on the UI thread, so currentQuality changes only then, and clicks
        // handled before it compare against the old value.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                currentQuality = quality;
                // All three marks are cleared first so at most one row shows as checked; a quality
                // outside 0 to 2, such as 3, leaves every row unchecked.
                normalQualityView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                highQualityView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                hifiQualityView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                if (quality == 0) {
                    normalQualityView.setCompoundDrawablesWithIntrinsicBounds(null, null, PlaylistContext.appResources.getDrawable(R.drawable.tidal_quality_checked), null);
                } else if (quality == 1) {
                    highQualityView.setCompoundDrawablesWithIntrinsicBounds(null, null, PlaylistContext.appResources.getDrawable(R.drawable.tidal_quality_checked), null);
                } else if (quality == 2) {
                    hifiQualityView.setCompoundDrawablesWithIntrinsicBounds(null, null, PlaylistContext.appResources.getDrawable(R.drawable.tidal_quality_checked), null);
                }
            }
        });
    }

    private class QualityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked again here, although the registered filter admits only this
            // action.
            if ("com.zentalia.lpmstidalui.page.QualityChangeNotify".equals(action)) {
                // Audio quality change
                updateQualityUi(TidalManager.getInstance().getCurrentQuality());
            }
        }
    }
}
