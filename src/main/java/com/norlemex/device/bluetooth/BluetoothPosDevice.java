/*
 * Adapts a Bluetooth card reader, driven through a PosService instance, to the PbocService payment
 * interface. init() must run first, because it creates the PosService that the device operations
 * call, and close() discards it again. Each operation that takes a ResultCallback starts its own
 * thread, optionally calls the SDK, fills a new CallResult with a numeric code, message and
 * optional data, and invokes the callback from that worker thread. startWaitingCard obtains card
 * data and PIN from one SDK transaction, while the per-card read and PIN methods make no SDK call
 * and only return the given CardInfo2 with status codes. Two volatile flags, set by finish() and
 * release(), let AID and RID writes stop between items.
 */
package com.norlemex.device.bluetooth;

import android.content.Context;
import android.text.TextUtils;

import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device.PbocService;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.b.listener.TymPosListenerAdapter;
import com.norlemex.config.DeviceType;
import com.cylalix.tymposapi.PosListener;
import com.cylalix.tymposapi.PosService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class BluetoothPosDevice implements PbocService {

    private Context context;

    private String tag;
    /**
     * Created by init() and set to null by close(). The device operations dereference it without a
     * null check, so after close() they need init() to run again.
     */
    private PosService sdk;

    /**
     * Stored by setDeviceListener and cleared by close(). Every operation below reports through
     * its own ResultCallback parameter instead.
     */
    private ListenerCallback callback;

    /**
     * Volatile because finish() and release() set these on the caller's thread while the write
     * loops read them on worker threads.
     */
    private volatile boolean aidCancelled;
    private volatile boolean ridCancelled;

    /**
     * Installed on the SDK at the start of each startWaitingCard call, before the transaction
     * thread starts.
     */
    private PosListener listener = new TymPosListenerAdapter() {
    };

    /**
     * Must precede every other device call. Unlike the later SDK calls, connectDevice here runs on
     * the caller's thread.
     */
    public void init(Context context) {
        this.context = context;
        sdk = new PosService(context);
        sdk.connectDevice("BlueToothDevice");
        tag = getClass().getSimpleName();
    }

    @Override
    public void cancel() {
    }

    @Override
    public void reset() {

    }

    /**
     * The SDK is copied to a local before the thread starts, so a close() that nulls the field
     * afterwards does not change which instance gets released. The sdk field itself stays set.
     */
    @Override
    public void pause() {
        LogUtil.logInfo("interruptTrade: 取消交易");
        final PosService pausedSdk = sdk;
        new Thread() {

            @Override
            public void run() {
                pausedSdk.release();
            }
        }.start();
    }

    @Override
    public void finish() {
        // This only marks an AID write in progress as interrupted. The loop in writeAid checks
        // the flag before each item.
        aidCancelled = true;
    }

    @Override
    public void release() {
        // This only marks a RID write in progress as interrupted. The loop in writeRid checks the
        // flag before each item.
        ridCancelled = true;
    }

    @Override
    public void setDeviceListener(ListenerCallback callback) {
        this.callback = callback;
    }


    /**
     * A constant, so getSession always returns whatever DeviceType.fromValue maps 9 to.
     */
    @Override
    public int getStatus() {
        return 9;
    }

    @Override
    public DeviceType getSession() {

        return DeviceType.fromValue(getStatus());
    }

    /**
     * The MAC is read on the caller's thread and openDevice runs on the worker. Code 1 reports an
     * opened device and code 0 a failed open.
     */
    @Override
    public void connectDevice(DevInfo key, final ResultCallback<Void> callback) {
        LogUtil.logInfo("connectDevice:  mac: " + key.getMacAddress());
        final String mac = key.getMacAddress();
        new Thread() {
            public void run() {
                boolean isOpen = sdk.openDevice(mac);
                CallResult result = new CallResult();

                if (isOpen) {
                    result.code = 1;
                    result.message = "设备连接成功...";
                } else {
                    result.code = 0;
                    result.message = "设备连接失败...";
                }
                callback.onResult(-1, result);
            }
        }.

                start();
    }

    /**
     * Derives a KSN from the device serial number. The callback's first argument is 0 here, not
     * the -1 most other operations pass.
     */
    @Override
    public void fetchDeviceInfo(final ResultCallback<FetchDevInfo2> callback) {
        LogUtil.logInfo("fetchDeviceInfo: 开始获取设备信息 ");

        new Thread() {
            public void run() {
                CallResult result = new CallResult();
                String deviceSN = sdk.getDeviceSn();
                LogUtil.logInfo("deviceSN:" + deviceSN + "   deviceCSN:" + sdk.getDeviceInfo());
                // A serial number that is empty, null or shorter than 12 characters gets code 4
                // with no data.
                if (TextUtils.isEmpty(deviceSN) || deviceSN.length() < 12) {
                    result.code = 4;
                    callback.onResult(0, result);
                    return;
                }
                FetchDevInfo2 fetchDevInfo = new FetchDevInfo2();
                // Keeps only the last 12 characters. For example, serial "ABCDEFGHIJKLMNOP" (16
                // chars) gives "EFGHIJKLMNOP" and KSN "8700EFGHIJKLMNOP".
                fetchDevInfo.setKsn("8700" + deviceSN.substring(deviceSN.length() - 12));
                result.code = 3;
                result.status = 0;
                result.message = "设备信息获取成功...";
                result.data = fetchDevInfo;
                callback.onResult(0, result);
            }
        }.start();
    }

    /**
     * Code 6 is reported whatever checkDevice returns.
     */
    @Override
    public void disconnDevice(final ResultCallback<Void> callback) {
        LogUtil.logInfo(tag + " disconnDevice");
        new Thread() {
            public void run() {
                sdk.checkDevice();
                CallResult result = new CallResult();
                result.code = 6;
                result.status = 0;
                result.message = "断开设备成功...";
                callback.onResult(0, result);
            }
        }.

                start();
    }

    /**
     * The same hex string is sent as all three keys. The returned array must hold at least three
     * flags, and all three must be true for code 17 (first argument -1). Otherwise code 15 is
     * reported with first argument 0.
     */
    @Override
    public void updateWorkKey(final byte[] key, final ResultCallback<Void> callback) {
        LogUtil.logInfo(tag + " updateWorkKey");
        new Thread() {
            public void run() {
                CallResult result = new CallResult();
                String strKey = ByteUtils2.toHex(key);
                boolean[] ret = sdk.checkStatus(strKey, strKey, strKey);
                boolean isSucc4Tdk = ret[0];
                boolean isSucc4Pik = ret[1];
                boolean isSucc4Mak = ret[2];
                LogUtil.logInfo(tag + " updateWorkKey  isSucc4Tdk " + isSucc4Tdk + "isSucc4Pik: "
                        + isSucc4Pik + "isSucc4Mak: " + isSucc4Mak);
                if (isSucc4Tdk && isSucc4Pik && isSucc4Mak) {
                    result.code = 17;
                    result.status = 0;
                    result.message = "载入工作密钥成功...";
                    callback.onResult(-1, result);
                } else {
                    result.code = 15;
                    callback.onResult(0, result);
                }
            }
        }.

                start();
    }

    /**
     * Sends each AID to sdk.isValid in order on a worker thread and stops at the first rejection
     * or at a finish() call.
     */
    @Override
    public void writeAid(final String[] aids, final ResultCallback<Void> callback) {
        LogUtil.logInfo(tag + " writeAid");
        // Cleared on the caller's thread before the worker starts, so a finish() left over from an
        // earlier write cannot cancel this one. A finish() after the last item has been checked
        // does not turn a success into a failure.
        aidCancelled = false;
        new Thread() {
            public void run() {
                // Starts false for null or empty input, so the loop does nothing and code 18 is
                // reported with the plain failure message.
                boolean isSucc = aids != null && aids.length > 0;
                int i = 0;
                // A null array is swapped for an empty one so the for-each loop does not throw.
                for (String aid : aids != null ? aids : new String[0]) {
                    if (aidCancelled) {
                        isSucc = false;
                        break;
                    }
                    isSucc = isSucc && sdk.isValid(aid);
                    // The log shows the 0-based index and then increments it, so after the loop i
                    // equals the number of items that passed isValid.
                    LogUtil.logInfo(tag + " writeAid() 已经写入第 " + i++ + " 条数据。 isSucc： " + isSucc);
                    if (!isSucc) {
                        break;
                    }
                }

                LogUtil.logError("updateAID completed. isSucc: " + isSucc);
                CallResult result = new CallResult();
                if (isSucc) {
                    result.code = 16;
                    result.status = 0;
                    result.message = "写入Aid数据成功...";
                } else {
                    // Worked case: with five AIDs and finish() called while the third is being
                    // checked, items 0 and 1 pass, the check before item 2 sees the flag, and the
                    // message reports 2 written.
                    if (aidCancelled) {
                        result.message = "写入Aid数据被中断,已写入" + i + "条..";
                    } else {
                        result.message = "写入Aid数据失败...";
                    }
                    result.code = 18;
                }
                callback.onResult(-1, result);
            }
        }.

                start();
    }

    @Override
    public void writeRid(final String[] rids, final ResultCallback<Void> callback) {
        LogUtil.logInfo(tag + " writeRid");
        // Same rules as writeAid, using ridCancelled, which release() sets. Empty or null input
        // reports code 19, and writing stops at the first rejected RID.
        ridCancelled = false;
        new Thread() {
            public void run() {
                boolean isSucc = rids != null && rids.length > 0;
                int i = 0;
                for (String rid : rids != null ? rids : new String[0]) {
                    if (ridCancelled) {
                        isSucc = false;
                        break;
                    }
                    isSucc = isSucc && sdk.authenticate(rid);
                    LogUtil.logInfo(tag + " writeRid() 已经写入第 " + i++ + " 条数据。 isSucc： " + isSucc);
                    if (!isSucc) {
                        break;
                    }
                }

                LogUtil.logError("updateRID completed. isSucc: " + isSucc);
                CallResult result = new CallResult();
                if (isSucc) {
                    result.code = 17;
                    result.status = 0;
                    result.message = "写入Rid数据成功...";
                } else {
                    if (ridCancelled) {
                        result.message = "写入Rid数据被中断,已写入" + i + "条..";
                    } else {
                        result.message = "写入Rid数据失败...";
                    }
                    result.code = 19;
                }
                callback.onResult(-1, result);
            }
        }.

                start();
    }

    /**
     * Runs one SDK transaction that waits for a card and returns card data and PIN together. The
     * result carries code 3 on success or code 2 otherwise.
     */
    @Override
    public void startWaitingCard(final long timeout, final String amount, final int type,
                            final ResultCallback<CardInfo2> callback) {
        sdk.setListener(listener);
        LogUtil.logInfo(tag + " startWaitingCard timeout=" + timeout + " amount=" + amount);
        new Thread() {
            public void run() {
                CallResult result = new CallResult();
                // Milliseconds become whole seconds by truncation, then a single byte. For
                // example, 60000 gives 60 and 1500 gives 1.
                int timeOut = (int) (timeout / 1000);
                byte byteTimeout = (byte) (timeOut);
                byte tradeType;
                byte byteTransType;

                Date date = new Date();
                // Builds a 12-digit local timestamp with two-digit year, month, day, hour, minute
                // and second.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyMMddHHmmss", Locale.US);
                String curentTime = sdf.format(date);

                // A zero amount selects its own trade type and read mode
                if (Long.parseLong(amount) == 0) {
                    tradeType = 0x31;
                } else {
                    tradeType = 0x00;
                }

                // amount must be a decimal integer string. Long.parseLong throws
                // NumberFormatException otherwise, which ends the worker thread before any
                // callback.
                if (Long.parseLong(amount) == 0) {
                    byteTransType = 0x03;
                } else {
                    byteTransType = 0x07;
                }

                // The requested card type narrows the read mode for non-zero amounts
                if (byteTransType == 0x07) {
                    // Worked case: amount "100" with type 2 gives tradeType 0x00 and byteTransType
                    // 0x04. A type other than 1 to 3 keeps 0x07.
                    if (type == 1) {
                        byteTransType = 0x03;
                    } else if (type == 2) {
                        byteTransType = 0x04;
                    } else if (type == 3) {
                        byteTransType = 0x07;
                    }
                }

                LogUtil.logInfo("amount： " + amount);
                LogUtil.logInfo("tradeTime： " + curentTime);
                LogUtil.logInfo("tradeType： " + tradeType);
                LogUtil.logInfo("byteTimeout： " + byteTimeout);
                LogUtil.logInfo("otherParams： " + byteTransType);


                HashMap<String, String> resultMap;
                resultMap = sdk.executeTransaction(amount, curentTime,
                        tradeType, byteTimeout, byteTransType);

                // Success requires a non-null map whose errorCode entry is exactly "9000".
                // Anything else, including a missing map, reports code 2.
                if (resultMap != null && "9000".equals(resultMap.get("errorCode"))) {


                    // Logs only the key names, keeping card values out of the log.
                    Iterator iter = resultMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String key = (String) entry.getKey();
                        LogUtil.logInfo(key);
                    }
                    result.code = 3;
                    result.message = "等待刷卡成功...";

                    String cardType = resultMap.get("cardType");
                    String icData = resultMap.get("icData");
                    String cardNumber = resultMap.get("cardNumber");
                    String cardSeqNum = resultMap.get("cardSeqNum");
                    String encTrack2Ex = resultMap.get("encTrack2Ex");
                    String encTrack3Ex = resultMap.get("encTrack3Ex");
                    String pin = resultMap.get("pin");

                    // Card number, encrypted tracks and IC data are logged only masked or as
                    // lengths, and the PIN is not logged.
                    LogUtil.logInfo("======== reading required info ========");
                    LogUtil.logInfo("cardType: " + cardType);
                    LogUtil.logInfo("icData length: " + lengthOf(icData));
                    LogUtil.logInfo("cardNumber: " + maskCardNo(cardNumber));
                    LogUtil.logInfo("cardSeqNum: " + cardSeqNum);
                    LogUtil.logInfo("encTrack2Ex length: " + lengthOf(encTrack2Ex));
                    LogUtil.logInfo("encTrack3Ex length: " + lengthOf(encTrack3Ex));

                    CardInfo2 cardInfo = new CardInfo2();
                    // Maps the reader's card type to status and card type: "01" gives 0 with IC
                    // data, "00" gives 1 with an empty track 1 and track 3, and "02" gives -2 with
                    // IC data.
                    if ("01".equals(cardType)) {
                        result.status = 0;
                        cardInfo.setCardType(0);
                        cardInfo.setIcData(icData);
                        cardInfo.setCardSerial(cardSeqNum);
                    } else if ("00".equals(cardType)) {
                        result.status = 1;
                        cardInfo.setCardType(1);
                        cardInfo.setTrack1("");
                        cardInfo.setTrack3(encTrack3Ex);
                    } else if ("02".equals(cardType)) {
                        result.status = -2;
                        cardInfo.setCardType(-2);
                        cardInfo.setIcData(icData);
                        cardInfo.setCardSerial(cardSeqNum);
                    }
                    // Set for every card type. For a cardType outside the three handled values,
                    // status and card type are left unset.
                    cardInfo.setCardNo(cardNumber);
                    cardInfo.setTrack2(encTrack2Ex);
                    // The only place in this class where a PIN is put into CardInfo2. The inputPin
                    // methods below only hand the card info back.
                    cardInfo.setPass(pin);
                    result.data = cardInfo;
                    callback.onResult(-1, result);
                } else {
                    result.code = 2;
                    result.message = "获取不到卡数据。。。";
                    callback.onResult(-1, result);
                }
            }
        }.

                start();
    }

    /**
     * Makes no SDK call. It reports code 6 and then code 14 carrying cardInfo.
     */
    @Override
    public void readerCardIcData(final CardInfo2 cardInfo, byte id, final String amount,
                              final ResultCallback<CardInfo2> callback) {
        new Thread() {
            public void run() {
                CallResult result = new CallResult();
                result.code = 6;
                result.message = "读取IC卡数据完成...";
                callback.onResult(-1, result);
                // The object passed in the first callback is changed here, so a receiver that
                // keeps that reference will see code 14 and the data afterwards.
                result.code = 14;
                result.message = "等待发起输入密码...";
                result.data = cardInfo;
                callback.onResult(-1, result);
            }
        }.

                start();
    }

    /**
     * Makes no SDK call and returns the given card info with code 13.
     */
    @Override
    public void readerCardDataCipher(final CardInfo2 cardInfo, long id, final String amount,
                               final ResultCallback<CardInfo2> callback) {

        new Thread() {
            public void run() {
                CallResult result = new CallResult();
                result.code = 13;

                result.message = "读取磁条卡数据完成...";
                result.data = cardInfo;
                callback.onResult(-1, result);
            }
        }.

                start();
    }

    /**
     * Makes no SDK call. It reports code 20 and then code 21 carrying cardInfo.
     */
    @Override
    public void readerCardNFCData(final CardInfo2 cardInfo, byte id, final String amount,
                               final ResultCallback<CardInfo2> callback) {

        new Thread() {
            public void run() {
                CallResult result = new CallResult();
                // As in readerCardIcData, the same result object is reused for both callbacks.
                result.code = 20;
                result.message = "读取nfc卡数据完成...";
                callback.onResult(-1, result);
                LogUtil.logInfo(" 读取NFC卡数据完成");
                result.code = 21;
                result.message = "等待发起输入密码...";
                result.data = cardInfo;
                callback.onResult(-1, result);
            }
        }.

                start();
    }

    /**
     * Makes no device PIN prompt. The given card info comes back with code 12.
     */
    @Override
    public void inputPin(final CardInfo2 cardInfo, long id, final String amount,
                              final ResultCallback<CardInfo2> callback) {

        new Thread() {
            public void run() {
                CallResult result = new CallResult();
                result.code = 12;
                result.message = "磁条卡获取密码成功...";
                result.data = cardInfo;
                callback.onResult(-1, result);
            }
        }.

                start();
    }

    /**
     * Makes no device PIN prompt. The given card info comes back with code 8.
     */
    @Override
    public void inputPin4IC(final CardInfo2 cardInfo, String id, long timeout,
                                 final ResultCallback<CardInfo2> callback) {

        new Thread() {
            public void run() {
                CallResult result = new CallResult();
                result.code = 8;
                result.message = "IC卡获取密码成功...";
                result.data = cardInfo;
                callback.onResult(-1, result);
            }
        }.

                start();
    }

    /**
     * Like inputPin4IC, it returns the given card info with code 8 and no SDK call.
     */
    @Override
    public void inputPinNFC(final CardInfo2 cardInfo, String id, long timeout,
                                final ResultCallback<CardInfo2> callback) {

        LogUtil.logInfo("inputPinNFC卡输入密码 amount:" + id);
        new Thread() {
            public void run() {
                LogUtil.logInfo("inputPinNFC 获取密码成功");

                CallResult result = new CallResult();
                result.code = 8;
                result.message = "获取密码成功...";
                result.data = cardInfo;
                callback.onResult(-1, result);
            }
        }.

                start();
    }

    /**
     * data must be hex. A non-null MAC string from the SDK gives code 8 with the MAC as data, and
     * null gives code 7 with no data.
     */
    @Override
    public void calculateMac(final String data, final ResultCallback<String> callback) {
        new Thread() {
            public void run() {
                String ret = sdk.calculateMac(0,
                        ByteUtils2.fromHex(data));
                CallResult result = new CallResult();
                if (ret != null) {
                    result.code = 8;
                    result.message = "获取mac结果成功...";
                    result.data = ret;
                } else {
                    result.code = 7;
                    result.message = "获取mac结果失败...";
                }

                callback.onResult(-1, result);
            }
        }.

                start();
    }

    @Override
    public void onLineICProcess(final NamedData data,
                             final ResultCallback<NotifyPbocData> callback) {

        new Thread() {
            public void run() {
                // The name part is passed as the first SDK argument and logged as the auth code.
                // The bytes go as hex in the second argument.
                String key = data.getName();
                String iv = ByteUtils2.toHex(data.getBytes());
                LogUtil.logInfo(tag + " onLineICProcess authCode:" + key + "   pbocDataStr length:" + lengthOf(iv));
                String ret = sdk.buildCardData(key,
                        iv);
                LogUtil.logInfo(tag + " onLineICProcess resp length： " + lengthOf(ret));
                CallResult result = new CallResult();
                NotifyPbocData cd = new NotifyPbocData();
                if (ret != null) {
                    cd.setType(5);
                    // The SDK reply is hex and is turned back into bytes, wrapped with type 5,
                    // under code 10. A null reply gives code 9 and no data.
                    cd.setResult(ByteUtils2.fromHex(ret));
                    result.code = 10;
                    result.message = "IC回调数据写入成功...";
                    result.data = cd;
                } else {
                    result.code = 9;
                    result.message = "IC回调数据写入失败...";
                }
                callback.onResult(-1, result);
            }
        }.

                start();
    }

    /**
     * Makes no SDK call and always reports code 18.
     */
    @Override
    public void display(final String amount, long timeout,
                          final ResultCallback<Void> callback) {

        new Thread() {
            public void run() {
                CallResult result = new CallResult();
                result.code = 18;
                result.message = tag + " display() 屏显成功（模拟）";
                callback.onResult(-1, result);
            }
        }.

                start();
    }

    /**
     * Code 20 when sdk.isReady() returns true and 21 otherwise.
     */
    @Override
    public void finalPBOC(final ResultCallback<Void> callback) {

        new Thread() {
            public void run() {
                boolean isFinalSucc = sdk.isReady();
                CallResult result = new CallResult();
                result.message = tag + " finalPBOC success： " + isFinalSucc;

                if (isFinalSucc) {
                    result.code = 20;
                } else {
                    result.code = 21;
                }
                callback.onResult(-1, result);
            }
        }.

                start();

    }

    /**
     * Counts null as 0 so the logging calls work on missing map entries.
     */
    private static int lengthOf(String value) {
        return value == null ? 0 : value.length();
    }

    /**
     * Keeps only the last four characters. "1234567890" becomes "****7890", a value of four
     * characters or fewer becomes "****", and null stays null.
     */
    private static String maskCardNo(String cardNo) {
        if (cardNo == null) {
            return null;
        }
        if (cardNo.length() <= 4) {
            return "****";
        }
        return "****" + cardNo.substring(cardNo.length() - 4);
    }

    /**
     * The SDK is closed on a background thread through a local copy, while the fields are reset on
     * the caller's thread at once. Any later operation then needs init() again.
     */
    @Override
    public void close() {

        final PosService closing = sdk;
        if (closing != null) {
            new Thread() {

                @Override
                public void run() {
                    closing.close();
                }
            }.start();
        }
        sdk = null;
        callback = null;
        aidCancelled = false;
        ridCancelled = false;
    }
}
