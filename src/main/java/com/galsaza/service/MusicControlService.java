/*
 * Keeps an ongoing foreground notification (id 1001) with previous, play/pause, next and hide
 * buttons in step with the current device's playback. onCreate builds a compact and a large custom
 * view, posts them through startForeground, subscribes to AlbumInfoManager and registers a
 * receiver for the button broadcasts. Observer messages may arrive on any thread, so they are
 * posted to a main-looper handler that repaints the cover, the track text and the play icon, then
 * re-posts the notification. Button taps are turned into next, previous, play or pause calls on
 * the application's current service, using the device held in
 * WAApplication.instance.currentDevice.
 */
package com.galsaza.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.SplashActivity;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.deezer.DeezerAlbumInfo;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MusicControlService extends Service implements Observer {
    /**
     * Evaluated when the class is loaded, so WAApplication.instance must already exist by then;
     * the channel id is the package name followed by ":music".
     */
    private static final String channelId = WAApplication.instance.getPackageName()+":music";

    private NotificationManager notificationManager;
    private androidx.core.app.NotificationCompat.Builder notificationBuilder;

    private RemoteViews compactView;
    private RemoteViews largeView;

    private BroadcastReceiver actionReceiver;

    /**
     * The shown code only writes this: true when the hide button stops the service, and back to
     * false when a new instance is created.
     */
    public static boolean isNotificationHidden=false;

    /**
     * Bound to the main looper, so every view edit and notify triggered by observer messages runs
     * on the main thread; onDestroy clears its queue.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set in onDestroy so that Glide callbacks or handler work arriving late do not re-post the
     * notification after stopForeground has removed it.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // createNotification must run before startForeground because it creates
        // notificationBuilder; the receiver and observer are registered only after the
        // notification is up.
        isNotificationHidden=false;
        // create notification
        createNotification();

        // display notification
        startForeground(1001, notificationBuilder.build());

        // register action listener
        registerActionReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // compactView is created in onCreate, so on a normal start this check passes and every
        // start command repaints the whole notification.
        if (compactView != null) {
            refreshNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the handler queue is cleared, so anything already running finds the flag and
        // skips posting.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        // Pairs with registerActionReceiver; the observer removal on the next line also undoes the
        // addObserver made there.
        unregisterReceiver(actionReceiver);
        AlbumInfoManager.getInstance().deleteObserver(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only prepares state and does not post anything; the first post is the startForeground call
     * in onCreate. Each view is inflated once, with its click intents bound when it is created.
     */
    private void createNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        if (compactView == null) {
            compactView = new RemoteViews(getPackageName(), R.layout.notification_music_control);
            bindClickIntents(compactView);
        }
        if (largeView == null) {
            largeView = new RemoteViews(getPackageName(), R.layout.notification_music_control_large);
            bindClickIntents(largeView);
        }

        // With no current device the subtext is an empty string; updateNotification refreshes it
        // on every post.
        String deviceName = WAApplication.instance.currentDevice==null ? "" : WAApplication.instance.currentDevice.Name;

        // The custom compact and big views sit inside DecoratedCustomViewStyle. A tap on the body
        // broadcasts ACTION_OPEN_APPLICATION to this service's receiver instead of starting an
        // activity directly. The notification is ongoing and not auto-cancelled, so it can only be
        // removed through the hide button or by stopping the service.
        notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, channelId)
                .setContentTitle((CharSequence) SkinStrings.getString("app_title"))
                .setSubText(deviceName)
                .setSmallIcon(R.drawable.icon)
                .setCustomContentView(compactView)
                .setCustomBigContentView(largeView)
                .setContentIntent(buildPendingIntent(ACTION_OPEN_APPLICATION))
                .setPriority(0)
                .setCategory("service")
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());


    }

    /**
     * Each string is used both as the action of a broadcast PendingIntent and as an entry in the
     * receiver's IntentFilter, so the two sides must match exactly.
     */
    private static final String ACTION_PLAY_PAUSE = "action play_pause";
    private static final String ACTION_PREV = "action previous";
    private static final String ACTION_NEXT = "action next";
    private static final String ACTION_CLOSE = "action hide notification";
    private static final String ACTION_OPEN_APPLICATION = "action open application";

    /**
     * The same view ids exist in both layouts, which lets one method wire either view.
     */
    private void bindClickIntents(RemoteViews notificationView) {
        notificationView.setOnClickPendingIntent(R.id.iv_previous, buildPendingIntent(ACTION_PREV));
        notificationView.setOnClickPendingIntent(R.id.iv_play_pause, buildPendingIntent(ACTION_PLAY_PAUSE));
        notificationView.setOnClickPendingIntent(R.id.iv_next, buildPendingIntent(ACTION_NEXT));
        notificationView.setOnClickPendingIntent(R.id.tv_hide, buildPendingIntent(ACTION_CLOSE));
    }

    /**
     * Every PendingIntent uses request code 0. They stay distinct only because the action strings
     * differ, since intent matching compares actions. FLAG_UPDATE_CURRENT reuses an existing
     * matching PendingIntent.
     */
    private PendingIntent buildPendingIntent(String actionName) {
        Intent intent = new Intent(actionName);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs only on API 26 and above, creates the channel once, and leaves an existing channel and
     * its user settings untouched. IMPORTANCE_LOW shows the notification without sound.
     */
    private void createChannel() {
        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, "music control", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("music control");
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Both the observer and the receiver registered here are released in onDestroy.
     */
    private void registerActionReceiver() {
        AlbumInfoManager.getInstance().addObserver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PREV);
        intentFilter.addAction(ACTION_PLAY_PAUSE);
        intentFilter.addAction(ACTION_NEXT);
        intentFilter.addAction(ACTION_CLOSE);
        intentFilter.addAction(ACTION_OPEN_APPLICATION);

        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("MusicControlService", "onReceive: "+intent.getAction());
                // Switching on a null string would throw, so broadcasts without an action are
                // ignored.
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case ACTION_PREV:
                            skipPrevious();
                            break;
                        case ACTION_PLAY_PAUSE:
                            togglePlayPause();
                            break;
                        case ACTION_NEXT:
                            skipNext();
                            break;
                        case ACTION_CLOSE:
                            // stopSelf leads to onDestroy, which calls stopForeground(true) and
                            // removes the notification.
                            isNotificationHidden=true;
                            stopSelf();
                            break;
                        case ACTION_OPEN_APPLICATION:
                            openApplication(context);
                            break;
                    }
                }
            }
        };

        registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * Looks through up to 100 running tasks for one whose top activity belongs to this package and
     * restarts that activity class with NEW_TASK | SINGLE_TOP, bringing it forward. If no task
     * matches, it opens SplashActivity instead.
     */
    private void openApplication(Context context) {

        // 获取ActivityManager
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // 获取最近运行的任务列表
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(100);

        // A null task list returns without launching anything, not even the splash screen.
        if(runningTasks==null){
            return;
        }
        for(ActivityManager.RunningTaskInfo task : runningTasks){
            if (task.topActivity.getPackageName().equals(context.getPackageName())) {

                try {
                    // If the class name cannot be resolved, the exception is printed and the
                    // method still returns below, so the splash fallback is not reached.
                    Intent lodaIntent = new Intent(context, Class.forName(task.topActivity.getClassName()));

                    lodaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(lodaIntent);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                // Only the first matching task is used.
                return;
            }
        }
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);

    }

    @Override
    public void update(Observable o, Object arg) {
        // The cast assumes every notification from AlbumInfoManager carries an AlbumInfoMessage;
        // any other argument throws here, on the notifying thread.
        AlbumInfoMessage message = (AlbumInfoMessage) arg;
        handler.post(() -> handleMessage(message));

    }

    /**
     * A cover message only starts a new cover load, which posts the notification itself when Glide
     * finishes. A play-status message redraws the cover and the icon and posts at once. Every
     * other type does a full refresh that also updates the title and artist text.
     */
    private void handleMessage(AlbumInfoMessage message) {
        switch (message.getType()) {
            case TYPE_UPDATE_COVER:
                updateAlbumCover();
                break;
            case TYPE_UPDATE_PLAYSTATUS:
                updateAlbumCover();
                updatePlayStatus();
                updateNotification();
                break;
            default:
                refreshNotification();
                break;
        }
    }

    /**
     * The cover load is asynchronous, so the text and icon are posted first by updateNotification
     * and the cover arrives in a second post from the Glide callback.
     */
    private void refreshNotification() {
        updateAlbumCover();
        updateTrackText(compactView);
        updateTrackText(largeView);
        updatePlayStatus();
        updateNotification();
    }

    /**
     * Does nothing without a current device or its extended info. For the one source and medium
     * pair tested below, if albumInfo is not the matching subtype, no command is sent at all. For
     * example, skiplimit 2 sends nothing and skiplimit 0 sends next. Every other source always
     * sends next.
     */
    private void skipNext() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) return;
        DeviceInfoExt ext = deviceItem.devInfoExt;
        if (ext == null) return;

        String trackSource = ext.getDlnaTrackSource();
        String playMedium = ext.getDlnaPlayMedium();
        if (trackSource.equals("Deezer") && playMedium.equals("STATION-NETWORK")) { // Deezer radio skips only when skiplimit <= 0
            if (ext.albumInfo instanceof DeezerAlbumInfo) {
                DeezerAlbumInfo deezerAlbumInfo = (DeezerAlbumInfo) ext.albumInfo;
                LogHelper.AppLogger.log("MUZO-UI", "Deezer skiplimit:" + deezerAlbumInfo.skiplimit);
                if (deezerAlbumInfo.skiplimit <= 0) {
                    WAApplication.instance.getCurrentService().next();
                }
            }
        } else {
            WAApplication.instance.getCurrentService().next();
        }
    }

    /**
     * Restarts mPausePlayDelayedTimer, then maps the old status to a command and an optimistic
     * local status: STOPPED plays and becomes PLAYING, PLAYING pauses and becomes PAUSED_PLAYBACK,
     * and PAUSED_PLAYBACK plays. Any other status, such as NO_MEDIA_PRESENT, sends nothing and
     * writes the old value back.
     */
    private void togglePlayPause() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) return;
        DeviceInfoExt ext = deviceItem.devInfoExt;
        if (ext == null) return;
        WAApplication.instance.currentDevice.devInfoExt.mPausePlayDelayedTimer.updateStartTime();


        String old = ext.getDlnaPlayStatus();
        String trackSource = ext.getDlnaTrackSource();
        String newStatus = old;
        if (old.equals("STOPPED")) {
            WAApplication.instance.getCurrentService().play();
            newStatus = "PLAYING";

        } else if (old.equals("PLAYING")) {
            WAApplication.instance.getCurrentService().pause();
            newStatus = "PAUSED_PLAYBACK";

        } else if (old.equals("PAUSED_PLAYBACK")) {
            WAApplication.instance.getCurrentService().play();
            // For the one excluded source the local status stays PAUSED_PLAYBACK after play is
            // sent, and it changes only when the device reports a new status.
            if (!trackSource.equals("Prime"))
                newStatus = "PLAYING";

        }
        ext.setDlnaPlayStatusByLocal(newStatus);
    }

    /**
     * Sends previous only while mPreviousDelayedTimer reports valid. Each accepted press restarts
     * the timer, so presses that follow too soon after it are dropped.
     */
    private void skipPrevious() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) return;
        if (deviceItem.devInfoExt == null) return;
        if (!deviceItem.devInfoExt.mPreviousDelayedTimer.isValidate()) //防止连续点击
            return;
        WAApplication.instance.currentDevice.devInfoExt.mPreviousDelayedTimer.updateStartTime();
        WAApplication.instance.getCurrentService().previous();
    }

    /**
     * Only edits the views; callers post the result with updateNotification. The first switch acts
     * only on NO_MEDIA_PRESENT, where it shows the placeholder text. The second shows the play
     * icon for STOPPED or PAUSED_PLAYBACK and the pause icon for PLAYING; any other status leaves
     * the icon as it was.
     */
    private void updatePlayStatus() {

        if (isPlaybackInfoMissing()) {
            return;
        }

        DeviceInfoExt ext = WAApplication.instance.currentDevice.devInfoExt;
        Log.e("MusicControlService", "updatePlayStatus: "+ext.getDlnaPlayStatus());

        switch (ext.getDlnaPlayStatus()) {
            case "STOPPED":
            case "PAUSED_PLAYBACK":
                break;
            case "PLAYING":
                break;
            case "NO_MEDIA_PRESENT":
                showNoPlayingInfo();
                break;

        }

        switch (ext.getDlnaPlayStatus()) {
            case "STOPPED":
            case "PAUSED_PLAYBACK":
                largeView.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_notification_play);
                compactView.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_notification_play);
                break;
            case "PLAYING":
                largeView.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_notification_pause);
                compactView.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_notification_pause);
                break;
        }
    }

    /**
     * Loads albumArtURI as a Bitmap through Glide. Both outcomes update both views and post the
     * notification from the callback, so the cover appears in a later post than the text.
     */
    private void updateAlbumCover() {
        if (isPlaybackInfoMissing()) {
            return;
        }
        DeviceInfoExt ext = WAApplication.instance.currentDevice.devInfoExt;
        AlbumInfo albumInfo = ext.albumInfo;

        Glide.with(this)
                .load(albumInfo.albumArtURI)
                .asBitmap()
                .into(new SimpleTarget() {
                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                        applyBitmap((Bitmap) resource, glideAnimation);
                    }

                    // A plain helper rather than an override; onResourceReady casts the untyped
                    // resource to Bitmap and passes it here.
                    public void applyBitmap(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        Log.e("MusicControlService", "onResourceReady: success");
                        compactView.setImageViewBitmap(R.id.iv_img_album, bitmap);
                        largeView.setImageViewBitmap(R.id.iv_img_album, bitmap);
                        updateNotification();
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // On failure the compact view gets the small placeholder and the large
                        // view gets the full-size placeholder.
                        compactView.setImageViewResource(R.id.iv_img_album, R.drawable.ic_notification_album_cover_s);
                        largeView.setImageViewResource(R.id.iv_img_album, R.drawable.ic_notification_album_cover);
                        updateNotification();
                    }
                });
    }

    /**
     * Builds a new Notification from the shared builder so that every RemoteViews change made
     * since the last post is included. Posting with the same id 1001 replaces the foreground
     * notification.
     */
    private void updateNotification() {
        if (destroyed) {
            return;
        }

        String deviceName = WAApplication.instance.currentDevice==null ? "" : WAApplication.instance.currentDevice.Name;
        notificationBuilder.setSubText(deviceName);

        notificationManager.notify(1001, notificationBuilder.build());
    }

    private void updateTrackText(RemoteViews notificationView) {

        if (isPlaybackInfoMissing()) {
            return;
        }

        // isPlaybackInfoMissing has just confirmed that the device, its extended info and
        // albumInfo are all non-null.
        AlbumInfo albumInfo = WAApplication.instance.currentDevice.devInfoExt.albumInfo;

        notificationView.setTextViewText(R.id.tv_song_title, albumInfo.title);
        notificationView.setTextViewText(R.id.tv_song_singer, albumInfo.artist);
    }

    /**
     * Besides answering, this changes state. With no current device it stops the service. With
     * missing extended info or album info it puts the placeholder text into the views but does not
     * post it, so the text appears only after the caller's next updateNotification.
     */
    private boolean isPlaybackInfoMissing() {
        if (WAApplication.instance.currentDevice == null) {
            stopSelf();
            return true;
        }
        if (WAApplication.instance.currentDevice.devInfoExt == null) {
            showNoPlayingInfo();
            return true;
        }
        if (WAApplication.instance.currentDevice.devInfoExt.albumInfo == null) {
            showNoPlayingInfo();
            return true;
        }
        return false;
    }

    /**
     * Only changes the views; nothing is shown until updateNotification builds and posts again.
     */
    private void showNoPlayingInfo() {
        compactView.setTextViewText(R.id.tv_song_title, "No playing information");
        compactView.setTextViewText(R.id.tv_song_singer, "");
        largeView.setTextViewText(R.id.tv_song_title, "No playing information");
        largeView.setTextViewText(R.id.tv_song_singer, "");
    }
}
