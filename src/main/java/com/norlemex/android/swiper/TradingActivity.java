/*
 * Runs a card sale as a series of numbered stages shown on screen: get a location, have the card
 * reader compute a MAC over the sale parameters, post the sale, let the reader finish the
 * chip-card exchange, then open a voucher or failure screen. The int field step is the shared
 * cursor. advanceStep runs the action for the current stage, increments step and moves the
 * spinning icon. The location callback, the HTTP callback and the device listener each either call
 * advanceStep or set step back to re-enter an earlier stage. Sale inputs are read once from a
 * session stored under the key "SignatureActivity", and the final navigation waits until the
 * activity is started.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norlemex.android.bean.TransactionDetailBean;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.http.events.NoOpEventListeners;
import com.norlemex.android.http.network.NetworkMonitor;
import com.norlemex.android.http.network.NetworkType;
import com.norlemex.android.http.network.NetworkUtil;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.HexUtils;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.LocationHelper;
import com.norlemex.android.util.MacUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.connection.ConnectHandlerFactory;
import com.norlemex.config.DeviceType;
import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device2.DeviceStateListener;
import com.norlemex.device2.DeviceStateListenerAdapter;
import com.network.http.client.HttpClient;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Extends UIBaseActivity, whose layer and appComponent fields supply the layout, session,
 * navigation and card-reader access used throughout.
 */
public class TradingActivity extends UIBaseActivity {
    /**
     * Set by the location callback or from the last known location. If it is still null at sale
     * time, the login location stored in the session is sent instead. Several device callbacks act
     * only once it is non-null.
     */
    private Location location;
    private Session2 session;
    private String amount;
    private String signaturePath;
    private int tradeType;
    private HttpRequest saleRequest;
    /**
     * Stage cursor: -1 is the location stage, 0 starts the sale, 1 waits for the MAC, 2 waits for
     * the sale reply, 3 waits for the card to finish, and 4 ends the trade.
     */
    private int step = -1;
    /**
     * Set by every finishTrading call. onStart replays finishTrading while this is set, so a
     * finish requested while the activity was stopped runs once it is visible again.
     */
    private boolean finishPending = false;
    /**
     * True between onStart and onStop; finishTrading navigates only while it is true.
     */
    private boolean started;
    /**
     * Chooses the text shown on the reader in onFinalPBOCResult. It is set from the sale reply and
     * forced false on every failure exit.
     */
    private boolean tradeSucceeded;
    private AlertDialog locationDialog;
    /**
     * Holds whichever cancel-confirm or reconnect dialog is showing, so fetchLocation, startSale
     * and onBackPressed can dismiss it before showing another.
     */
    private AlertDialog resultDialog;
    private Animation loadingAnimation;
    private String mccId;
    private String mccSystemId;
    private int receiptType; //交易单据类型
    private View stepContainer;

    /**
     * Card data that supplies the encrypted track, PIN block, IC data, card type and MAC key for
     * the sale, and the card number for the later notify call.
     */
    private CardInfo2 track;
    /**
     * Reply message of a failed chip-card sale, kept until the reader reports its result.
     */
    private String pendingError;
    /**
     * Non-null only after a successful sale or status reply; finishTrading uses it to choose
     * between the voucher screen and exiting.
     */
    private ApiResponse saleResponse;
    /**
     * Counts failed location or permission attempts; at 3 the location stage stops retrying.
     */
    private int locationRetries = 0;
    /**
     * Read from the session; DeviceType.fromCode uses it to decide which MAC input form startSale
     * builds.
     */
    private int deviceType;
    /**
     * Handler created with the activity, used to defer work until the current advanceStep call has
     * incremented step.
     */
    private Handler handler = new Handler();
    private long discountAmount;//抵扣金额
    private int preferentialType=-1;//优惠类型



    /**
     * Receives the results of location and permission requests. Each outcome either retries
     * through advanceStep from step -1 or gives up after three attempts.
     */
    private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {
        @Override
        public void onLocationReceived(Location loc) {
            location = loc;
            NorlemexLog.info("TradingActivity", "获取位置成功");
            // Ignored once the location stage is over, so a late location cannot advance the sale
            // twice. advanceStep at -1 calls fetchLocation again, which now finds the location and
            // moves on to the sale.
            if (step == -1 && !isFinishing()) {
                locationRetries = 0;
                advanceStep();
            }
        }

        @Override
        public void onLocationError(int errCode, String errMsg) {
            // The failure is counted and fetchLocation runs again, which re-requests through its
            // case 2 until locationRetries reaches 3.
            if (step == -1 && !isFinishing()) {
                locationRetries++;
                NorlemexLog.info("dev", "位置信息获取失败 index:" + locationRetries);
                advanceStep();
            }
        }

        @Override
        public void onPermissionDenied(String[] permissions, boolean neverAsk) {
            //权限拒绝
            NorlemexLog.info("dev", "位置信息权限获取失败" + locationRetries);
            // Below three denials the user is asked again: a settings dialog when the system will
            // no longer prompt, otherwise a rationale dialog. At three, advanceStep lets
            // fetchLocation fall back to the login location or fail.
            locationRetries++;
            if (locationRetries < 3) {
                if (neverAsk) {
                    showPermissionDeniedDialog(TradingActivity.this, "定位");
                } else {
                    showPermissionRationale(TradingActivity.this, "定位", permissions);
                }
            } else {
                advanceStep();
            }
        }

        @Override
        public void onPermissionGranted() {
            NorlemexLog.info("TradingActivity", "获取位置权限成功");
            // The permission is now held, so a location is requested directly with the default
            // type.
            LocationHelper.getInstance().requestLocationByType(TradingActivity.this.locationListener, LocationHelper.DEFAULT_LOCATION_TYPE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole trade, which can wait on the reader and on the long
        // sale request timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layer.setLayout(R.layout.activity_trading);
        layer.setTitle("交易处理");
        stepContainer = findViewById(R.id.trading_layout_step_4);
        // Inputs come through a named session that is invalidated after reading, so they are
        // consumed once. If that session is missing, the fields keep their defaults.
        Session2 intentSession = SessionManager.getSession("SignatureActivity");
        if (intentSession != null) {
            amount = intentSession.getString("amount");
            signaturePath = intentSession.getString("signature");
            track = (CardInfo2) intentSession.getAttribute("track");
            tradeType = intentSession.getInt("tradeType", 0);
            mccId = intentSession.getString("mccId");
            mccSystemId = intentSession.getString("mccSystemId");
            receiptType = intentSession.getInt("receiptType", -1);
            preferentialType= intentSession.getInt("preferential_type", -1);
            discountAmount=intentSession.getLong("discountAmount",0);
            NorlemexLog.info("dev---TradingActivity","preferentialType："+preferentialType);
            intentSession.invalidate();
        }
        // A null login session ends the trade at once. Otherwise the device type is read for the
        // MAC choice in startSale.
        session = layer.getSession();
        if (session == null) {
            exitTrading();
        } else {
            deviceType = session.getInt("deviceType", 0);
        }

        // Reader events drive the middle stages; the listener is removed again in onDestroy.
        appComponent.registerListener(posListener);

        // One shared animation is moved from icon to icon by advanceStep; the linear interpolator
        // keeps the spin at a constant speed.
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.trading_progress_loading);
        loadingAnimation.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appComponent.unregisterListener(posListener);
        // The sale request exists only once startSale has passed its reader-state check, hence the
        // null check.
        if (saleRequest != null) {
            saleRequest.cancel();
        }
        if (warningDialog != null) {
            warningDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Replays a finish that was requested while the activity was stopped.
        if (finishPending) {
            finishTrading();
        }
        // The first start begins the flow. Posting to a view defers the call until the view can
        // run it. The second check skips it if a location callback has already advanced step.
        if (step == -1) {
            stepContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (step == -1) {
                        advanceStep();
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void onBackPressed() {
        // Leaving is allowed only at step 0 with the reader in state 1, when no sale request has
        // gone out. At every other moment only a cannot-exit message is shown.
        if ((step == 0 && appComponent.isCurrentStateOf(1))) {
            // A lost session logs out and exits without asking.
            if (layer.getSession() == null) {
                layer.logout();
                layer.showMessage("您已掉线，交易失败");
                exitTrading();
            } else {
                // Replaces any dialog held in resultDialog with the confirm dialog.
                if (resultDialog != null) {
                    resultDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("交易请求未送出\n确定取消交易？")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitTrading();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                resultDialog = builder.create();
                resultDialog.show();
            }
        } else {
            layer.showMessage("交易中无法退出");
        }
    }

    /**
     * 权限提示框
     */
    public void showPermissionDeniedDialog(final Context context, String name) {
        // Shown when the system will no longer prompt for location. Cancel continues through
        // advanceStep. The settings button opens this app's settings page with request code 3, and
        // onActivityResult continues the flow when that page returns canceled.
        new AlertDialog.Builder(context)
                .setTitle("获取" + name + "权限被禁用")
                .setMessage("请在 设置-应用管理-" + context.getString(R.string.app_name) + "-权限管理 (将" + name + "权限打开) ")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        advanceStep();
                    }
                })
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        startActivityForResult(intent, 3);
                    }
                }).show();
    }

    /**
     * 权限理由提示框
     */
    public void showPermissionRationale(final Context context, String permissionName, final String[] permissions) {
        // Declining hands back to advanceStep, so fetchLocation re-checks the permission and the
        // retry count. Accepting requests the location permissions again, with results reported to
        // locationListener.
        new AlertDialog.Builder(context)
                .setTitle(R.string.permission_dialog_title)
                .setMessage(context.getString(R.string.app_name) + "需要-" + permissionName + "的权限才能正常使用 ")
                .setNegativeButton(R.string.permission_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        advanceStep();
                    }
                })
                .setPositiveButton(R.string.permission_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    public void onClick(DialogInterface dialog, int which) {
                        LocationHelper.getInstance().requestLocation(TradingActivity.this, PermissionUtils.LOCATION_PERMISSIONS, locationListener);
                    }
                })
                .show();
    }

    /**
     * Reduces the location outcome to a code. It is 0 when a location exists, including the last
     * known one; 1 when a location permission is denied; and 2 when the permission is held but
     * there is no location.
     */
    private void fetchLocation() {
        if (resultDialog != null) {
            resultDialog.dismiss();
        }
        if (locationDialog != null) {
            locationDialog.dismiss();
        }

        if (location == null) {
            location = LocationHelper.getInstance().getLastLocation();
        }
        NorlemexLog.info("TradingActivity", "获取的地理位置location：" + location);
        int code;
        if (location != null) {
            //定位成功
            code = 0;
        } else if (PermissionUtils.hasDeniedPermissions(this, PermissionUtils.LOCATION_PERMISSIONS)) {
            //权限缺失，请求权限
            code = 1;
        } else {
            //已有权限但无位置，重新定位
            code = 2;
        }
        NorlemexLog.info("TradingActivity", "地理位置获取: code" + code);
        final int finalStatus = code;
        // Posted so the switch runs after advanceStep has moved step from -1 to 0. The case 0 call
        // then starts the sale at step 0, and the resets to -1 in cases 1 and 2 are not undone by
        // that increment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (finalStatus) {
                    case 0://定位成功
                        advanceStep();
                        break;
                    case 1://权限不足
                        // Retries while fewer than three attempts have failed. Setting step back
                        // to -1 lets the listener callbacks pass their step check and advance
                        // again.
                        if (locationRetries < 3) {
                            step = -1;
                            LocationHelper.getInstance().requestLocation(TradingActivity.this, PermissionUtils.LOCATION_PERMISSIONS, locationListener);
                        } else {
                            // After three failures the trade can still go on if a login location
                            // is in the session; startSale then sends it as the position.
                            if (layer.getSession().getAttribute(IntentKeys.loginLocationKey) == null) {
                                showFailDialog("获取位置信息失败...");
                            } else {
                                advanceStep();
                            }
                        }
                        break;
                    case 2://重新定位
                        // Same retry rule as case 1, but only a new location is requested, since
                        // the permission is already held.
                        if (locationRetries < 3) {
                            step = -1;
                            LocationHelper.getInstance().requestLocationByType(locationListener, LocationHelper.DEFAULT_LOCATION_TYPE);
                        } else {
                            if (layer.getSession().getAttribute(IntentKeys.loginLocationKey) == null) {
                                showFailDialog("获取位置信息失败...");
                            } else {
                                advanceStep();
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Builds the sale request and asks the reader for a MAC over its parameters; the request is
     * sent later, in onCalculateMacSuccess. It runs inside advanceStep at step 0.
     */
    private void startSale() {
        if (resultDialog != null) {
            resultDialog.dismiss();
        }
        // Unless the reader reports state 8, the sale is not built. With state 1 a reconnect
        // dialog is offered; otherwise only a message is shown.
        if (!appComponent.isCurrentStateOf(8)) {
            if (appComponent.isCurrentStateOf(1)) {
                showErrorDialog("设备丢失连接，请重新连接设备完成交易");
            } else {
                layer.showMessage("设备失去连接，请连接设备完成交易");
            }

            // Posted for the same ordering reason as in fetchLocation. advanceStep raises step to
            // 1 once startSale returns, and this brings it back to 0, so a later onConnectDevSuccess
            // at step 0 can restart the sale.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    step = 0;
                }
            });
            return;
        }

        // A new request is built on each attempt, so parameters from a failed earlier attempt are
        // not carried over.
        saleRequest = new HttpRequest("/sale.action", true);
        saleRequest.setCancelable2(false);
        saleRequest.setTimeout(55000L);
        saleRequest.addParam("amount", amount);
        saleRequest.addParam("currency", "CNY");
        // The encrypted track and the card's random value are joined into one field.
        saleRequest.addParam("encTracks", track.getTrack2() + track.getRandom());
        saleRequest.addParam("ksnNo", session.getString("ksnNo"));
        saleRequest.addFile("signature", new File(signaturePath));
        saleRequest.addParam("encPinblock", track.getPass());
        saleRequest.addParam("cardSerialNum", track.getCardSerial());
        saleRequest.addParam("icData", track.getIcData());
        saleRequest.addParam("discountAmount",String.valueOf(discountAmount));
        // Preferential type 6 adds the patType flag; other types send only the discount amount.
        if(preferentialType==6){//会员
            saleRequest.addParam("patType","leaguerPay");
        }
        // Card type -2 sends nct 2; every other type sends 3.
        if (track.getCardType() == -2) {
            saleRequest.addParam("nct", "2");
        } else {
            saleRequest.addParam("nct", "3");
        }

        // Position is sent as "longitude,latitude"; without a location, the login location string
        // from the session is sent as it is.
        if (location != null) {
            saleRequest.addParam("position", location.getLongitude() + "," + location.getLatitude());
        } else {
            saleRequest.addParam("position", session.getString(IntentKeys.loginLocationKey));

        }

        // Trade type 16 sets tradeFlag true and tradeSecFlag false, 17 sets both true, and other
        // types send neither.
        switch (tradeType) {
            case 16:
                saleRequest.addParam("tradeFlag", "true");
                saleRequest.addParam("tradeSecFlag", "false");
                break;
            case 17:
                saleRequest.addParam("tradeFlag", "true");
                saleRequest.addParam("tradeSecFlag", "true");
                break;
            default:
                break;
        }
        // Merchant fields are added only when present; mccSystemId is sent as acqMerchantNo.
        if (mccId != null) {
            saleRequest.addParam("mccId", mccId);
        }
        if (mccSystemId != null) {
            saleRequest.addParam("acqMerchantNo", mccSystemId);
        }

        // Common params are added before the MAC is computed, so the MAC covers them. checksum is
        // added only after the MAC arrives and is therefore not part of its input.
        saleRequest.addCommonParams(asContext(), true, true);
        // The session's lastReqNo logged here is the value that queryTransStatus and
        // notifyICCallback later send as origReqNo.
        if (layer.getSession() != null) {
            NorlemexLog.info("TradingActivity", "生成交易流水 = " + layer.getSession().getString("lastReqNo"));
        }
        logHttpParams(saleRequest);
        // Devices that support key bytes receive a hex string built from the params. Others
        // receive V1 MAC data built with the card's MAC key. Either way the result arrives in
        // onCalculateMacSuccess.
        if (DeviceType.fromCode(deviceType).supportsKeyBytes()) {
            byte[] mac = MacUtils.buildKeyBytes(saleRequest.getParams(),8);
            appComponent.calculateMac(ByteUtils2.toHex(mac));
        } else {
            String macKey = track.getMac();
            String macData = MacUtils.buildV1MacData(saleRequest.getParams(), macKey);

            appComponent.calculateMac(macData);
        }
    }

    /**
     * Runs twice per sale: before the MAC is requested and again after checksum has been added.
     */
    private void logHttpParams(HttpRequest request) {
        NorlemexLog.error("TradingActivity", getClass().getSimpleName() + "-------------------------------" + " logHttpParams方法 开始遍历http的所有参数 " + "-------------------------------");
        Map<String, String> bb = request.getParams();
        Set<String> keys = bb.keySet();
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            // 只记录参数名，参数值含卡片敏感数据
            NorlemexLog.error("TradingActivity", key);
        }
        NorlemexLog.error("TradingActivity", getClass().getSimpleName() + "-------------------------------" + " logHttpParams方法 遍历完毕 " + "-------------------------------");
    }

    /**
     * Shared by the sale (request code 1) and the status query (request code 2). Every successful
     * HTTP reply first advances the step, whatever the business result.
     */
    private HttpClient.ResponseCallback<ApiResponse> httpCallback = new HttpClient.ResponseCallback<ApiResponse>() {
        @Override
        public void onSuccess(int requestCode, ApiResponse resp, Object... extras) {
            NorlemexLog.debug("TradingActivity", "交易的返回：" + "resp" + resp.toString());
            advanceStep();
            // On success the reply is kept for finishTrading, and its transTime is saved so later
            // status and notify calls can send it as origTransTime.
            if (resp.success) {
                saleResponse = resp;
                String transTime = resp.data.getString("transTime");
                Session2 session = layer.getSession();
                if (session != null) {
                    session.setAttribute("lastTransTime", transTime);
                }
                handleSaleResponse(resp);
            } else {
                // For the sale, two response codes get their own dialogs that leave the flow. Any
                // other failure goes through handleSaleResponse, so a chip card still gets its
                // result script.
                if (requestCode == 1) {
                    if ("CARD_NOT_BINDING".equals(resp.respCode)) {
                        showCardNotBindingDialog(getResources().getString(R.string.card_not_binding));
                    } else if ("LIMIT_AMOUNT".equals(resp.respCode)) {
                        showCardOpenDialog(resp.respMsg);
                    } else {
                        handleSaleResponse(resp);
                    }
                } else if (requestCode == 2) {
                    // A PROCESSING status undoes the advance made above: step goes from 3 back to
                    // 2, so each new query lands at 3 again instead of reaching 4 and ending the
                    // trade. Example: a network error leaves step at 2, a query answers
                    // PROCESSING, and step goes 2 to 3 and back to 2.
                    if ("PROCESSING".equals(resp.respCode)) {
                        if (step == 3) {
                            step--;
                            NorlemexLog.info("TradingActivity", "交易code：PROCESSING 中  setp：" + step);
                        }
                        showWarningDialog("交易正在处理，\n是否再次手动查询交易结果");
                    } else {
                        handleSaleResponse(resp);
                    }
                }
            }
        }

        @Override
        public void onFailure(int requestCode, String message, int code, Object... extras) {
            // A transport failure does not change the step. The user may query the status, which
            // continues from the current step, or leave.
            showWarningDialog("网络错误：" + message + "\n是否手动查询交易结果");
        }
    };

    /**
     * Closes the current stage, runs the action for that stage, then marks the next one. At -1 it
     * fetches the location and at 0 it starts the sale. The increment comes after those calls,
     * which is why they post their own step changes to the handler. Synchronized, since location,
     * HTTP and reader callbacks all call it.
     */
    private synchronized void advanceStep() {
        // Views are found by the step number in their id name; the finished stage's row is
        // disabled and its spinner stopped.
        if (step > -1) {
            RelativeLayout layout = (RelativeLayout) findViewById(findIdByName("trading_layout_step_" + step));
            ImageView icon = (ImageView) findViewById(findIdByName("trading_loading_icon_step_" + step));
            layout.setEnabled(false);
            icon.setVisibility(View.GONE);
            icon.clearAnimation();
        }
        if (step == -1) {
            fetchLocation();
        } else {
            if (step == 0) {
                startSale();
            }
        }
        step++;
        NorlemexLog.info("TradingActivity", "交易第几步 setp:" + step);
        // The next stage's spinner takes the shared animation.
        ImageView icon = (ImageView) findViewById(findIdByName("trading_loading_icon_step_" + step));
        icon.setVisibility(View.VISIBLE);
        icon.startAnimation(loadingAnimation);

        // Step 4 is the last row: it is shown disabled, with no spinner.
        if (step == 4) {
            icon.setVisibility(View.INVISIBLE);
            icon.clearAnimation();
            ((RelativeLayout) findViewById(findIdByName("trading_layout_step_" + step))).setEnabled(false);
        }
        // Reaching 4 ends the flow. finishTrading is posted, so it runs after the current callback
        // returns.
        if (step >= 4) {
            icon.post(new Runnable() {
                @Override
                public void run() {
                    finishTrading();
                }
            });
        }
    }


    /**
     * Always sets finishPending. It acts only while started, and onStart repeats it otherwise.
     * With a successful reply it fills a TransactionDetailBean and opens the voucher screen;
     * without one it exits.
     */
    private void finishTrading() {
        NorlemexLog.info("TradingActivity", "finishTrading with onStart = " + started);
        finishPending = true;
        if (started) {
            if (saleResponse != null) {
                //交易成功
                TransactionDetailBean bean = new TransactionDetailBean();
                JsonObjectWrapper data = saleResponse.data;
                NorlemexLog.error("TradingActivity", "finishTrading: " + saleResponse.data.toString());
                bean.merchantName = data.getString("merchantName");
                bean.merchantNo = data.getString("merchantNo");
                bean.terminalNo = data.getString("terminalNo");
                bean.operatorNo = data.getString("operatorNo");
                NorlemexLog.info("dev", "交易金额：" + data.getString("amount"));
                bean.amount = data.getLong("amount");
                NorlemexLog.info("dev", "交易金额转换float后：" + bean.amount);
                bean.voucherNo = data.getString("voucherNo");
                bean.batchNo = data.getString("batchNo");
                bean.transType = "消费";
                // Fields that may come back as null or as the text "null" fall back to an empty
                // string.
                bean.acqMerchantNo = data.getString("acqMerchantNo") != null && !data.getString("acqMerchantNo").equals("null") ? data.getString("acqMerchantNo") : "";
                StringBuilder time = new StringBuilder();
                String serverTime = data.getString("transTime");
                //添加日期
                try {
                    time.append(serverTime.substring(0, 4)); //年
                    time.append("-");
                    time.append(serverTime.substring(4, 6));//月
                    time.append("-");
                    time.append(serverTime.substring(6, 8));//日
                    time.append(" ");
                    time.append(serverTime.substring(8, 10));//时
                    time.append(":");
                    time.append(serverTime.substring(10, 12));//分
                    time.append(":");
                    time.append(serverTime.substring(12, 14));//秒
                } catch (Exception e) {
                    NorlemexLog.error("TradingActivity", "服务器时间串格式不正确...");
                    e.printStackTrace();
                }
                // Splits the formatted string on the space. String.split drops trailing empty
                // parts, so a date with only a trailing space gives one part and the time stays
                // empty.
                String date = time.toString().split(" ")[0];
                String[] parts = time.toString().split(" ");
                String tim;
                if (parts.length > 1) {
                    //有时分秒
                    tim = time.toString().split(" ")[1];
                } else {
                    //没有时分秒
                    tim = "";
                }
                bean.transDate = date;
                bean.transTime = tim;
                bean.referNo = data.getString("refNo");
                bean.authNo = data.getString("authNo") != null && !data.getString("authNo").equals("null") ? data.getString("authNo") : "";
                bean.D0Content = data.getString("D0Content") != null && !data.getString("D0Content").equals("null") ? data.getString("D0Content") : "";
                bean.cardNoWipe = data.getString("cardNoWipe");
                bean.signPath = signaturePath;
                //安全检测
                checkNetworkSafety(bean.voucherNo);
                // The voucher screen gets the receipt type and preferential type passed through
                // from the previous screen.
                Intent intent = new Intent(asContext(), VoucherActivity.class);
                intent.putExtra("isTrade", true);
                intent.putExtra("receiptType", receiptType);
                intent.putExtra("extra_TRANSACTION", bean);
                intent.putExtra("preferential_type",preferentialType);
                NorlemexLog.info("dev11TradingActivity","preferentialType："+preferentialType);
                layer.navigateTo(intent);
                finish();
            } else {
                exitTrading();
            }
        }
    }

    /**
     * Resolves a view id from its resource name; Resources.getIdentifier returns 0 for an unknown
     * name.
     */
    private int findIdByName(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    /**
     * Asks the server for the outcome of the last sale, identified by the request time,
     * transaction time and request number stored in the session. The reply comes to httpCallback
     * with request code 2. With no session, the user is logged out and nothing is sent.
     */
    private void queryTransStatus() {
        Session2 lastTrans = layer.getSession();
        if (lastTrans == null) {
            layer.showMessage("您已掉线，请登录查看交易结果");
            layer.logout();
            return;
        }
        HttpRequest request = new HttpRequest("/transStatus.action", true);
        request.addParam("origReqTime", lastTrans.getString("lastReqTime"));
        request.addParam("origTransTime", lastTrans.getString("lastTransTime"));
        request.addParam("origReqNo", lastTrans.getString("lastReqNo"));
        request.addParam("origTransType", "sale");
        request.addParam("amount", amount);
        request.addCommonParams(asContext(), true);
        request.execute(httpCallback, 2);
    }


    /**
     * Sends the reader's chip-card result script to the server for the last sale. The response is
     * ignored, and nothing is sent without a session.
     */
    private void notifyICCallback(String script) {
        NorlemexLog.info("TradingActivity", "iCCallbackNotify:" + script);
        Session2 lastTrans = layer.getSession();
        if (lastTrans == null) {
            return;
        }
        HttpRequest sendCallbackRequest = new HttpRequest("/transNotify.action", true);
        sendCallbackRequest.setCancelable2(false);
        sendCallbackRequest.addParam("origReqTime", lastTrans.getString("lastReqTime"));
        sendCallbackRequest.addParam("origTransTime", lastTrans.getString("lastTransTime"));
        sendCallbackRequest.addParam("origReqNo", lastTrans.getString("lastReqNo"));
        sendCallbackRequest.addParam("origTransType", "sale");
        sendCallbackRequest.addParam("cardNo", track.getCardNo());
        sendCallbackRequest.addParam("cardSerialNum", track.getCardSerial());
        sendCallbackRequest.addParam("icData", script);
        sendCallbackRequest.addParam("tradeType", String.valueOf(tradeType));
        sendCallbackRequest.addCommonParams(asContext(), true);
        sendCallbackRequest.execute(NoOpEventListeners.noOpListener);
    }

    /**
     * Routes a sale or status reply by card type and reader state, and records the outcome for the
     * reader text.
     */
    private void handleSaleResponse(ApiResponse resp) {
        if (resp.success) {
            tradeSucceeded = true;
        } else {
            tradeSucceeded = false;
        }

        // Only card type 0, with the reader in state 8, goes through the online chip exchange. Any
        // other type that is not 1 or -2 falls through here with no action while the reader is in
        // that state.
        if (track.getCardType() != 1 && track.getCardType() != -2 && appComponent.isCurrentStateOf(8)) {
            if (track.getCardType() == 0) {
                String code = resp.data.getString("resultCode");
                // A non-empty resultCode goes to the reader with the script, and onPBOCSuccess or
                // onPBOCFail continue the flow. An empty one shows the fail dialog.
                if (!TextUtils.isEmpty(code)) {
                    String script = resp.data.getString("script");
                    // saleResponse is set only on success, so for a failed sale the message is
                    // kept here. onPBOCSuccess or onPBOCFail show it once the device has
                    // handled the card result.
                    if (saleResponse == null) {
                        pendingError = resp.respMsg;
                    }
                    appComponent.processOnlineIc(code, script);
                } else {
                    showFailDialog(resp.respMsg);
                }
            }
        } else {
            // Card types 1 and -2, or a reader not in state 8: success moves to step 4 and tells
            // the reader to finish, and failure shows the fail dialog.
            if (resp.success) {
                advanceStep();
                appComponent.finalPBOC();
            } else {
                showFailDialog(resp.respMsg);
            }
        }
    }

    /**
     * Marks the result canceled and closes through the base class's back handling, which skips
     * this class's onBackPressed checks, then ends the flow.
     */
    private void exitTrading() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        layer.finishFlow();
    }

    /**
     * Not cancelable; its only button goes to the failure page with the same message.
     */
    private void showFailDialog(final String msg) {
        new AlertDialog.Builder(asContext())
                .setTitle("交易失败")
                .setMessage(msg)
                .setPositiveButton("结束交易", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goResultPage(msg);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 跳转结果页
     */
    private void goResultPage(String msg) {
        // Always a failure page; the device is reset after navigating, and this screen closes.
        Intent fIntent = new Intent(this, TradeResultShowActivity.class);
        fIntent.putExtra("isSuccess", false);
        fIntent.putExtra("failReason", msg);
        layer.navigateTo(fIntent);
        tradeSucceeded = false;
        appComponent.finalPBOC();
        finish();
    }

    private Dialog warningDialog;

    /**
     * Keeps a single warning by dismissing any previous one first. "Query now" sends the status
     * request. "Later" tells the reader to finish and calls finishTrading, which exits unless a
     * successful reply was stored.
     */
    private void showWarningDialog(final String msg) {
        if (warningDialog != null) {
            warningDialog.dismiss();
        }
        warningDialog = new AlertDialog.Builder(asContext())
                .setTitle("警告")
                .setMessage(msg)
                .setPositiveButton("立即查询", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        queryTransStatus();
                        warningDialog.dismiss();
                    }
                })
                .setNegativeButton("稍后查询", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appComponent.finalPBOC();
                        finishTrading();
                        warningDialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();
        warningDialog.show();

    }

    /**
     * 绑卡
     */
    private void showCardOpenDialog(final String msg) {
        // Confirm opens the card-opening screen, clearing back to MainActivity, and tells the
        // reader to finish as a failure. Cancel shows the failure page.
        AppUtils.showTitledConfirmDialog(this, "交易失败", msg, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(TradingActivity.this, CardOpenActivity.class);
                layer.navigateClearTo(intent, MainActivity.class, true);
                tradeSucceeded = false;
                appComponent.finalPBOC();
            }
        }, new Runnable() {
            @Override
            public void run() {
                goResultPage(msg);
            }
        }, "去绑卡");
    }

    /**
     * Kept in resultDialog so the next stage can dismiss it. OK starts the connection flow, after
     * which onConnectDevSuccess resumes from step 0; the other button exits.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(asContext());
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConnectHandlerFactory.startWithActivity(TradingActivity.this);
                    }
                })
                .setNegativeButton("退出交易", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitTrading();
                    }
                });
        resultDialog = builder.create();
        resultDialog.show();
    }

    private void showCardNotBindingDialog(final String msg) {
        // The button labelled cancel is the positive one and leads to the failure page. The
        // negative one opens card verification for this card number, clearing back to
        // MainActivity.
        new AlertDialog.Builder(asContext())
                .setMessage(msg)
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goResultPage(msg);
                    }
                })
                .setNegativeButton("去认证", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tradeSucceeded = false;
                        appComponent.finalPBOC();
                        Intent intent = new Intent(TradingActivity.this, CardOpenActivity.class);
                        intent.putExtra(CardOpenActivity.EXTRA_OPEN_FOR_SELF, false);
                        intent.putExtra(CardOpenActivity.EXTRA_SWIPING_CARD, true);
                        intent.putExtra(CardOpenActivity.EXTRA_BANK_CARD, track.getCardNo());
                        layer.navigateClearTo(intent, MainActivity.class, true);
                    }
                })
                .setCancelable(false).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a canceled result for request code 3, the settings page opened for the location
        // permission, is handled, and it continues the flow.
        super.onActivityResult(requestCode, resultCode, data);
        NorlemexLog.info("TradingActivity", "onActivityResult  resultCode" + resultCode + "requestCode: " + requestCode);
        if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 3: //获取定位权限结果返回
                    NorlemexLog.info("TradingActivity", "获取定位权限从设置页面返回");
                    advanceStep();
                    break;
            }
        }
    }

    /**
     * Reader events. Connection events matter only at step 0 with a location known; MAC and chip
     * results carry the sale forward.
     */
    private DeviceStateListener posListener = new DeviceStateListenerAdapter() {
        @Override
        public void onLoseConnect() {
            // With a location already known, the user is asked to reconnect. Resetting to step 0
            // lets onConnectDevSuccess restart the sale.
            if (step == 1 || step == 0) {
                if (location != null) {
                    showErrorDialog("设备丢失连接，请重新连接设备完成交易");
                    step = 0;
                }
            }
        }

        @Override
        public void onConnectDevSuccess(DevInfo deviceInfo) {
            // Starts the sale again after a reconnect, since advanceStep at step 0 calls
            // startSale.
            if (step == 0 && !isFinishing() && location != null) {
                advanceStep();
            }
        }

        @Override
        public void onConnectDevFail(DevInfo devInfo) {
            if (step == 0 && !isFinishing() && location != null) {
                showErrorDialog("设备连接失败，请重新连接设备完成交易");
            }
        }

        @Override
        public void onSearchTimeout() {
            if (step == 0 && !isFinishing() && location != null) {
                showErrorDialog("扫描设备超时，请重新启动扫描完成交易");
            }
        }

        @Override
        public void onCalculateMacSuccess(String mac) {
            NorlemexLog.info("TradingActivity", "Mac计算成功");
            // Moves step from 1 to 2 before sending. The MAC is added as checksum after the
            // parameters it covers, and the sale is sent with request code 1.
            advanceStep();
            saleRequest.addParam("checksum", mac);
            logHttpParams(saleRequest);
            saleRequest.execute(httpCallback, 1);
        }

        @Override
        public void onCalculateMacFail() {
            layer.showMessage("Mac计算失败...");
            // Sets step back to 0 so a reconnect could start the sale again, while the fail dialog
            // offers the failure page.
            step = 0;
            showFailDialog("MAC计算失败...");
        }

        @Override
        public void onPBOCSuccess(NotifyPbocData data) {
            // A failed chip sale shows its stored message here. Otherwise the flow moves to step
            // 4, and any result bytes from the reader are sent to the server as hex.
            if (saleResponse == null && pendingError != null) {
                showFailDialog(pendingError);
            } else {
                advanceStep();
                byte[] data1 = data.getResult();
                if (data1 != null) {
                    String script1 = HexUtils.toHexString(data1);
                    notifyICCallback(script1);
                }
            }
        }

        @Override
        public void onPBOCFail() {
            NorlemexLog.info("TradingActivity", "onPBOCFail...");
            // Same failure check as onPBOCSuccess. With no stored error the flow still reaches
            // step 4, where finishTrading chooses between the voucher screen and exiting.
            if (saleResponse == null && pendingError != null) {
                showFailDialog(pendingError);
            } else {
                advanceStep();
            }
        }

        @Override
        public void onFinalPBOCResult(int code) {
            super.onFinalPBOCResult(code);
            // tradeSucceeded, set by the reply handling or by the failure exits, decides the text
            // shown on the reader.
            appComponent.showText(tradeSucceeded ? "交易已完成" : "交易失败", 2000);
        }
    };

    public void checkNetworkSafety(String VoucherNo) {
        // Reports to the server when the connection is not Wi-Fi, or is Wi-Fi that needs no
        // password. The code sent joins a fixed prefix with the voucher number, and both callbacks
        // ignore the outcome. Without a session, the user is logged out instead.
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        if (monitor.getStatus() != NetworkType.NETWORK_WIFI || !NetworkUtil.isWifiPasswordRequired(this)) {
            if (layer.getSession() == null) {
                layer.logout();
            } else {
                HttpRequest request = new HttpRequest("/environmentalSafety.action", true, false);
                request.addParam("code", "isNetworkinsecurity_" + VoucherNo);
                request.setCancelable2(false);
                request.setShowLoading(false);
                request.addCommonParams(asContext());
                request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
                    @Override
                    public void onSuccess(int requestCode, ApiResponse resp, Object... extras) {
                    }

                    @Override
                    public void onFailure(int requestCode, String message, int code, Object... extras) {
                    }
                });
            }
        }
    }
}
