/*
 * Contract for hosts that own a BaseActivity layer; getBaseActivity and getNavigator both just
 * return getUILayer.
 */
package com.norlemex.android.ui;

public interface UILayerHost {

    void onLayerReady();

    BaseActivity getUILayer();

    default BaseActivity getBaseActivity() {
        return getUILayer();
    }

    default BaseActivity getNavigator() {
        return getUILayer();
    }

    void setContentViewAllowed(boolean allowed);

}
