/*
 * Checks the signed-in user's current gesture before letting them set a new one. onCreate loads
 * and decrypts the stored gesture for the session's user. The pattern listener turns each drawing
 * into cell indexes, hashes their formatted text with SHA-1 and compares the result. A match
 * replaces this page with GestureSetActivity in "gesture_reset" mode, and a short or wrong drawing
 * shows the attempts left. The fifth drawing without a match, or a tap on the change link,
 * replaces the page with PassAuthenticationActivity to reset another way.
 */
package com.norlemex.android.swiper.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlemex.android.bean.UserInfo;
import com.norlemex.android.swiper.PassAuthenticationActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.CryptoUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.Sha1Utils;
import com.norlemex.android.util.ShakeAnimator;
import com.norlemex.android.util.UserDbHelper;
import com.norlemex.android.views.gesture.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码验证
 */

public class GestureAuthenticActivity extends UIBaseActivity {

    private TextView tipView;
    private TextView changeView;
    private LockPatternView patternView;
    /**
     * Counts every drawing, short ones included, toward the five allowed.
     */
    private int attemptCount;

    private String savedGesture, userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layer.setLayout(R.layout.activity_gesture_authentic);
        layer.setTitle(R.string.change_gesture_title);

        Session2 session = layer.getSession();
        if (session == null) {
            // login session error
            layer.clearLoginState();
            layer.showToast(getResources().getString(R.string.login_timeout));
            // Returning early leaves the views unbound, so no pattern can be checked.
            return;
        }

        userName = session.getString("userloaclname");
        // With no record, savedGesture stays null, so pass.equals(null) is false and every drawing
        // counts as wrong.
        UserInfo mUserInfo = UserDbHelper.queryUser(userName);
        if (mUserInfo != null) {
            savedGesture = mUserInfo.gesture;
            // The stored value is the encrypted SHA-1 text that GestureSetActivity.saveGesture
            // writes, so decrypting yields a hash comparable with pass.
            savedGesture = CryptoUtils.decrypt(savedGesture);
        }
        initViews();
        bindListeners();
    }

    private void initViews() {
        tipView = (TextView) findViewById(R.id.gesture_auth_set_tip);
        changeView = (TextView) findViewById(R.id.gesture_auth_change);
        patternView = (LockPatternView) findViewById(R.id.gesture_auth_view);

        // The cast requires the pattern view's parent in the layout to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) patternView.getLayoutParams();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // A square of 70% of the screen width, e.g. 1080 px gives 756 × 756.
        int d = (int) (dm.widthPixels * 0.7);
        lp.height = lp.width = d;
        patternView.setLayoutParams(lp);
    }

    private void bindListeners() {
        patternView.setOnPatternListener(patternListener);
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        changeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GestureAuthenticActivity.this, PassAuthenticationActivity.class);
                intent.putExtra("option", "gesture_reset");
                layer.startPageReplace(intent);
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
            // Incremented first, so the first drawing is attempt 1 and the fifth is attempt 5.
            attemptCount += 1;
            if (attemptCount <= 5) {
                // Fewer than four cells is rejected without hashing, but it still uses up an
                // attempt.
                if (pattern.size() >= 4) {
                    ArrayList<Integer> ints = new ArrayList<>();
                    for (LockPatternView.Cell cell : pattern) {
                        int row = cell.getRow();
                        int conlum = cell.getColumn();
                        // Numbers the 3-column grid row by row from 0 to 8, e.g. row 1, column 2
                        // gives 5.
                        int index = row * 3 + conlum;
                        ints.add(index);
                    }
                    // The whole list is one format argument, so its text form (e.g. "[0, 1, 2,
                    // 5]") goes into R.string.pwd; this must stay identical to
                    // GestureSetActivity.saveGesture or no drawing will ever match.
                    String pass = Sha1Utils.sha1(getString(R.string.pwd, ints));
                    if (pass.equals(savedGesture)) {
                        showResult(attemptCount, LockPatternView.PatternColor.CONFIRMCORRECT, pattern);
                        // Returning skips the lockout below, so a correct fifth drawing still
                        // succeeds.
                        return;
                    } else {
                        showResult(attemptCount, LockPatternView.PatternColor.CONFIRMERROR, pattern);
                    }
                } else {
                    showResult(attemptCount, LockPatternView.PatternColor.LESSERROR, pattern);
                }
            }
            // On the fifth wrong or short drawing the error is shown again with 0 left, then the
            // page is replaced by the password reset flow.
            if (attemptCount >= 5) {
                showResult(attemptCount, LockPatternView.PatternColor.CONFIRMERROR, pattern);
                Intent intent = new Intent(GestureAuthenticActivity.this, PassAuthenticationActivity.class);
                intent.putExtra("option", "gesture_reset");
                layer.startPageReplace(intent);
            }
        }
    };

    private void showResult(int count, LockPatternView.PatternColor res, List<LockPatternView.Cell> pattern) {
        // A colorId of -1 means the result sets no tip colour.
        if (res.colorId != -1) {
            tipView.setTextColor(getResources().getColor(res.colorId));
        }
        patternView.setPattern(LockPatternView.DisplayMode.DEFAULT);

        switch (res) {
            case CORRECT:
                break;
            case LESSERROR:
            case CONFIRMERROR:
                // Shows 5 - count attempts left, e.g. the third wrong drawing shows 2.
                tipView.setText(String.format(getResources().getString(R.string.gesture_left_four_test), 5 - count));
                ShakeAnimator.shake(tipView);
                break;
            case CONFIRMCORRECT:
                // Passing the check opens the setting page in reset mode and replaces this one, so
                // back does not return here.
                Intent intent = new Intent(this, GestureSetActivity.class);
                intent.putExtra("option", "gesture_reset");
                layer.startPageReplace(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation; the null cancel action leaves the user on this page.
        AppUtils.showConfirmDialog(this, null, getString(R.string.abandon_reset_pass), new Runnable() {
            @Override
            public void run() {
                finish();
                layer.dismissLayer();
            }
        }, null, "确认", "取消");
    }
}
