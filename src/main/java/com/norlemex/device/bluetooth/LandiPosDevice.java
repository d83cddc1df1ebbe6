/*
 * Drives a card reader through the NorlemexMPOS library over Bluetooth behind the PbocService
 * interface. Each operation starts one reader call, or a chain of calls started from success
 * listeners, and turns the listener outcome into a CallResult with a numeric code, a status and a
 * message, which it passes to a ResultCallback. init must run before any other method to obtain
 * the reader. A card trade moves through startWaitingCard, then readerCardIcData or
 * readerCardDataCipher, a PIN hand-off, onLineICProcess and finalPBOC. Three volatile flags,
 * written by public methods and by listener callbacks, carry cancel and interrupt requests between
 * them.
 */
package com.norlemex.device.bluetooth;

import android.content.Context;
import android.text.TextUtils;

import com.norlemex.config.DeviceType;
import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.DeviceLog;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device.PbocService;
import com.norlemex.b.listener.ResultCallback;
import com.landicorp.android.mpos.reader.NorlemexMPOS;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LandiPosDevice implements PbocService {
    /**
     * Reader handle set by init and set to null by close. The methods use it without a null check.
     */
    private NorlemexMPOS mpos;
    /**
     * Receives onLoseConnect from onDisconnected. It may be null, which onDisconnected checks
     * before calling it.
     */
    private PbocService.ListenerCallback listener;
    /**
     * Set by pause so that cancleTrade is sent at most once. startWaitingCard, most trade listener
     * outcomes and onDisconnected clear it, which lets pause cancel again.
     */
    private volatile boolean tradeCancelled;
    /**
     * Checked by writeAidAt and writeRidAt before each entry. finish and release set them, and
     * writeAid and writeRid clear them when a list starts. An interrupt therefore stops only the
     * list being written, and only between entries.
     */
    private volatile boolean aidWriteInterrupted, ridWriteInterrupted;
    public void init(Context context) {
        mpos = NorlemexMPOS.getInstance(context);
    }

    @Override
    public void reset() {
        mpos.breakOpenProcess();
    }

    @Override
    public void pause() {
        LogUtil.logInfo("interruptCancelTrade");
        // The guard keeps repeated pause calls from sending another cancel while the flag is still
        // set. The flag stays set until a listener outcome, a disconnect or startWaitingCard
        // clears it.
        if (!tradeCancelled) {
            tradeCancelled = true;
            mpos.cancleTrade();
        }
    }

    @Override
    public void release() {
        LogUtil.logInfo("interruptWriteRid");
        // Only raises the flag. The RID entry already sent still completes, and writeRidAt then
        // stops before the next entry and reports code 19.
        ridWriteInterrupted = true;
    }

    @Override
    public void finish() {
        LogUtil.logInfo("interruptWriteAid");
        // Only raises the flag. The AID entry already sent still completes, and writeAidAt then
        // stops before the next entry and reports code 18.
        aidWriteInterrupted = true;
    }

    @Override
    public void setDeviceListener(ListenerCallback listener) {
        this.listener = listener;
    }

    @Override
    public int getStatus() {
        // The fixed value 7 is also what getSession passes to DeviceType.fromCode.
        return 7;
    }

    @Override
    public void connectDevice(DevInfo params, final ResultCallback<Void> callback) {
        // The key is copied into a local and cleared from params before connecting, so params no
        // longer carries it after this call. The open listener uses the local copy.
        final String tmk = params.getTmk();
        params.setTmk(null);
        DeviceLog.logInfo("connectDevice");
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setName(params.getName());
        deviceInfo.setIdentifier(params.getMacAddress());
        deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        // The MAC address is the device identifier on the Bluetooth channel. The outcome arrives
        // in openSucc or openFail, which share the single result object declared below.
        mpos.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, deviceInfo, new BasicReaderListeners.OpenDeviceListener() {
            private CallResult<Void> result = new CallResult<>();
            @Override
            public void openSucc() {
                result.code = 1;
                result.message = "设备连接成功...";
                // With no key, a successful open is reported at once with code 1. Otherwise the
                // key step overwrites the code on the same result object.
                if (TextUtils.isEmpty(tmk)){
                    callback.onResult(-1, result);
                } else {
                    // Only a 42-character key is loaded: 2 characters of index followed by 40 of
                    // key material, split in burnMasterKey. Any other length reports code 23
                    // without contacting the reader again, and the device stays open.
                    if(tmk.length() == 42) {
                        DeviceLog.logInfo("设备连接成功，开始烧主密钥...");
                        burnMasterKey(tmk, result, callback);
                    } else {
                        result.code = 23;
                        result.message = "烧主密钥失败";
                        callback.onResult(0, result);
                    }
                }
            }

            @Override
            public void openFail() {
                result.code = 0;
                result.message = "设备连接失败...";
                callback.onResult(0, result);
            }
        });
    }

    /**
     * Splits the key string at position 2. The first byte decoded from the first two characters
     * selects the master key slot, and the remaining characters are decoded as the key itself.
     * Success reports code 22. Failure reports code 23, with the reader's error code and text
     * appended to the message.
     */
    private void burnMasterKey(String tmk, final  CallResult<Void> result, final ResultCallback<Void> callback){
        String i = tmk.substring(0, 2);
        byte index = ByteUtils2.fromHex(i)[0];
        String k = tmk.substring(2);
        byte[] mainKey = ByteUtils2.fromHex(k);
        DeviceLog.logInfo("burnTMK  index:"+i);
        mpos.loadMasterKey(index, mainKey, new BasicReaderListeners.LoadMasterKeyListener() {
            @Override
            public void onLoadMasterKeySucc() {
                result.code = 22;
                result.message = "烧主密钥成功";
                DeviceLog.logInfo("烧主密钥成功");
                callback.onResult(-1, result);
            }

            @Override
            public void onError(int i, String s) {
                result.code = 23;
                result.message = "烧主密钥失败   i:"+i+"   s:"+s;
                DeviceLog.logInfo("烧主密钥失败");
                callback.onResult(0, result);
            }
        });
    }

    @Override
    public void fetchDeviceInfo(final ResultCallback<FetchDevInfo2> callback) {
        LogUtil.logInfo("fetchDeviceInfo");
        mpos.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
            CallResult<FetchDevInfo2> result = new CallResult<>();
            @Override
            public void onError(int errcode, String prompt) {
                LogUtil.logInfo("fetch error code: 0x" + Integer.toString(errcode, 16) + "  " + prompt);
                if (errcode == 20) { //  断开连接
                    onDisconnected();
                }
                result.code = 4;
                // The status comes from getErrorCategory and the message from getErrorMessage, so
                // an unlisted error code gives status 0 and only the fixed prefix.
                result.status = getErrorCategory(errcode);
                result.message = "fetchDeviceInfo  onError  " + getErrorMessage(errcode);
                callback.onResult(0, result);
            }

            @Override
            public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
                LogUtil.logInfo("clientSN:" + mPosDeviceInfo.clientSN + "   deviceSN:" + mPosDeviceInfo.deviceSN);
                FetchDevInfo2 posInfo = new FetchDevInfo2();
                // The KSN is "7600" followed by the reader's clientSN. For example, clientSN
                // "12345678" gives "760012345678". deviceSN is only logged.
                posInfo.setKsn("7600" + mPosDeviceInfo.clientSN);
                result.code = 3;
                result.status = 0;
                result.message = "设备信息获取成功...";
                result.data = posInfo;
                callback.onResult(0, result);
            }
        });
    }

    @Override
    public void disconnDevice(final ResultCallback<Void> callback) {
        mpos.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
            CallResult<Void> result = new CallResult<>();

            @Override
            public void closeSucc() {
                result.code = 6;
                result.status = 0;
                result.message = "断开设备成功...";
                callback.onResult(0, result);
            }
        });
    }

    @Override
    public void updateWorkKey(final byte[] workKey, final ResultCallback<Void> callback) {
        LogUtil.logInfo("updateWorkKey");
        // The same workKey bytes go into slot 0 three times: as PIN key, then MAC key, then track
        // key. Each step is started from the previous step's success listener, and all steps share
        // one result. Code 17 is reported only after all three succeed, and the first failure ends
        // the chain with code 15.
        mpos.loadPinKey((byte) 0, workKey, new BasicReaderListeners.LoadPinKeyListener() {
            CallResult<Void> result = new CallResult<>();
            @Override
            public void onError(int errcode, String prompt) {
                LogUtil.logInfo("updataWK err code: 0x" + Integer.toString(errcode, 16));
                if (errcode == 20) { //  断开连接
                    onDisconnected();
                }
                result.code = 15;
                result.status = getErrorCategory(errcode);
                result.message = getErrorMessage(errcode);
                callback.onResult(-1, result);
            }

            @Override
            public void onLoadPinKeySucc() {
                mpos.loadMacKey((byte) 0, workKey, new com.landicorp.mpos.reader.BasicReaderListeners.LoadMacKeyListener() {
                    @Override
                    public void onError(int errCode, String message) {
                        LogUtil.logInfo("loadmackey error code: 0x" + Integer.toString(errCode, 16));
                        if (errCode == 20) { //  断开连接
                            onDisconnected();
                        }
                        result.code = 15;
                        result.status = getErrorCategory(errCode);
                        result.message = getErrorMessage(errCode);
                        callback.onResult(0, result);
                    }

                    @Override
                    public void onLoadMacKeySucc() {
                        mpos.loadTrackKey((byte) 0, workKey, new BasicReaderListeners.LoadTrackKeyListener() {
                            @Override
                            public void onLoadTrackKeySucc() {
                                LogUtil.logInfo("onLoadTrackKeySucc");
                                result.code = 17;
                                result.status = 0;
                                result.message = "载入工作密钥成功...";
                                callback.onResult(-1, result);
                            }

                            @Override
                            public void onError(int errCode, String message) {
                                LogUtil.logInfo("loadTrackKey error code: 0x" + Integer.toString(errCode, 16));
                                // As in the PIN and MAC steps, a disconnect notifies the
                                // listener and the callback still receives the error.
                                if (errCode == 20) { //  断开连接
                                    onDisconnected();
                                }
                                result.code = 15;
                                result.status = getErrorCategory(errCode);
                                result.message = getErrorMessage(errCode);
                                callback.onResult(0, result);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void writeAid(String[] applications, final ResultCallback<Void> callback) {
        LogUtil.logInfo("writerAid");
        // Cleared before starting, so an interrupt raised by an earlier finish call does not stop
        // this list at entry 0.
        aidWriteInterrupted = false;
        writeAidAt(0, applications, callback);
    }

    @Override
    public void writeRid(String[] keys, final ResultCallback<Void> callback) {
        LogUtil.logInfo("writerRid");
        // Cleared before starting, so an interrupt raised by an earlier release call does not stop
        // this list at entry 0.
        ridWriteInterrupted = false;
        writeRidAt(0, keys, callback);
    }

    @Override
    public void startWaitingCard(long timeoutMillis, String prompt, int cardType, final ResultCallback<CardInfo2> callback) {
        LogUtil.logInfo("startWaitingCard");
        // Clears any earlier cancel so that pause can send cancleTrade during this wait.
        tradeCancelled = false;
        // The reader waits for either a magnetic or an IC card. The outcome arrives in
        // onWaitingCardSucc or onError, and progress text is only logged.
        mpos.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, prompt, "交易", (int) timeoutMillis, new BasicReaderListeners.WaitingCardListener() {
            CallResult<CardInfo2> result = new CallResult<>();
            CardInfo2 cardInfo = new CardInfo2();

            @Override
            public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
                tradeCancelled = false;
                result.code = 3;
                result.message = "等待刷卡成功...";
                // IC cards give status 0 and card type 0. Any other card type gives status 1 and
                // card type 1. These card types match the values that readerCardIcData (0) and
                // readerCardDataCipher (1) later set.
                if (cardType == BasicReaderListeners.CardType.IC_CARD) { // IC卡
                    result.status = 0;
                    cardInfo.setCardType(0);
                } else { // 磁条卡
                    result.status = 1;
                    cardInfo.setCardType(1);
                }
                result.data = cardInfo;
                callback.onResult(-1, result);
            }

            @Override
            public void onProgressMsg(String msg) {
                LogUtil.logInfo("onProgressMsg:"+msg);
            }

            @Override
            public void onError(int errCode, String message) {
                LogUtil.logInfo("startWaitingCard err code: 0x" + Integer.toString(errCode, 16));
                tradeCancelled = false;
                if (errCode == 20) { //  断开连接
                    onDisconnected();
                }
                result.code = 2;
                result.status = getErrorCategory(errCode);
                result.message = getErrorMessage(errCode);
                callback.onResult(-1, result);
            }
        });
    }

    @Override
    public void calculateMac(final String source, final ResultCallback<String> callback) {
        // source is decoded with ByteUtils2.fromHex, and the MAC bytes come back as hex. Locale.US
        // keeps the upper-casing independent of the device locale. On error the reader's prompt is
        // passed through unmapped with code 7.
        mpos.calculateMac(ByteUtils2.fromHex(source), new BasicReaderListeners.CalcMacListener() {
            CallResult<String> result = new CallResult<>();

            @Override
            public void onCalcMacSucc(byte[] macResults) {
                tradeCancelled = false;
                result.code = 8;
                result.message = "获取mac结果成功...";
                result.data = ByteUtils2.toHex(macResults).toUpperCase(Locale.US);
                callback.onResult(-1, result);
            }

            @Override
            public void onError(int errcode, String prompt) {
                tradeCancelled = false;
                if (errcode == 20) { //  断开连接
                    onDisconnected();
                }
                result.code = 7;
                result.message = prompt;
                callback.onResult(-1, result);
            }
        });
    }

    @Override
    public void readerCardIcData(CardInfo2 cardInfo, byte cardType, String amount, final ResultCallback<CardInfo2> callback) {
        LogUtil.logInfo("readerCardIcData");
        StartPBOCParam param = new StartPBOCParam();
        String date = new SimpleDateFormat("yyMMdd,HHmmss", Locale.US).format(new Date());
        String d = date.substring(0, 6);
        // Index 6 holds the comma, so substring(0, 6) is the yyMMdd part and substring(7, 13) is
        // HHmmss. For example, a time of 09:30:05 gives t = "093005".
        String t = date.substring(7, 13);
        param.setTransactionType(cardType);
        param.setAuthorizedAmount(amount);
        // The other amount is fixed at twelve zeros, and the flags below exclude no card kind and
        // do not force online processing.
        param.setOtherAmount("000000000000");
        param.setDate(d);
        param.setTime(t);
        param.setForbidContactCard(false);
        param.setForbidContactlessCard(false);
        param.setForceOnline(false);
        param.setForbidMagicCard(false);
        // Two listeners answer this one call. The EMV listener reports code 14 with PAN, track 2
        // and PAN serial. The PBOC start listener reports code 6 once password and IC data are
        // available. The callback can therefore be invoked twice, each time with its own result
        // object, and both listeners write into the same cardInfo.
        mpos.startPBOC(param, new BasicReaderListeners.EMVProcessListener() {
            CallResult<CardInfo2> result = new CallResult<>();

            @Override
            public void onEMVProcessSucc(MPosEMVProcessResult emvResult) {
                tradeCancelled = false;
                cardInfo.setCardType(0);
                cardInfo.setCardNo(emvResult.getPan());
                cardInfo.setTrack2(emvResult.getTrack2());
                cardInfo.setCardSerial(emvResult.getPanSerial());
                result.code = 14;
                result.message = "等待发起输入密码...";
                result.data = cardInfo;
                callback.onResult(-1, result);
            }

            @Override
            public void onError(int errcode, String prompt) {
                LogUtil.logInfo("readerCardIcData ConfigDol err code: 0x" + Integer.toString(errcode, 16));
                tradeCancelled = false;
                if (errcode == 20) { //  断开连接
                    onDisconnected();
                }
                result.code = 4;
                result.status = getErrorCategory(errcode);
                result.message = getErrorMessage(errcode);
                callback.onResult(-1, result);
            }
        }, new PBOCStartListener() {
            CallResult<CardInfo2> result = new CallResult<>();

            @Override
            public void onPBOCStartSuccess(StartPBOCResult startResult) {
                String password = ByteUtils2.toHex(startResult.getPwdData());
                tradeCancelled = false;
                // An all-F password value is stored as an empty string instead of being passed
                // through as hex.
                if ("ffffffffffffffff".equals(password))
                    password = "";
                cardInfo.setPass(password);
                cardInfo.setIcData(ByteUtils2.toHex(startResult.getICCardData()));
                result.code = 6;
                result.message = "读取IC卡数据完成...";
                // result.data stays unset on this path, so the caller sees the new password and IC
                // data only through the cardInfo it passed in.
                callback.onResult(-1, result);
            }

            @Override
            public void onError(int errcode, String prompt) {
                LogUtil.logInfo("readerCardIcData ConfigDol err code: 0x" + Integer.toString(errcode, 16));
                tradeCancelled = false;
                if (errcode == 20) { //  断开连接
                    onDisconnected();
                }
                result.code = 4;
                result.status = getErrorCategory(errcode);
                result.message = getErrorMessage(errcode);
                callback.onResult(-1, result);
            }
        });
    }

    @Override
    public void readerCardDataCipher(final CardInfo2 cardInfo, long cardType, String amount, final ResultCallback<CardInfo2> callback) {
        LogUtil.logInfo("readerCardDataCipher");
        final CallResult<CardInfo2> result = new CallResult<>();
        // The plain PAN is read first, and the encrypted track data is requested only from its
        // success listener, so cardInfo has the card number before the tracks arrive. Both steps
        // share one result: errors give code 9, and success gives code 13 with cardInfo as data.
        mpos.getPANPlain(new BasicReaderListeners.GetPANListener() {
            @Override
            public void onGetPANSucc(String s) {
                LogUtil.logInfo("onGetPANSucc");
                cardInfo.setCardNo(s);
                cardInfo.setCardType(1);
                mpos.getTrackDataCipher(new BasicReaderListeners.GetTrackDataCipherListener() {
                    @Override
                    public void onError(int errCode, String message) {
                        tradeCancelled = false;
                        if (errCode == 20) { //  断开连接
                            onDisconnected();
                        }
                        result.code = 9;
                        result.status = getErrorCategory(errCode);
                        result.message = getErrorMessage(errCode);
                        callback.onResult(-1, result);
                    }

                    @Override
                    public void onGetTrackDataCipherSucc(String track1, String track2, String otherData, String track3) {
                        LogUtil.logInfo("onGetTrackDataCipherSucc");
                        cardInfo.setTrack1(track1);
                        cardInfo.setTrack2(track2);
                        cardInfo.setTrack3(track3);
                        result.code = 13;
                        result.message = "磁条数据读取完成...";
                        result.data = cardInfo;
                        callback.onResult(-1, result);
                    }
                });
            }

            @Override
            public void onError(int errcode, String prompt) {
                tradeCancelled = false;
                if (errcode == 20) { //  断开连接
                    onDisconnected();
                }
                result.code = 9;
                result.status = getErrorCategory(errcode);
                result.message = getErrorMessage(errcode);
                callback.onResult(-1, result);
            }
        });
    }

    @Override
    public void readerCardNFCData(CardInfo2 cardInfo, byte transactionType, String amount, ResultCallback<CardInfo2> callback) {

    }

    @Override
    public void inputPin4IC(final CardInfo2 cardInfo, String pmk, long pan, final ResultCallback<CardInfo2> callback) {
        LogUtil.logInfo("inputPin4IC");
        // No reader call is made here. A new thread hands cardInfo back with code 11 and status 6,
        // so the callback runs off the caller's thread, and no PIN is collected by this method.
        new Thread() {
            @Override
            public void run() {
                CallResult<CardInfo2> result = new CallResult<>();
                result.code = 11;
                result.message = "应用层输入和加密密码...";
                result.data = cardInfo;
                result.status = 6;
                callback.onResult(-1, result);
            }
        }.start();
    }

    @Override
    public void inputPinNFC(CardInfo2 cardInfo, String text, long value, ResultCallback<CardInfo2> callback) {

    }

    @Override
    public void inputPin(final CardInfo2 cardInfo, long value, String text, final ResultCallback<CardInfo2> callback) {
        LogUtil.logInfo("inputPin");
        // Same hand-off as inputPin4IC: code 11, status 6 and the unchanged cardInfo, delivered on
        // a new thread.
        new Thread() {
            @Override
            public void run() {
                CallResult<CardInfo2> result = new CallResult<>();
                result.code = 11;
                result.message = "应用层输入和加密密码...";
                result.data = cardInfo;
                result.status = 6;
                callback.onResult(-1, result);
            }
        }.start();
    }

    @Override
    public void onLineICProcess(NamedData namedData, final ResultCallback<NotifyPbocData> callback) {
        LogUtil.logInfo("onLineICProcess");
        final PBOCOnlineData onlineData = new PBOCOnlineData();
        // The name (auth code) goes as its ASCII bytes in the auth response code. The payload bytes are
        // sent as online data.
        onlineData.setOnlineData(namedData.getBytes());
        onlineData.setAuthRespCode(namedData.getName().getBytes());
        mpos.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
            CallResult<NotifyPbocData> result = new CallResult<>();

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult processResult) {
                tradeCancelled = false;
                NotifyPbocData pbocData = new NotifyPbocData();
                // compareTo returns 0 only for the same enum constant. DENIAL maps to type 3,
                // APPROVE to 5, IC_TRADE_FAILED to 4, and any other option to 9. The reader's IC
                // card data is passed on as the result.
                if (processResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.DENIAL) == 0)
                    pbocData.setType(3);
                else if (processResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.APPROVE) == 0)
                    pbocData.setType(5);
                else if (processResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.IC_TRADE_FAILED) == 0)
                    pbocData.setType(4);
                else
                    pbocData.setType(9);
                LogUtil.logInfo("OnlineDataProcessResult=" + processResult.getICCardData());
                pbocData.setResult(processResult.getICCardData());
                result.code = 10;
                result.message = "IC回调数据写入成功...";
                result.data = pbocData;
                callback.onResult(-1, result);
            }

            @Override
            public void onError(int errcode, String prompt) {
                tradeCancelled = false;
                if (errcode == 20) { //  断开连接
                    onDisconnected();
                }
                result.code = 9;
                // The reader's prompt is passed through unmapped, and status keeps its default.
                result.message = prompt;
                callback.onResult(-1, result);
            }
        });
    }

    /**
     * Returns a fixed message for each listed reader error code and an empty string for any other
     * code. Callers therefore get an empty message for unlisted codes.
     */
    private String getErrorMessage(int errcode) {
        String msg = "";
        switch (errcode) {
            case 36352:
                msg = "读卡器通用错误";
                break;
            case 18:
                msg = "数据发送失败";
                break;
            case 21:
                msg = "Ic卡交易失败";
                break;
            case 36368:
                msg = "用户操作超时";
                break;
            case 36369:
                msg = "用户取消";
                break;
            case 36370:
                msg = "收到取消指令";
                break;
            case 20:
                msg = "与设备断开连接";
                break;
            case 36416:
                msg = "磁条卡数据错误";
                break;
            case 36357:
                msg = "Data域内容有误";
                break;
            case 16:
                msg = "设备未打开或已关闭";
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * Reduces reader error codes to the status reported to callers. 36352 and 21 give 5, 36368
     * gives 4, 36369 and 36370 give 2, and every other code gives 0, 20 included. For example,
     * 36369, which getErrorMessage labels as a user cancel, yields 2.
     */
    private int getErrorCategory(int errcode) {
        switch (errcode) {
            case 36352:
            case 21:
                return 5;
            case 36368:
                return 4;
            case 36370:
            case 36369:
                return 2;
        }

        return 0;
    }

    @Override
    public void close() {
        // After this, every device method dereferences a null mpos and throws NullPointerException
        // until init runs again.
        mpos = null;
        listener = null;
        aidWriteInterrupted = false;
        aidWriteInterrupted = false;
        tradeCancelled = false;
    }

    private void writeAidAt(final int index, final String[] applications, final ResultCallback<Void> callback) {
        LogUtil.logInfo("writerAid index:"+index);
        // Termination is checked before each entry. Running past the end gives code 16. An
        // interrupt gives code 18 and reports the count already written, which equals index. For
        // example, a list of three interrupted after the first success reports 1.
        if (index >= applications.length || aidWriteInterrupted) {
            // With a null callback the chain just ends without a report.
            if (callback != null) {
                CallResult result = new CallResult<>();
                if (aidWriteInterrupted) {
                    result.code = 18;
                    result.message = "写入数据被中断,已写入" + index + "条...";
                    callback.onResult(-1, result);
                } else {
                    result.code = 16;
                    result.status = 0;
                    result.message = "写入Aid数据成功...";
                    callback.onResult(-1, result);
                }
            }
            return;
        }
        byte[] appListItem = ByteUtils2.fromHex(applications[index]);
        // Each success recurses with index + 1, so entries are sent one at a time in array order.
        // An error ends the chain with code 18, and later entries are not sent.
        mpos.AddAid(appListItem, new BasicReaderListeners.AddAidListener() {
            @Override
            public void onAddAidSucc() {
                writeAidAt(index + 1, applications, callback);
            }

            @Override
            public void onError(int errcode, String prompt) {
                LogUtil.logInfo("writerAid error code: 0x" + Integer.toString(errcode, 16));
                if (errcode == 20) { //  断开连接
                    onDisconnected();
                }
                CallResult result = new CallResult<>();
                result.code = 18;
                result.status = getErrorCategory(errcode);
                result.message = getErrorMessage(errcode);
                callback.onResult(-1, result);
            }
        });
    }

    private void writeRidAt(final int index, final String[] keys, final ResultCallback<Void> callback) {
        LogUtil.logInfo("writeRid index:"+index);
        // Same termination check as writeAidAt. Running past the end gives code 17, and an
        // interrupt gives code 19 with the count written so far.
        if (index >= keys.length || ridWriteInterrupted) {
            CallResult result = new CallResult<>();
            if (ridWriteInterrupted) {
                result.code = 19;
                result.message = "写入数据被中断,已写入" + index + "条...";
                callback.onResult(-1, result);
            } else {
                result.code = 17;
                result.status = 0;
                result.message = "写入Rid数据成功...";
                callback.onResult(-1, result);
            }
            return;
        }
        // Each entry is decoded with ByteUtils2.fromHex. The success listener recurses with index
        // + 1, so keys are sent one at a time in array order.
        byte[] capkItem = ByteUtils2.fromHex(keys[index]);
        mpos.addPubKey(capkItem, new BasicReaderListeners.AddPubKeyListener() {

            @Override
            public void onAddPubKeySucc() {
                writeRidAt(index + 1, keys, callback);
            }

            @Override
            public void onError(int errcode, String prompt) {
                LogUtil.logInfo("writerRid error code:0x" + Integer.toString(errcode, 16));
                if (errcode == 20  ) { //  断开连接
                    onDisconnected();
                }
                CallResult result = new CallResult<>();
                // This entry counts as written and the chain moves on to the next entry.
                if (errcode == 49409) {
                    // 该错误码按写入成功处理
                    writeRidAt(index + 1, keys, callback);
                } else {

                    // Any other error ends the chain with code 19, and the remaining keys are not
                    // sent.
                    result.code = 19;
                    result.status = getErrorCategory(errcode);
                    result.message = getErrorMessage(errcode);
                    callback.onResult(-1, result);
                }
            }
        });
    }

    @Override
    public void cancel() {
    }

    @Override
    public void display(String text, long timeout, final ResultCallback<Void> callback) {
        final CallResult<Void> result = new CallResult<Void>();
        int byteLen = text.getBytes(Charset.forName("GBK")).length;
        int xc = (22 - byteLen) / 2 + 1;
        if (xc < 1) {
            xc = 1;
        }
        mpos.displayLines(2, xc, text, true, (int) (timeout / 1000), new BasicReaderListeners.DisplayLinesListener() {

            @Override
            public void onDisplayLinesSucc() {
                tradeCancelled = false;
                result.code = 18;
                callback.onResult(-1, result);
            }

            @Override
            public void onError(int errcode, String prompt) {
                tradeCancelled = false;
                if (errcode == 20) { //  断开连接
                    onDisconnected();
                }
                result.code = 19;
                result.status = getErrorCategory(errcode);
                result.message = prompt;
                callback.onResult(-1, result);
            }
        });
    }

    @Override
    public void finalPBOC(final ResultCallback<Void> callback) {
        final CallResult<Void> result = new CallResult<>();
        // Calls PBOCStop. Success reports code 20, and failure reports code 21 with the reader's
        // prompt as the message.
        mpos.PBOCStop(new PBOCStopListener() {
            @Override
            public void onPBOCStopSuccess() {
                tradeCancelled = false;
                result.code = 20;
                callback.onResult(-1, result);
            }

            @Override
            public void onError(int errcode, String prompt) {
                tradeCancelled = false;
                if (errcode == 20) { //  断开连接
                    onDisconnected();
                }
                result.code = 21;
                result.status = getErrorCategory(errcode);
                result.message = prompt;
                callback.onResult(-1, result);
            }
        });
    }

    @Override
    public DeviceType getSession() {
        return DeviceType.fromCode(getStatus());
    }

    /**
     * Called from the error-20 branch of each listener that checks for it. It clears
     * tradeCancelled so a later pause can cancel again, then notifies the registered listener if
     * one is set. The branch that called it still answers the caller's callback separately.
     */
    private void onDisconnected() {
        tradeCancelled = false;
        if (listener != null) {
            listener.onLoseConnect();
        }
    }
}
