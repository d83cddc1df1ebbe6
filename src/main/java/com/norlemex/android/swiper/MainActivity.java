/*
 * Hosts the main screen: three bottom tabs swap a home, receipt or user fragment into one content
 * area, and the receipt tab opens only after a chain of server and session checks. The checks
 * share the statusRefreshed, purchaseRefreshed and feeRefreshed flags. Each check starts an async
 * query, and on success sets its flag and replays the original tap with performClick, so the next
 * pass through onClick skips that check and reaches the next one. Startup queues login prompts
 * (fingerprint or gesture setup, VIP offer, password change) on DialogQueueManager, and onResume
 * asks it to dispatch them. A background network risk scan reports back through handler message 1.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.norlemex.android.bean.FeeBean;
import com.norlemex.android.bean.PushBean;
import com.norlemex.android.bean.VipBean;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.config.WebConstants;
import com.norlemex.android.dialog.VipOpenDialog;
import com.norlemex.android.fragment.NorlemexHomeFragment;
import com.norlemex.android.fragment.UserFragment;
import com.norlemex.android.fragment.receipt.BankPayReceiptFragment;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.http.network.NetworkMonitor;
import com.norlemex.android.http.network.NetworkType;
import com.norlemex.android.http.network.NetworkUtil;
import com.norlemex.android.receiver.JpushReceiver;
import com.norlemex.android.receiver.PushHolder;
import com.norlemex.android.swiper.fingerPrint.TouchSetFragment;
import com.norlemex.android.swiper.gesture.GestureSetActivity;
import com.norlemex.android.swiper.vip.VipOpenActivity;
import com.norlemex.android.ui.UIBaseFragment;
import com.norlemex.android.ui.UIBaseFragmentActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.DialogQueueManager;
import com.norlemex.android.util.PrefsHelper;
import com.norlemex.android.util.SecurityUtils2;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.StateChecker;
import com.norlemex.android.util.UpdateChecker;
import com.norlemex.android.util.UserDbHelper;
import com.norlemex.android.fingerprint.FingerprintChecker;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.android.views.RemindImageView;
import com.network.http.client.HttpClient;
import android.widget.Toast;

import java.util.Date;

/**
 * Implements NetworkListener so that Wi-Fi changes can set networkInsecure, which onResume reads
 * and clears.
 */
public class MainActivity extends UIBaseFragmentActivity implements View.OnClickListener, NetworkMonitor.NetworkListener {
    /**
     * Tab bar item currently shown as selected; switchTab re-enables its children before disabling
     * the new item's children.
     */
    private LinearLayout currentBottomLayout;
    private RemindImageView userIcon;
    private FragmentManager fragmentManager;
    /**
     * currentFragment is the fragment placed in rl_main_content. onClick sets it before switchTab
     * commits it, and onActivityResult forwards results to it.
     */
    private UIBaseFragment currentFragment,
                           homeFragment,
                           receiptFragment,
                           userFragment;
    /**
     * Time in milliseconds of the last back press that only showed the exit toast; -1 means no
     * press yet.
     */
    private long lastBackPressTime = -1L;
    public LoadingDialog loadingHelper;
    /**
     * One-shot pass tokens. An async check sets its flag just before replaying the tap, and the
     * next call of the same check clears it and returns false so the replayed tap gets past that
     * step.
     */
    public boolean statusRefreshed, purchaseRefreshed, feeRefreshed;
    private UpdateChecker updateManager;
    private StateChecker cardStatusManager;
    private LinearLayout homeBottomLayout; // 主页
    private LinearLayout userBottomLayout; // 用户中心
    private FingerprintChecker fingerprintHelper;
    private TouchSetFragment touchSetFragment;
    /**
     * Written on the worker thread started by checkNetworkSafety and read on the main thread once
     * handler receives message 1.
     */
    private String networkCheckResult;
    /**
     * Set by onNetworkChanged when the joined Wi-Fi needs no password; onResume warns once and
     * clears it.
     */
    private boolean networkInsecure = false;
    /**
     * 0 is home, 1 is receipt and 2 is user; onClick returns early when the tapped tab already
     * matches.
     */
    private int currentTabIndex = 0;

    /**
     * Handles results from the fingerprint setup fragment opened by the login prompt.
     */
    private TouchSetFragment.SetResultListener touchSetListener = new TouchSetFragment.SetResultListener() {
        @Override
        public void onRemainingChanged(int errorCode) {
            // A value of 0 ends setup with a failure toast and closes the fragment; any other
            // value shows the retry tip while a tab fragment exists.
            if (errorCode == 0) {
                layer.showToast("指纹验证失败");
                touchSetFragment.dismiss();
            } else if (currentFragment != null && errorCode != 0) {
                touchSetFragment.showTip(R.string.touch_try_again);
            }
        }

        @Override
        public void onSuccess() {
            layer.showToast(R.string.touch_set_success);
            touchSetFragment.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NorlemexLog.info("MainActivity", "onCreate");
        super.onCreate(savedInstanceState);
        layer.setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();
        // Home is the first tab, so currentFragment starts there and homeBottomLayout starts as
        // the selected bar item.
        currentFragment = homeFragment = new NorlemexHomeFragment();
        receiptFragment = new BankPayReceiptFragment();
        userFragment = new UserFragment();
        loadingHelper = new LoadingDialog(this);
        loadingHelper.setCancelable(false);

        cardStatusManager = new StateChecker(layer, this, loadingHelper);

        homeBottomLayout = (LinearLayout) findViewById(R.id.main_home_bottom_layout);
        LinearLayout receiptBottomLayout = (LinearLayout) findViewById(R.id.main_receipt_bottom_layout);
        userBottomLayout = (LinearLayout) findViewById(R.id.main_user_bottom_layout);
        userIcon = (RemindImageView) findViewById(R.id.iv_user);

        // Both fragments get the same user tab icon as their remind view, so either one can update
        // it.
        homeFragment.setRemindView(userIcon);
        userFragment.setRemindView(userIcon);

        // Disabled children are how a tab shows as selected; switchTab uses the same convention.
        homeBottomLayout.getChildAt(0).setEnabled(false);
        homeBottomLayout.getChildAt(1).setEnabled(false);

        homeBottomLayout.setOnClickListener(this);
        receiptBottomLayout.setOnClickListener(this);
        userBottomLayout.setOnClickListener(this);
        NorlemexLog.info("MainActivity", "savedInstanceState:" + savedInstanceState);
        // The fragment is added only on a fresh start; after a restore, the FragmentManager has
        // already re-attached the saved fragment.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.rl_main_content, currentFragment).commit();
        }
        currentBottomLayout = homeBottomLayout;
        fingerprintHelper = new FingerprintChecker(this);
        // A pending push opens the activity whose class name is in pushBean.url, within this
        // package, after 400 ms, with the push map copied into the intent extras.
        final PushBean pushBean = PushHolder.getPushBean();
        if (pushBean != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClassName(getPackageName(), pushBean.url);
                    JpushReceiver.putMapExtras(pushBean.map, intent);
                    layer.startActivity(intent);
                }
            }, 400);
        }
        // Run early so that checkIdentityCardBound finds the card status in the session; until the
        // answer arrives, that check's default of true lets the tap pass.
        queryBindCreditCard(); // 查询绑定信用卡状态
        NetworkMonitor.getInstance().addListener(this);
        firstResume = true; // 第一次启动
        final Session2 session = layer.getSession();
        // Runs after the layout pass and queues, in order, the async VIP offer, the login setup
        // prompt and the password change prompt. The VIP dialog is queued only when its response
        // arrives.
        receiptBottomLayout.post(new Runnable() {
            @Override
            public void run() {
                if (null != session && session.getBoolean("isMobileMerchant")) {
                    showVipDialogIfNeeded();
                }
                showLoginPrompt();
                if (null != session && session.getBoolean(IntentKeys.needChangePwdKey)) {
                    String pwdMsg = session.getString(IntentKeys.respPwdMsgKey);
                        if (!TextUtils.isEmpty(pwdMsg)) {//返回的信息不为空
                            // The flag is cleared before the dialog is queued, so the password
                            // prompt appears once per session.
                            session.setAttribute(IntentKeys.needChangePwdKey, false);
                            showChangePasswordDialog(pwdMsg); // 显示取消还是去设置的Dialog
                        }
                }
            }
        });
        // Checks for an app update at start; onDestroy releases the checker.
        updateManager = new UpdateChecker(this);
        updateManager.checkUpdate(true, this, false);
    }

    /**
     * 是否弹框提示开通
     */
    private void showLoginPrompt() {
        // Offers a quick-login method when this device has no local record of the user. Otherwise
        // it only refreshes the stored name and password.
        final Session2 session = layer.getSession();
        if (null == session) {
            layer.handleNoSession();
            return;
        }
        NorlemexLog.debug("user_info", "是否要弹框提示开通");
        final String userName = session.getString("userloaclname");
        if (UserDbHelper.queryUser(userName) == null) {
            AlertDialog dialog;
            // Fingerprint is offered only when the hardware exists and at least one fingerprint is
            // enrolled; otherwise the gesture lock is offered.
            if (fingerprintHelper.isHardwareSupported() && fingerprintHelper.hasEnrolledFingerprints()) {
                touchSetFragment = new TouchSetFragment();
                Bundle arg = new Bundle();
                arg.putString("username", userName);
                touchSetFragment.setArguments(arg);

                touchSetFragment.setResultListener(touchSetListener);
                // The confirm button has no action of its own; the setup fragment is queued right
                // after the dialog. Declining removes that queued fragment by its key, so it never
                // shows.
                dialog = buildConfirmDialog(getString(R.string.login_success),
                        getString(R.string.open_touch_login),
                        getString(R.string.to_open_touch),
                        getString(R.string.not_open_touch), null, new Runnable() {

                    @Override
                    public void run() {
                        DialogQueueManager.getInstance().removeDialog("TOUCH_FRAGMENT");
                    }
                });
                DialogQueueManager.getInstance().enqueueDialog("TOUCH", dialog);
                // The fragment is queued under its own key so the cancel action of the dialog
                // above can remove it.
                DialogQueueManager.getInstance().enqueueDialog("TOUCH_FRAGMENT", touchSetFragment);
            }
            else {
                // Opens gesture setup in "gesture_open" mode and marks that the request came from
                // the main screen.
                final Intent intent = new Intent(this, GestureSetActivity.class);
                intent.putExtra("option", "gesture_open");
                intent.putExtra("isFromMain", true);

                dialog = buildConfirmDialog(getString(R.string.login_success),
                        getString(R.string.open_gesture_login),
                        getString(R.string.to_set_gesture),
                        getString(R.string.not_open_touch), new Runnable() {

                            @Override
                            public void run() {
                                layer.startActivity(intent);
                            }
                        }, null);
                DialogQueueManager.getInstance().enqueueDialog("GESTURE", dialog);
            }
        }
        else {
            saveLoginInfo(false);
        }
    }

    /**
     * Creating any prompt first writes a default local user row through saveLoginInfo(true). The
     * next login therefore finds the user, whether or not the prompt was accepted, and skips the
     * prompt.
     */
    private AlertDialog buildConfirmDialog(String title, String msg, String okLabel, String cancelLabel,
                                           Runnable runnableOK, Runnable runnableCancel) {
        saveLoginInfo(true);
        return AppUtils.createConfirmDialog(asContext(), title, msg, runnableOK, runnableCancel, okLabel, cancelLabel);
    }

    /**
     * 记录登录信息，如果为了打开手势或指纹而保存，resetLocal为true，否则为false
     * 
     * @param resetLocal
     */
    private void saveLoginInfo(boolean resetLocal) {
        // Without a session it hands off to handleNoSession and writes nothing.
        final Session2 session = layer.getSession();
        if (null == session) {
            layer.handleNoSession();
            return;
        }
        // keepUser falls back to 0 when the session has no value.
        int keepUser = session.getInt(IntentKeys.keepUserKey, 0);
        String userName = session.getString("userloaclname");
        String pass = session.getString("pass");

        ContentValues values = new ContentValues();
        values.put("username", userName);
        values.put("pass", pass);
        // Only the reset path writes an empty gesture, a touchId of 0 and keepUser. The plain
        // refresh puts just username and pass into the values.
        if (resetLocal) {
            values.put("gesture", "");
            values.put("touchId", 0);
            values.put("keepUser", keepUser);
            NorlemexLog.debug("user_info", "弹出框就要插入一条默认数据");

        }
        NorlemexLog.debug("user_info", "登录的更新token信息");
        UserDbHelper.saveOrUpdateUser(userName, values);
    }

    @Override
    public void onBackPressed() {
        Date now = new Date();
        if (lastBackPressTime > 0L && (now.getTime() - lastBackPressTime) < 1500L) {
            // Before leaving, clears the SessionManager entry for the current URL and dismisses
            // all queued dialogs.
            String currentUrl = MainApp.getInstance().getCurrentUrl();
            if (null != currentUrl) {
                SessionManager.clear(currentUrl);
            }
            DialogQueueManager.getInstance().clearAndDismiss();
            super.onBackPressed();
            return;
        }
        lastBackPressTime = now.getTime();
        layer.showToast("再按一次退出");
    }

    @Override
    public void onClick(View view) {
        // Stays 1 only on the receipt path; the home and user cases set their own index.
        int index = 1;
        Session2 session = layer.getSession();
        if (null == session) {
            layer.handleNoSession();
            return;
        }
        switch (view.getId()) {
            case R.id.main_home_bottom_layout:
                if (0 != currentTabIndex) {
                    currentTabIndex = 0;
                    index = 0;
                    currentFragment = homeFragment; // 首页
                } else {
                    return;
                }
                break;
            case R.id.main_receipt_bottom_layout:
                if (1 == currentTabIndex) {
                    return;
                }
                // The receipt tab is gated; each gate either stops this tap or replays it later.
                // Passing false keeps the loading dialog visible between steps. Trace: tap 1
                // queries status. Tap 2 gets past status, and checkZeroYuanPurchase sets
                // statusRefreshed again and then queries or replays. Tap 3 checks the card and
                // queries the fee with both earlier flags preset. Tap 4 consumes all three flags
                // and switches the tab.
                if (queryStatusThenClick(view, 0, null, false)) {
                    return;
                }
                // 先检查刷卡权限
                if (cardStatusManager.checkTradeAuth(false)) {
                    // Passing true presets statusRefreshed so the replay from the purchase check
                    // skips the status query.
                    if (!checkZeroYuanPurchase(view, true, 0, null)) {
                        if (cardStatusManager.isNaamMoneyEnabled()) { // 0元购机
                            // Stops without switching when the prompt to verify the user's own
                            // credit card is shown.
                            if (!checkIdentityCardBound()) { // 刷卡前绑定认证本人信用卡弹窗
                                hideLoading();
                                return;
                            }
                            if (!checkFeeThenClick(view, true, true, 0, null)) {
                                currentTabIndex = 1;
                                currentFragment = receiptFragment;
                            } else {
                                return;
                            }
                        } else {
                            // When zero-yuan purchase is not enabled, the user goes to a purchase
                            // page. Campaign "201904MPOS_yxhd" opens OpenMachine201904Activity
                            // with preferential_type 5; any other campaign opens
                            // EquipmentOpeningActivity with -1.
                            hideLoading(); // 未开通，跳转到购机页
                            Intent intent = null;
                            if (session.getString("campaignNo").equals("201904MPOS_yxhd")
                                    ) {
                                intent = new Intent(this, OpenMachine201904Activity.class);
                                intent.putExtra("preferential_type", 5);
                            } else {
                                intent = new Intent(this, EquipmentOpeningActivity.class);
                                intent.putExtra("preferential_type", -1);
                            }
                            layer.startActivity(intent);
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    hideLoading();
                    return;
                }
                break;
            case R.id.main_user_bottom_layout:
                if (2 != currentTabIndex) {
                    currentTabIndex = 2;
                    index = 2;
                    currentFragment = userFragment; // 我的页面
                } else {
                    return;
                }
                break;
            default:
                index = 0;
                break;
        }
        // Reached only when the tab actually changes or the view is not a known tab.
        switchTab(view, index);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /* 先验证状态，成功后执行点击操作 */
    public boolean queryStatusThenClick(final View view, final int position, final GridView gridView) {
        return queryStatusThenClick(view, position, gridView, true);
    }

    public void hideLoading() {
        if (loadingHelper != null) {
            loadingHelper.hideLoading();
        }
    }

    /**
     * Returns false only when consuming statusRefreshed, meaning the caller may go on. It returns
     * true when the caller must stop, either because there is no session or because the query is
     * now pending and will replay the tap. With hideLoading false, the dialog stays up for the
     * next check after success; on failure it is always hidden.
     */
    public boolean queryStatusThenClick(final View view, final int position, final GridView gridView, final boolean hideLoading) {
        NorlemexLog.info("wjl", "是否查询状态authStatus ：statusRefreshed" + statusRefreshed);
        if (statusRefreshed) {
            statusRefreshed = false; // 重置标志
            return false;
        }
        if (layer.getSession() == null) {
            layer.handleNoSession();
            return true;
        }

        loadingHelper.setMessage("状态查询中，请稍候...");
        loadingHelper.showLoading();

        cardStatusManager.refreshAuthStatus(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... args) {
                if (hideLoading)
                    loadingHelper.hideLoading();
                // The flag is set before the replay so the replayed tap passes this check.
                statusRefreshed = true;
                if (null != view) {
                    view.performClick();
                }
                if (null != gridView) {
                    // Grid callers get their item tap replayed with the same position and that
                    // position's item id.
                    gridView.performItemClick(view, position, gridView.getItemIdAtPosition(position));
                }
            }

            @Override
            public void onFailure(int statusCode, String respMsg, int errorType, Object... args) {
                loadingHelper.hideLoading();
                layer.showToast(respMsg);
            }
        });
        return true;
    }

    /**
     * preStatus and prePurchase preset the other two flags, so the replayed tap skips the status
     * and purchase checks as well. Returns false only when consuming feeRefreshed.
     */
    public boolean checkFeeThenClick(final View view, final boolean preStatus, final boolean prePurchase, final int position,
                                     final GridView gridView) {
        final Session2 session = layer.getSession();
        if (session == null) {
            layer.handleNoSession();
            return true;
        }
        if (feeRefreshed) {
            feeRefreshed = false;
            return false;
        }
        statusRefreshed = preStatus;
        purchaseRefreshed = prePurchase;

        loadingHelper.setMessage("状态查询中，请稍候...");
        loadingHelper.showLoading();
        new RequestBuilder().useGet().setUrl("/getFee.action").build().execute(new HttpClient.ResponseCallback<FeeBean>() {

            @Override
            public void onSuccess(int statusCode, FeeBean result, Object... args) {
                if (result.isSuccess) {
                    // The fee result is stored in the session. A non-empty leaguerCreditStatus is
                    // also copied onto the VipBean already in the session, if there is one.
                    session.setAttribute(IntentKeys.feeKey, result);
                    if (!TextUtils.isEmpty(result.leaguerCreditStatus)) {
                        Object vipObj = session.getAttribute(IntentKeys.pivKey);
                        if (vipObj != null) {
                            ((VipBean) vipObj).leaguerStatus = result.leaguerCreditStatus;
                        }
                    }
                    feeRefreshed = true;
                    if (null != view) {
                        view.performClick();
                    }
                    if (null != gridView) {
                        gridView.performItemClick(view, position, gridView.getItemIdAtPosition(position));
                    }
                } else {
                    layer.showToast(result.respMsg);
                }
                // Hidden after the synchronous replay, so the loading dialog covers the whole
                // chain.
                loadingHelper.hideLoading();
            }

            @Override
            public void onFailure(int statusCode, String respMsg, int errorType, Object... args) {
                loadingHelper.hideLoading();
                layer.showToast(respMsg);
            }

        });
        return true;
    }

    public void showVipDialogIfNeeded() {
        // The VIP offer is queued only for a successful result with status "unOpen" while the
        // showVipPermission preference is true, which is its default. Failures are ignored.
        cardStatusManager.loadVipInfo(false, new HttpClient.ResponseCallback<VipBean>() {
            @Override
            public void onSuccess(int statusCode, final VipBean piv, Object... args) {
                if (piv.isSuccess && "unOpen".equals(piv.leaguerStatus)
                        && PrefsHelper.getBoolean("showVipPermission", true)) {
                    VipOpenDialog dialog = new VipOpenDialog(MainActivity.this, R.style.ios_dialog_Transparent_Theme, piv);
                    dialog.setCallback(new VipOpenDialog.VipCallback() {
                        @Override
                        public void onButtonClick(int buttonId) {
                            switch (buttonId) {
                            case R.id.vip_dialog_rule_tv:
                                layer.openWebPage("会员规则说明", "member.html");
                                break;
                            case R.id.vip_dialog_join_tv:
                                Intent intent = new Intent(MainActivity.this, VipOpenActivity.class);
                                layer.startActivity(intent);
                                break;
                            }
                        }
                    });
                    DialogQueueManager.getInstance().enqueueDialog("VIP", dialog);
                }
            }

            @Override
            public void onFailure(int statusCode, String respMsg, int errorType, Object... args) {

            }
        });
    }

    /**
     * currentStatus is written into statusRefreshed before anything else, so replays from here
     * skip the status query. Returns false only when consuming purchaseRefreshed.
     */
    public boolean checkZeroYuanPurchase(final View view, boolean currentStatus, final int position, final GridView gridView) {
        NorlemexLog.info("wjl", "是否查询0元购机是否已开通s：purchaseRefreshed" + purchaseRefreshed);
        if (purchaseRefreshed) {
            purchaseRefreshed = false;// 重置标志
            return false;
        }

        this.statusRefreshed = currentStatus;
        final Session2 session = layer.getSession();
        if (null == session) {
            layer.handleNoSession();
            return true;
        }
        NorlemexLog.info("wjl", "0元购机接口调用情况： isNaamMoney" + session.getBoolean("isNaamMoney"));
        // When the session already says zero-yuan purchase is on, the tap is replayed right away
        // with no request. It still returns true because the replay has already done the work.
        if (session.getBoolean("isNaamMoney")) {
            purchaseRefreshed = true;
            if (null != view) {
                view.performClick();
            }
            if (null != gridView) {
                gridView.performItemClick(view, position, gridView.getItemIdAtPosition(position));
            }
            return true;
        } else {
            loadingHelper.setMessage("状态查询中，请稍候...");
            loadingHelper.showLoading();
            // Otherwise asks the server; a successful response replays the tap, and a failed one
            // shows the server's message.
            cardStatusManager.checkDredgeMachine(new HttpClient.ResponseCallback<ApiResponse>() {
                @Override
                public void onSuccess(int statusCode, ApiResponse response, Object... args) {
                    if (response.success) {
                        NorlemexLog.info("wjl", "0元购机接口调用  checkIsDredgeMachine");
                        purchaseRefreshed = true;
                        if (null != view) {
                            view.performClick();
                        }
                        if (null != gridView) {
                            gridView.performItemClick(view, position, gridView.getItemIdAtPosition(position));
                        }
                    } else {
                        layer.showToast(response.respMsg);
                    }
                    loadingHelper.hideLoading();
                }

                @Override
                public void onFailure(int statusCode, String respMsg, int errorType, Object... args) {
                    loadingHelper.hideLoading();
                    layer.showToast(respMsg);
                }
            });

            return true;
        }
    }

    /* 选中首页tab */
    public void clickHomeTab() {
        // Goes through onClick, so nothing happens if home is already selected.
        homeBottomLayout.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentFragment = null;
        if (updateManager != null) {
            updateManager.release(MainActivity.this);
        }
        // Unregisters from the network monitor so it stops calling into this destroyed activity.
        NetworkMonitor.getInstance().removeListener(this);
        NorlemexLog.error("MainActivity", "onDestroy");
    }

    public void showReviewPending() {
        new AlertDialog.Builder(this).setMessage("您还未完成资质审核").setNegativeButton(android.R.string.cancel, null).show();
    }

    /** 查询是否已绑定本人信用卡 */
    public void queryBindCreditCard() {
        final Session2 session = layer.getSession();
        if (null == session) {
            layer.handleNoSession();
            return;
        }

        // Runs silently with no loading dialog; failures leave the session key unset.
        HttpRequest request = new HttpRequest("/queryBindCreditCard.action", true, true);
        request.setCancelable2(false);
        request.setShowLoading(false);
        request.addCommonParams(asContext());
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... args) {
                if (response.success) {
                    // The stored flag is read later by checkIdentityCardBound.
                    session.setAttribute(WebConstants.creditCardStatusKey, response.data.getBoolean("status"));
                    NorlemexLog.info("wjl", "获取是否绑定本人信用卡: " + response.data.getBoolean("status"));
                }
            }

            @Override
            public void onFailure(int statusCode, String respMsg, int errorType, Object... args) {
            }
        });
    }

    /** 检测是否已认证本人信用卡，未认证时弹窗提示；已认证返回true，否则返回false */
    public boolean checkIdentityCardBound() {
        Session2 session = layer.getSession();
        if (session == null) {
            layer.handleNoSession();
            return false;
        }
        NorlemexLog.info("wjl", "是否弹出 去认证本人信用卡弹窗：" + session.getBoolean(WebConstants.creditCardStatusKey, true));
        // A false flag shows the prompt once and then sets the key to true, so this tap stops but
        // the next one passes.
        if (!session.getBoolean(WebConstants.creditCardStatusKey, true)) {
            new AlertDialog.Builder(MainActivity.this).setMessage("认证本人信用卡，可以享受更高额度哦~").setNegativeButton("我知道了", null)
                    .setPositiveButton("去认证", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MainActivity.this, CardOpenActivity.class);
                            intent.putExtra(CardOpenActivity.EXTRA_OPEN_FOR_SELF, true); // 认证本人的
                            layer.startActivity(intent);
                        }
                    }).show();
            session.setAttribute(WebConstants.creditCardStatusKey, true); // 重置标志
        } else {
            return true;
        }
        return false;
    }

    public void checkNetworkSafety(final boolean showWifiCheck) {
        // Collects the risk flags off the main thread, then sends message 1 so the handler acts on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                networkCheckResult = SecurityUtils2.collectRiskFlags(showWifiCheck, MainActivity.this);
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * On success, sets isSafetyShowKey to false so the handler does not report again this session.
     * The dialog text is the server's message when there is one, otherwise the default resource.
     * With showMsg false, only that flag changes.
     */
    public void checkEnvironmentSafety(String code, final boolean showMsg) {
        final Session2 session = layer.getSession();
        if (session == null) {
            layer.handleNoSession();
            return;
        }
        HttpRequest httpRequest = new HttpRequest("/environmentalSafety.action", true, false);
        httpRequest.addParam("code", code);
        httpRequest.setCancelable2(false);
        httpRequest.setShowLoading(false);
        httpRequest.addCommonParams(asContext());
        httpRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse result, Object... args) {
                if (result.success) {
                    session.setAttribute(WebConstants.isSafetyShowKey, false);
                    String message = getResources().getString(R.string.notSafetyMessage);
                    if (!TextUtils.isEmpty(result.respMsg)) {
                        message = result.respMsg;
                    }
                    if (showMsg) {
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setCancelable(false).setMessage(message)
                                .setNegativeButton("确定", null).create();
                        DialogQueueManager.getInstance().enqueueDialog("NET_ENVIRONMENT", dialog);
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, String respMsg, int errorType, Object... args) {

            }
        });
    }

    public void showChangePasswordDialog(String message) {
        // Not cancelable; the positive button opens the password edit screen through
        // startCallbackActivity.
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setCancelable(false).setMessage(message + "")
                .setNegativeButton("取消", null).setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, EditPassWordActivity.class);
                        layer.startCallbackActivity(intent);
                    }
                }).create();
        DialogQueueManager.getInstance().enqueueDialog("CHANGE_PWD", dialog);
    }

    @Override
    public void onNetworkChanged(NetworkType currNetStatus) {
        NorlemexLog.info("MainActivitywjl", "当前网络变化 ：currNetStatus" + currNetStatus);
        // Only Wi-Fi events change the flag; other network types leave any earlier value for
        // onResume to consume.
        if (currNetStatus == NetworkType.NETWORK_WIFI) {
            boolean isWifiNoPSW = !NetworkUtil.isWifiPasswordRequired(this);
            if (isWifiNoPSW) {
                networkInsecure = true;
            } else {
                networkInsecure = false;
            }
        }
    }

    /**
     * Also set in onCreate; onResume runs the network scan once and clears it.
     */
    private boolean firstResume = true;

    /**
     * Created on the main thread, so message 1 is handled there. It shows a toast when the result
     * contains "isNetworkinsecurity", then reports a non-empty result unless this session has
     * already reported one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                final Session2 session = layer.getSession();
                if (networkCheckResult.contains("isNetworkinsecurity")) {
                    layer.showToast(R.string.net_not_safe);
                }
                if (session != null && !TextUtils.isEmpty(networkCheckResult)) {
                    if (session.getBoolean(WebConstants.isSafetyShowKey, true)) {
                        checkEnvironmentSafety(networkCheckResult, true);
                    } else {
                        return;
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The receipt tab starts the merchant-type list from this activity (request 55455), so its
        // answer is handed on to the tab.
        if (requestCode == 55455 && currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Wi-Fi check is included only when the device is on Wi-Fi at the first resume.
        if (firstResume) {
            firstResume = false;
            NorlemexLog.info("wjl", "Net status Start : " + NetworkMonitor.getInstance().getStatus().name());
            boolean showWifiCheck = false;
            if (NetworkMonitor.getInstance().getStatus() == NetworkType.NETWORK_WIFI) {
                showWifiCheck = true;
            }
            checkNetworkSafety(showWifiCheck);
        }
        // Warns once about open Wi-Fi and reports it with the fixed code, without a dialog.
        if (networkInsecure) {
            networkInsecure = false;
            Toast.makeText(this, R.string.net_not_safe, Toast.LENGTH_LONG).show();
            checkEnvironmentSafety("isNetworkinsecurity", false);
        }
        // Dispatches on every resume, so dialogs queued in onCreate, or while another screen was
        // on top, appear when this screen is back in front.
        DialogQueueManager.getInstance().scheduleDispatch();
    }

    private void switchTab(View view, int index) {
        LinearLayout bottomLayout = (LinearLayout) view;
        // Uses the new item's child count for both layouts, and re-enables the old item before
        // disabling the new one, so the two can be the same view.
        for (int j = 0; j < bottomLayout.getChildCount(); j++) {
            currentBottomLayout.getChildAt(j).setEnabled(true);
            bottomLayout.getChildAt(j).setEnabled(false);
        }
        currentBottomLayout = bottomLayout;

        // Allows state loss because a replayed tap can arrive from an async callback after the
        // state was saved, where a plain commit would throw.
        fragmentManager.beginTransaction().replace(R.id.rl_main_content, currentFragment).commitAllowingStateLoss();
        
    }

}
