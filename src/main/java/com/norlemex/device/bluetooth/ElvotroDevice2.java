/*
 * Drives a Bluetooth card terminal through a vendor command controller, turning each controller
 * reply into a CallResult (numeric code, status, message, data) delivered to the caller's
 * ResultCallback. init builds the shared controller, and the other methods use it, so init must
 * run first; close releases and nulls it, so init must run again before further use. Most calls
 * run their device work on a new thread. Two volatile flags let finish and release stop the AID
 * and RID write loops between entries. mapErrorCode and getErrorMessage turn controller result
 * codes into status and text.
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
 * Implements PbocService over the Elvotro BLE command controller. Most operations start a new thread
 * and report through the callback, so results usually arrive off the caller's thread.
 */
public class ElvotroDevice2 implements PbocService {
    /**
     * Created by init and shared by every device call. It is null before init and after close, and
     * calls made then fail with a NullPointerException.
     */
    private BLECommandController commandController;
    /**
     * Volatile because finish writes it on the caller's thread while the writeAid worker thread
     * reads it in its loop condition.
     */
    private volatile boolean aidCancelled;
    /**
     * Volatile for the same reason, written by release and read by the writeRid worker loop.
     */
    private volatile boolean ridCancelled;
    /**
     * Read from the controller's error callback, so a listener swapped by setDeviceListener takes
     * effect for the next error.
     */
    private PbocService.ListenerCallback stateListener;


    /**
     * Must be called before any other method. It replaces the controller reference, and the
     * listener passed here only logs events except for the lose-connect case.
     */
    public void init(Context context) {
        commandController = BLECommandController.GetInstance(context, new CommunicationListener() {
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
            public void onError(int i, String s) {
                LogUtil.logInfo("i21b DeviceImpl onError code:" + i);
                LogUtil.logInfo(s);
                // Only error code -2 is forwarded, as onLoseConnect on the current listener; every
                // other code is only logged.
                if (-2 == i) {
                    if (stateListener != null) {
                        stateListener.onLoseConnect();
                    }
                }
            }
        });
    }

    @Override
    public void reset() {
        // Same call as cancel, and pause also begins with it.
        commandController.comm_reset();

    }

    @Override
    public void cancel() {
        commandController.comm_reset();

    }

    @Override
    public void pause() {
        // The reset runs on the caller's thread. Get_CommExit then runs on a separate thread, and
        // its result is only logged, so pause returns before that exchange ends.
        commandController.comm_reset();
        new Thread() {
            @Override
            public void run() {
                LogUtil.logInfo("Get_CommExit Result:" + commandController.Get_CommExit().Return_Result);
            }
        }.start();
    }

    /**
     * This only raises the flag: the running writeAid loop finishes the entry in progress and
     * stops before the next one.
     */
    @Override
    public void finish() {
        //取消发送AID
        aidCancelled = true;

    }

    @Override
    public void release() {
        //取消发送RID
        ridCancelled = true;
    }

    @Override
    public void setDeviceListener(PbocService.ListenerCallback stateListener) {
        // Only one listener is kept; passing null turns off the lose-connect forwarding.
        this.stateListener = stateListener;

    }

    @Override
    public int getStatus() {
        // A fixed value. It does not query the device or reflect whether it is connected.
        int status = 5;
        LogUtil.logInfo("getDeviceType Elvotro_i21b");
        return status;
    }

    @Override
    public void connectDevice(DevInfo devInfo, final ResultCallback<Void> callback) {
        // The callback runs exactly once on the worker thread, with code 1 when openDevice returns
        // 0 and code 0 for a nonzero return or any exception. The status field is never set here.
        new Thread() {
            @Override
            public void run() {
                // 连接设备
                final CallResult result = new CallResult();
                try {
                    // devInfo is read inside the thread, so it must not be changed before the
                    // thread starts.
                    int ret = commandController.openDevice(devInfo.getMacAddress());
                    if (ret == 0) {
                        result.code = 1;
                        result.message = "设备连接成功...";
                    } else {
                        result.code = 0;
                        result.message = "设备连接失败...";
                    }
                } catch (Exception e) {
                    LogUtil.logError("connectDevice error");
                    result.code = 0;
                    result.message = "设备连接失败...";
                }
                callback.onResult(-1, result);

            }
        }.start();

    }

    @Override
    public void fetchDeviceInfo(final ResultCallback<FetchDevInfo2> callback) {
        LogUtil.logInfo("i21b fetchDeviceInfo");
        new Thread() {
            @Override
            public void run() {
                CallResult result = new CallResult();
                CommandReturn res = null;
                try {
                    // Any nonzero Return_Result, including a cancel (0x0a) that maps to status 2,
                    // goes to the else branch with code 4.
                    res = commandController.getTerminalTypeReI21();
                    if (res != null) {
                        LogUtil.logInfo("Result:" + res.Return_Result);
                    }
                    if (res != null && res.Return_Result == 0) {
                        FetchDevInfo2 fetchDevInfo = new FetchDevInfo2();
                        // The KSN bytes become hex text, two characters per byte, before the
                        // prefix replacement below.
                        String deviceSn = Util.BinToHex(res.ksn, 0, res.ksn.length);
                        if (TextUtils.isEmpty(deviceSn)) {
                            result.code = 4;
                            result.status = mapErrorCode(res.Return_Result);
                            result.message = getErrorMessage(res.Return_Result);
                            callback.onResult(0, result);
                        } else {
                            String sn = deviceSn.toUpperCase(Locale.US);
                            // The first four hex digits are replaced with "7500", e.g.
                            // "12345678ABCD" becomes "75005678ABCD". A one-byte KSN gives two hex
                            // digits, substring throws, and the catch below reports code 4.
                            fetchDevInfo.setKsn("7500" + sn.substring(4, sn.length()));
                            // btName is decoded with the platform default charset.
                            fetchDevInfo.setName(new String(res.btName));
                            result.code = 3;
                            result.status = 0;
                            result.message = "设备信息获取成功...";
                            result.data = fetchDevInfo;
                            // All reports from this method pass 0 as the first callback argument,
                            // unlike most other methods, which pass -1.
                            callback.onResult(0, result);
                        }
                    } else {
                        result.code = 4;
                        result.status = mapErrorCode(res.Return_Result);
                        result.message = getErrorMessage(res.Return_Result);
                        callback.onResult(0, result);
                    }

                } catch (Exception e) {
                    // An exception reports code 4 with no status or message set.
                    e.printStackTrace();
                    result.code = 4;
                    callback.onResult(0, result);
                }
            }
        }.start();


    }

    @Override
    public void disconnDevice(final ResultCallback<Void> callback) {
        LogUtil.logInfo("i21b disconnDevice");
        new Thread() {
            @Override
            public void run() {
                // The closeDevice outcome is not inspected; code 6 is always reported.
                commandController.closeDevice();
                CallResult result = new CallResult();
                result.code = 6;
                result.status = 0;
                result.message = "断开设备成功...";
                callback.onResult(0, result);
            }
        }.start();

    }

    @Override
    public void updateWorkKey(final byte[] bytes, final ResultCallback<Void> callback) {
        LogUtil.logInfo("i21b updateWorkKey");
        new Thread() {
            @Override
            public void run() {
                // The same byte array is passed for all three key arguments of Get_RenewKey.
                CommandReturn res = commandController.Get_RenewKey(bytes, bytes, bytes);
                CallResult result = new CallResult();
                LogUtil.logInfo("res.Return_Result:" + (res != null ? res.Return_Result : null));
                // Success reports code 17 with no status. Failure reports code 15, with a mapped
                // status only when a reply came back.
                if (res != null && res.Return_Result == 0) {
                    result.code = 17;
                    result.message = "载入工作密钥成功...";
                } else {
                    result.code = 15;
                    if (res != null) {
                        result.status = mapErrorCode(res.Return_Result);
                        LogUtil.logInfo("res.Return_Result:" + res.Return_Result);
                    }
                    result.message = "写入工作密钥失败...";
                }
                callback.onResult(-1, result);
            }
        }.start();

    }

    @Override
    public void writeAid(final String[] strings, final ResultCallback<Void> callback) {
        LogUtil.logInfo("i21b writeAid");
        // The flag is cleared on the caller's thread before the worker starts, so a finish call
        // made before writeAid has no effect on the new run.
        aidCancelled = false;
        new Thread() {
            @Override
            public void run() {
                CallResult result = new CallResult();
                CommandReturn writeRet;
                int i;
                // The index i doubles as the parameter slot number sent to the device, so entries
                // land in slots 0, 1, 2 in array order.
                for (i = 0; i < strings.length && !aidCancelled; i++) {
                    LogUtil.logInfo("writeAid index:" + i);
                    // Each entry is hex text with "31" put in front before conversion, e.g. "A0"
                    // becomes the bytes of "31A0".
                    byte[] aid = ByteUtils2.fromHex("31" + strings[i]);
                    writeRet = commandController.updateTerminalParameters(1, i, aid);
                    // The first failing entry ends the run. With three entries and entry 1
                    // rejected, the message reports 1 written and later entries are never sent.
                    if (writeRet.Return_Result == 0) {
                        continue;
                    } else {
                        result.code = 18;
                        result.status = mapErrorCode(writeRet.Return_Result);
                        result.message = "写入数据失败,已写入" + i + "条...";
                        callback.onResult(-1, result);
                        return;
                    }
                }
                // If finish arrives after the last entry has been sent, i equals strings.length
                // and success code 16 is reported, not the interrupted code.
                if (aidCancelled && i < strings.length) {
                    result.code = 18;
                    result.message = "写入数据被中断,已写入" + i + "条...";
                    callback.onResult(-1, result);
                } else {
                    result.code = 16;
                    result.status = 0;
                    result.message = "写入Aid数据成功...";
                    callback.onResult(-1, result);
                }
            }
        }.start();
    }

    @Override
    public void writeRid(final String[] strings, final ResultCallback<Void> callback) {
        LogUtil.logInfo("i21b writeRid");
        // Mirrors writeAid for the RID list: parameter type 0, the ridCancelled flag, and
        // codes 19 and 17.
        ridCancelled = false;
        new Thread() {
            @Override
            public void run() {
                CallResult result = new CallResult();
                CommandReturn writeRet;
                int i;
                // An empty array skips the loop and reports success code 17 without contacting the
                // device.
                for (i = 0; i < strings.length && !ridCancelled; i++) {
                    LogUtil.logInfo("writeRid index:" + i);
                    byte[] rid = ByteUtils2.fromHex("31" + strings[i]);
                    writeRet = commandController.updateTerminalParameters(0, i, rid);
                    if (writeRet.Return_Result == 0) {
                        continue;
                    } else {
                        result.code = 19;
                        result.status = mapErrorCode(writeRet.Return_Result);
                        result.message = "写入数据失败,已写入" + i + "条...";
                        callback.onResult(-1, result);
                        return;
                    }
                }
                if (ridCancelled && i < strings.length) {
                    result.code = 19;
                    result.message = "写入数据被中断,已写入" + i + "条...";
                    callback.onResult(-1, result);
                } else {
                    result.code = 17;
                    result.status = 0;
                    result.message = "写入Rid数据成功...";
                    callback.onResult(-1, result);
                }
            }
        }.start();
    }

    @Override
    public void startWaitingCard(final long timeout, final String amount, int zero, final ResultCallback<CardInfo2> callback) {
        new Thread() {
            @Override
            public void run() {
                // The comma splits the formatted text, so substring(0, 6) is the yyMMdd date and
                // substring(7, 13) skips index 6 to take HHmmss.
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd,HHmmss", Locale.US);
                Date now = new Date();
                String mDate = sdf.format(now);
                String date = mDate.substring(0, 6);
                String time = mDate.substring(7, 13);
                TransactionInfo stu = new TransactionInfo();
                TransationType Type = new TransationType();
                TransationTime Time = new TransationTime();
                TransactionDateTime DateTime = new TransactionDateTime();
                TransationCurrencyCode CurrencyCode = new TransationCurrencyCode();
                // amount must be a decimal integer string. Otherwise parseLong throws and code 2
                // is reported. Zero selects type "31"; any other value selects
                // "00".
                long amountValue;
                try {
                    amountValue = Long.parseLong(amount);
                } catch (NumberFormatException e) {
                    CallResult err = new CallResult();
                    err.code = 2;
                    callback.onResult(-1, err);
                    return;
                }
                if (amountValue == 0) {
                    Type.setType("31");
                } else {
                    Type.setType("00");
                }
                Time.setTime(time);
                DateTime.setDateTime(date);
                // The currency code is fixed and does not depend on the amount.
                CurrencyCode.setCode("0156");

                stu.setTime(Time);
                stu.setType(Type);
                stu.setDateTime(DateTime);
                stu.setCurrencyCode(CurrencyCode);


                // The three bit patterns, followed by a zero byte, form the fixed four-byte option
                // array passed to statEmvSwiperI21.
                int b1 = Util.binaryStr2Byte("00000000");
                int b2 = Util.binaryStr2Byte("10111110");
                int b3 = Util.binaryStr2Byte("00000100");

                CallResult result = new CallResult();
                CommandReturn res;
                LogUtil.logInfo("startWaitingCard timeout:" + (timeout / 1000));
                try {
                    // The amount string is passed unchanged, and the timeout goes from
                    // milliseconds to whole seconds, e.g. 30000 becomes 30 and anything under 1000
                    // becomes 0.
                    res = commandController.statEmvSwiperI21((byte) 0, new byte[]{(byte) b1, (byte) b2, (byte) b3, 0}, null, amount, null, (int) (timeout / 1000), stu);
                    LogUtil.logInfo("random:" + res.Return_PSAMRandom);
                    LogUtil.logInfo("startWaitingCard cr:" + res);
                    if (res != null && res.Return_Result == 0) {
                        CardInfo2 cardInfo = new CardInfo2();
                        result.code = 3;
                        result.message = "等待刷卡成功...";
                        // CardType 1 gives cardType 0 with status 0 and fills IC data and serial.
                        // Any other CardType gives cardType 1 with status 1 and fills an empty
                        // track 1 and the hex track 3.
                        if (1 == res.CardType) {
                            result.status = 0;
                            cardInfo.setCardType(0);
                            cardInfo.setIcData(ByteUtils2.toHex(res.emvDataInfo));
                            cardInfo.setCardSerial(ByteUtils2.toHex(res.CardSerial));
                        } else {
                            result.status = 1;
                            cardInfo.setCardType(1);
                            cardInfo.setTrack1("");
                            cardInfo.setTrack3(ByteUtils2.toHex(res.Return_Track3));
                        }
                        // When the encrypted card number is absent, cardNo stays null, and the
                        // completeness check below turns the reply into code 2.
                        if (res.Return_ENCCardNo != null) {
                            // The encrypted card number bytes are decoded with the platform
                            // default charset, not converted to hex like the other fields.
                            cardInfo.setCardNo(new String(res.Return_ENCCardNo));
                        }
                        cardInfo.setTrack2(ByteUtils2.toHex(res.Return_PSAMTrack));
                        cardInfo.setPan(ByteUtils2.toHex(res.Return_PAN));
                        LogUtil.logInfo("cr.Return_Result == 0 CardInfo:" + cardInfo);
                        // Even with a 0 result, a missing card number or track 2, or for cardType
                        // 0 missing IC data or serial, is reported as code 2.
                        if (isCardInfoIncomplete(cardInfo)) {
                            result.code = 2;
                            result.status = mapErrorCode(res.Return_Result);
                            result.message = getErrorMessage(res.Return_Result);
                            callback.onResult(-1, result);
                        } else {
                            result.data = cardInfo;
                            callback.onResult(-1, result);
                        }
                    } else {
                        // A nonzero Return_Result goes here as code 2, with a mapped status and a
                        // message only for the cancel code.
                        LogUtil.logInfo("startWaitingCard Result Err Code:" + res.Return_Result);
                        result.code = 2;
                        result.status = mapErrorCode(res.Return_Result);
                        result.message = getErrorMessage(res.Return_Result);
                        callback.onResult(-1, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.logError(e.toString());
                    result.code = 2;
                    callback.onResult(-1, result);
                }
            }
        }.start();

    }

    /**
     * cardType 1 needs only card number and track 2, while cardType 0 also needs IC data and card
     * serial.
     */
    private boolean isCardInfoIncomplete(CardInfo2 cardInfo) {
        return cardInfo.getCardNo() == null || cardInfo.getTrack2() == null || (cardInfo.getCardType() == 0 && (cardInfo.getIcData() == null || cardInfo.getCardSerial() == null));
    }

    /**
     * No device I/O: the given card is echoed back with code 13 and status 6.
     */
    @Override
    public void readerCardDataCipher(CardInfo2 cardInfo2, long l, String s, final ResultCallback<CardInfo2> callback) {
        // Whatever card object is passed, including null, is placed unchanged in the result data.
        final CardInfo2 data = cardInfo2;
        new Thread() {
            @Override
            public void run() {
                CallResult result = new CallResult();
                result.code = 13;
                result.message = "读取磁条卡数据完成...";
                result.data = data;
                result.status = 6;
                callback.onResult(-1, result);
            }
        }.start();
    }

    @Override
    public void readerCardNFCData(CardInfo2 cardInfo2, byte b, String s, final ResultCallback<CardInfo2> callback) {

    }

    @Override
    public void inputPin(CardInfo2 cardInfo2, long l, String s, final ResultCallback<CardInfo2> callback) {
        // Does no device I/O. It reports code 11 with status 6 and the passed card as data, the
        // same as inputPin4IC.
        final CardInfo2 cardInfo = cardInfo2;
        new Thread() {
            @Override
            public void run() {
                CallResult result = new CallResult();
                result.code = 11;
                result.message = "应用层输入和加密密码...";
                result.data = cardInfo;
                result.status = 6;
                callback.onResult(-1, result);
            }
        }.start();

    }

    @Override
    public void inputPin4IC(CardInfo2 cardInfo2, String s, long l, final ResultCallback<CardInfo2> callback) {
        final CardInfo2 cardInfo = cardInfo2;
        new Thread() {
            @Override
            public void run() {
                CallResult result = new CallResult();
                result.code = 11;
                result.message = "应用层输入和加密密码...";
                result.data = cardInfo;
                result.status = 6;
                callback.onResult(-1, result);
            }
        }.start();

    }

    @Override
    public void inputPinNFC(CardInfo2 cardInfo2, String s, long l, final ResultCallback<CardInfo2> callback) {

    }

    @Override
    public void readerCardIcData(CardInfo2 cardInfo2, byte b, String s, final ResultCallback<CardInfo2> callback) {
        // Reports twice through the same CallResult object, first code 6 with no data, then code
        // 14 with the card and status 6. A callback that keeps the first result sees it
        // overwritten.
        final CardInfo2 cardInfo = cardInfo2;
        new Thread() {
            @Override
            public void run() {
                CallResult result = new CallResult();
                result.code = 6;
                result.message = "读取IC卡数据完成...";
                callback.onResult(-1, result);
                result.code = 14;
                result.message = "等待发起输入密码...";
                result.data = cardInfo;
                result.status = 6;
                callback.onResult(-1, result);
            }
        }.start();


    }

    @Override
    public void calculateMac(final String s, final ResultCallback<String> callback) {
        LogUtil.logInfo("calculateMac");
        new Thread() {
            @Override
            public void run() {
                // s must be hex text. The computed MAC comes back as hex in result.data with code
                // 8, and any nonzero result gives code 7 with no data.
                CommandReturn res = commandController.calculateMac(0, 0, 1, null, null, ByteUtils2.fromHex(s));
                CallResult result = new CallResult();
                if (res.Return_Result == 0) {
                    result.code = 8;
                    result.message = "计算mac成功...";
                    result.data = ByteUtils2.toHex(res.Return_PSAMMAC);
                    callback.onResult(-1, result);
                } else {
                    result.code = 7;
                    result.message = "计算Mac失败...";
                    callback.onResult(-1, result);
                }
            }
        }.start();
    }

    @Override
    public void onLineICProcess(NamedData namedData, final ResultCallback<NotifyPbocData> callback) {
        LogUtil.logInfo("onLineICProcess");
        final NamedData data = namedData;
        new Thread() {
            @Override
            public void run() {
                // The NamedData name is sent as the transaction type and its bytes as the tag data
                // for the issuer response step.
                String type = data.getName();
                byte[] tags = data.getBytes();
                CommandReturn res = commandController.secondIssuanceRe(type, tags);
                CallResult result = new CallResult();
                NotifyPbocData notifyData = new NotifyPbocData();
                if (res.Return_Result == 0) {
                    // resultIC 0 gives notify type 5 and any other value type 4. In both cases the
                    // IC data and script results are joined as the payload.
                    if (res.resultIC == 0) {
                        notifyData.setType(5);
                    } else {
                        notifyData.setType(4);
                    }
                    notifyData.setResult(concatBytes(res.resuiltDataIC,res.resuiltScriptIC));
                    result.code = 10;
                    result.message = "IC回调数据写入成功...";
                    result.data = notifyData;
                } else {
                    LogUtil.logInfo("Elvotro onLineICProcess err :"+res.Return_Result);
                    result.code = 9;
                    result.message = "IC数据写入失败...";
                }
                callback.onResult(-1, result);
            }
        }.start();
    }

    /**
     * Joins a and b in that order, treating null as empty; e.g. lengths 2 and 3 give 5 bytes with
     * b starting at index 2. If both are null or empty, null is returned instead of an empty
     * array.
     */
    private byte[] concatBytes(byte[] a, byte[] b)
    {
        byte[] c = null;
        int sizeA = (a != null) ? a.length : 0;
        int sizeB = (b != null) ? b.length : 0;
        if(sizeA+sizeB != 0){
            c = new byte[sizeA+sizeB];
        }
        int i;
        for(i=0;i<sizeA;i++){
            c[i] = a[i];
        }
        for(i=0;i<sizeB;i++){
            c[i+sizeA] = b[i];
        }
        return c;
    }

    @Override
    public void display(String s, long l, ResultCallback<Void> resultCallback) {
        // Runs on the caller's thread with no device call, so the callback finishes before display
        // returns; the text and timeout are ignored.
        CallResult result = new CallResult();
        result.code = 18;
        resultCallback.onResult(-1, result);


    }


    @Override
    public void finalPBOC(ResultCallback<Void> resultCallback) {
        // Also synchronous with no device call, always reporting code 20.
        CallResult result = new CallResult();
        result.code = 20;
        resultCallback.onResult(-1, result);

    }

    /**
     * Only the cancel code 0x0a has text; any other code yields an empty message.
     */
    private String getErrorMessage(int code) {
        String message = "";
        switch (code) {
            case 0x0a: //取消
                message = "用户取消";
                break;
        }
        return message;

    }

    /**
     * Codes 0x0a, 0x0e and 0x01 map to status 2; every other code, including 0, maps to status 0.
     */
    private int mapErrorCode(int code) {
        int errorCode = 0;
        switch (code) {
            case 0x0a: //取消
            case 0x0e:
            case 0x01:
                errorCode = 2;
                break;
        }
        return errorCode;
    }


    @Override
    public void close() {
        // Release happens before the field is cleared. Any worker thread still running that reads
        // the field afterwards sees null.
        commandController.release();
        commandController = null;
        stateListener = null;
        aidCancelled = false;
        ridCancelled = false;
    }

    @Override
    public DeviceType getSession() {
        // Fixed device type code, independent of the connected hardware.
        return DeviceType.fromCode(5);
    }
}
