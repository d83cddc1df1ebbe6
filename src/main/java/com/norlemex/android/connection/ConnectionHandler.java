/*
 * Contract for a device connection: start it with an activity, stop it, destroy it.
 */
package com.norlemex.android.connection;

import android.app.Activity;

public interface ConnectionHandler {
    void start(Activity activity);

    void stop();

    void destroy();
}
