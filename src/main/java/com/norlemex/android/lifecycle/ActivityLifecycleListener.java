/*
 * Application-wide activity callbacks that keep `ActivityStack` current. Created activities are
 * added and destroyed ones removed, and the activity that last resumed is recorded until it stops.
 * `onActivityPaused` does not clear it.
 */
package com.norlemex.android.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.norlemex.android.util.NorlemexLog;

public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public final String tag = ActivityLifecycleListener.class.getSimpleName();

    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityStack.getInstance().setResumedActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The check matters because when one activity opens another, the new one resumes before
        // the old one stops. Clearing unconditionally would erase the newly resumed activity.
        if(ActivityStack.getInstance().getResumedActivity() == activity) {
            ActivityStack.getInstance().setResumedActivity(null);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        NorlemexLog.verbose(tag, "onActivity:onActivityDestroyed:---------->" + activity.getClass().getSimpleName() + "  task id : " + activity.getTaskId());

        ActivityStack.getInstance().removeActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        NorlemexLog.verbose(tag, "onActivity:onActivityCreated:---------->" + activity.getClass().getSimpleName() + "  task id : " + activity.getTaskId());

        ActivityStack.getInstance().addActivity(activity);
    }

}
