package com.galsaza.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repeating system alarms that broadcast an action, for work that must run while the app sleeps.
 */
public class AlarmTimerUtils {

    private static final Map<String, Integer> REQUEST_CODES = new ConcurrentHashMap<>();

    private static PendingIntent pendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Broadcasts action first at triggerAt (wall-clock ms), then every interval ms. */
    public static void startRepeatingAlarm(Context context, long triggerAt, long interval, String action, int requestCode) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            REQUEST_CODES.put(action, requestCode);
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, pendingIntent(context, action, requestCode));
        }
    }

    /** Stops the alarm that broadcasts action. */
    public static void cancelAlarm(Context context, String action) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            Integer requestCode = REQUEST_CODES.remove(action);
            alarms.cancel(pendingIntent(context, action, requestCode != null ? requestCode : 0));
        }
    }
}
