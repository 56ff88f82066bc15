/*
 * Runs a foreground service whose ongoing notification (id 3) has a single custom view with title
 * and artist text and play, previous, next and close buttons. Each button and the notification
 * body send a broadcast handled by a NotificationReceiver that onCreate registers. When
 * AppConfig.enableServiceNotification is on, onStartCommand posts a "no song" notification, and
 * each TYPE_UPDATE_ALBUMINFO message from AlbumInfoManager repaints it with the current device's
 * title and artist. onDestroy unregisters the receiver and observer, releases resources and
 * removes the notification.
 */
package com.galsaza.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.service.notify.NotificationReceiver;
import com.galsaza.utils.AppFlavorUtils;

import config.AppConfig;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PingService extends Service implements Observer {
    /**
     * These five action strings are registered in the IntentFilter in onCreate and used as the
     * actions of the button intents in showNotification, so the two sides must stay identical.
     */
    private static final String ACTION_BACKUP_APP = "com.galsaza.service.ACTION_BACKUP_APP";
    private static final String ACTION_PLAY_BTN = "com.galsaza.service.ACTION_PLAY_BUTTON";
    private static final String ACTION_PLAY_PREVIOUS = "com.galsaza.service.ACTION_PLAY_PREVIOUS";
    private static final String ACTION_PLAY_NEXT = "com.galsaza.service.ACTION_PLAY_NEXT";
    private static final String ACTION_CLOSE_APP = "com.galsaza.service.ACTION_CLOSE_APP";
    private static final String CHANNEL_ID = "com.galsaza.service.CHANNEL_ID";
    private static final String CHANNEL_NAME = "com.galsaza.service.CHANNEL_NAME";

    /**
     * The same id is used by startForeground, notify and cancel, so each post replaces the
     * previous notification.
     */
    private final int notifyId = 3;
    private Timer timer = null;
    private NotificationManager notificationManager;
    private MediaPlayer mediaPlayer = null;
    NotificationReceiver notifyReceiver;
    Notification notification;
    RemoteViews notificationView;
    Intent playIntent;
    Intent previousIntent;
    Intent nextIntent;
    Intent closeIntent;
    Intent backupIntent;
    private ExecutorService executor;
    private boolean isForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Removed again in onDestroy.
        AlbumInfoManager.getInstance().addObserver(this);

        executor = Executors.newFixedThreadPool(5);
        // The flag is an instance field that starts false, so a fresh instance registers here;
        // onDestroy unregisters only when the flag is set.
        if (!receiverRegistered) {
            receiverRegistered = true;
            notifyReceiver = new NotificationReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_BACKUP_APP);
            intentFilter.addAction(ACTION_PLAY_BTN);
            intentFilter.addAction(ACTION_PLAY_PREVIOUS);
            intentFilter.addAction(ACTION_PLAY_NEXT);
            intentFilter.addAction(ACTION_CLOSE_APP);

            registerReceiver(notifyReceiver, intentFilter);

        }
    }

    /**
     * The field keeps its reference after release.
     */
    private void releasePlayer() {
        if (null != mediaPlayer) {
            mediaPlayer.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With notifications disabled, this method never calls startForeground. START_NOT_STICKY
        // means the system does not recreate the service after killing it unless start intents are
        // still pending.
        if (AppConfig.enableServiceNotification) {


            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            showNotification(SkinStrings.getString("mymusic_No_song"), "");
        }

        return START_NOT_STICKY;
    }

    /**
     * Each of the five intents is created once and then reused. Every broadcast PendingIntent uses
     * request code 0 with FLAG_UPDATE_CURRENT, and only the different actions keep them apart. The
     * title and artist are written into the shared view before posting.
     */
    private void showNotification(String title, String artist) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        if (backupIntent == null) {
            backupIntent = new Intent(ACTION_BACKUP_APP);
        }
        // This PendingIntent opens from the body of the notification, not from a button.
        PendingIntent backupPendingIntent = PendingIntent.getBroadcast(this, 0, backupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (notificationView == null) {
            notificationView = new RemoteViews(getPackageName(), R.layout.notification);
        }
        notificationView.setTextViewText(R.id.notification_text_title, title);
        notificationView.setTextViewText(R.id.notification_text_artist, artist);

        if (playIntent == null) {
            playIntent = new Intent(ACTION_PLAY_BTN);
        }
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.notification_button_play, playPendingIntent);

        if (previousIntent == null) {
            previousIntent = new Intent(ACTION_PLAY_PREVIOUS);
        }
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(this, 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.notification_button_prev, previousPendingIntent);


        if (nextIntent == null) {
            nextIntent = new Intent(ACTION_PLAY_NEXT);
        }
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.notification_button_next, nextPendingIntent);

        if (closeIntent == null) {
            closeIntent = new Intent(ACTION_CLOSE_APP);
        }
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.notification_button_close, closePendingIntent);

        // On API 26 and above the channel must exist before the notification is posted, because
        // the notification is attached to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        // The Notification is built only on the first call, so its title, ticker, content text and
        // view reference are fixed then; later calls change only the view's text and click intents
        // and post the same object again.
        if (notification == null) {
            notification = new androidx.core.app.NotificationCompat.Builder(this)
                    .setContentTitle((CharSequence) SkinStrings.getString("app_title"))
                    .setTicker(SkinStrings.getString("app_title"))
                    .setContentText((CharSequence) SkinStrings.getString("Do not stop the service and may interrupt music playback on this device."))
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(backupPendingIntent)
                    .setCustomContentView(notificationView)
                    .setOngoing(true)
                    .setChannelId(CHANNEL_ID)
                    .build();
        }


        // Chooses between startForeground and a plain notify; both use notifyId, so either call
        // replaces the same notification.
        if (isForeground) {
            notificationManager.notify(notifyId, notification);
        } else {
            startForeground(notifyId, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the channel only when it does not exist yet, leaving an existing channel's settings
     * as they are; IMPORTANCE_LOW means no sound.
     */
    private void createChannel() {
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Channel ID for galsaza");
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Gets its own NotificationManager, so it works even when onStartCommand never ran and the
     * field is still null.
     */
    private void cancelNotification() {
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mgr.cancel(notifyId);
        stopForeground(true);
    }

    /**
     * Undoes onCreate and onStartCommand in turn: the receiver, the notifications posted through
     * the field's manager, the observer, the timer, the player, and finally the foreground
     * notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(notifyReceiver);
        }

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        AlbumInfoManager.getInstance().deleteObserver(this);

        cancelTimer();
        releasePlayer();
        cancelNotification();


    }

    /**
     * Set and cleared only in onCreate and onDestroy, to keep the registration and unregistration
     * of notifyReceiver paired.
     */
    boolean receiverRegistered = false;


    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * Runs on whichever thread calls notifyObservers, with no handler post. It ignores null data,
     * other object types and every message type except TYPE_UPDATE_ALBUMINFO.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data == null) {
            return;
        }

        if (data instanceof AlbumInfoMessage) {
            AlbumInfoMessage message = (AlbumInfoMessage) data;
            if (message.getType().equals(MessageAlbumType.TYPE_UPDATE_ALBUMINFO)) {
                refreshAlbumInfo();
            }
        }
    }

    /**
     * Does nothing while service notifications are disabled. A null title becomes "", and an empty
     * title falls back to "mymusic_No_song". When
     * org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isTuneIn accepts the source and the flavor is
     * enabled, the artist becomes the "content_TuneIn" string.
     */
    private void refreshAlbumInfo() {
        if (!AppConfig.enableServiceNotification) {
            return;
        }

        String title = "";
        String artist = "";

        // With no current device, the title stays empty and later falls back to "mymusic_No_song",
        // and the artist stays empty.
        DeviceItem deviceItem = WAApplication.instance.currentDevice;

        if (deviceItem != null) {
            DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;
            title = deviceInfoExt.albumInfo.title;

            title = title == null ? "" : title;

            String source = deviceInfoExt.getDlnaTrackSource();
            // The artist is passed on as read, so a null value is handed straight to
            // setTextViewText.
            artist = deviceInfoExt.albumInfo.artist;

            if (org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isTuneIn(source) && AppFlavorUtils.isFlavorEnabled()) {
                artist = SkinStrings.getString("content_TuneIn");
            }
        }

        if (TextUtils.isEmpty(title)) {
            title = SkinStrings.getString("mymusic_No_song");
        }

        // This reuses the Notification built on the first call and changes only the view's text
        // before posting again.
        showNotification(title, artist);
    }
}
