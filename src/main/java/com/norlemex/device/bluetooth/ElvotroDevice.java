/*
 * Connects a CSwiper card reader and a HeadsetMonitor to the PbocService interface, reporting
 * every outcome as a CallResult through the caller's ResultCallback. init must run first, because
 * it creates the swiper and the monitor that the other methods use; close deletes the swiper and
 * releases the monitor. Most operations start a new thread that answers at once with a fixed
 * result code. Card reading and second issuance are asynchronous instead: startWaitingCard and
 * onLineICProcess store the callback in a field, and swiperListener answers it once and then
 * clears it. Headset events go to the scan listener while one is set, otherwise to the device
 * listener.
 */
package com.norlemex.device.bluetooth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norlemex.config.DeviceType;
import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.HeadsetMonitor;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device.PbocService;
import com.norlemex.device.ScanCallback2;
import com.norlemex.device.Sha1Util;
import com.norlemex.b.listener.ResultCallback;
import com.soldania.android.ftf.Util;
import com.soldania.cswiper4.CSwiper;
import com.soldania.cswiper4.CSwiperStateChangedListener;
import com.soldania.cswiper4.DecodeResult;
import com.soldania.protol.android.TransactionDateTime;
import com.soldania.protol.android.TransactionInfo;
import com.soldania.protol.android.TransationCurrencyCode;
import com.soldania.protol.android.TransationNum;
import com.soldania.protol.android.TransationTime;
import com.soldania.protol.android.TransationType;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ElvotroDevice implements PbocService {

    /**
     * Created in init and set to null in close, so every method that uses it depends on init
     * having run and close not yet having run.
     */
    private CSwiper swiper;
    /**
     * Four fresh random bytes per startWaitingCard call, sent to the reader and later appended to
     * the CardInfo2 in onDecodeCompleted; a second startWaitingCard before the first read finishes
     * replaces the bytes that the first read will append.
     */
    private byte[] randomBytes;
    private PbocService.ListenerCallback callback;
    private HeadsetMonitor readerHelper;
    /**
     * The pending card-read request. Each terminal event in swiperListener answers it once and
     * then sets it to null, so later events for the same read are dropped.
     */
    private ResultCallback<CardInfo2> cardCallback;
    /**
     * Set on the worker thread in onLineICProcess and read and cleared by swiperListener
     * callbacks, hence volatile; holds at most one pending second-issuance request.
     */
    private volatile ResultCallback<NotifyPbocData> icCallback;
    /**
     * Set only while a device scan runs through startMonitoring; helperListener reports inserts
     * and removals here instead of to callback, and close, clearStatusListener or a monitor
     * timeout end it.
     */
    private ScanCallback2 statusListener;
    /**
     * Abort flags for the writeRid and writeAid loops. Each loop clears its own flag when it
     * starts and checks it between entries on the writer thread; release, finish and an unplug
     * event set them.
     */
    private volatile boolean ridWriteAborted;
    private volatile boolean aidWriteAborted;

    public void init(Context context) {
        // swiperListener is a field initializer, so it already exists when init hands it to the
        // swiper.
        swiper = CSwiper.GetInstance(context, swiperListener);
        swiper.registerServiceReceiver();
        readerHelper = HeadsetMonitor.getInstance(context, helperListener);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void pause() {
        // stopCSwiper runs on its own thread, so pause returns without waiting for the reader to
        // stop.
        new Thread(){
            public void run() {
                swiper.stopCSwiper();
            }
        }.start();
    }

    @Override
    public void finish() {
        // Only sets the AID abort flag; a running writeAid loop stops before its next entry, and
        // nothing else is torn down.
        aidWriteAborted = true;
    }

    @Override
    public void release() {
        // Only sets the RID abort flag; a running writeRid loop stops before its next entry.
        ridWriteAborted = true;
    }

    @Override
    public void setDeviceListener(ListenerCallback listener) {
        callback = listener;
    }

    @Override
    public int getStatus() {
        return 4;
    }

    @Override
    public DeviceType getSession() {
        LogUtil.logInfo("getDeviceType : Elvotro_i21");
        return DeviceType.fromCode(4);
    }

    @Override
    public void connectDevice(DevInfo devInfo, ResultCallback<Void> resultCallback) {
        LogUtil.logInfo("connectDevice");
        // No reader call is made here; success code 1 is reported from a new thread whatever
        // devInfo holds.
        new Thread(){
            @Override
            public void run() {
                CallResult<Void> result = new CallResult<Void>();
                result.code = 1;
                result.message = "设备连接成功...";
                resultCallback.onResult(-1, result);
            }
        }.start();
    }

    @Override
    public void fetchDeviceInfo(final ResultCallback<FetchDevInfo2> resultCallback) {
        LogUtil.logInfo("fetchDeviceInfo");
        new Thread(){
            public void run() {
                CallResult<FetchDevInfo2> result = new CallResult<FetchDevInfo2>();
                // A terminal type of -1 from the swiper ends with code 4 and a message, before the
                // KSN is read.
                if (swiper.getTerminalType().deviceType == -1) {
                    result.code = 4;
                    result.message = "未识别的设备...";
                    LogUtil.logInfo(result.message);
                } else {
                    String strKsn = swiper.getKSN();
                    if (TextUtils.isEmpty(strKsn)) {
                        // An empty or null KSN also gives code 4, but without a message and
                        // without data.
                        result.code = 4;
                    } else {
                        FetchDevInfo2 fetchDevInfo = new FetchDevInfo2();
                        // The KSN is hex-decoded to bytes, turned into a String with the platform
                        // charset, and then prefixed; for example a KSN of "3132" decodes to "12"
                        // and is stored as "800012".
                        fetchDevInfo.setKsn("8000" + new String(ByteUtils2.fromHex(strKsn)));
                        result.code = 3;
                        result.data = fetchDevInfo;
                    }
                }
                resultCallback.onResult(0, result);
            }
        }.start();
    }

    @Override
    public void disconnDevice(ResultCallback<Void> resultCallback) {
        LogUtil.logInfo("disconnDevice");
        new Thread(){
            @Override
            public void run() {
                CallResult<Void> result = new CallResult<Void>();
                result.code = 6;
                result.status = 0;
                result.message = "断开设备成功...";

                resultCallback.onResult(0, result);
            }
        }.start();

    }

    @Override
    public void updateWorkKey(final byte[] bytes, final ResultCallback<Void> resultCallback) {
        new Thread(){
            @Override
            public void run() {
                CallResult<Void> result = new CallResult<Void>();
                result.code = 17;
                resultCallback.onResult(0, result);
            }
        }.start();
    }

    @Override
    public void writeAid(final String[] aids, final ResultCallback<Void> resultCallback) {
        LogUtil.logInfo("Elvotro V1 writeAid");
        // Cleared before the thread starts, so an abort left over from an earlier run does not
        // stop this one at once.
        aidWriteAborted = false;
        new Thread(){
            @Override
            public void run() {
                CallResult<Void> result = new CallResult<Void>();
                int i = 0;
                for (; i < aids.length; i++) {
                    // The flag is checked before each write, so a write already in progress always
                    // completes.
                    if (aidWriteAborted) {
                        break;
                    }
                    LogUtil.logInfo("writeAid index:" + i);
                    String mArrayString = aids[i];
                    // Each entry gets a "31" prefix before hex decoding and is written to slot i
                    // as parameter kind 1.
                    final byte[] aidValue = Util.hexStringToByteArray("31" + mArrayString);
                    // The boolean result is only logged; a failed write neither stops the loop nor
                    // changes the final result.
                    boolean aid = swiper.updateTerminalParameters(1, i, aidValue);
                    LogUtil.logInfo("aid res:" + aid);
                }
                // Example: with 5 entries and finish called during the write of index 2, the loop
                // breaks at i = 3, so code 18 reports 3 entries written. An abort that arrives
                // after the last write leaves i equal to the length and still reports success code
                // 16.
                if (aidWriteAborted && i < aids.length) {
                    result.code = 18;
                    result.message = "写入数据被中断,已写入" + i + "条...";
                    resultCallback.onResult(-1, result);
                } else {
                    result.code = 16;
                    result.status = 0;
                    result.message = "写入Aid数据成功...";
                    resultCallback.onResult(-1, result);
                }
            }
        }.start();
    }

    @Override
    public void writeRid(final String[] rids, ResultCallback<Void> resultCallback) {
        LogUtil.logInfo("Elvotro V1 writeRid");
        ridWriteAborted = false;
        new Thread(){
            @Override
            public void run() {
                CallResult<Void> result = new CallResult<Void>();
                int i = 0;
                for (; i < rids.length; i++) {
                    if (ridWriteAborted) {
                        break;
                    }
                    LogUtil.logInfo("writeRid index:" + i);
                    String mArrayString = rids[i];
                    // Same "31" prefix and hex decoding as writeAid, but written as parameter kind
                    // 0 with abort codes 19 and 17.
                    final byte[] ridValue = Util.hexStringToByteArray("31" + mArrayString);
                    boolean rid = swiper.updateTerminalParameters(0, i, ridValue);
                    LogUtil.logInfo("rid res:" + rid);
                }
                // An abort after the last entry leaves i equal to rids.length and still reports
                // success code 17; otherwise i counts the entries written.
                if (ridWriteAborted && i < rids.length) {
                    result.code = 19;
                    result.message = "写入数据被中断,已写入" + i + "条...";
                    resultCallback.onResult(-1, result);
                } else {
                    result.code = 17;
                    result.status = 0;
                    result.message = "写入Rid数据成功...";
                    resultCallback.onResult(-1, result);
                }
            }
        }.start();
    }

    @Override
    public void startWaitingCard(final long timeout, final String amount, final int pin, final ResultCallback<CardInfo2> resultCallback) {
        Log.e("4testCheckSum", getClass().getSimpleName() + "-------   Elvotro V1 startWaitingCard");
        // Stored before the worker thread starts so that swiperListener can answer this request
        // even if the reader reports very quickly.
        cardCallback = resultCallback;
        new Thread() {
            public void run() {
                byte cardMode = (byte) 0;
                // The pattern yields 13 characters: the date at indexes 0 to 5, a comma at index 6
                // and the time at indexes 7 to 12, which the two substrings below split apart.
                SimpleDateFormat format = new SimpleDateFormat("yyMMdd,HHmmss", Locale.US);
                String transactionTime = format.format(new Date());

                String date = transactionTime.substring(0, 6);
                String time = transactionTime.substring(7, 13);


                TransationNum transationNum = new TransationNum();

                TransationType transationType = new TransationType();

                TransationTime transationTime2 = new TransationTime();

                TransactionInfo transactionInfo = new TransactionInfo();
                TransactionDateTime transactionDateTime = new TransactionDateTime();
                TransationCurrencyCode transationCurrencyCode = new TransationCurrencyCode();

                // amount must parse as a long, otherwise this thread throws before the reader
                // starts; a zero amount selects type "31" and any other value "00".
                if (Long.parseLong(amount) == 0) {
                    transationType.setType("31");
                } else {
                    transationType.setType("00");
                }

                transationTime2.setTime(time);
                transactionDateTime.setDateTime(date);
                transationCurrencyCode.setCode("0156");
                transactionInfo.setNum(transationNum);
                transactionInfo.setTime(transationTime2);
                transactionInfo.setType(transationType);
                transactionInfo.setDateTime(transactionDateTime);
                transactionInfo.setCurrencyCode(transationCurrencyCode);
                //生成随机数
                randomBytes = new byte[4];
                // The bytes are kept in the shared field because onDecodeCompleted appends them to
                // the card data after the reader answers.
                SecureRandom mRand = new SecureRandom();
                mRand.nextBytes(randomBytes);

                Log.e("4testCheckSum", getClass().getSimpleName() + "-------   startWaitingCard  random:" + randomBytes);

                byte[] MSByte = new byte[]{(byte) Util.binaryStr2Byte("10100011"), 0x03, 0x00, 0x00};
                Log.e("4testCheckSum", getClass().getSimpleName() + "-------   startWaitingCard  appendData:" + DeviceType.appendData);
                // The timeout is converted from milliseconds to whole seconds by integer division,
                // so 30500 becomes 30 and anything under 1000 becomes 0. appendData is passed as
                // bytes in the platform charset, or as null when it is not set.
                swiper.statEmvSwiper(cardMode,
                        MSByte,
                        randomBytes, amount,
                        DeviceType.appendData != null ? DeviceType.appendData.getBytes():null,
                        (int) (timeout/1000),
                        transactionInfo);
                Log.e("4testCheckSum", getClass().getSimpleName() + "-------   startWaitingCard  完成apos.statEmvSwiper方法");
            };
        }.start();
    }

    @Override
    public void readerCardDataCipher(final CardInfo2 info, final long mask, final String value, final ResultCallback<CardInfo2> resultCallback) {
        new Thread(){
            @Override
            public void run() {
                CallResult<CardInfo2> result = new CallResult<CardInfo2>();
                // The reader is not queried again; the caller's CardInfo2 is returned unchanged
                // with code 13.
                result.code = 13;
                result.message = "读取磁条卡数据完成...";
                result.data = info;
                resultCallback.onResult(-1, result);
            }
        }.start();
    }

    @Override
    public void readerCardNFCData(CardInfo2 mCardInfo2, byte tag, String tlv, ResultCallback<CardInfo2> resultCallback) {

    }

    @Override
    public void inputPin(final CardInfo2 info, final long sign, final String sig, final ResultCallback<CardInfo2> resultCallback) {
        new Thread(){
            @Override
            public void run() {
                CallResult<CardInfo2> result = new CallResult<CardInfo2>();
                // No PIN is entered on the reader; the given info is returned with code 11 and
                // status 6, leaving PIN entry to the caller.
                result.code = 11;
                result.message = "应用层输入和加密密码...";
                result.data = info;
                result.status = 6;
                resultCallback.onResult(-1, result);
            }
        }.start();
    }

    @Override
    public void inputPin4IC(final CardInfo2 info, final String sign, final long sig, final ResultCallback<CardInfo2> resultCallback) {
        new Thread(){
            @Override
            public void run() {
                CallResult<CardInfo2> result = new CallResult<CardInfo2>();
                // Same answer as inputPin: code 11, status 6, info returned unchanged.
                result.code = 11;
                result.message = "应用层输入和加密密码...";
                result.data = info;
                result.status = 6;
                resultCallback.onResult(-1, result);
            }
        }.start();

    }

    @Override
    public void inputPinNFC(CardInfo2 info, String sign, long sig, ResultCallback<CardInfo2> resultCallback) {

    }

    @Override
    public void readerCardIcData(final CardInfo2 info, final byte sign, final String sig, final ResultCallback<CardInfo2> resultCallback) {
        new Thread() {
            @Override
            public void run() {
                CallResult<CardInfo2> result = new CallResult<CardInfo2>();
                // Sends two results in order on the same thread, first code 6 without data and
                // then code 14 carrying info, and fills in the same CallResult object between the
                // two calls.
                result.code = 6;
                result.message = "读取IC卡数据完成...";
                resultCallback.onResult(-1, result);
                result.code = 14;
                result.message = "等待发起输入密码...";
                result.data = info;
                resultCallback.onResult(-1, result);
            }
        }.start();

    }

    @Override
    public void calculateMac(final String data, final ResultCallback<String> resultCallback) {
        LogUtil.logInfo("calculateMac");
        new Thread(){
            @Override
            public void run() {
                CallResult<String> result = new CallResult<String>();
                // Null or empty input reports code 7 and nothing is hashed.
                if (TextUtils.isEmpty(data)) {
                    result.code = 7;
                    result.message = "计算Mac失败...";
                    resultCallback.onResult(-1, result);
                } else {
                    // The limit -1 keeps trailing empty parts, so "abc#" gives ["abc", ""]; the
                    // input must contain a '#' for strs[1] to exist.
                    String[] strs = data.split("#", -1);
                    Log.e("4testCheckSum", getClass().getSimpleName() + "-------   calculateMac方法   strs：" + Arrays.toString(strs));
                    String tacData = Sha1Util.sha1Hex(strs[0]);
                    Log.e("4testCheckSum", getClass().getSimpleName() + "-------   calculateMac方法   strs[0]加密后：" + tacData);
                    // The hash of the text before the first '#' is joined with the text after it;
                    // for "abc#12" the result is sha1Hex("abc") + "12", then upper-cased.
                    String mac = tacData + strs[1];
                    Log.e("4testCheckSum", getClass().getSimpleName() + "-------   calculateMac方法   拼接上strs[1]后：" + mac);
                    result.code = 8;
                    result.message = "获取mac结果成功...";
                    result.data = mac.toUpperCase(Locale.US);
                    Log.e("4testCheckSum", getClass().getSimpleName() + "-------   calculateMac方法   resMac转大写后：" + result.data);
                    resultCallback.onResult(-1, result);
                }
            }
        }.start();
    }

    @Override
    public void onLineICProcess(final NamedData namedData, final ResultCallback<NotifyPbocData> resultCallback) {
        LogUtil.logInfo("onLineICProcess：" + resultCallback);
        new Thread() {
            @Override
            public void run() {
                // Set before secondIssuance so that onICResponse or onError can find the request;
                // the name of namedData is passed as the process code along with its bytes.
                icCallback = resultCallback;
                String processCode = namedData.getName();
                swiper.secondIssuance(processCode, namedData.getBytes());
            }
        }.start();
    }

    @Override
    public void display(String newAmount, long newMask, ResultCallback<Void> resultCallback) {
        new Thread(){
            public void run() {
                CallResult<Void> result = new CallResult<Void>();
                // Neither the amount nor the mask reaches the reader; only code 18 is reported.
                result.code = 18;
                resultCallback.onResult(-1, result);
            }
        }.start();
    }

    @Override
    public void finalPBOC(ResultCallback<Void> resultCallback) {
        new Thread(){
            public void run() {
                CallResult<Void> result = new CallResult<Void>();
                // The reader is not called here; completion code 20 is reported on a new thread.
                result.code = 20;
                resultCallback.onResult(-1, result);
            }
        }.start();
    }

    @Override
    public void close() {
        // The swiper is deleted before the scan listener is told the search timed out, and the
        // headset monitor is released last; after this the swiper field is null.
        swiper.deleteCSwiper();
        swiper = null;
        if (statusListener != null) {
            statusListener.onSearchTimeout();
            statusListener = null;
        }
        readerHelper.release();
    }

    private void notifyStateReady() {
        // Removal of the headset is reported to the device listener as onLoseConnect.
        if (callback != null) {
            callback.onLoseConnect();
        }
    }

    private void notifyStateIdle() {
        // Insertion while no scan runs is reported to the device listener as onDevicePlugged.
        if (callback != null) {
            callback.onDevicePlugged();
        }
    }

    private void notifyEmvWait() {
        if (callback != null) {
            callback.onReadingICCard();
        }
    }

    private CSwiperStateChangedListener swiperListener = new CSwiperStateChangedListener() {
        @Override
        public void onWaitingForDevice() {
            LogUtil.logInfo("onWaitingForDevice");
        }

        @Override
        public void onWaitingForCardSwipe() {
            LogUtil.logInfo("onWaitingForCardSwipe");
        }

        @Override
        public void onTimeout() {
            LogUtil.logInfo("onTimeout");
            // Timeout and interruption both answer with code 2 and differ only in status, 4 here
            // and 2 for onInterrupted.
            if (cardCallback != null) {
                CallResult<CardInfo2> result = new CallResult<CardInfo2>();
                result.code = 2;
                result.message = "等待超时";
                result.status = 4;
                cardCallback.onResult(-1, result);
                cardCallback = null;
            }
        }

        @Override
        public void onNoDeviceDetected() {
            LogUtil.logInfo("onNoDeviceDetected");
        }

        @Override
        public void onInterrupted() {
            LogUtil.logInfo("onInterrupted");
            // Reports code 2 with status 2 and clears the request, so a later decode result for
            // this read is dropped.
            if (cardCallback != null) {
                CallResult<CardInfo2> result = new CallResult<CardInfo2>();
                result.code = 2;
                result.message = "中断成功";
                result.status = 2;
                cardCallback.onResult(-1, result);
                cardCallback = null;
            }
        }

        @Override
        public void onICResponse(int status, byte[] respData, byte[] icData) {
            LogUtil.logInfo("onICResponse");
            if (icCallback != null) {
                NotifyPbocData result = new NotifyPbocData();
                // A status of 1 gives type 5, any other status type 4; icData becomes the result,
                // while respData is not used.
                if (status == 1) {
                    result.setType(5);
                } else {
                    result.setType(4);
                }
                result.setResult(icData);
                CallResult<NotifyPbocData> callResult = new CallResult<NotifyPbocData>();
                callResult.code = 10;
                callResult.message = "IC回调数据写入成功...";
                callResult.data = result;
                icCallback.onResult(-1, callResult);
                icCallback = null;
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Log.e("4testCheckSum", getClass().getSimpleName()+"-------   onError    arg0:"+errorCode+"   arg1:"+errorMessage);
            // One error answers both pending requests, the card read and the second issuance, each
            // with code 2 and the reader's message, and clears both.
            if (cardCallback != null) {
                CallResult<CardInfo2> result = new CallResult<CardInfo2>();
                result.code = 2;
                result.message = errorMessage;
                cardCallback.onResult(-1, result);
                cardCallback = null;
            }
            if (icCallback != null) {
                CallResult<NotifyPbocData> callResult = new CallResult<NotifyPbocData>();
                callResult.code = 2;
                callResult.message = errorMessage;
                icCallback.onResult(-1, callResult);
                icCallback = null;
            }

        }

        @Override
        public void onDeviceUnplugged() {
            // Unplugging sets both abort flags, so running RID and AID writes stop before their
            // next entry.
            finish();
            release();
        }

        @Override
        public void onDevicePlugged() {
        }

        @Override
        public void onDecodingStart() {
            LogUtil.logInfo("onDecodingStart");
        }

        @Override
        public void onDecodeError(DecodeResult result) {
            Log.e("4testCheckSum", getClass().getSimpleName()+"-------   onDecodeError    arg0:"+result);
            if (cardCallback != null) {
                CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
                callResult.code = 2;
                callResult.message = "等待刷卡失败...";
                cardCallback.onResult(-1, callResult);
                cardCallback = null;
            }
        }

        @Override
        public void onDecodeCompleted(String formatId, String ksn, String encTracks,
                                      int track1Length, int track2Length, int track3Length,
                                      String randomNumber, String cardNumber, String maskedPan,
                                      String expiryDate, String cardholderName, String mac,
                                      int cardMode, byte[] cardSerial, byte[] cvm, byte[] icData) {
            Log.e("4testCheckSum", getClass().getSimpleName()+"-------  onDecodeCompleted   mac:"+mac+"   random:"+randomNumber);
            // A result is built only if a card-read request is still pending; otherwise the
            // decoded data is dropped.
            if (cardCallback != null) {
                CallResult<CardInfo2> result = new CallResult<CardInfo2>();
                CardInfo2 cardInfo = new CardInfo2();
                result.code = 3;
                result.message = "获取卡数据成功...";
                // 1 means an IC card was read
                if (1 == cardMode) {
                    result.status = 0;

                    cardInfo.setCardType(0);
                    cardInfo.setIcData(ByteUtils2.toHex(icData));
                    cardInfo.setCardSerial(ByteUtils2.toHex(cardSerial));
                } else {
                    // Any mode other than 1 is reported as card type 1 with status 1 and an empty
                    // track 1; IC data and the card serial are left unset.
                    result.status = 1;
                    cardInfo.setCardType(1);
                    cardInfo.setTrack1("");
                }
                cardInfo.setTrack2(encTracks);
                cardInfo.setMac(mac);
                cardInfo.setRandom(randomNumber);
                // The reader's random number is set first, then the locally made bytes from
                // startWaitingCard are appended, so the CardInfo2 carries both.
                cardInfo.appendRandom(randomBytes);
                cardInfo.setCardNo(cardNumber);
                result.data = cardInfo;
                Log.e("4testCheckSum", getClass().getSimpleName()+"-------  onDecodeCompleted   cardInfo.getRandom():"+cardInfo.getRandom());
                cardCallback.onResult(-1, result);
                cardCallback = null;
            }
        }

        @Override
        public void onCardSwipeDetected() {
            LogUtil.logInfo("onCardSwipeDetected");
        }

        @Override
        public void EmvOperationWaitiing() {
            LogUtil.logInfo("EmvOperationWaitiing");
            notifyEmvWait();
        }
    };

    private HeadsetMonitor.HeadsetListener helperListener=new HeadsetMonitor.HeadsetListener() {

        @Override
        public void onRemoved() {
            // The device listener is told first; during a scan the listener also gets an empty map
            // to show that no device is present.
            notifyStateReady();
            if (statusListener != null) {
                HashMap<String, DevInfo> deviceTypeList = new HashMap<>();
                statusListener.onDevicesChanged(deviceTypeList);
            }
        }

        @Override
        public void onInserted() {
            // During a scan a single entry is reported, with placeholder name and address text
            // that also serves as its key; with no scan running, the device listener is notified
            // instead.
            if (statusListener != null) {
                HashMap<String, DevInfo> deviceTypeList = new HashMap<>();
                DevInfo devInfo = new DevInfo();
                devInfo.setName("当前插入的设备");
                devInfo.setMacAddress("其他信息未知");
                deviceTypeList.put("其他信息未知", devInfo);
                statusListener.onDevicesChanged(deviceTypeList);
            } else {
                notifyStateIdle();
            }
        }

        @Override
        public void onTimeout() {
            // The scan ends on the monitor's timeout, and the listener is cleared so it gets this
            // notice only once.
            if (statusListener != null) {
                statusListener.onSearchTimeout();
                statusListener = null;
            }
        }
    };

    public void startMonitoring(int sessionType, ScanCallback2 statusListener) {
        // The listener is stored before the monitor is attached so that insert and removal events
        // arriving right away already find it.
        this.statusListener = statusListener;
        readerHelper.attachListener(sessionType, helperListener);
    }

    public void clearStatusListener() {
        if (statusListener != null) {
            // Tells the scan listener the search finished and drops it, so later headset events go
            // to the device listener.
            statusListener.onSearchFinished();
            statusListener = null;
        }
    }
}
