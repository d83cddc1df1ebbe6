/*
 * Final screen of a password reset. It turns off the "isLoginGesture" preference and routes its
 * one button by the "type" extra. Type 0 returns to login. Type 1 opens LoginActivity with the
 * mobile number prefilled, passing ForgetPasswordActivity to layer.startAndFinishUntil. Any other
 * value just goes back.
 */
package com.norlemex.android.swiper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.swiper.login.LoginActivity;
import com.norlemex.android.ui.UIBaseActivity;

/**
 *完成密码重置页面
 *
 */
public class ResetPasswordSuccessfullyActivity extends UIBaseActivity implements View.OnClickListener {
    private Button loginNowButton;
    protected SharedPreferences preferences;
    private String mobile;
    /**
     * Replaced in onCreate. Bundle.getInt gives 0 for a missing key, so without a "type" extra the
     * button returns to login.
     */
    private int type = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_findpwsuccess);
        loginNowButton = (Button) findViewById(R.id.login_now);
        loginNowButton.setOnClickListener(this);
        
        Bundle bundle=getIntent().getExtras();
        type = bundle.getInt("type");
        mobile = bundle.getString("mobile");
        NorlemexLog.error("DevTrace", "type："+type+"   mobile："+mobile);
        
        // Writes false to "isLoginGesture" in the "newPref" preferences. apply() saves it in the
        // background.
        preferences = getSharedPreferences("newPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("isLoginGesture", false);
        NorlemexLog.info("DevLog", "修改密码成功 putSetIntoSP  isLoginGesture：false");
        edit.apply();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_now:
            	if(type == 0){
            		layer.returnToLogin();
            	} else if(type == 1){
            		Intent intent=new Intent(this,LoginActivity.class);
            		// The mobile number is passed as "userName" so the login screen can be filled
            		// in.
            		intent.putExtra("userName", mobile);
            		intent.putExtra("_extra_start_callback", true);
            		NorlemexLog.error("DevTrace", this.getClass().getSimpleName()
            				+ "   onClick    userName："+mobile);
            		layer.startAndFinishUntil(intent,ForgetPasswordActivity.class);
            	} else {
            		// Covers any type other than 0 and 1, including the initial -1 if onCreate
            		// never replaced it.
            		onBackPressed();
            	}
            	
                break;
        }
    }
}
