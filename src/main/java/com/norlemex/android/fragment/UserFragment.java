/*
 * Builds the signed-in user's profile screen: a masked user name, a VIP label, a logout link and a
 * grid of menu entries that open other screens. Each onResume calls loadAllData, which sends four
 * requests and starts a waiter thread that blocks on a four-count latch. Every callback counts
 * down once, on success or failure, and the waiter then posts refreshView to the main thread.
 * refreshView rebuilds userItems, prunes entries by code using session values and the discount
 * account, and binds the adapter and click listener.
 */
package com.norlemex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.norlemex.android.adapter.UserItemAdapter;
import com.norlemex.android.bean.DiscountAccountBean;
import com.norlemex.android.bean.UserItemBean;
import com.norlemex.android.bean.VipBean;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.http.Http;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.swiper.AboutActivity;
import com.norlemex.android.swiper.EditPassWordActivity;
import com.norlemex.android.swiper.EquipmentOpeningAboutActivity;
import com.norlemex.android.swiper.MainActivity;
import com.norlemex.android.swiper.MyDiscountListActivity;
import com.norlemex.android.swiper.MyMessageActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.SecurityManagerActivity;
import com.norlemex.android.swiper.vip.VipOpenActivity;
import com.norlemex.android.swiper.vip.VipValidateActivity;
import com.norlemex.android.ui.UIBaseFragment;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.CustomerServiceHelper;
import com.norlemex.android.util.HomeDataLoader;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.StateChecker;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

/**
 * 我的
 */
public class UserFragment extends UIBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = UserFragment.class.getSimpleName();

    /**
     * Session captured in onCreateView; refreshView reads the unread count from this field but
     * takes its other values from a fresh uiLayer.getSession().
     */
    private Session2 userSession;
    private TextView userNameView;
    private GridView gridView;
    private LoadingDialog loadingDialog;
    /**
     * Created only after onCreateView gets past the null-session check, so onResume treats a
     * non-null value as the signal that loading may start.
     */
    private StateChecker dataLoader;

    private VipBean vipBean;
    private TextView vipView;
    private TextView logoutView;

    /**
     * Set only by a successful discount-account response; a failed or unsuccessful load keeps the
     * previous value, and null makes refreshView drop the YHJ entry.
     */
    private DiscountAccountBean discountAccount;

    private CountDownLatch loadLatch;

    private UserItemAdapter itemAdapter;
    /**
     * Backing list shared with itemAdapter; onItemClick positions index into it, so it must stay
     * in step with what the grid shows.
     */
    ArrayList<UserItemBean> userItems = new ArrayList<>();

    /**
     * Host activity from onAttach, cleared in onDetach; while null, posted refreshes skip the
     * rebuild and item clicks do nothing.
     */
    private Activity activity;
    private boolean isFirstLayout = true;

    /**
     * Main-thread handler the latch waiter uses to hand refreshView back to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True between onPause and the next onResume; a refresh posted meanwhile skips refreshView but
     * still dismisses the dialog.
     */
    private boolean isPaused = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = createView(R.layout.fragment_user, container, savedInstanceState);

        userSession = uiLayer.getSession();
        // Without a session the fragment logs out and returns the bare view, which leaves
        // dataLoader null so onResume starts no load.
        if (userSession == null) {
            uiLayer.logout();
            return view;
        }
        isPaused = false;
        uiLayer.initTitleBar();
        uiLayer.setTitle("我的");

        userNameView = (TextView) view.findViewById(R.id.mine_top_tv_user_name);
        vipView = (TextView) view.findViewById(R.id.mine_top_tv_user_vip);
        logoutView = (TextView) view.findViewById(R.id.log_out);
        logoutView.setOnClickListener(this);

        String userName = userSession.getString("username");
        if (!TextUtils.isEmpty(userName)) {
            String username = null;
            // Names of 11 or more characters keep the first three characters and everything from
            // index 7, with four asterisks between; for example ABCDEFGHIJK becomes ABC****HIJK,
            // while a 10-character name is shown unchanged.
            if (userName.length() >= 11) {
                username = userName.substring(0, 3) + "****" + userName.substring(7, userName.length());
            } else {
                username = userName;
            }
            userNameView.setText(username);
        }

        gridView = (GridView) view.findViewById(R.id.mine_gridview_items);
        // The adapter is not attached to the grid here; refreshView attaches it after the first
        // load finishes.
        itemAdapter = new UserItemAdapter(getActivity(),userItems,R.layout.gridview_item);

        loadingDialog = new LoadingDialog(getActivity());
        dataLoader = new StateChecker(uiLayer, getActivity(), loadingDialog);
        // The user cannot cancel the dialog; the posted refresh, onPause and onDetach close it.
        loadingDialog.setCancelable(false);
        loadUnreadCount();
        return view;
    }
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        activity = a;
    }
    /**
     * Reads the unread count from the session, with Http.UNREAD_COUNT_NOT_EXIST_IN_SESSION as the
     * default when the key is absent, and asks the server only when that value is zero or below.
     */
    private void loadUnreadCount() {
        NorlemexLog.info("devB", this.getClass().getSimpleName() + " isFirstLayout：" + isFirstLayout);
        final int unreadCount = userSession.getInt("unReadCount", Http.UNREAD_COUNT_NOT_EXIST_IN_SESSION);
        //读取未读消息数
        if (unreadCount <= 0) {
            AppUtils.requestMessage(uiLayer, null, false, new AppUtils.NoOpCallback() {
                @Override
                public void onUnreadCount(int unreadCountNew) {
                    // The fresh count always goes to remindView; the grid is redrawn only when the
                    // count changed, the adapter is already attached and the grid's last visible
                    // position is above zero.
                    if (remindView != null) {
                        remindView.setUnread(unreadCountNew);
                    }
                    if (unreadCount != unreadCountNew) {
                        if (gridView != null && gridView.getAdapter() != null && gridView.getLastVisiblePosition() > 0) {
                            itemAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Each call makes its own latch and waiter thread, and the callbacks capture that local latch,
     * so a newer call never counts down an older one.
     */
    public void loadAllData() {
        final CountDownLatch loadLatch = new CountDownLatch(4);
        this.loadLatch = loadLatch;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this background thread until all four requests below have reported,
                    // whether they succeeded or failed.
                    loadLatch.await();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The UI is rebuilt only while attached and not paused, but the dialog
                            // is dismissed in either case.
                            if (activity != null && !isPaused) {
                                refreshView();
                            }
                            loadingDialog.dismiss();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
        //读取认证信息
        dataLoader.refreshAuthStatus(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse obj, Object... param) {
                // Counting down on both success and failure lets the waiter finish even when a
                // request fails.
                loadLatch.countDown();
            }
            @Override
            public void onFailure(int statusCode, String errorResponse, int errorType, Object... param) {
                loadLatch.countDown();
            }

        });
        //读取vip信息
        dataLoader.loadVipInfo(true, false, new HttpClient.ResponseCallback<VipBean>() {
            @Override
            public void onSuccess(int statusCode, VipBean obj, Object... param) {
                loadLatch.countDown();
            }

            @Override
            public void onFailure(int statusCode, String errorResponse, int errorType, Object... param) {
                loadLatch.countDown();
            }
        });
        //查询是否激活机具
        dataLoader.checkDredgeMachine(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse obj, Object... param) {
                loadLatch.countDown();
            }

            @Override
            public void onFailure(int statusCode, String errorResponse, int errorType, Object... param) {
                loadLatch.countDown();
            }
        });
        //读取优惠账户
        RequestBuilder builder = new RequestBuilder();
        builder.setUrl("/getDiscountAccount.action").useGet()
                .setTag(TAG).build().execute(new HttpClient.ResponseCallback<DiscountAccountBean>() {
            @Override
            public void onSuccess(int statusCode, DiscountAccountBean obj, Object... param) {
                // Only a response flagged successful replaces discountAccount; the latch counts
                // down either way.
                if (obj.isSuccess) {
                    discountAccount = obj;
                }
                loadLatch.countDown();
            }

            @Override
            public void onFailure(int statusCode, String errorResponse, int errorType, Object... param) {
                loadLatch.countDown();
            }

        });

    }

    @Override
    public void onResume() {
        NorlemexLog.info(TAG, "onResume");
        super.onResume();
        isPaused = false;
        // dataLoader is null when onCreateView stopped early on a missing session, so no requests
        // are sent in that case.
        if (dataLoader != null) {
            loadAllData();
        }
    }

    @Override
    public void onFragmentFirstLayout() {
        NorlemexLog.info(TAG, "onFragmentFirstLayout");
        super.onFragmentFirstLayout();
        isFirstLayout = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        NorlemexLog.info("devA", TAG + "onPause");
        // Set before the dismiss so that any refresh posted later sees the paused state.
        isPaused = true;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Rebuilds the menu from HomeDataLoader.buildUserItems on every call, then removes entries
     * that the session or loaded data rule out, updates the VIP label and unread badge, and
     * rebinds the adapter.
     */
    private void refreshView() {
        Session2 userSession = uiLayer.getSession();
        // A session lost during loading leads to logout instead of a rebuilt screen.
        if (userSession == null) {
            uiLayer.logout();
            return;
        }
        if (activity == null && isPaused) {
            NorlemexLog.info("devA", "页面暂停");
            return;
        }
        userItems.clear();
        userItems.addAll(HomeDataLoader.buildUserItems(activity));
        String campaignNo = userSession.getString("campaignNo");
        boolean isLygj = "lygj_mpos".equals(campaignNo);
        boolean isExistNaamRecord = userSession.getBoolean("isExistNaamRecord");
        // JJKT stays only when campaignNo is lygj_mpos and isExistNaamRecord is true; every other
        // combination removes it.
        if (!isLygj || isLygj && !isExistNaamRecord) {
            removeItemByCode("JJKT");
        }
        // YHJ is dropped when no account has loaded or the account status is noJoin.
        if (discountAccount == null || "noJoin".equals(discountAccount.getAccountStatus())) {
            removeItemByCode("YHJ");
        }
        itemAdapter.setDiscountAccount(discountAccount);
        // VIP data comes from the session under IntentKeys.pivKey: null or noJoin removes the VIP
        // entry and hides the label, open and unOpen show a matching clickable label, and any
        // other status leaves the label as it was.
        vipBean = (VipBean) userSession.getAttribute(IntentKeys.pivKey);
        if (vipBean == null) {
            removeItemByCode("VIP");
            vipView.setVisibility(View.GONE);
        } else if (vipBean.leaguerStatus.equals("open")) {
            vipView.setText(R.string.vip_open_tv);
            vipView.setVisibility(View.VISIBLE);
            vipView.setOnClickListener(this);
        } else if (vipBean.leaguerStatus.equals("unOpen")) {
            vipView.setText(R.string.vip_un_open_tv);
            vipView.setVisibility(View.VISIBLE);
            vipView.setOnClickListener(this);
        } else if (vipBean.leaguerStatus.equals("noJoin")) {
            removeItemByCode("VIP");
            vipView.setVisibility(View.GONE);
        }
        // This reads the field captured in onCreateView; a count below zero leaves the badge
        // untouched.
        final int unreadCount = this.userSession.getInt("unReadCount", Http.UNREAD_COUNT_NOT_EXIST_IN_SESSION);
        if (unreadCount>= 0) {
            if (remindView != null) {
                remindView.setUnread(unreadCount);
            }
            NorlemexLog.info("devB", this.getClass().getSimpleName() + "   在onCreateView中通过本地session读取未读数量为：" + unreadCount);
        }

        // The adapter is attached last, so the grid shows the pruned list.
        gridView.setAdapter(itemAdapter);
        gridView.setOnItemClickListener(this);
    }
    /**
     * Removes every entry whose code equals the given one, using the iterator so that removal
     * during the scan is allowed; an empty code or an empty list does nothing.
     */
    public void removeItemByCode(String code) {
        if (!TextUtils.isEmpty(code) && userItems != null) {
            if (userItems.size() > 0) {
                Iterator<UserItemBean> it = userItems.iterator();
                while (it.hasNext()) {
                    if (it.next().getCode().equals(code)) it.remove();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_top_tv_user_vip: {
                Intent intent = null;
                // The label is clickable only after refreshView has seen open or unOpen, which
                // lead to the validate screen or the open screen.
                if (vipBean.leaguerStatus.equals("open")) {
                    intent = new Intent(getActivity(), VipValidateActivity.class);
                } else if (vipBean.leaguerStatus.equals("unOpen")) {
                    intent = new Intent(getActivity(), VipOpenActivity.class);

                }
                uiLayer.startActivity(intent);
            }
            break;
            case R.id.log_out: {
                // Logout runs only from the dialog's confirm action; no cancel action is supplied.
                AppUtils.showConfirmDialog(getActivity(), "提示", "是否退出当前登录？",
                        new Runnable() {
                            @Override
                            public void run() {
                                uiLayer.logout();
                            }
                        }, null, "确认退出");
            }
            break;

            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Session and attachment are checked again because a click can arrive after either one is
        // gone.
        Session2 userSession = uiLayer.getSession();
        if (userSession == null) {
            uiLayer.logout();
            return;
        }
        if (activity == null) {
            return;
        }

        Intent intent = null;
        boolean reV;

        // Dispatch goes by the clicked entry's code, so the order of userItems does not affect
        // which screen opens.
        switch (userItems.get(position).getCode()) {
            case "YHJ":
                // Opens the discount list only when an account with a non-empty status has loaded,
                // and passes that account as an extra.
                if (discountAccount == null || TextUtils.isEmpty(discountAccount.getAccountStatus())) break;
                intent = new Intent(getActivity(),MyDiscountListActivity.class);
                intent.putExtra("DiscountAccountBean",discountAccount);
                uiLayer.startActivity(intent);
                break;
            case "MESSAGE":
                intent = new Intent(getActivity(), MyMessageActivity.class);
                uiLayer.startActivity(intent);

                break;
            case "AQGL": //安全管理
                intent = new Intent(getActivity(), SecurityManagerActivity.class);
                uiLayer.startActivity(intent);

                break;
            case "XGMM": //修改密码
                intent = new Intent(getActivity(), EditPassWordActivity.class);
                // Password change uses startCallbackActivity instead of startActivity.
                uiLayer.startCallbackActivity(intent);
                break;
            case "JJKT":
                // The host must be MainActivity; the equipment screen opens only when
                // queryStatusThenClick returns false and checkTradeAuth(false) passes.
                reV = ((MainActivity) getActivity()).queryStatusThenClick(view, position, gridView);
                if (!reV) {
                    if (dataLoader.checkTradeAuth(false)) {
                        intent = new Intent(getActivity(), EquipmentOpeningAboutActivity.class);
                        uiLayer.startActivity(intent);
                    }
                }
                break;
            case "VIP":
                Intent intent11 =null;
                // Unlike the label click, the opening status also leads to VipOpenActivity here.
                if ("open".equals(vipBean.leaguerStatus)) {
                    intent11 = new Intent(getActivity(),VipValidateActivity.class);
                } else if ("unOpen".equals(vipBean.leaguerStatus) || "opening".equals(vipBean.leaguerStatus) ) {
                    intent11 = new Intent(getActivity(),VipOpenActivity.class);
                }
                uiLayer.startActivity(intent11);
                break;

            case "CJWT"://常见问题
                // Both help entries open a page by title and file name through
                // uiLayer.openWebPage.
                uiLayer.openWebPage("常见问题", "faq-zft.html");
                break;

            case "XYSM"://协议声明
                uiLayer.openWebPage("协议声明", "agreement.html");

                break;
            case "GYWM"://关于我们
                intent = new Intent(getActivity(), AboutActivity.class);
                uiLayer.startActivity(intent);
                break;
            case "ZXKF"://在线客服
                CustomerServiceHelper.openCustomerService(uiLayer, loadingDialog);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing activity makes refreshes posted after detach skip the rebuild, and
        // isFirstLayout goes back to true for the next attach.
        activity = null;
        isFirstLayout = true;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
