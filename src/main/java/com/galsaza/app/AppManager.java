package com.galsaza.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The stack of open screens that register themselves, so a flow can close a screen or every
 * screen of a class from elsewhere.
 */
public class AppManager {

    private static final AppManager INSTANCE = new AppManager();

    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addActivity(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void registerActivity(Activity activity) {
        addActivity(activity);
    }

    public void register(Activity activity) {
        addActivity(activity);
    }

    public synchronized void unregister(Activity activity) {
        activities.remove(activity);
    }

    /** Closes a screen that registered itself with registerActivity, at the end of its flow. */
    public void unregisterActivity(Activity activity) {
        finishActivity(activity);
    }

    /** Closes the screen and forgets it. */
    public synchronized void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activities.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Closes every registered screen of the class. */
    public synchronized void finishActivity(Class<?> activityClass) {
        Iterator<Activity> it = activities.iterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            if (activity.getClass().equals(activityClass)) {
                it.remove();
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }
}
