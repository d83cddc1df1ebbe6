/*
 * Fragment base that works only inside a UIBaseFragmentActivity. In onAttach it fetches that
 * host's BaseActivity layer, registers itself with it and keeps it in uiLayer. Context lookups,
 * view creation and activity results then go through that layer, so they depend on onAttach having
 * run. Most lifecycle callbacks just log through logLifecycle, while resume and pause also report
 * the fragment's simple class name to StatisticsHelper as a page.
 */
package com.norlemex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.util.LogUtil;
import com.norlemex.android.util.StatisticsHelper;
import com.norlemex.android.views.RemindImageView;
import com.norlemex.device2.DeviceManager;

public class UIBaseFragment extends Fragment{

    /**
     * Returns the host activity through the layer rather than the framework's context, so it can
     * only be used after onAttach has set uiLayer.
     */
    @Override
    public Context getContext() {
        return getLayerActivity();
    }

    public Context getHostContext() {
        return getLayerActivity();
    }

    /**
     * Public and final, so every subclass logs under this same tag.
     */
    public final String tag ="UIBaseFragment";

    protected RemindImageView remindView;

    /**
     * The UI layer of the host activity, used to communicate with it.
     */
    protected BaseActivity uiLayer;

    /**
     * The cast relies on onAttach, which rejects any host that is not a UIBaseFragmentActivity.
     */
    public UIBaseFragmentActivity getLayerActivity() {
        return (UIBaseFragmentActivity) uiLayer.activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.info(tag, "onActivityResult:" + this.getClass().getSimpleName() + " Intent data is null: " + (data == null) + "  requestCode:" + requestCode + "   resultCode:" + resultCode);
        // Same order as the host activity: the layer may consume the result, and only when it
        // returns false does the fragment's own handling run.
        if (!uiLayer.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onFragmentFirstLayout() {
        logLifecycle("onFragmentFirstLayout");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.info(tag, "onCreate");
        logLifecycle("onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * Subclasses call this from onCreateView so that the layer inflates the layout; onAttach must
     * have run first.
     */
    protected View createView(int layoutRes, ViewGroup container, Bundle savedInstanceState) {
        return uiLayer.createView(layoutRes, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        LogUtil.info(tag, "onAttach");
        logLifecycle("onAttach");
        // uiLayer is set and registered before super.onAttach, so it is in place for every later
        // callback. Any other kind of host fails with IllegalArgumentException.
        if (activity instanceof UIBaseFragmentActivity) {
            uiLayer = ((UIBaseFragmentActivity) activity).getUILayer();
            uiLayer.attachFragment(this);
        } else {
            throw new IllegalArgumentException("fragment activity must extended from UIBaseFragmentActivity");
        }
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        logLifecycle("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        logLifecycle("onDetach");
        super.onDetach();
    }

    @Override
    public void onStart() {
        logLifecycle("onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        logLifecycle("onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.info(tag, "onResume");
        // Reports against the host activity from getActivity(), then starts a page under the
        // fragment's class name, which onPause ends under the same name.
        StatisticsHelper.onResume(getActivity());
        StatisticsHelper.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.info(tag, "onPause");
        StatisticsHelper.onPause(getActivity());
        StatisticsHelper.onPageEnd(getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        logLifecycle("onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logLifecycle("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Used for debug log
     */
    protected void logLifecycle(String msg) {
        LogUtil.verbose(tag, msg);
    }


    /**
     * Fetched once when the fragment object is constructed, before it is attached.
     */
    protected DeviceManager appComponent = MainApp.getDeviceManager();

    public void setRemindView(RemindImageView remindView) {
        this.remindView = remindView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
