/*
 * Records a new gesture. The user draws a pattern of at least four cells, then draws it again, and
 * a match is saved for the session's user. The "option" extra ("gesture_open", "gesture_reset" or
 * "gesture_forget") chooses the title, the prompts, whether the skip link shows and the message
 * shown on back. "isFromMain" hides the back button and makes leaving just close the page. Saving
 * hashes the cell indexes with SHA-1, encrypts the hash and writes it with the username and
 * session password through UserDbHelper. That is the value GestureAuthenticActivity later decrypts
 * and compares.
 */
package com.norlemex.android.swiper.gesture;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.CryptoUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.Sha1Utils;
import com.norlemex.android.util.ShakeAnimator;
import com.norlemex.android.util.UserDbHelper;
import com.norlemex.android.views.gesture.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码设置
 */

public class GestureSetActivity extends UIBaseActivity {

    private TextView errorView;
    private TextView tipView;
    private TextView jumpView;
    private TextView subTipView;
    private LockPatternView patternView;

    // 第一次绘制
    private List<LockPatternView.Cell> firstPattern = null;
    private String userName;
    /**
     * The session's "pass" value is written into the user's record together with the new gesture.
     */
    private String password;
    /**
     * Null when the extra is missing; then none of the option branches below match.
     */
    private String option;
    private boolean fromMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layer.setLayout(R.layout.activity_gesture_set);

        Session2 session = layer.getSession();
        if (session == null) {
            // login session error
            layer.clearLoginState();
            layer.showToast(getResources().getString(R.string.login_timeout));
        } else {
            userName = session.getString("userloaclname");
            password = session.getString("pass");
            option = getIntent().getStringExtra("option");
            // Defaults to false, so only callers that pass "isFromMain" get the hidden back button
            // and the plain close.
            fromMain = getIntent().getBooleanExtra("isFromMain", false);

            initViews();
            bindListeners();
        }
    }

    private void initViews() {
        tipView = (TextView) findViewById(R.id.gesture_set_tip);
        jumpView = (TextView) findViewById(R.id.gesture_set_jump);
        patternView = (LockPatternView) findViewById(R.id.gesture_view);
        errorView = (TextView) findViewById(R.id.gesture_set_error);
        subTipView = (TextView) findViewById(R.id.gesture_set_tip_0);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) patternView.getLayoutParams();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int d = (int) (dm.widthPixels * 0.7);
        lp.height = lp.width = d;
        patternView.setLayoutParams(lp);

        option = getIntent().getStringExtra("option");

        // Reset and forget share the "new gesture" wording; an unknown option keeps the layout's
        // own title and tip.
        if ("gesture_reset".equals(option) || "gesture_forget".equals(option)) {
            layer.setTitle(R.string.change_gesture_title);
            subTipView.setVisibility(View.INVISIBLE);
            tipView.setText(R.string.please_draw_new_gesture_pass);
        } else if ("gesture_open".equals(option)) {
            layer.setTitle(R.string.gesture_set_title);
            subTipView.setVisibility(View.VISIBLE);
            tipView.setText(R.string.please_draw_gesture_pass);
        }

        // The skip link is hidden for "gesture_forget", shown for "gesture_reset", and shown for
        // "gesture_open" only when coming from main.
        if ("gesture_forget".equals(option)) {
            jumpView.setVisibility(View.GONE);
        } else if ("gesture_reset".equals(option)) {
            jumpView.setVisibility(View.VISIBLE);
        } else if ("gesture_open".equals(option)) {
            if (fromMain) {
                jumpView.setVisibility(View.VISIBLE);
            } else {
                jumpView.setVisibility(View.GONE);
            }
        }
    }

    private void bindListeners() {
        patternView.setOnPatternListener(patternListener);

        if (fromMain) {
            // INVISIBLE hides the button but keeps its space in the title bar.
            layer.getBackButton().setVisibility(View.INVISIBLE);
        } else {
            layer.getBackButton().setVisibility(View.VISIBLE);
            layer.getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Skipping takes the same path as back: from main it closes at once, otherwise it asks for
        // confirmation.
        jumpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStarted() {
            patternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // The first valid drawing is kept as a copy, so the stored pattern does not depend on
            // the list object the view passes in.
            if (firstPattern == null && pattern.size() >= 4) {
                firstPattern = new ArrayList<>(pattern);
                showResult(LockPatternView.PatternColor.CORRECT, pattern);
            } else if (firstPattern == null && pattern.size() < 4) {
                showResult(LockPatternView.PatternColor.LESSERROR, pattern);
            } else if (firstPattern != null) {
                // List.equals compares the cells pairwise in order, so the same cells drawn in
                // another order do not match.
                if (firstPattern.equals(pattern))
                    showResult(LockPatternView.PatternColor.CONFIRMCORRECT, pattern);
                else
                    showResult(LockPatternView.PatternColor.CONFIRMERROR, pattern);
            }
        }
    };

    private void showResult(LockPatternView.PatternColor res, List<LockPatternView.Cell> pattern) {
        if (res.colorId != -1) {
            errorView.setTextColor(getResources().getColor(res.colorId));
        }

        switch (res) {
            // The listener never produces DEFAULT; the case only clears the drawing.
            case DEFAULT:
                patternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                break;
            case CORRECT:
                // After the first drawing the prompt asks for the same pattern again, worded for a
                // new or first gesture.
                if ("gesture_reset".equals(option) || "gesture_forget".equals(option)) {
                    tipView.setText(R.string.please_draw_new_gesture_again);
                } else if ("gesture_open".equals(option)) {
                    tipView.setText(R.string.please_draw_gesture_pass_again);
                }

                // Clears any earlier short-pattern error once a valid first drawing is accepted.
                errorView.setText("");
                patternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                break;
            case LESSERROR:
                errorView.setText(R.string.create_gesture_less_error);
                ShakeAnimator.shake(errorView);
                patternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                break;
            case CONFIRMERROR:
                errorView.setText(R.string.create_gesture_confirm_error);
                ShakeAnimator.shake(errorView);
                patternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                break;
            case CONFIRMCORRECT:
                // Saved before the success toast and navigation, so the next screen reads the new
                // gesture.
                saveGesture(pattern);
                patternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                showCreateSuccess();
                break;
        }
    }


    private void showCreateSuccess() {
        Toast.makeText(this, R.string.gesture_created_success, Toast.LENGTH_SHORT).show();
        // From main the page just closes; otherwise the flow goes on to GestureManagerActivity
        // through layer.startPageTo.
        if (fromMain) {
            finish();
            layer.dismissLayer();
        } else {
            Intent intent = new Intent(this, GestureManagerActivity.class);
            layer.startPageTo(intent, GestureManagerActivity.class);
        }
    }

    private void saveGesture(List<LockPatternView.Cell> rawPass) {
        ArrayList<Integer> ints = new ArrayList<>();
        for (LockPatternView.Cell cell : rawPass) {
            int row = cell.getRow();
            int conlum = cell.getColumn();
            // Same row * 3 + column numbering as GestureAuthenticActivity, e.g. row 2, column 0
            // gives 6.
            int index = row * 3 + conlum;
            ints.add(index);
        }
        // The index list's text form goes through R.string.pwd and SHA-1 exactly as in
        // GestureAuthenticActivity, so a later check can match.
        String pass = Sha1Utils.sha1(getString(R.string.pwd, ints));
        // The hash is encrypted only for storage; GestureAuthenticActivity decrypts it before
        // comparing.
        pass = CryptoUtils.encrypt(pass);

        ContentValues values = new ContentValues();
        values.put("username", userName);
        values.put("pass", password);
        values.put("gesture", pass);
        NorlemexLog.error("user_info", "设置手势成功，添加数据到数据库");
        // Saved by username, so an existing record is updated and a missing one is added.
        UserDbHelper.saveOrUpdateUser(userName, values);
    }

    @Override
    public void onBackPressed() {
        if (fromMain) {
            finish();
            layer.dismissLayer();
        } else {
            // Each option has its own abandon message; an unrecognised option leaves tip null.
            String tip = "gesture_reset".equals(option) ?
                    getString(R.string.abandon_reset_pass) :
                    "gesture_forget".equals(option) ?
                            getString(R.string.abandon_set_assist_pass) :
                            "gesture_open".equals(option) ?
                                    getString(R.string.abandon_set_pass) : null;

            // Confirming closes the page without saving; cancelling keeps the user drawing.
            AppUtils.showConfirmDialog(this, null, tip, new Runnable() {
                @Override
                public void run() {
                    finish();
                    layer.dismissLayer();
                }
            }, null, "确认", "取消");
        }
    }
}
