/*
 * Background service that, once created, listens for the screen turning off or on and, 100 ms
 * after either event, starts LPLockActivity. onCreate registers the inner receiver and onDestroy
 * unregisters that same instance, so the field must stay set between the two calls.
 */
package com.galsaza.lock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

public class LockService extends Service {
    ScreenBroadcastReceiver screenReceiver;


    public LockService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        screenReceiver = new ScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);

    }

    private void launchLockScreen(Intent intent) {
        String action = intent.getAction();
        Intent mIntent = new Intent(LockService.this, LPLockActivity.class);
        // A Service has no activity task of its own, so Android requires FLAG_ACTIVITY_NEW_TASK
        // when starting an activity from here.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mIntent);
    }

    public class ScreenBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Screen-off and screen-on lead to the same launch. The launch is posted with a 100 ms
            // delay instead of being run directly in onReceive.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchLockScreen(intent);
                }
            }, 100);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives binders no interface, so this service does its work only when
        // started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenReceiver);
    }
}
