/*
 * FragmentActivity base that mirrors UIBaseActivity. It builds a BaseActivity layer, hands it out
 * through getUILayer and the public layer field, and forwards start, stop and activity results to
 * it. A direct setContentView throws until setContentViewAllowed(true) is called, and recreation
 * from saved state restarts the app at SplashActivity. The back-button label from the launching
 * intent is applied in onResumeFragments, and resume and pause reach StatisticsHelper without page
 * names.
 */
package com.norlemex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.SplashActivity;
import com.norlemex.android.util.LogUtil;
import com.norlemex.android.util.StatisticsHelper;
import com.norlemex.device2.DeviceManager;

/**
 * fragment activity的基类
 */
public class UIBaseFragmentActivity extends FragmentActivity implements UILayerHost {
    private boolean contentViewAllowed;
    private BaseActivity uiLayer;
    public BaseActivity layer;
    protected DeviceManager appComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate because FragmentActivity restores saved fragments there, and
        // each restored UIBaseFragment asks this host for its layer in onAttach.
        uiLayer = new BaseActivity(this);
        super.onCreate(savedInstanceState);
        // Requested before any content view exists, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        layer = uiLayer;
        appComponent = MainApp.getDeviceManager();
        LogUtil.info("UIBaseFragmentActivity", "savedInstanceState:" + savedInstanceState);
        // As in UIBaseActivity, a restored instance sends the user to the splash screen in a fresh
        // task that clears the existing one.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        String backBtnText = getIntent().getStringExtra("backBtnText");
        if (backBtnText != null) {
            // Same trimming as UIBaseActivity: a label over six characters loses everything from
            // its first '(', so "Messages(12)" becomes "Messages".
            if (backBtnText.length() > 6) {
                int index = backBtnText.indexOf('(');
                if (index != -1) {
                    backBtnText = backBtnText.substring(0, index);
                }
            }
            layer.getBackBtnTextView().setText(backBtnText);
        }
    }

    public Context asContext() {
        return this;
    }

    @Override
    public void setContentViewAllowed(boolean allowed) {
        contentViewAllowed = allowed;
    }

    @Override
    public void setContentView(int layoutResID) {
        if (!contentViewAllowed) {
            throw new IllegalStateException("Please use [UIBaseActivity.getUILayer] to setContentView");
        }
        super.setContentView(layoutResID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.info("UIBaseFragmentActivity", "onActivityResult:" + this.getClass().getSimpleName() + " Intent data is null: " + (data == null) + "  requestCode:" + requestCode + "   resultCode:" + resultCode);
        // A true result from the layer consumes the activity result; otherwise FragmentActivity
        // handles it, and that path is how results reach fragments.
        if (!layer.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLayerReady() {

    }

    @Override
    public BaseActivity getUILayer() {
        return uiLayer;
    }

    @Override
    protected void onStart() {
        super.onStart();
        layer.handleStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        layer.handleStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.info("UIBaseFragmentActivity", "onResume");
        // Unlike UIBaseActivity, no page start or end is reported here.
        StatisticsHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.info("UIBaseFragmentActivity", "onPause");
        StatisticsHelper.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
