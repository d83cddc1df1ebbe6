/*
 * Runs the login screen. It prefills and autocompletes the account field from a JSON set of past
 * logins kept in SharedPreferences. On the login button it fetches a location and posts the
 * credentials; on success it opens the main screen, or for a mobile merchant first sends a sign-in
 * request. Typing in the account field drives a TextWatcher that shows or hides the clear icon,
 * empties the password and shows a PopupWindow of matching names, while the arrow icon shows every
 * saved name with a delete button per row. The adapter, the popup and the filter all read
 * listOfUserNames, which points either at the saved list or at a filtered copy, and the flag
 * waitingForLocation ties the location callbacks, the login request and cancelling the progress
 * dialog together.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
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

import cn.jpush.android.api.JPushInterface;

import com.norlemex.android.http.Http;
import com.norlemex.android.http.Resp;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.Sha1Utils;
import com.norlemex.android.utils.LocationUtils;
import com.norlemex.android.utils.Logger;
import com.norlemex.android.utils.POS;
import com.norlemex.android.utils.TimeUtils;
import com.norlemex.android.utils.UpdateModel;
import com.norlemex.android.utils.Utils;
import com.norlemex.android.views.ProgressDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.galterix.android.http.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginActivity extends UIBaseActivity implements View.OnClickListener, DialogInterface.OnCancelListener {

	public final static String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Passed as both measure specs; a spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so the row
	 * is measured at its natural height.
	 */
	private static final int UNKNOWN_DEVICE = 0;

	private Button btn_login;
	private CheckBox cb_show_pw_img;
	private CheckBox chbox_remember;
	private EditText et_phone_number;
	private EditText et_password;
	/**
	 * Holds the most recent login or sign-in request so that cancelling the progress dialog can
	 * abort it.
	 */
	private Http http;
	private UILayer ui;
	private TextView register_tv, tv_forget_psw, tv_FAQ;
	private ImageView iv_login_activity_iv_arrow_other_users;
	private ImageView delete_iv;
	private String username;
	private String password;
	private ProgressDialogBuilder pd_loading;
	private SharedPreferences sp;
	private String auth = "";
	/**
	 * Saved login records, unique by username because LoginRecBean hashes and compares on the name
	 * alone; stays null until it is parsed from preferences or a remembered login succeeds.
	 */
	private HashSet<LoginRecBean> setOfLoginRec;
	private String beforeStr;//beforeTextChanged(可获得输入框的字符串)
	/**
	 * Saved records sorted newest first; after the first update of the icon layout it is never
	 * null. The arrow popup shows this same list object, so deleting a row there also removes the
	 * name from later autocomplete matches.
	 */
	private ArrayList<LoginRecBean> listOfUserNamesFromSP;
	private PopupWindow popupWindow;
	private ArrayList<LoginRecBean> subList;//输入框中的文字被changed后的列表。
	/**
	 * Rows currently backing the adapter; it is reassigned to whatever list the popup last showed
	 * rather than copied.
	 */
	private ArrayList<LoginRecBean> listOfUserNames = new ArrayList<>();
	private ListView listView;
	private MyAdapter myAdapter;
	private Location location;
	/**
	 * Placeholder until onCreate sets it to five row heights.
	 */
	private int maxPopupHeight = 500;
	/**
	 * -1 means the row height has not been measured yet.
	 */
	private int singleLineHeight = -1;
	private boolean listViewReady = false;//让listView初始完成后再显示popupWindow
	private UpdateModel updateModel;
	private boolean showDelBtn = true;// 弹出的popupWindow的列表中是否显示删除按钮  默认为true
	/**
	 * True only between starting a location request and its first callback; onCancel clears it so
	 * that a late callback does not start a login.
	 */
	private boolean waitingForLocation = false;
	private static final String USERNAMES = "usernames";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ui = layer;
		Logger.i("xsw", this.getClass().getSimpleName() + "   onCreate");
		ui.setContentView(R.layout.activity_login);
		ui.setTitle(getResources().getString(R.string.login_login));

		// An existing login session skips this screen entirely, and the return keeps the rest of
		// setup from running on an activity that is finishing.
		Session2 session = ui.getLoginSession();
		if (session != null) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		cb_show_pw_img = (CheckBox) findViewById(R.id.input_password_cb_password_eye);
		cb_show_pw_img.setOnClickListener(this);
		btn_login = (Button) findViewById(R.id.login);
		sp = getSharedPreferences("default", Context.MODE_PRIVATE);
		boolean isNewlyInstalled = Utils.isNewlyInstalled(this);
		if (isNewlyInstalled) {
			ui.startActivity(new Intent(this, NewFeaturesShowActivity.class));
		}

		pd_loading = new ProgressDialogBuilder(this);
		pd_loading.setTitle(getResources().getString(R.string.notice));
		et_phone_number = (EditText) findViewById(R.id.et_phone_number);
		// The watcher is attached before the saved name is filled in, so that prefill also updates
		// the clear icon and its position; listViewReady is still false then, which keeps the
		// popup from opening on startup.
		et_phone_number.addTextChangedListener(textWatcher);
		et_password = (EditText) findViewById(R.id.input_password_et_password);

		et_password.setTypeface(Typeface.SANS_SERIF);
		et_password.setHint(getResources().getString(R.string.login_input_password));

		initSingleLineHeightAndMaxPopupHeight();//用于计算popupWindow的高度

		iv_login_activity_iv_arrow_other_users = (ImageView) findViewById(R.id.iv_loginactivity_iv_arrow_other_users);
		iv_login_activity_iv_arrow_other_users.setOnClickListener(this);
		chbox_remember = (CheckBox) findViewById(R.id.chbox_remember);
		tv_forget_psw = (TextView) findViewById(R.id.tv_forget_psw);
		register_tv = (TextView) findViewById(R.id.register);
		tv_FAQ = (TextView) findViewById(R.id.tv_faq);
		delete_iv = (ImageView) findViewById(R.id.delete_iv);
		// Matches the clear icon to the field's initial text; at this point the field has not been
		// prefilled yet.
		delete_iv.setVisibility(TextUtils.isEmpty(et_phone_number.getText()) ? View.GONE : View.VISIBLE);
		delete_iv.setOnClickListener(this);
		register_tv.setOnClickListener(this);
		tv_FAQ.setOnClickListener(this);

		btn_login.setText(getResources().getString(R.string.login_login));
		initListAndSetOfUserNames();

		listView = new ListView(this);
		listView.setBackgroundResource(R.drawable.listview_background);
		if (myAdapter == null) {
			myAdapter = new MyAdapter();
		}
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a row sets the field text, which fires the watcher again; an exact
				// single match makes refreshAutoCompletePopupWindow close the popup, and the popup
				// is also dismissed here.
				et_phone_number.setText(listOfUserNames.get(position).getUsername());
				dismissPopupWindowSafely();
				Utils.focusAndShowInputMethod(et_phone_number, ui);
			}
		});
		// From here on the watcher may refresh the popup, because listView and the adapter now
		// exist.
		listViewReady = true;

		Utils.focusAndShowInputMethod(et_phone_number, ui);


		// Remember-me is checked by default, so each successful login is recorded unless the user
		// unticks it.
		chbox_remember.setChecked(true);

		btn_login.setOnClickListener(this);
		tv_forget_psw.setOnClickListener(this);
		pd_loading.setOnCancelListener(this);
		updateModel = new UpdateModel(this);
		// Starts a version check on every launch of this screen; the download service bound by
		// UpdateModel is released in onDestroy.
		updateModel.startVersionCheck(true, this, true);


		ui.getBackBtnTextView().setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateModel != null) {
			updateModel.unbindDownloadService(this);
		}
	}

	/**
	 * Inflates one popup row to learn its height, adds one pixel per row, and caps the popup at
	 * five rows; a row measured at 40 px gives singleLineHeight 41 and maxPopupHeight 205.
	 */
	private void initSingleLineHeightAndMaxPopupHeight() {
		LinearLayout ll_loginactivity_phone_num_item = (LinearLayout) View.inflate(LoginActivity.this, R.layout.ll_loginactivity_phone_num_item, null);
		if (singleLineHeight == -1) {
			ll_loginactivity_phone_num_item.measure(UNKNOWN_DEVICE, UNKNOWN_DEVICE);
			singleLineHeight = ll_loginactivity_phone_num_item.getMeasuredHeight() + 1;
		}
		maxPopupHeight = singleLineHeight * 5;
	}

	//SharedPreferences读取保存的用户列表。
	private void initListAndSetOfUserNames() {
		// Reads the JSON written by putSetIntoSP; a missing key leaves every list empty and only
		// updates the icons.
		String usernames = sp.getString(USERNAMES, null);
		Logger.e("xsw", "onCreate usernames：" + usernames);
		if (usernames != null) {
			Gson gson = new Gson();
			//解析失败时，用当前的(集合)覆盖SP文件中的数据。
			try {
				setOfLoginRec = gson.fromJson(usernames, new TypeToken<HashSet<LoginRecBean>>() {
				}.getType());
			} catch (JsonSyntaxException e) {
				// When parsing fails, setOfLoginRec keeps its earlier value (null during
				// onCreate), and putSetIntoSP overwrites the stored entry with that value.
				e.printStackTrace();
				Logger.i("xsw", "setOfLoginRec == null？" + (setOfLoginRec == null));
				putSetIntoSP(setOfLoginRec, USERNAMES);
			}
			Logger.i("xsw", "setOfLoginRec：" + setOfLoginRec);
			if (setOfLoginRec != null && setOfLoginRec.size() > 0) {
				listOfUserNamesFromSP = new ArrayList<>(setOfLoginRec);
				// compareTo orders by descending login time, so element 0 is the most recent login
				// and is prefilled into the account field.
				Collections.sort(listOfUserNamesFromSP);

				LoginRecBean latestLoginRecBean = listOfUserNamesFromSP.get(0);
				String latestUsername = latestLoginRecBean.getUsername();
				et_phone_number.setText(latestUsername);
				Logger.i("xsw", "latestUsername：" + latestUsername);//latest最新登录使用的用户名；
				Logger.i("xsw", "listOfUserNamesFromSP：" + listOfUserNamesFromSP);
				listOfUserNames = listOfUserNamesFromSP;
			}
		}
		updatePositionOfIvArrowAndIvDelete();
	}

	//确定ivArrow和ivDelete的位置关系
	private void updatePositionOfIvArrowAndIvDelete() {
		if (listOfUserNamesFromSP == null) {
			listOfUserNamesFromSP = new ArrayList<>();
		}
		if (listOfUserNamesFromSP.size() >= 1) {
			iv_login_activity_iv_arrow_other_users.setVisibility(View.VISIBLE);
			if (delete_iv.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) delete_iv.getLayoutParams();
				// RelativeLayout.LayoutParams.removeRule exists from API 17; on older versions the
				// rule is cleared by setting its anchor to 0.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				}
				layoutParams.rightMargin = 0;
				delete_iv.setLayoutParams(layoutParams);
			}
		} else {
			iv_login_activity_iv_arrow_other_users.setVisibility(View.GONE);
			if (delete_iv.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) delete_iv.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.rightMargin = (int) (getResources().getDimension(R.dimen.edittext_icon_margin_right) + 0.5f);
				delete_iv.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * Popup height is one row height per name, capped at maxPopupHeight; with 41 px rows, 3 names
	 * give 123 px and 7 names give the five-row cap of 205 px.
	 */
	private int measureHeight() {
		int actualHeight = singleLineHeight * listOfUserNames.size();
		if (actualHeight > maxPopupHeight) {
			actualHeight = maxPopupHeight;
		}
		return actualHeight;
	}

	TextWatcher textWatcher = new TextWatcher() {//编辑框的监听
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Stored so onTextChanged can tell whether the content really changed, not just the
			// span.
			beforeStr = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String strInEditText = s.toString();
			Logger.i("xsw", "onTextChanged  s：" + strInEditText);
			// before is the count of replaced characters, so this fires when text is added to the
			// field without replacing any; the second check fires when the last characters are
			// removed.
			if (strInEditText.length() > 0 && before == 0) {
				delete_iv.setVisibility(View.VISIBLE);
				updatePositionOfIvArrowAndIvDelete();
			}
			if (strInEditText.length() == 0 && before > 0) {
				delete_iv.setVisibility(View.GONE);
				updatePositionOfIvArrowAndIvDelete();
			}
			// Any real change to the account empties the password, so a password never stays
			// attached to a different account.
			if (!strInEditText.equals(beforeStr)) {
				et_password.setText("");
			}
			//当listView = new ListView();执行过后
			if (listViewReady) {
				//再根据输入字符串的长度选择是否更新时时的popupWindow
				if (strInEditText.length() > 0) {
					refreshAutoCompletePopupWindow(strInEditText);
				} else {
					dismissPopupWindowSafely();
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};


	/**
	 * Filters saved names by prefix and shows them without delete buttons. It closes the popup
	 * when nothing matches or when the only match equals the typed text, so that picking a row
	 * does not reopen the popup.
	 */
	private void refreshAutoCompletePopupWindow(String strInEditText) {
		subList = getSubList(strInEditText);
		Logger.i("xsw", "subList：" + subList);

		if (subList != null && subList.size() > 0) {
			if (subList.size() == 1 && subList.get(0).getUsername().equals(strInEditText)) {
				dismissPopupWindowSafely();
			} else {
				showLatestPopupWindow(subList, false);
			}
		} else {
			dismissPopupWindowSafely();
		}
	}

	/**
	 * Safe to call before the popup is first created, and when it is already hidden.
	 */
	private void dismissPopupWindowSafely() {
		if (popupWindow != null) {
			Logger.i("xsw", "dismissPopupWindowSafely   popupWindow.isShowing()：" + popupWindow.isShowing());
		}

		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Case-sensitive prefix match over the saved list, keeping newest-first order; typing "138"
	 * keeps "13800" and "1381" but drops "1390".
	 */
	private ArrayList<LoginRecBean> getSubList(String strInEditText) {
		ArrayList<LoginRecBean> list = new ArrayList<>();
		for (LoginRecBean loginRecBean : listOfUserNamesFromSP) {
			if (loginRecBean.getUsername().startsWith(strInEditText)) {
				list.add(loginRecBean);
			}
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;

		switch (v.getId()) {
			case R.id.delete_iv:
				et_phone_number.setText("");
				Utils.focusAndShowInputMethod(et_phone_number, ui);
				break;
			// Checked reveals the password through HideReturnsTransformationMethod, and unchecked
			// restores the password input type. The typeface is reset in both branches because
			// changing the input type can alter the font.
			case R.id.input_password_cb_password_eye:
				if (cb_show_pw_img.isChecked()) {
					et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					et_password.setTypeface(Typeface.SANS_SERIF);
				} else {
					et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					et_password.setTypeface(Typeface.SANS_SERIF);

				}
				Utils.focusAndShowInputMethod(et_password, ui);
				break;
			case R.id.tv_forget_psw:
				intent = new Intent(this, ForgetPasswordActivity.class);
				ui.startCallbackActivity(intent);
				break;
			case R.id.login:
				// Login does not start here; it starts from the location callback that follows.
				getLoginLocation();
				break;
			case R.id.tv_faq:
				ui.startWebviewActivity("常见问题", "faq-zft.html");
				break;
			case R.id.register:
				intent = new Intent(this, RegisterActivity.class);
				ui.startCallbackActivity(intent);
				break;
			case R.id.iv_loginactivity_iv_arrow_other_users:
				showLatestPopupWindow(listOfUserNamesFromSP, true);
				break;
			default:
				break;
		}
	}


	/**
	 * The popup wraps the single listView and is created once; later calls only point
	 * listOfUserNames at the new list, refresh the adapter and resize the popup to the new height,
	 * using the field's current width.
	 */
	private void showLatestPopupWindow(ArrayList<LoginRecBean> list, boolean showDelBtn) {
		this.showDelBtn = showDelBtn;
		listOfUserNames = list;
		int measuredHeight = measureHeight();

		if (popupWindow == null) {
			Logger.i("xsw", "popupWindow==null：" + (popupWindow == null));
			Logger.i("xsw", "measuredHeight：" + measuredHeight);
			popupWindow = new PopupWindow(listView, et_phone_number.getWidth(), measuredHeight, true);
			popupWindow.setOutsideTouchable(true);
			// Set after the constructor asks for focus, so the account field keeps receiving
			// keystrokes while the popup is open.
			popupWindow.setFocusable(false);
			// A background drawable is set so that outside touches can dismiss the popup.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		popupWindow.showAsDropDown(et_phone_number, 0, 3);
		myAdapter.notifyDataSetChanged();
		popupWindow.update(et_phone_number.getWidth(), measuredHeight);
	}

	private void consumeFailureAlert(String str) {
		// Shown when location services are off. It cannot be dismissed by back, and its button
		// opens the location settings only if they are still disabled when pressed.
		new AlertDialog.Builder(this).setTitle("提示").setMessage(str).setPositiveButton("检查设置", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!LocationUtils.getInstance().isEnable()) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		}).setCancelable(false).show();
	}

	private void getLoginLocation() {
		ui.hideInputMethod();

		// Empty fields stop the flow with a toast; otherwise the cached location is read before a
		// fresh fix is requested.
		username = et_phone_number.getText().toString();
		password = et_password.getText().toString();
		if (username.length() == 0) {
			ui.toast("账号不能为空");
		} else if (password.length() == 0) {
			ui.toast("密码不能为空");
		} else {
			location = LocationUtils.getInstance().fetchCurrLocation();
			Logger.i(TAG, "location:" + location);
			//如果位置服务不可用，弹框要求设置
			if (!LocationUtils.getInstance().isEnable()) {
				consumeFailureAlert("位置服务设置有误，请检查！");
				return;
			} else {
				pd_loading.setMessage("正在获取位置信息...");
				pd_loading.show();
				//主动获取位置
				waitingForLocation = true;
				// The button stays disabled until a request finishes or fails, or the dialog is
				// cancelled, which blocks duplicate logins.
				LocationUtils.getInstance().startLocation(locaListener, LocationUtils.TIMEOUT_LONG);
				btn_login.setEnabled(false);
			}
		}
	}

	private LocationUtils.OnLocationListener locaListener = new LocationUtils.OnLocationListener() {
		@Override
		public void onLocationSuccess(Location loc) {
			//定位成功
			location = loc;
			if (!waitingForLocation) {
				return;
			}
			waitingForLocation = false;
			login();
		}

		@Override
		public void onLocationFail(int errorCode, String errorInfo) {
			//定位失败
			Logger.i("wjl", "地理位置信息获取失败");
			if (!waitingForLocation) {
				return;
			}
			waitingForLocation = false;
			// A failed fix still logs in, using the last location read in getLoginLocation or the
			// fixed position string in login.
			login();
		}
	};

	private void login() {
		pd_loading.show();
		pd_loading.setMessage("正在登录...");
		http = new Http("/login.action", false, false);
		http.setDebug(false);
		http.setParam("loginName", username);
		// The password is formatted into the pwd string resource and then hashed with SHA-1 before
		// it is sent.
		http.setParam("password", Sha1Utils.sha1(getString(R.string.pwd, password)));
		if (location != null) {
			// Position is sent as "longitude,latitude".
			http.setParam("position", location.getLongitude() + "," + location.getLatitude());
		} else {
			http.setParam("position", "126.67858,0.0");
		}
		http.setParam("registId", JPushInterface.getRegistrationID(this));
		http.setManagerDebug(false);
		http.autoCompleteParam(this);
		http.asyncRequest(new Request.ResponseListener<Resp>() {
			@Override
			public void onResp(int id, final Resp resp, Object... tags) {
				if (resp.success) {
					POS.login(resp, (MainApp) getApplication(), username);
					if (chbox_remember.isChecked()) {
						if (setOfLoginRec == null) {
							setOfLoginRec = new HashSet<>();
						}
						String currTime = TimeUtils.DATETIME.format(new Date());
						//注意LoginRecBean的hash值只和username有关
						LoginRecBean latestLoginRecBean = new LoginRecBean(Long.parseLong(currTime), username);
						// Removing first matters: HashSet.add keeps an existing equal element, so
						// without the remove an older entry for the same name would keep its old
						// time. With {100,"a"} stored, logging in as "a" at 200 leaves {200,"a"}.
						boolean removedSuccessfully = setOfLoginRec.remove(latestLoginRecBean);
						Logger.i("xsw", "removedSuccessfully：" + removedSuccessfully);
						setOfLoginRec.add(latestLoginRecBean);
						putSetIntoSP(setOfLoginRec, USERNAMES);
					}
					Session2 session = ui.getLoginSession();
					if (session != null) {
						// The login location is copied into the new session after POS.login,
						// because the session is only read back from ui after that call.
						if (location != null) {
							session.put(Http.LOGIN_LOCATION, location.getLongitude() + "," + location.getLatitude());
						}
						// Mobile merchants must also pass signin before reaching the main screen,
						// and the progress dialog stays up for that second request.
						if (session.getBoolean("isMobileMerchant")) {
							signin();
						} else {
							btn_login.setEnabled(true);
							pd_loading.dismiss();
							startMainActivity();
						}
					} else {
						ui.toast(R.string.login_timeout);
						btn_login.setEnabled(true);
						pd_loading.dismiss();
					}
				} else {
					// A server demand for an upgrade runs a fresh version check; the server
					// message is shown only if that check itself fails, and the button comes back
					// after the check.
					if ("UPGRADE_SYSTEM".equals(resp.respCode)) {
						updateModel.startVersionCheck(true, LoginActivity.this, true, new UpdateModel.UpdateCheckListener() {
							@Override
							public void onCheckedOver(UpdateModel.UpdateResult result) {
								if (result == UpdateModel.UpdateResult.REQUEST_ERROR) {
									ui.toast(resp.respMsg);
								}
								btn_login.setEnabled(true);
								pd_loading.dismiss();
								Logger.i(TAG, "result:" + result);
							}
						});
					} else {
						ui.toast(resp.respMsg);
						btn_login.setEnabled(true);
						pd_loading.dismiss();
					}
				}
			}

			@Override
			public void onErr(int id, String err, int state,
					Object... tags) {
				Logger.d(TAG, "登陆失败 错误码：" + state + "    错误信息：" + err);
				ui.toast(err + "  " + state);
				btn_login.setEnabled(true);
				pd_loading.dismiss();
			}
		});
	}

	/**
	 * @param setOfUsernames　将要被转换成json字符串的set集合
	 * @param usernames　　存放键值对集合元素各自所含usrName用
	 */
	private void putSetIntoSP(Set setOfUsernames, String usernames) {
		//将登录过的(账号 + 登录时间) 写入SP
		SharedPreferences.Editor edit = sp.edit();
		Gson gson = new Gson();
		// A null set is stored as an empty string instead of JSON.
		String usernamesInJson = setOfUsernames == null ? "" : gson.toJson(setOfUsernames);
		edit.putString(usernames, usernamesInJson);
		Logger.i("xsw", "putSetIntoSP  " + usernames + "：" + usernamesInJson);
		edit.apply();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned intent that carries a userName extra fills the account field; a missing
		// extra sets the field to null text, which the watcher then handles.
		if (data != null) {
			String userName = data.getStringExtra("userName");
			Logger.i("xsw", "onActivityResult：  userName = " + userName);
			et_phone_number.setText(userName);
			Utils.focusAndShowInputMethod(et_phone_number, ui);
		}
	}

	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		ui.startCallbackActivity(intent);
		// finish keeps the login screen off the back stack.
		finish();
	}

	private void signin() {
		// mustRun restores the button and dismisses the progress dialog; runOnSuccess opens the
		// main screen. Every path through the listener runs mustRun unless POS.parserForSign has
		// been handed both runnables.
		final Runnable mustRun = new Runnable() {
			public void run() {
				btn_login.setEnabled(true);
				pd_loading.dismiss();
			}
		};
		final Runnable runOnSuccess = new Runnable() {

			public void run() {
				startMainActivity();
			}

		};
		pd_loading.setMessage("正在登录...");
		http = new Http("/signin.action", true);
		if (location != null) {
			http.setParam("position", location.getLongitude() + "," + location.getLatitude());
		} else {
			http.setParam("position", "126.67858,0.0");
		}
		http.setDebug(false);
		http.setManagerDebug(false);
		http.autoCompleteParam(this);
		http.asyncRequest(new Request.ResponseListener<Resp>() {
			@Override
			public void onResp(int id, Resp resp, Object... tags) {
				if (resp.success) {
					boolean supportPerfectBill = POS.parserForSign(resp, (MainApp) getApplicationContext(), ui, mustRun, runOnSuccess, true);
					// When parserForSign returns false, this listener runs both runnables itself,
					// in order.
					if (!supportPerfectBill) {
						mustRun.run();
						runOnSuccess.run();
					}
				} else {
					mustRun.run();
					// A device data error is reported but still lets the user into the main
					// screen.
					if ("DEVICE_DATA_ERROR".equals(resp.respCode)) {
						ui.toast("签到失败 DEVICE_DATA_ERROR...");
						runOnSuccess.run();
						return;
					}
					ui.toast(resp.respMsg);
				}
			}

			@Override
			public void onErr(int id, String err, int state, Object... tags) {
				ui.toast(err);
				mustRun.run();
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.d(TAG, "onCancel");
		waitingForLocation = false;
		if (http != null) {
			http.abort();
		}
		btn_login.setEnabled(true);
	}

	@Override
	public void onBackPressed() {
		// Back closes the login screen without further checks.
		finish();
	}

	/**
	 * Rows come from listOfUserNames. getItem and getItemId are never used by the item click
	 * handler, which reads the list directly.
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listOfUserNames.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored.
			LinearLayout ll_loginactivity_phone_num_item = (LinearLayout) View.inflate(LoginActivity.this, R.layout.ll_loginactivity_phone_num_item, null);
			TextView tv_loginactivity_phone_number = (TextView) ll_loginactivity_phone_num_item.findViewById(R.id.tv_loginactivity_phone_number);
			tv_loginactivity_phone_number.setText(listOfUserNames.get(position).getUsername());
			ImageView iv_loginactivity_delete = (ImageView) ll_loginactivity_phone_num_item.findViewById(R.id.iv_loginactivity_delete);
			if (showDelBtn) {
				iv_loginactivity_delete.setVisibility(View.VISIBLE);
				iv_loginactivity_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes the row at the position bound when the view was created. When
						// the popup shows the saved list, this also shrinks listOfUserNamesFromSP,
						// which is why the icons are re-laid out once it is empty.
						LoginRecBean loginRecToBeRemoved = listOfUserNames.remove(position);
						String usernameToBeRemoved = loginRecToBeRemoved.getUsername();
						notifyDataSetChanged();
						Logger.i("xsw", "listOfUserNames删除了一个条目");
						Logger.i("xsw", "usernameToBeRemoved：" + usernameToBeRemoved);
						if (listOfUserNames.size() < 1) {
							dismissPopupWindowSafely();
							updatePositionOfIvArrowAndIvDelete();
						} else {
							popupWindow.update(et_phone_number.getWidth(), measureHeight());
						}
						// Deleting by username equality removes the persisted record regardless of
						// its login time, and the shrunken set is then saved.
						boolean hasRemoved = setOfLoginRec.remove(loginRecToBeRemoved);
						Logger.i("xsw", "hasRemoved：" + hasRemoved);
						putSetIntoSP(setOfLoginRec, USERNAMES);
					}
				});
			} else {
				iv_loginactivity_delete.setVisibility(View.GONE);
			}
			return ll_loginactivity_phone_num_item;
		}
	}

	/**
	 * One past login. Equality and hashing use only the username, so a set holds at most one
	 * record per name, while the sort order uses only loginTime.
	 */
	private class LoginRecBean implements Comparable<LoginRecBean> {//登录记录类
		private long loginTime;
		private String username;

		public LoginRecBean(long loginTime, String username) {
			this.loginTime = loginTime;
			this.username = username;
		}

		public void setLoginTime(long loginTime) {
			this.loginTime = loginTime;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public long getLoginTime() {
			return loginTime;
		}

		public String getUsername() {
			return username;
		}

		@Override
		public int hashCode() {
			return username.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			// Also equal to any CharSequence with the same text; any other type of argument throws
			// ClassCastException.
			if (o instanceof CharSequence) {
				return username.equals(o.toString());
			} else {
				return username.equals(((LoginRecBean) o).getUsername());
			}
		}

		@Override
		public int compareTo(LoginRecBean another) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				return Long.compare(another.getLoginTime(), loginTime);
			}
			return another.getLoginTime() > loginTime ? 1 : (another.getLoginTime() < loginTime ? -1 : 0);
		}

		@Override
		public String toString() {
			return username;
		}
	}
}
