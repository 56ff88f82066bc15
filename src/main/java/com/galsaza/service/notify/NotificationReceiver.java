/*
 * Matches the incoming intent's action against the five action strings and acts on it at once. The
 * three playback actions use the current speaker's provider from WAApplication and do nothing when
 * no speaker is current. The launch and close actions need only the receiver's Context.
 */
package com.galsaza.service.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.PingService;

/**
 * Carries out the buttons of PingService's notification on the current speaker: play/pause,
 * previous, next; "back to app" brings the app to the front and "close" stops the service.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * An intent is acted on only when its action equals one of these strings exactly; any other
     * action reaches the default case and is ignored.
     */
    public static final String ACTION_BACKUP_APP = "com.galsaza.service.ACTION_BACKUP_APP";
    public static final String ACTION_PLAY_BTN = "com.galsaza.service.ACTION_PLAY_BUTTON";
    public static final String ACTION_PLAY_PREVIOUS = "com.galsaza.service.ACTION_PLAY_PREVIOUS";
    public static final String ACTION_PLAY_NEXT = "com.galsaza.service.ACTION_PLAY_NEXT";
    public static final String ACTION_CLOSE_APP = "com.galsaza.service.ACTION_CLOSE_APP";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action returns early; a switch on a null String would throw
        // NullPointerException.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        DlnaServiceProvider service = WAApplication.instance.getCurrentDeviceService();
        switch (action) {
            case ACTION_PLAY_BTN:
                if (service != null) {
                    DeviceItem device = WAApplication.instance.currentDevice;
                    // The button toggles from the last status the app holds: only exactly
                    // "PLAYING" sends pause, and any other status, or no current device, sends
                    // play.
                    boolean playing = device != null && "PLAYING".equals(device.devInfoExt.getDlnaPlayStatus());
                    if (playing) {
                        service.pause();
                    } else {
                        service.play();
                    }
                }
                break;
            case ACTION_PLAY_PREVIOUS:
                if (service != null) {
                    service.previous();
                }
                break;
            case ACTION_PLAY_NEXT:
                if (service != null) {
                    service.next();
                }
                break;
            case ACTION_BACKUP_APP:
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    // NEW_TASK is needed to start an activity from a receiver's Context;
                    // REORDER_TO_FRONT brings an existing instance of the launch activity forward.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(launch);
                }
                break;
            case ACTION_CLOSE_APP:
                // Only PingService is stopped here, not MusicControlService.
                context.stopService(new Intent(context, PingService.class));
                break;
            default:
                break;
        }
    }
}
