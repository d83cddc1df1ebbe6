/*
 * Runs the password login screen and its drop-down of remembered users. bindData may first send
 * the user on to a new-features, fingerprint or gesture screen. As the phone number is typed,
 * remembered records whose decrypted name starts with the input are shown in a PopupWindow under
 * the field. The arrow icon shows the full list with delete buttons, and deleting removes the
 * entry from the user database, the list and the saved "usernames" set. Login runs through the
 * base class hooks: onPreLogin reads both fields, onLoginStart disables the button, onLoginSuccess
 * stores the remember choice, and onLoginEnd or cancelling the loading dialog enables the button
 * again.
 */
package com.norlemex.android.swiper.login;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Lorrarix.SampleHandler;
import com.Lantavel.SHKeyboard;
import com.norlemex.android.bean.LoginRecBean;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.fingerprint.FingerprintChecker;
import com.norlemex.android.swiper.ForgetPasswordActivity;
import com.norlemex.android.swiper.NewFeaturesShowActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.RegisterActivity;
import com.norlemex.android.swiper.SetHttpActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.CryptoUtils;
import com.norlemex.android.util.KeyboardUtils;
import com.norlemex.android.util.PrefsHelper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.UserDbHelper;
import com.norlemex.android.util.LogUtils;
import com.mitenex.softkey.lib.ShaHaiSoftkey;

import java.util.ArrayList;

/**
 * 登陆页面 1.点击“登陆”按钮，触发登陆事件
 * 2.手机号输入框内容不为空时显示清空按钮，反之隐藏
 */
public class LoginActivity extends LoginBaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener, SHKeyboard.OnTouchingLetterChangedListenerkeyboard {

	private FingerprintChecker fingerprintHelper;
	/**
	 * Starting cap for the popup height; measurePopupItemHeight replaces it with five item
	 * heights.
	 */
	private int maxPopupHeight = 500;
	/**
	 * -1 means the row height has not yet been measured.
	 */
	private int itemHeight = -1;
	private PopupWindow popupWindow;
	/**
	 * Set at the end of bindData once userListView and its adapter exist; the text watcher shows
	 * matches only when it is true.
	 */
	private boolean adapterReady = false;
	/**
	 * True when the popup is opened from the arrow with the full list, false when it is opened by
	 * typed matches.
	 */
	private boolean showDeleteButtons = true;
	private SHKeyboard softKeyboard;
    private SampleHandler sampleHandler;

	private ListView userListView;
	private ImageView arrowView;

	private View listenerLayout;

	private UserListAdapter userAdapter;

	private EditText phoneEditText;
	private EditText passwordEditText;

	private CheckBox rememberCheckBox;

	private Button setHttpButton;
	private Button loginButton;

	private TextView registerView;
	private TextView faqView;
	private TextView forgetPswView;

	private ImageView deleteView;

	private ArrayList<LoginRecBean> matchedRecords;

	/**
	 * Phone text as it was before the current edit, captured in beforeTextChanged and used to
	 * clear the password when the number changes.
	 */
	private String lastText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// phoneEditText is assigned only in initViews, so this relies on the view setup having run
		// inside super.onCreate.
		AppUtils.focusEditTextAtEnd(phoneEditText, layer);
		ShaHaiSoftkey.setNotCutScreen(this);
	}

	@Override
	public void initLayout() {
		layer.setContentLayout(R.layout.activity_login);

		layer.setTitle(getResources().getString(R.string.login_login));
		layer.getRightButton().setVisibility(View.INVISIBLE);
	}

	@Override
	public void initViews() {

		setHttpButton = (Button) findViewById(R.id.btn_set_http);

		phoneEditText = (EditText) findViewById(R.id.et_phone_number);
		deleteView = (ImageView) findViewById(R.id.delete_iv);
		deleteView.setVisibility(TextUtils.isEmpty(phoneEditText.getText()) ? View.GONE : View.VISIBLE);
		arrowView = (ImageView) findViewById(R.id.iv_loginactivity_iv_arrow_other_users);
		listenerLayout = findViewById(R.id.listener_change_layout);

		passwordEditText = (EditText) findViewById(R.id.input_password_et_password);
		passwordEditText.setTypeface(Typeface.SANS_SERIF);
		passwordEditText.setHint(getResources().getString(R.string.login_input_password));
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setText(getResources().getString(R.string.login_login));

		rememberCheckBox = (CheckBox) findViewById(R.id.chbox_remember);
		rememberCheckBox.setChecked(true);
		forgetPswView = (TextView) findViewById(R.id.tv_forget_psw);

		registerView = (TextView) findViewById(R.id.register);
		faqView = (TextView) findViewById(R.id.tv_faq);
		// Measured here so that computePopupHeight has a row height before any popup is shown.
		measurePopupItemHeight();

		LogUtils.info("LoginKey 网络环境 ", "Product");
		if ("Product".equals("Product")) {
			setHttpButton.setVisibility(View.GONE);
		} else {
			setHttpButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void bindData() {
		if (loginName != null)
			phoneEditText.setText(loginName);

		updateArrowAndDeleteIcons();

		boolean isFirstLaunchOfNewVersion = AppUtils.isFirstLaunchOfNewVersion(this);

		// Gesture or fingerprint login is on unless the preference is stored as false.
		boolean isLoginGesture = prefs.getBoolean("isLoginGesture", true);

		if (isFirstLaunchOfNewVersion) {
			if (AppUtils.getVersionCode(this) == 38) {
				PrefsHelper.putBoolean("isLoginGesture", false);
			}
			Intent firshLaunchIntent = new Intent(this, NewFeaturesShowActivity.class);
			layer.startNewActivity(firshLaunchIntent);
		} else if (isLoginGesture && loginName != null && !"pass".equals(getIntent().getStringExtra("way")) && keepUser == 1) {
			fingerprintHelper = new FingerprintChecker(this);
			// Fingerprint login is preferred when it is enabled for the user and the device has
			// hardware with enrolled fingerprints; otherwise gesture login is used if a gesture is
			// stored. Either way finish() removes this screen.
			if (touchId == 1 && fingerprintHelper.isHardwareDetected() && fingerprintHelper.hasEnrolledFingerprints()) {
				Intent touchLoginIntent = new Intent(this, TouchLoginActivity.class);
				startActivity(touchLoginIntent);
				finish();
			} else if (!TextUtils.isEmpty(gesture)) {
				Intent gestureLoginIntent = new Intent(this, GestureLoginActivity.class);
				startActivity(gestureLoginIntent);
				finish();
			}
		}

		// The list is built once here and reused as the popup content; showPopup switches the data
		// behind it by replacing loginRecList.
		userListView = new ListView(this);
		userListView.setBackgroundResource(R.drawable.listview_background);

		if (userAdapter == null) {
			userAdapter = new UserListAdapter();
		}
		userListView.setAdapter(userAdapter);

		this.adapterReady = true;
	}

	@Override
	public void initListeners() {
		phoneEditText.addTextChangedListener(phoneTextWatcher);

		arrowView.setOnClickListener(this);
		deleteView.setOnClickListener(this);
		registerView.setOnClickListener(this);
		faqView.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		forgetPswView.setOnClickListener(this);
		loadingDialog.setOnCancelListener(this);

		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from loginRecList, the list the popup currently shows, so the position
				// matches the row that was tapped.
				phoneEditText.setText(CryptoUtils.decrypt(loginRecList.get(position).getUsername()));
				dismissPopupWindowSafely();
				AppUtils.focusEditTextAtEnd(phoneEditText, layer);
			}
		});

		setHttpButton.setOnClickListener(this);

        // Binds the SHKeyboard soft keyboard to the password field, with the SampleHandler
        // handling the field's input.
        sampleHandler = new SampleHandler(passwordEditText, LoginActivity.this,false);
        softKeyboard = new SHKeyboard(LoginActivity.this,LoginActivity.this.getApplicationContext(),  listenerLayout,sampleHandler);

        KeyboardUtils.bindKeyboard(softKeyboard,sampleHandler, passwordEditText,this);
	}

	private void measurePopupItemHeight() {

		LinearLayout userItemView = (LinearLayout) View.inflate(this, R.layout.ll_loginactivity_phone_num_item, null);
		if (itemHeight == -1) {
			// A measure spec of 0 is UNSPECIFIED, so the row takes its natural height; one pixel
			// is added to each row.
			userItemView.measure(0, 0);
			itemHeight = userItemView.getMeasuredHeight() + 1;
		}
		// Caps the popup at five rows, e.g. a 97 px row gives a 485 px cap.
		maxPopupHeight = itemHeight * 5;

	}

	private void updateArrowAndDeleteIcons() {

		// Keeps the list non-null for the count here and the prefix search in findUsersByPrefix.
		if (sortedLoginRecs == null) {
			sortedLoginRecs = new ArrayList<LoginRecBean>();
		}
		int userCount = sortedLoginRecs.size();
		if (userCount >= 1) {
			arrowView.setVisibility(View.VISIBLE);
			if (deleteView.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) deleteView.getLayoutParams();
				// removeRule exists only from API 17; on older versions, addRule with 0 clears the
				// same rule.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				else {
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				}
				// With saved users the delete icon drops its right alignment and margin, since the
				// arrow is visible.
				lp.rightMargin = 0;
				deleteView.setLayoutParams(lp);
			}
		} else {
			arrowView.setVisibility(View.GONE);
			if (deleteView.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) deleteView.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// Adds 0.5 before truncating so that the margin rounds to the nearest pixel, e.g.
				// 12.6 becomes 13.
				lp.rightMargin = (int) (getResources().getDimension(R.dimen.edittext_icon_margin_right) + 0.5f);
				deleteView.setLayoutParams(lp);
			}
		}
	}

	TextWatcher phoneTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String inputPhoneNum = s.toString();
			LogUtils.info("LoginList", "onTextChanged  s：" + inputPhoneNum);

			// Toggles the delete icon only when the field changes between empty and non-empty,
			// then fixes its layout for the arrow state.
			if (inputPhoneNum.length() > 0 && before == 0) {
				deleteView.setVisibility(View.VISIBLE);
				updateArrowAndDeleteIcons();
			}
			if (inputPhoneNum.length() == 0 && before > 0) {
				deleteView.setVisibility(View.GONE);
				updateArrowAndDeleteIcons();
			}
			// Any change to the number clears the password, so a password typed for one user is
			// never sent for another.
			if (!inputPhoneNum.equals(lastText)) {
				passwordEditText.setText("");
			}
			// An empty field or a screen not yet set up hides the popup instead of searching.
			if (adapterReady && inputPhoneNum.length() > 0) {
				showMatchingUsers(inputPhoneNum);
			} else {
				dismissPopupWindowSafely();
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			lastText = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	private int computePopupHeight() {
		// Counts whichever list showPopup last assigned, so the height follows the full list or
		// the matches.
		int userCount = loginRecList.size();
		// E.g. with 97 px rows, 3 users give 291 px, while 8 users give 776 px and are cut to
		// maxPopupHeight.
		int measuredHeight = itemHeight * userCount;

		if (measuredHeight > maxPopupHeight) {
			measuredHeight = maxPopupHeight;
		}
		return measuredHeight;
	}

	private void showMatchingUsers(String s) {
		matchedRecords = findUsersByPrefix(s);
		LogUtils.info("LoginList", "subList：" + matchedRecords);
		if (matchedRecords == null || matchedRecords.size() <= 0) {
			dismissPopupWindowSafely();
		} else {

			// A single match equal to the full input means the name is complete, so no suggestion
			// is shown.
			if (matchedRecords.size() == 1 && CryptoUtils.decrypt(matchedRecords.get(0).getUsername()).equals(s)) {
				dismissPopupWindowSafely();
			} else {
				showPopup(matchedRecords, false);
			}

		}
	}

	private void dismissPopupWindowSafely() {
		if (popupWindow != null) {
			LogUtils.info("LoginList", "dismissPopupWindowSafely   popupWindow.isShowing()：" + popupWindow.isShowing());
		}
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private class UserListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// loginRecList is the list assigned by showPopup, which is either sortedLoginRecs
			// itself or a match list.
			return loginRecList.size();
		}

		@Override
		public Object getItem(int position) {
			// The click handlers use positions directly, so getItem and getItemId are not used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call and convertView is not reused.
			LinearLayout ll_phoneitem = (LinearLayout) View.inflate(LoginActivity.this, R.layout.ll_loginactivity_phone_num_item, null);
			TextView phoneNumView = (TextView) ll_phoneitem.findViewById(R.id.tv_loginactivity_phone_number);
			phoneNumView.setText(CryptoUtils.decrypt(loginRecList.get(position).getUsername()));
			ImageView iv_delete_item = (ImageView) ll_phoneitem.findViewById(R.id.iv_loginactivity_delete);

			if (showDeleteButtons) {
				iv_delete_item.setVisibility(View.VISIBLE);
				iv_delete_item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The stored username is passed to the database delete as it is, without
						// decryption.
						String username = loginRecList.get(position).getUsername();
						UserDbHelper.deleteUser(username);
						// Delete buttons appear only when the arrow set loginRecList to
						// sortedLoginRecs, so this removal also shrinks the full list that
						// updateArrowAndDeleteIcons counts.
						LoginRecBean loginRecBeanToBeRemoved = loginRecList.remove(position);
						String usernameToBeRemoved = loginRecBeanToBeRemoved.getUsername();
						notifyDataSetChanged();
						LogUtils.info("LoginList", "listOfUserNames删除了一个条目");
						LogUtils.info("LoginList", "usernameToBeRemoved：" + usernameToBeRemoved);
						// After the last entry is deleted, the popup closes and the arrow is
						// hidden; otherwise the popup shrinks to fit the remaining rows.
						if (loginRecList.size() < 1) {
							dismissPopupWindowSafely();
							updateArrowAndDeleteIcons();
						} else {
							popupWindow.update(phoneEditText.getWidth(), computePopupHeight());
						}
						boolean removeFromSet = loginRecSet.remove(loginRecBeanToBeRemoved);
						LogUtils.info("LoginList", "hasRemoved：" + removeFromSet);

						// Writes the reduced set back to preferences under "usernames" so that the
						// deleted user stays gone after a restart.
						saveSetToPrefs(loginRecSet, "usernames");
					}
				});
			} else {
				iv_delete_item.setVisibility(View.GONE);
			}
			return ll_phoneitem;
		}
	}

	/**
	 * Prefix match on the decrypted user name; callers pass only non-empty input.
	 */
	private ArrayList<LoginRecBean> findUsersByPrefix(String inputNum) {
		ArrayList<LoginRecBean> subList = new ArrayList<LoginRecBean>();
		for (LoginRecBean each : sortedLoginRecs) {
			// Each stored name is decrypted before the comparison; e.g. input "138" matches a name
			// that decrypts to "13800001111".
			if (CryptoUtils.decrypt(each.getUsername()).startsWith(inputNum)) {
				subList.add(each);
			}
		}
		return subList;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_iv:
			phoneEditText.setText("");
			AppUtils.focusEditTextAtEnd(phoneEditText, layer);
			break;
		case R.id.btn_set_http:
			Intent intent = new Intent(this, SetHttpActivity.class);
			layer.startActivityForResult(intent);
			break;

		case R.id.tv_forget_psw:
			intent = new Intent(this, ForgetPasswordActivity.class);
			layer.startActivityForResult(intent);
			break;

		case R.id.login:
			boolean isValidate = validateInput();
			if (isValidate) {
				requestLocation();
				// The button stays disabled until onLoginEnd or a cancelled loading dialog enables
				// it again.
				loginButton.setEnabled(false);
			}
			break;

		case R.id.tv_faq:
			layer.openWebPage("常见问题", "faq-zft.html");
			break;

		case R.id.register:
			intent = new Intent(this, RegisterActivity.class);
			layer.startActivityForResult(intent);
			break;
		case R.id.iv_loginactivity_iv_arrow_other_users:
			// Opens the full list with delete buttons, whatever has been typed.
			showPopup(sortedLoginRecs, true);
			break;
		default:
			break;
		}

	}

	/**
	 * 输入验证
	 */
	private boolean validateInput() {
		boolean isValidate = false;
		// The keyboard is hidden before any toast so that the message is not covered.
		layer.hideKeyboard();

		String username = phoneEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		// Only emptiness is checked; the username is checked first, so only one toast is shown at
		// a time.
		if (username.length() == 0) {
			layer.showToast(R.string.username_not_null);
		} else if (password.length() == 0) {
			layer.showToast(R.string.password_not_null);
		} else {
			isValidate = true;
		}
		return isValidate;
	}

	private void showPopup(ArrayList<LoginRecBean> userList, boolean showDeleteButtons) {

		this.showDeleteButtons = showDeleteButtons;
		loginRecList = userList;

		int measuredHeight = computePopupHeight();
		if (popupWindow == null) {
			LogUtils.info("LoginList", "popupWindow==null：" + (popupWindow == null));
			LogUtils.info("LoginList", "measuredHeight：" + measuredHeight);
			// Built once, as wide as the phone field; later calls reuse it and only resize it.
			popupWindow = new PopupWindow(userListView, phoneEditText.getWidth(), measuredHeight, true);
			popupWindow.setOutsideTouchable(true);
			// Not focusable, so the phone field keeps input focus while the suggestions are open.
			popupWindow.setFocusable(false);
			// A background drawable lets outside touches dismiss the popup.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}

		// Shown 3 px below the phone field. The adapter is refreshed for the new list, and update
		// resizes a popup built earlier with another height.
		popupWindow.showAsDropDown(phoneEditText, 0, 3);
		userAdapter.notifyDataSetChanged();
		popupWindow.update(phoneEditText.getWidth(), measuredHeight);
	}

	@Override
	public void onTouchingLetterChangedkeyboard(String s) {
        LogUtils.info("LoginKey","键盘输出结果--");
		// Stores the soft keyboard's output in the inherited password; onPreLogin later sets
		// password again from the password field.
		password = s;
	}

	@Override
	public void onPreLogin() {
		// Fills the fields that the base class login uses from the current input, with type "pwd".
		loginName = phoneEditText.getText().toString();
		password = passwordEditText.getText().toString();
		loginType = "pwd";
	}

	@Override
	public void onLoginStart() {
		loginButton.setEnabled(false);
	}

	@Override
	public void onLoginSuccess() {
		// The saved value is what bindData later checks as keepUser == 1 before redirecting to
		// fingerprint or gesture login.
		int isKeepUser;
		if (rememberCheckBox.isChecked()) {
			isKeepUser = 1;
			saveKeepUser(1);
		} else {
			isKeepUser = 0;
			saveKeepUser(0);
		}

		Session2 sessionWrapper2 = layer.getSession();
		if (sessionWrapper2 != null) {
			sessionWrapper2.setAttribute(IntentKeys.keepUserKey, isKeepUser);
		}
	}

	private void saveKeepUser(int isKeepUser) {
		LogUtils.debug("user_info", "更新isKeepUser");
		ContentValues values = new ContentValues();
		values.put("keepUser", isKeepUser);
		// The user row is located by the encrypted loginName, the same form in which usernames are
		// stored.
		UserDbHelper.updateUser(CryptoUtils.encrypt(loginName), values);
	}

	@Override
	public void onLoginEnd() {

		// Sets up the password field again after each attempt, before the button is enabled.
		KeyboardUtils.setupEditText(passwordEditText);
		loginButton.setEnabled(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			String userName = data.getStringExtra("userName");
			// Screens started from here can return a "userName" extra; it replaces the number and
			// clears the old password.
			if (!TextUtils.isEmpty(userName)) {
				LogUtils.info("LoginList", "onActivityResult：  userName = " + userName);
				phoneEditText.setText(userName);
				passwordEditText.setText("");
				AppUtils.focusEditTextAtEnd(phoneEditText, layer);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling the loading dialog enables the button that the login click disabled.
		loginButton.setEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// The first Back press while the soft keyboard is shown only hides the keyboard and
		// returns false; the other keys and cases go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& softKeyboard.isShowing()){
			softKeyboard.SHhiddenKeyboard();
		}else{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
}
