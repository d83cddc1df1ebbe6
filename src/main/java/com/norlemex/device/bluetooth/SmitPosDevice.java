/*
 * Adapts the Smit card reader's asynchronous, listener-based manager to the PbocService interface.
 * Most operations start one manager call and turn the listener's success or error into a
 * CallResult with a numeric code, which is then passed to the caller's ResultCallback. init must
 * run first, because the device calls all go through the manager it stores. Multi-step work is
 * chained, with each step started from the previous step's success callback; this covers loading
 * the three working keys and writing the AID and public-key lists. Three volatile flags are shared
 * between these chains and the methods that stop them: pause, finish and release.
 */
package com.norlemex.device.bluetooth;

import android.bluetooth.BluetoothDevice;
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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import smit.app.lib.TypeConvert;
import smit.manager.SmitManager;
import smit.manager.common.InputPinParameter;
import smit.manager.common.MPosDeviceInfo;
import smit.manager.common.MPosEMVProcessResult;
import smit.manager.common.OnlineDataProcessOption;
import smit.manager.common.OnlineDataProcessResult;
import smit.manager.common.PBOCOnlineData;
import smit.manager.common.StartPBOCParam;
import smit.manager.common.StartPBOCResult;
import smit.manager.impl.AddAidListener;
import smit.manager.impl.AddPubKeyListener;
import smit.manager.impl.CalcMacListener;
import smit.manager.impl.EMVProcessListener;
import smit.manager.impl.GetDeviceInfoListener;
import smit.manager.impl.GetPANListener;
import smit.manager.impl.GetTrackDataCipherListener;
import smit.manager.impl.InputPinListener;
import smit.manager.impl.LoadMacKeyListener;
import smit.manager.impl.LoadPinKeyListener;
import smit.manager.impl.LoadTrackKeyListener;
import smit.manager.impl.OpenDeviceListener;
import smit.manager.impl.PBOCOnlineDataProcessListener;
import smit.manager.impl.PBOCStartListener;
import smit.manager.impl.PBOCStopListener;
import smit.manager.impl.WaitingCardListener;

/**
 * Most result callbacks receive -1 as their first argument; connectDevice and fetchDeviceInfo pass
 * 0 instead.
 */
public class SmitPosDevice implements PbocService {

    /**
     * Receives onLoseConnect when the link drops with reason 2. It stays null until
     * setDeviceListener is called, and notifyDisconnect checks for that.
     */
    private ListenerCallback callback;

    /**
     * Set only by init, so every method below that uses manager throws NullPointerException if
     * init has not run yet.
     */
    private SmitManager manager;

    /**
     * Checked by writeRidFrom before each public-key write, set by release and cleared at the
     * start of writeRid. It is volatile so that a set made on another thread is seen by the
     * chain's next step.
     */
    private volatile boolean ridInterrupted;

    /**
     * Lets pause send manager.cancelTrade at most once until it is cleared again. Most listener
     * callbacks below reset it to false when their step finishes.
     */
    private volatile boolean tradeCancelled;

    /**
     * Plays the same role as ridInterrupted for the AID chain: set by finish, cleared by writeAid,
     * and checked by writeAidFrom before each addAid.
     */
    private volatile boolean aidInterrupted;

    public void init(Context context) {
        // Takes the manager singleton and initialises it with the given context before any other
        // device call can work.
        manager = SmitManager.getInstance();
        manager.init(context);

    }

    @Override
    public void cancel() {

    }

    @Override
    public void reset() {
        // Asks the manager to break off an open process, for example a connectDevice that has not
        // yet reported.
        manager.breakOpenProcess();
    }

    @Override
    public void close() {

    }

    @Override
    public void pause() {
        LogUtil.logInfo("----interruptCancelTrade：" + tradeCancelled);
        // Only the first pause sends cancelTrade. Later calls just log until a listener callback,
        // such as one from startWaitingCard, resets tradeCancelled to false.
        if (!tradeCancelled) {
            tradeCancelled = true;
            LogUtil.logInfo("取消交易。。。。");
            manager.cancelTrade();
        }

    }

    @Override
    public void finish() {
        LogUtil.logInfo("interruptWriteAid");
        // Takes effect only between writes, because writeAidFrom reads the flag before sending the
        // next addAid. An addAid already sent still completes, and its success callback then sees
        // the flag.
        aidInterrupted = true;
    }

    @Override
    public void release() {
        LogUtil.logInfo("interruptWriteRid");
        // Like finish for AIDs, this only stops the public-key chain before its next addPubKey,
        // not during a write in progress.
        ridInterrupted = true;
    }

    @Override
    public void setDeviceListener(final ListenerCallback listenerCallback) {
        callback = listenerCallback;
    }

    @Override
    public int getStatus() {
        // A fixed value; getSession maps it through DeviceType.fromCode.
        return 12;
    }



    @Override
    public DeviceType getSession() {
        return DeviceType.fromCode(getStatus());
    }

    @Override
    public void connectDevice(DevInfo devInfo,
                               final ResultCallback<Void> resultCallback) {
        LogUtil.logInfo("connectDevice 开始连接设备。。。");
        // The listener owns a single CallResult that all its callbacks reuse. A later report
        // therefore keeps any field an earlier callback set, such as status 0 from an interrupt.
        OpenDeviceListener openDeviceListener = new OpenDeviceListener() {
            CallResult<Void> callResult = new CallResult<Void>();

            @Override
            public void openSucc() {
                LogUtil.logInfo("connectDevice openSucc  设备连接成功");
                // Code 1 marks a successful open; failure, interruption and a reason-1 loss all
                // report code 0.
                callResult.code = 1;
                callResult.message = "设备连接成功...";
                resultCallback.onResult(0, callResult);
            }

            @Override
            public void onError(int error, String message) {
                // Error 3 differs from other errors only by also setting status 0 and using a
                // different message. The code is 0 in both cases.
                if (error == 3) {
                    LogUtil.logInfo("connectDevice  中断连接");
                    callResult.code = 0;
                    callResult.status = 0;
                    callResult.message = "中断连接...";
                    resultCallback.onResult(0, callResult);
                } else {
                    LogUtil.logInfo("connectDevice  设备连接失败...");
                    callResult.code = 0;
                    callResult.message = "设备连接失败...";
                    resultCallback.onResult(0, callResult);
                }

            }

            @Override
            public void onLoseConnect(int reason, BluetoothDevice device) {
                // Reason 1 is reported through resultCallback. Reason 2 is not reported there; it
                // goes to the ListenerCallback as onLoseConnect instead. Other reasons are ignored.
                switch (reason) {
                    case 1:
                        LogUtil.logInfo("connectDevice  断开连接");
                        callResult.code = 0;
                        callResult.status = 0;
                        callResult.message = "断开连接...";
                        resultCallback.onResult(0, callResult);
                        break;
                    case 2:
                        LogUtil.logInfo("connectDevice  onLoseConnect丢失连接");
                        SmitPosDevice.this.notifyDisconnect();
                        break;
                    default:
                        break;
                }
            }
        };

        LogUtil.logInfo("connectDevice  开始连接  蓝牙名称：" + devInfo.getName() + "Mac：" + devInfo.getMacAddress());
        // Opens the device by the MAC address from devInfo. The listener stays attached, so after
        // openSucc a later reason-1 loss calls resultCallback again.
        manager.openDevice(2, devInfo.getMacAddress(),
                openDeviceListener);

    }





    @Override
    public void fetchDeviceInfo(
            final ResultCallback<FetchDevInfo2> resultCallback) {
        LogUtil.logInfo("gwv 206 fetchDeviceInfo");
        manager.getDeviceInfo(new GetDeviceInfoListener() {
            CallResult<FetchDevInfo2> callResult = new CallResult<FetchDevInfo2>();

            @Override
            public void OnGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
                // The device_sn value becomes the KSN and sn becomes the name. Success is code 3
                // with status 0.
                LogUtil.logInfo("gwv 206 OnGetDeviceInfoSucc 设备信息获取成功 ksn:" + mPosDeviceInfo.getDevice_sn());
                FetchDevInfo2 fetchDevInfo = new FetchDevInfo2();
                fetchDevInfo.setKsn(mPosDeviceInfo.getDevice_sn());
                fetchDevInfo.setName(mPosDeviceInfo.getSn());
                callResult.code = 3;
                callResult.status = 0;
                callResult.message = "设备信息获取成功...";
                callResult.data = fetchDevInfo;
                resultCallback.onResult(0, callResult);
            }

            @Override
            public void onError(int errCode, String msg) {
                // The error report carries only code 4. errCode and msg appear only in the log,
                // where the code is written in base 16, so 255 logs as ff.
                callResult.code = 4;
                resultCallback.onResult(0, callResult);
                LogUtil.logInfo("gwv 206 OnGetDeviceInfoonError 设备信息获取失败");
                LogUtil.logInfo("gwv 206 OnGetDeviceInfoonError code：" + Integer.toString(errCode, 16) + msg);
            }
        });
    }

    @Override
    public void disconnDevice(final ResultCallback<Void> resultCallback) {
        manager.closeDevice();
    }

    @Override
    public void updateWorkKey(final byte[] tmKeyLabelValue, final ResultCallback<Void> resultCallback) {
        LogUtil.logInfo("updateWorkKey 开始写工作秘钥");
        // Loads the same key bytes three times in sequence: the PIN key, then the MAC key from the
        // PIN success callback, then the track key from the MAC success callback. Any failure
        // stops the chain with code 15. Only when all three succeed is code 17 reported, with
        // status 0. The byte 0x00 is passed unchanged to each load.
        manager.loadPinKey((byte) 0x00, tmKeyLabelValue, new LoadPinKeyListener() {
            // Shared by all three nested listeners, so the final report goes out on this one
            // object.
            CallResult<Void> callResult = new CallResult<Void>();

            @Override
            public void onError(int code, String msg) {
                LogUtil.logInfo("loadPinKey err code: 0x" + Integer.toString(code, 16) + msg);
                callResult.code = 15;
                resultCallback.onResult(-1, callResult);
            }

            @Override
            public void onLoadPinKeySucc() {
                LogUtil.logInfo("onLoadPinKeySucc  loadMacKey");
                // The success method here is named onLoadPinKeySucc but belongs to the MAC key
                // listener; it is what starts the track key load.
                manager.loadMacKey((byte) 0x00, tmKeyLabelValue, new LoadMacKeyListener() {
                    @Override
                    public void onError(int code, String msg) {
                        LogUtil.logInfo("updateWorkKey  loadMacKey error code:" + code + msg);
                        callResult.code = 15;
                        resultCallback.onResult(-1, callResult);
                    }

                    @Override
                    public void onLoadPinKeySucc() {
                        LogUtil.logInfo("loadMacKey suc  loadTrackKey");
                        manager.loadTrackKey((byte) 0x00,
                                tmKeyLabelValue, new LoadTrackKeyListener() {
                                    @Override
                                    public void onError(int code, String msg) {
                                        LogUtil.logInfo("updateWorkKey  loadTrackKey error code:" + Integer.toString(code, 16) + msg);
                                        callResult.code = 15;
                                        resultCallback.onResult(-1, callResult);
                                    }

                                    @Override
                                    public void onLoadPinKeySucc() {
                                        LogUtil.logInfo("onLoadTrackKeySucc 载入工作密钥成功");
                                        callResult.code = 17;
                                        callResult.status = 0;
                                        callResult.message = "载入工作密钥成功...";
                                        resultCallback.onResult(-1, callResult);
                                    }
                                });
                    }
                });

            }

        });
    }

    @Override
    public void writeAid(String[] aidsList, final ResultCallback<Void> resultCallback) {
        LogUtil.logInfo("writerAid");
        // Cleared so that a finish() from an earlier batch does not stop this one; the chain then
        // starts at index 0.
        aidInterrupted = false;
        writeAidFrom(0, aidsList, resultCallback);
    }

    @Override
    public void writeRid(final String[] ridsList, final ResultCallback<Void> resultCallback) {
        LogUtil.logInfo("writerRid");
        // Cleared before the chain starts so that a release() from an earlier batch does not abort
        // this one. A release() that arrives before writeRid() is lost.
        ridInterrupted = false;
        writeRidFrom(0, ridsList, resultCallback);
    }

    private void writeAidFrom(final int index, final String[] aid, final ResultCallback<Void> resultCallback) {
        LogUtil.logInfo("writerAid index:" + index);
        // Ends the chain when the list is used up or finish() was called. An empty list reports
        // success at once. Interruption takes priority even after the last item: with three AIDs,
        // a finish after the third success still reports code 18 with a count of 3, not 16.
        if (index >= aid.length || aidInterrupted) {
            // The null check covers only this end-of-chain report; the addAid error path below
            // calls resultCallback directly.
            if (resultCallback != null) {
                CallResult<Void> callResult = new CallResult<Void>();
                if (aidInterrupted) {
                    callResult.code = 18;
                    callResult.message = "写入数据被中断,已写入" + index + "条...";
                    resultCallback.onResult(-1, callResult);
                } else {
                    callResult.code = 16;
                    callResult.status = 0;
                    callResult.message = "写入Aid数据成功...";
                    resultCallback.onResult(-1, callResult);
                }
            }
        } else {
            // Each entry is a hex string that is converted to bytes before addAid.
            byte[] newaid = ByteUtils2.fromHex(aid[index]);
            manager.addAid(newaid, new AddAidListener() {
                @Override
                public void onAddAidSucc() {
                    // Recursing through the success callback keeps writes strictly one at a time:
                    // item index+1 is sent only after item index is acknowledged.
                    SmitPosDevice.this.writeAidFrom(index + 1, aid, resultCallback);
                }

                @Override
                public void onError(int code, String msg) {
                    LogUtil.logInfo("writerAid error code:" + Integer.toString(code, 16) + msg);

                    CallResult<Void> callResult = new CallResult<Void>();
                    // A device error stops the chain with code 18, the same code as interruption
                    // but without the written-count message.
                    callResult.code = 18;
                    resultCallback.onResult(-1, callResult);
                }
            });
        }
    }


    private void writeRidFrom(final int i, final String[] pubk, final ResultCallback<Void> resultCallback) {
        LogUtil.logInfo("writeRid index:" + i);
        // Example with two keys and no release: items 0 and 1 are written, then i is 2 and code 17
        // with status 0 is reported. A release after the first success reports code 19 with a
        // count of 1.
        if (i < pubk.length && !ridInterrupted) {
            byte[] pub = ByteUtils2.fromHex(pubk[i]);
            manager.addPubKey(pub, new AddPubKeyListener() {
                @Override
                public void onAddPubKeySucc() {
                    SmitPosDevice.this.writeRidFrom(i + 1, pubk, resultCallback);
                }

                @Override
                public void onError(int code, String msg) {
                    LogUtil.logInfo("writerRid error code:0x" + Integer.toString(code, 16));
                    CallResult<Void> callResult = new CallResult<Void>();
                    // A device error also uses code 19, so a caller can tell it from interruption
                    // only because its message is unset.
                    callResult.code = 19;
                    resultCallback.onResult(-1, callResult);
                }
            });


        } else {
            CallResult<Void> callResult = new CallResult<Void>();
            if (ridInterrupted) {
                callResult.code = 19;
                callResult.message = "写入数据被中断,已写入" + i + "条...";
                resultCallback.onResult(-1, callResult);
            } else {
                callResult.code = 17;
                callResult.status = 0;
                callResult.message = "写入Rid数据成功...";
                resultCallback.onResult(-1, callResult);
            }
        }
    }




    @Override
    public void startWaitingCard(long timeoutsec, String amount, int cardType,
                             final ResultCallback<CardInfo2> resultCallback) {
        LogUtil.logInfo("startWaitingCard: timeout" + timeoutsec + "   amount:" + amount);
        // The timeout is narrowed from long to int before it reaches the manager, so values above
        // Integer.MAX_VALUE wrap.
        manager.waitingCard(amount, (int) timeoutsec, new WaitingCardListener() {
            CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
            CardInfo2 cardInfo = new CardInfo2();

            @Override
            public void onWaitingCardSucc(int result) {
                LogUtil.logInfo("onWaitingCardSucc: 等待刷卡成功 type:" + result);
                // Once a card result arrives, the cancel guard is reset, so a later pause can
                // cancel again.
                tradeCancelled = false;
                callResult.code = 3;
                callResult.message = "等待刷卡成功...";
                // Results 0, 1 and -2 are copied into both status and card type. The readers below
                // use the same numbers: readerCardIcData sets 0, readerCardDataCipher sets 1 and
                // readerCardNFCData sets -2. Any other result leaves status and card type at their
                // defaults but still reports code 3.
                if (result == 0)
                {
                    callResult.status = 0;
                    cardInfo.setCardType(0);

                } else if (result == 1) {
                    callResult.status = 1;
                    cardInfo.setCardType(1);
                } else if (result == -2) {
                    callResult.status = -2;
                    cardInfo.setCardType(-2);
                }
                callResult.data = cardInfo;
                resultCallback.onResult(-1, callResult);
            }

            @Override
            public void onError(int code, String msg) {
                LogUtil.logInfo("onWaitingCardonError: 等待刷卡失败 code:" + Integer.toString(code, 16) + msg);
                tradeCancelled = false;
                callResult.code = 2;
                resultCallback.onResult(-1, callResult);
            }
        });
    }


    @Override
    public void readerCardDataCipher(final CardInfo2 cardInfo,
                               long timeout, String amount, final ResultCallback<CardInfo2> resultCallback) {
        LogUtil.logInfo("readerCardDataCipher");

        // Shared by the PAN and track listeners, so one object carries either step's error code 9
        // or the final code 13.
        final CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
        // 开始获取磁条加密信息
        manager.getPANPlain(new GetPANListener() {

            @Override
            public void onError(int code, String msg) {
                tradeCancelled = false;
                callResult.code = 9;
                resultCallback.onResult(-1, callResult);
            }

            @Override
            public void onGetPANSucc(String pan) {
                LogUtil.logInfo("onGetPANSucc");
                // The plain PAN is stored into the caller's cardInfo before tracks are requested,
                // so it stays there even if the track step fails.
                cardInfo.setCardNo(pan);
                cardInfo.setCardType(1);
                // Track data is requested only after the PAN succeeds, and it is filled into the
                // same cardInfo that comes back as data.
                manager.getTrackDataCipher(new GetTrackDataCipherListener() {
                    @Override
                    public void onError(int code, String msg) {
                        tradeCancelled = false;
                        callResult.code = 9;
                        resultCallback.onResult(-1, callResult);
                    }

                    @Override
                    public void onGetTrackDataCipherSucc(String s1, String s2, String s3, String tail) {
                        LogUtil.logInfo("onGetTrackDataCipherSucc:");
                        tradeCancelled = false;
                        cardInfo.setTrack1(s1);
                        cardInfo.setTrack2(s2);
                        cardInfo.setTrack3(s3);
                        callResult.code = 13;
                        callResult.message = "磁条数据读取完成...";
                        callResult.data = cardInfo;
                        resultCallback.onResult(-1, callResult);
                    }
                });
            }
        });
    }

    @Override
    public void readerCardNFCData(final CardInfo2 cardInfo, byte trType, String amount, final ResultCallback<CardInfo2> resultCallback) {
        // 开始获取Emv信息
        LogUtil.logInfo("readerCardNFCData NFC卡读卡成功");
        // Used only by the EMV listener. The PBOC start listener below declares its own callResult
        // field, which hides this one.
        final CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();

        StartPBOCParam pbocparam = new StartPBOCParam();
        // The pattern yields 13 characters: six for yyMMdd, a comma at index 6, then six for
        // HHmmss at indexes 7 to 12. That is why substring(0, 6) gives the date and substring(7,
        // 13) the time. Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd,HHmmss", Locale.US);
        String timstr = sdf.format(new Date());
        String datestr = timstr.substring(0, 6);
        String timestr = timstr.substring(7, 13);

        pbocparam.setTransactionType(trType);
        pbocparam.setAuthorizedAmount(amount);
        // The other amount is twelve zero digits, and all four flags below are false.
        pbocparam.setOtherAmount("000000000000");
        pbocparam.setDate(datestr);
        pbocparam.setTime(timestr);
        pbocparam.setForbidContactCard(false);
        pbocparam.setForbidContactlessCard(false);
        pbocparam.setForceOnline(false);
        pbocparam.setForbidMagicCard(false);

        // Two listeners take part. The EMV listener reports card number, track 2 and card serial
        // with code 21, and the PBOC start listener reports PIN data and IC data with code 20.
        // Both report errors as code 4.
        manager.startPBOC(pbocparam, new EMVProcessListener() {

            @Override
            public void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcessResult) {
                LogUtil.logInfo("NFC onEMVProcessSucc 等待发起输入密码");
                tradeCancelled = false;
                cardInfo.setCardType(-2);
                cardInfo.setCardNo(mPosEMVProcessResult.getPan());
                cardInfo.setTrack2(mPosEMVProcessResult.getTrack2());
                cardInfo.setCardSerial(mPosEMVProcessResult.getPanSerial());
                callResult.code = 21;
                callResult.message = "等待发起输入密码...";
                callResult.data = cardInfo;
                resultCallback.onResult(-1, callResult);

            }

            @Override
            public void onError(int arg0, String msg) {
                LogUtil.logInfo("NFC卡读失败readerCardNFCData ConfigDol err code: " + Integer.toString(arg0, 16) + "---msg = " + msg);
                tradeCancelled = false;
                callResult.code = 4;
                resultCallback.onResult(-1, callResult);
            }

        }, new PBOCStartListener() {
            CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();

            @Override
            public void onPBOCStartSucess(StartPBOCResult startPBOCResult) {
                LogUtil.logInfo("onPBOCStartSucess 读取NFC卡数据完成");
                // The hex string is compared with a lowercase literal, so an all-FF block is
                // cleared only when toHex yields lowercase digits.
                String pinKey = ByteUtils2.toHex(startPBOCResult.getPwData());// 密码
                tradeCancelled = false;
                // 如果密钥是FFFFFFFFFFFFFFFF 就返回空字符
                if ("ffffffffffffffff".equals(pinKey)) {
                    pinKey = "";
                }
                cardInfo.setPass(pinKey);
                cardInfo.setIcData(ByteUtils2.toHex(startPBOCResult.getIcCardData()));
                callResult.code = 20;
                callResult.message = "读取NFC卡数据完成...";
                // cardInfo is filled in place while callResult.data stays unset, so the caller
                // reads the PIN and IC data through its own cardInfo reference.
                resultCallback.onResult(-1, callResult);

            }

            @Override
            public void onError(int arg0, String msg) {
                LogUtil.logInfo("NFC 读卡失败 errCode" + Integer.toString(arg0, 16) + msg);
                tradeCancelled = false;
                callResult.code = 4;
                resultCallback.onResult(-1, callResult);

            }
        });

    }

    @Override
    public void inputPin(final CardInfo2 cardInfo, final long timeout,
                               final String amount, final ResultCallback<CardInfo2> resultCallback) {
        LogUtil.logInfo("readerCardDataCipher inputPin 输入密码 amount:" + amount);

        // The card number comes from cardInfo, so it is the one an earlier reader call stored
        // there, for example readerCardDataCipher.
        InputPinParameter inputPinParameter = new InputPinParameter();
        inputPinParameter.setAmount(amount);
        inputPinParameter.setTimeout(timeout);
        inputPinParameter.setCardNO(cardInfo.getCardNo());

        manager.inputPin(inputPinParameter, new InputPinListener() {
            final CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();

            @Override
            public void onInputPinSucc(byte[] tempPwdStr) {
                LogUtil.logInfo("readerCardDataCipher InputPin onInputPinSucc 获取密码成功");
                tradeCancelled = false;
                // Success is code 12 with cardInfo as data; failure is code 11 with no data.
                callResult.code = 12;
                callResult.message = "获取密码成功...";
                String pinKey = ByteUtils2.toHex(tempPwdStr);// 密码
                // 如果密钥是FFFFFFFFFFFFFFFF 就返回空字符
                if ("ffffffffffffffff".equals(pinKey)) {
                    pinKey = "";
                }
                cardInfo.setPass(pinKey);
                callResult.data = cardInfo;
                resultCallback.onResult(-1, callResult);

            }

            @Override
            public void onError(int code, String msg) {
                LogUtil.logInfo("readerCardDataCipher InputPin err code: 0x" + Integer.toString(code, 16));
                tradeCancelled = false;
                callResult.code = 11;
                resultCallback.onResult(-1, callResult);
            }
        });
    }

    @Override
    public void inputPin4IC(final CardInfo2 cardInfo, String amount, long timeout, final ResultCallback<CardInfo2> resultCallback) {
        LogUtil.logInfo("inputPin4IC IC卡输入密码 amount:" + amount);

        // Reports code 8 from a new thread without calling the device, so the callback runs off
        // the caller's thread and cardInfo comes back as given.
        new Thread() {
            @Override
            public void run() {
                LogUtil.logInfo("inputPin4IC IC获取密码成功");
                CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
                callResult.code = 8;
                callResult.message = "获取密码成功...";
                callResult.data = cardInfo;
                resultCallback.onResult(-1, callResult);
            }
        }.start();
    }

    @Override
    public void inputPinNFC(final CardInfo2 cardInfo, String amount, long timeout, final ResultCallback<CardInfo2> resultCallback) {
        LogUtil.logInfo("inputPinNFC卡输入密码 amount:" + amount);

        // Behaves like inputPin4IC: code 8 is reported at once from a separate thread and cardInfo
        // is unchanged.
        new Thread() {
            @Override
            public void run() {
                LogUtil.logInfo("inputPinNFC 获取密码成功");
                CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
                callResult.code = 8;
                callResult.message = "获取密码成功...";
                callResult.data = cardInfo;
                resultCallback.onResult(-1, callResult);
            }
        }.start();
    }

    /**
     * Contact-card version of readerCardNFCData: card type 0, code 14 after the EMV step, and code 6
     * after PBOC start. The date and time are built the same way.
     */
    @Override
    public void readerCardIcData(final CardInfo2 cardInfo, byte trType, String amount, final ResultCallback<CardInfo2> resultCallback) {
        // 开始获取Emv信息
        LogUtil.logInfo("readerCardIcData IC卡读卡成功");
        StartPBOCParam pbocparam = new StartPBOCParam();

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd,HHmmss", Locale.US);
        String timstr = sdf.format(new Date());
        String datestr = timstr.substring(0, 6);
        String timestr = timstr.substring(7, 13);

        pbocparam.setTransactionType(trType);
        pbocparam.setAuthorizedAmount(amount);
        pbocparam.setOtherAmount("000000000000");
        pbocparam.setDate(datestr);

        pbocparam.setTime(timestr);
        pbocparam.setForbidContactCard(false);
        pbocparam.setForbidContactlessCard(false);
        pbocparam.setForceOnline(false);
        pbocparam.setForbidMagicCard(false);

        // Unlike readerCardNFCData, each listener here keeps its own callResult field, so the two
        // steps never share one result object.
        manager.startPBOC(pbocparam, new EMVProcessListener() {
            CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();

            @Override
            public void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcessResult) {
                LogUtil.logInfo("onEMVProcessSucc 等待发起输入密码");
                tradeCancelled = false;
                cardInfo.setCardType(0);
                cardInfo.setCardNo(mPosEMVProcessResult.getPan());
                cardInfo.setTrack2(mPosEMVProcessResult.getTrack2());
                cardInfo.setCardSerial(mPosEMVProcessResult.getPanSerial());
                callResult.code = 14;
                callResult.message = "等待发起输入密码...";
                callResult.data = cardInfo;
                resultCallback.onResult(-1, callResult);

            }

            @Override
            public void onError(int arg0, String msg) {
                LogUtil.logInfo("ic卡读失败readerCardIcData  err code:" + Integer.toString(arg0, 16));
                tradeCancelled = false;
                callResult.code = 4;
                resultCallback.onResult(-1, callResult);
            }
        }, new PBOCStartListener() {
            CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();

            @Override
            public void onPBOCStartSucess(StartPBOCResult startPBOCResult) {
                LogUtil.logInfo("onPBOCStartSucess 读取IC卡数据完成");
                String pinKey = ByteUtils2.toHex(startPBOCResult.getPwData());// 密码
                tradeCancelled = false;
                // 如果密钥是FFFFFFFFFFFFFFFF 就返回空字符
                if ("ffffffffffffffff".equals(pinKey)) {
                    pinKey = "";
                }
                cardInfo.setPass(pinKey);
                cardInfo.setIcData(ByteUtils2.toHex(startPBOCResult.getIcCardData()));
                callResult.code = 6;
                callResult.message = "读取IC卡数据完成...";
                // As in the NFC path, cardInfo is updated in place and no data is attached to the
                // result.
                resultCallback.onResult(-1, callResult);

            }

            @Override
            public void onError(int arg0, String msg) {
                LogUtil.logInfo("readerCardIcData ConfigDol err code: 0x" + Integer.toString(arg0, 16));

                tradeCancelled = false;
                callResult.code = 4;
                resultCallback.onResult(-1, callResult);
            }
        });
    }

    @Override
    public void calculateMac(String s, final ResultCallback<String> resultCallback) {
        LogUtil.logInfo("calculateMac 开始MAC计算");
        // The input is hex, and the MAC comes back as bytes that are reported as uppercase hex
        // with code 8. Bytes 0x1a 0x2b become "1A2B". Failure is code 7.
        manager.calculateMac(ByteUtils2.fromHex(s), new CalcMacListener() {
            CallResult<String> callResult = new CallResult<String>();

            @Override
            public void onCalcMacSucc(byte[] mac) {
                tradeCancelled = false;
                callResult.code = 8;
                callResult.message = "获取mac结果成功...";
                callResult.data = ByteUtils2.toHex(mac).toUpperCase(Locale.US);
                LogUtil.logInfo("onCalcMacSucc MAC计算成功  data:" + callResult.data);
                resultCallback.onResult(-1, callResult);
            }

            @Override
            public void onError(int code, String msg) {
                LogUtil.logInfo("onCalcMacSucc MAC计算失败  errorCode:" + Integer.toString(code, 16) + msg);

                tradeCancelled = false;
                callResult.code = 7;
                resultCallback.onResult(-1, callResult);
            }
        });
    }


    @Override
    public void onLineICProcess(NamedData s, final ResultCallback<NotifyPbocData> callback) {
        LogUtil.logInfo("onLineICProcess");
        PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
        // The online data comes from the bytes of the NamedData. Its name is converted by
        // TypeConvert.hexStringToBytes into the authorisation response code, which is logged as a
        // decimal byte list by Arrays.toString.
        pbocOnlineData.setOnlineData(s.getBytes());
        pbocOnlineData.setAuthRespCode(TypeConvert.hexStringToBytes(s.getName()));
        LogUtil.logInfo("onLineICProcess  pbocOnlineData:" + Arrays.toString(pbocOnlineData.getAuthRespCode()));
        manager.onlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {
            CallResult<NotifyPbocData> result = new CallResult<NotifyPbocData>();

            @Override
            public void onPBOCOnlineDataProcess(
                    OnlineDataProcessResult onlineDataProcessResult) {
                tradeCancelled = false;
                // compareTo on an enum returns 0 only for the same constant, so this is an
                // equality test. APPROVE gives code 10 with the result_auth value, and any other
                // option gives code 9, the same code as a device error.
                if (onlineDataProcessResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessOption.APPROVE) == 0) {
                    LogUtil.logInfo("OnlineDataProcessResult IC回调数据写入成功");
                    NotifyPbocData notifyPbocData = new NotifyPbocData();
                    notifyPbocData.setResult(onlineDataProcessResult.getResult_auth());
                    result.code = 10;
                    result.message = "IC回调数据写入成功...";
                    result.data = notifyPbocData;
                    callback.onResult(-1, result);
                } else {
                    LogUtil.logInfo("OnlineDataProcessResult IC回调数据写入失败");
                    result.code = 9;
                    callback.onResult(-1, result);
                }

            }

            @Override
            public void onError(int code, String msg) {
                LogUtil.logInfo("OnlineDataProcessResult onError IC回调数据写入失败" + Integer.toString(code, 16) + msg);

                tradeCancelled = false;
                result.code = 9;
                // Only the device error path passes msg on; the non-approve branch above leaves
                // message unset.
                result.message = msg;
                callback.onResult(-1, result);
            }
        });
    }

    @Override
    public void display(String amount, long timeout, final ResultCallback<Void> callback) {
        LogUtil.logInfo("display");

        CallResult<Void> callResult = new CallResult<Void>();
        // Makes no device call: it clears the cancel guard and reports code 18 at once, on the
        // caller's thread.
        tradeCancelled = false;
        callResult.code = 18;
        callback.onResult(-1, callResult);
    }

    @Override
    public void finalPBOC(final ResultCallback<Void> callback) {
        LogUtil.logInfo("finalPBOC。。。");
        // Stop success reports code 20 and failure reports code 21; the cancel guard is cleared in
        // both cases.
        manager.PBOCStop(new PBOCStopListener() {
            final CallResult<Void> callResult = new CallResult<Void>();

            @Override
            public void onPBOCStopSuccess() {
                tradeCancelled = false;
                callResult.code = 20;
                callback.onResult(-1, callResult);
            }

            @Override
            public void onError(int code, String msg) {
                tradeCancelled = false;
                callResult.code = 21;
                callback.onResult(-1, callResult);
            }
        });
    }



    private void notifyDisconnect() {
        // A connection loss is dropped silently when no listener has been set.
        if(callback!=null){
            callback.onLoseConnect();
        }
    }

}
