/*
 * Adapts an asynchronous card-terminal SDK device (IMposDevice) to the PbocService interface. Each
 * service method builds the SDK's request object, starts the device call, and turns the listener's
 * success or failure into a CallResult passed to the caller's ResultCallback. The device field is
 * created only by init, using the type stored by setDeviceType, so setDeviceType and then init
 * must run before any other method; otherwise device is null. Failures go through applyErrorCode,
 * and card reads fill a caller-owned CardInfo2 that the later PIN-entry methods reuse for the card
 * number.
 */
package com.norlemex.device.bluetooth;

import android.content.Context;
import android.text.TextUtils;

import com.norlemex.config.DeviceType;
import com.norlemex.cnepayinterfacelib.CalculateMacListener;
import com.norlemex.cnepayinterfacelib.CallbackPBOCData;
import com.norlemex.cnepayinterfacelib.CardInfo;
import com.norlemex.cnepayinterfacelib.CloseDeviceListener;
import com.norlemex.cnepayinterfacelib.ConnectDeviceListener;
import com.norlemex.cnepayinterfacelib.DeviceLoseListener;
import com.norlemex.cnepayinterfacelib.DisplayLineBean;
import com.norlemex.cnepayinterfacelib.DisplayLinesListener;
import com.norlemex.cnepayinterfacelib.FetchDevInfo;
import com.norlemex.cnepayinterfacelib.FetchDevInfoListener;
import com.norlemex.cnepayinterfacelib.IMposDevice;
import com.norlemex.cnepayinterfacelib.InputPinBean;
import com.norlemex.cnepayinterfacelib.InputPinListener;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.cnepayinterfacelib.OnLineICProcessListener;
import com.norlemex.cnepayinterfacelib.PbocStopListener;
import com.norlemex.cnepayinterfacelib.ReadCipherListener;
import com.norlemex.cnepayinterfacelib.ReadICListener;
import com.norlemex.cnepayinterfacelib.SwipeCardBean;
import com.norlemex.cnepayinterfacelib.UpdateICPublicKeyListener;
import com.norlemex.cnepayinterfacelib.UpdateWorkingKeyListener;
import com.norlemex.cnepayinterfacelib.WaitCardListener;
import com.norlemex.cnepayinterfacelib.WorkKeyData;
import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DeviceFactory;
import com.norlemex.device.DevInfo;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device.PbocService;
import com.norlemex.b.listener.ResultCallback;

import java.util.Arrays;
import java.util.Locale;

/**
 * Each listener below is an anonymous inner class that calls getStatus() when it fires, so log
 * lines carry the device type held at callback time, not at request time.
 */
public class NorlemexDeviceAdapter implements PbocService {

    /**
     * Null until init runs; every method other than init, cancel, reset, getStatus, setDeviceType
     * and getSession dereferences it.
     */
    private IMposDevice device;
    /**
     * Defaults to 0 until setDeviceType is called; it is passed to DeviceFactory in init and
     * mapped to a DeviceType by getSession.
     */
    private int deviceType;

    /**
     * Reads the type through getStatus, so setDeviceType must be called first; if it is not, the
     * factory receives 0.
     */
    public void init(Context context) {
        LogUtil.logInfo(getStatus() + " init SDK！");
        device = DeviceFactory.createDevice(getStatus(), context);
    }

    /**
     * cancel and reset make no device call and report nothing to any callback.
     */
    @Override
    public void cancel() {
    }

    @Override
    public void reset() {
    }

    /**
     * 打断
     */
    @Override
    public void pause() {
        // pause, finish and release all send the same interruptCMD to the device and differ only
        // in their log text.
        LogUtil.logInfo(getStatus() + " interruptTrade start！");
        device.interruptCMD();
    }

    @Override
    public void finish() {
        LogUtil.logInfo(getStatus() + " interruptWriteAid start！");
        device.interruptCMD();
    }

    @Override
    public void release() {
        LogUtil.logInfo(getStatus() + " interruptWriteRid start！");
        device.interruptCMD();
    }

    /**
     * 连接设备
     *
     * @param devInfo 设备名称和地址
     */
    @Override
    public void connectDevice(DevInfo devInfo, final ResultCallback<Void> callback) {
        // The name and MAC address come from DevInfo; this method, fetchDeviceInfo and
        // disconnDevice pass 0 as the callback's first argument, while the key, card and PIN
        // methods below pass -1.
        device.connectDevice(devInfo.getName(), devInfo.getMacAddress(), new ConnectDeviceListener() {
            // One CallResult per connection attempt, filled by whichever listener method fires;
            // code 1 means connected and code 0 means failed, and status is not set on either
            // path.
            CallResult<Void> result = new CallResult<>();

            @Override
            public void onSuccess() {
                result.code = 1;
                result.message = "设备连接成功...";
                callback.onResult(0, result);
                LogUtil.logInfo(getStatus() + " connectDevice！");
            }

            @Override
            public void onFailure(int code, String msg) {
                // The SDK's code and msg reach only the log; unlike the other failures, this path
                // does not call applyErrorCode, so the caller sees a fixed message and no status.
                result.code = 0;
                result.message = "设备连接失败...";
                callback.onResult(0, result);
                LogUtil.logInfo(getStatus() + " connectDevice failed  code: " + code + "msg: " + msg);
            }
        });
    }

    /**
     * 获取设备信息
     */
    @Override
    public void fetchDeviceInfo(final ResultCallback<FetchDevInfo2> callback) {
        device.getDeviceInfo(new FetchDevInfoListener() {
            CallResult<FetchDevInfo2> result = new CallResult<>();

            @Override
            public void onSuccess(FetchDevInfo fetchDevInfo) {
                // Only ksn and name are copied from the SDK object into the service-level
                // FetchDevInfo2; other fields the SDK returns are dropped.
                FetchDevInfo2 deviceInfo = new FetchDevInfo2();
                deviceInfo.setKsn(fetchDevInfo.ksn);
                deviceInfo.setName(fetchDevInfo.name);
                result.code = 3;
                result.status = 0;
                result.message = "设备信息获取成功...";
                result.data = deviceInfo;

                callback.onResult(0, result);
                LogUtil.logInfo(getStatus() + " fetchDeviceInfo success :" + fetchDevInfo.toString());
            }

            @Override
            public void onFailure(int code, String msg) {
                // Code 4 marks the failure; applyErrorCode then chooses status and message from
                // the SDK code.
                result.code = 4;
                applyErrorCode(result, code, msg, "获取设备信息失败...");
                callback.onResult(0, result);
                LogUtil.logInfo(getStatus() + " fetchDeviceInfo failed :  code: " + code + "msg: " + msg);

            }
        });
    }

    /**
     * 断开设备连接
     */
    @Override
    public void disconnDevice(final ResultCallback<Void> callback) {
        LogUtil.logInfo(getStatus() + " :disconnDevice start ! ");
        // Success builds a fresh CallResult with code 6 and status 0.
        device.closeDevice(new CloseDeviceListener() {
            @Override
            public void onSuccess() {
                LogUtil.logInfo(getStatus() + " :disconnDevice success code ! ");
                CallResult<Void> result = new CallResult<>();
                result.code = 6;
                result.status = 0;
                result.message = "断开设备成功...";
                callback.onResult(0, result);
            }

            // A close failure is logged and still ends the disconnect (code 6, the only code the
            // session acts on), with the status and message set by applyErrorCode.
            @Override
            public void onFailure(int code, String msg) {
                LogUtil.logInfo(getStatus() + " :disconnDevice failed code : " + code + " msg: " + msg);
                CallResult<Void> result = new CallResult<>();
                result.code = 6;
                applyErrorCode(result, code, msg, "断开设备失败...");
                callback.onResult(0, result);
            }
        });
    }

    /**
     * 以同一份密钥数据依次按索引1、2、3载入工作密钥
     */
    @Override
    public void updateWorkKey(final byte[] bMainKey, final ResultCallback<Void> callback) {

        // Three working keys are loaded one after another from the same bMainKey, at indexes 1, 2
        // and 3. The single listener object drives the chain: each onSuccess checks which index
        // was just sent and, if it was 1 or 2, sends the next index with itself as listener.
        // Trace: index 1 succeeds, index 2 is sent; index 2 succeeds, index 3 is sent; index 3
        // succeeds, and the callback gets code 17 with status 0.
        final WorkKeyData firstKey = new WorkKeyData(1, bMainKey);
        UpdateWorkingKeyListener updateKeyCallback = new UpdateWorkingKeyListener() {

            private CallResult<Void> result = new CallResult<>();
            // Must start as firstKey so that the first onSuccess sees keyIndex 1 and sends index
            // 2.
            private WorkKeyData workKey = firstKey;

            @Override
            public void onSuccess() {
                // A keyIndex other than 1, 2 or 3 matches no branch, so nothing further is sent
                // and no callback is made.
                if (workKey.keyIndex == 1) {
                    workKey = new WorkKeyData(2, bMainKey);
                    device.updateWorkingKey(workKey, this);
                } else if (workKey.keyIndex == 2) {
                    workKey = new WorkKeyData(3, bMainKey);
                    device.updateWorkingKey(workKey, this);
                } else if (workKey.keyIndex == 3) {
                    LogUtil.logInfo(getStatus() + " :updateWorkKey success ! ");
                    result.code = 17;
                    result.status = 0;
                    result.message = "载入工作密钥成功...";
                    callback.onResult(-1, result);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // onFailure sends no further key, so a failure at any index stops the chain; for
                // example, a failure on index 2 means index 3 is never sent, and code 15 is
                // reported.
                result.code = 15;
                applyErrorCode(result, code, msg, "更新工作秘钥失败...");
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :updateWorkKey failed code : " + code + " msg: " + msg);
            }
        };

        // Starts the chain at index 1. The caller's callback is reached only after index 3
        // succeeds or at the first failure.
        device.updateWorkingKey(firstKey, updateKeyCallback);

    }

    /**
     * 发送AID到设备中
     *
     * @param aids     数据list
     * @param callback 返回的回调
     */
    @Override
    public void writeAid(String[] aids, final ResultCallback<Void> callback) {
        // Logs each entry with its position. A null aids array, or a null element reaching
        // toString, throws NullPointerException here, before updateAid is called.
        for (int i = 0; i < Arrays.asList(aids).size(); i++) {
            LogUtil.logInfo("aids +" + i + " :" + Arrays.asList(aids).get(i).toString());
        }
        // The AID update reports through an UpdateICPublicKeyListener; success yields code 16 and
        // failure yields code 18.
        device.updateAid(aids, new UpdateICPublicKeyListener() {
            CallResult<Void> result = new CallResult<>();

            @Override
            public void onSuccess() {
                LogUtil.logInfo(getStatus() + " :writeAid success ! ");
                result.code = 16;
                result.status = 0;
                result.message = "写入Aid数据成功...";

                callback.onResult(-1, result);
            }

            @Override
            public void onFailure(int code, String msg) {
                result.code = 18;
                applyErrorCode(result, code, msg, "写入Aid失败...");
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :writeAid failed code : " + code + " msg: " + msg);
            }
        });
    }

    /**
     * 发送rids 到设备中
     */
    @Override
    public void writeRid(String[] rids, final ResultCallback<Void> callback) {
        // Same logging as writeAid, with the same NullPointerException cases for a null array or
        // element.
        for (int i = 0; i < Arrays.asList(rids).size(); i++) {
            LogUtil.logInfo("rids +" + i + " :" + Arrays.asList(rids).get(i).toString());
        }
        device.updateRid(rids, new UpdateICPublicKeyListener() {
            CallResult<Void> result = new CallResult<>();

            @Override
            public void onSuccess() {
                // Success yields code 17 and failure yields code 19.
                result.code = 17;
                result.status = 0;
                result.message = "写入Rid数据成功...";

                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :writeRid success ! ");
            }

            @Override
            public void onFailure(int code, String msg) {
                result.code = 19;
                applyErrorCode(result, code, msg, "写入Rid失败...");
                callback.onResult(-1, result);

                LogUtil.logInfo(getStatus() + " :writeRid failed code : " + code + " msg: " + msg);
            }
        });
    }

    /**
     * 请求设备刷卡
     * <p>
     * mode   ：  1 插卡、刷卡
     * 2 挥卡
     * 3 插卡、刷卡、挥卡
     * 4 刷卡
     * 5 插卡
     * 金额为0时按插卡、刷卡处理
     *
     * @param timeout  超时时间
     * @param mode     刷卡类型
     * @param amount   金额
     * @param callback
     */
    @Override
    public void startWaitingCard(long timeout, String amount, int mode, final ResultCallback<CardInfo2> callback) {
        // wismode starts equal to mode, so a mode outside 1 to 5 is passed to the device
        // unchanged, with an empty prompt. Modes 1 to 5 keep their number and get a matching
        // prompt text.
        int wismode = mode;
        String wisInfo = "";
        // Becomes the fourth SwipeCardBean argument: 1 when true, 2 when false.
        boolean isSupportNfc = true;
        switch (mode) {
            case 1:
                wisInfo = "请插卡/刷卡";
                wismode = 1;
                break;
            case 2:
                wisInfo = "请挥卡";
                wismode = 2;
                break;
            case 3:
                wismode = 3;
                wisInfo = "请插卡/刷卡/挥卡";
                break;
            case 4:
                wismode = 4;
                wisInfo = "请刷卡";
                break;
            case 5:
                wismode = 5;
                wisInfo = "请插卡";

                break;
            default:
                break;
        }
        // Any zero amount overrides the mode: wismode becomes 1, the prompt becomes insert or
        // swipe, and the NFC flag becomes 2. For example, mode 3 with amount "0" becomes wismode 1
        // with flag 2. Long.parseLong throws NumberFormatException for null, empty or decimal text
        // such as "0.00", before the device is called.
        if (Long.parseLong(amount) == 0) {
            isSupportNfc = false;
            wismode = 1;
            wisInfo = "请插卡/刷卡";
        }
        // The amount string is forwarded as received, not the parsed long.
        SwipeCardBean swipeCardBean = new SwipeCardBean(wisInfo, timeout, wismode, isSupportNfc ? 1 : 2, amount);
        LogUtil.logInfo(getStatus() + " :startWaitingCard now ! " + swipeCardBean.toString());
        device.startWaitingCard(swipeCardBean, new WaitCardListener() {

            // These fields live as long as the listener, so one CallResult and one CardInfo2 are
            // shared by every onStateChanged and onFailure call for this wait.
            CallResult<CardInfo2> result = new CallResult<>();
            CardInfo2 cardInfo = new CardInfo2();
            ResultCallback<CardInfo2> cardCallback = callback;

            @Override
            public void onStateChanged(int cardType) {
                // Code 3 reports that a card was detected, with status and card type both equal to
                // cardType for 0, 1, -2 and -1; cardType 1, for example, gives status 1 and card
                // type 1. Any other value leaves both as they were before.
                result.code = 3;
                result.message = "等待刷卡成功...";

                if (cardType == 0) {//1磁条卡 0IC卡 -2NFC卡
                    result.status = 0;
                    cardInfo.setCardType(0);
                } else if (cardType == 1) {
                    result.status = 1;
                    cardInfo.setCardType(1);
                } else if (cardType == -2) {
                    result.status = -2;
                    cardInfo.setCardType(-2);
                } else if (cardType == -1) {
                    result.status = -1;
                    cardInfo.setCardType(-1);
                }
                result.data = cardInfo;

                cardCallback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :startWaitingCard success cardType : " + cardInfo.toString());
            }

            @Override
            public void onFailure(int code, String msg) {
                // Code 2 still attaches cardInfo, which holds a card type only if onStateChanged
                // ran earlier on this listener.
                result.code = 2;
                result.data = cardInfo;
                applyErrorCode(result, code, msg, "等待刷卡失败...");
                cardCallback.onResult(-1, result);
                // The unqualified toString() here resolves to the anonymous listener's own
                // toString, not the adapter's.
                LogUtil.logInfo(getStatus() + "  " + toString() + " :startWaitingCard failed code : " + code + " msg: " + msg);
            }
        });
    }

    /**
     * 读取磁条卡数据 密文
     */
    @Override
    public void readerCardDataCipher(final CardInfo2 cardInfo, long timeout, String enStr, final ResultCallback<CardInfo2> callback) {
        device.startPBOCReadCipherData(new ReadCipherListener() {
            CallResult<CardInfo2> result = new CallResult<>();

            @Override
            public void onSuccess(CardInfo cardInfoLocal) {
                // An incomplete read is routed through onFailure with code -1. That code matches
                // no case in applyErrorCode, so status becomes 0 and the default message replaces
                // the text given here.
                if (!isCardInfoComplete(cardInfoLocal)) {
                    onFailure(-1, "未获取到卡片完整信息");
                    return;
                }
                // Fills the caller's CardInfo2 in place, with card type 1 and all three tracks,
                // and returns that same object as data.
                cardInfo.setCardType(1);
                cardInfo.setTrack1(cardInfoLocal.getTrack1());
                cardInfo.setTrack2(cardInfoLocal.getTrack2());
                cardInfo.setTrack3(cardInfoLocal.getTrack3());
                cardInfo.setCardNo(cardInfoLocal.getCardNo());
                result.code = 13;
                result.message = "读取磁条卡数据完成...";
                result.data = cardInfo;
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :readerCardDataCipher success ! ");
            }

            @Override
            public void onFailure(int code, String msg) {
                result.code = 4;
                applyErrorCode(result, code, msg, "读取磁条卡信息失败...");
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :readerCardDataCipher failed code : " + code + " msg: " + msg);
            }
        });
    }


    /**
     * 读取NFC卡数据
     */
    @Override
    public void readerCardNFCData(final CardInfo2 cardInfo, byte timeout, String enStr, final ResultCallback<CardInfo2> callback) {
        // NFC reads use the same startPBOCReadICData call as readerCardIcData. The two differ in
        // the card type written (-2 here, 0 there), the fields they set and the result codes.
        device.startPBOCReadICData(new ReadICListener() {
            CallResult<CardInfo2> result = new CallResult<>();

            @Override
            public void onSuccess(CardInfo cardInfoLocal) {
                if (!isCardInfoComplete(cardInfoLocal)) {
                    onFailure(-1, "未获取到卡片完整信息");
                    return;
                }
                // The caller's CardInfo2 is updated in place with the card number, track 2, card
                // serial and IC data.
                cardInfo.setCardType(-2);
                cardInfo.setCardNo(cardInfoLocal.getCardNo());
                cardInfo.setTrack2(cardInfoLocal.getTrack2());
                cardInfo.setCardSerial(cardInfoLocal.getCardSerial());
                cardInfo.setIcData(cardInfoLocal.getIcData());
                // Two results are sent in order: first code 21 carrying the card data, then code
                // 20 with no data attached.
                result.code = 21;
                result.message = "等待发起输入密码...";
                result.data = cardInfo;
                callback.onResult(-1, result);
                CallResult<CardInfo2> result1 = new CallResult<>();
                result1.code = 20;
                result1.message = "读取NFC卡数据完成...";
                callback.onResult(-1, result1);
                LogUtil.logInfo(getStatus() + " :readerCardNFCData success ! ");
            }

            @Override
            public void onFailure(int code, String msg) {
                result.code = 4;
                applyErrorCode(result, code, msg, "NFC读取IC信息失败...");
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :readerCardNFCData failed code : " + code + " msg: " + msg);
            }
        });

    }

    /**
     * 读取IC卡的信息，读取完成后再发起输入密码
     */
    @Override
    public void readerCardIcData(final CardInfo2 cardInfo, byte timeout, String upload, final ResultCallback<CardInfo2> callback) {
        device.startPBOCReadICData(new ReadICListener() {
            CallResult<CardInfo2> result = new CallResult<>();

            @Override
            public void onSuccess(CardInfo cardInfoLocal) {
                if (!isCardInfoComplete(cardInfoLocal)) {
                    onFailure(-1, "未获取到卡片完整信息");
                    return;
                }
                // Card type 0 marks an IC card; the same four fields are copied as in the NFC
                // read.
                cardInfo.setCardType(0);
                cardInfo.setTrack2(cardInfoLocal.getTrack2());
                cardInfo.setCardNo(cardInfoLocal.getCardNo());
                cardInfo.setCardSerial(cardInfoLocal.getCardSerial());
                cardInfo.setIcData(cardInfoLocal.getIcData());
                // As with NFC, two results are sent: first code 14 with the card data, then code 6
                // with no data.
                result.code = 14;
                result.message = "等待发起输入密码...";
                result.data = cardInfo;
                callback.onResult(-1, result);
                CallResult<CardInfo2> result1 = new CallResult<>();
                result1.code = 6;
                result1.message = "读取IC卡数据完成...";
                callback.onResult(-1, result1);

                LogUtil.logInfo(getStatus() + " :readerCardIcData success ! ");
            }

            @Override
            public void onFailure(int code, String msg) {
                result.code = 4;
                applyErrorCode(result, code, msg, "读取IC信息失败...");
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :readerCardIcData failed code : " + code + " msg: " + msg);
            }
        });
    }

    /**
     * 读取磁条卡的输入密码信息
     */
    @Override
    public void inputPin(final CardInfo2 cardInfo, long timeout, String enStr, final ResultCallback<CardInfo2> callback) {
        // The PIN request uses the card number from the earlier read, so cardInfo must already
        // hold it; timeout and enStr are passed through to InputPinBean.
        InputPinBean inputBean = new InputPinBean(timeout, cardInfo.getCardNo(), enStr);
        device.inputPin(inputBean, new InputPinListener() {
            CallResult<CardInfo2> result = new CallResult<>();

            @Override
            public void onSuccess(CardInfo cardInfoLocal) {
                // getPass() is lower-cased before comparing, so a null PIN throws
                // NullPointerException. A value of sixteen 'f' characters in any case is stored as
                // an empty string; any other value is stored unchanged.
                String passwd = cardInfoLocal.getPass();
                passwd = "ffffffffffffffff".equals(passwd.toLowerCase()) ? "" : passwd;
                cardInfo.setPass(passwd);
                // Magnetic-stripe PIN success uses code 12, while the IC and NFC variants use code
                // 8; all three use code 7 on failure.
                result.code = 12;
                result.message = "获取密码成功...";

                result.data = cardInfo;
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :inputPin success ! ");
            }

            @Override
            public void onFailure(int code, String msg) {
                result.code = 7;
                applyErrorCode(result, code, msg, "读取磁条信息失败...");
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :inputPin failed code : " + code + " msg: " + msg);
            }
        });
    }

    /**
     * 读取IC卡的输入密码信息
     */
    @Override
    public void inputPin4IC(final CardInfo2 cardInfo, String enStr, long timeout, final ResultCallback<CardInfo2> callback) {
        //用前面读卡得到的卡号发起输入密码
        InputPinBean inputBean = new InputPinBean(timeout, cardInfo.getCardNo(), enStr);
        LogUtil.logInfo(getStatus() + " :inputPin4IC start now ! ");
        device.inputPin(inputBean, new InputPinListener() {
            CallResult<CardInfo2> result = new CallResult<>();

            @Override
            public void onSuccess(CardInfo cardInfoLocal) {
                String passwd = cardInfoLocal.getPass();
                // The PIN value is masked in every log line; only the placeholder is written.
                LogUtil.logInfo(getStatus() + " :inputPin4IC success ---passwd: ***");
                passwd = "ffffffffffffffff".equals(passwd.toLowerCase()) ? "" : passwd;
                cardInfo.setPass(passwd);
                LogUtil.logInfo(getStatus() + " :inputPin4IC success ---passwd: ***");
                result.code = 8;
                result.message = "获取密码成功...";
                result.data = cardInfo;
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :inputPin4IC success ! ");

            }

            @Override
            public void onFailure(int i, String s) {
                result.code = 7;
                applyErrorCode(result, i, s, "读取IC信息失败...");
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :inputPin4IC failed code : " + i + " msg: " + s);
            }
        });
    }

    /**
     * 读取NFC卡的输入密码信息
     */
    @Override
    public void inputPinNFC(final CardInfo2 cardInfo, String enStr, long timeout, final ResultCallback<CardInfo2> callback) {
        // Same flow as inputPin4IC: same card-number source, same handling of sixteen 'f'
        // characters, and the same codes 8 and 7. Only the failure message and log text differ.
        InputPinBean inputBean = new InputPinBean(timeout, cardInfo.getCardNo(), enStr);
        device.inputPin(inputBean, new InputPinListener() {
            CallResult<CardInfo2> result = new CallResult<>();

            @Override
            public void onSuccess(CardInfo cardInfoLocal) {
                String passwd = cardInfoLocal.getPass();
                passwd = "ffffffffffffffff".equals(passwd.toLowerCase()) ? "" : passwd;
                cardInfo.setPass(passwd);
                result.code = 8;
                result.message = "获取密码成功...";
                result.data = cardInfo;
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :inputPinNFC success ! ");
            }

            @Override
            public void onFailure(int code, String msg) {
                result.code = 7;
                applyErrorCode(result, code, msg, "NFC获取密码信息失败...");
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :inputPinNFC failed code : " + code + " msg: " + msg);
            }
        });

    }

    /**MAC计算
     * @param enStr    参与计算的数据
     * @param callback 出参
     */
    @Override
    public void calculateMac(String enStr, final ResultCallback<String> callback) {
        LogUtil.logInfo(getStatus() + " :calculateMac start ! ");
        // enStr is sent as the MAC input, and the returned bytes are hex-encoded and upper-cased.
        device.calculateMac(enStr, new CalculateMacListener() {
            CallResult<String> result = new CallResult<>();

            @Override
            public void onSuccess(byte[] bytes) {
                result.code = 8;
                result.message = "获取mac结果成功...";
                // Locale.US keeps upper-casing independent of the device's default locale.
                result.data = ByteUtils2.toHex(bytes).toUpperCase(Locale.US);
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :calculateMac success ! ");
            }

            @Override
            public void onError(int code, String msg) {
                result.code = 7;
                applyErrorCode(result, code, msg, "计算mac失败...");
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :calculateMac failed code : " + code + " msg: " + msg);

            }
        });
    }

    /**
     * ic卡信息回写
     */
    @Override
    public void onLineICProcess(NamedData tag, final ResultCallback<NotifyPbocData> callback) {
        // The tag's name and bytes are wrapped into the SDK's CallbackPBOCData for the online IC
        // step.
        String name = tag.getName();
        byte[] nameTag = tag.getBytes();

        CallbackPBOCData callbackPbocData = new CallbackPBOCData(name, nameTag);
        device.onLineICProcess(callbackPbocData, new OnLineICProcessListener() {
            CallResult<NotifyPbocData> result = new CallResult<>();

            @Override
            public void onSuccess(NotifyPBOCData notifyPBOCData) {
                // Only the type and result fields of the device's reply are copied into the
                // service-level NotifyPbocData.
                NotifyPbocData notifyPbocData = new NotifyPbocData();
                notifyPbocData.setType(notifyPBOCData.getType());
                notifyPbocData.setResult(notifyPBOCData.getResult());
                result.code = 10;
                result.message = "IC回调数据写入成功...";
                result.data = notifyPbocData;
                callback.onResult(-1, result);
                LogUtil.logInfo(getStatus() + " :onLineICProcess success NotifyPBOCData : " + notifyPbocData.toString());
            }

            @Override
            public void onFailure(int code, String msg) {
                result.code = 9;
                applyErrorCode(result, code, msg, "IC回写失败...");
                callback.onResult(-1, result);

                LogUtil.logInfo(getStatus() + " :onLineICProcess failed code：" + code + " msg：" + msg);
            }
        });
    }

    /**
     * 设备屏幕显示
     *
     * @param info     显示的信息
     * @param timeout  显示时长
     * @param callback
     */
    @Override
    public void display(String info, long timeout, final ResultCallback<Void> callback) {
        // The text and its display duration go to the device in a single DisplayLineBean.
        DisplayLineBean displayLine = new DisplayLineBean();
        displayLine.text = info;
        displayLine.duration = timeout;
        LogUtil.logInfo(getStatus() + " :display start ! text：" + displayLine.text + "  timeout：" + displayLine.duration);
        device.displayLines(displayLine, new DisplayLinesListener() {
            CallResult<Void> result = new CallResult<>();

            @Override
            public void success() {
                // Success sets only code 18; message and status are not set on this path.
                result.code = 18;
                callback.onResult(-1, result);

                LogUtil.logInfo(getStatus() + " :display success ");
            }

            @Override
            public void onError(int code, String msg) {
                result.code = 19;
                applyErrorCode(result, code, msg, "屏显失败...");
                callback.onResult(-1, result);

                LogUtil.logInfo(getStatus() + " :display failed code : " + code + " msg: " + msg);
            }
        });
    }

    /**
     * 刷卡过程中发起的 流程中止
     */
    @Override
    public void finalPBOC(final ResultCallback<Void> callback) {
        // Stops the card process on the device; success reports code 20 and failure reports code
        // 21.
        device.pbocStop(new PbocStopListener() {
            CallResult<Void> result = new CallResult<>();

            @Override
            public void onSuccess() {
                result.code = 20;
                callback.onResult(-1, result);

                LogUtil.logInfo(getStatus() + " :finalPBOC success ");
            }

            @Override
            public void onFailure(int code, String msg) {
                result.code = 21;
                applyErrorCode(result, code, msg, "finalPBOC 失败...");
                callback.onResult(-1, result);

                LogUtil.logInfo(getStatus() + " :finalPBOC failed code : " + code + " msg: " + msg);
            }
        });
    }


    /**
     * 销毁sdk实例对象
     */
    @Override
    public void close() {
        // destorySDK is called on the current device; the field still refers to the same object
        // afterwards.
        LogUtil.logInfo(getStatus() + " sdk destroy!");
        device.destorySDK();
    }

    /**
     * 监听设备断开连接
     */
    @Override
    public void setDeviceListener(final PbocService.ListenerCallback callback) {
        LogUtil.logInfo(getStatus() + " 监听设备状态 ");
        // Registers an observer for lost connections; the caller's ListenerCallback is invoked
        // from the device's callback.
        device.deviceStatusObserver(new DeviceLoseListener() {
            @Override
            public void onDeviceLost() {
                LogUtil.logInfo(getStatus() + " :lose connect failed code  ");
                // A lost connection is reported as onLoseConnect, with no CallResult and no code.
                callback.onLoseConnect();
            }
        });
    }

    /**
     * 返回sdk中的设备类型
     */
    @Override
    public int getStatus() {
        // Returns the stored device type, not a connection state; every log line in this class
        // uses it as its prefix.
        return deviceType;
    }

    /**
     * 设置设备类型
     */
    public void setDeviceType(int deviceType) {
        // Logs the old type before assigning the new one. Changing the type after init does not
        // recreate device; it only affects later logging and getSession.
        LogUtil.logInfo(getStatus() + " set DeviceType：" + deviceType);
        this.deviceType = deviceType;
    }

    /**
     * 得到绑定的设备类型
     */
    @Override
    public DeviceType getSession() {
        // Converts the stored int code to a DeviceType through DeviceType.fromCode.
        return DeviceType.fromCode(deviceType);
    }

    // ==================== 辅助方法 ====================

    /**
     * 检查CardInfo是否完整（cardNo和track2不为空）
     */
    private boolean isCardInfoComplete(CardInfo info) {
        // Returns false for a null info, or for a card number or track 2 that is null or empty,
        // since TextUtils.isEmpty treats both as empty.
        return info != null &&
               !TextUtils.isEmpty(info.getCardNo()) &&
               !TextUtils.isEmpty(info.getTrack2());
    }

    /**
     * 应用错误码到CallResult
     */
    private CallResult applyErrorCode(CallResult result, int errorCode, String errorMsg, String defaultMsg) {
        // Three SDK codes keep the SDK's own message and get their own status: 2005 maps to 1,
        // 2006 to 4, and 2004 to 2. Any other code, including the -1 used for incomplete reads,
        // gives status 0 and the method-specific default message. For example, code 2006 with
        // message "x" gives status 4 and message "x". The same object is changed in place and
        // returned, and callers ignore the return value.
        switch (errorCode) {
            case 2005:
                result.status = 1;
                result.message = errorMsg;
                break;
            case 2006:
                result.status = 4;
                result.message = errorMsg;
                break;
            case 2004:
                result.status = 2;
                result.message = errorMsg;
                break;
            default:
                result.status = 0;
                result.message = defaultMsg;
                break;
        }
        return result;
    }

}
