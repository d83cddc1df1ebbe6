/*
 * Receives JPush broadcasts and routes them. A custom message carrying a payment notice is passed
 * to an open QR display screen. An opened notification is turned into a PushBean that does one of
 * three things: navigates a running app to a detail screen, restarts a login screen, or
 * cold-starts the app through its splash screen with the bean attached. onReceive stores its
 * context in a field that launchPushTarget later reads, so the routing helpers only work inside an
 * onReceive call. PushHolder carries the pending bean to the screens started here, and each launch
 * clears it first.
 */
package com.norlemex.android.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.norlemex.android.bean.PushBean;
import com.norlemex.android.swiper.EquipmentOpeningAboutActivity;
import com.norlemex.android.swiper.MainActivity;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.QRShowActivity;
import com.norlemex.android.swiper.TransactionDetailActivity;
import com.norlemex.android.swiper.login.GestureLoginActivity;
import com.norlemex.android.swiper.login.LoginActivity;
import com.norlemex.android.swiper.login.LoginBaseActivity;
import com.norlemex.android.swiper.login.TouchLoginActivity;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.Sha1Utils;
import com.norlemex.android.lifecycle.ActivityStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JpushReceiver extends BroadcastReceiver {
    private final String TAG = JpushReceiver.class.getSimpleName();
    /**
     * JSON key naming what a push payload asks for; its value is matched against tranInfoKey and
     * checkIsDredgeKey.
     */
    private final String functionKey = "function";
    /**
     * Payload field compared in launchPushTarget against the SHA-1 of the signed-in username
     * written twice.
     */
    private final String mobileNoKey = "mobileNo";
    private final String tranInfoKey = "tranInfo";
    private final String checkIsDredgeKey = "checkIsDredgeMachine";

    /**
     * Overwritten on each onReceive with the receiver's context; because it is not an Activity,
     * the cold-start intent sets FLAG_ACTIVITY_NEW_TASK to start an activity from it.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // A broadcast without extras leaves bundle null, so describeBundle throws and the catch
        // below logs it and ends handling before any branch runs.
        try {
            Bundle bundle = intent.getExtras();
            NorlemexLog.debug(TAG, "\\\n\n[JpushReceiver] onReceive - " + intent.getAction() + ", extras: " + describeBundle(bundle));
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                NorlemexLog.debug(TAG, "[JpushReceiver] 接收Registration Id : " + regId + "\n");

            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                NorlemexLog.debug(TAG, "[JpushReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE) + "\n");
                // Custom messages go only to handleTranInfoPush; a notification that merely
                // arrives is just logged, and only opening one leads to navigation.
                handleTranInfoPush(bundle);

            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                NorlemexLog.debug(TAG, "[JpushReceiver] 接收到推送下来的通知的ID: " + notifactionId + "\n");

            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                NorlemexLog.debug(TAG, "[JpushReceiver] 用户点击打开了通知\n");

                this.handleNotificationOpened(bundle);

            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
                NorlemexLog.debug(TAG, "[JpushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA) + "\n");

            } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                // The connection flag is read from the intent rather than the bundle, and it
                // defaults to false when absent.
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                NorlemexLog.warn(TAG, "[JpushReceiver]" + intent.getAction() + " connected state change to " + connected + "\n");
            } else {
                NorlemexLog.debug(TAG, "[JpushReceiver] Unhandled intent - " + intent.getAction() + "\n");
            }
        } catch (Exception e) {
            // Every failure, including JSON or null errors from the helpers that escape them, is
            // logged here and the broadcast is dropped.
            NorlemexLog.warn(TAG, "[JpushReceiver] handling failed: " + e);
            e.printStackTrace();
        }

    }

    /**
     * Acts only when the payload's function is tranInfo and QRShowActivity is the current page,
     * passing it the orderNo. For example, {"function":"tranInfo","orderNo":"A1"} reaches
     * onPaymentNotified("A1") only while that screen shows. Any other function value is ignored. A
     * payload without function or orderNo throws JSONException, which is printed and swallowed.
     */
    private void handleTranInfoPush(Bundle bundle) {
        String popContent = bundle.getString(JPushInterface.EXTRA_EXTRA);
        if (!TextUtils.isEmpty(popContent)) {
            try {
                JSONObject json = new JSONObject(popContent);
                String function = json.getString(functionKey);
                switch (function) {

                    case tranInfoKey:
                        BaseActivity baseActivity = ActivityStack.getInstance().getCurrentPageUi();
                        if (baseActivity != null && baseActivity.activity != null) {
                            Activity activity = baseActivity.activity;
                            String className = QRShowActivity.class.getName();
                            String actClsName = activity.getClass().getName();
                            // Exact class-name match, so a subclass of QRShowActivity does not
                            // qualify.
                            if (className.equals(actClsName)) {
                                // The callback is not delivered to a screen that is already being
                                // torn down.
                                if (!activity.isFinishing() && !activity.isDestroyed()) {
                                    String orderNo = json.getString("orderNo");
                                    ((QRShowActivity) activity).onPaymentNotified(orderNo);
                                }
                            }
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a PushBean from the opened notification's JSON. checkIsDredgeMachine targets
     * EquipmentOpeningAboutActivity with the mobile number. tranInfo targets
     * TransactionDetailActivity with the mobile number, payWay and transId. An unknown function
     * value, or an empty or absent extra, launches nothing.
     */
    private void handleNotificationOpened(Bundle bundle) {
        String popContent = bundle.getString(JPushInterface.EXTRA_EXTRA);
        if (!TextUtils.isEmpty(popContent)) {
            try {
                JSONObject json = new JSONObject(popContent);
                if (!json.has(functionKey)) {
                    // A payload with no function key still brings the app up or cold-starts it,
                    // but with a null bean no detail navigation happens.
                    launchPushTarget(null);
                } else {
                    String function = json.getString(functionKey);
                    PushBean pushBean = new PushBean();
                    switch (function) {
                        case checkIsDredgeKey:
                            pushBean.map.put(mobileNoKey, json.getString(mobileNoKey));
                            pushBean.url = EquipmentOpeningAboutActivity.class.getName();
                            launchPushTarget(pushBean);
                            break;
                        case tranInfoKey:
                            // A missing field throws before launchPushTarget is reached, so a
                            // partly filled bean is not launched.
                            pushBean.map.put(mobileNoKey, json.getString(mobileNoKey));
                            pushBean.map.put("payWay", json.getString("payWay"));
                            pushBean.map.put("transId", json.getString("transId"));
                            pushBean.url = TransactionDetailActivity.class.getName();
                            launchPushTarget(pushBean);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the warm path when the process is running and ActivityStack holds at least one
     * activity, otherwise cold-starts. On the warm path with MainActivity at the task base, it
     * navigates to the bean's url only when the identity check passes; otherwise it just brings a
     * backgrounded app forward. With a login screen at the base, it stores the bean and restarts
     * login. With any other base activity, the warm path does nothing.
     */
    private void launchPushTarget(PushBean pushBean) {
        // Cleared up front so a bean left by an earlier push is not picked up when this push
        // stores none.
        PushHolder.clearPushBean();
        boolean appRunStatus = AppUtils.isProcessRunning(context);
        int actSize = ActivityStack.getInstance().getActivities().size();
        NorlemexLog.debug(TAG, "App process isProcessRunning:-> " + appRunStatus + " activity size: " + actSize);
        if (appRunStatus && actSize != 0) {
            if (AppUtils.isBaseActivityOf(context, MainActivity.class)) {
                BaseActivity baseActivity = ActivityStack.getInstance().getCurrentPageUi();
                Session2 session = MainApp.getInstance().getCurrentUser();
                if (session != null && pushBean != null && baseActivity != null) {
                    String userName = session.getString("username");
                    String pushUser = pushBean.map.get(mobileNoKey);
                    // Example: for username u, the check requires mobileNo to equal sha1("uu"). An
                    // empty value on either side fails and falls through to the bring-to-front
                    // branch.
                    if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pushUser) && Sha1Utils.sha1(userName + userName).equals(pushUser)) {
                        // The bean is kept in PushHolder in addition to being copied into the
                        // intent extras below.
                        PushHolder.setPushBean(pushBean);
                        Intent intent = new Intent();
                        // The bean's url holds a fully qualified class name, used as the component
                        // inside this app's package.
                        intent.setClassName(context.getPackageName(), pushBean.url);
                        putMapExtras(pushBean.map, intent);

                        Activity activity = baseActivity.activity;
                        if (pushBean.url.equals(activity.getClass().getName())) {
                            baseActivity.navigateTo(intent);
                        } else {
                            baseActivity.navigateTo(intent);
                        }
                    } else {
                        if (ActivityStack.getInstance().isInBackground()) {
                            AppUtils.bringAppToFront(context);
                        }
                    }
                } else {
                    if (ActivityStack.getInstance().isInBackground()) {
                        AppUtils.bringAppToFront(context);
                    }
                }
            } else if (AppUtils.isBaseActivityOf(context,
                    TouchLoginActivity.class, LoginActivity.class, GestureLoginActivity.class)) {
                BaseActivity baseActivity = ActivityStack.getInstance().getCurrentPageUi();
                if (pushBean != null && baseActivity != null) {
                    PushHolder.setPushBean(pushBean);
                    Activity activity = baseActivity.activity;
                    // A current page that is itself a login screen is restarted on its own class
                    // with SINGLE_TOP. Otherwise CLEAR_TOP to LoginActivity removes the activities
                    // above an existing instance.
                    if (baseActivity.activity instanceof LoginBaseActivity) {
                        Intent intent = new Intent();
                        intent.setClassName(context.getPackageName(), activity.getClass().getName());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        baseActivity.startIntent(intent);
                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        baseActivity.startIntent(intent);
                    }
                } else {
                    if (ActivityStack.getInstance().isInBackground()) {
                        AppUtils.bringAppToFront(context);
                    }
                }
            }
        } else {
            /*
             * cold start
             */
            Intent launchIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The MAIN/LAUNCHER intent is aimed at SplashActivity, so the app starts as it would
            // from the launcher.
            ComponentName cn = ComponentName.unflattenFromString("com.norlemex.android.swiper/.SplashActivity");
            launchIntent.setComponent(cn);
            if (pushBean != null) {
                // The bean travels under the jpush_extra key, which putExtra accepts only because
                // PushBean is Parcelable or Serializable.
                launchIntent.putExtra("jpush_extra", pushBean);
            }
            context.startActivity(launchIntent);
        }
    }

    // 把 map 中的所有键值放入 intent extra
    public static void putMapExtras(HashMap<String, String> map, Intent intent) {
        // A null intent, or a null or empty map, leaves the intent untouched; keys already present
        // in the intent are overwritten by the map's values.
        if (intent != null && map != null && map != null && map.size() > 0) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
    }

    // 打印所有的 intent extra 数据
    private String describeBundle(Bundle bundle) {
        // Keys known to hold an int or a boolean are read with their typed getters, and every
        // other key with getString. EXTRA_EXTRA is printed raw and then again as one line per
        // top-level JSON field; for example, {"a":1} adds "value: [a - 1]". Invalid JSON only adds
        // a log line, and the raw value stays in the output.
        StringBuilder sb = new StringBuilder();
        sb.append("\n------------------------------------------start----------------------------------------------------");
        for (String key : bundle.keySet()) {
            if (JPushInterface.EXTRA_NOTIFICATION_ID.equals(key)) {
                sb.append("\nkey: " + key + ", value: " + bundle.getInt(key));
            } else if (JPushInterface.EXTRA_CONNECTION_CHANGE.equals(key)) {
                sb.append("\nkey: " + key + ", value: " + bundle.getBoolean(key));
            } else if (JPushInterface.EXTRA_EXTRA.equals(key)) {
                if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
                    sb.append("\nkey: " + key + ", value: {}");
                } else {
                    sb.append("\nkey: " + key + ", value: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
                    try {
                        JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                        Iterator<String> it = json.keys();
                        while (it.hasNext()) {
                            String myKey = it.next().toString();
                            sb.append("\nkey: " + key + ", value: [" +
                                    myKey + " - " + json.optString(myKey) + "]");
                        }
                    } catch (JSONException e) {
                        NorlemexLog.debug(TAG, "Get message extra JSON error!");
                    }
                }
            } else {
                sb.append("\nkey: " + key + ", value: " + bundle.getString(key));
            }
        }
        sb.append("\n------------------------------------------end------------------------------------------------------\n");
        return sb.toString();
    }

}
