/*
 * Keeps one process-wide list of open screens so they can be closed together, or all but one.
 * Screens join through addActivity and leave through removeActivity. finishAll finishes every
 * entry but keeps the list as it is, while finishAllExcept finishes the others and also drops them
 * from the list.
 */
package com.galnenor.iot.lilly.util;

import android.app.Activity;

import com.galnenor.iot.lilly.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityStack {
    private static volatile ActivityStack instance;

    /**
     * Double-checked locking: the volatile field ensures a second thread never sees a partly built
     * instance.
     */
    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    private List<BaseActivity> activities = new ArrayList<>();

    private ActivityStack() {
    }

    public void addActivity(BaseActivity activity) {
        if (activities == null) {
            activities = new ArrayList<>();
        }
        activities.add(activity);
    }

    public void finishAll() {
        // Entries stay in the list here, so a later call finishes the same activities again.
        for (Activity activity : activities) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public void finishAllExcept(BaseActivity excludeActivity) {
        Iterator<BaseActivity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            BaseActivity activity = iterator.next();
            // equals is called on excludeActivity, so it must not be null; removal goes through
            // the iterator to avoid ConcurrentModificationException.
            if (!excludeActivity.equals(activity)) {
                activity.finish();
                iterator.remove();
            }
        }
        System.gc();
    }

    public void removeActivity(BaseActivity activity) {
        if (activities != null) {
            activities.remove(activity);
        }
    }
}
