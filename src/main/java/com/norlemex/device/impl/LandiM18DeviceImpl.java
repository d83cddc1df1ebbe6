/*
 * Drives a Bluetooth card reader through the vendor mpos object to implement IDevice. It connects
 * and optionally loads a master key, loads work keys, writes AID and public-key lists, waits for
 * and reads magnetic or IC cards, runs the online IC step, computes MACs and shows text. Every
 * device call is asynchronous: the vendor callback fills an AsyncResult with a numeric type, code
 * and message and passes it to the caller's CommandListener. init must run first, because every
 * method uses the mpos instance it stores; destory clears it again. Three volatile flags are
 * shared between the interrupt methods and the callbacks, and error code 20 in a callback is
 * routed to onLoseConnect.
 */
package com.norlemex.device.impl;

import android.content.Context;
import android.text.TextUtils;

import com.norlemex.config.DevConfig;
import com.norlemex.device.AsyncResult;
import com.norlemex.device.CallbackPBOCData;
import com.norlemex.device.CardInfo;
import com.norlemex.device.DevInfo;
import com.norlemex.device.DevLog;
import com.norlemex.device.DeviceType;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.IDevice;
import com.norlemex.device.IsoUtil;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.device.listener.CommandListener;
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

/**
 * 联迪 M18 蓝牙设备的实现类
 */
public class LandiM18DeviceImpl implements IDevice {
    /**
     * Set by interruptWriteRid and checked by writerRid before each public key is written;
     * writeRid clears it at the start of a run. Being volatile, a write from one thread is seen by
     * the thread running the add callbacks.
     */
    private volatile boolean isInterruptAddRid;
    /**
     * Same role as the RID flag, but for writerAid; writeAid clears it before the first AID is
     * sent.
     */
    private volatile boolean isInterruptAddAid;
    /**
     * Guards interruptTrade so that cancleTrade is sent at most once per trade. startWaitingCard
     * clears it, and most completion and error callbacks clear it again, which lets the next trade
     * be cancelled.
     */
    private volatile boolean isInterruptTrade;
    /**
     * Vendor reader handle obtained in init. It is null before init and after destory, so every
     * device method needs init to have run.
     */
    private NorlemexMPOS mpos;
    /**
     * Receives onLoseConnect when a callback reports error 20; it may be null, which onLoseConnect
     * checks.
     */
    private DeviceListener devListener;

    @Override
    public void init(Context context) {
        mpos = NorlemexMPOS.getInstance(context);
    }

    @Override
    public void interruptConnectDev() {
        // Asks the vendor object to abandon the open started by connectDevice.
        mpos.breakOpenProcess();
    }

    @Override
    public void interruptTrade() {
        SDKLog.i("interruptCancelTrade");
        // Repeated calls made before the flag is reset do nothing, so only the first one reaches
        // the reader.
        if (!isInterruptTrade) {
            isInterruptTrade = true;
            mpos.cancleTrade();
        }
    }

    @Override
    public void interruptWriteRid() {
        SDKLog.i("interruptWriteRid");
        // Only raises the flag: the write already in flight finishes, and writerRid stops before
        // the next key, reporting how many were written.
        isInterruptAddRid = true;
    }

    @Override
    public void interruptWriteAid() {
        SDKLog.i("interruptWriteAid");
        // Only raises the flag; writerAid sees it before sending the next AID.
        isInterruptAddAid = true;
    }

    @Override
    public void setDeviceListener(DeviceListener listener) {
        this.devListener = listener;
    }

    @Override
    public int getDeviceType() {
        return DeviceType.DEV_TYPE_LANDI_M18;
    }

    @Override
    public void connectDevice(DevInfo devInfo, final CommandListener<Void> listener) {
        // The key string is taken out and cleared on devInfo before connecting, so devInfo no
        // longer carries it. Only the local copy is used in the open callback, and the log records
        // only whether one was given.
        final String tmk = devInfo.getTmk();
        devInfo.setTmk(null);
        DevLog.i("connectDevice   tmk set:" + !TextUtils.isEmpty(tmk));
        // Vendor connection descriptor: name and MAC address come from devInfo, the channel is
        // Bluetooth, and the device is opened in duplex mode below.
        DeviceInfo info = new DeviceInfo();
        info.setName(devInfo.getName());
        info.setIdentifier(devInfo.getMacAddress());
        info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        mpos.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, info, new BasicReaderListeners.OpenDeviceListener() {
            // One result object per connect, reused by whichever callback fires and by burnTMK.
            AsyncResult<Void> result = new AsyncResult<>();

            @Override
            public void openSucc() {
                result.type = 1;
                result.msg = "设备连接成功...";
                // Three outcomes follow a successful open. With no key, the connect is done and
                // type 1 is reported. A 42-character key (two hex index characters plus forty hex
                // key characters) is loaded before reporting. Any other length is reported as type
                // 23 without loading.
                if (TextUtils.isEmpty(tmk)) { //没有设置主密钥
                    listener.onDevResponse(-1, result);
                } else if (tmk.length() == 42) {//说明设置了主密钥，需要灌入主密钥
                    DevLog.i("设备连接成功，开始烧主密钥...");
                    burnTMK(tmk, result, listener);
                } else {
                    result.type = 23;
                    result.msg = "烧主密钥失败";
                    listener.onDevResponse(0, result);
                }
            }

            @Override
            public void openFail() {
                result.type = 0;
                result.msg = "设备连接失败...";
                listener.onDevResponse(0, result);
            }
        });
    }

    /**
     * 灌主密钥
     *
     * @param tmk      接口层连接时传入的参数(索引+密钥)
     * @param result   操作结果
     * @param listener 监听器
     */
    private void burnTMK(String tmk, final AsyncResult<Void> result, final CommandListener<Void> listener) {
        // Splits the key string: the first two hex characters give one index byte and the rest
        // give the key bytes. For the 42-character input accepted by connectDevice, that is one
        // index byte and a 20-byte key. connectDevice checks only the length, so the characters
        // are taken to be hex.
        String indexHex = tmk.substring(0, 2);
        byte index = IsoUtil.Hex2Byte(indexHex)[0];
        String mainKeyHex = tmk.substring(2);
        byte[] mainKey = IsoUtil.Hex2Byte(mainKeyHex);
        // Only the index is logged, never the key.
        DevLog.i("burnTMK  index:" + indexHex);
        // Success reports type 22 and failure type 23, with the vendor code and text in the
        // message; either one is the last response of the connect.
        mpos.loadMasterKey(index, mainKey, new BasicReaderListeners.LoadMasterKeyListener() {
            @Override
            public void onLoadMasterKeySucc() {
                result.type = 22;
                result.msg = "烧主密钥成功";
                DevLog.i("烧主密钥成功");
                listener.onDevResponse(-1, result);
            }

            @Override
            public void onError(int i, String s) {
                result.type = 23;
                result.msg = "烧主密钥失败   i:" + i + "   s:" + s;
                DevLog.i("烧主密钥失败");
                listener.onDevResponse(0, result);
            }
        });
    }

    @Override
    public void fetchDeviceInfo(final CommandListener<FetchDevInfo2> listener) {
        SDKLog.i("fetchDeviceInfo");
        mpos.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
            AsyncResult<FetchDevInfo2> result = new AsyncResult<>();

            @Override
            public void onError(int errorCode, String message) {
                SDKLog.i("fetch error code: 0x" + Integer.toString(errorCode,
                        16)
                        + "  " + message);
                // Error 20 is the lost-link code (see getMsgByCode), so the device listener is
                // told before the caller gets the type 4 result.
                if (errorCode == 20) {
                    onLoseConnect();
                }
                // The code is the folded value from transCode; for 0x8E10 it is 4 and the message
                // is the timeout text.
                result.type = 4;
                result.code = transCode(errorCode);
                result.msg = "fetchDeviceInfo  onError  " + getMsgByCode(errorCode);
                listener.onDevResponse(0, result);
            }

            @Override
            public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
                SDKLog.i("clientSN:" + mPosDeviceInfo.clientSN + "   deviceSN:" + mPosDeviceInfo.deviceSN);
                FetchDevInfo2 devInfo = new FetchDevInfo2();
                // The KSN handed back is the client serial number prefixed with 7600; the device
                // serial is only logged. For clientSN "12345678" the KSN is "760012345678".
                devInfo.setKsn("7600" + mPosDeviceInfo.clientSN);
                result.type = 3;
                result.code = 0;
                result.msg = "设备信息获取成功...";
                result.data = devInfo;
                listener.onDevResponse(0, result);
            }
        });
    }

    @Override
    public void disconnDevice(final CommandListener<Void> listener) {
        // On a successful close the caller gets type 6 with code 0.
        mpos.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
            AsyncResult<Void> result = new AsyncResult<>();

            @Override
            public void closeSucc() {
                result.type = 6;
                result.code = 0;
                result.msg = "断开设备成功...";
                listener.onDevResponse(0, result);
            }
        });
    }

    @Override
    public void updateWorkKey(final byte[] pin, final CommandListener<Void> listener) {
        SDKLog.i("updateWorkKey");
        //灌入工作密钥
        mpos.loadPinKey((byte) 0, pin, new BasicReaderListeners.LoadPinKeyListener() {
            // Created once in the outer callback and reused by the nested MAC and track callbacks.
            AsyncResult<Void> result = new AsyncResult<>();

            @Override
            public void onError(int errorCode, String message) {
                SDKLog.i("updataWK err code: 0x" + Integer.toString(errorCode, 16));
                if (errorCode == 20) {
                    onLoseConnect();
                }
                result.type = 15;
                result.code = transCode(errorCode);
                result.msg = getMsgByCode(errorCode);
                listener.onDevResponse(-1, result);
            }

            @Override
            public void onLoadPinKeySucc() {
                //灌入mac密钥
                mpos.loadMacKey((byte) 0, pin, new BasicReaderListeners.LoadMacKeyListener() {
                    @Override
                    public void onError(int errorCode, String message) {
                        SDKLog.i("loadmackey error code: 0x" + Integer.toString(errorCode, 16));
                        if (errorCode == 20) {
                            onLoseConnect();
                        }
                        result.type = 15;
                        result.code = transCode(errorCode);
                        result.msg = getMsgByCode(errorCode);
                        listener.onDevResponse(0, result);
                    }

                    @Override
                    public void onLoadMacKeySucc() {
                        //灌入磁道密钥
                        mpos.loadTrackKey((byte) 0, pin, new BasicReaderListeners.LoadTrackKeyListener() {
                            @Override
                            public void onError(int errorCode, String message) {
                                SDKLog.i("loadTrackKey error code: 0x" + Integer.toString(errorCode, 16));
                                if (errorCode == 20) {
                                    onLoseConnect();
                                }
                                result.type = 15;
                                result.code = transCode(errorCode);
                                result.msg = getMsgByCode(errorCode);
                                listener.onDevResponse(0, result);
                            }

                            @Override
                            public void onLoadTrackKeySucc() {
                                SDKLog.i("onLoadTrackKeySucc");
                                result.type = 17;
                                result.code = 0;
                                result.msg = "载入工作密钥成功...";
                                listener.onDevResponse(-1, result);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void writeAid(final String[] aids, final CommandListener<Void> listener) {
        SDKLog.i("writerAid");
        // Clears any interrupt left from an earlier run, then starts the recursive write at index
        // 0.
        isInterruptAddAid = false;
        writerAid(0, aids, listener);
    }

    @Override
    public void writeRid(final String[] rids, final CommandListener<Void> listener) {
        SDKLog.i("writerRid");
        // Clears any interrupt left from an earlier run, then starts the recursive write at index
        // 0.
        isInterruptAddRid = false;
        writerRid(0, rids, listener);
    }

    @Override
    public void startWaitingCard(final long timeout, String amount, int supportPayType, final CommandListener<CardInfo> listener) {
        SDKLog.i("startWaitingCard");
        // A new trade starts uncancelled, so interruptTrade can send a cancel again.
        isInterruptTrade = false;
        // Waits for either a magnetic or an IC card. The timeout is cast from long to int and
        // passed straight to the reader, so its unit is whatever the reader takes.
        mpos.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, amount, "交易", (int) timeout, new BasicReaderListeners.WaitingCardListener() {
            AsyncResult<CardInfo> result = new AsyncResult<>();
            CardInfo cardInfo = new CardInfo();

            @Override
            public void onError(int errorCode, String message) {
                SDKLog.i("startWaitingCard err code: 0x"
                        + Integer.toString(errorCode, 16));
                // Waiting has ended either way, so the trade flag is cleared.
                isInterruptTrade = false;
                if (errorCode == 20) {
                    onLoseConnect();
                }
                result.type = 2;
                result.code = transCode(errorCode);
                result.msg = getMsgByCode(errorCode);
                listener.onDevResponse(-1, result);

            }

            @Override
            public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
                isInterruptTrade = false;
                result.type = 3;
                result.msg = "等待刷卡成功...";
                // An IC card gives code 0 and card type 0. Every other card type, magnetic
                // included, gives code 1 and card type 1.
                if (cardType == BasicReaderListeners.CardType.IC_CARD) {
                    result.code = 0;
                    cardInfo.setCardType(0);
                } else {
                    result.code = 1;
                    cardInfo.setCardType(1);
                }
                result.data = cardInfo;
                listener.onDevResponse(-1, result);
            }

            @Override
            public void onProgressMsg(String msg) {
                // Progress messages are only logged; the caller is not notified.
                SDKLog.i("onProgressMsg:" + msg);
            }
        });
    }

    @Override
    public void calculateMac(String data, final CommandListener<String> listener) {
        // The input is a hex string turned into bytes. The MAC comes back as upper-case hex, and
        // Locale.US keeps the letter casing independent of the device locale.
        mpos.calculateMac(IsoUtil.Hex2Byte(data), new BasicReaderListeners.CalcMacListener() {
            AsyncResult<String> result = new AsyncResult<>();

            @Override
            public void onError(int errorCode, String message) {
                isInterruptTrade = false;
                if (errorCode == 20) {
                    onLoseConnect();
                }
                // The vendor's own text is passed through here instead of the getMsgByCode
                // message, and the code is left unset.
                result.type = 7;
                result.msg = message;
                listener.onDevResponse(-1, result);
            }

            @Override
            public void onCalcMacSucc(byte[] macBytes) {
                isInterruptTrade = false;
                result.type = 8;
                result.msg = "获取mac结果成功...";
                result.data = IsoUtil.Byte2Hex(macBytes).toUpperCase(Locale.US);
                listener.onDevResponse(-1, result);
            }
        });
    }

    @Override
    public void readerCardIcData(final CardInfo cardInfo, byte pbocStartType, String amount, final CommandListener<CardInfo> listener) {
        SDKLog.i("readerCardIcData");
        StartPBOCParam param = new StartPBOCParam();

        // Formats the current time as six digits, a comma and six digits. Characters 0 to 5 give
        // the date and characters 7 to 12 give the time, skipping the comma at index 6; both come
        // from the device's local clock.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd,HHmmss", Locale.US);
        String dtime = simpleDateFormat.format(new Date());
        String date = dtime.substring(0, 6);
        String time = dtime.substring(7, 13);

        param.setTransactionType(pbocStartType);
        param.setAuthorizedAmount(amount);
        // The other amount is fixed at twelve zeros; only the authorized amount varies.
        param.setOtherAmount("000000000000");
        param.setDate(date);
        param.setTime(time);

        param.setForbidContactCard(false);// 允许接触卡
        param.setForbidContactlessCard(false);// 允许非接触卡
        param.setForceOnline(false);// 不强制做联机交易
        param.setForbidMagicCard(false);// 允许磁条卡交易
        // startPBOC takes two listeners that share the caller's cardInfo. The EMV listener fills
        // card number, track 2 and PAN serial and reports type 14. The start listener fills PIN
        // data and IC data and reports type 6. Each has its own result object, so one call can
        // produce two responses, or a type 4 error from either.
        mpos.startPBOC(param, new BasicReaderListeners.EMVProcessListener() {
                    AsyncResult<CardInfo> result = new AsyncResult<>();

                    @Override
                    public void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcessResult) {
                        isInterruptTrade = false;
                        // Card type 0 marks the card as IC, matching the value startWaitingCard
                        // uses.
                        cardInfo.setCardType(0);
                        cardInfo.setCardNo(mPosEMVProcessResult.getPan());
                        cardInfo.setTrack2(mPosEMVProcessResult.getTrack2());
                        cardInfo.setCardSerial(mPosEMVProcessResult.getPanSerial());
                        result.type = 14;
                        result.msg = "等待发起输入密码...";
                        result.data = cardInfo;
                        listener.onDevResponse(-1, result);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        SDKLog.i("readerCardIcData ConfigDol err code: 0x"
                                + Integer.toString(errorCode, 16));
                        isInterruptTrade = false;
                        if (errorCode == 20) {
                            onLoseConnect();
                        }
                        result.type = 4;
                        result.code = transCode(errorCode);
                        result.msg = getMsgByCode(errorCode);
                        listener.onDevResponse(-1, result);
                    }
                },
                new PBOCStartListener() {
                    AsyncResult<CardInfo> result = new AsyncResult<>();

                    @Override
                    public void onPBOCStartSuccess(StartPBOCResult startPBOCResult) {
                        // The PIN data arrive as bytes and are kept as hex. A value equal to the
                        // sixteen-character all-f literal is stored as an empty string instead.
                        String pass = IsoUtil.Byte2Hex(startPBOCResult.getPwdData());
                        isInterruptTrade = false;
                        if ("ffffffffffffffff".equals(pass)) {
                            pass = "";
                        }
                        cardInfo.setPass(pass);
                        cardInfo.setIcData(IsoUtil.Byte2Hex(startPBOCResult.getICCardData()));
                        // Only type and message are set here; the data travel in the caller's
                        // cardInfo rather than in result.data.
                        result.type = 6;
                        result.msg = "读取IC卡数据完成...";
                        listener.onDevResponse(-1, result);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        SDKLog.i("readerCardIcData ConfigDol err code: 0x"
                                + Integer.toString(errorCode, 16));
                        isInterruptTrade = false;
                        if (errorCode == 20) {
                            onLoseConnect();
                        }
                        result.type = 4;
                        result.code = transCode(errorCode);
                        result.msg = getMsgByCode(errorCode);
                        listener.onDevResponse(-1, result);
                    }
                });
    }

    @Override
    public void readerCardDataCipher(final CardInfo cardInfo, final long timeout, String amount, final CommandListener<CardInfo> listener) {
        SDKLog.i("readerCardDataCipher");
        // One result object is shared by the PAN callback and the nested track callback.
        final AsyncResult<CardInfo> result = new AsyncResult<>();
        // Reads the card number in plain form first. Track data are requested only after that
        // succeeds, so a PAN error ends the read with type 9.
        mpos.getPANPlain(new BasicReaderListeners.GetPANListener() {
            @Override
            public void onGetPANSucc(String pan) {
                SDKLog.i("onGetPANSucc");
                cardInfo.setCardNo(pan);
                // Card type 1 marks a magnetic read, matching startWaitingCard.
                cardInfo.setCardType(1);
                mpos.getTrackDataCipher(new BasicReaderListeners.GetTrackDataCipherListener() {
                    @Override
                    public void onGetTrackDataCipherSucc(String first, String second, String third, String fourth) {
                        SDKLog.i("onGetTrackDataCipherSucc");
                        cardInfo.setTrack1(first);
                        cardInfo.setTrack2(second);
                        // 第四个值作为三磁道数据
                        cardInfo.setTrack3(fourth);
                        result.type = 13;
                        result.msg = "磁条数据读取完成...";
                        result.data = cardInfo;
                        listener.onDevResponse(-1, result);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        isInterruptTrade = false;
                        if (errorCode == 20) {
                            onLoseConnect();
                        }
                        result.type = 9;
                        result.code = transCode(errorCode);
                        result.msg = getMsgByCode(errorCode);
                        listener.onDevResponse(-1, result);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                isInterruptTrade = false;
                if (errorCode == 20) {
                    onLoseConnect();
                }
                result.type = 9;
                result.code = transCode(errorCode);
                result.msg = getMsgByCode(errorCode);
                listener.onDevResponse(-1, result);
            }
        });
    }

    @Override
    public void readerCardNFCData(CardInfo cardInfo, byte pbocStartType, String amount, CommandListener<CardInfo> listener) {
        //landi 无此操作
    }

    @Override
    public void inputPin4IC(final CardInfo cardInfo, String amount, long timeout, final CommandListener<CardInfo> listener) {
        SDKLog.i("inputPin4IC");
        // The reader is not asked for a PIN. A new thread sends type 11 with code 6 and the same
        // cardInfo, handing PIN entry to the app layer, so the response comes from a separate
        // thread rather than inside this call.
        new Thread() {
            @Override
            public void run() {
                AsyncResult<CardInfo> result = new AsyncResult<>();
                result.type = 11;
                result.msg = "应用层输入和加密密码...";
                result.data = cardInfo;
                result.code = 6;
                listener.onDevResponse(-1, result);
            }
        }.start();
    }

    @Override
    public void inputPinNFC(CardInfo cardInfo, String amount, long timeout, CommandListener<CardInfo> listener) {
        //landi 无此操作
    }

    @Override
    public void inputPin(final CardInfo cardInfo, long timeout, String amount, final CommandListener<CardInfo> listener) {
        SDKLog.i("inputPin");
        // Same as inputPin4IC: no device call, only a type 11, code 6 response sent from a new
        // thread.
        new Thread() {
            @Override
            public void run() {
                AsyncResult<CardInfo> result = new AsyncResult<>();
                result.type = 11;
                result.msg = "应用层输入和加密密码...";
                result.data = cardInfo;
                result.code = 6;
                listener.onDevResponse(-1, result);
            }
        }.start();
    }

    @Override
    public void onLineICProcess(CallbackPBOCData pbocData, final CommandListener<NotifyPBOCData> listener) {
        SDKLog.i("onLineICProcess");
        PBOCOnlineData onlineData = new PBOCOnlineData();
        // The host's IC data go in as received, while the authorization response code is converted
        // from hex to bytes.
        onlineData.setOnlineData(pbocData.getPbocData());
        onlineData.setAuthRespCode(IsoUtil.Hex2Byte(pbocData.getAuthCode()));
        mpos.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
            AsyncResult<NotifyPBOCData> result = new AsyncResult<>();

            @Override
            public void onError(int errorCode, final String errInfo) {
                isInterruptTrade = false;
                if (errorCode == 20) {
                    onLoseConnect();
                }
                // Errors report type 9 with the vendor text and no mapped code.
                result.type = 9;
                result.msg = errInfo;
                listener.onDevResponse(-1, result);
            }

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult processResult) {
                isInterruptTrade = false;
                NotifyPBOCData data = new NotifyPBOCData();
                // Maps the reader's decision to the NotifyPBOCData type: DENIAL gives 3, APPROVE
                // gives 5, IC_TRADE_FAILED gives 4 and any other option gives 9. compareTo on an
                // enum returns zero only for the same constant.
                if (processResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.DENIAL) == 0) {
                    data.setType(3);
                } else if (processResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.APPROVE) == 0) {
                    data.setType(5);
                } else if (processResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.IC_TRADE_FAILED) == 0) {
                    data.setType(4);
                } else {
                    data.setType(9);
                }
                SDKLog.i("OnlineDataProcessResult=" + processResult.getICCardData());
                // The IC card data from the reader are passed back unchanged as the result.
                data.setResult(processResult.getICCardData());
                result.type = 10;
                result.msg = "IC回调数据写入成功...";
                result.data = data;
                listener.onDevResponse(-1, result);
            }
        });
    }

    /**
     * Turns a vendor error code into a Chinese message. Codes not listed, 0xC101 among them, give
     * an empty string, so callers then see an empty msg.
     */
    private String getMsgByCode(int errCode) {
        String msg = "";
        switch (errCode) {
            case 16://设备未打开或已关闭
                msg = "设备未打开或已关闭";
                break;
            case 20://和设备断开连接
                msg = "与设备断开连接";
                break;
            case 21://Ic卡交易失败
                msg = "Ic卡交易失败";
                break;
            case 18://数据发送失败
                msg = "数据发送失败";
                break;
            case 0x8E00://读卡器通用错误
                msg = "读卡器通用错误";
                break;
            case 0x8E12://收到取消指令
                msg = "收到取消指令";
                break;
            case 0x8E11://用户取消
                msg = "用户取消";
                break;
            case 0x8E10://用户操作超时
                msg = "用户操作超时";
                break;
            case 0x8E40://磁条卡数据错误
                msg = "磁条卡数据错误";
                break;
            case 0x8E05://Data域内容有误
                msg = "Data域内容有误";
                break;
        }
        return msg;
    }

    //转换错误码
    private int transCode(int errCode) {
        // Folds vendor codes into the caller's code set: 0x8E00 and 21 give 5, 0x8E12 and 0x8E11
        // give 2, 0x8E10 gives 4, and anything else gives 0. For example, error 20 maps to 0; a
        // lost connection is signalled through onLoseConnect instead.
        int code = 0;
        switch (errCode) {
            case 0x8E00://读卡器通用错误
            case 21://Ic卡交易失败
                code = 5;
                break;
            case 0x8E12://收到取消指令
            case 0x8E11://用户取消
                code = 2;
                break;
            case 0x8E10://用户操作超时
                code = 4;
                break;
        }
        return code;
    }

    @Override
    public void destory() {
        // After this mpos is null, so init must run again before any other method. The device
        // listener is dropped too, so lost-connection events are no longer forwarded.
        mpos = null;
        devListener = null;
        //改为false
        isInterruptAddAid = false;
        isInterruptAddAid = false;
        isInterruptTrade = false;
    }

    /**
     * 递归调用把要写的aid逐个写入
     *
     * @param index    当前要写的aid的位置
     * @param aids     aid 数组
     * @param listener 写入监听器
     */
    private void writerAid(final int index, final String[] aids, final CommandListener<Void> listener) {
        SDKLog.i("writerAid index:" + index);

        // Writes one AID per step: each success callback calls this method again with index + 1,
        // so AIDs go to the reader in array order, one at a time. The flag is read before each
        // write, so an interrupt takes effect between AIDs.
        if (index < aids.length && !isInterruptAddAid) {
            // Each entry is a hex string turned into bytes.
            byte[] aid = IsoUtil.Hex2Byte(aids[index]);
            mpos.AddAid(aid, new BasicReaderListeners.AddAidListener() {
                @Override
                public void onError(int code, String message) {
                    SDKLog.i("writerAid error code: 0x" + Integer.toString(code, 16));
                    if (code == 20) {
                        onLoseConnect();
                    }
                    // A failure reports type 18 and ends the run: no later AID is sent and no
                    // final success is reported.
                    AsyncResult<Void> result = new AsyncResult<>();
                    result.type = 18;
                    result.code = transCode(code);
                    result.msg = getMsgByCode(code);
                    listener.onDevResponse(-1, result);
                    // 报错了就，不做下一步动作，暂停写入
                }

                @Override
                public void onAddAidSucc() {
                    writerAid(index + 1, aids, listener);
                }
            });
        } else if (listener != null) {
            // Reached when every AID is written or the flag was raised. index then equals the
            // number written: with five AIDs and an interrupt after the third succeeds, the
            // message reports 3. A finished run reports type 16 with code 0.
            AsyncResult<Void> result = new AsyncResult<>();
            if (isInterruptAddAid) {
                result.type = 18;
                result.msg = "写入数据被中断,已写入" + index + "条...";
                listener.onDevResponse(-1, result);
            } else {
                result.type = 16;
                result.code = 0;
                result.msg = "写入Aid数据成功...";
                listener.onDevResponse(-1, result);
            }
        }
    }

    /**
     * 递归调用把要写的rid逐个写入
     *
     * @param index    当前要写的rid的位置
     * @param rids     rid 数组
     * @param listener 写入监听器
     */
    private void writerRid(final int index, final String[] rids, final CommandListener<Void> listener) {
        SDKLog.i("writeRid index:" + index);
        // The same step-by-step write as writerAid, using addPubKey for each entry, in array
        // order.
        if (index < rids.length && !isInterruptAddRid) {//说明没写完
            byte[] rid = IsoUtil.Hex2Byte(rids[index]);
            mpos.addPubKey(rid, new BasicReaderListeners.AddPubKeyListener() {
                @Override
                public void onError(int code, String message) {
                    SDKLog.i("writerRid error code:0x" + Integer.toString(code, 16));
                    if (code == 20) {
                        onLoseConnect();
                    }
                    AsyncResult<Void> result = new AsyncResult<>();

                    // 0xC101 按写入成功处理
                    if (code == 0xC101) {
                        writerRid(index + 1, rids, listener);
                    } else {
                        result.type = 19;
                        result.code = transCode(code);
                        result.msg = getMsgByCode(code);
                        listener.onDevResponse(-1, result);
                        // 报错了就，不做下一步动作，暂停写入
                    }
                }

                @Override
                public void onAddPubKeySucc() {
                    writerRid(index + 1, rids, listener);
                }
            });
        } else {
            // As in writerAid, index is the count written when the flag stops the run; a full run
            // reports type 17 with code 0.
            AsyncResult<Void> result = new AsyncResult<>();
            if (isInterruptAddRid) {
                result.type = 19;
                result.msg = "写入数据被中断,已写入" + index + "条...";
                listener.onDevResponse(-1, result);
            } else {
                result.type = 17;
                result.code = 0;
                result.msg = "写入Rid数据成功...";
                listener.onDevResponse(-1, result);
            }
        }

    }

    @Override
    public void interruptFetch() {
        //蓝牙无这个操作
    }

    @Override
    public void display(String content, long timeout, final CommandListener<Void> listener) {
        final AsyncResult<Void> result = new AsyncResult<>();
        //LandiM18的单行每行显示11个汉字,放入数据后按照所占长度打印居中显示
        int len = content.getBytes(Charset.forName("GBK")).length;
        int start = ((22 - len) / 2) + 1;
        if (start < 1) start = 1;
        mpos.displayLines(2, start, content, true, (int) (timeout / 1000), new BasicReaderListeners.DisplayLinesListener() {
            @Override
            public void onDisplayLinesSucc() {
                isInterruptTrade = false;
                result.type = 18;
                listener.onDevResponse(-1, result);
            }

            @Override
            public void onError(int errorCode, String message) {
                isInterruptTrade = false;
                if (errorCode == 20) {
                    onLoseConnect();
                }
                result.type = 19;
                result.code = transCode(errorCode);
                result.msg = message;
                listener.onDevResponse(-1, result);
            }
        });
    }

    @Override
    public void finalPBOC(final CommandListener<Void> listener) {
        final AsyncResult<Void> result = new AsyncResult<>();
        // Ends the PBOC flow on the reader. Success reports type 20; failure reports type 21 with
        // the vendor message and mapped code; both clear the trade flag.
        mpos.PBOCStop(new PBOCStopListener() {

            @Override
            public void onError(int errorCode, String message) {
                isInterruptTrade = false;
                if (errorCode == 20) {
                    onLoseConnect();
                }
                result.type = 21;
                result.code = transCode(errorCode);
                result.msg = message;
                listener.onDevResponse(-1, result);
            }

            @Override
            public void onPBOCStopSuccess() {
                isInterruptTrade = false;
                result.type = 20;
                listener.onDevResponse(-1, result);
            }
        });
    }

    @Override
    public DevConfig getCurrentConfig() {
        // Looks up the config by this class's device type, DEV_TYPE_LANDI_M18.
        return DevConfig.getConfigByType(getDeviceType());
    }

    /**
     * 与设备断开连接的回调方法
     */
    private void onLoseConnect() {
        // Called from callbacks that report error 20. It clears the trade flag so a later
        // interruptTrade can cancel again, then forwards the event to the device listener if one
        // is set.
        isInterruptTrade = false;
        if (devListener != null) {
            devListener.onLoseConnect();
        }
    }
}
