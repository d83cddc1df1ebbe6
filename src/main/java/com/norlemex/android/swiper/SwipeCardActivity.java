/*
 * Runs the card-reading screen for a payment when the session supplies an amount, or for a balance
 * query when it does not. onCreate fills the views from the session, registers cardReaderListener
 * with appComponent and starts the trade. Reader callbacks then play an animation, ask for a PIN
 * through the keyboard dialog, or end the screen through finishTrade. Card results and PIN
 * requests that arrive while an animation plays wait in pendingActions until animationListener
 * reports completion. A read card goes on to the signature screen for a payment or to the balance
 * screen for a query.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norlemex.android.dialog.PassKeyBoardDialog;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.MposConfigLoader;
import com.norlemex.android.util.PasswordHandler;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.views.AmountTextView;
import com.norlemex.device.CardInfo2;
import com.norlemex.device2.DeviceStateListener;
import com.norlemex.device2.DeviceStateListenerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SwipeCardActivity extends UIBaseActivity {

    /**
     * Set in initAmount from whether the session supplied a non-empty amount. It picks the toasts,
     * the back-press confirmation, the dialog button and where a read card is sent.
     */
    public boolean isTradeMode;//true: 消费 ; false: 查询
    /**
     * Overwritten from the session in initAmount, where 1 is also the fallback. Option 1 is
     * cancelled by going to the background; option 2 starts the type-2 trade when the device
     * supports NFC.
     */
    public int tradeOption = 1;//刷卡操作标识

    private SwipeCardDelegate swipeAnimationView;
    private PassKeyBoardDialog passwordDialog;

    private TextView tradeAmountText, tradeAmountTitle;
    private View quickPayTipView, tipCardView;
    private AmountTextView tipText;

    /**
     * Set only in showPasswordDialog and read in onConfirm, so a PIN can be confirmed only for the
     * card whose dialog was shown.
     */
    private CardInfo2 pendingCard;
    /**
     * Whole cents as a string. It goes through Long.valueOf for display, so it must be numeric;
     * query mode replaces it with "0".
     */
    private String amount;

    private int deviceType;//当前已连接的刷卡器设备类型
    /**
     * Set in onStop for option 1 only and checked in onStart, which then ends the trade.
     */
    private boolean stoppedInBackground;//当前Activity 因为进入后台而终止


    //region 刷卡动画相关字段

    //刷卡动画状态，100 代表已完成
    private int animationState = -1;

    /**
     * Last type the reader reported, -1 until then. Types 1, 0 and -2 have an animation; any other
     * value means card results are not held back.
     */
    private int cardType = -1;

    /**
     * Work held back until the animation ends, run in the order it was added.
     */
    private List<Runnable> pendingActions = new ArrayList<>();

    /**
     * The state is set before the queue is drained, so callbacks that arrive from then on act at
     * once instead of queuing.
     */
    private SwipeCardDelegate.SwipeResultListener animationListener = new SwipeCardDelegate.SwipeResultListener() {
        @Override
        public void onSwipeResult(int swipeType) {
            NorlemexLog.error("SwipeCardActivity", "swipe animation completed . swipe type：" + swipeType);
            animationState = 100;//动画完成
            for (Runnable runnable : pendingActions) {
                runnable.run();
            }
        }
    };

    //endregion

    //region 刷卡设备监听

    private DeviceStateListener cardReaderListener = new DeviceStateListenerAdapter() {

        //收到刷卡操作
        @Override
        public void onWaitingCardSuccess(int cardType) {
            NorlemexLog.error("SwipeCardActivity", "onWaitingCardSuccess card type：" + cardType);
            SwipeCardActivity.this.cardType = cardType;
            // Other types are stored but play nothing here.
            if (cardType == 1 || cardType == 0 || cardType == -2) {
                showSwipeAnimation();
            }
        }

        //设备返回密文信息
        @Override
        public void onReadIcDataSuccess(CardInfo2 cardInfo) {
            NorlemexLog.error("SwipeCardActivity", "onReadCipherDataSuccess card info：" + cardInfo.toString());
            SwipeCardActivity.this.onCardRead(cardInfo);
        }

        //NFC 读卡成功
        @Override
        public void onReadNFCDataSuccess(CardInfo2 cardInfo) {
            NorlemexLog.error("SwipeCardActivity", "onReadNFCDataSuccess: card info：" + cardInfo.toString());
            SwipeCardActivity.this.onCardRead(cardInfo);
        }

        //IC卡 读卡成功
        @Override
        public void onReadCipherDataSuccess(CardInfo2 cardInfo) {
            NorlemexLog.error("SwipeCardActivity", "onReadIcDataSuccess: " + cardInfo.toString());
            SwipeCardActivity.this.onCardRead(cardInfo);
        }

        //IC卡读卡中
        @Override
        public void onReadingICCardForV1() {
            NorlemexLog.error("SwipeCardActivity", "onReadingICCardForV1");
            // This path forces type 0, so the insert animation plays and later card results and
            // PIN requests wait for it.
            cardType = 0;
            showSwipeAnimation();
            layer.showToast("正在读卡...");
        }

        @Override
        public void onAppLayerInputPin(CardInfo2 cardInfo, String errorCode) {
            NorlemexLog.error("SwipeCardActivity",
                    "request for input dialog ! \ncard info：" + cardInfo.toString());

            Runnable dialogAction = new Runnable() {
                @Override
                public void run() {
                    showPasswordDialog(cardInfo);
                }
            };

            // While the animation runs, the dialog is deferred only for type 1, 0 or -2. For any
            // other stored type the request is not shown at all.
            if (animationState == 100) {
                showPasswordDialog(cardInfo);
            } else if (SwipeCardActivity.this.cardType == 1
                    || SwipeCardActivity.this.cardType == 0
                    || SwipeCardActivity.this.cardType == -2) {
                pendingActions.add(dialogAction);
            }
        }

        //密码超时或 APP层输入密码超时
        @Override
        public void onAppLayerInputPinTimeout() {
            NorlemexLog.error("SwipeCardActivity", " onAppLayerInputPinTimeout");
            finishTrade();
            layer.showToast("输入密码超时...");
        }

        //输入密码取消,用户取消
        @Override
        public void userCancelSuccess() {
            NorlemexLog.error("SwipeCardActivity", "userCancelSuccess");
            finishTrade();
            if (SwipeCardActivity.this.isTradeMode) {
                layer.showToast("交易终止");
            } else {
                layer.showToast("查余取消");
            }
        }

        //刷卡失败
        @Override
        public void onWaitingCardFail(CardInfo2... cardInfos) {
            // The generic message stays when no card info is given or its type is neither -2 nor
            // -1.
            String message = getString(R.string.toast_on_waiting_card_fail);
            if (cardInfos != null && cardInfos.length > 0) {
                CardInfo2 cardInfo = cardInfos[0];
                if (cardInfo != null) {
                    switch (cardInfo.getCardType()) {
                        case -2: {
                            message = getString(R.string.toast_on_waiting_card_fail_nfc_ban);
                            break;
                        }
                        case -1: {
                            message = getString(R.string.toast_on_waiting_card_fail_down_grade);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            finishTrade();
            layer.showToast(message);
        }

        //设备断开连接
        @Override
        public void onLoseConnect() {
            NorlemexLog.error("SwipeCardActivity", "device lose connected");
            finishTrade();
            layer.showToast("设备丢失连接");
        }

        //交易失败
        @Override
        public void onTradeFail() {
            NorlemexLog.error("SwipeCardActivity", "on trade failed");

            finishTrade();
            if (SwipeCardActivity.this.isTradeMode) {
                layer.showToast(getString(R.string.swipe_card_trade_stop));
            } else {
                layer.showToast(getString(R.string.swipe_card_query_stop));
            }
        }

        //交易超时
        @Override
        public void onTradeTimeout() {
            NorlemexLog.error("SwipeCardActivity", "on trade timeout");

            finishTrade();
            if (SwipeCardActivity.this.isTradeMode) {
                layer.showToastRes(R.string.swipe_card_trade_time_out);
            } else {
                layer.showToastRes(R.string.swipe_card_query_time_out);
            }
        }
    };

    //endregion

    //region 键盘输入监听

    private PassKeyBoardDialog.PassKeyListener passwordDialogListener = new PassKeyBoardDialog.PassKeyListener() {
        @Override
        public void onConfirm(String pass) {
            // Only the value from PasswordHandler.transform is put on the card, and pendingCard
            // then goes back to the reader through setPassword.
            String encPass = PasswordHandler.transform(pass.toString());
            passwordDialog.dismiss();

            NorlemexLog.error("SwipeCardActivity", "dialog sure pass");
            pendingCard.setPass(encPass);

            appComponent.setPassword(pendingCard);
        }

        @Override
        public void onCancel() {
            // Cancel does not end the trade here. It asks first, and on confirmation leaves ending
            // the trade to appComponent.interrupt.
            showConfirmExitDialog("确定终止交易？");
        }
    };

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while the reader waits for a card or a PIN.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layer.setContentLayout(R.layout.activity_swipecard);

        Session2 session = layer.getSession();
        // With no login session nothing is set up and no trade starts.
        if (session == null) {
            layer.handleSessionTimeout();
            layer.showToast(getResources().getString(R.string.login_timeout));
        } else {

            // initViews must precede initAmount, which fills those views. The listener, the dialog
            // and the animation delegate are all in place before startTrade is called.
            initViews();
            initAmount();
            initListeners();
            initPasswordDialog();
            View contentView = getWindow().getDecorView().findViewById(R.id.swipe_card_lay);
            swipeAnimationView = new SwipeCardDelegate(layer);
            swipeAnimationView.onViewCreated(contentView);
            swipeAnimationView.onCreate(savedInstanceState);
            swipeAnimationView.setListener(animationListener);

            // NFC support is looked up from config for the device type saved in the login session.
            deviceType = session.getInt("deviceType", 0);
            boolean isSupportQuick = MposConfigLoader.findByDeviceType(this, deviceType).isSupportNFC();

            // Example: option 2 on a device without NFC falls through to the same
            // startTrade(30000, amount) call as option 1 and any other option.
            if (tradeOption == 1) {
                appComponent.startTrade(30000, amount);
            } else if (tradeOption == 2 && isSupportQuick) {
                appComponent.startTradeWithType(50000, amount, 2);
            } else {
                appComponent.startTrade(30000, amount);
            }
        }
    }

    private void initViews() {

        tradeAmountText = (TextView) findViewById(R.id.tv_trade_amount);
        tradeAmountTitle = (TextView) findViewById(R.id.tv_trade_amount_title);
        tipText = (AmountTextView) findViewById(R.id.swipe_card_tv_tip);
        tipCardView = findViewById(R.id.swipe_tip_card);
        quickPayTipView = findViewById(R.id.swipe_tip_quick_pay);
    }

    private void initAmount() {
        // A separate session keyed by this class name carries the inputs. If it is absent, amount
        // stays null and the screen runs as a query with option 1.
        Session2 session = SessionManager.getSession("SwipeCardActivity");
        if (session != null) {
            amount = session.getString("amount");
            tradeOption = session.getInt("tradeOption", 1);
        }

        // Example: an empty or null amount gives query mode and amount becomes "0", so the later
        // Long.valueOf in showPasswordDialog still parses.
        isTradeMode = !TextUtils.isEmpty(amount);

        if (!isTradeMode) {
            layer.setTitle(getString(R.string.swipe_card_query_title));
            tradeAmountTitle.setText(R.string.swipe_card_please_swipe_title);
            tradeAmountText.setVisibility(View.INVISIBLE);
            amount = "0";
        } else {
            layer.setTitle(getString(R.string.swipe_card_please_swipe_title));
            tradeAmountText.setVisibility(View.VISIBLE);
            // The amount is in cents; formatCentsWithCommas renders it before the 元 suffix.
            tradeAmountText.setText(AppUtils.formatCentsWithCommas(Long.valueOf(amount)) + "元");

            if (tradeOption == 2) {
                // Posted to the view's message queue, so the tip text is set after onCreate
                // returns.
                tipText.post(new Runnable() {
                    @Override
                    public void run() {
                        tipText.setText(R.string.swipe_card_support_quick_tip);
                    }
                });
                // Option 2 shows the quick-pay tip in place of the card tip; other options do the
                // reverse.
                quickPayTipView.setVisibility(View.VISIBLE);
                tipCardView.setVisibility(View.GONE);
            } else {
                quickPayTipView.setVisibility(View.GONE);
                tipCardView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initListeners() {
        // The title back button takes the same path as the hardware back key.
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Unregistered again in finishTrade, startSignature and onDestroy.
        appComponent.registerListener(cardReaderListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        NorlemexLog.error("SwipeCardActivity", "onStart amount:" + amount + " tradeOption：" + tradeOption);

        // Example: in an option-1 payment the user leaves the app, so onStop sets the flag. On
        // return, onStart ends the trade with 交易终止. Option 2 survives going to the background.
        if (tradeOption == 1 && stoppedInBackground) {
            NorlemexLog.error("SwipeCardActivity", "cancel trade because of turn to background");
            finishTrade();
            layer.showToast("交易终止");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        NorlemexLog.error("SwipeCardActivity", "onStop: tradeOption：" + tradeOption);

        if (tradeOption == 1) {
            stoppedInBackground = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        NorlemexLog.error("SwipeCardActivity", "onDestroy");

        // Repeats the unregistering for exits that went through neither finishTrade nor
        // startSignature.
        if (cardReaderListener != null) {
            appComponent.unregisterListener(cardReaderListener);
        }
        if (swipeAnimationView != null) {
            swipeAnimationView.onInit();
        }
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // A payment asks before ending; a query ends at once.
        if (isTradeMode) {
            new AlertDialog.Builder(this)
                    .setMessage("终止交易?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishTrade();
                        }
                    })
                    .show();
        } else {
            finishTrade();
        }
    }

    //region private methods

    private void showSwipeAnimation() {
        // Types 1 and -2 share the swipe-over animation and 0 plays the insert one; any other type
        // plays nothing.
        if (cardType == 1) {
            swipeAnimationView.playSwipeOverAnimation();
        } else if (cardType == 0) {
            swipeAnimationView.playPlugAnimation();
        } else if (cardType == -2) {
            swipeAnimationView.playSwipeOverAnimation();
        }
    }

    /**
     * Reader failures, timeouts, user-cancel callbacks, back presses and the background cancel all
     * end here. The reader is interrupted, callbacks stop, the PIN dialog closes and the caller
     * gets RESULT_CANCELED.
     */
    private void finishTrade() {
        NorlemexLog.error("SwipeCardActivity", "finishTrade and close current activity");

        appComponent.interrupt();
        appComponent.unregisterListener(cardReaderListener);
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
        setResult(RESULT_CANCELED);
        finish();
        layer.playExitTransition();
    }

    //显示键盘输入对话框
    private void showPasswordDialog(CardInfo2 cardInfo) {

        // isDestroyed exists only from API 17, hence the SDK check. A destroyed or finishing
        // screen reports inputPasswordFail to the reader instead of showing a dialog.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) && isDestroyed()) {
            NorlemexLog.error("SwipeCardActivity",
                    "password dialog should be show,but user close current activity 0 !");
            appComponent.inputPasswordFail();
        } else if (isFinishing()) {
            NorlemexLog.error("SwipeCardActivity",
                    "password dialog should be show,but user close current activity 1 !");
            appComponent.inputPasswordFail();
        } else {
            layer.lockInput(1000L);
            passwordDialog.show();
            NorlemexLog.error("SwipeCardActivity", "PassKeyBoardDialog showing , waiting input password now !");

            if (!isTradeMode) {// 如果是查询, 修改键盘中的确认键
                passwordDialog.showConfirmButton("查余额");
            }
            // Shows the masked card number and the amount; in query mode that amount is "0".
            passwordDialog.setCardNo(cardInfo.getCardMaskNo());
            passwordDialog.setAmount(AppUtils.formatCentsWithCommas(Long.valueOf(amount)) + "元");
            pendingCard = cardInfo;
        }
    }

    //刷卡成功
    private void onCardRead(final CardInfo2 cardInfo) {
        // A card result waits for the animation just as the password dialog does, but only when an
        // animation was started for the stored card type.
        if (animationState == 100 || !(cardType == 1 || cardType == 0 || cardType == -2)) {
            // Example: with cardType -1 the card goes straight to startSignature; with cardType 0
            // before the animation ends it is queued and runs when animationListener fires.
            NorlemexLog.error("SwipeCardActivity", "readCardSuccess: startSignature");
            startSignature(cardInfo);
        } else {
            NorlemexLog.error("SwipeCardActivity", "readCardSuccess: startSignature while animation finished");
            pendingActions.add(new Runnable() {
                @Override
                public void run() {
                    startSignature(cardInfo);
                }
            });
        }
    }

    //跳到交易处理页面
    private void startSignature(CardInfo2 cardInfo) {
        NorlemexLog.info("SwipeCardActivity", "startSignature   " + cardInfo.toString());

        // Unregistering first means later reader events no longer reach this screen once it hands
        // off.
        if (cardReaderListener != null) {
            appComponent.unregisterListener(cardReaderListener);
        }
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }

        // A payment finishes this screen after starting the signature screen; a query leaves it
        // open beneath the balance screen.
        if (isTradeMode) {
            Intent intent = new Intent(asContext(), TradeSignatureActivity.class);
            intent.putExtra("isTrade", true);
            intent.putExtra("amount", amount);
            intent.putExtra("track", cardInfo);
            // The signature screen answers this screen's caller (sign_bitmap), which goes on to
            // the trade.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            layer.startActivity(intent);
            finish();

        } else { //查余业务
            // The card reaches the balance screen through a session named for it, created with
            // 3000L, rather than through an intent extra.
            SessionManager.createSession("BalanceShowActivity", 3000L)
                    .setAttribute("track", cardInfo);
            Intent intent = new Intent(asContext(), BalanceShowActivity.class);
            layer.startActivity(intent);
        }
    }

    //下级页面要求退出时关闭当前页面
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 111 with result 104 closes this screen; other results are ignored here.
        if (requestCode == 111 && resultCode == 104) {
            finish();
        }
    }

    //endregion

    //region AlertDialogs

    private void initPasswordDialog() {
        // One dialog is built per onCreate and reused for every PIN request; its listener is
        // attached before any show.
        passwordDialog = new PassKeyBoardDialog(this);
        passwordDialog.setListener(passwordDialogListener);
    }

    //显示确认退出交易的dialog
    private void showConfirmExitDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        appComponent.interrupt();
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    //endregion
}
