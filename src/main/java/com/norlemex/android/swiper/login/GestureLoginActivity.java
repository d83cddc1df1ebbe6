/*
 * Checks a drawn unlock pattern against the stored gesture hash and, on a match, calls
 * requestLocation from LoginBaseActivity to go on with a token-type login. The pattern listener
 * turns each drawing into cell indices, hashes the formatted list with SHA-1 and compares it with
 * the inherited gesture. showPatternResult then sets the tip text and colour. Failures are counted
 * in errorCount. Once four have been counted, the next drawing leads to password login, and both
 * text links lead there too.
 */
package com.norlemex.android.swiper.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlemex.android.swiper.R;
import com.norlemex.android.util.MaskUtils;
import com.norlemex.android.util.Sha1Utils;
import com.norlemex.android.util.ShakeAnimator;
import com.norlemex.android.views.gesture.LockPatternView;
import com.norlemex.android.views.gesture.LockPatternView.Cell;
import com.norlemex.android.views.gesture.LockPatternView.DisplayMode;
import com.norlemex.android.views.gesture.LockPatternView.OnPatternListener;
import com.norlemex.android.views.gesture.LockPatternView.PatternColor;

import java.util.ArrayList;
import java.util.List;

public class GestureLoginActivity extends LoginBaseActivity implements
		OnClickListener {

	private TextView changeMethodView;
	private TextView changeUserView;
	private TextView usernameView;
	private TextView tipView;

	private LockPatternView lockPatternView;

	/**
	 * Failed attempts on this screen, counting both wrong and too-short patterns; nothing here
	 * resets it, so the count lasts for the life of the activity.
	 */
	private int errorCount;

	private OnPatternListener patternListener = new OnPatternListener() {
		@Override
		public void onPatternStarted() {
			// Clears the result colouring from the previous attempt as soon as a new drawing
			// begins.
			lockPatternView.setPattern(DisplayMode.DEFAULT);
		}

		@Override
		public void onPatternDetected(List<Cell> pattern) {

			// Checked before the pattern is judged: after four failures, the fifth drawing is not
			// evaluated and goes straight to password login.
			if (errorCount < 4) {// 最多允许尝试4次，超过后转到密码登录
				// Patterns of fewer than four cells are rejected without hashing but still use up
				// an attempt.
				if (pattern.size() >= 4) {
					List<Integer> newList = new ArrayList<Integer>();

					for (Cell cell : pattern) {
						// Maps row and column to one index in row-major order on a grid three
						// cells wide, e.g. row 1, column 2 gives 1*3+2 = 5.
						int j = cell.getRow();
						j *= 3;
						j += cell.getColumn();
						newList.add(j);
					}

					// The index list is formatted through the pwd string resource and then hashed,
					// so the stored gesture must be the SHA-1 of that same formatted text.
					String tempGesture = Sha1Utils.sha1(getString(
							R.string.pwd, newList));

					if (tempGesture.equals(gesture)) {
						showPatternResult(errorCount,
								PatternColor.CONFIRMCORRECT, pattern);
					} else {
						// Incremented before the result is shown so that the tip reports the
						// attempts left; e.g. the first miss shows 4 - 1 = 3.
						errorCount++;
						showPatternResult(errorCount,
								PatternColor.CONFIRMERROR, pattern);
					}
				} else {
					errorCount++;
					showPatternResult(errorCount, PatternColor.LESSERROR,
							pattern);
				}
			} else {
				goToPasswordLogin();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initLayout() {
		layer.setContentLayout(R.layout.activity_gesture_login);
	}

	@Override
	public void initViews() {
		lockPatternView = (LockPatternView) findViewById(R.id.gesture_login_lock);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lockPatternView
				.getLayoutParams();
		// Makes the pattern view a square 70% of the screen width; e.g. a screen 1080 px wide
		// gives 756 x 756.
		layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.7);
		layoutParams.height = layoutParams.width;
		lockPatternView.setLayoutParams(layoutParams);
		changeMethodView = (TextView) findViewById(R.id.gesture_login_change_method);
		changeUserView = (TextView) findViewById(R.id.gesture_login_change_user);
		usernameView = (TextView) findViewById(R.id.gesture_login_username);
		tipView = (TextView) findViewById(R.id.gesture_login_tip);
	}

	@Override
	public void bindData() {
		if (!TextUtils.isEmpty(loginName)) {
			// Shows the name in the form returned by MaskUtils.mask(3, 4, ...) rather than in
			// full.
			usernameView.setText(MaskUtils.mask(3, 4, loginName));
		}
	}

	@Override
	public void initListeners() {
		changeUserView.setOnClickListener(this);
		changeMethodView.setOnClickListener(this);
		lockPatternView.setOnPatternListener(patternListener);

		layer.getBackButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onPreLogin() {
		// Marks the login that follows a matching pattern as a token login.
		loginType = "token";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gesture_login_change_user:
		// Both links lead to the same password login screen.
		case R.id.gesture_login_change_method:
			goToPasswordLogin();
			break;

		default:
			break;
		}
	}

	private void showPatternResult(int errorCount, PatternColor type,
			List<Cell> pattern) {
		// A colorId of -1 leaves the tip colour unchanged.
		if (type.colorId != -1) {
			tipView.setTextColor(getResources().getColor(type.colorId));
		}
		lockPatternView.setPattern(DisplayMode.DEFAULT);
		switch (type) {
		case LESSERROR:
		case CONFIRMERROR:
			tipView.setText(String.format(
					getResources().getString(R.string.gesture_left_four_test),
					4 - errorCount));
			ShakeAnimator.shake(tipView);
			break;
		case CONFIRMCORRECT:
			// A correct pattern clears the tip and continues with requestLocation, the same call
			// the password screen makes after its input check.
			tipView.setText("");
			requestLocation();
			break;
		}
	}

}
