/*
 * Holds the fields for a smart-link configuration screen: the host context, status and hint text
 * views, a progress wheel, a timer, start and end times, and one shared SmartLinkClient. It builds
 * no view, because onCreateView returns null. onCreate caches the host activity. onDestroy removes
 * the fragment from the EasyLinkObservable singleton, and the observer callback has an empty body.
 */
package com.galsaza.view.pagesmsccontent.easylink.yz_easylink;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidwiimusdk.library.smartlinkver2.SmartLinkClient;
import com.views.view.progress.ProgressWheel;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class FragEasyYZLinkConfig extends FragEasyYZLinkBackBase implements Observer {
    private Context activity;
    private View contentView = null;
    private TextView statusText = null;
    private TextView hintText = null;
    private ProgressWheel progressWheel = null;
    Handler handler = new Handler();
    /**
     * Kept in an AtomicBoolean so the started flag can be read and set in one step from any
     * thread.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    Timer timer = null;
    long startTime = 0;
    long endTime = 0;
    /**
     * This field is static, so every instance of this fragment shares one client, and the client
     * outlives each of them.
     */
    public static SmartLinkClient smartLinkClient = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is read in onCreate, when the fragment is attached, and the result is stored
        // as a plain Context.
        this.activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public synchronized void update(Observable observable, Object data) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detach from the observable returned by EasyLinkObservable.getInstance() so it stops notifying this fragment once
        // destroyed.
        org.teleal.cling.android.EasyLinkObservable.getInstance().deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
