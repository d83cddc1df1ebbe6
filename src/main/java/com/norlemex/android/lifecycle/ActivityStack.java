/*
 * Process-wide singleton listing the live activities in creation order and the one currently
 * resumed, filled in by `ActivityLifecycleListener`. It answers which page is current and whether
 * the app is in the background.
 */
package com.norlemex.android.lifecycle;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.ui.UILayerHost;
import com.norlemex.android.util.NorlemexLog;

import java.util.LinkedList;
import java.util.List;

public final class ActivityStack {

    protected final String tag = this.getClass().getSimpleName();

    private Activity resumedActivity; // 处于 onResume 状态的 activity
    private List<Activity> activities;

    private ActivityStack() {
    }

    private static volatile ActivityStack instance;

    /**
     * Double-checked locking on the class; the volatile field makes a fully built instance visible
     * to other threads.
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


    public void setResumedActivity(Activity resumedActivity) {
        this.resumedActivity = resumedActivity;
    }

    @Nullable
    public Activity getResumedActivity() {
        return this.resumedActivity;
    }

    @Nullable
    public Activity getTopActivity() {
        // The top activity is the last one added, or null when none were created or all were
        // removed.
        return activities != null && activities.size() > 0 ? activities.get(activities.size() - 1) : null;
    }

    public List<Activity> getActivities() {
        // The list is created lazily, so every caller of this method gets a non-null list.
        if (activities == null) {
            activities = new LinkedList<>();
        }
        return activities;
    }


    /**
     * 获取当前界面 BaseUi
     */
    public BaseActivity getCurrentPageUi() {
        BaseActivity baseActivity = null;

        // The resumed activity wins over the top of the list. The result is null when neither
        // exists or the chosen activity is not a `UILayerHost`.
        boolean resumedOrTopActivityNotNull = getTopActivity() != null || getResumedActivity() != null;
        Activity currentActivity;
        if (resumedOrTopActivityNotNull) {
            if (getResumedActivity() == null) {
                currentActivity = getTopActivity();
            } else {
                currentActivity = getResumedActivity();
            }
            if (currentActivity instanceof UILayerHost) {
                baseActivity = ((UILayerHost) currentActivity).getBaseActivity();
            }
        }
        return baseActivity;
    }


    /**
     * 查看当前 app是否处于后台的前提条件：
     * 1. 当有一个 activity 处于 onResume 之后为 false
     * 2. 当 activity 不处于 destroy 状态 且没有一个处于 resume 状态下时 为 true
     */
    public boolean isInBackground() {
        // True only when at least one activity is alive and none is resumed; before any activity
        // is created, or after all are destroyed, it returns false.
        boolean isInbackground = activities != null && activities.size() != 0 && resumedActivity == null; // 一个都没有
        NorlemexLog.info(tag, "app 是否处于后台：->" + isInbackground);
        return isInbackground;
    }

    public void addActivity(Activity activity) {
        // This uses the same class lock as `getInstance`. The contains check keeps each activity
        // in the list at most once.
        synchronized (ActivityStack.class) {
            List<Activity> _aActivities = getActivities();
            if (!_aActivities.contains(activity)) {
                _aActivities.add(activity);
            }
        }
    }

    public void removeActivity(Activity activity) {
        // A list that was never created means no activity was added, so nothing is locked or
        // removed.
        if (activities != null) {
            synchronized (ActivityStack.class) {
                if (activities.contains(activity)) {
                    activities.remove(activity);
                }
            }
        }
    }
}
