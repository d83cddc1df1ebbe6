/*
 * Adapts a Bluetooth card-terminal SDK to the IMposDevice interface. Most public methods store the
 * caller's listener in a field and send a request through one of five request interfaces; the
 * device answers later in one of five anonymous callback objects, which report the result to the
 * stored listener. A transaction runs in order: connectDevice, then startWaitingCard, then
 * startPBOCReadICData or startPBOCReadCipherData (both end in a card-data request), optionally
 * inputPin, calculateMac and onLineICProcess, and finally pbocStop or closeDevice. Shared fields
 * such as cardType, amount, icdata, transactionSerialNo, isRepeatTips, interruptCMD_TransCancel
 * and disConnectType carry state from one step's callback to the next. Instances come from a
 * lazily built singleton that destorySDK tears down.
 */
package com.melvelia.zh;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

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
import com.melvelia.common.ByteUtils;
import com.melvelia.libbluetooth.SppConnectMain;
import com.melvelia.oaf.apiv2.APIProxy;
import com.melvelia.oaf.apiv2.BlueToothOperateInterface;
import com.melvelia.oaf.apiv2.BlueToothOperateListener;
import com.melvelia.oaf.apiv2.CallBackCardInterface;
import com.melvelia.oaf.apiv2.CallBackDeviceInterface;
import com.melvelia.oaf.apiv2.CallBackPCIKeyInterface;
import com.melvelia.oaf.apiv2.CallBackPinpadInterface;
import com.melvelia.oaf.apiv2.RequestCardInterface;
import com.melvelia.oaf.apiv2.RequestDeviceInterface;
import com.melvelia.oaf.apiv2.RequestPCIKeyInterface;
import com.melvelia.oaf.apiv2.RequestPinpadInterface;
import com.melvelia.oaf.card.CardTypeInfo;
import com.melvelia.oaf.card.StartPbocOptionAttribute;
import com.melvelia.oaf.card.magcardinfonew;
import com.melvelia.oaf.datahub.DatahubInit;
import com.melvelia.oaf.device.HWVer;
import com.melvelia.oaf.device.UpdateProgress;
import com.melvelia.oaf.key.PCIKEYResult;
import com.melvelia.oaf.pinpad.PinBlock;
import com.melvelia.oaf.pinpad.PinpadMacData;
import com.melvelia.org.scf4a.ConnSession;
import com.melvelia.org.scf4a.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * zh的M2机器的接口实现类
 */

public class MelveliaM2DeviceImpl implements IMposDevice {
    private static final int workKeyIndex = 0; // 工作秘钥的索引
    private static final int workKeyIndexType = 0;// 工作秘钥类型
    private static final int workKeyTMKIndex = 1;// 加密工作密钥的index
    private static final int trackIndexType = 9;// 磁道加密类型
    private static final int ic55IndexType = 0;// 55域加密类型
    private static final int pinIndexType = 7; // pin加密类型
    private static final int macIndexType = 3;// mac加密类型

    /**
     * Static, so it outlives a single instance. init fetches it only when it is null, destorySDK
     * clears it, and getConnectSPP calls init again if it finds it null.
     */
    private static BlueToothOperateInterface requestBlueToothOperateInterface = null;
    /**
     * Singleton held by getInstance. The check-card callback also calls displayLines through it,
     * so it must be set while a card wait is running.
     */
    private static MelveliaM2DeviceImpl melveliaM2Device = null;
    private WaitCardListener waitCardListener;
    private ConnectDeviceListener connectDeviceListener;
    private CloseDeviceListener closeDeviceListener;
    private DisplayLinesListener displayLinesListener;
    private InputPinListener inputPinListener;
    private FetchDevInfoListener fetchDevInfoListener;
    private CalculateMacListener calculateMacListener;
    private UpdateWorkingKeyListener updateWorkingKeyListener;
    private PbocStopListener pbocStopListener;
    private UpdateICPublicKeyListener updateICPublicKeyListener;
    private ReadICListener readICListener;
    private ReadCipherListener readCipherListener;
    private OnLineICProcessListener onLineICProcessListener;
    private DeviceLoseListener deviceLoseListener;

    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that constructs this
     * object. The callback returns false and only post and postDelayed are used, to bring results
     * from background threads back to that thread.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });
    private int disConnectType = 0; // 0 正常断开  1 手动断开  2 连接中
    private RequestPCIKeyInterface requestPcikeyInterfaceRequest;
    private RequestCardInterface requestCardInterface;
    private RequestPinpadInterface requestPinInterface;
    private RequestDeviceInterface requestDeviceInterface;
    /**
     * Twelve-digit, zero-padded amount built by startWaitingCard and reused as the authorised
     * amount by startPBOCReadICData.
     */
    private String amount = "";
    /**
     * Two hex digits taken from the third byte of the PBOC start reply. It defaults to "01" until
     * a reply arrives, and it is copied into each CardInfo as the card serial.
     */
    private String transactionSerialNo = "01";
    /**
     * Set to "00" when the PBOC start reply says no PIN is needed and to "01" otherwise.
     */
    private String needPin = "";
    /**
     * Hex of the IC data that follows the three header bytes of the PBOC start reply; getSort55
     * reorders it into the IC data of the CardInfo.
     */
    private String icdata;
    Context context = null;
    /**
     * Last bean passed to startWaitingCard, kept so that the retry after card code 128 can restart
     * with the same settings.
     */
    private SwipeCardBean swipeCardBean;
    /**
     * Card kind set by onReceiveCheckCard to 1, 0 or -2. The value 1 routes card-data results to
     * readCipherListener and any other value to readICListener; 0 or -2 chooses the card type for
     * the PBOC start.
     */
    private int cardType;
    /**
     * True while a device request started by this class is running. interruptCMD clears it so that
     * the timeout, refusal and cancel callbacks that follow a forced stop stay silent, and only
     * onReceiveCloseCheckCard reports the cancel.
     */
    private boolean isRepeatTips = false;
    private int interruptCMD_TransCancel = 0;//0:未设置；1:updateAID;2:updateRID;3:waitingCard;4:pbocIc;5:pbocCipher;6:inputPin
    String emptyValue = "";
    private DisplayLineBean displayLineBean;
    /**
     * Used only as a connection timer. getConnectSPP replaces it with a fresh subject for each
     * attempt, and completing it within 10 s prevents the timeout error.
     */
    private BehaviorSubject<String> subject = BehaviorSubject.create(emptyValue);


    /**
     * Connection state from the Bluetooth layer. disConnectType decides whether a disconnect means
     * a lost device, the answer to closeDevice, or a failed connect.
     */
    private BlueToothOperateListener blueToothOperateListener = new BlueToothOperateListener() {
        @Override
        public void onReceiveDiscoveredDevice(BluetoothDevice arg0) {

        }

        @Override
        public void onReceiveDeviceConnected() {
            if (disConnectType == 2) {//连接成功，结束连接超时的监听
                subject.onCompleted();
            }
            // Reset to 0 so that a later unexpected disconnect is reported as a lost device, not
            // as a failed connect.
            disConnectType = 0;
            connectDeviceListener.onSuccess();
        }

        @Override
        public void onReceiveDeviceDisConnected() {
            // Example: after connectDevice sets 2, a disconnect before any connect event completes
            // the timer and reports 2005. After closeDevice sets 1, it answers the close listener.
            // At 0 it reaches only the optional lost-device listener.
            switch (disConnectType) {
                case 0:
                    if (deviceLoseListener != null) {
                        deviceLoseListener.onDeviceLost();
                    }
                    break;
                case 1:
                    closeDeviceListener.onSuccess();
                    break;
                case 2:
                    subject.onCompleted();
                    connectDeviceListener.onFailure(2005, "连接失败");
                    break;
            }
        }
    };
    /**
     * Device-level replies. Only the device-info reply and the text-display reply are acted on;
     * the other events are ignored.
     */
    private CallBackDeviceInterface callBackDeviceInterface = new CallBackDeviceInterface() {

        @Override
        public void onReceiveCloseDevice(int arg0) {

        }

        @Override
        public void onReceiveSetSn(int arg0) {
        }

        @Override
        public void onReceiveGetSn(int arg0, String arg1) {

        }

        @Override
        public void onReceiveSetBleName(int arg0) {

        }

        @Override
        public void onReceiveSetBleMac(int arg0) {

        }

        @Override
        public void onReceiveDeviceInfo(HWVer hwVer) {
            // A null KSN counts as failure. On success the ksn field is filled from getMachineIFN,
            // and the name and MAC come from the values stored by connectDevice rather than from
            // the device.
            if (hwVer.getKsn() == null) {
                fetchDevInfoListener.onFailure(MelveliaM2CommonErrorCodeImpl.LOSE_DEVICE_INFO, "获取设备信息失败");
            } else {
                FetchDevInfo fetchDevInfo = new FetchDevInfo();
                fetchDevInfo.name = deviceName;
                fetchDevInfo.ksn = hwVer.getMachineIFN();
                fetchDevInfo.hardwareVer = hwVer.getHardwareVersion();
                fetchDevInfo.mac = deviceMac;
                fetchDevInfoListener.onSuccess(fetchDevInfo);
            }

        }

        @Override
        public void onReceiveBleAddressAndName(String address, String name) {

        }

        @Override
        public void onOTAUpdateStatus(int arg0) {

        }

        @Override
        public void onReceiveOTAProgress(UpdateProgress arg0) {

        }

        @Override
        public void onReceiveMposReset(int arg0) {

        }

        @Override
        public void onReceiveMposBackMain(int arg0) {

        }

        @Override
        public void onReceiveRondom(byte[] arg0) {

        }

        @Override
        public void onReceiveBatteryState(int arg0, double arg1) {

        }

        @Override
        public void onReceiveSetPsam(int arg0) {
        }

        @Override
        public void onReceiveDevQrcode(int arg0) {
            // The device answers as soon as the text is shown, so a new thread waits the bean's
            // duration before reporting success. For a 3000 ms bean the listener hears success
            // about 3 s after the reply.
            if (arg0 == 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reads the displayLineBean field, which holds the bean from the
                            // latest displayLines call.
                            Thread.sleep(displayLineBean.duration);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The listener is called on the handler's thread, not on this sleeping
                        // thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                displayLinesListener.success();
                            }
                        });
                    }
                }).start();
            } else {
                displayLinesListener.onError(MelveliaM2CommonErrorCodeImpl.WRONG_SHOW_TEXT, "显示文本错误");
            }
        }
    };
    /**
     * PIN and MAC results from the pin pad. Failures are reported only while isRepeatTips is true;
     * successes are reported either way.
     */
    private CallBackPinpadInterface callBackPinpadInterface = new CallBackPinpadInterface() {
        @Override
        public void onReceivePinPadPinBlock(PinBlock pinBlock) {
            // Status 2 is a timeout, 1 is a user cancel, and 3 gives no callback at all. Any other
            // status counts as success, and the PIN block bytes are passed up as a hex string in
            // CardInfo's pass field.
            if (pinBlock.getpininputstatus() == 2) {//表明超时了都没有值输入
                if (isRepeatTips) {
                    inputPinListener.onFailure(2006, "超时");
                }
            } else if (pinBlock.getpininputstatus() == 1) {//表明用户手动取消输入密钥
                if (isRepeatTips) {
                    inputPinListener.onFailure(MelveliaM2CommonErrorCodeImpl.CANCEL_INPUT_PASS, "取消输入密钥");
                }
            } else if (pinBlock.getpininputstatus() == 3) {//状态3时不回调
            } else {
                CardInfo cardInfo = new CardInfo();
                cardInfo.setPass(ByteUtils.byteArray2HexString(pinBlock.getpinblockdata()));
                inputPinListener.onSuccess(cardInfo);
            }
        }

        @Override
        public void onReceivePinpadMacData(PinpadMacData pinpadMacData) {
            // A null MAC is reported as timeout code 2006.
            if (pinpadMacData.getMacData() == null) {
                if (isRepeatTips) {
                    calculateMacListener.onError(2006, "超时");
                }
            } else {
                // The MAC bytes are passed on as they are; the device layer turns them into hex.
                calculateMacListener.onSuccess(pinpadMacData.getMacData());
            }
        }
    };
    /**
     * Only the working-key update reply is acted on. Result state 0 means success; every other
     * state is reported as a failed update.
     */
    private CallBackPCIKeyInterface callBackPCIKeyInterface = new CallBackPCIKeyInterface() {

        @Override
        public void onReceiveUpdateWorkingKey(PCIKEYResult arg0) {
            if (arg0.getresultstate() == 0) {
                updateWorkingKeyListener.onSuccess();
            } else {
                updateWorkingKeyListener.onFailure(MelveliaM2CommonErrorCodeImpl.LOSE_UPDATE_WORKKEY, "工作密钥更新失败");
            }
        }

        @Override
        public void onReceiveUpdatemanageKey(PCIKEYResult result) {

        }

        @Override
        public void onReceiveGetKeyCheckValue(int type, byte[] value) {

        }

        @Override
        public void onReceiveEncryptedData(int type, int status, byte[] data) {

        }
    };
    /**
     * Card events for the whole read sequence: card detection, the PBOC start and
     * second-authorisation replies, the encrypted card data, and the answer to a close or cancel
     * request.
     */
    private CallBackCardInterface callBackCardInterface = new CallBackCardInterface() {
        @Override
        public void onReceiveCheckCard(CardTypeInfo cardTypeInfo) {
            // Device card codes map to cardType as 1 to 1, 2 to 0 and 4 to -2, and the same value
            // goes to onStateChanged. Codes 8, 16, 32 and 64 are refusals, 254 is a user cancel,
            // and any other unlisted code is reported as a timeout.
            switch (cardTypeInfo.getCardType()) {
                case 1:
                    cardType = 1;
                    waitCardListener.onStateChanged(1);
                    break;
                case 2:
                    cardType = 0;
                    waitCardListener.onStateChanged(0);
                    break;
                case 4:
                    cardType = -2;
                    waitCardListener.onStateChanged(-2);
                    break;
                case 8:
                case 16:
                case 32:
                case 64:
                    // These failures are muted after interruptCMD, so the caller gets only the
                    // cancel from onReceiveCloseCheckCard.
                    if (isRepeatTips) {
                        waitCardListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION, "交易拒绝");
                    }
                    break;
                // Code 128 shows a prompt for 3000 ms, then restarts waiting with the same bean
                // and listener. The restart is posted with a 3 s delay, so the handler's thread
                // stays free meanwhile.
                case 128://提示重新插卡/挥卡，3秒后重新等待刷卡
                    DisplayLineBean displayLineBean = new DisplayLineBean();
                    // swipeMode 1 asks for insertion only; every other value asks for insert
                    // or tap.
                    if (swipeCardBean.swipeMode == 3) {
                        displayLineBean.text = "请插卡/挥卡";
                    } else if (swipeCardBean.swipeMode == 1) {
                        displayLineBean.text = "请插卡";
                    } else {
                        displayLineBean.text = "请插卡/挥卡";
                    }
                    displayLineBean.duration = 3000;
                    // displayLines stores this bean and this empty listener in the shared fields.
                    // The prompt's reply is therefore dropped, and any earlier display listener is
                    // replaced.
                    melveliaM2Device.displayLines(displayLineBean, new DisplayLinesListener() {
                        @Override
                        public void success() {

                        }

                        @Override
                        public void onError(int code, String message) {

                        }
                    });
                    // startWaitingCard sends a PBOC-complete request and a new check-card request
                    // with the stored bean and listener, so the caller receives the next detection
                    // on the same listener.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startWaitingCard(swipeCardBean, waitCardListener);
                        }
                    }, 3000);
                    break;
                case 254:
                    if (isRepeatTips) {
                        waitCardListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_USER_CANNEL, "用户已取消");
                    }
                    break;
                default:
                    if (isRepeatTips) {
                        waitCardListener.onFailure(2006, "超时");
                    }
                    break;
            }
        }

        // Final step of both read paths. State 1 is a timeout and 255 is a card error; in both
        // cases the failure goes to the listener chosen by cardType, and then the PBOC session is
        // closed with code 1.
        @Override
        public void onReceiveEncryptedMagData(magcardinfonew magcardinfo) {
            if (magcardinfo.getState() == 1) {//超时
                if (cardType == 1) {
                    if (isRepeatTips) {
                        readCipherListener.onFailure(2006, "超时");
                    }
                } else {
                    if (isRepeatTips) {
                        readICListener.onFailure(2006, "超时");
                    }
                }
                requestCardInterface.requestPbocComplete(1);
            } else if (magcardinfo.getState() == 255) {
                if (cardType == 1) {
                    if (isRepeatTips) {
                        readCipherListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_CARD, "卡操作错误");
                    }
                } else {
                    if (isRepeatTips) {
                        readICListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_CARD, "卡操作错误");
                    }
                }
                requestCardInterface.requestPbocComplete(1);
            } else {
                // On success the card number, the three tracks and the random value are copied
                // across, the KSN field is filled from getYymm, and the serial from the PBOC start
                // reply is added.
                CardInfo cardInfo = new CardInfo();
                cardInfo.setCardNo(magcardinfo.getCardNumber());
                cardInfo.setTrack1(magcardinfo.getTrack1());
                cardInfo.setTrack2(magcardinfo.getTrack2());
                cardInfo.setTrack3(magcardinfo.getTrack3());
                cardInfo.setRandom(magcardinfo.getRandom());
                cardInfo.setKsn(magcardinfo.getYymm());
                cardInfo.setCardSerial(transactionSerialNo);
                cardInfo.setCardType(cardType);
                if (cardType == 1) {
                    readCipherListener.onSuccess(cardInfo);
                } else {
                    // Only the IC path gets field-55 data, reordered by getSort55 from the icdata
                    // saved in onReceivePbocStart. getSort55 returns null for a null or odd-length
                    // string.
                    cardInfo.setIcData(getSort55(icdata));
                    readICListener.onSuccess(cardInfo);
                }
                // Closing is skipped only when cardType is 0 and transactionType is 1; then the
                // PBOC session stays open for the second authorisation sent by onLineICProcess.
                // Example: cardType -2 with tradeType 1 still closes here.
                if (cardType != 0 || transactionType != 1) {
                    requestCardInterface.requestPbocComplete(0);
                }
            }
        }

        @Override
        public void onReceiverIDCard(int arg0, byte[] arg1) {

        }

        // Reply to the close request sent by interruptCMD. On status 0 the cancel goes to the
        // listener of the step recorded in interruptCMD_TransCancel; a recorded value of 0 sends
        // no callback.
        @Override
        public void onReceiveCloseCheckCard(int arg0) {
            if (arg0 == 0) {
                switch (interruptCMD_TransCancel) {
                    case 1:
                    case 2:
                        updateICPublicKeyListener.onFailure(MelveliaM2CommonErrorCodeImpl.CANNEL_TRANSACTION, "取消交易");
                        break;
                    case 3:
                        waitCardListener.onFailure(MelveliaM2CommonErrorCodeImpl.CANNEL_TRANSACTION, "取消交易");
                        break;
                    case 4:
                        readICListener.onFailure(MelveliaM2CommonErrorCodeImpl.CANNEL_TRANSACTION, "取消交易");
                        break;
                    case 5:
                        readCipherListener.onFailure(MelveliaM2CommonErrorCodeImpl.CANNEL_TRANSACTION, "取消交易");
                        break;
                    case 6:
                        inputPinListener.onFailure(MelveliaM2CommonErrorCodeImpl.CANNEL_TRANSACTION, "取消交易");
                        break;
                }
            } else {
                // A non-zero status is reported through closeDeviceListener, the listener stored
                // by closeDevice, not through the listener of the interrupted step.
                closeDeviceListener.onFailure(MelveliaM2CommonErrorCodeImpl.CANNEL_TRANSACTION, "取消交易");
            }
        }

        // Reply to requestPbocStart. Byte 0 is a state, byte 1 the PIN flag, byte 2 the order
        // number, and the rest is IC data. A usable reply leads on to requestGetMagCardData, whose
        // result arrives in onReceiveEncryptedMagData.
        @Override
        public void onReceivePbocStart(byte[] arg0) {

            // A null reply and an empty array both close the session with code 1 and report a PBOC
            // refusal.
            if (arg0 == null) {//表明PBOC交易拒绝
                requestCardInterface.requestPbocComplete(1);
                if (isRepeatTips) {
                    readICListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION_PBOC, "PBOC交易拒绝");
                }
                requestCardInterface.requestPbocComplete(1);
                return;
            }
            if (arg0.length < 1) {
                if (isRepeatTips) {
                    readICListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION_PBOC, "PBOC交易拒绝");
                }
                requestCardInterface.requestPbocComplete(1);
                return;
            }

            // Masking with 0xFF turns the signed byte into a value from 0 to 255, so a device byte
            // of -1 compares equal to 0xFF and -2 to 0xFE.
            int PbocState = (arg0[0]) & 0xFF;
            if (PbocState == 0x03) {//表示第二次GAC请求成功后卡拒绝
                if (isRepeatTips) {
                    readICListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION_SECOND, "第二次GAC请求成功,但是卡拒绝");
                }
                requestCardInterface.requestPbocComplete(1);
                return;
            } else if (PbocState == 0xFF) {//表示交易拒绝
                if (isRepeatTips) {
                    readICListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION_PBOC, "PBOC交易拒绝");
                }
                requestCardInterface.requestPbocComplete(1);
                return;
            } else if (PbocState == 0xFE) {
                if (isRepeatTips) {
                    readICListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION_END, "PBOC交易终止");
                }
                requestCardInterface.requestPbocComplete(1);
                return;
            }
            int isPin = (arg0[1]) & 0xFF;
            // Only states 0 and 2 go on. Any other state not handled above is reported as a
            // terminated transaction.
            if (PbocState == 0x00 || PbocState == 0x02) {
                if (isPin == 0) { // 免密
                    needPin = "00";
                } else // 需要密码
                {
                    needPin = "01";
                }
                int orderNo = (arg0[2]) & 0xFF;
                String hex;
                // Integer.toHexString gives lower-case digits with no padding, so order 5 becomes
                // "05" and order 26 becomes "1a".
                hex = Integer.toHexString(orderNo);
                if (hex.length() < 2) {
                    transactionSerialNo = "0" + hex;
                } else {
                    transactionSerialNo = hex;
                }
                // Everything after the three header bytes is IC data; a 3-byte reply gives an
                // empty array.
                byte[] icDataByte = new byte[arg0.length - 3];
                System.arraycopy(arg0, 3, icDataByte, 0, arg0.length - 3);
                icdata = ByteUtils.byteArray2HexString(icDataByte);
                // A 32-byte all-zero key argument for the card-data request;
                // startPBOCReadCipherData builds the same key.
                byte[] b_key = new byte[32];
                for (int m = 0; m < 32; m++) {
                    b_key[m] = 0;
                }
                // The encrypted card data comes back in onReceiveEncryptedMagData, which merges it
                // with the icdata saved above.
                requestCardInterface.requestGetMagCardData(b_key, trackIndexType);
            } else {//表示终止
                if (isRepeatTips) {
                    readICListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION_END, "PBOC交易终止");
                }
                requestCardInterface.requestPbocComplete(1);
            }
        }

        // Reply to the second authorisation sent by onLineICProcess. State 0 passes the remaining
        // bytes on as the TLV result and closes the session with code 0; every other outcome
        // closes it with code 1.
        @Override
        public void onReceivePbocSecondAuthorize(byte[] arg0) {

            if (arg0 == null) {//表明第二次GAC请求失败
                requestCardInterface.requestPbocComplete(1);
                if (isRepeatTips) {
                    onLineICProcessListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION_PBOC, "PBOC交易拒绝");
                }
            } else if (arg0.length < 1) {
                requestCardInterface.requestPbocComplete(1);
                if (isRepeatTips) {
                    onLineICProcessListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION_PBOC, "PBOC交易拒绝");
                }
            } else {
                int PbocState = (arg0[0]) & 0xFF;
                if (PbocState == 0x00) {//第二次GAC请求成功

                    // Drops the state byte; a 1-byte reply gives an empty result array.
                    byte[] tlv = new byte[arg0.length - 1];
                    System.arraycopy(arg0, 1, tlv, 0, arg0.length - 1);

                    NotifyPBOCData notifyPBOCData = new NotifyPBOCData();
                    notifyPBOCData.setResult(tlv);
                    onLineICProcessListener.onSuccess(notifyPBOCData);
                    requestCardInterface.requestPbocComplete(0);
                    return;
                } else if (PbocState == 0x03) {//表示第二次GAC请求成功后卡拒绝
                    if (isRepeatTips) {
                        onLineICProcessListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION_SECOND, "第二次GAC请求成功,但是卡拒绝");
                    }
                    requestCardInterface.requestPbocComplete(1);
                    return;
                } else if (PbocState == 0xFF) {//表示交易拒绝
                    if (isRepeatTips) {
                        onLineICProcessListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION_PBOC, "PBOC交易拒绝");
                    }
                    requestCardInterface.requestPbocComplete(1);
                    return;
                } else {//0xFE 及其他: 表示终止
                    if (isRepeatTips) {
                        onLineICProcessListener.onFailure(MelveliaM2CommonErrorCodeImpl.WRONG_TRANSACTION_END, "PBOC交易终止");
                    }
                    requestCardInterface.requestPbocComplete(1);
                    return;
                }
            }
        }
    };

    private String deviceName;// 设备名
    private String deviceMac;
    /**
     * Set to 1 or 2 from tradeType in startWaitingCard. Together with cardType it decides whether
     * the PBOC session stays open after the IC data is read.
     */
    private int transactionType;


    /**
     * Private, so instances come only from getInstance.
     */
    private MelveliaM2DeviceImpl(Context context) {
        init(context);
    }


    /**
     * Not synchronized. The Context of the first call is kept, and later calls return the same
     * object and ignore their context until destorySDK clears it.
     */
    public static MelveliaM2DeviceImpl getInstance(Context context) {
        if (melveliaM2Device == null) {
            melveliaM2Device = new MelveliaM2DeviceImpl(context);
        }
        return melveliaM2Device;
    }

    @Override
    public void initSDK(Context context) {

    }

    /**
     * Calls the init methods of the session, data hub and SPP classes, then fetches each request
     * interface that is still null and binds it to the matching callback object of this instance.
     */
    private void init(Context context) {
        this.context = context;
        ConnSession.getInstance();
        DatahubInit.getInstance().init();
        SppConnectMain.getInstance().init(context);
        if (requestBlueToothOperateInterface == null) {
            requestBlueToothOperateInterface = APIProxy.getBlueTooth(blueToothOperateListener);  // 获取蓝牙调用接口
        }
        if (requestDeviceInterface == null) {
            requestDeviceInterface = APIProxy.getDevice(callBackDeviceInterface);
        }
        if (requestPinInterface == null) {
            requestPinInterface = APIProxy.getPin(callBackPinpadInterface);
        }
        if (requestCardInterface == null) {
            requestCardInterface = APIProxy.getCard(callBackCardInterface);
        }
        if (requestPcikeyInterfaceRequest == null) {
            requestPcikeyInterfaceRequest = APIProxy.getPCIKey(callBackPCIKeyInterface);
        }
    }

    /**
     * A null listener makes the call do nothing. An empty MAC fails at once; otherwise the name
     * and MAC are kept for getDeviceInfo, and disConnectType 2 marks a connect in progress.
     */
    @Override
    public void connectDevice(String name, String mac, ConnectDeviceListener listener) {
        if (listener != null) {
            connectDeviceListener = listener;
            if (mac.isEmpty()) {
                listener.onFailure(MelveliaM2CommonErrorCodeImpl.PARAM_MAC_NULL, "MAC不能为空");
            } else {
                deviceName = name;
                deviceMac = mac;
                disConnectType = 2;
                getConnectSPP(mac);
            }

        }
    }

    // 发起SPP连接，10秒内未连接成功则回调连接失败
    private void getConnectSPP(final String mac) {
        // A fresh subject for each attempt, because the previous one may already be completed.
        subject = BehaviorSubject.create(emptyValue);
        // The subject emits its start value on subscription, so the connect request runs once on
        // an io thread. timeout then errors if the subject neither emits again nor completes
        // within 10 s. onReceiveDeviceConnected, or a failed connect while disConnectType is 2,
        // completes it first.
        subject.asObservable().timeout(10000, TimeUnit.MILLISECONDS).
                subscribeOn(Schedulers.io()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                if (requestBlueToothOperateInterface == null) {
                    init(context);
                }
                requestBlueToothOperateInterface.requestConnectBlueTooth(Event.ConnectType.SPP, mac, Event.ConnectMachine.M2);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // The timeout error arrives on a scheduler thread; posting moves the 2005 failure
                // to the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectDeviceListener.onFailure(2005, "连接失败");
                    }
                });
            }
        });
    }


    /**
     * The reply arrives in onReceiveDeviceInfo.
     */
    @Override
    public void getDeviceInfo(FetchDevInfoListener listener) {
        if (listener != null) {
            fetchDevInfoListener = listener;
            requestDeviceInterface.requestDeviceInfo();
        }
    }

    @Override
    public void updateWorkingKey(WorkKeyData data, UpdateWorkingKeyListener listener) {
        if (listener != null){
            updateWorkingKeyListener = listener;
            // Key index 1, 2 and 3 select key type 5, 6 and 7, with the data length taken from the
            // array. Any other index sends nothing, and the listener gets no callback.
            switch(data.keyIndex){
                case 1:
                    requestPcikeyInterfaceRequest.requestUpdateWorkingKey(0, 1, 5, 0, data.keyData.length, data.keyData);
                    break;
                case 2:
                    requestPcikeyInterfaceRequest.requestUpdateWorkingKey(0, 1, 6, 0, data.keyData.length, data.keyData);
                    break;
                case 3:
                    requestPcikeyInterfaceRequest.requestUpdateWorkingKey(0, 1, 7, 0, data.keyData.length, data.keyData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Nothing is sent to the device. The value 1 only lets a later interruptCMD route its cancel
     * to this listener.
     */
    @Override
    public void updateAid(String[] listEmv, UpdateICPublicKeyListener listener) {
        // 不下发AID，直接回调成功
        interruptCMD_TransCancel = 1;
        updateICPublicKeyListener = listener;
        listener.onSuccess();
    }

    @Override
    public void updateRid(String[] listPublicKey, UpdateICPublicKeyListener listener) {
        // 不下发RID，直接回调成功
        interruptCMD_TransCancel = 2;
        updateICPublicKeyListener = listener;
        listener.onSuccess();
    }

    /**
     * Prepares a new card wait: stores the bean and listener, normalises the amount and enables
     * failure callbacks. Detection arrives in onReceiveCheckCard.
     */
    @Override
    public void startWaitingCard(SwipeCardBean swipeCardBean, WaitCardListener listener) {
        // Closes any earlier PBOC session with code 1 before waiting; the retry after card code
        // 128 relies on this as well.
        requestCardInterface.requestPbocComplete(1);
        this.swipeCardBean = swipeCardBean;
        waitCardListener = listener;
        // Keeps the last 12 characters and pads with zeros on the left: "100" becomes
        // "000000000100", and a 13-digit amount loses its first digit.
        amount = swipeCardBean.amount;
        if (amount.length() > 12) {
            amount = amount.substring(amount.length() - 12);
        }
        for (int i = amount.length(); i < 12; i++) {
            amount = "0" + amount;
        }
        // Enables failure callbacks and records step 3, so that an interruptCMD cancel goes to
        // waitCardListener.
        isRepeatTips = true;
        interruptCMD_TransCancel = 3;
        // tradeType 1 and 2 send check-card mode 0 and 1. Any other tradeType sends no request, so
        // the listener gets no card event.
        switch (swipeCardBean.tradeType) {
            case 1:
                transactionType = 1;
                requestCardInterface.requestCheckCard(0, ByteUtils.str2Bcd(amount), getSupportPayType(swipeCardBean.swipeMode), new Long(swipeCardBean.timeout).intValue(), ByteUtils.hexString2ByteArray("0000000000000000"));
                break;
            case 2:
                transactionType = 2;
                requestCardInterface.requestCheckCard(1, ByteUtils.str2Bcd(amount), getSupportPayType(swipeCardBean.swipeMode), new Long(swipeCardBean.timeout).intValue(), ByteUtils.hexString2ByteArray("0000000000000000"));
                break;
        }
    }

    /**
     * Maps swipeMode to the value sent with the check-card request: 1 to 3, 2 to 4, 4 to 1, 5 to
     * 2, and every other mode, 3 included, to 7.
     */
    private int getSupportPayType(int type) {
        int result = 7;
        switch (type) {
            case 1:
                result = 3;
                break;
            case 2:
                result = 4;
                break;
            case 4:
                result = 1;
                break;
            case 5:
                result = 2;
                break;
        }
        return result;
    }


    /**
     * Starts the PBOC read with the stored amount; the device answers in onReceivePbocStart.
     */
    @Override
    public void startPBOCReadICData(ReadICListener listener) {
        readICListener = listener;
        isRepeatTips = true;
        interruptCMD_TransCancel = 4;
        StartPbocOptionAttribute startPbocOptionAttribute = new StartPbocOptionAttribute();
        startPbocOptionAttribute.setAuthAmount(amount);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date();
        String date = formatter.format(now);
        // Drops the century: the yyyyMMdd string keeps only its last six digits, yyMMdd.
        startPbocOptionAttribute.setTransDate(date.substring(2, date.length()));
        formatter = new SimpleDateFormat("HHmmss");
        now = new Date();
        date = formatter.format(now);
        startPbocOptionAttribute.setTransTime(date);
        // cardType 0 sends 0x00 and -2 sends 0x01; for cardType 1 no card type is set on the
        // attribute.
        if (cardType == 0) {
            startPbocOptionAttribute.setcardType(0x00);
        } else if (cardType == -2) {
            startPbocOptionAttribute.setcardType(0x01);
        }
        requestCardInterface.requestPbocStart(0, startPbocOptionAttribute);
    }

    /**
     * Skips the PBOC start and asks straight for the encrypted card data. The result comes back
     * through onReceiveEncryptedMagData, to readCipherListener when cardType is 1.
     */
    @Override
    public void startPBOCReadCipherData(ReadCipherListener listener) {
        isRepeatTips = true;
        interruptCMD_TransCancel = 5;
        readCipherListener = listener;
        byte[] b_key = new byte[32];
        for (int m = 0; m < 32; m++) {
            b_key[m] = 0;
        }
        requestCardInterface.requestGetMagCardData(b_key, trackIndexType);
    }

    @Override
    public void inputPin(InputPinBean in, InputPinListener listener) {
        isRepeatTips = true;
        interruptCMD_TransCancel = 6;
        inputPinListener = listener;
        // The timeout is given in milliseconds and sent in whole seconds: 60000 becomes 60, and
        // anything under 1000 becomes 0.
        int time = new Long(in.timeout).intValue() / 1000;
        requestPinInterface.requestGetPinBlock((byte) 0, time, pinIndexType);
    }

    /**
     * The string is converted by ByteUtils.str2Bcd and sent with key type 0 and the MAC key type.
     * The result comes back in onReceivePinpadMacData.
     */
    @Override
    public void calculateMac(String str, CalculateMacListener listener) {
        calculateMacListener = listener;
        byte[] b_key = ByteUtils.str2Bcd(str);
        requestPinInterface.requestGetMacData(workKeyIndexType, macIndexType, b_key);
    }

    /**
     * Sends the host's response for the card's second authorisation. The PBOC session left open in
     * onReceiveEncryptedMagData is closed by the reply handler.
     */
    @Override
    public void onLineICProcess(CallbackPBOCData data, OnLineICProcessListener listener) {
        onLineICProcessListener = listener;
        // Builds a TLV with tag 8A and a fixed length of 02 from the ASCII bytes of the tag
        // string, so "00" becomes "8A023030"; the caller's data follows in hex.
        String tag8A = "8A02" + ByteUtils.byteArray2HexString(ByteUtils.string2ASCIIByteArray(data.getTag()));
        String onLineICData = ByteUtils.byteArray2HexString(data.getData());

        requestCardInterface.requestPbocSecondGAC(tag8A + onLineICData);//结果在onReceivePbocSecondAuthorize中回调
    }

    @Override
    public void displayLines(DisplayLineBean in, DisplayLinesListener listener) {
        displayLinesListener = listener;
        displayLineBean = in;
        String body = in.text;
        // The duration is given in milliseconds and sent in whole seconds, so 3000 becomes 3. The
        // full millisecond value stays in displayLineBean for the wait in onReceiveDevQrcode.
        int timeSecond = new Long(in.duration).intValue() / 1000;
        requestDeviceInterface.requestDevQRCode(2, 0xFE, timeSecond, 0, 0, 100, 50, body);
    }

    @Override
    public void closeDevice(CloseDeviceListener listener) {
        closeDeviceListener = listener;
        // Marks the coming disconnect as requested, so onReceiveDeviceDisConnected answers
        // closeDeviceListener instead of reporting a lost device.
        disConnectType = 1;
        requestBlueToothOperateInterface.requestDisConnectBlueTooth(Event.ConnectType.SPP);
    }

    @Override
    public void pbocStop(PbocStopListener listener) {
        pbocStopListener = listener;
        // Success is reported right after the request, without waiting for a device reply.
        requestCardInterface.requestPbocComplete(0);
        pbocStopListener.onSuccess();
    }

    @Override
    public void interruptCMD() {
        // Cleared before the close request so that late failure callbacks of the stopped step are
        // muted; onReceiveCloseCheckCard reports the cancel itself.
        isRepeatTips = false;
        requestCardInterface.requestCloseCheckCard();
    }

    /**
     * Only stores the listener; onReceiveDeviceDisConnected calls it when disConnectType is 0.
     */
    @Override
    public void deviceStatusObserver(DeviceLoseListener listener) {
        deviceLoseListener = listener;
    }

    /**
     * Tears down the SDK classes and clears the request interfaces and the singleton, so the next
     * getInstance builds a new object and fetches new interfaces.
     */
    @Override
    public void destorySDK() {
        ConnSession.getInstance().uninit();
        DatahubInit.getInstance().uninit();
        SppConnectMain.getInstance().unRegister();
        requestBlueToothOperateInterface = null;
        requestDeviceInterface = null;
        requestPinInterface = null;
        requestCardInterface = null;
        requestPcikeyInterfaceRequest = null;
        melveliaM2Device = null;
    }

    /**
     * Pads a one-character hex string with a leading zero, so "5" becomes "05"; longer strings are
     * returned unchanged.
     */
    private String get2Len(String input) {
        String recvData1;
        if (input.length() == 1)
            recvData1 = "0" + input;
        else
            recvData1 = input;
        return recvData1;
    }

    /**
     * 解析55域TLV数据，按固定的TAG顺序重新拼接
     *
     * @param emv 十六进制的55域数据
     * @return 重新拼接的55域数据，输入为空或长度为奇数时返回null
     */
    private String getSort55(String emv) {// -----55数据
        String tag82 = null;
        String tag84 = null;
        String tag95 = null;
        String tag9A = null;
        String tag9C = null;
        String tag5F2A = null;
        String tag9F02 = null;
        String tag9F03 = null;
        String tag9F09 = null;
        String tag9F10 = null;
        String tag9F1A = null;
        String tag9F26 = null;
        String tag9F27 = null;
        String tag9F33 = null;
        String tag9F34 = null;
        String tag9F36 = null;
        String tag9F37 = null;
        String tag9F41 = null;
        String tag9F1E = null;
        String tag9F35 = null;

        String temp = null;
        int len = 0;
        // Null or odd length gives null. An empty string skips the loop and gives an empty result.
        if (emv == null || (emv.length() % 2) != 0)
            return null;// -------55域数据都是偶数数据，不能为奇数

        // Upper case lets the keys match the fixed tag names looked up below.
        emv = emv.toUpperCase();

        Map<String, String> map = new HashMap<String, String>();

        // Each pass removes one tag, one length byte and the value from the front of emv.
        while (emv.length() > 0) {
            String tag = emv.substring(0, 2);
            emv = emv.substring(2);
            // 取得TAG
            if ((Integer.parseInt(tag, 16) & 0x1F) == 0x1F) {// TAG有后续字节
                temp = emv.substring(0, 2);
                emv = emv.substring(2);
                tag += temp;
                if ((Integer.parseInt(temp, 16) & 0x80) != 0) {// TAG还有第三字节
                    tag += emv.substring(0, 2);
                    emv = emv.substring(2);
                }
            }
            // A single length byte counts bytes and is doubled to count hex characters, so "03"
            // means six characters.
            len = Integer.parseInt(emv.substring(0, 2), 16) * 2;

            emv = emv.substring(2);

            String value = emv.substring(0, len);
            emv = emv.substring(len);
            // A repeated tag keeps its last value.
            map.put(tag, value);
        }

        // Rebuilds the data in a fixed tag order, each entry as tag, two-digit hex length and
        // value; tags not in the list are dropped. Example: "9F2701809A03123456" becomes
        // "9A031234569F270180".
        String emv1 = "";
        if ((tag82 = map.get("82")) != null) {
            emv1 += "82" + get2Len(Integer.toHexString(tag82.length() / 2)) + tag82;
        }

        if ((tag84 = map.get("84")) != null) {
            emv1 += "84" + get2Len(Integer.toHexString(tag84.length() / 2)) + tag84;
        }

        if ((tag95 = map.get("95")) != null) {
            emv1 += "95" + get2Len(Integer.toHexString(tag95.length() / 2)) + tag95;
        }

        if ((tag9A = map.get("9A")) != null) {
            emv1 += "9A" + get2Len(Integer.toHexString(tag9A.length() / 2)) + tag9A;
        }

        if ((tag9C = map.get("9C")) != null) {
            emv1 += "9C" + get2Len(Integer.toHexString(tag9C.length() / 2)) + tag9C;
        }

        if ((tag5F2A = map.get("5F2A")) != null) {
            emv1 += "5F2A" + get2Len(Integer.toHexString(tag5F2A.length() / 2)) + tag5F2A;
        }

        if ((tag9F02 = map.get("9F02")) != null) {
            emv1 += "9F02" + get2Len(Integer.toHexString(tag9F02.length() / 2)) + tag9F02;
        }

        if ((tag9F03 = map.get("9F03")) != null) {
            emv1 += "9F03" + get2Len(Integer.toHexString(tag9F03.length() / 2)) + tag9F03;
        }

        if ((tag9F09 = map.get("9F09")) != null) {
            emv1 += "9F09" + get2Len(Integer.toHexString(tag9F09.length() / 2)) + tag9F09;
        }

        if ((tag9F10 = map.get("9F10")) != null) {
            emv1 += "9F10" + get2Len(Integer.toHexString(tag9F10.length() / 2)) + tag9F10;
        }

        if ((tag9F1A = map.get("9F1A")) != null) {
            emv1 += "9F1A" + get2Len(Integer.toHexString(tag9F1A.length() / 2)) + tag9F1A;
        }

        if ((tag9F26 = map.get("9F26")) != null) {
            emv1 += "9F26" + get2Len(Integer.toHexString(tag9F26.length() / 2)) + tag9F26;
        }

        if ((tag9F27 = map.get("9F27")) != null) {
            emv1 += "9F27" + get2Len(Integer.toHexString(tag9F27.length() / 2)) + tag9F27;
        }

        if ((tag9F33 = map.get("9F33")) != null) {
            emv1 += "9F33" + get2Len(Integer.toHexString(tag9F33.length() / 2)) + tag9F33;
        }

        if ((tag9F34 = map.get("9F34")) != null) {
            emv1 += "9F34" + get2Len(Integer.toHexString(tag9F34.length() / 2)) + tag9F34;
        }

        if ((tag9F36 = map.get("9F36")) != null) {
            emv1 += "9F36" + get2Len(Integer.toHexString(tag9F36.length() / 2)) + tag9F36;
        }

        if ((tag9F37 = map.get("9F37")) != null) {
            emv1 += "9F37" + get2Len(Integer.toHexString(tag9F37.length() / 2)) + tag9F37;
        }

        if ((tag9F41 = map.get("9F41")) != null) {
            emv1 += "9F41" + get2Len(Integer.toHexString(tag9F41.length() / 2)) + tag9F41;
        }

        if ((tag9F35 = map.get("9F35")) != null) {
            emv1 += "9F35" + get2Len(Integer.toHexString(tag9F35.length() / 2)) + tag9F35;
        }

        if ((tag9F1E = map.get("9F1E")) != null) {
            emv1 += "9F1E" + get2Len(Integer.toHexString(tag9F1E.length() / 2)) + tag9F1E;
        }
        // Empty when none of the listed tags was present.
        return emv1;
    }
}
