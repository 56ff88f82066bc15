/*
 * Turns Android activity lifecycle callbacks into app-wide foreground and background events by
 * counting started activities, and logs each activity creation. Each call registers its own
 * callback object with its own counter, so separate registrations track state independently.
 */
package com.zentalia.bonjour.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zentalia.bonjour.logging.AppLogger;

public class ActivityLifecycleMonitor {

    public interface ForegroundListener {
        public void onForeground();

        public void onBackground();
    }

    public static void registerForegroundListener(final Context context, final ForegroundListener listener) {
        // Only an Application instance passes; null, or any other Context such as an Activity,
        // throws.
        if (context == null || !(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be your ApplicationContext");
        }

        Application application = (Application) context;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Number of activities started but not yet stopped; 0 means none is visible.
            int activityCount = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AppLogger.info("UI", "page=" + activity.getClass().getSimpleName() + ":onCreate");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Checked before the increment, so only the 0 to 1 step fires onForeground; moving
                // from one activity to another keeps the count above zero.
                if (activityCount == 0 && listener != null) {
                    listener.onForeground();
                }
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The count drops first, so onBackground fires exactly when the last started
                // activity stops.
                activityCount--;
                if (activityCount == 0 && listener != null) {
                    listener.onBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
