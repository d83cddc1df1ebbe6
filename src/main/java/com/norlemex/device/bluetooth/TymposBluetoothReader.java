/*
 * Adapts the PbocService contract to a PosService card reader: each operation either answers its
 * ResultCallback at once or starts a worker thread that calls the SDK and reports a CallResult
 * whose numeric code tells the caller which step finished or failed. Operations that wait for SDK
 * events install a fresh TymPosListenerAdapter through sdk.setListener before starting the call,
 * so only the most recently installed adapter receives events and a later call replaces an earlier
 * call's handler. The sdk field exists only between init and close, so init must run before any
 * SDK-backed method. Card data produced by startWaitingCard is handed back unchanged by the read
 * and PIN steps, which only echo their CardInfo2 argument with a new code.
 */
package com.norlemex.device.bluetooth;

import android.content.Context;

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
import com.norlemex.b.listener.TymPosListenerAdapter;
import com.cylalix.tymposapi.PosService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class TymposBluetoothReader implements PbocService {
    private PbocService.ListenerCallback listener;
    /**
     * Created in init and set to null by close; every method that dereferences it therefore needs
     * a prior init.
     */
    private PosService sdk;

    /**
     * Both flags are written by finish() and release() on the caller's thread and read by the
     * worker loops in writeAid and writeRid, hence volatile.
     */
    private volatile boolean aidCancelled;
    private volatile boolean ridCancelled;

    private String lastMessage = "";
    
    /**
     * Creates the SDK client and starts its connection with a fixed name string; connectDevice,
     * fetchDeviceInfo and the other SDK calls rely on this having run first.
     */
    public void init (Context context){
    	this.sdk = new PosService(context);
        this.sdk.connectDevice("BlueToothDevice");
    }

    @Override
    public void reset() {}

    @Override
    public void cancel() {}

    /**
     * Releases the SDK on a background thread so the caller does not block.
     */
    @Override
    public void pause() {
        LogUtil.logInfo("interruptTrade");
        // Copies the field into a local so the thread releases the instance present at call time,
        // even if close nulls the field before the thread runs.
        final PosService paused = sdk;
        (new Thread(){
            @Override public void run() {
                paused.release();
            }
        }).start();
    }

    /**
     * Makes a running writeAid loop stop after its current item and report failure code 18.
     */
    @Override public void finish() {
        aidCancelled = true;
    }

    /**
     * Makes a running writeRid loop stop after its current item and report failure code 19.
     */
    @Override public void release() {
        ridCancelled = true;
    }

    @Override public void setDeviceListener(ListenerCallback value) {
        listener = value;
    }

    /**
     * Fixed value; getSession maps it to a DeviceType.
     */
    @Override public int getStatus() {
        return 8;
    }

    /**
     * Reports code 1 when the SDK signals the device opened and code 0 otherwise, both through
     * onDeviceOpened.
     */
    @Override
    public void connectDevice(final DevInfo devInfo, final ResultCallback<Void> callback){
        TymPosListenerAdapter tymPosListener = new TymPosListenerAdapter() {
            @Override public void onDeviceOpened(boolean isOpend) {
                if(isOpend){
                    CallResult<Void> result = new CallResult<Void>();
                    result.code = 1;
                    result.message = "设备连接成功...";
                    callback.onResult(-1, result);
                }else{
                    CallResult<Void> result = new CallResult<Void>();
                    result.code = 0;
                    result.message = "设备连接失败...";
                    callback.onResult(-1, result);
                }
            }
        };
        // The adapter is installed before the open thread starts, so the open event cannot arrive
        // before its handler exists.
        sdk.setListener(tymPosListener);

        (new Thread(){
            @Override public void run() {
                sdk.openDevice(devInfo.getMacAddress());
            }
        }).start();
    }

    /**
     * Runs synchronously on the caller's thread and always reports code 3.
     */
    @Override public void fetchDeviceInfo(final ResultCallback<FetchDevInfo2> callback) {
    	LogUtil.logInfo("ty 63250 fetchDeviceInfo");
    	CallResult<FetchDevInfo2> result = new CallResult<FetchDevInfo2>();
    	FetchDevInfo2 deviceInfo = new FetchDevInfo2();
    	String ksn = sdk.getDeviceSn();
    	// Keeps the serial after its first four characters and prefixes "8600", e.g. serial
    	// "ABCD1234" gives "86001234"; a serial shorter than four characters makes substring
    	// throw.
    	deviceInfo.setKsn("8600" + ksn.substring(4));
    	result.code = 3;
    	result.status = 0;
    	result.message = "设备信息获取成功...";
    	result.data = deviceInfo;
    	callback.onResult(0, result);
    }

    /**
     * Code 6 is reported whenever onDeviceChecked fires, whatever its checked value; checkDevice
     * itself runs on a worker thread.
     */
    @Override public void disconnDevice(ResultCallback<Void> callback) {
    	LogUtil.logInfo("ty 63250 disconnDevice");
    	TymPosListenerAdapter tymPosListener = new TymPosListenerAdapter() {
    		@Override public void onDeviceChecked(boolean checked) {
    			CallResult<Void> result = new CallResult<Void>();
    			result.code = 6;
    			result.status = 0;
    			result.message = "断开设备成功...";
    			callback.onResult(0, result);
    		}
    	};
    	sdk.setListener(tymPosListener);
    	(new Thread(){
    		@Override public void run() {
    			sdk.checkDevice();
    		}
    	}).start();
    }

    /**
     * Works on the hex form of data: the first 32 hex characters (16 bytes) and the rest padded
     * with eight zeros are split out and their lengths logged, e.g. 20 bytes give 40 hex
     * characters, so lengths 32 and 16. Data shorter than 16 bytes makes substring throw.
     */
    @Override
    public void updateWorkKey(byte[] data, ResultCallback<Void> callback) {
    	LogUtil.logInfo("ty 63250 updateWorkKey");
        String key = ByteUtils2.toHex(data);
        String psamId = key.substring(0, 32);
        String checkValue = key.substring(32) + "00000000";

        TymPosListenerAdapter tymPosListener = new TymPosListenerAdapter() {
            @Override public void onStatusChecked(boolean[] status) {
                CallResult<Void> result = new CallResult<Void>();
                // Success needs the first three flags all true, so the SDK must deliver an array
                // of at least three entries.
                if(status[0] && status[1] && status[2])
                {
                    result.code = 17;
                    result.message = "载入工作密钥成功...";
                }else{
                    result.code = 15;
                    result.message = "写入工作密钥失败...";
                }
                callback.onResult(-1, result);
            }
        };

        LogUtil.logInfo("pinkey length:"+psamId.length()+" checkValue length:"+checkValue.length());
        sdk.setListener(tymPosListener);
        // Unlike most operations here this SDK call runs on the caller's thread, with the full hex
        // string passed in all three positions.
        sdk.checkStatus(key, key, key);
    }

    /**
     * Checks each AID with sdk.isValid in order on a worker thread; a null or empty array, the
     * first invalid entry or a cancellation yields code 18, and success yields code 16. For
     * ["A","B"] with "B" invalid, the loop stops at "B" and code 18 is sent.
     */
    @Override
    public void writeAid(final String[] aids, final ResultCallback<Void> callback) {
    	LogUtil.logInfo("ty 63250 writeAid");
        // Cleared before the thread starts so a finish from an earlier call does not cancel this
        // one; a finish arriving after this point does.
        aidCancelled = false;
        (new Thread(){
            @Override public void run() {
                boolean isSucc = aids != null && aids.length > 0;
                if(isSucc){
                    for(String item : aids){
                        isSucc = isSucc && sdk.isValid(item);
                        if(!isSucc || aidCancelled) break;
                    }
                }
                LogUtil.logError("updateAID isSucc: "+isSucc);
                // The flag is read again here, so a finish that lands after the last item still
                // turns the result into a failure.
                if(isSucc && !aidCancelled){
                    CallResult<Void> result = new CallResult<Void>();
                    result.code = 16;
                    result.status = 0;
                    result.message = "写入Aid数据成功...";
                    callback.onResult(-1, result);
                }else{
                    CallResult<Void> result = new CallResult<Void>();
                    result.code = 18;
                    result.message = "写入Aid数据失败";
                    callback.onResult(-1, result);
                }
            }
        }).start();
    }

    /**
     * Same pattern as writeAid, authenticating each entry with sdk.authenticate; success reports
     * code 17, the same value updateWorkKey uses for success, and failure or cancellation reports
     * code 19.
     */
    @Override
    public void writeRid(final String[] rids, final ResultCallback<Void> callback) {
    	LogUtil.logInfo("ty 63250 writeRid");
        // Cleared before the thread starts, so only a release made during this call cancels it.
        ridCancelled = false;
        (new Thread() {
            @Override
            public void run() {
                boolean isSucc = rids != null && rids.length > 0;
                if (isSucc) {
                    for (String item : rids) {
                        isSucc = isSucc && sdk.authenticate(item);
                        if (!isSucc || ridCancelled)
                            break;
                    }
                }
                LogUtil.logError("updateRID isSucc: " + isSucc);
                CallResult<Void> result = new CallResult<Void>();
                if (isSucc && !ridCancelled) {
                    result.code = 17;
                    result.status = 0;
                    result.message = "写入Rid数据成功...";
                    callback.onResult(-1, result);
                }
                else{
                    result.code = 19;
                    result.message = "写入Rid数据失败...";
                    callback.onResult(-1, result);
                }
            }
        }).start();
    }

    /**
     * Shared failure report for startWaitingCard: code 2 with no card data.
     */
    private void notifySwipeFailed(ResultCallback callback){
        LogUtil.logInfo("waitingCardFail");
        CallResult result = new CallResult<>();
        result.code = 2;
        result.message = "刷卡失败";
        callback.onResult(-1, result);
    }

    @Override
    public void startWaitingCard(final long timeout, final String amount, int type, final ResultCallback<CardInfo2> callback) {
    	// Replaces whatever adapter an earlier operation installed; its onReleased does nothing.
    	TymPosListenerAdapter tymPosListener = new TymPosListenerAdapter() {
            @Override public void onReleased() {
            }
        };
        sdk.setListener(tymPosListener);
        (new Thread(){
            @Override public void run() {
                setName("swipeCardThread");
                // Converts milliseconds to whole seconds, truncating, then narrows to a byte, e.g.
                // 60000 ms gives 60, while 300000 ms gives 300, which wraps to 44.
                int t = (int) (timeout/1000);
                byte byteTimeout = (byte) t;
                Date date = new Date();
                SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
                // Twelve digits, two per field from year to second, in the device's local time
                // zone.
                String tradeTime = df.format(date);

                // a zero amount uses trade type 0x31
                byte tradeType = 0x00;
                // The amount must be a decimal integer string; a null or non-numeric value throws
                // NumberFormatException on this worker thread and no callback is made.
                if(Long.parseLong(amount) ==0){
                    tradeType = 0x31;
                }

                LogUtil.logInfo("amount： " + amount);
                LogUtil.logInfo("tradeTime： " + tradeTime);
                LogUtil.logInfo("tradeType： " + tradeType);
                LogUtil.logInfo("byteTimeout： " + byteTimeout);

                // Blocks this worker thread until the SDK returns the transaction result map.
                Map ret = sdk.executeTransaction(amount, tradeTime, tradeType, byteTimeout);

                // A null map or any errorCode other than "9000" is reported as swipe failure.
                if (ret != null && "9000".equals(ret.get("errorCode"))) {
                    String cardMode = (String) ret.get("cardType");
                    // Only "01" (IC, card type 0, status 0) and "00" (magnetic stripe, card type
                    // 1, status 1) produce card data; any other or missing cardType value is
                    // reported as swipe failure.
                    if("01".equals(cardMode)){
                        LogUtil.logInfo("waiting onRequestOnlineProcess");
                        // 联机处理
                        CallResult result = new CallResult<>();
                        CardInfo2 cardProp = new CardInfo2();
                        result.code = 3;
                        result.status = 0;
                        cardProp.setCardType(0);
                        cardProp.setIcData((String) ret.get("icData"));
                        cardProp.setCardSerial((String) ret.get("cardSeqNum"));
                        cardProp.setCardNo((String) ret.get("cardNumber"));
                        cardProp.setTrack2((String) ret.get("encTrack2Ex")); //二磁道密文
                        result.data = cardProp;

                        LogUtil.logInfo("CardInfo received, cardType: 0");

                        callback.onResult(-1, result);

                    }else if("00".equals(cardMode)){
                        LogUtil.logInfo("DoTradeResult.MCR");
                        CallResult result = new CallResult<>();
                        CardInfo2 cardProp = new CardInfo2();
                        // Only the stripe branch reads the third-track field; the IC branch fills
                        // ICC data and the card sequence number instead.
                        String track3 = (String) ret.get("encTrack3Ex"); //三磁道密文

                        result.code = 3;
                        result.status = 1;
                        cardProp.setCardType(1);
                        // The first track is always left empty for stripe cards.
                        cardProp.setTrack1("");
                        cardProp.setTrack3(track3);
                        cardProp.setCardNo((String) ret.get("cardNumber"));
                        cardProp.setTrack2((String) ret.get("encTrack2Ex")); //二磁道密文
                        result.data = cardProp;

                        LogUtil.logInfo("CardInfo received, cardType: 1");

                        callback.onResult(-1, result);
                    }else{
                        notifySwipeFailed(callback);
                    }
                } else{
                    notifySwipeFailed(callback);
                }
            }
        }).start();
    }

    /**
     * Sends two callbacks from one CallResult object: first code 6 with no data, then the same
     * object changed to code 14 carrying cardInfo, so a caller that keeps the first reference
     * later sees the second values. The type and text arguments are not used.
     */
    @Override
    public void readerCardIcData(final CardInfo2 cardInfo, byte type, String text, final ResultCallback<CardInfo2> callback){
        LogUtil.logInfo("readerCardIcData");
        (new Thread(){
            @Override public void run() {
                CallResult<CardInfo2> result = new CallResult<CardInfo2>();
                result.code = 6;
                result.message = "读取IC卡数据完成...";
                callback.onResult(-1, result);
                result.code = 14;
                result.message = "等待发起输入密码...";
                result.data = cardInfo;
                callback.onResult(-1, result);
            }
        }).start();
    }

    /**
     * Echoes cardInfo back with code 13 and status 6; amount and text are not used.
     */
    @Override
    public void readerCardDataCipher(final CardInfo2 cardInfo, final long amount, String text, final ResultCallback<CardInfo2> callback) {
        (new Thread(){
            @Override public void run() {
                CallResult result = new CallResult();
                result.code = 13;
                result.message = "读取磁条卡数据完成...";
                result.data = cardInfo;
                result.status = 6;
                callback.onResult(-1, result);
            }
        }).start();
    }

    @Override
    public void readerCardNFCData(CardInfo2 cardInfo, byte field, String pan, ResultCallback<CardInfo2> callback) {
    }

    /**
     * Echoes cardInfo back with code 11 and status 6; amount and text are not used.
     */
    @Override
    public void inputPin(final CardInfo2 cardInfo, final long amount, String text, final ResultCallback<CardInfo2> callback) {
        (new Thread(){
            @Override public void run() {
                CallResult result = new CallResult();
                result.code = 11;
                result.message = "应用层输入和加密密码...";
                result.data = cardInfo;
                result.status = 6;
                callback.onResult(-1, result);
            }
        }).start();
    }

    /**
     * Same result as inputPin: code 11, status 6 and the card data unchanged.
     */
    @Override
    public void inputPin4IC(final CardInfo2 cardInfo, String text, long amount, final ResultCallback<CardInfo2> callback) {
        (new Thread(){
            @Override public void run() {
                CallResult result = new CallResult();
                result.code = 11;
                result.message = "应用层输入和加密密码...";
                result.data = cardInfo;
                result.status = 6;
                callback.onResult(-1, result);
            }
        }).start();
    }

    @Override
    public void inputPinNFC(final CardInfo2 cardInfo, String text, long amount, ResultCallback<CardInfo2> callback) {
    }

    /**
     * Decodes text from hex and asks the SDK for a MAC with first argument 0; onMacReceived
     * reports code 8 with the MAC as hex, or code 7 when the SDK passes null.
     */
    @Override
    public void calculateMac(final String text, final ResultCallback<String> callback) {
        LogUtil.logInfo("calculateMac--->");
        TymPosListenerAdapter tymPosListener = new TymPosListenerAdapter() {
            @Override public void onMacReceived(byte[] mac) {
                if(mac != null){
                    CallResult<String> result = new CallResult<String>();
                    result.code = 8;
                    result.message = "计算mac成功...";
                    result.data = ByteUtils2.toHex(mac);
                    callback.onResult(-1, result);
                }else{
                    CallResult<String> result = new CallResult<String>();
                    result.code = 7;
                    result.message = "计算Mac失败...";
                    callback.onResult(-1, result);
                }
            }
        };
        sdk.setListener(tymPosListener);
        (new Thread(){
            @Override public void run() {
                sdk.calculateMac(0, ByteUtils2.fromHex(text));
            }
        }).start();
    }

    /**
     * Sends the tag name and the hex form of its bytes to buildCardData; a non-null hex reply is
     * decoded into NotifyPbocData with code 10, and null gives code 9.
     */
    @Override
    public void onLineICProcess(final NamedData data, final ResultCallback<NotifyPbocData> callback) {
        LogUtil.logInfo("onLineICProcess");
        (new Thread(){
            @Override public void run() {
                String result = sdk.buildCardData(data.getName(), ByteUtils2.toHex(data.getBytes()));
                if(result != null){
                    NotifyPbocData notifyPbocData = new NotifyPbocData();
                    notifyPbocData.setResult(ByteUtils2.fromHex(result));
                    CallResult<NotifyPbocData> result1 = new CallResult();
                    result1.code = 10;
                    result1.message = "IC回调数据写入成功...";
                    result1.data = notifyPbocData;
                    callback.onResult(-1, result1);
                }else{
                    CallResult<NotifyPbocData> result1 = new CallResult();
                    result1.code = 9;
                    result1.message = "IC数据写入失败...";
                    callback.onResult(-1, result1);
                }
            }
        }).start();
    }

    /**
     * Answers synchronously with code 18, the same value writeAid uses for failure, whatever
     * amount and readFlag are.
     */
    @Override
    public void display(final String amount, final long readFlag, final ResultCallback<Void> callback) {
        CallResult<Void> result = new CallResult<Void>();
        result.code = 18;
        callback.onResult(-1, result);
    }

    /**
     * Reports code 20 when the SDK is ready and 21 otherwise, checked on a worker thread.
     */
    @Override
    public void finalPBOC(final ResultCallback<Void> callback) {
        (new Thread(){
            @Override public void run() {
                if(sdk.isReady()){
                    CallResult<Void> result = new CallResult<Void>();
                    result.code = 20;
                    callback.onResult(-1, result);
                }else{
                    CallResult<Void> result = new CallResult<Void>();
                    result.code = 21;
                    callback.onResult(-1, result);
                }
            }
        }).start();
    }

    /**
     * Captures sdk before nulling it so the background close still has the instance; a second
     * close finds sdk null and starts no thread.
     */
    @Override
    public void close() {
        final PosService closing = sdk;
        if (closing != null) {
            (new Thread(){
                @Override public void run() {
                    closing.close();
                }
            }).start();
        }
        sdk = null;
        listener = null;
        // Resetting both flags leaves no stale cancellation for the next session after init.
        aidCancelled = false;
        ridCancelled = false;
    }

    /**
     * Always yields the DeviceType for status 8, because getStatus returns a constant.
     */
    @Override
    public DeviceType getSession() {
        return DeviceType.fromValue(this.getStatus());
    }
}
