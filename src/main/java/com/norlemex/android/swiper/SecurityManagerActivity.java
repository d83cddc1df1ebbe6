/*
 * Entry page for security settings, with a gesture row and a fingerprint row. Each row opens its
 * manager through layer.startWithAnimation. The fingerprint row is hidden unless
 * FingerprintChecker reports both fingerprint hardware and at least one enrolled fingerprint. Back
 * navigation goes through onBackPressed.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlemex.android.fingerprint.FingerprintChecker;
import com.norlemex.android.swiper.fingerPrint.TouchManagerActivity;
import com.norlemex.android.swiper.gesture.GestureManagerActivity;
import com.norlemex.android.ui.UIBaseActivity;

/**
 * 手势密码安全设置主页面
 *
 */
public class SecurityManagerActivity extends UIBaseActivity implements View.OnClickListener {

    private View gestureView, fingerPrintView;

    /**
     * Used only in onCreate, to decide whether the fingerprint row is shown.
     */
    private FingerprintChecker securityChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_security_manager);
        layer.setTitle(R.string.security_manage_title);

        gestureView = findViewById(R.id.gesture);
        fingerPrintView = findViewById(R.id.fingerPrint);
        
        gestureView.setOnClickListener(this);
        fingerPrintView.setOnClickListener(this);
        securityChecker = new FingerprintChecker(this);
        //检测手机指纹是否可用，不可用，不显示指纹按钮
        if(!securityChecker.isHardwareDetected() || !securityChecker.hasEnrolledFingerprints()){
        	fingerPrintView.setVisibility(View.GONE);
        }
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecurityManagerActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the two rows registered in onCreate reach this method, and each sets intent before
        // it is started.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.gesture:
                intent = new Intent(this, GestureManagerActivity.class);
                break;
            case R.id.fingerPrint:
                intent = new Intent(this, TouchManagerActivity.class);
                break;
        }
        layer.startWithAnimation(intent);
    }
}
