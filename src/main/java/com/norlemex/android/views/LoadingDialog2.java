/*
 * Shows one shared "正在连接设备..." dialog on whichever activity is currently resumed.
 * show(Application) must be called once first; it registers lifecycle callbacks that track the
 * resumed activity. Until then show() does nothing. The dialog is dismissed when its screen
 * pauses, so it never stays over a screen that has gone to the background.
 */
package com.norlemex.android.views;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The app-wide connecting indicator: show(Application) sets it up once; show() puts a loading
 * dialog on the screen in front and dismiss() takes it away.
 */
public class LoadingDialog2 {

    /**
     * Set on resume and cleared on pause of the same activity; null while no screen is in front.
     */
    private static Activity resumed;
    private static LoadingDialog dialog;

    public static void show(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumed = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Acts only if the paused activity is the tracked one, so a late pause from an
                // earlier screen cannot clear the newer resumed one.
                if (resumed == activity) {
                    dismiss();
                    resumed = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void show() {
        // Does nothing with no resumed screen or one that is finishing, because a dialog needs a
        // live window.
        if (resumed == null || resumed.isFinishing()) {
            return;
        }
        // Repeated show calls reuse the existing dialog, whose message is set only when it is
        // created. Because dismiss clears the field, the next show builds a fresh dialog for the
        // screen then in front.
        if (dialog == null) {
            dialog = new LoadingDialog(resumed);
            dialog.setMessage("正在连接设备...");
        }
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
