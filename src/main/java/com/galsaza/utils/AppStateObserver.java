package com.galsaza.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;

/**
 * Follows which of the app's screens is in front and logs when the app comes to the foreground
 * (its first screen starts) and goes to the background (its last screen stops). The services
 * themselves are resumed and paused by WAApplication's process lifecycle observer.
 */
public class AppStateObserver implements Application.ActivityLifecycleCallbacks {

    private static final AppStateObserver INSTANCE = new AppStateObserver();

    private WAApplication app;
    private int started = 0;

    public static AppStateObserver getInstance() {
        return INSTANCE;
    }

    public void register(WAApplication application) {
        app = application;
        started = 0;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregister(WAApplication application) {
        application.unregisterActivityLifecycleCallbacks(this);
        app = null;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        if (started == 1 && app != null) {
            LogHelper.AppLogger.info("UI", "AppStateObserver: foreground with " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started = Math.max(0, started - 1);
        if (started == 0 && app != null) {
            LogHelper.AppLogger.info("UI", "AppStateObserver: background after " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
