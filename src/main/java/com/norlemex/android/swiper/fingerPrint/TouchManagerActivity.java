/*
 * Shows a settings screen whose one checkbox reflects whether the signed-in user's local record
 * has fingerprint unlock stored as on (touchId 1). A tap on the box saves nothing here; it hands
 * the choice to PassAuthenticationActivity. onCreate binds the checkbox and listeners only when
 * the layer has a session. onResume then re-reads the record, so on return the box shows what was
 * actually saved rather than what was tapped.
 */
package com.norlemex.android.swiper.fingerPrint;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.norlemex.android.bean.UserInfo;
import com.norlemex.android.swiper.PassAuthenticationActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.UserDbHelper;

/**
 * 指纹密码管理
 */

public class TouchManagerActivity extends UIBaseActivity {

    private CheckBox touchSwitch;
    private Session2 session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layer.setLayout(R.layout.activity_finger_manager);
        layer.setTitle(R.string.touch_title);

        session = layer.getSession();
        // With no session, the views are never looked up and session stays null, which is what
        // onResume tests.
        if (session == null) {
            // login session error
            layer.clearLoginState();
            layer.showToast(getResources().getString(R.string.login_timeout));
        } else {
            initViews();
            bindListeners();
        }
    }

    private void initViews() {
        touchSwitch = (CheckBox) findViewById(R.id.touch_switch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a session onCreate has signed off and bound no views.
        if (session != null) {
            refreshSwitch();
        }
    }

    private void refreshSwitch() {
        NorlemexLog.error("user_info", "touch是开启还是关闭了： ");
        // The session key is spelled "userloaclname" and must match the key the other screens read
        // and write.
        String username = session.getString("userloaclname");
        // Defaults to 0, so a user with no database record is shown as switched off.
        int touchId = 0;
        UserInfo mUserInfo=UserDbHelper.queryUser(username);
        if (mUserInfo!=null) {
            touchId = mUserInfo.touchId;
        }

        // Only 0 and 1 are handled; any other stored value leaves the checkbox as it was.
        if (touchId == 0) {
            touchSwitch.setChecked(false);
        } else if (touchId == 1) {
            touchSwitch.setChecked(true);
        }
    }

    private void bindListeners() {
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        touchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed() is true only during a user touch, so the setChecked calls in
                // refreshSwitch do not start the authentication page.
                if (touchSwitch.isPressed()) {
                    Intent intent = new Intent(TouchManagerActivity.this, PassAuthenticationActivity.class);
                    // A tick asks PassAuthenticationActivity for "touch_open" and an untick for
                    // "touch_close".
                    if (isChecked)
                        intent.putExtra("option", "touch_open");
                    else
                        intent.putExtra("option", "touch_close");
                    layer.startPage(intent);
                }
            }
        });
    }
}
