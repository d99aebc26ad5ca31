package com.tallanix.idea.utils;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Tracks activities so that they can be closed together, for example after login or logout.
 */
public class ActivityTerminateManager {
    private ArrayList<Activity> mActivities;
    private static ActivityTerminateManager sInstance;

    private ActivityTerminateManager() {
        mActivities = new ArrayList<>();
    }

    public static ActivityTerminateManager getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityTerminateManager();
        }
        return sInstance;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * Finishes every tracked activity and forgets them. A copy is walked, since finishing may lead
     * to removeActivity.
     */
    public void finishActivityList() {
        for (Activity activity : new ArrayList<>(mActivities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        mActivities.clear();
    }
}
