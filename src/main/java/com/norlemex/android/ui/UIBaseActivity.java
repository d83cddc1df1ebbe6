/*
 * Activity base that passes its lifecycle, back presses and activity results to a BaseActivity
 * layer. The layer is built in onCreate and held as both uiLayer and layer. Layout must go through
 * that layer, since setContentView throws until setContentViewAllowed(true) is called. Each resume
 * and pause is reported to StatisticsHelper under the subclass's simple name, and any recreation
 * from saved state restarts the app at SplashActivity.
 */
package com.norlemex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;

import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.SplashActivity;
import com.norlemex.android.util.LogUtil;
import com.norlemex.android.util.StatisticsHelper;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.device2.DeviceManager;

/**
 * activity的基类
 */
public class UIBaseActivity extends Activity implements UILayerHost {
    /**
     * Starts false, so a direct setContentView call fails until the host is told to allow it.
     */
    private boolean contentViewAllowed;
    private BaseActivity uiLayer;

    protected BaseActivity layer;

    protected LoadingDialog titleBar;

    protected DeviceManager appComponent;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The layer is told only after the platform has already handled the press.
        layer.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any content view is set, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        uiLayer = new BaseActivity(this);
        layer = uiLayer;
        appComponent = MainApp.getDeviceManager();
        LogUtil.info("UIBaseActivity", "savedInstanceState:" + savedInstanceState);
        // A non-null bundle means the activity is being recreated, so the splash screen is
        // launched in a fresh task that clears the existing one instead of restoring this screen.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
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
        LogUtil.info("UIBaseActivity", "onActivityResult:" + this.getClass().getSimpleName() + " intent is null: " + (data == null));
        // The layer sees the result first, and when it returns true the result counts as consumed
        // and the platform handler is skipped.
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
        LogUtil.info(this.getClass().getSimpleName(), "onResume");
        StatisticsHelper.onResume(this);
        // Paired with onPageEnd in onPause under the same simple class name, so each subclass is
        // counted as its own page.
        StatisticsHelper.onPageStart(this.getClass().getSimpleName());
        String backBtnText = getIntent().getStringExtra("backBtnText");
        if (backBtnText != null) {
            // Only labels longer than six characters are cut at the first '(': "Settings(3)"
            // becomes "Settings", while "Abc(1)" has exactly six and stays whole. A long label
            // with no '(' is kept as is.
            if (backBtnText.length() > 6) {
                int index = backBtnText.indexOf('(');
                if (index != -1) {
                    backBtnText = backBtnText.substring(0, index);
                }
            }
            layer.getBackBtnTextView().setText(backBtnText);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.info(this.getClass().getSimpleName(), "onPause");
        StatisticsHelper.onPause(this);
        StatisticsHelper.onPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionUtils sees the result before the platform handler.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
