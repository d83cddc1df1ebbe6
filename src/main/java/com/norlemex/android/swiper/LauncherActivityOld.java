/*
 * Entry screen for a user without a session. If a session exists, it goes straight to MainActivity
 * and finishes. Otherwise it shows a looping three-image pager with dot indicators, login and
 * register buttons, and an update check. Each time the screen starts it also asks the user to turn
 * on location if it is off. The UpdateChecker created in onCreate is released in onDestroy.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norlemex.android.swiper.login.LoginActivity;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.LocationHelper;
import com.norlemex.android.util.UpdateChecker;

public class LauncherActivityOld extends UIBaseActivity implements OnClickListener {

	private ViewPager pager;
	private ViewGroup indicatorLayout;
	private UpdateChecker versionChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The return skips all setup below, so a logged-in user never sees the layout or triggers
		// the update check.
		if (layer.getSession() != null) {
			startActivity(new Intent(LauncherActivityOld.this,
					MainActivity.class));
			super.finish();
			return;
		}
		Intent intent = getIntent();
		// The startLogin extra opens LoginActivity on top, while this screen still finishes its
		// own setup underneath.
		if (intent != null) {
			boolean startLogin = intent.getBooleanExtra("startLogin", false);
			if (startLogin) {
				layer.openActivity(new Intent(this, LoginActivity.class).putExtra(
						"isUserInfo", true));
			}
		}
		layer.setContentLayout(R.layout.activity_launcher);
		// When AppUtils reports the first launch of a new version, the new-features screen is
		// launched over this one.
		if (AppUtils.isFirstLaunchOfNewVersion(this)) {
			layer.launchActivity(new Intent(LauncherActivityOld.this
					, NewFeaturesShowActivity.class));
		}
		pager = (ViewPager) findViewById(R.id.viewpager);
		indicatorLayout = (ViewGroup) findViewById(R.id.ll_viewpager_indicator);
		int[] imgIds = {R.drawable.new_feature_3, R.drawable.new_feature_1, R.drawable.new_feature_2};
		pager.setAdapter(new ImagePagerAdapter(this, true, imgIds, null));
		// start in the middle of the virtual page range so the pager can loop both ways
		pager.setCurrentItem(1073741823 / imgIds.length * imgIds.length);
		// setCurrentItem above gets 1073741823 / 3 * 3 = 1073741823, and 1073741823 % 3 = 0, so
		// the starting page maps to dot 0, which setupIndicators marks as checked.
		setupIndicators(imgIds.length);
		findViewById(R.id.launcher_login_btn).setOnClickListener(this);
		findViewById(R.id.launcher_register_btn).setOnClickListener(this);
		versionChecker = new UpdateChecker(this);
		// The checker is kept in a field so onDestroy can release it.
		versionChecker.checkUpdate(true, this, false);
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Runs in onStart rather than onCreate, so the check repeats when the user comes back from
		// the settings screen.
		checkLocationSetting();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(versionChecker != null){
			versionChecker.release(this);
		}
	}
	
	private void checkLocationSetting(){
		if(!LocationHelper.getInstance().isLocationEnabled()){
			showLocationDialog("请开启位置信息设置，否则无法进行交易!");
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so only the button closes it. The button checks location
	 * again and opens the system location settings only if it is still off.
	 */
	private void showLocationDialog(String message) {
		new AlertDialog.Builder(this).setTitle("提示")
				.setMessage(message)
				.setPositiveButton("检查设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!LocationHelper.getInstance().isLocationEnabled()) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}).setCancelable(false).show();
	}
	
	/**
	 * Adds one dot per image, with the first one checked. The listener then maps the pager's large
	 * position onto a dot by modulo. For example, with count 3, position 1073741824 gives index 1,
	 * so dot 0 is cleared and dot 1 is checked.
	 */
	private void setupIndicators(final int count) {
		for (int i = 0; i < count; ++i) {
			View view = View.inflate(this, R.layout.item_pointer, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.item_pointer_image);
			if (i == 0) {
				imageView.setImageResource(R.drawable.pointer_checked);
			} else {
				imageView.setImageResource(R.drawable.pointer_unchecked);
			}
			indicatorLayout.addView(view);
		}
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Starts at 0 to match the dot checked above, and remembers which dot to clear on the
			// next page change.
			int currentIndex = 0;
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				int newIndex = position % count;
				ImageView lastImageView = (ImageView) indicatorLayout
						.getChildAt(currentIndex).findViewById(
								R.id.item_pointer_image);
				lastImageView.setImageResource(R.drawable.pointer_unchecked);
				ImageView currentImageView = (ImageView) indicatorLayout
						.getChildAt(newIndex).findViewById(
								R.id.item_pointer_image);
				currentImageView.setImageResource(R.drawable.pointer_checked);
				currentIndex = newIndex;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * The login button opens LoginActivity, and the register button opens D0AuthProcessActivity
	 * with type -1. Any other id leaves the intent null, so nothing opens.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.launcher_login_btn:
			intent = new Intent(this, LoginActivity.class);
			break;
		case R.id.launcher_register_btn:
			intent = new Intent(this, D0AuthProcessActivity.class);
			intent.putExtra("type", -1);
			break;
		}
		if (intent != null) {
			layer.openActivity(intent);
		}
	}

}
