// Stand-in for the closed app-monitor SDK's FragmentLifecycleCallbacks: an activity lifecycle
// callback that remembers which activities are alive (the SDK watches their fragments from there).
package com.appmonitor.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FragmentLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final FragmentLifecycleCallbacks INSTANCE = new FragmentLifecycleCallbacks();
    private final List<String> alive = new ArrayList<>();

    public static FragmentLifecycleCallbacks getInstance() {
        return INSTANCE;
    }

    public synchronized List<String> getAliveActivities() {
        return new ArrayList<>(alive);
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        alive.add(activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        alive.remove(activity.getClass().getName());
    }
}
