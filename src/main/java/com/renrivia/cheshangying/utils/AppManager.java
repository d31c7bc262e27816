/*
 * Holds one process-wide stack of activities so that a single call can finish all of them.
 * getInstance creates the instance on first use, and nothing here synchronises that first call.
 * Activities only enter through addActivity and only leave when finishAllActivities empties the
 * stack.
 */
package com.renrivia.cheshangying.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps every activity BaseActivity creates, so logging out can close them all.
 */
public class AppManager {

    private static AppManager instance;
    private final Stack<Activity> activities = new Stack<Activity>();

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void finishAllActivities() {
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clearing drops the references even to activities that were already finishing, so the
        // next session starts from an empty stack.
        activities.clear();
    }
}
