/*
 * Account page that shows the user name, the subscription and the playback quality, and links to
 * the quality picker, back navigation and sign-out. initViews registers a local broadcast receiver
 * for the quality-change action, and onDestroy unregisters it. The receiver and showQuality both
 * use a quality number as an index into qualityNames, so 0, 1 and 2 show Normal, High and HIFI.
 * For premium accounts, loadData asks the host callback for the quality behind a loading dialog
 * and falls back to the locally held quality on failure. For other accounts it hides the quality
 * row.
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
import com.zentalia.lpmstidal.account.TidalAccountManager;
import com.zentalia.lpmstidal.bean.TidalUserInfo;
import com.zentalia.lpmstidalui.R;
import com.zentalia.playlist.PlaylistContext;

/**
 * tidal账户页面
 */

public class FragTidalAccount extends FragTidalBase {
    private View backButton;
    private TextView titleText;
    private TextView accountName;
    private TextView subscriptionText;
    private TextView qualityText;
    private View qualityItem;
    private View signOutButton;
    private QualityChangeReceiver qualityReceiver;
    /**
     * Indexed by quality number. It is filled in loadData, so no quality text can be shown before
     * that runs.
     */
    private String[] qualityNames;

    @Override
    protected int getLayoutId() {
        return R.layout.frag_new_tidal_account;
    }

    @Override
    protected void initViews() {
        backButton = rootView.findViewById(R.id.tidal_header_back);
        titleText = rootView.findViewById(R.id.tidal_header_title);
        // The shared header layout includes a search button, which this page hides.
        rootView.findViewById(R.id.tidal_header_search).setVisibility(View.GONE);
        accountName = rootView.findViewById(R.id.tidal_account_name);
        subscriptionText = rootView.findViewById(R.id.tidal_account_subscription);
        qualityText = rootView.findViewById(R.id.tidal_account_quality);
        qualityItem = rootView.findViewById(R.id.tidal_account_quality_item);
        signOutButton = rootView.findViewById(R.id.tidal_account_sign_out);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentalia.lpmstidalui.page.QualityChangeNotify");
        filter.setPriority(Integer.MAX_VALUE);
        qualityReceiver = new QualityChangeReceiver();
        // Registers with the in-process LocalBroadcastManager. onDestroy must unregister this same
        // instance.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(qualityReceiver, filter);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNavigator.goBack(parentFragment);
            }
        });
        qualityItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragTidalQuality fragment = new FragTidalQuality();
                FragmentNavigator.addChildFragment(parentFragment, fragment, true);
            }
        });
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out does nothing unless the host has installed PlaylistContext.callback.
                // When it has, the host receives the current account to start its login flow.
                if (PlaylistContext.callback != null) {
                    PlaylistContext.callback.navigateToLogin(parentFragment, TidalManager.getInstance().getAccount());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(qualityReceiver);
    }

    @Override
    protected void loadData() {
        // Order matches quality numbers 0, 1 and 2. Any number outside 0 to 2 would throw when
        // used as an index.
        qualityNames = new String[]{getString(R.string.new_tidal_Normal),
                getString(R.string.new_tidal_High),
                getString(R.string.new_tidal_HIFI)};
        titleText.setText(getString(R.string.new_tidal_Account));
        subscriptionText.setText(TidalManager.getInstance().getSubscription());
        TidalUserInfo tidalUserInfo = TidalAccountManager.getTidalUserInfo();
        if (tidalUserInfo != null && tidalUserInfo.getUser() != null) {
            accountName.setText(tidalUserInfo.getUser().getUsername());
        }
        if (TidalManager.getInstance().isPremium()) {
            if (PlaylistContext.callback != null) {
                // The dialog is shown before the request. Both outcomes below dismiss it by
                // calling showLoading again with false.
                LoadingDialog.showLoading(getActivity(),true,5000L, PlaylistContext.getStringById(R.string.new_tidal_Please_wait));
                PlaylistContext.callback.requestQuality("tidal", new DataCallback() {
                    @Override
                    public void onResult(int err) {
                        // A non-negative result is the quality number itself, so err 2 shows HIFI.
                        // A negative result is routed to onError, which shows the locally held
                        // quality instead.
                        if (err >= 0) {
                            LoadingDialog.showLoading(getActivity(),false,0L, "");
                            showQuality(err);
                        } else {
                            onError(new Exception("quality error = " + err));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LoadingDialog.showLoading(getActivity(),false,0L, "");
                        showQuality(TidalManager.getInstance().getCurrentQuality());
                    }
                });
            } else {
                showQuality(TidalManager.getInstance().getCurrentQuality());
            }
        } else {
            qualityItem.setVisibility(View.GONE);
        }
    }

    /**
     * The quality callback may arrive off the main thread, so text updates are posted to the main
     * looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Despite its name, the parameter is a quality number used as an index into qualityNames.
     */
    private void showQuality(final int err) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                qualityText.setText(qualityNames[err]);
            }
        });
    }

    private class QualityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zentalia.lpmstidalui.page.QualityChangeNotify".equals(intent.getAction())) {
                // Ignores any intent extras and rereads the current quality from TidalManager.
                // LocalBroadcastManager delivers on the main thread, so the text is set directly.
                qualityText.setText(qualityNames[TidalManager.getInstance().getCurrentQuality()]);
            }
        }
    }
}
