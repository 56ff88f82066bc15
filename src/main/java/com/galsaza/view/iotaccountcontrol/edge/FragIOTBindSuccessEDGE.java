/*
 * Success page of the device-binding flow. On first creation it applies the theme, asks
 * WAApplication for a 5-second countdown dialog, and schedules a step 2 seconds later. That step
 * opens the "iot instruction helper" page when the host reports it came from easylink, and
 * otherwise finishes the activity. onDestroyView calls toggleLoadingDialog with false before the
 * view is torn down.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Fragment shown after the device is successfully bound.
 * After a short delay it shows the IoT instruction helper or finishes the activity.
 */
public class FragIOTBindSuccessEDGE extends FragDirectLinkBase {
    private View rootView = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Built once, so the countdown and delayed navigation are set up only on first
            // creation.
            rootView = inflater.inflate(R.layout.frag_direct_iot_add_success, null);
            initViews();
            setListeners();
            setupContent();
        }
        return rootView;
    }

    public void initViews() {
        setHeaderTitle(rootView, SkinStrings.getString("ALMOST DONE"));
        setHeaderBackVisible(rootView, false);
        setHeaderNextVisible(rootView, false);
    }

    public void setupContent() {
        hideLoading();
        // 5000L is the countdown length in milliseconds; no callback is passed.
        WAApplication.instance.showCountdownDialog(getActivity(), 5000L, null);

        // Auto-navigate after 2 seconds
        if (getActivity() != null) {
            // Emits one value after 2000 ms on the io scheduler and delivers it on the main
            // thread, so onDelayDone runs about 2 seconds after setup.
            Flowable.just(Boolean.valueOf(true))
                    .delay(2000L, TimeUnit.MILLISECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onDelayDone);
        }
    }

    private void onDelayDone(Boolean aBoolean) {
        // The fragment may be detached when the delay ends; then no navigation happens.
        if (getActivity() == null) {
            return;
        }
        navigateNext();
    }

    private void navigateNext() {
        // Chooses the helper page or finishing the activity, depending on the host's
        // isFromEasylink.
        if (((AccountLoginActivity) getActivity()).isFromEasylink()) {
            ((AccountLoginActivity) getActivity()).showFragmentByTag("iot instruction helper", true);
        } else {
            // Otherwise finish the activity
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        // Runs before the base teardown, while getActivity is normally still available.
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        super.onDestroyView();
    }

    private void hideLoading() {
        updateTheme(rootView);
    }

    public void setListeners() {
    }
}
