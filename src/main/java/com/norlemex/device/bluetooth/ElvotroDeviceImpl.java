/*
 * Drives a Bluetooth card reader through a BLECommandController and presents it as a PbocService.
 * init() obtains the controller and must run before any method that uses it; close() releases it
 * and sets it to null. Methods that take a callback start a new thread, run one blocking
 * controller command there, turn the CommandReturn into a CallResult with an operation-specific
 * code, and call back on that thread. display() and finalPBOC() are the exceptions and answer at
 * once on the caller's thread. State shared across threads is the controller, the connection-loss
 * listener and two volatile flags that let finish() and release() stop AID and RID writes between
 * entries.
 */
package com.norlemex.device.bluetooth;

import android.content.Context;
import android.text.TextUtils;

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
import com.soldania.android.ftf.Util;
import com.soldania.protol.android.BLECommandController;
import com.soldania.protol.android.CommandReturn;
import com.soldania.protol.android.CommunicationListener;
import com.soldania.protol.android.TransactionDateTime;
import com.soldania.protol.android.TransactionInfo;
import com.soldania.protol.android.TransationCurrencyCode;
import com.soldania.protol.android.TransationTime;
import com.soldania.protol.android.TransationType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 蓝牙设备实现
 */
public class ElvotroDeviceImpl implements PbocService {

    /**
     * Non-null only between init() and close(). Every device command reads this field when its
     * thread runs, so those commands need init() to have been called first.
     */
    private BLECommandController controller;
    /**
     * Raised by finish() and cleared at the start of writeAid(); the writer thread reads it
     * between entries, so it is volatile to make the write from the caller's thread visible there.
     */
    private volatile boolean aidCancelled;
    /**
     * Same as aidCancelled, but raised by release() and cleared by writeRid().
     */
    private volatile boolean ridCancelled;
    /**
     * Read only inside the onError handler, which checks it for null. It may be set before or
     * after init(), because the handler reads the field at the moment the callback fires.
     */
    private ListenerCallback listener;

    /**
     * The CommunicationListener passed here only logs the reader's prompts and timeouts. onError
     * is the one callback that does more than log.
     */
    public void init(Context context) {
        controller = BLECommandController.GetInstance(context, new CommunicationListener() {
            @Override
            public void onWaitingcard() {
                LogUtil.logInfo("onWaitingcard");
            }

            @Override
            public void onWaitingPin() {
                LogUtil.logInfo("onWaitingPin");
            }

            @Override
            public void onWaitingOper() {
                LogUtil.logInfo("onWaitingOper");
            }

            @Override
            public void onTimeout() {
                LogUtil.logInfo("onTimeout");
            }

            @Override
            public void onShowMessage(String s) {
                LogUtil.logInfo("onShowMessage:" + s);
            }

            @Override
            public void onICWaitingOper() {
                LogUtil.logInfo("onICWaitingOper");
            }

            @Override
            public void onError(int error_Code, String s) {
                LogUtil.logInfo("Ai15_9DeviceImpl onError code:" + error_Code);
                LogUtil.logInfo(s);
                // Error code -2 is the only one passed on, as onLoseConnect(). After close() sets
                // the listener to null, nothing is reported.
                if (-2 == error_Code && listener != null) {
                    listener.onLoseConnect();
                }
            }
        });
    }

    /**
     * reset() and cancel() both just send comm_reset, so they have the same effect on the reader.
     */
    @Override
    public void reset() {
        controller.comm_reset();
    }

    @Override
    public void cancel() {
        controller.comm_reset();
    }

    /**
     * The reset is sent on the caller's thread. Get_CommExit then blocks on a background thread;
     * its result is only logged and no callback is made.
     */
    @Override
    public void pause() {
        controller.comm_reset();
        new Thread() {
            @Override
            public void run() {
                CommandReturn ret = controller.Get_CommExit();
                LogUtil.logInfo("Get_CommExit Result:" + ret.Return_Result);
            }
        }.start();
    }

    /**
     * Only sets the flag. A writeAid loop notices it before its next entry, so an entry already
     * being sent still finishes.
     */
    @Override
    public void finish() {
        aidCancelled = true;
    }

    /**
     * Plays the same role for writeRid() that finish() plays for writeAid().
     */
    @Override
    public void release() {
        ridCancelled = true;
    }

    @Override
    public void setDeviceListener(ListenerCallback listener) {
        this.listener = listener;
    }

    /**
     * A constant, whatever the actual connection state is.
     */
    @Override
    public int getStatus() {
        return 2;
    }

    /**
     * openDevice returning 0 gives code 1. Any other return value, or an exception, gives code 0.
     * The callback is called once on every path, always with -1 as its first argument.
     */
    @Override
    public void connectDevice(final DevInfo devInfo, final ResultCallback<Void> callback) {
        new Thread() {
            public void run() {
                CallResult<Void> rst = new CallResult<Void>();
                try {
                    int ret = controller.openDevice(devInfo.getMacAddress());
                    if (ret == 0) {
                        rst.code = 1;
                        rst.message = "设备连接成功...";
                    } else {
                        rst.code = 0;
                        rst.message = "设备连接失败...";
                    }
                } catch (Exception e) {
                    LogUtil.logError("connectDevice error");
                    rst.code = 0;
                    rst.message = "设备连接失败...";
                }

                callback.onResult(-1, rst);
            }
        }.start();
    }

    /**
     * On success the PSAM number, as hex, becomes the KSN and btName becomes the name, with code 3
     * and status 0. A non-zero result or an empty KSN gives code 4. The callback's first argument
     * is 0 here, not the -1 that most other methods use.
     */
    @Override
    public void fetchDeviceInfo(final ResultCallback<FetchDevInfo2> callback) {
        LogUtil.logInfo("Ai15-9 fetchDeviceInfo");
        new Thread() {
            public void run() {

                CallResult<FetchDevInfo2> rst = new CallResult<FetchDevInfo2>();

                try {
                    CommandReturn res = controller.getTerminalTypeReNew();
                    if (res != null) {
                        LogUtil.logInfo("Result:" + res.Return_Result);
                    }
                    if (res != null && res.Return_Result == 0) {
                        FetchDevInfo2 devInfo = new FetchDevInfo2();
                        String ksn = ByteUtils2.toHex(res.Return_PSAMNo);

                        // The reply succeeded but reported no PSAM number. Return_Result is 0 in
                        // this branch, so the status is mapErrorCode(0) = 0 and the message is the
                        // empty string from getErrorMessage(0).
                        if (TextUtils.isEmpty(ksn)) {
                            rst.code = 4;
                            rst.status = mapErrorCode(res.Return_Result);
                            rst.message = getErrorMessage(res.Return_Result);
                            callback.onResult(0, rst);
                        } else {
                            // Upper-casing first lets lower-case hex match the prefixes. For
                            // example, "ac10123456" becomes "AC10123456" and then "7000123456".
                            // The length never changes, because exactly four characters are
                            // replaced.
                            ksn = ksn.toUpperCase(Locale.US);
                            // 这些前缀的 KSN 统一替换为 7000 开头
                            if (ksn.startsWith("4990") || ksn.startsWith("3132") || ksn.startsWith("AC10")) {
                                ksn = "7000" + ksn.substring(4, ksn.length());
                            }
                            LogUtil.logInfo("xyz  Ai15-9   ksn:" + ksn);
                            devInfo.setKsn(ksn);
                            // new String(byte[]) decodes with the platform's default charset.
                            devInfo.setName(new String(res.btName));
                            rst.code = 3;
                            rst.status = 0;
                            rst.message = "设备信息获取成功...";
                            rst.data = devInfo;
                            callback.onResult(0, rst);
                        }
                    } else {
                        rst.code = 4;
                        rst.status = mapErrorCode(res.Return_Result);
                        rst.message = getErrorMessage(res.Return_Result);
                        callback.onResult(0, rst);
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown while reading the reply, is reported as
                    // code 4 with status and message left at their defaults.
                    e.printStackTrace();
                    rst.code = 4;
                    callback.onResult(0, rst);
                }
            }
        }.start();
    }

    /**
     * closeDevice() returns nothing that is checked, so this always reports code 6 with status 0.
     */
    @Override
    public void disconnDevice(final ResultCallback<Void> callback) {
        LogUtil.logInfo("Ai15-9 disconnDevice");
        new Thread() {
            @Override
            public void run() {
                controller.closeDevice();
                CallResult<Void> rst = new CallResult<Void>();
                rst.code = 6;
                rst.status = 0;
                rst.message = "断开设备成功...";
                callback.onResult(0, rst);
            }
        }.start();
    }

    /**
     * The single byte array given is passed as all three key arguments of Get_RenewKey. A result
     * of 0 gives code 17; anything else gives code 15 with a mapped status.
     */
    @Override
    public void updateWorkKey(final byte[] bytes, final ResultCallback<Void> callback) {
        LogUtil.logInfo("Ai15-9 updateWorkKey");
        new Thread() {
            @Override
            public void run() {
                CommandReturn res = controller.Get_RenewKey(bytes, bytes, bytes);
                CallResult<Void> rst = new CallResult<Void>();
                LogUtil.logInfo("res.Return_Result:" + res.Return_Result);
                if (res.Return_Result == 0) {
                    rst.code = 17;
                    rst.message = "载入工作密钥成功...";
                } else {
                    rst.code = 15;
                    rst.status = mapErrorCode(res.Return_Result);
                    rst.message = "写入工作密钥失败...";
                }
                callback.onResult(-1, rst);
            }
        }.start();
    }

    /**
     * Each hex string gets the "31" prefix and is sent as parameter type 1, at a slot index equal
     * to its position in the array. The first failure stops the loop and reports how many entries
     * were written. For example, with three AIDs and a failure at index 1, the message says one
     * was written and the code is 18.
     */
    @Override
    public void writeAid(final String[] aids, final ResultCallback<Void> callback) {
        LogUtil.logInfo("Ai15-9 writeAid");
        // The flag is cleared on the caller's thread before the worker starts. A finish() made
        // after writeAid() returns therefore cannot be wiped out by a worker that starts late.
        aidCancelled = false;
        new Thread() {
            public void run() {
                CallResult<Void> rst = new CallResult<Void>();
                int i;
                for (i = 0; i < aids.length; i++) {
                    if (aidCancelled) {
                        break;
                    }
                    LogUtil.logInfo("writeAid index:" + i);
                    // The whole string, prefix included, must be valid hex for fromHex to produce
                    // the parameter bytes.
                    byte[] parameters = ByteUtils2.fromHex("31" + aids[i]);
                    CommandReturn res = controller.updateTerminalParameters(1, i, parameters);
                    if (res.Return_Result != 0) {
                        rst.code = 18;
                        rst.status = mapErrorCode(res.Return_Result);
                        rst.message = "写入数据失败,已写入" + i + "条...";
                        callback.onResult(-1, rst);
                        return;
                    }
                }
                // The test i < aids.length separates a cancel that really skipped entries from a
                // flag raised after the last entry. In the second case success is reported. For
                // example, with four entries and finish() after the fourth, i is 4 and code 16 is
                // sent. An empty array also gives code 16, because i stays 0. The interrupted path
                // leaves the status at its default.
                if (aidCancelled && i < aids.length) {
                    rst.code = 18;
                    rst.message = "写入数据被中断,已写入" + i + "条...";
                    callback.onResult(-1, rst);
                } else {
                    rst.code = 16;
                    rst.status = 0;
                    rst.message = "写入Aid数据成功...";
                    callback.onResult(-1, rst);
                }
            }
        }.start();
    }

    @Override
    public void writeRid(final String[] rids, final ResultCallback<Void> callback) {
        LogUtil.logInfo("Ai15-9 writeRid");
        // Cleared before the thread starts, for the same reason as in writeAid(). The flag is
        // raised by release().
        ridCancelled = false;
        new Thread() {
            public void run() {
                CallResult<Void> rst = new CallResult<Void>();
                int i;
                for (i = 0; i < rids.length; i++) {
                    if (ridCancelled) {
                        break;
                    }
                    LogUtil.logInfo("writeRid index:" + i);
                    byte[] parameters = ByteUtils2.fromHex("31" + rids[i]);
                    // Same flow as writeAid(), but with parameter type 0 instead of 1 and codes
                    // 19/17.
                    CommandReturn res = controller.updateTerminalParameters(0, i, parameters);
                    if (res.Return_Result != 0) {
                        rst.code = 19;
                        rst.status = mapErrorCode(res.Return_Result);
                        rst.message = "写入数据失败,已写入" + i + "条...";
                        callback.onResult(-1, rst);
                        return;
                    }
                }
                // An empty array, or a cancel raised after the last entry, reports success code
                // 17.
                if (ridCancelled && i < rids.length) {
                    rst.code = 19;
                    rst.message = "写入数据被中断,已写入" + i + "条...";
                    callback.onResult(-1, rst);
                } else {
                    rst.code = 17;
                    rst.status = 0;
                    rst.message = "写入Rid数据成功...";
                    callback.onResult(-1, rst);
                }
            }
        }.start();
    }

    /**
     * amount must parse as a long; a value of zero selects type "31" and any other value selects
     * "00". The current date and time, that type and a fixed currency code go into the
     * TransactionInfo. The EMV swipe then waits for a card, and the outcome is reported with code
     * 3 for success or code 2 for failure.
     */
    @Override
    public void startWaitingCard(final long timeout, final String amount, final int cardType, final ResultCallback<CardInfo2> callback) {
        new Thread() {
            public void run() {
                // The pattern gives a 13-character string with a comma at index 6. substring(0, 6)
                // takes the date digits and substring(7, 13) takes the time digits, leaving out
                // the comma.
                String datatime = new SimpleDateFormat("yyMMdd,HHmmss", Locale.US).format(new Date());
                String date = datatime.substring(0, 6);
                String time = datatime.substring(7, 13);

                TransactionInfo info = new TransactionInfo();
                TransationType TTpe = new TransationType();
                TransationTime getDateTime = new TransationTime();
                TransactionDateTime getDate = new TransactionDateTime();
                TransationCurrencyCode code = new TransationCurrencyCode();


                if (Long.parseLong(amount) == 0) {
                    TTpe.setType("31");
                } else {
                    TTpe.setType("00");
                }
                getDateTime.setTime(time);
                getDate.setDateTime(date);
                code.setCode("0156");

                info.setTime(getDateTime);
                info.setType(TTpe);
                info.setDateTime(getDate);
                info.setCurrencyCode(code);

                // Each binary string is turned into an int and then cast to a byte. The three
                // bytes and a final 0x00 form the four-byte option array passed to statEmvSwiper.
                int byte0 = Util.binaryStr2Byte("00000000");
                int byte1 = Util.binaryStr2Byte("10111110");
                int byte2 = Util.binaryStr2Byte("00000100");

                CallResult<CardInfo2> rst = new CallResult<CardInfo2>();

                LogUtil.logInfo("startWaitingCard timeout:" + timeout / 1000);
                try {
                    // The timeout arrives in milliseconds and is cut to whole seconds. For
                    // example, 1500 ms becomes 1 and anything under 1000 ms becomes 0.
                    CommandReturn cr = controller.statEmvSwiper(0, 1, 1, 1, new byte[]{(byte) byte0, (byte) byte1, (byte) byte2, 0x00}, null, amount, null, (int) (timeout / 1000), info);
                    LogUtil.logInfo("random:" + cr.Return_PSAMRandom);
                    LogUtil.logInfo("startWaitingCard cr:" + cr);

                    // A device CardType of 1 is stored as CardInfo2 type 0, with status 0, EMV
                    // data and card serial. Every other CardType is treated as magnetic stripe:
                    // type 1, status 1, an empty track 1 and a hex track 3.
                    if (cr != null && cr.Return_Result == 0) {
                        CardInfo2 cardInfo = new CardInfo2();
                        rst.code = 3;
                        rst.message = "等待刷卡成功...";
                        if (1 == cr.CardType) {
                            rst.status = 0;
                            cardInfo.setCardType(0);
                            cardInfo.setIcData(ByteUtils2.toHex(cr.emvDataInfo));
                            cardInfo.setCardSerial(ByteUtils2.toHex(cr.CardSerial));
                        } else {
                            rst.status = 1;
                            cardInfo.setCardType(1);
                            cardInfo.setTrack1("");
                            cardInfo.setTrack3(ByteUtils2.toHex(cr.Return_Track3));
                        }
                        if (cr.Return_ENCCardNo != null) {
                            cardInfo.setCardNo(new String(cr.Return_ENCCardNo));
                        }
                        cardInfo.setTrack2(ByteUtils2.toHex(cr.Return_PSAMTrack));
                        cardInfo.setPan(ByteUtils2.toHex(cr.Return_PAN));

                        LogUtil.logInfo("cr.Return_Result == 0 CardInfo:" + cardInfo);

                        // Even though Return_Result is 0 here, a missing field turns the answer
                        // into code 2. Because the result is 0, the status is mapErrorCode(0) = 0
                        // and the message is empty.
                        if (isCardInfoIncomplete(cardInfo)) {
                            rst.code = 2;
                            rst.status = mapErrorCode(cr.Return_Result);
                            rst.message = getErrorMessage(cr.Return_Result);
                            callback.onResult(-1, rst);
                        } else {
                            rst.data = cardInfo;
                            callback.onResult(-1, rst);
                        }

                    } else {
                        LogUtil.logInfo("startWaitingCard Result Err Code:" + cr.Return_Result);
                        rst.code = 2;
                        rst.status = mapErrorCode(cr.Return_Result);
                        rst.message = getErrorMessage(cr.Return_Result);
                        callback.onResult(-1, rst);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.logError(e.toString());
                    rst.code = 2;
                    callback.onResult(-1, rst);
                }

            }
        }.start();
    }

    /**
     * && binds tighter than ||. Card number and track 2 are therefore required for every card,
     * while IC data and serial are required only when the card type is 0.
     */
    private boolean isCardInfoIncomplete(CardInfo2 cardInfo) {
        return cardInfo.getCardNo() == null || cardInfo.getTrack2() == null
                || cardInfo.getCardType() == 0 && (cardInfo.getIcData() == null || cardInfo.getCardSerial() == null);
    }

    /**
     * Sends no command to the reader. It hands the same cardInfo back with code 13 on a new
     * thread.
     */
    @Override
    public void readerCardDataCipher(final CardInfo2 cardInfo, final long timeout, String minLen, final ResultCallback<CardInfo2> callback) {
        new Thread() {
            public void run() {
                CallResult<CardInfo2> rst = new CallResult<CardInfo2>();

                rst.code = 13;
                rst.message = "读取磁条卡数据完成...";
                rst.data = cardInfo;
                callback.onResult(-1, rst);

            }
        }.start();
    }

    @Override
    public void readerCardNFCData(CardInfo2 cardInfo, byte b, String s, ResultCallback<CardInfo2> resultCallback) {

    }

    /**
     * On success the hex PIN block is stored in cardInfo.pass and cardInfo is returned as the
     * result data, so the caller's own object is changed. A block of 24 'f' characters is stored
     * as an empty string.
     */
    @Override
    public void inputPin(final CardInfo2 cardInfo, final long timeout, final String amt, final ResultCallback<CardInfo2> callback) {
        new Thread() {
            @Override
            public void run() {
                // PIN entry takes the amount's bytes and the card's hex PAN. The timeout is
                // converted from milliseconds to seconds, as in startWaitingCard().
                CommandReturn cr = controller.Get_PIN(0, 0, amt.getBytes(), null, ByteUtils2.fromHex(cardInfo.getPan()), (int) (timeout / 1000));
                LogUtil.logInfo("inputPin cr:" + cr);
                CallResult<CardInfo2> rst = new CallResult<>();
                if (cr.Return_Result == 0) {
                    String passwd = ByteUtils2.toHex(cr.Return_PSAMPIN);
                    LogUtil.logInfo("passwd received");
                    if ("ffffffffffffffffffffffff".equals(passwd)) {
                        passwd = "";
                    }
                    // The same cardInfo object the caller passed in is changed, then handed back
                    // as rst.data.
                    cardInfo.setPass(passwd);
                    rst.code = 12;
                    rst.message = "获取密码成功...";
                    rst.data = cardInfo;
                    callback.onResult(-1, rst);
                } else {
                    LogUtil.logInfo("inputPin err code: " + cr.Return_Result);
                    rst.code = 11;
                    rst.status = mapErrorCode(cr.Return_Result);
                    rst.message = getErrorMessage(cr.Return_Result);
                    callback.onResult(-1, rst);
                }
            }
        }.start();
    }

    /**
     * Like inputPin(), this writes the PIN into the caller's cardInfo, and the all-F value again
     * becomes an empty string.
     */
    @Override
    public void inputPin4IC(final CardInfo2 cardInfo, final String acctExts, final long timeout, final ResultCallback<CardInfo2> callback) {
        new Thread() {
            @Override
            public void run() {
                // Same as inputPinNFC() but sends acctExts, and reports codes 8/7 instead of
                // 12/11.
                CommandReturn cr = controller.Get_PIN(0, 0, acctExts.getBytes(), null, ByteUtils2.fromHex(cardInfo.getPan()), (int) (timeout / 1000));
                LogUtil.logInfo("inputPin4IC cr:" + cr);
                CallResult<CardInfo2> rst = new CallResult<>();
                if (cr.Return_Result == 0) {
                    String passwd = ByteUtils2.toHex(cr.Return_PSAMPIN);
                    LogUtil.logInfo("passwd received");
                    if ("ffffffffffffffffffffffff".equals(passwd)) {
                        passwd = "";
                    }
                    cardInfo.setPass(passwd);
                    rst.code = 8;
                    rst.message = "获取密码成功...";
                    rst.data = cardInfo;
                    callback.onResult(-1, rst);
                } else {
                    LogUtil.logInfo("readerCardIcData PBOCStart err code: 0x" + cr.Return_Result);
                    rst.code = 7;
                    rst.status = mapErrorCode(cr.Return_Result);
                    rst.message = getErrorMessage(cr.Return_Result);
                    callback.onResult(-1, rst);
                }
            }
        }.start();
    }

    @Override
    public void inputPinNFC(CardInfo2 cardInfo, String s, long l, ResultCallback<CardInfo2> resultCallback) {

    }

    /**
     * Two callbacks arrive in order on the same CallResult: first code 6, then code 14 with the
     * card info. The object is changed between the two calls, so a caller that keeps the first
     * result will later see code 14 in it.
     */
    @Override
    public void readerCardIcData(final CardInfo2 cardInfo, byte b, String s, final ResultCallback<CardInfo2> callback) {
        new Thread() {
            public void run() {
                CallResult<CardInfo2> rst = new CallResult<CardInfo2>();
                rst.code = 6;
                rst.message = "读取IC卡数据完成...";
                callback.onResult(-1, rst);
                rst.code = 14;
                rst.message = "等待发起输入密码...";
                rst.data = cardInfo;
                callback.onResult(-1, rst);
            }
        }.start();
    }

    /**
     * The input is hex and the MAC comes back as hex with code 8. A failure gives code 7, with
     * status left at its default. The codes 8 and 7 are also used by inputPin4IC(), so the
     * callback in use is what tells the two apart.
     */
    @Override
    public void calculateMac(final String data, final ResultCallback<String> callback) {
        LogUtil.logInfo("calculateMac");
        new Thread() {
            @Override
            public void run() {
                CommandReturn cr = controller.Get_MAC(0, 0, null, ByteUtils2.fromHex(data));
                CallResult<String> rst = new CallResult<>();
                if (cr.Return_Result == 0) {
                    rst.code = 8;
                    rst.message = "计算mac成功...";
                    rst.data = ByteUtils2.toHex(cr.Return_PSAMMAC);
                    callback.onResult(-1, rst);
                } else {
                    rst.code = 7;
                    rst.message = "计算Mac失败...";
                    callback.onResult(-1, rst);
                }
            }
        }.start();
    }

    /**
     * The name is passed as the first argument of secondIssuanceRe and the bytes as the second.
     * resultIC equal to 0 gives type 5; any other value gives type 4.
     */
    @Override
    public void onLineICProcess(final NamedData namedData, final ResultCallback<NotifyPbocData> callback) {
        LogUtil.logInfo("onLineICProcess");
        new Thread() {
            @Override
            public void run() {
                String code = namedData.getName();
                CommandReturn cr = controller.secondIssuanceRe(code, namedData.getBytes());
                CallResult<NotifyPbocData> rst = new CallResult<>();
                NotifyPbocData resultPBOC = new NotifyPbocData();
                if (cr.Return_Result == 0) {
                    if (cr.resultIC == 0) {
                        resultPBOC.setType(5);
                    } else {
                        resultPBOC.setType(4);
                    }
                    // The IC data comes first and the script data follows it. If both are null or
                    // empty, the result is null.
                    resultPBOC.setResult(concatBytes(cr.resuiltDataIC, cr.resuiltScriptIC));
                    rst.code = 10;
                    rst.message = "IC回调数据写入成功...";
                    rst.data = resultPBOC;
                } else {
                    LogUtil.logInfo("Elvotro onLineICProcess err :" + cr.Return_Result);
                    rst.code = 9;
                    rst.message = "IC数据写入失败...";
                }
                callback.onResult(-1, rst);
            }
        }.start();
    }

    // 两个数组均为空时返回 null
    private byte[] concatBytes(byte[] a, byte[] b) {
        // c stays null when both lengths are 0. Both loops then run zero times, so c is never
        // indexed while it is null.
        byte[] c = null;
        int alen = a != null ? a.length : 0;
        int blen = b != null ? b.length : 0;
        // For example, a 3-byte a and a 2-byte b give a 5-byte c, with b copied to indexes 3 and
        // 4.
        if (alen + blen != 0) {
            c = new byte[alen + blen];
        }
        int i;
        for (i = 0; i < alen; i++) {
            c[i] = a[i];
        }
        for (i = 0; i < blen; i++) {
            c[i + alen] = b[i];
        }
        return c;
    }

    /**
     * Calls back on the caller's thread with code 18 and does no device I/O.
     */
    @Override
    public void display(String s, long l, ResultCallback<Void> resultCallback) {
        CallResult<Void> rst = new CallResult<Void>();
        rst.code = 18;
        resultCallback.onResult(-1, rst);
    }

    /**
     * Also synchronous, with code 20 and no device I/O.
     */
    @Override
    public void finalPBOC(ResultCallback<Void> resultCallback) {
        CallResult<Void> rst = new CallResult<Void>();
        rst.code = 20;
        resultCallback.onResult(-1, rst);
    }

    /**
     * Only code 0x0A gets text, which is the user-cancel message. Every other code, including 0,
     * gives an empty string and never null.
     */
    private String getErrorMessage(int code) {
        String message = "";
        switch (code) {
            case 0x0A:
                message = "用户取消";
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Reader codes 0x01, 0x0A and 0x0E become status 2. Every other code, including 0, becomes 0,
     * so for an unlisted failure the CallResult code is what signals the error.
     */
    private int mapErrorCode(int code) {
        int mapCode = 0;
        switch (code) {
            case 0x01:
            case 0x0A:
            case 0x0E:
                mapCode = 2;
                break;
            default:
                break;
        }
        return mapCode;
    }

    /**
     * After this, init() must be called again before any command. Both cancel flags are reset to
     * false as well.
     */
    @Override
    public void close() {
        controller.release();
        controller = null;
        listener = null;
        aidCancelled = false;
        ridCancelled = false;
    }

    /**
     * Always the session type for code 2, whatever the device state.
     */
    @Override
    public DeviceType getSession() {
        return DeviceType.fromCode(2);
    }
}
