/*
 * Adapts a CAFSwiperController card reader to the PbocService interface. init creates the
 * controller once, with a listener that logs each device event and forwards it to a handler method
 * on this object. Each request method stores its ResultCallback in the shared callback field
 * before starting the device call, and the handler reports to whichever callback is stored when
 * the event arrives. Some requests answer immediately without the device, and a few run on a new
 * thread and report to the callback passed to them. getErrorInfo turns device error codes into a
 * status and a message.
 */
package com.norlemex.device.bluetooth;

import android.content.Context;
import android.text.TextUtils;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.inter.AFCardType;
import com.zenrebex.anf01.lib.inter.AFSwiperControllerListener;
import com.zenrebex.anf01.lib.inter.CAFSwiperController;
import com.zenrebex.anf01.lib.inter.FinalPBOCListener;
import com.norlemex.config.DeviceType;
import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device.PbocService;
import com.norlemex.device.PbocService.ListenerCallback;
import com.norlemex.b.listener.ResultCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwiperAdapter implements PbocService {
    /**
     * Created by init and set to null by close; every device-facing method dereferences it.
     */
    public CAFSwiperController swiperController;
    /**
     * Told only about a disconnect with code 0, through notifyListener.
     */
    public ListenerCallback listener;
    /**
     * One callback shared by all requests; each request overwrites it, so a request started before
     * an earlier device event arrives receives that earlier event's result. It is raw-typed so
     * handlers can pass it any CallResult.
     */
    public ResultCallback callback;

    /**
     * Does nothing while a controller exists, so calling it twice keeps the first context and
     * listener. The listener forwards to overridable methods, which lets subclasses such as
     * PinSwiperAdapter change event handling.
     */
    public void init(Context context) {
        if (swiperController == null) {
            swiperController = new CAFSwiperController(context, new AFSwiperControllerListener() {
                @Override
                public void onDeviceScanning() {
                    LogUtil.logInfo("AFPOS_01 onDeviceScanning....");
                }

                @Override
                public void onDeviceScanStopped() {
                    LogUtil.logInfo("AFPOS_01 onDeviceScanStopped....");
                }

                @Override
                public void onDeviceListRefresh(int i, List<AFBleDevice> list) {
                    LogUtil.logInfo("AFPOS_01 onDeviceListRefresh....");
                }

                @Override
                public void onDeviceConnected() {
                    LogUtil.logInfo("AFPOS_01 onDeviceConnected....连接成功");
                    onConnected();
                }

                @Override
                public void onDeviceConnectedFailed(int result) {
                    LogUtil.logInfo("AFPOS_01 onDeviceConnectedFailed....连接失败 code:" + result);
                    onConnectFailed();
                }

                @Override
                public void onDeviceDisconnected(int result) {
                    handleDisconnect(result);
                }

                @Override
                public void onDetectedCard(AFCardType cardType) {
                    LogUtil.logInfo("AFPOS_01 onDetectedCard CardType:" + cardType.toString());
                }

                @Override
                public void onReturnDeviceInfo(int result, Map<String, String> map) {
                    LogUtil.logInfo("AFPOS_01 onReturnDeviceInfo code:" + result + "\nDeviceInfo map:" + map);
                    handleDeviceInfo(result, map);
                }

                @Override
                public void onWaitingForCardSwipe() {
                    LogUtil.logInfo("AFPOS_01 onWaitingForCardSwipe....");
                }

                @Override
                public void onReturnCardInfo(int result, Map<String, String> map) {
                    LogUtil.logInfo("AFPOS_01 onReturnCardInfo code : " + result);
                    handleCardInfo(result, map);
                }

                @Override
                public void onNeedInsertICCard() {
                    LogUtil.logInfo("AFPOS_01 onNeedInsertICCard....");
                }

                @Override
                public void onPBOCTwo(int code, String res) {
                    LogUtil.logInfo("AFPOS_01 onPBOCTwo....code:" + code + "\nonPBOCTwo res:" + res);
                    onPbocResult(code, res);
                }

                @Override
                public void onReturnPinBlock(int code, Map<String, String> map) {
                    LogUtil.logInfo("AFPOS_01 onReturnPinBlock code:" + code);
                    onPinBlockReturned(code, map);
                }
            });
        }
    }

    /**
     * Drops the controller and both callbacks. Any call other than init afterwards
     * throws NullPointerException.
     */
    @Override
    public void close() {
        swiperController.clearController();
        swiperController = null;
        callback = null;
        listener = null;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onLoseConnect();
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void release() {
    }

    /**
     * Cancels a pending swipe on the device; no result is sent to the stored callback here.
     */
    @Override
    public void pause() {
        LogUtil.logInfo("interruptCancelTrade");
        swiperController.cancleSwipe();
    }

    @Override
    public void reset() {
    }

    @Override
    public void finish() {
    }

    @Override
    public void setDeviceListener(ListenerCallback listener) {
        this.listener = listener;
    }

    @Override
    public int getStatus() {
        return 10;
    }

    @Override
    public DeviceType getSession() {
        return DeviceType.fromValue(10);
    }

    @Override
    public void connectDevice(DevInfo devInfo, ResultCallback<Void> resultCallback) {
        // The callback is stored first because onConnected or onConnectFailed reports the outcome
        // to it. A null devInfo starts no connection attempt.
        this.callback = resultCallback;
        LogUtil.logInfo("AFPOS_01 connectDevice...." + devInfo);
        if (devInfo != null) {
            swiperController.connectDevice(devInfo.getMacAddress(), 20L);
        }
    }

    @Override
    public void fetchDeviceInfo(ResultCallback<FetchDevInfo2> resultCallback) {
        // The answer arrives later through onReturnDeviceInfo and handleDeviceInfo.
        this.callback = resultCallback;
        swiperController.getDeviceInfo();
    }

    @Override
    public void disconnDevice(ResultCallback<Void> result) {
        this.callback = result;
        // Completion is reported by handleDisconnect when the device sends a nonzero disconnect
        // code.
        swiperController.disconnectDevice();
    }

    @Override
    public void updateWorkKey(final byte[] bytes, final ResultCallback<Void> resultCallback) {
        this.callback = resultCallback;
        // Key import blocks, so it runs off the caller's thread. The result is delivered on that
        // thread to the callback passed to this call.
        new Thread() {
            @Override
            public void run() {
                // The same hex encoding of bytes is passed for all three key arguments. The call
                // blocks, and a return value of 0 means success.
                int result = swiperController.importSessionKey(ByteUtils2.toHex(bytes), ByteUtils2.toHex(bytes), ByteUtils2.toHex(bytes));
                CallResult<Void> callResult = new CallResult<Void>();
                LogUtil.logInfo("updateWorkKey result:" + result);
                // Success reports code 17, the same code writeRid uses; failure reports 15.
                if (result == 0) {
                    callResult.code = 17;
                    callResult.message = "载入工作密钥成功...";
                } else {
                    callResult.code = 15;
                    callResult.message = "写入工作密钥失败...";
                }
                resultCallback.onResult(-1, callResult);
            }
        }.start();
    }

    @Override
    public void writeAid(String[] strings, ResultCallback<Void> result) {
        this.callback = result;
        // Reports success at once; the AID strings are not sent to the device.
        CallResult<Void> callResult = new CallResult<Void>();
        callResult.code = 16;
        callResult.status = 0;
        callResult.message = "写入Aid数据成功...";
        callback.onResult(-1, callResult);
    }

    @Override
    public void writeRid(String[] strings, ResultCallback<Void> result) {
        this.callback = result;
        // Reports success at once without writing the RID strings.
        CallResult<Void> callResult = new CallResult<Void>();
        callResult.code = 17;
        callResult.status = 0;
        callResult.message = "写入Rid数据成功...";
        callback.onResult(-1, callResult);
    }

    @Override
    public void startWaitingCard(long timeout, String amount, int type, ResultCallback<CardInfo2> result) {
        LogUtil.logInfo("AFPOS_01 启动刷卡....");
        this.callback = result;
        // Milliseconds are truncated to seconds, so 15999 becomes 15.
        int timeout_s = (int) (timeout / 1000L);
        //金额为0时使用不同的交易参数
        Integer cashBack;
        // amount must be a decimal integer string, or parseLong throws NumberFormatException
        // before the device is touched. "0" selects 4 and "1200" selects 2.
        if (Long.parseLong(amount) == 0L) {
            cashBack = new Integer(4);
        } else {
            cashBack = new Integer(2);
        }
        swiperController.setTradeParam(1, cashBack);
        swiperController.startPos(amount, timeout_s);
    }

    @Override
    public void readerCardDataCipher(CardInfo2 cardInfo, long timeout, String message, ResultCallback<CardInfo2> result) {
        this.callback = result;
        LogUtil.logInfo("AFPOS_01 读取磁条卡信息....");
        // Returns the given card unchanged and reads no track data from the device.
        CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
        callResult.code = 13;
        callResult.message = "磁条数据读取完成...";
        callResult.data = cardInfo;
        callback.onResult(-1, callResult);
    }

    @Override
    public void readerCardNFCData(CardInfo2 cardInfo2, byte b, String s, ResultCallback<CardInfo2> result) {
    }

    @Override
    public void inputPin(CardInfo2 cardInfo, long timeout, String message, ResultCallback<CardInfo2> result) {
        this.callback = result;
        LogUtil.logInfo("AFPOS_01 inputPin....");
        // Does not prompt on the device: status 6 with code 11 hands PIN entry to the caller.
        // PinSwiperAdapter overrides this to ask the device instead.
        CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
        callResult.code = 11;
        callResult.message = "应用层输入和加密密码...";
        callResult.data = cardInfo;
        callResult.status = 6;
        callback.onResult(-1, callResult);
    }

    /**
     * Same handling as inputPin, for the IC path.
     */
    @Override
    public void inputPin4IC(CardInfo2 cardInfo2, String s, long timeout, ResultCallback<CardInfo2> result) {
        this.callback = result;
        LogUtil.logInfo("AFPOS_01 inputPin4IC....");
        CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
        callResult.code = 11;
        callResult.message = "应用层输入和加密密码...";
        callResult.data = cardInfo2;
        callResult.status = 6;
        callback.onResult(-1, callResult);
    }

    @Override
    public void inputPinNFC(CardInfo2 cardInfo2, String s, long l, ResultCallback<CardInfo2> result) {

    }

    @Override
    public void readerCardIcData(final CardInfo2 cardInfo, byte b, String s, final ResultCallback<CardInfo2> result) {
        this.callback = result;
        LogUtil.logInfo("AFPOS_01 读取IC卡信息 ....");
        // Two results reach the passed callback in order on a new thread: code 6 first, then code
        // 14 with the card attached.
        new Thread() {
            @Override
            public void run() {
                CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
                callResult.code = 6;
                callResult.message = "读取IC卡数据完成...";
                result.onResult(-1, callResult);
                callResult.code = 14;
                callResult.message = "等待发起输入密码...";
                callResult.data = cardInfo;
                result.onResult(-1, callResult);
            }
        }.start();
    }

    @Override
    public void calculateMac(final String macInput, final ResultCallback<String> result) {
        this.callback = result;
        new Thread() {
            @Override
            public void run() {
                // Blocks until the device returns a map whose "code" string is parsed as an int.
                // "0" yields code 8 with the MAC in data; any other number yields code 7.
                Map<String, String> map = swiperController.getMac(macInput);
                String code = map.get("code");
                String data = map.get("data");
                if (Integer.parseInt(code) == 0) {
                    CallResult<String> callResult = new CallResult<String>();
                    callResult.code = 8;
                    callResult.message = "获取mac结果成功...";
                    callResult.data = data;
                    result.onResult(-1, callResult);
                } else {
                    CallResult<String> callResult = new CallResult<String>();
                    callResult.code = 7;
                    callResult.message = "计算mac失败";
                    result.onResult(-1, callResult);
                }
            }
        }.start();
    }

    //IC卡回调结果处理
    @Override
    public void onLineICProcess(NamedData icData, ResultCallback<NotifyPbocData> result) {
        this.callback = result;
        // The device's answer comes back through onPBOCTwo into onPbocResult, using the callback
        // stored here.
        LogUtil.logInfo("AFPOS_01 onLineICProcess AuthCode:" + icData.getName() + "\n data:" + ByteUtils2.toHex(icData.getBytes()));
        //8A02: 授权响应码标签及长度
        swiperController.sendOnlineTransResult(0, "8A02" + ByteUtils2.toHex(icData.getName().getBytes()) + ByteUtils2.toHex(icData.getBytes()));
    }

    @Override
    public void display(String data, long timeout, ResultCallback<Void> result) {
        this.callback = result;
        LogUtil.logInfo("AFPOS_01 display ");
        CallResult<Void> callResult = new CallResult<Void>();
        callResult.code = 18;
        callResult.message = this.getClass().getSimpleName() + " display() 屏显成功（模拟）";
        callback.onResult(-1, callResult);
    }

    @Override
    public void finalPBOC(final ResultCallback<Void> callback) {
        this.callback = callback;
        LogUtil.logInfo("AFPOS_01 finalPBOC....");
        // Reports code 21 when the device confirms the stop and code 20 on error, both to the
        // callback passed in.
        swiperController.transSuccess(new FinalPBOCListener() {
            @Override
            public void onPBOCStopSuccess() {
                CallResult<Void> callResult = new CallResult<Void>();
                callResult.code = 21;
                callback.onResult(-1, callResult);
            }

            @Override
            public void onError(int i, String s) {
                CallResult<Void> callResult = new CallResult<Void>();
                callResult.code = 20;
                callback.onResult(-1, callResult);
            }
        });
    }

    //IC回调数据写入
    public void onPbocResult(int res, String errorMsg) {
        // On result 1 the string argument is hex data, which is decoded into NotifyPbocData. Any
        // other value goes through getErrorInfo and is reported as code 9.
        if (1 == res) {
            NotifyPbocData data = new NotifyPbocData();
            data.setResult(ByteUtils2.fromHex(errorMsg));
            CallResult<NotifyPbocData> callResult = new CallResult<NotifyPbocData>();
            callResult.code = 10;
            callResult.message = "IC回调数据写入成功...";
            callResult.data = data;
            if (callback != null) {
                callback.onResult(-1, callResult);
            }
        } else {
            CallResult<NotifyPbocData> callResult = new CallResult<NotifyPbocData>();
            Map<String, String> errorInfo = getErrorInfo(res);
            callResult.code = 9;
            callResult.status = Integer.valueOf(errorInfo.get("errorCode"));
            callResult.message = errorInfo.get("errorMsg");
            if (callback != null) {
                callback.onResult(-1, callResult);
            }
        }
    }

    //初始化读卡成功与否
    public void handleCardInfo(int code, Map<String, String> cardInfo) {
        // Turns a card-read event into code 3 with a CardInfo2, or code 2 on failure. The card
        // type is read from the controller, not from the map.
        CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
        CardInfo2 cardInfo2 = new CardInfo2();
        if (code == 0) {
            AFCardType type = swiperController.getCardType();
            String cardNum = cardInfo.get("CARDNUMBER");
            String track1 = cardInfo.get("TRACK1");
            String track2 = cardInfo.get("TRACK2");
            String track3 = cardInfo.get("TRACK3");
            // A card number that is missing or empty ends the read early: code 2 with status 5 and
            // no data.
            if (TextUtils.isEmpty(cardNum)) {
                //卡号为空
                callResult.code = 2;
                callResult.status = 5;
                callResult.message = "卡号为空";
                if (callback != null) {
                    callback.onResult(-1, callResult);
                }
                return;
            }
            cardInfo2.setTrack1(track1);
            cardInfo2.setTrack3(track3);
            cardInfo2.setCardNo(cardNum);
            cardInfo2.setTrack2(track2);
            // Status becomes 1 for magnetic, 0 for a chip card with data, -1 for a chip or
            // composite card it cannot use, and -2 for contactless.
            switch (type) {
                case MAGNETIC_CARD://刷磁条卡
                    callResult.status = 1;
                    break;
                case IC_CARD://插IC卡
                case COMPOSITE_CARD://复合卡
                    String icData = cardInfo.get("ICDATA");
                    String cardSerial = cardInfo.get("CRDSQN");
                    // Composite cards share the IC branch but always get -1. A plain IC card gets
                    // 0 only when both ICDATA and CRDSQN are non-empty.
                    if (type != AFCardType.COMPOSITE_CARD) {
                        if (!TextUtils.isEmpty(icData) && !TextUtils.isEmpty(cardSerial)) {
                            callResult.status = 0;
                            cardInfo2.setIcData(icData);
                            cardInfo2.setCardSerial(cardSerial);
                        } else {
                            callResult.status = -1;
                        }
                    } else {
                        callResult.status = -1;
                    }
                    break;
                case RF_CARD://非接触卡
                    callResult.status = -2;
                    break;
            }
            callResult.code = 3;
            // The status doubles as the card type, which PinSwiperAdapter later tests (1 for
            // magnetic, 0 for chip).
            cardInfo2.setCardType(callResult.status);
            callResult.data = cardInfo2;
        } else {
            Map<String, String> errorInfo = getErrorInfo(code);
            callResult.code = 2;
            callResult.status = Integer.valueOf(errorInfo.get("errorCode"));
            callResult.message = errorInfo.get("errorMsg");
        }
        if (callback != null) {
            callback.onResult(-1, callResult);
        }
    }


    //设备信息获取回调
    public void handleDeviceInfo(int code, Map<String, String> deviceInfo) {
        // Only the KSN is copied into the result. Unlike most handlers, this reports with a first
        // argument of 0 instead of -1.
        CallResult<FetchDevInfo2> callResult = new CallResult<FetchDevInfo2>();
        if (code == 0) {
            String terminalSn = deviceInfo.get("TERMINALSN");
            String ksn = deviceInfo.get("KSN");
            String init = deviceInfo.get("INIT");
            FetchDevInfo2 devInfo = new FetchDevInfo2();
            devInfo.setKsn(ksn);
            callResult.code = 3;
            callResult.status = 0;
            callResult.message = "设备信息获取成功...";
            callResult.data = devInfo;
        } else {
            Map<String, String> errorInfo = getErrorInfo(code);
            callResult.code = 4;
            callResult.status = Integer.valueOf(errorInfo.get("errorCode"));
            callResult.message = errorInfo.get("errorMsg");
        }
        if (callback != null) {
            callback.onResult(0, callResult);
        }
    }


    //设备断开回调
    public void handleDisconnect(int code) {
        // Code 0 tells the device listener the connection was lost and leaves the callback alone.
        // Any other code, say 3, reports code 6 "disconnected" to the stored callback.
        if (code == 0) {
            notifyListener();
        } else {
            LogUtil.logInfo("AFPOS_01 onDeviceDisconnected....已断开连接！");
            CallResult<Void> callResult = new CallResult<Void>();
            callResult.code = 6;
            callResult.status = 0;
            callResult.message = "断开设备成功...";
            if (callback != null) {
                callback.onResult(0, callResult);
            }
        }
    }

    /**
     * Reports code 0 to the stored callback; no error status is attached.
     */
    public void onConnectFailed() {
        CallResult<Void> callResult = new CallResult<Void>();
        callResult.code = 0;
        callResult.message = "设备连接失败...";
        if (callback != null) {
            callback.onResult(-1, callResult);
        }
    }

    /**
     * Reports code 1 to the stored callback, which connectDevice normally sets.
     */
    public void onConnected() {
        CallResult<Void> callResult = new CallResult<Void>();
        callResult.code = 1;
        callResult.message = "设备连接成功...";
        if (callback != null) {
            callback.onResult(-1, callResult);
        }
    }

    /**
     * Hook that does nothing here; PinSwiperAdapter overrides it to finish a device PIN request.
     */
    public void onPinBlockReturned(int code, Map<String, String> pinBlock) {
    }

    /**
     * 报错信息获取
     */
    public Map<String, String> getErrorInfo(int code) {
        String errorMsg;
        int errorStatus;
        switch (code) {
            case 3012:  //操作取消
            case 3013:  //操作取消
            case 4002:  //操作取消
            case 4003:  //操作取消
                errorMsg = "操作取消";
                errorStatus = 2;
                break;
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 5005:
            case 5006:
            case 5007:
            case 5008:
            case 5009:
            case 5010:
                errorMsg = "操作超时";
                errorStatus = 4;
                break;
            default:
                errorMsg = "操作失败";
                errorStatus = 5;
                break;
        }
        Map<String, String> errorMap = new HashMap<String, String>();
        errorMap.put("errorCode", String.valueOf(errorStatus));
        errorMap.put("errorMsg", errorMsg);
        return errorMap;
    }
}
