/*
 * Hosts the instant-pay authentication steps as fragments on top of PhotoUploadActivity. Every
 * upload hook (validity check, request building, image key, image state and activity results) is
 * sent to the fragment at currentStep. The "type" intent extra selects the mode: -1 loads both
 * fragment classes by reflection and walks through them in order, and any other value loads only
 * fragmentClassNames[type] into slot 0. Each created fragment is bound to the title bar's right
 * button as its submit button. After an upload finishes, uploadSuccess either advances a step,
 * returns to D0AuthMainActivity or goes back.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.fragment.AuthBaseFragment;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;

import java.io.File;

public class D0AuthProcessActivity extends PhotoUploadActivity {

	//这个下标表示当前是哪个步骤
	private int currentStep;

	/**
	 * -1 selects the full multi-step flow, and any other value is an index into fragmentClassNames
	 * for one single step.
	 */
	private int type;

	private Button submitButton;

	private FragmentManager fragmentManager;

	/**
	 * Sized to fragmentClassNames, and a slot stays null when reflection fails for its class.
	 */
	private AuthBaseFragment[] fragments;

	private LinearLayout headLayout;
	private RelativeLayout containerLayout;

	private ImageView arrowView;
	/**
	 * Each name is joined to fragmentPackage and loaded with Class.forName, so it must match a
	 * real class name in that package.
	 */
	private String[] fragmentClassNames = new String[]{"D0AuthIdentityFragment","D0AuthAccountFragment"};
	private int[] fragmentLayoutIds = new int[]{
			R.layout.fragment_jishifu_auth_id,
			R.layout.fragment_jishifu_auth_account
	};
	private String fragmentPackage = "com.norlemex.android.fragment.";
	 /**
	  * Passed to SessionHelper.getAuthStatusAt as the total number of status steps when checking
	  * the next step.
	  */
	 int stepCount = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setFormLayout(R.layout.activity_jishifu_auth_input_info);

		// 初始化头部布局和container布局
		containerLayout = (RelativeLayout) findViewById(R.id.jishifu_auth_input_container);
		headLayout = (LinearLayout) findViewById(R.id.jishifu_auth_input_info_head);

		layer.setTitle("及时付申请");

		submitButton = layer.getRightButton();
		arrowView = (ImageView) findViewById(R.id.jishifu_iv_arrow);

		fragments = new AuthBaseFragment[fragmentClassNames.length];
		fragmentManager = getSupportFragmentManager();

		// A missing extra gives 0, which is single-step mode with the first fragment class.
		type = getIntent().getIntExtra("type", 0);
		submitButton.setText(android.R.string.ok);

		uploading = true;

		// Fragments must exist before showFragment commits fragments[currentStep], so
		// keep these two calls in this order.
		initFragments(type);
		showFragment();

		layer.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Session2 session2 = layer.getSession();
				if (session2 == null) {
					layer.gotoLogin();
				} else {

					// The flag defaults to true when absent. Only the full flow with that flag set
					// to false sends Back to D0AuthMainActivity instead of a plain back.
					boolean d0AllUnsubmit = session2.getBoolean("d0AllUnsubmit",
							true);
					if (type == -1 && !d0AllUnsubmit) {
						returnToD0Main();
					} else {
						onBackPressed();
					}
				}
			}
		});
		TextView textView = layer.getRightTextView();
		textView.setText(R.string.business_regulation);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layer.showAlert(getResources().getString(R.string.business_regulation), getResources().getString(R.string.business_regulation_url));
			}
		});
	}

	private void showFragment() {
		NorlemexLog.info("D0AuthProcessActivity", "nextFragment");
		// Uses head child currentStep * 2, which is 0 for the first step and 2 for the second.
		headLayout.getChildAt(currentStep * 2).setEnabled(false);

		FragmentTransaction trans = fragmentManager.beginTransaction();
		// The first step appears without an animation, and later steps slide in from the right.
		if (currentStep != 0) {
			trans.setCustomAnimations(R.anim.slide_in_right, R.anim.auth_slide_out_left);
		}

		trans.replace(R.id.jishifu_auth_input_container, currentFragment()).commit();
	}

	/**
	 * Full flow trace with two classes: after step 0 it moves to step 1 and checks that step's
	 * status out of stepCount 4. If the status is VERIFIED it returns to the main page, otherwise
	 * it shows the second fragment. After step 1 it returns to the main page. Single-step mode
	 * just goes back.
	 */
	private void uploadSuccess() {

		NorlemexLog.info("xsw", "调用 D0AuthProcessActivity 的 uploadSuccess方法");
		if (type == -1) {
			if (currentStep < fragmentClassNames.length - 1) {
				currentStep++;
				Session2 session2 = layer.getSession();
				if (session2 == null) {
					layer.gotoLogin();
				} else {
					// The status is read for the step just advanced to, not for the one that was
					// uploaded.
					SessionHelper.AuthStatus status = SessionHelper.getAuthStatusAt(currentStep, stepCount, layer);
					NorlemexLog.info("xsw","current："+currentStep+"   status of Http.SESSION_ACCOUNT_D0_STATUS："+ status.toString());
					if (currentStep == 1
							&& status == SessionHelper.AuthStatus.VERIFIED) {
						NorlemexLog.info("xsw", "此处应该蹦提示框   温馨提示：您的银行卡已在之前步骤中验证过了！");
						returnToD0Main();
					} else {
						showFragment();
					}
				}
			} else {
				returnToD0Main();
			}
		} else {
			onBackPressed();
		}
	}
	/**
	 * 初始化fragment，并且显示第一个
	 *
	 * @param
	 */
	private void initFragments(int type) {
		NorlemexLog.info("D0AuthProcessActivity", "type:" + type);
		// If a class fails to load or instantiate, the exception is only printed and its slot
		// stays null, so currentFragment would return null for that step.
		if (type == -1) {
			headLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < fragmentClassNames.length; i++) {

				try {
					Class<?> authFragment = Class.forName(fragmentPackage+fragmentClassNames[i]);
					fragments[i] = (AuthBaseFragment) authFragment.newInstance();
					fragments[i].bindSubmitButton(submitButton);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}

			}
		} else {
			
			try {
				// Single mode stores its fragment in slot 0, which matches currentStep, since it
				// stays 0 here.
				Class<?> authFragment = Class.forName(fragmentPackage+fragmentClassNames[type]);
				fragments[0] = (AuthBaseFragment) authFragment.newInstance();
				fragments[0].bindSubmitButton(submitButton);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The base class handles the result first, and only then is the result passed to the
		// visible step's fragment.
		currentFragment().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onUploadFinished() {
		NorlemexLog.info("D0AuthProcessActivity", "notifyFinishUpload");

		uploadSuccess();

	}

	@Override
	protected boolean checkDataValid() {
		return currentFragment().isSubmittable();
	}

	@Override
	protected HttpRequest createUploadRequest(File[] files, boolean currentlyUploading) {
		return currentFragment().buildRequest(files, currentlyUploading);
	}

	@Override
	protected String getImageKey(int position) {
		return currentFragment().getDestroyedPictureHint(position);
	}

	@Override
	public void onImageStateChanged(int position, boolean hasImage) {
		currentFragment().onUploadStateChanged(position, hasImage);

		// The arrow is enabled on every image change, including when an image is removed.
		arrowView.setEnabled(true);
	}

	/**
	 * Only returns fragments[currentStep]. Every upload callback delegates to it.
	 */
	private AuthBaseFragment currentFragment() {
		return fragments[currentStep];
	}
	/**
	 * Opens a new D0AuthMainActivity through the layer, then pops the support fragment back stack.
	 */
	private void returnToD0Main() {
		Intent intent = new Intent(D0AuthProcessActivity.this, D0AuthMainActivity.class);
		NorlemexLog.info("xsw", "returnToD0Main：D0AuthProcessActivity     intent is null： " + (intent==null));
		if(intent!=null){
			layer.openPage(intent);
		}
		getSupportFragmentManager().popBackStack();
	}




}
