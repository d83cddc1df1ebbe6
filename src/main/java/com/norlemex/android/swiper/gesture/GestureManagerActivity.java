/*
 * Settings screen for the gesture lock. A switch shows whether the signed-in user has a stored
 * gesture, and reset and forget entries appear only when one exists. onCreate binds views only
 * when the layer has a session. onResume then re-reads the user's record, so the screen reflects
 * changes made on the pages it opens. A tap on the switch starts PassAuthenticationActivity with
 * "gesture_open" or "gesture_close". Reset goes through GestureAuthenticActivity, and forget goes
 * to PassAuthenticationActivity with "gesture_forget".
 */
package com.norlemex.android.swiper.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
 * 手势密码 管理界面
 */

public class GestureManagerActivity extends UIBaseActivity implements View.OnClickListener {

    private CheckBox gestureSwitch;
    private View resetView;
    private View forgetView;
    /**
     * Stays null when onCreate found no session; onResume relies on that to skip refreshState.
     */
    Session2 session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layer.setLayout(R.layout.manager_gesture);
        layer.setTitle(R.string.gesture_manage_title);

        session = layer.getSession();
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
        resetView = findViewById(R.id.gesture_reset);
        forgetView = findViewById(R.id.gesture_forget);
        gestureSwitch = (CheckBox) findViewById(R.id.gesture_switch);
    }

    private void refreshState() {
        NorlemexLog.error("user_info", "手势是开启还是关闭了： ");
        String username = session.getString("userloaclname");
        // Defaults to empty, so a user with no record is shown as having no gesture.
        String gesture = "";
        UserInfo mUserInfo=UserDbHelper.queryUser(username);
        if (mUserInfo!=null) {
            gesture = mUserInfo.gesture;
        }

        // TextUtils.isEmpty treats both null and "" as no gesture, which turns the switch off and
        // hides the reset and forget entries.
        if (TextUtils.isEmpty(gesture)) {
            gestureSwitch.setChecked(false);
            setOptionsVisible(false);
        } else {
            gestureSwitch.setChecked(true);
            setOptionsVisible(true);
        }
    }

    /**
     * Reset and forget are shown or hidden together; GONE also frees their layout space.
     */
    public void setOptionsVisible(boolean visible) {
        if (!visible) {
            resetView.setVisibility(View.GONE);
            forgetView.setVisibility(View.GONE);
        } else {
            resetView.setVisibility(View.VISIBLE);
            forgetView.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        resetView.setOnClickListener(this);
        forgetView.setOnClickListener(this);

        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        gestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a user touch launches a page; the setChecked calls in refreshState do not
                // pass this test.
                if (gestureSwitch.isPressed()) {
                    Intent intent = new Intent(GestureManagerActivity.this, PassAuthenticationActivity.class);
                    if (!isChecked)
                        intent.putExtra("option", "gesture_close");
                    else
                        intent.putExtra("option", "gesture_open");
                    layer.startPage(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a session onCreate has signed off and bound no views.
        if (session != null) {
            refreshState();
        }
    }

    @Override
    public void onClick(View v) {
        // Only resetView and forgetView use this listener, so one case always sets intent.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.gesture_reset:
                intent = new Intent(this, GestureAuthenticActivity.class);
                intent.putExtra("option", "gesture_reset");
                break;
            case R.id.gesture_forget:
                intent = new Intent(this, PassAuthenticationActivity.class);
                intent.putExtra("option", "gesture_forget");
                break;
        }
        layer.startPage(intent);
    }
}
