/*
 * Drives the shared login flow for every login screen subclass. On creation it reads the stored
 * login records from SharedPreferences, picks the most recent user, and loads that user's
 * decrypted credentials from the local user database before the subclass builds its views. A
 * subclass verifies the user and calls requestLocation, whose callback runs doLogin. doLogin posts
 * the credentials with the position. On success it sets up the local session and heartbeat,
 * records the login, and either opens the main screen or first calls the sign-in endpoint for
 * mobile merchants. The onPreLogin, onLoginStart, onLoginSuccess and onLoginEnd hooks let
 * subclasses react at each stage, and every resume refreshes cached home page data.
 */
package com.norlemex.android.swiper.login;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.norlemex.android.bean.HomePageBean;
import com.norlemex.android.bean.LoginRecBean;
import com.norlemex.android.bean.PushBean;
import com.norlemex.android.bean.UserInfo;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.http.SessionKeepAlive;
import com.norlemex.android.http.interceptor.RequestSigningInterceptor;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.receiver.PushHolder;
import com.norlemex.android.connection.ConnectHandlerFactory;
import com.norlemex.android.fingerprint.ConsoleLog;
import com.norlemex.android.ui.dialog.ChoiceDialogs;
import com.norlemex.android.ui.dialog.ChoiceListener;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.CryptoUtils;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.LocationHelper;
import com.norlemex.android.util.PrefsHelper;
import com.norlemex.android.util.ScreenUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.Sha1Utils;
import com.norlemex.android.util.UserDbHelper;
import com.norlemex.android.swiper.ForgetPasswordActivity;
import com.norlemex.android.swiper.HighLoginVerifyActivity;
import com.norlemex.android.swiper.MainActivity;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.config.DeviceType;
import com.norlemex.device2.DeviceManager;
import com.network.http.client.HttpClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 所有登录方式的界面的父类
 */
public abstract class LoginBaseActivity extends UIBaseActivity implements DialogInterface.OnCancelListener {

    /**
     * Becomes the same list object as sortedLoginRecs once loadLatestUsername finds records, and
     * stays empty otherwise.
     */
    protected ArrayList<LoginRecBean> loginRecList = new ArrayList<>();//本地存储的所有登录过的用户列表

    /**
     * Static, so it is shared by all subclasses and holds the simple class name of the most
     * recently created one. Login and sign-in requests are tagged with it so that onCancel can
     * cancel them.
     */
    private static String requestTag;
    protected LoadingDialog loadingDialog;

    protected String loginName;//当前登录名
    protected String password;//当前密码
    /**
     * A value of 1 means the account has fingerprint login set up, as loginByMethod checks.
     */
    protected int touchId;
    protected int keepUser;
    protected String gesture;
    /**
     * Set by the subclass in onPreLogin and sent by doLogin as "type". The password goes under
     * "password" only when this is "pwd", otherwise under "tokenPwd". It must be non-null before
     * doLogin reads it.
     */
    protected String loginType;
    /**
     * Set from the login response code and copied into the session under needChangePwdKey.
     */
    protected boolean passwordChangeRequired = false;

    /**
     * Starts as the last known position and is replaced when a fresh fix arrives. When it is null,
     * requests send LocationHelper's default position.
     */
    private Location location;

    /**
     * Stored version read before the home page request and compared with the returned one to
     * decide whether to save the new data.
     */
    private String pageVersion; //首页数据版本号

    /**
     * Parsed from the "usernames" preference. Usernames in it are encrypted, and saveLoginRecord
     * adds to it and writes it back.
     */
    protected HashSet<LoginRecBean> loginRecSet;//SP中保存的登录记录
    protected ArrayList<LoginRecBean> sortedLoginRecs;
    protected SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here. prefs must be set before loadLatestUsername reads it. loadUserInfo
        // must fill loginName and the other credentials before initViews and bindData, which
        // subclasses use to show the user; the fingerprint screen already passes loginName to its
        // dialog inside initViews.
        initLayout();
        requestTag = getClass().getSimpleName();
        prefs=getSharedPreferences("newPref",Context.MODE_PRIVATE);
        loadUserInfo(loadLatestUsername());
        // Cancelling this dialog triggers onCancel, which cancels the requests under requestTag.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTitle(getResources().getString(R.string.notice));
        loadingDialog.setOnCancelListener(this);
        initViews();
        bindData();
        initListeners();
    }
    //根据最近一次登录成功的用户名，在数据库查找该用户信息并赋值给成员变量
    private void loadUserInfo(String latestUsername) {
        // The name comes from a login record, which saveLoginRecord stores encrypted, so it goes
        // to queryUser unchanged, and the fields read back are decrypted. With no name or no
        // matching row, the fields keep their defaults: null strings and zeros.
        if (!TextUtils.isEmpty(latestUsername)) {
            NorlemexLog.debug("norlemexNew.db", "获取第一条数据: ");
            UserInfo user = UserDbHelper.queryUser(latestUsername);
            if (user != null) {
                loginName = CryptoUtils.decrypt(user.username);
                gesture = CryptoUtils.decrypt(user.gesture);
                touchId = user.touchId;
                password = CryptoUtils.decrypt(user.pass);
                keepUser = user.keepUser;
            }
        }
    }

    /**
     * 读取存在的登陆记录，解析成list，然后进行排序，最后获取排在第一位的用户名；
     */
    protected String loadLatestUsername() {
        // Returns null when the preference is missing or yields no records. Otherwise the records
        // are sorted by LoginRecBean's own ordering and the first one's username is returned,
        // still encrypted; the sorted list also becomes loginRecList.
        String loginRecords = prefs.getString("usernames", null);
        if (loginRecords != null) {
            Gson gson = new Gson();
            try {
                loginRecSet = gson.fromJson(loginRecords, new TypeToken<HashSet<LoginRecBean>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                NorlemexLog.info("xsw","setOfLoginRec == null？" + (loginRecSet == null));
                saveSetToPrefs(loginRecSet, "usernames");
            }
            NorlemexLog.info("xsw", "setOfLoginRec：" + loginRecSet);
            if (loginRecSet != null && loginRecSet.size() > 0) {
                sortedLoginRecs = new ArrayList<>(loginRecSet);
                Collections.sort(sortedLoginRecs);
                String latestUsername = sortedLoginRecs.get(0).getUsername();
                NorlemexLog.info("xsw", "latestUsername：" + latestUsername);
                NorlemexLog.info("xsw", "listOfUserNamesFromSP：" + sortedLoginRecs);
                loginRecList = sortedLoginRecs;
                return latestUsername;
            }
        }
        return null;
    }

    public abstract void initLayout();

    public abstract void initViews();

    public abstract void bindData();

    public abstract void initListeners();

    @Override
    public void onCancel(DialogInterface dialog) { //对话框取消时，取消该标签下的请求
        NorlemexLog.debug("UIBaseActivity", "onCancel");
        // Only requests tagged with requestTag stop here; the home page request uses its own tag
        // and keeps running.
        HttpRequest.cancelTag(requestTag);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Home page data is requested again on every resume, not only on creation.
        loadHomePage();
    }

    protected void requestLocation() {//获取位置信息，定位结果回调后再登录
        // The last known position is kept first so that doLogin still has a position if the fresh
        // request ends in an error.
        location = LocationHelper.getInstance().getLastLocation();
        NorlemexLog.info("UIBaseActivity", "location:" + location);
        LocationHelper.getInstance().requestLocation(this, PermissionUtils.LOCATION_STORAGE_PERMISSIONS, locationListener);
    }

    /**
     * Each path either logs in or ends the attempt. A fix, or an error while location services are
     * on, calls doLogin. An error with services off asks the user first. Denied permission ends
     * the attempt through onLoginEnd without logging in.
     */
    private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {

        @Override
        public void onLocationReceived(Location location) {
            LoginBaseActivity.this.location = location;
            doLogin();
        }

        @Override
        public void onLocationError(int errorCode, String errMsg) {
            NorlemexLog.info("wjl", "地理位置信息获取失败");
            // With services off, the dialog lets the user log in anyway or go to settings; with
            // them on, login goes ahead using the last known or default position.
            if (!LocationHelper.isLocationEnabled(LoginBaseActivity.this)) {
                showLocationSettingsDialog(LoginBaseActivity.this);
            } else {
                doLogin();
            }
        }

        @Override
        public void onPermissionDenied(String[] perms, boolean hasPermissionForever) {
            onLoginEnd();
        }

        @Override
        public void onLocationPreparing() {
            // Shows progress while waiting and starts listening with this same callback, so a fix
            // arrives in onLocationReceived.
            loadingDialog.setMessage("正在获取位置信息...");
            loadingDialog.show();
            LocationHelper.getInstance().startListening(locationListener, LocationHelper.DEFAULT_PROVIDER);
        }
    };

    /**
     * 位置没有开启时弹出的对话框
     *
     * @param context
     */
    public void showLocationSettingsDialog(final Context context) {
        // Cancel logs in without a fresh position. The settings button ends the attempt and opens
        // the system location settings, falling back to the general settings screen when no
        // activity handles the first intent.
        new AlertDialog.Builder(context)
                .setTitle("手机未开启位置服务")
                .setMessage("请在 设置-系统安全-位置信息 将位置服务打开")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doLogin();
                    }
                }).setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadingDialog.dismiss();
                onLoginEnd();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // NEW_TASK lets startActivity work when the given context is not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    intent.setAction(Settings.ACTION_SETTINGS);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).show();
    }

    //以下定义了登录回调函数，可以分别在每一个登录页面重写这些方法
    public void onPreLogin() {
    }

    /**
     * doLogin calls onPreLogin, then onLoginStart. After that, onLoginSuccess runs once the main
     * screen is opened, or onLoginEnd runs when the attempt fails or is abandoned. The base
     * versions do nothing.
     */
    public void onLoginStart() {

    }

    public void onLoginSuccess() {

    }

    public void onLoginEnd() {

    }

    /**
     * onPreLogin runs first so a subclass can set loginType before it is read below.
     */
    private void doLogin() {
        onPreLogin();
        loadingDialog.show();
        loadingDialog.setMessage("正在登录...");
        onLoginStart();
        // The position is longitude then latitude; for example, longitude 121.5 and latitude 31.2
        // give "121.5,31.2".
        String loc;//loc的内容  经度+","+纬度
        if (location != null) {
            loc = location.getLongitude() + "," + location.getLatitude();
        } else {
            loc = LocationHelper.getDefaultPosition();
        }
        String keyType;
        // For example, "pwd" sends the password as "password", while "token" from the fingerprint
        // screen sends it as "tokenPwd".
        if (loginType.equals("pwd")) {
            keyType = "password";
        } else {
            keyType = "tokenPwd";
        }
        NorlemexLog.info("UIBaseActivity", "Jpush registerID: -> " + JPushInterface.getRegistrationID(this));
        // loginName is sent twice, as both loginName and userId, along with the push registration
        // id.
        new RequestBuilder()
                .setUrl("/login.action")
                .setTag(requestTag)
                .usePost()
                .addParam("loginName", loginName)
                .addParam("userId", loginName)
                .addParam(keyType, password)
                .addParam("registId", JPushInterface.getRegistrationID(this))
                .addParam("position", loc)
                .addParam("type", loginType)
                .build().execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int reqId, ApiResponse res, Object... args) {
                if (res.success) {
                    // The local session and heartbeat are set up, and the login record saved,
                    // before the session is read below.
                    saveSession();
                    SessionHelper.saveSession(res, (MainApp) getApplication(), loginName);
                    saveLoginRecord(loginName);
                    PrefsHelper.putBoolean("isLoginGesture", true);
                    //把needChangePwdKey存进Session
                    Session2 session = layer.getSession();
                    // Either code still counts as a successful login but raises the
                    // password-change flag. The server's message is kept in the session next to
                    // that flag.
                    if (res.respCode.equals("pwdSimple") || res.respCode.equals("LTNoChangePwd")) {
                        passwordChangeRequired = true;
                        session.setAttribute(IntentKeys.respPwdMsgKey, res.data.getString(IntentKeys.respPwdMsgKey));
                        NorlemexLog.info("UIBaseActivity", "wjl " + "RESPPWDMSG:" + session.getString(IntentKeys.respPwdMsgKey));
                    } else {
                        passwordChangeRequired = false;
                    }
                    session.setAttribute(IntentKeys.needChangePwdKey, passwordChangeRequired);
                    if (location != null) {
                        session.setAttribute(IntentKeys.loginLocationKey, location.getLongitude() + "," + location.getLatitude());
                    }
                    //登录成功后，如果是移动商户，继续调用签到接口
                    boolean isMobileMerchant = session.getBoolean("isMobileMerchant");
                    // Mobile merchants go through doSignIn, which dismisses the dialog and opens
                    // the main screen itself; everyone else goes to the main screen here.
                    if (isMobileMerchant) {
                        doSignIn();
                    } else {
                        loadingDialog.dismiss();
                        goToMain();
                        onLoginSuccess();
                    }
                } else {
                    // A wrong password and both lock codes offer the password recovery screen. The
                    // button reads 找回密码 for the lock codes and 忘记密码 for a wrong password.
                    if ("password_not_correct".equals(res.respCode) || "user_locked".equals(res.respCode) || "lockLTNoLogin".equals(res.respCode)) {
                        onLoginEnd();
                        loadingDialog.dismiss();
                        String tip = "user_locked".equals(res.respCode) || "lockLTNoLogin".equals(res.respCode) ? "找回密码" : "忘记密码";
                        showErrorDialog(res.respMsg, res.respCode, tip, new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(LoginBaseActivity.this, ForgetPasswordActivity.class);
                                layer.launchActivity(intent);
                            }
                        });
                    } else if ("highLogin".equals(res.respCode)) {
                        // highLogin sends the user to extra verification, with the login name
                        // passed as loginNum.
                        loadingDialog.dismiss();
                        onLoginEnd();
                        showErrorDialog(res.respMsg, res.respCode, "去验证", new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(LoginBaseActivity.this, HighLoginVerifyActivity.class);
                                intent.putExtra("loginNum", loginName);
                                layer.launchActivity(intent);
                            }
                        });
                    } else if ("NO_LOGIN_TOKEN".equals(res.respCode)) {
                        // NO_LOGIN_TOKEN offers a return to the password login screen.
                        loadingDialog.dismiss();
                        onLoginEnd();
                        showErrorDialog(res.respMsg, res.respCode, "确定", new Runnable() {
                            @Override
                            public void run() {
                                goToPasswordLogin();
                            }
                        });
                    } else {
                        // Any other code only shows the server's message and ends the attempt.
                        layer.showToast(res.respMsg);
                        onLoginEnd();
                        loadingDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(int reqId, String errorMsg, int errCode, Object... args) {
                // Transport failures show the client's error message and end the attempt the same
                // way.
                NorlemexLog.debug("UIBaseActivity", "登陆失败 错误码：" + errCode + "    错误信息：" + errorMsg);
                layer.showToast(errorMsg);
                onLoginEnd();
                loadingDialog.dismiss();
            }
        });
    }

    private void saveSession() {
        // MainApp's getCurrentUrl holds the id of the current local session, which is compared
        // with the token from the signing interceptor. With no token, the method returns before
        // the heartbeat starts.
        String oldSessionId = MainApp.getInstance().getCurrentUrl();
        String sessionId = RequestSigningInterceptor.getToken();
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        // An equal id keeps the existing session and only renews its expiry. A different id
        // removes the old session and creates a new one.
        if (!sessionId.equals(oldSessionId)) {
            if (oldSessionId != null) {
                SessionManager.removeSession(oldSessionId);
            }
            // Expiry is sessionExpiredTime multiplied by 1000L in long arithmetic, so 1800 gives
            // 1800000 without int overflow.
            final Session2 session = SessionManager.createSession(sessionId, MainApp.sessionExpiredTime * 1000L);
            MainApp.getInstance().setCurrentUrl(sessionId);
            // Stored under _runnable_when_clear. It stops the heartbeat, clears the current id and
            // stops the device manager, then resets the device type and destroys the connect
            // handlers on the main thread.
            session.setAttribute("_runnable_when_clear", new Runnable() {
                @Override
                public void run() {
                    ConsoleLog.log("remove sessionId key");
                    SessionKeepAlive.stop();
                    MainApp.getInstance().setCurrentUrl((String) null);
                    DeviceManager dm = MainApp.getDeviceManager();
                    dm.interrupt();
                    dm.disconnect();
                    dm.stopSearchDevice();
                    // Read before posting so the main-thread task uses this session's value; 0
                    // means no device type and skips the reset.
                    final int deviceTypeCode = session.getInt("deviceType", 0);
                    // post到main thread做操作
                    MainApp.getInstance().postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (deviceTypeCode != 0) {
                                DeviceType deviceType = DeviceType.fromValue(deviceTypeCode);
                                if (deviceType != null) {
                                    deviceType.reset();
                                }
                            }
                            ConnectHandlerFactory.destroy();
                        }
                    });
                }
            }); // 在删除这个session的时候需要做的操作
            NorlemexLog.debug("UIBaseActivity", "create new session: " + sessionId);
        } else {
            //万一sessionId相同，则重新设置过期时间
            SessionManager.renewSession(sessionId, true);
            NorlemexLog.debug("UIBaseActivity", "seessionId: " + sessionId + " ressetExpire ! ");
        }
        //开始心跳
        SessionKeepAlive.start();
    }

    /**
     * 保存登录记录到SP
     */
    protected void saveLoginRecord(String loginName) {
        // The record holds the current time formatted with COMPACT_DATE_TIME_FORMAT and parsed as
        // a long, so that format must yield only digits or parseLong throws. The name is stored
        // encrypted, matching how records are read back.
        String result;
        if (loginRecSet == null) {
            loginRecSet = new HashSet<>();
        }
        DateFormat format = DateUtils.COMPACT_DATE_TIME_FORMAT;
        result = format.format(new Date());
        LoginRecBean record = new LoginRecBean(Long.parseLong(result), CryptoUtils.encrypt(loginName));
        boolean removedSuccessfully = loginRecSet.remove(record);//HashSet添加元素，之前如果相同的bean已经存在，则不能再添加，SP中就不会更新
        NorlemexLog.info("xsw","removedSuccessfully：" + removedSuccessfully);
        loginRecSet.add(record);
        saveSetToPrefs(loginRecSet, "usernames");
    }

    /**
     * Serializes the set with Gson under the key and writes it asynchronously with apply; a null
     * set writes an empty string.
     */
    protected void saveSetToPrefs(Set set, String key) {
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String setStr = "";
        if (set == null) {
            setStr = "";
        } else {
            setStr = gson.toJson(set);
        }
        editor.putString(key, setStr);
        NorlemexLog.info("xsw", "putSetIntoSP  " + key + "：" + setStr);
        editor.apply();
    }

    /**
     * 登录成功后
     */
    private void doSignIn() {
        // Both runnables are handed to SessionHelper.handleSignResult and are also run directly
        // after it on success.
        final Runnable hideLoading = new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        };
        final Runnable gotoMain = new Runnable() {
            @Override
            public void run() {
                goToMain();
            }
        };
        loadingDialog.setMessage("正在登录...");
        // The position is built the same way as in doLogin.
        HttpRequest request = new HttpRequest("/signin.action", true);
        if (location != null) {
            request.addParam("position", location.getLongitude() + "," + location.getLatitude());
        } else {
            request.addParam("position", LocationHelper.getDefaultPosition());
        }
        request.setCancelable2(false);
        request.setTag(requestTag);
        // The request's own loading view is off because the login dialog is still on screen.
        request.setShowLoading(false);
        request.addCommonParams(this);
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int reqId, ApiResponse res, Object... args) {
                if (res.success) {
                    SessionHelper.handleSignResult(res, (MainApp) getApplicationContext(), layer, hideLoading, gotoMain, true);
                    hideLoading.run();
                    gotoMain.run();
                    onLoginSuccess();
                } else {
                    hideLoading.run();
                    // DEVICE_DATA_ERROR still leads to the main screen after a toast. Any other
                    // failure ends the attempt and leaves the user here, with the session that
                    // doLogin already set up.
                    if ("DEVICE_DATA_ERROR".equals(res.respCode)) {
                        layer.showToast("签到失败 DEVICE_DATA_ERROR...");
                        gotoMain.run();
                        onLoginSuccess();
                        return;
                    }
                    onLoginEnd();
                    layer.showToast(res.respMsg);
                }
            }

            @Override
            public void onFailure(int reqId, String errorMsg, int errCode, Object... args) {
                layer.showToast(errorMsg);
                hideLoading.run();
                onLoginEnd();
            }
        });
    }

    private void goToMain() {
        // A pending push is kept only when its mobileNo equals the SHA-1 of loginName written
        // twice in a row; for example, user "abc" hashes "abcabc". A missing, empty or different
        // mobileNo clears it. finish() then drops the login screen.
        PushBean pushBean = PushHolder.getPushBean();
        if (pushBean != null) {
            Map<String, String> map = pushBean.map;
            String mobileNo = map.get("mobileNo");
            if (TextUtils.isEmpty(mobileNo) || !Sha1Utils.sha1(loginName + loginName).equals(mobileNo)) {
                PushHolder.clearPushBean();
            }
        }
        Intent intent = new Intent(this, MainActivity.class);
        layer.openActivity(intent);
        finish();
    }

    protected void goToPasswordLogin() {
        // Opens the password screen with way "pass" and finishes this one.
        Intent intent = new Intent(asContext(), LoginActivity.class);
        intent.putExtra("way", "pass");
        layer.openActivity(intent);
        finish();
    }

    /**
     * 点击其它登录方式后的跳转事件
     */
    protected void loginWithMethod(final String method) {
        // method names the screen the user is on. The dialog offers password login plus the other
        // method only when the account has that method set up; otherwise the user goes straight to
        // password login.
        loginByMethod(method);
    }

    /**
     * The database key is the encrypted login name. If no user matches, or method is neither
     * label, nothing happens.
     */
    private void loginByMethod(String method) {
        UserInfo user = UserDbHelper.queryUser(CryptoUtils.encrypt(loginName));
        if (user != null) {
            String gesture = CryptoUtils.decrypt(user.gesture);
            int hasTouch = user.touchId;
            if ("手势登录".equals(method)) {
                // touchId 1 means fingerprint is set up, so password or fingerprint login is
                // offered.
                if (hasTouch == 1) {
                    ChoiceDialogs.show(LoginBaseActivity.this,
                            ScreenUtils.getScreenWidth(LoginBaseActivity.this),
                            Color.parseColor("#147ef8"),
                            Color.parseColor("#147ef8"),
                            loginMethodListener,
                            "密码登录", "指纹登录");
                } else {//当前账号没有指纹
                    goToPasswordLogin();
                }
            } else if ("指纹登录".equals(method)) {
                // A non-empty decrypted gesture means gesture login is set up, so password or
                // gesture login is offered.
                if (!TextUtils.isEmpty(gesture)) {
                    ChoiceDialogs.show(LoginBaseActivity.this,
                            ScreenUtils.getScreenWidth(LoginBaseActivity.this),
                            Color.parseColor("#147ef8"),
                            Color.parseColor("#147ef8"),
                            loginMethodListener,
                            "密码登录", "手势登录");
                } else {//当前账号没有手势密码
                    goToPasswordLogin();
                }
            }
        }
    }

    //点击不同登录方式后跳转界面的效果
    private ChoiceListener loginMethodListener = new ChoiceListener() {

        @Override
        public void onChoice(String text) {
            // Maps the chosen label to its screen, opens it and finishes this one.
            Intent intent = null;
            if ("手势登录".equals(text)) {//判断点击了手势登录，则转到手势登录界面
                intent = new Intent(asContext(), GestureLoginActivity.class);
            } else if ("指纹登录".equals(text)) {
                intent = new Intent(asContext(), TouchLoginActivity.class);
            } else if ("密码登录".equals(text)) {//密码登录
                intent = new Intent(asContext(), LoginActivity.class);
                intent.putExtra("way", "pass");
            }
            layer.openActivity(intent);
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        // Back closes the login screen directly.
        finish();
    }

    private void showErrorDialog(String message, String type, String positive, Runnable target) {
        String negative = "取消";
        // The positive button runs target; the 取消 button has no action.
        AppUtils.showConfirmDialog(this, null, message, target, null, positive, negative);
    }

    /**
     * 获取首页数据，版本号变化时保存到本地
     */
    public void loadHomePage() {
        // The version defaults to "0" when none is stored, so the first response is saved unless
        // the server also reports "0".
        pageVersion = PrefsHelper.getString("pageVersion", "0");
        new RequestBuilder()
                .setUrl("/getFirstPage.action")
                .addParam("scale", "2x")
                .addParam("pageVersion", pageVersion)
                .setTimeout(30000L)
                .useGet()
                .setTag("UIBaseActivity")
                .build().execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int reqId, ApiResponse res, Object... args) {
                if (res.success) {
                    try {
                        Gson gson = new Gson();
                        HomePageBean homePageBean = gson.fromJson(res.data.toString(), HomePageBean.class);
                        // Only a changed version overwrites the stored version and bean. Parse
                        // errors and request failures leave the stored data untouched.
                        if (!homePageBean.getPageVersion().equals(pageVersion)) {
                            //版本号不同时进行存储
                            PrefsHelper.putString("pageVersion", homePageBean.getPageVersion());
                            //保存
                            PrefsHelper.putObject("HomePageBean", homePageBean);
                            NorlemexLog.info("wjl", "动态首页接口数据：" + homePageBean.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int reqId, String errorMsg, int errCode, Object... args) {
            }
        });
    }

}
