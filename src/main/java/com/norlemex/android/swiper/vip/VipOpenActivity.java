/*
 * Sells a membership: the offer stored in the session as a VipBean supplies the fee, validity,
 * price and payment methods shown here. A submit tap re-clicks itself after each asynchronous
 * check (auth refresh, then the device check), and the skipNextCheck and purchaseRefreshed flags
 * let each repeat click get past one check. The final pass either starts the card-swipe screen,
 * runs the scan-to-pay path (channel check, then location, then an order request that opens the QR
 * screen), or offers device activation. Child screens report back through onActivityResult, which
 * may finish this screen with a success result code.
 */
package com.norlemex.android.swiper.vip;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlemex.android.adapter.PayTypeSelector;
import com.norlemex.android.bean.VipBean;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.swiper.EquipmentOpeningActivity;
import com.norlemex.android.swiper.OpenMachine201904Activity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.SwipeCardActivity;
import com.norlemex.android.swiper.TradingActivity;
import com.norlemex.android.swiper.UnionCodeShowActivity;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.LocationHelper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.StateChecker;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.config.DeviceType;
import com.norlemex.device.DevInfo;
import com.norlemex.device2.DeviceStateListenerAdapter;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @className:VipOpenActivity
 * @description:会员购买页面
 */
public class VipOpenActivity extends UIBaseActivity implements View.OnClickListener {
    private final String TAG = VipOpenActivity.class.getSimpleName();
    private LinearLayout payListLayout;
    private TextView feeText;
    private TextView remarkText, validateText;
    private TextView submitButton;
    private TextView agreementText;
    /**
     * Holds one entry of payMethods. It is null until a default is found or the user taps a
     * method, and submit refuses to go on while it is empty.
     */
    private String selectedPayMethod;
    /** 支持的支付方式 */
    private List<String> payMethods = new ArrayList<>();
    private VipBean.LeaguerBean leaguer;//会员信息
    private PayTypeSelector payMethodAdapter;
    /**
     * Copied from leaguer.price. The same value is shown on the button, sent as the swipe amount
     * and sent as the QR order amount.
     */
    private long price;
    /**
     * Shared by every submit check: auth refresh, trade-auth check, device query, idle-device
     * check and the activation test.
     */
    private StateChecker paymentFlow;
    /**
     * Events from the card device, received only while registered between onStart and onStop.
     */
    private DeviceStateListenerAdapter deviceListener = new DeviceStateListenerAdapter() {
        @Override
        public void onConnectDevSuccess(DevInfo device) {
            super.onConnectDevSuccess(device);
            layer.showToast("设备连接成功,请支付！");
            // Both flags are set before the re-click, so that click skips the auth refresh and the
            // device query and goes straight to payment.
            skipNextCheck = true;
            purchaseRefreshed = true;
            submitButton.performClick();
        }

        @Override
        public void onLoseConnect() {
            super.onLoseConnect();
            layer.showToast("连接已断开，请检查");
        }

        @Override
        public void onSearchTimeout() {
            super.onSearchTimeout();
            layer.showToast("未扫描到设备，请开启您的设备");
        }
    };
    /**
     * Read once in initViews. While it is "opening" submit only shows a wait message, and
     * VipOpenResultActivity writes that value into the same session VipBean when its query fails.
     */
    private String leaguerStatus;//会员状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_vip_open);
        initViews();
        bindListeners();
    }

    private void initViews() {
        layer.setTitle(getString(R.string.vip_title));
        ImageView ask = layer.getTitleActionView();
        ask.setImageResource(R.drawable.quick_pay_question);
        ask.setOnClickListener(this);
        Session2 session = layer.getSession();
        if (session == null) {
            layer.toLogin();
            return;
        }
        Object piv = session.getAttribute(IntentKeys.pivKey);
        // Without a VipBean holding a leaguer there is no offer to show, so the user is sent to
        // login and no view is filled in.
        if (piv == null || ((VipBean) piv).leaguer == null) {
            layer.toLogin();
            return;
        }
        leaguer = ((VipBean) session.getAttribute(IntentKeys.pivKey)).leaguer;
        leaguerStatus = ((VipBean) piv).leaguerStatus;
        // 可用支付方式
        String[] payTypesArr = leaguer.payType.split(",");
        payMethods.addAll(Arrays.asList(payTypesArr));
        // 默认选择绑卡支付
        if (payMethods.contains("bankCardPay")) {
            selectedPayMethod = "bankCardPay";
        }
        // 设置支付方式列表
        payListLayout = (LinearLayout) findViewById(R.id.vip_open_pay_list);
        // The selector builds its rows from payMethods in order, so a row position is also an
        // index into payMethods.
        payMethodAdapter = new PayTypeSelector(this, payListLayout, payMethods, R.layout.vip_open_pay_method_item);
        String payTypeString = payMethodAdapter.getPayTypesText();
        // 设置有效期
        validateText = (TextView) findViewById(R.id.vip_open_validate_tv);
        validateText.setText(getString(R.string.vip_open_text_10, leaguer.effectDay));
        // 会员费用
        feeText = (TextView) findViewById(R.id.vip_open_text_1);
        feeText.setText(getString(R.string.vip_open_text_1, leaguer.d0LeaguerFee));
        // 备注
        remarkText = (TextView) findViewById(R.id.vip_open_remark_tv);
        // The remark combines the joined method names, the number of methods, the validity days
        // and the pay start and end times.
        remarkText.setText(getString(R.string.vip_open_text_6, payTypeString, payMethods.size(),
                leaguer.effectDay, leaguer.payStartTime, leaguer.payEndTime));
        // 开通按钮
        submitButton = (TextView) findViewById(R.id.vip_open_submit);
        price = leaguer.price;
        // The price is formatted and then trailing zeros are trimmed for the button label.
        String amountStr = AppUtils.formatCentsPlain(price);
        submitButton.setText(getString(R.string.vip_open_btn_tip,
                AppUtils.trimTrailingZeros(amountStr)));
        // 协议链接
        agreementText = (TextView) findViewById(R.id.vip_open_agreement);
        // Not cancelable, so the back key cannot hide it while a request is in flight. Each
        // callback dismisses it instead.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        paymentFlow = new StateChecker(layer, this, loadingDialog);
    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
        agreementText.setOnClickListener(this);
        // Routed through onBackPressed so that leaving by the title bar also sets the back result
        // code.
        layer.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // 支付方式点击
        payMethodAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes payMethods directly, because the selector was built from
                // that list.
                selectedPayMethod = payMethods.get(position);
                payMethodAdapter.setSelected(position);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        appComponent.registerListener(deviceListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        appComponent.unregisterListener(deviceListener);
    }

    /**
     * 刷新用户状态，成功后再次触发点击
     *
     * @return true，表明登录已超时，或者正在刷新状态，
     * 否则返回false
     */
    public boolean prepareOpen(final View clickView) {
        if (skipNextCheck) {
            skipNextCheck = false;
            return false;
        }
        Session2 session = layer.getSession();
        if (session == null) {
            layer.toLogin();
            return true;
        }
        loadingDialog.show();
        paymentFlow.refreshAuthStatus(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int i, ApiResponse data, Object... objects) {
                skipNextCheck = true;
                if (clickView != null){
                    clickView.performClick();
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(int i, String error, int type, Object... objects) {
                loadingDialog.dismiss();
                layer.showToast(error);
            }
        });
        // Returns true even though the refresh is still pending, so the current click does nothing
        // more.
        return true;
    }

    private boolean purchaseRefreshed;// 0元购机是否需要再次请求接口
    /**
     * Set by a successful auth refresh, by checkDeviceDredged when checkNext is true, and by a
     * device connection. Cleared by the next prepareOpen, which is then skipped once.
     */
    private boolean skipNextCheck;

    /**
     * 查询当前会员是否 0元机 设备
     *
     * @return true，表明登录已超时，或者已交由后续点击处理，
     * 否则返回false
     */
    public boolean checkDeviceDredged(final View clickView, boolean checkNext) {
        NorlemexLog.info("tqp", "是否查询0元购机是否已开通s：" + "purchaseRefreshed" + purchaseRefreshed);
        // Set by the previous pass or by onConnectDevSuccess; consuming it lets exactly one click
        // through.
        if(purchaseRefreshed){
            purchaseRefreshed = false;
            return false;
        }
        // Set before anything else, so the re-click started below also skips the auth refresh in
        // prepareOpen instead of running it a second time.
        skipNextCheck = checkNext;
        Session2 session = layer.getSession();
        if (session == null) {
            layer.toLogin();
            return true;
        }
        NorlemexLog.info("tqp","0元购机接口调用情况： isNaamMoney" + session.getBoolean("isNaamMoney"));
        // A true isNaamMoney in the session replaces the server query, and the re-click happens
        // straight away.
        if (session.getBoolean("isNaamMoney")) {
            this.purchaseRefreshed = true;
            if (clickView != null) {
                clickView.performClick();
            }
            return true;
        }
        loadingDialog.show();
        paymentFlow.checkDredgeMachine(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int i, ApiResponse data, Object... objects) {
                // An unsuccessful answer shows the server message and starts no re-click, so the
                // user has to tap again.
                if (data.success) {
                    NorlemexLog.info("tqp","0元购机接口调用  checkIsDredgeMachine");
                    purchaseRefreshed = true;
                    if (clickView != null) {
                        clickView.performClick();
                    }
                } else {
                    layer.showToast(data.respMsg);
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(int i, String error, int type, Object... objects) {
                loadingDialog.dismiss();
                layer.showToast(error);
            }
        });
        return true;
    }

    @Override
    public void onClick(View v) {
        // A submit tap normally runs three times: the first starts the auth refresh, the second
        // (skipNextCheck set) starts the device query, and the third (skipNextCheck and
        // purchaseRefreshed set) reaches payment.
        switch (v.getId()) {
            case R.id.vip_open_submit:
                if (layer.getSession() == null) {
                    layer.toLogin();
                    return;
                }
                if("opening".equals(leaguerStatus)){
                    layer.showToast("会员查询中，请稍后再试");
                    return;
                }
                if(TextUtils.isEmpty(selectedPayMethod)){
                    layer.showToast("请选择支付方式");
                    return;
                }
                // Any check that returns true, or a failed trade-auth check, ends this click. Only
                // the last re-click of the chain gets past this line.
                if(prepareOpen(v) || !paymentFlow.checkTradeAuth(false) || checkDeviceDredged(v,true)){
                    return;
                }
                // When this check fails, no payment starts; instead a dialog offers to open the
                // device-activation screen.
                if(paymentFlow.isNaamMoneyEnabled()){
                    int tradeOption = -1;
                    // Maps the method name to a trade option. A name that is not listed keeps -1,
                    // and neither case below matches, so nothing happens.
                    switch (selectedPayMethod) {
                        case "bankCardPay":
                            tradeOption = 1;
                            break;
                        case "quickPay":
                            tradeOption = 2;
                            break;
                        case "unionPay":
                            tradeOption = 0;
                            break;
                    }
                    switch (tradeOption) {
                        case 0://扫码支付
                            pendingUnionCheck = true;
                            // Scan-to-pay goes through the channel check, then location, then the
                            // QR order request.
                            checkUnionOpened();
                            break;
                        case 1://绑卡支付
                            // Both card options open the swipe screen, and only when the device is
                            // idle. They differ only in the trade option passed.
                            if (paymentFlow.checkDeviceIdle()) {
                                startSwipeCard(price, 1);
                            }
                            break;
                        case 2://快捷支付
                            if (paymentFlow.checkDeviceIdle()) {
                                startSwipeCard(price, 2);
                            }
                            break;
                    }
                }else{
                AppUtils.showConfirmDialog(this, null, getString(R.string.please_activate_mpos), new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = null;
                       // The campaign number decides the activation screen: one campaign gets
                       // OpenMachine201904Activity with preferential_type 5, and any other value
                       // gets EquipmentOpeningActivity with -1.
                       if(layer.getSession().getString("campaignNo").equals("201904MPOS_yxhd")){
                           intent = new Intent(VipOpenActivity.this, OpenMachine201904Activity.class);
                           intent.putExtra("preferential_type", 5);
                       }else{
                           intent = new Intent(VipOpenActivity.this, EquipmentOpeningActivity.class);
                           intent.putExtra("preferential_type", -1);
                       }

                        if (intent != null) {
                            layer.startForResult(intent);
                        }
                    }
                }, null, "去开通", "取消");
            }
                break;
            case R.id.title_action_tool:
                layer.openWebPage("会员规则说明","member.html");
                break;
            case R.id.vip_open_agreement:
                layer.openWebPage("会员用户协议","vip-agreement.html");
                break;
        }

    }

    public LoadingDialog loadingDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NorlemexLog.info(TAG, "onActivityResult --->  requestCode：" + requestCode + "  resultCode：" + resultCode);
        // Handles results from the screens this one starts for a result. Any other request code,
        // or a case that is not handled below, goes to the base class.
        if (requestCode == UILayer.REQUEST_CODE_CALLBACK) {//获取刷卡器返回结果
            if (resultCode == RESULT_OK) {//刷卡成功
                String signBitmap = data.getStringExtra("sign_bitmap");
                // A returned signature, together with an existing SignatureActivity session, sends
                // the trade on to TradingActivity with trade type 1 and preferential_type 6
                // instead of finishing here.
                if (!TextUtils.isEmpty(signBitmap)) {//签名
                    Session2 session = SessionManager.getSession("SignatureActivity");
                    if (session != null) {
                        session.setAttribute("signature", signBitmap);
                        session.setAttribute("tradeType", 1);
                        session.setAttribute("preferential_type", 6);
                        layer.startForResult(new Intent(asContext(), TradingActivity.class));
                        return;
                    }
                }
                int tradeResult = data.getIntExtra("tradeResult", 0);
                switch (tradeResult){
                    case 1:
                        // A successful result carrying preferential_type 5 (the value given to
                        // OpenMachine201904Activity) keeps this screen open. Any other value
                        // finishes it as a success.
                        if(5 != data.getIntExtra("preferential_type",-1)){
                            finishWithSuccess();
                        }
                        return;
                }
            } else if (resultCode == RESULT_CANCELED) {//刷卡撤销
                NorlemexLog.debug(TAG, this.getClass().getSimpleName() + "   onActivityResult回调   结果:RESULT_CANCELED");
                // A cancel that carries a message shows it and skips the base handling. A cancel
                // without one falls through.
                if(data != null){
                    String msg = data.getStringExtra("msg");
                    if(msg != null){
                        layer.showToast(msg);
                        return;
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns 55457, unlike the 55458 set by onBackPressed, so the caller can tell a completed
     * purchase from a plain exit.
     */
    public void finishWithSuccess() {
        setResult(55457);
        finish();
        layer.playExitAnimation();
    }

    @Override
    public void onBackPressed() {
        setResult(55458);
        super.onBackPressed();
    }

    private void startSwipeCard(long amout, int tradeOption) {
        Session2 session = layer.getSession();
        String amountStr = String.valueOf(amout);
        NorlemexLog.info(TAG, "amount:" + amountStr);
        int reqNo = session.getInt("reqNo", 1);
        String ksnNo = session.getString("ksnNo");
        // The device append data is the KSN followed by the request number as text. For example
        // ksn "AB12" with reqNo 7 gives "AB127", and reqNo defaults to 1 when it is absent.
        DeviceType.appendData = ksnNo + reqNo;
        NorlemexLog.info(TAG, "startSwipeCardActivity ---> ksn:" + ksnNo + "   reqNo:" + reqNo + "  DevConfig.appendData:" + DeviceType.appendData);
        // The amount, trade option and preferential_type 6 reach SwipeCardActivity through this
        // named session, not through intent extras.
        Session2 swipeSession = SessionManager.createSession("SwipeCardActivity", 3000L);
        swipeSession.setAttribute("amount", amout);
        swipeSession.setAttribute("tradeOption", tradeOption);
        swipeSession.setAttribute("preferential_type", 6);
        Intent intent = new Intent(asContext(), SwipeCardActivity.class);
        layer.startForResult(intent);
    }

    /**
     * Creates a scan-to-pay order for the membership price and opens the QR screen with what the
     * server returns. The loading dialog, left showing by checkUnionOpened, is dismissed here on
     * every outcome.
     */
    private void requestUnionQrCode() {
        Session2 session = layer.getSession();
        if (session == null) {
            loadingDialog.dismiss();
            layer.showToast("请重新登录...");
            return;
        }
        loadingDialog.show();
        HttpRequest request = new HttpRequest("/saleUnionOnline.action", true, false);
        request.setCancelable2(false);
        request.setShowLoading(false);
        // Position is sent as "longitude,latitude" from the cached fix, or as the helper's default
        // position when there is no fix.
        String position = location == null ? LocationHelper.getDefaultPosition() :
                String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
        request.addParam("ksnNo", session.getString("ksnNo"));
        request.addParam("position", position);
        request.addParam("currency", "CNY");
        request.addParam("amount", String.valueOf(price));
        request.addParam("payServiceCode", "unionPay");
        request.addParam("patType", "leaguerPay");
        request.addParam("isD0Trans", "false");
        request.addParam("acqMerchantNo", (String) null);
        request.addCommonParams(layer.activity.getApplicationContext());
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int i, ApiResponse data, Object... objects) {
                loadingDialog.dismiss();
                if (data.success) {
                    String url = data.data.getString("qrCode");
                    // The QR screen gets the amount, merchant name and order number from the
                    // response, not from local fields.
                    long amount = data.data.getLong("amount");
                    String merchantName = data.data.getString("merchantName");
                    String orderNo = data.data.getString("orderNo");
                    Intent intent = new Intent(VipOpenActivity.this, UnionCodeShowActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("merchantName", merchantName);
                    intent.putExtra("orderNo", orderNo);
                    intent.putExtra("amount", amount);
                    intent.putExtra("preferential_type", 6);
                    layer.startForResult(intent);
                } else {
                    layer.showToast(data.respMsg);
                }
            }

            @Override
            public void onFailure(int code, String errMsg, int type, Object... objects) {
                loadingDialog.dismiss();
                layer.showToast(errMsg);
            }
        });
    }

    private boolean pendingUnionCheck;//已选择扫码支付
    /**
     * Starts true, so the first scan-to-pay tap always asks the server. Once the server reports
     * the channel closed, later taps show the saved message without a request.
     */
    private boolean unionOpened = true;//用户是否已经开通ONLINE通道
    private String unionMessage;
    /**
     * On a successful query with the channel open, it passes straight to locateDevice and leaves
     * the loading dialog up. A closed channel, a failed answer or a network error dismisses the
     * dialog.
     */
    private void checkUnionOpened() {
        if (!unionOpened) {
            showOpenTip(unionMessage);
        } else {
            // Each new scan-to-pay attempt starts with a fresh retry budget.
            locateFailCount = 0;
            loadingDialog.show();
            String position = location == null ? LocationHelper.getDefaultPosition() :
                    String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
            new RequestBuilder().setUrl("/perfectUnionManage.action")
                    .addParam("position", position)
                    .useGet().build().execute(new HttpClient.ResponseCallback<ApiResponse>() {
                @Override
                public void onSuccess(int i, ApiResponse data, Object... objects) {
                    if (data.success) {
                        boolean isOpenUnionPay = data.data.getBoolean("isOpenUnionPay");
                        unionOpened = isOpenUnionPay;
                        unionMessage = data.respMsg;
                        if (!isOpenUnionPay) {
                            loadingDialog.dismiss();
                            showOpenTip(data.respMsg);
                        } else {
                            locateDevice();
                        }
                    } else {
                        loadingDialog.dismiss();
                        layer.showToast(data.respMsg);
                    }
                }

                @Override
                public void onFailure(int i, String error, int type, Object... objects) {
                    loadingDialog.dismiss();
                    layer.showToast(error);
                }
            });
        }
    }

    /** 定位重试次数 */
    private int locateFailCount;
    /**
     * Kept across attempts, so once a fix exists, later orders reuse it and skip locating.
     */
    private Location location;
    /**
     * Created when the activity is built, so posted tasks run on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Chooses how to get a position. A cached or last-known fix orders at once; missing
     * permissions asks for them first; otherwise it locates directly. Both locating paths give up
     * after three failures: failures 1 and 2 retry, and the third dismisses loading and shows an
     * error.
     */
    private void locateDevice() {
        if (location == null) {
            location = LocationHelper.getInstance().getLastLocation();
        }
        NorlemexLog.info(TAG, "获取的地理位置location：" + location);
        final int code;
        if (location != null) {
            code = 0;
        } else if (PermissionUtils.hasDeniedPermissions(this,
                PermissionUtils.LOCATION_PERMISSIONS)) {
            code = 1;
        } else {
            code = 2;
        }
        NorlemexLog.info(TAG, "地理位置获取: " + "code" + code);
        // The decision is posted rather than run inline, so when a location callback calls back in
        // here, the retry starts on a later turn of the main loop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (code) {
                    case 0:// 已有位置，直接下单
                        requestUnionQrCode();
                        break;
                    case 1:// 需先申请定位权限
                        // locateFailCount is raised by each fail or deny callback. At 3 it is
                        // reset, so the next tap gets a full budget.
                        if (locateFailCount < 3) {
                            LocationHelper.getInstance().startLocateWithPermission(VipOpenActivity.this,
                                    PermissionUtils.LOCATION_PERMISSIONS,
                                    locationListener);
                        } else {
                            locateFailCount = 0;
                            loadingDialog.dismiss();
                            layer.showToast("获取定位失败！请稍后重试");
                        }
                        break;
                    case 2:// 直接请求定位
                        if (locateFailCount < 3) {
                            LocationHelper.getInstance().startLocate(locationListener,
                                    LocationHelper.LOCATE_TYPE_DEFAULT);
                        } else {
                            locateFailCount = 0;
                            loadingDialog.dismiss();
                            layer.showToast("获取定位失败！请稍后重试");
                        }
                        break;
                }
            }
        });
    }

    /**
     * Every callback leads either to an order request or back into locateDevice, so the retry
     * count decides when the chain ends.
     */
    private LocationHelper.LocationCallback locationListener =
            new LocationHelper.LocationCallback() {
                @Override
                public void onLocationSuccess(Location location) {
                    NorlemexLog.info("tqp", "获取定位成功");
                    // Stored in the field so that requestUnionQrCode and later attempts use this
                    // fix.
                    VipOpenActivity.this.location = location;
                    requestUnionQrCode();
                }

                @Override
                public void onLocationFail(int i, String error) {
                    locateFailCount++;
                    locateDevice();
                    NorlemexLog.info("tqp", "onLocationFail " + locateFailCount);
                }

                @Override
                public void onPermissionDenied(String[] permissions, boolean newDeniedNever) {
                    // A denial counts as a failure and goes on the same way.
                    locateFailCount++;
                    locateDevice();
                }

                @Override
                public void onPermissionGranted() {
                    // Once permission is granted, a plain locate runs. Its result comes back to
                    // this same listener.
                    LocationHelper.getInstance().startLocate(locationListener,
                            LocationHelper.LOCATE_TYPE_DEFAULT);
                }
            };

    /**
     * Shows the server's message, or a default prompt to choose another method when the message is
     * empty.
     */
    private void showOpenTip(String msg) {
        AppUtils.showConfirmDialog(this, null,
                TextUtils.isEmpty(msg) ? "暂未开通，请选择其它支付方式" : msg,
                null, null);
    }

}
