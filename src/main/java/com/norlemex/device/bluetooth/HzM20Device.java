/*
 * Adapts a card-reader SDK to the PbocService interface: init obtains the SDK instance and
 * installs a disconnect listener, and each operation then runs its SDK call on a new background
 * thread and reports one or more CallResult objects through the supplied ResultCallback. Failures
 * caught as SDKException are turned into a status and a message by mapErrorCode and describeError,
 * so every failing path reports the same way. A typical card flow is connectDevice, updateWorkKey,
 * startWaitingCard, a PIN call, calculateMac or onLineICProcess, and finalPBOC. The cancel flags
 * let finish and release stop an AID or RID write that is running on another thread.
 */
package com.norlemex.device.bluetooth;

import android.content.Context;

import com.ixvazo.mpossdk.MposSwipe;
import com.ixvazo.mpossdk.bluetooth.ConnectListener;
import com.ixvazo.mpossdk.bluetooth.ConnectLostListener;
import com.ixvazo.mpossdk.bluetooth.MposDevice;
import com.ixvazo.mpossdk.exception.SDKException;
import com.ixvazo.mpossdk.impl.MposSwipeKaLianImp;
import com.ixvazo.mpossdk.model.CalMacResponse;
import com.ixvazo.mpossdk.model.DeviceInfo;
import com.ixvazo.mpossdk.model.InputPinResponse;
import com.ixvazo.mpossdk.model.SwipeCardResponse;
import com.ixvazo.mpossdk.model.TwiceAuthorResponse;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

import com.norlemex.config.DeviceType;
import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device.PbocService;
import com.norlemex.b.listener.ResultCallback;

/**
 * HZ-M20 刷卡设备
 */
public class HzM20Device implements PbocService {

    /**
     * SDK handle set by init and cleared by close; every device call goes through it, so init must
     * run before any other method and again after close.
     */
    private MposSwipe swipe;
    private Context context;
    /**
     * Volatile because release sets it on the caller's thread while writeRidFrom reads it on the
     * writer thread before each entry.
     */
    private volatile boolean ridCancelled;
    /**
     * Set by finish and read by writeAidFrom before each entry; writeAid clears it, so a finish
     * call made before writeAid starts has no effect on that write.
     */
    private volatile boolean aidCancelled;
    /**
     * Receives onLoseConnect from the listener installed in init; null until setDeviceListener is
     * called, and then the disconnect is only logged.
     */
    private PbocService.ListenerCallback lostCallback;

    public void init(final Context context) {

        //获取设备实例
        this.context = context;
        // The instance comes from the SDK's static getInstance rather than a constructor; the
        // disconnect listener below is registered on it once per init call.
        swipe = MposSwipeKaLianImp.getInstance();

        //监听蓝牙断开
        swipe.setLostListener(new ConnectLostListener() {
            @Override
            public void onConnectLost() {
                // lostCallback is read at disconnect time, so a callback registered later through
                // setDeviceListener still receives the notice.
                LogUtil.logInfo("HZ-M20 onConnectLost");
                if (lostCallback != null) {
                    lostCallback.onLoseConnect();
                }
            }
        });
    }

    @Override
    public void cancel() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void pause() {
        // Runs the SDK reset off the caller's thread; failures are only printed, and no callback
        // is made either way.
        new Thread() {
            public void run() {
                try {
                    swipe.reset();
                } catch (SDKException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void finish() {
        // Only stops an AID write between entries: an updateAID call already in progress finishes
        // first.
        aidCancelled = true;
    }

    @Override
    public void release() {
        // Only stops a RID write between entries, in the same way as finish does for AID writes.
        ridCancelled = true;
    }

    @Override
    public void setDeviceListener(ListenerCallback callback) {
        lostCallback = callback;
    }

    @Override
    public int getStatus() {
        return 3;
    }

    @Override
    public DeviceType getSession() {
        return DeviceType.fromCode(3);
    }

    @Override
    public void connectDevice(DevInfo devInfo, final ResultCallback<Void> callback) {
        LogUtil.logInfo("HZ-M20 connectDevice");
        // The SDK device is built from the name and MAC address in devInfo and handed to
        // initM1Device before connecting, so the connect call uses that device.
        MposDevice mposDevice = new MposDevice();
        mposDevice.setName(devInfo.getName());
        mposDevice.setAddress(devInfo.getMacAddress());
        swipe.initM1Device(mposDevice);
        // Uses the Context saved by init; the listener runs when the SDK reports the connection
        // state, and the callback gets -1 as its first argument on success and 0 on failure.
        swipe.connectDevice(context,
                new ConnectListener() {
                    public void connectStatus(boolean connected) {
                        CallResult callResult = new CallResult();
                        if (connected) {
                            callResult.code = 1;
                            callResult.message = "设备连接成功...";
                            callback.onResult(-1, callResult);
                        } else {
                            callResult.code = 0;
                            callResult.message = "设备连接失败...";
                            callback.onResult(0, callResult);
                        }
                    }
                });
    }

    @Override
    public void fetchDeviceInfo(final ResultCallback<FetchDevInfo2> callback) {
        LogUtil.logInfo("HZ-M20 fetchDeviceInfo");
        new Thread() {
            public void run() {
                DeviceInfo deviceInfo = null;
                String errorCode = null;
                CallResult callResult = new CallResult();
                try {
                    // A thrown SDKException leaves deviceInfo null and records the error code,
                    // which selects the failure branch below.
                    deviceInfo = swipe.getDeviceInfo();
                } catch (SDKException e) {
                    errorCode = e.getErrCode();
                }

                if (deviceInfo != null) {
                    FetchDevInfo2 fetchDevInfo = new FetchDevInfo2();
                    LogUtil.logInfo("HZ-M20 ksn=" + "6500" + deviceInfo.getKSN());
                    // The reported KSN is the device KSN with the fixed prefix "6500" in front,
                    // the same value that is logged on the line above.
                    fetchDevInfo.setKsn("6500" + deviceInfo.getKSN());
                    fetchDevInfo.setName(deviceInfo.getDeviceBlueName());
                    callResult.code = 3;
                    callResult.status = 0;
                    callResult.message = "设备信息获取成功...";
                    callResult.data = fetchDevInfo;
                    callback.onResult(0, callResult);
                } else {
                    callResult.code = 4;
                    // If getDeviceInfo returned null without throwing, errorCode is still null, so
                    // status is 0 and describeError gives its unknown-error message.
                    callResult.status = mapErrorCode(errorCode);
                    callResult.message = describeError(errorCode);
                    callback.onResult(0, callResult);
                }
            }
        }.start();
    }

    @Override
    public void disconnDevice(final ResultCallback<Void> callback) {
        LogUtil.logInfo("HZ-M20 disconnDevice");
        new Thread() {
            public void run() {
                // The success result below is reported after stopDevice returns, with no check of
                // the device state.
                swipe.stopDevice();
                CallResult callResult = new CallResult();
                callResult.code = 6;
                callResult.status = 0;
                callResult.message = "断开设备成功...";
                callback.onResult(0, callResult);
            }
        }.start();
    }

    @Override
    public void updateWorkKey(final byte[] bytes, final ResultCallback<Void> callback) {
        LogUtil.logInfo("HZ-M20 updateWorkKey");
        new Thread() {
            public void run() {
                CallResult callResult = new CallResult();
                // bytes must hold at least 20 bytes: the first 16 are the key and the next 4 its
                // check code; a shorter array makes arraycopy throw on this thread and no callback
                // is made.
                byte[] key = new byte[16];
                byte[] checkCode = new byte[4];
                System.arraycopy(bytes, 0, key, 0, 16);
                System.arraycopy(bytes, 16, checkCode, 0, 4);

                boolean isPin = false;
                boolean isMac = false;
                boolean isTrack = false;
                String errorCode = null;
                try {
                    // The same key and check code are loaded as the PIN, TRACK and MAC keys in
                    // that order; if one load throws, the later loads are skipped and their flags
                    // stay false.
                    isPin = swipe.loadWorkKey(MposSwipe.WorkType.PIN, key, checkCode);
                    isTrack = swipe.loadWorkKey(MposSwipe.WorkType.TRACK, key, checkCode);
                    isMac = swipe.loadWorkKey(MposSwipe.WorkType.MAC, key, checkCode);
                } catch (SDKException e) {
                    errorCode = e.getErrCode();
                }
                // Success needs all three loads to return true; a load that returns false without
                // throwing leaves errorCode null, so the failure carries status 0 and the
                // unknown-error message.
                if (isPin && isMac && isTrack) {
                    callResult.code = 17;
                    callResult.status = 0;
                    callResult.message = "载入工作密钥成功...";
                    callback.onResult(-1, callResult);
                } else {
                    callResult.code = 15;
                    callResult.status = mapErrorCode(errorCode);
                    callResult.message = describeError(errorCode);
                    callback.onResult(0, callResult);
                }
            }
        }.start();
    }

    @Override
    public void writeAid(final String[] data, final ResultCallback<Void> callback) {
        LogUtil.logInfo("HZ-M20 writeAid");
        aidCancelled = false;
        new Thread() {
            public void run() {
                // Starts the recursive write at entry 0; every entry is written and reported on
                // this one background thread.
                writeAidFrom(0, data, callback);
            }
        }.start();
    }

    @Override
    public void writeRid(final String[] data, final ResultCallback<Void> callback) {
        LogUtil.logInfo("HZ-M20 writeRid");
        ridCancelled = false;
        new Thread() {
            public void run() {
                writeRidFrom(0, data, callback);
            }
        }.start();
    }

    @Override
    public void startWaitingCard(final long timeout, final String money,
                            int cardType, final ResultCallback<CardInfo2> cardData) {
        // timeout is in milliseconds and money is an amount string that is parsed as a long.
        LogUtil.logInfo("startWaitingCard timeout=" + timeout + " amount=" + money);
        new Thread() {
            public void run() {

                SwipeCardResponse response = null;
                String errorCode = null;
                CallResult callResult = new CallResult();
                CardInfo2 cardInfo = new CardInfo2();

                try {
                    String msg = padMessage("请刷卡或插卡");
                    // The amount line is added only for a positive amount; an unparsable money
                    // string skips swipeCard entirely and leaves response null, so the failure
                    // branch reports status 0.
                    if (Long.parseLong(money) > 0) {
                        msg = msg + "\n\n" + padMessage("金额:" + ByteUtils2.formatAmount(Long.parseLong(money)) + "元");
                    }
                    // The timeout is converted to whole seconds by integer division, so 60000 ms
                    // becomes 60 and anything under 1000 ms becomes 0.
                    response = swipe.swipeCard((int) (timeout / 1000), money, msg);
                } catch (NumberFormatException e) {
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (SDKException e) {
                    errorCode = e.getErrCode();
                    LogUtil.logInfo("errCode:" + errorCode);
                }
                if (response != null) {
                    callResult.code = 3;
                    callResult.message = "等待刷卡成功...";
                    LogUtil.logInfo("type:" + response.getCardType());
                    // IC cards report status 0 and carry the IC parameters and card sequence
                    // number; every other card type reports status 1 and carries track 3 with an
                    // empty track 1.
                    if (response.getCardType() == SwipeCardResponse.CardType.IC) {
                        callResult.status = 0;
                        cardInfo.setCardType(0);
                        cardInfo.setIcData(response.getIcParams());
                        cardInfo.setCardSerial(response.getCarSeq());
                    } else {
                        callResult.status = 1;
                        cardInfo.setCardType(1);
                        cardInfo.setCardType(1);
                        cardInfo.setTrack1("");
                        cardInfo.setTrack3(response.getThreeTrack());
                    }
                    // Card number and track 2 are set for both card types.
                    cardInfo.setCardNo(response.getPan());
                    cardInfo.setTrack2(response.getTwoTrack());
                    callResult.data = cardInfo;
                    cardData.onResult(-1, callResult);
                } else {
                    callResult.code = 2;
                    callResult.status = mapErrorCode(errorCode);
                    callResult.message = describeError(errorCode);
                    // The failure result is also sent with -1 as the first argument, the same as
                    // the success result.
                    cardData.onResult(-1, callResult);
                }
            }
        }.start();
    }

    @Override
    public void readerCardDataCipher(final CardInfo2 cardInfo, long timeout, String message,
                                final ResultCallback<CardInfo2> callback) {
        new Thread() {
            public void run() {
                // Makes no device call: the card data read by startWaitingCard is returned as it
                // is, with code 13.
                CallResult callResult = new CallResult();
                callResult.code = 13;
                callResult.message = "读取磁条卡数据完成...";
                callResult.data = cardInfo;
                callback.onResult(-1, callResult);
            }
        }.start();
    }

    @Override
    public void readerCardNFCData(CardInfo2 cardInfo, byte flag, String message,
                              ResultCallback<CardInfo2> callback) {

    }

    @Override
    public void readerCardIcData(final CardInfo2 cardInfo, byte flag, String message,
                               final ResultCallback<CardInfo2> callback) {
        new Thread() {
            public void run() {
                // Sends two results in a row, code 6 and then code 14 with the card data; both use
                // this one CallResult object, so a listener that keeps the first one will see it
                // change to the second.
                CallResult callResult = new CallResult();
                callResult.code = 6;
                callResult.message = "读取IC卡数据完成...";
                callback.onResult(-1, callResult);
                callResult.code = 14;
                callResult.message = "等待发起输入密码...";
                callResult.data = cardInfo;
                callback.onResult(-1, callResult);
            }
        }.start();
    }

    @Override
    public void inputPin(final CardInfo2 cardInfo, final long timeout, String message,
                                final ResultCallback<CardInfo2> callback) {
        new Thread() {
            public void run() {
                InputPinResponse response = null;
                String errorCode = null;
                CallResult callResult = new CallResult();
                try {
                    // The PIN is entered against the card number read earlier, so cardInfo must
                    // already hold it; the timeout is converted from milliseconds to whole
                    // seconds.
                    response = swipe.inputPinWithPan((int) (timeout / 1000), cardInfo.getCardNo(),
                            "消费\n请输入密码");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (SDKException e) {
                    errorCode = e.getErrCode();
                }
                if (response != null) {
                    callResult.code = 12;
                    callResult.message = "获取密码成功...";
                    String encryptedData = response.getEncryptedData();
                    //全零表示未输入密码
                    String pin = "0000000000000000".equals(encryptedData) ? "" : encryptedData;
                    // The resulting PIN block, or an empty string, is written back into the same
                    // cardInfo object, which is then returned as the result data.
                    cardInfo.setPass(pin);
                    callResult.data = cardInfo;
                    callback.onResult(-1, callResult);
                } else {
                    // PIN failures here report code 11, while inputPin4IC reports code 7 for the
                    // same case and also uses a different prompt and success code.
                    callResult.code = 11;
                    callResult.status = mapErrorCode(errorCode);
                    callResult.message = describeError(errorCode);
                    callback.onResult(-1, callResult);
                }
            }
        }.start();
    }

    @Override
    public void inputPin4IC(final CardInfo2 cardInfo, String message, final long timeout,
                         final ResultCallback<CardInfo2> callback) {
        new Thread() {
            public void run() {
                InputPinResponse response = null;
                String errorCode = null;
                CallResult callResult = new CallResult();
                try {
                    // Same call as in inputPin but with a shorter prompt; success here reports
                    // code 8.
                    response = swipe.inputPinWithPan((int) (timeout / 1000), cardInfo.getCardNo(), "输入密码");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (SDKException e) {
                    errorCode = e.getErrCode();
                }
                if (response != null) {
                    String encryptedData = response.getEncryptedData();
                    //全零表示未输入密码
                    String pin = "0000000000000000".equals(encryptedData) ? "" : encryptedData;
                    cardInfo.setPass(pin);
                    callResult.code = 8;
                    callResult.message = "获取密码成功...";
                    callResult.data = cardInfo;
                    callback.onResult(-1, callResult);
                } else {
                    callResult.code = 7;
                    callResult.status = mapErrorCode(errorCode);
                    callResult.message = describeError(errorCode);
                    callback.onResult(-1, callResult);
                }
            }
        }.start();
    }

    @Override
    public void inputPinNFC(CardInfo2 cardInfo, String message, long timeout,
                                   ResultCallback<CardInfo2> callback) {

    }

    @Override
    public void calculateMac(final String data, final ResultCallback<String> callback) {
        new Thread() {
            public void run() {
                CalMacResponse response = null;
                String errorCode = null;
                CallResult callResult = new CallResult();
                try {
                    // A thrown SDKException leaves response null and selects the failure branch.
                    response = swipe.calMac(data);
                } catch (SDKException e) {
                    errorCode = e.getErrCode();
                }
                if (response != null) {
                    callResult.code = 8;
                    callResult.message = "获取mac结果成功...";
                    // The MAC is upper-cased with Locale.US so the hex letters come out the same
                    // on any device locale.
                    callResult.data = response.getMAC().toUpperCase(Locale.US);
                    callback.onResult(-1, callResult);
                } else {
                    callResult.code = 7;
                    callResult.status = mapErrorCode(errorCode);
                    callResult.message = describeError(errorCode);
                    callback.onResult(-1, callResult);
                }
            }
        }.start();
    }

    @Override
    public void onLineICProcess(final NamedData namedData, final ResultCallback<NotifyPbocData> callback) {
        new Thread() {
            public void run() {
                TwiceAuthorResponse response = null;
                String errorCode = null;

                CallResult callResult = new CallResult();
                NotifyPbocData rawData = new NotifyPbocData();
                try {
                    // The name of namedData is passed as the TLV argument, and its bytes go
                    // hex-encoded as the second argument.
                    String tlv = namedData.getName();
                    response = swipe.twiceAuthorization(tlv, ByteUtils2.toHex(namedData.getBytes()));
                } catch (SDKException e) {
                    errorCode = e.getErrCode();
                }

                if (response != null) {
                    // The TLV returned by the device is turned back into bytes for the result.
                    rawData.setResult(ByteUtils2.fromHex(response.getTlv()));
                    LogUtil.logInfo(response.getStatus());
                    // The status string picks the result type: "01" gives 5, "02" gives 3, and any
                    // other value, including null, gives 4.
                    if ("01".equals(response.getStatus())) {
                        rawData.setType(5);
                    } else if ("02".equals(response.getStatus())) {
                        rawData.setType(3);
                    } else {
                        rawData.setType(4);
                    }

                    callResult.code = 10;
                    callResult.message = "IC回调数据写入成功...";
                    callResult.data = rawData;
                    callback.onResult(-1, callResult);
                } else {
                    callResult.code = 9;
                    callResult.status = mapErrorCode(errorCode);
                    callResult.message = describeError(errorCode);
                    callback.onResult(-1, callResult);
                }
            }
        }.start();
    }

    @Override
    public void display(final String amount, final long timeout, final ResultCallback<Void> callback) {
        new Thread() {
            public void run() {
                CallResult callResult = new CallResult();
                //根据GBK字节数计算居中显示的横坐标
                byte[] data = amount.getBytes(Charset.forName("GBK"));
                int x = (128 - data.length * 6) / 2;
                x = x < 0 ? 0 : x;
                try {
                    // The text is drawn at row 10 for timeout / 1000 seconds.
                    final boolean result = swipe.displayString((int) (timeout / 1000), x, 10, amount);
                    if (result) {
                        callResult.code = 18;

                    } else {
                        // A false return gives code 19 with no message, while an SDKException also
                        // fills in status and message.
                        callResult.code = 19;
                    }
                } catch (SDKException e) {
                    final String errorCode = e.getErrCode();
                    callResult.code = 19;
                    callResult.status = mapErrorCode(errorCode);
                    callResult.message = describeError(errorCode);
                }
                // The callback runs exactly once, whichever branch was taken.
                callback.onResult(-1, callResult);
            }
        }.start();
    }

    @Override
    public void finalPBOC(final ResultCallback<Void> callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Failures are only printed; the code 20 result below is sent whether or not
                    // endPBOC succeeds.
                    swipe.endPBOC();
                } catch (SDKException e) {
                    e.printStackTrace();
                }

                CallResult callResult = new CallResult();
                callResult.code = 20;
                callback.onResult(-1, callResult);
            }
        }.start();
    }

    @Override
    public void close() {
        // After this, swipe is null, so any device method called before init runs again throws a
        // NullPointerException on its worker thread.
        context = null;
        swipe = null;
        aidCancelled = false;
        ridCancelled = false;
    }

    /**
     * Writes the AID entries one at a time starting at index, recursing once per successful entry,
     * so the call depth grows with the number of entries.
     */
    private void writeAidFrom(int index, String[] data, final ResultCallback<Void> callback) {
        boolean result = false;
        LogUtil.logInfo("writeAid index:" + index);
        String errorCode = null;

        // The cancel flag is checked before each entry; if it is already set, or the list is
        // empty, no updateAID call is made.
        if (index < data.length && !aidCancelled) {
            try {
                // Each entry is written with the same first argument, 2; the first entry that
                // fails or throws stops the whole write.
                result = swipe.updateAID(2, data[index]);
            } catch (SDKException e) {
                errorCode = e.getErrCode();
            }
            if (result) {
                //写入成功,继续写入下一条数据
                writeAidFrom(index + 1, data, callback);
            } else {
                CallResult callResult = new CallResult();
                callResult.code = 18;
                callResult.status = mapErrorCode(errorCode);
                callResult.message = describeError(errorCode);
                callback.onResult(-1, callResult);
            }
        } else {
            // The final report is skipped when callback is null; an empty, uncancelled list
            // reports success with code 16 straight away.
            if (callback != null) {
                CallResult callResult = new CallResult();
                if (aidCancelled) {
                    callResult.code = 18;
                    // index is the number of entries written before the stop: with three entries
                    // and finish called after the second succeeds, the message reports 2.
                    callResult.message = "写入数据被中断,已写入" + index + "条...";
                    callback.onResult(-1, callResult);
                } else {
                    callResult.code = 16;
                    callResult.status = 0;
                    callResult.message = "写入Aid数据成功...";
                    callback.onResult(-1, callResult);
                }
            }
        }
    }

    /**
     * Same recursive scheme as writeAidFrom, but for RID entries, using the ridCancelled flag and
     * codes 19 and 17.
     */
    private void writeRidFrom(int index, String[] data, final ResultCallback<Void> callback) {
        boolean result = false;
        LogUtil.logInfo("writeRid index:" + index);
        String errorCode = null;

        if (index < data.length && !ridCancelled) {
            try {
                result = swipe.updateRID(2, data[index]);
            } catch (SDKException e) {
                errorCode = e.getErrCode();
            }
            if (result) {
                //写入成功,继续写入下一条数据
                writeRidFrom(index + 1, data, callback);
            } else {
                CallResult callResult = new CallResult();
                callResult.code = 19;
                callResult.status = mapErrorCode(errorCode);
                callResult.message = describeError(errorCode);
                callback.onResult(-1, callResult);
            }
        } else {
            // Unlike writeAidFrom, the final report is made without checking callback for null.
            CallResult callResult = new CallResult();
            if (ridCancelled) {
                callResult.code = 19;
                callResult.message = "写入数据被中断,已写入" + index + "条...";
                callback.onResult(-1, callResult);
            } else {
                callResult.code = 17;
                callResult.status = 0;
                callResult.message = "写入Rid数据成功...";
                callback.onResult(-1, callResult);
            }
        }
    }

    /**
     * Turns an SDK error code into the status reported in CallResult: 7 and 99 give 4, 9 and 10
     * give 2, and null or any other number gives 0; a code that is not a decimal integer makes
     * Integer.valueOf throw a NumberFormatException.
     */
    private int mapErrorCode(String errorCode) {
        int status = 0;
        if (errorCode != null) {
            switch (Integer.valueOf(errorCode)) {
                case 7:
                case 99:
                    status = 4;
                    break;
                case 9:
                case 10:
                    status = 2;
                    break;
            }
        }
        return status;
    }

    /**
     * Uses the same grouping as mapErrorCode, so 7 and 99 get the timeout message and 9 and 10 the
     * user-cancel message; any other code is shown after an error prefix, and null gives the
     * unknown-error message without logging.
     */
    private String describeError(String errorCode) {
        String msg;
        if (errorCode == null) {
            msg = "未知错误";
        } else {
            switch (Integer.valueOf(errorCode)) {
                case 7:
                case 99:
                    msg = "交易超时";
                    break;
                case 9:
                case 10:
                    msg = "用户取消";
                    break;
                default:
                    msg = "错误：" + errorCode;
                    break;
            }
            LogUtil.logInfo("HZ-M20 erroCode=" + errorCode + " msg=" + msg);
        }
        return msg;
    }

    /**
     * Centres a message by adding leading spaces: "请刷卡或插卡" is 12 GBK bytes, so x = (128 - 72) / 2
     * = 28 and 28 / 6 = 4 spaces are added in front.
     */
    private String padMessage(String message) {
        //根据汉字字符占两个字节,计算出前边需要空格的个数
        byte[] data = message.getBytes(Charset.forName("GBK"));
        int x = (128 - data.length * 6) / 2;
        x = x < 0 ? 0 : x;
        // Integer division turns the pixel offset into whole 6-pixel spaces, so the text can end
        // up a few pixels left of true centre.
        int c = x / 6;
        StringBuilder result = new StringBuilder(message);
        for (int i = 0; i < c; i++) {
            result.insert(0, ' ');
        }
        return result.toString();
    }
}
