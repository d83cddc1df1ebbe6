/*
 * Adapts a Bluetooth LE card-reader controller to a payment-device interface. Each request method
 * stores the caller's listener in a field, sends a command through the controller and returns at
 * once. The controller later calls back through the CommunicationListener methods, which turn the
 * result into a success or failure on the stored listener. curAction and curCardType record the
 * operation and card kind in progress, so interrupts, timeouts and reswipes reach the right
 * listener. Working keys come in three calls and reach the device only on the third.
 */
package com.dralero.mpos.command;

import android.content.Context;
import android.util.Log;

import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.BluetoothStateListener;
import com.dralero.mpos.bluetooth.CommunicationListener;
import com.dralero.mpos.exception.MPOSException;
import com.dralero.mpos.model.CardInfo;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Logger;
import com.dralero.mpos.util.StringUtil;
import com.norlemex.cnepayinterfacelib.CalculateMacListener;
import com.norlemex.cnepayinterfacelib.CallbackPBOCData;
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

/**
 * mPOS设备操作命令接口.
 *
 */
public class DraleroC35EDeviceImpl implements CommunicationListener, IMposDevice {
    /**
     * Taken from the controller's own getInstance and registered with this object as its listener,
     * so every command goes out through it and its results come back through this object's
     * callback methods.
     */
    private BLECommandController btContrller;
    /**
     * Set by connectDevice and reused by pairResult and BluetoothConnectThread to reconnect, and
     * copied into the device info built in onGetKsn.
     */
    private String curMAC;
    private String curName;
    /**
     * Each m*Listener field holds the listener from the latest matching request; a new request
     * overwrites it, and a callback that finds its field null is dropped.
     */
    private ConnectDeviceListener mConnectDeviceListener;
    private FetchDevInfoListener mFetchDevInfoListener;
    private UpdateWorkingKeyListener mUpdateWorkingKeyListener;
    private UpdateICPublicKeyListener mUpdateICPublicKeyListener;
    private WaitCardListener mWaitCardListener;
    private ReadICListener mReadICListener;
    private ReadCipherListener mReadCipherListener;
    private InputPinListener mInputPinListener;
    private CalculateMacListener mCalculateMacListener;
    private OnLineICProcessListener mOnLineICProcessListener;
    private DisplayLinesListener mDisplayLinesListener;
    private CloseDeviceListener mCloseDeviceListener;
    private PbocStopListener mPbocStopListener;
    private DeviceLoseListener mDeviceLoseListener;
    /**
     * localPin and localMac hold the first two working keys between updateWorkingKey calls until
     * the third key arrives; both are cleared once the device command is tried.
     */
    private byte[] localPin = null;
    private byte[] localMac = null;
    /**
     * Stored by onLineICProcess; onCallbackPBOCData reads its tag, so that call must come first.
     */
    CallbackPBOCData callbackPBOCData;
    /**
     * Set by closeDevice so the next state change counts as a requested close rather than a lost
     * device; onStateChange clears it.
     */
    private boolean isCloseDevice = false;
    /**
     * -1 before any card, 1 after onWaitingcard, 0 after an IC insert, -2 after a contactless
     * card; interruptCMD uses it to choose which listener gets the cancel.
     */
    private int curCardType = -1;
    // 0 空闲, 1 更新AID, 2 更新RID, 3 等待刷卡, 4 已检测到卡, 5 输入密码
    private int curAction = 0;
    private Context mContext;
    /**
     * Kept from startWaitingCard so setSwipCar can send the same swipe command again after
     * onAgainSwiper.
     */
    SwipeCardBean swipeCardBean;
    public String sdkReleaseTime = "2019-01-25-混淆警告处理";
    private static DraleroC35EDeviceImpl instance;

    /**
     * Registers this object as the controller's listener at once, so controller callbacks reach it
     * even before initSDK is called.
     */
    public DraleroC35EDeviceImpl(Context mContext) {
        this.mContext = mContext;
        btContrller = BLECommandController.getInstance(mContext);
        btContrller.setListenerr(this);
        Log.e("sdk信息", "SDK=1.02.09");
        Log.e("sdk信息", "sdk发布时间" + sdkReleaseTime);

    }

    /**
     * Lazy singleton: the context is used only by the first call, and every later call returns
     * that first instance whatever context it passes.
     */
    public static DraleroC35EDeviceImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (DraleroC35EDeviceImpl.class) {
                if (instance == null) {
                    instance = new DraleroC35EDeviceImpl(context);
                }
            }
        }
        return instance;
    }


    /**
     * Any other error type, or type 3 outside PIN entry, reaches no listener.
     */
    @Override
    public void OnError(int errorType, String erroe_info) {
        // Type 3 during PIN entry is a PIN command that failed in the controller's thread.
        if (errorType == 3 && curAction == 5 && mInputPinListener != null) {
            mInputPinListener.onFailure(2006, erroe_info);
        }
    }

    @Override
    public void onWaitingcard() {
        // Reports state 0x01 and moves to "card detected" (4) with type 1; with no wait-card
        // listener set, neither curCardType nor curAction changes.
        if (mWaitCardListener != null) {
            mWaitCardListener.onStateChanged(0x01);
            curCardType = 1;
            curAction = 4;
        }

    }

    @Override
    public void onIcinsert() {
        // Same as onWaitingcard but with state and type 0, which interruptCMD later routes to the
        // IC read listener.
        if (mWaitCardListener != null) {
            mWaitCardListener.onStateChanged(0x00);
            curCardType = 0;
            curAction = 4;
        }
    }

    @Override
    public void onNFCinsert() {
        // Contactless detection is reported with state and type -2, so an interrupt then goes to
        // the wait-card listener, not the IC listener.
        if (mWaitCardListener != null) {
            mWaitCardListener.onStateChanged(-2);
            curCardType = -2;
            curAction = 4;
        }

    }

    /**
     * Flag 0x01 fails the card wait and 0x02 fails PIN entry, both with code 2006; other flags are
     * ignored.
     */
    @Override
    public void onTimeout(int flag) {
        switch (flag) {
            case 0x01://刷卡
                if (mWaitCardListener != null) {
                    mWaitCardListener.onFailure(2006, "等待刷卡 超时");
                }
                break;
            case 0x02://密码键
                if (mInputPinListener != null) {
                    mInputPinListener.onFailure(2006, "等待输入密码 超时");
                }
                break;

            default:
                break;
        }
    }


    /**
     * Passes the key and IV straight to the controller and returns its result; an MPOSException
     * reaches the caller.
     */
    public int updateMKey(String key, String iv) throws MPOSException {

        return btContrller.updateMKey(key, iv);
    }

    /**
     * Runs the connect call on its own thread using curMAC; its state listener only logs, and
     * connect results arrive through onConnectSuccess or onConnectErr.
     */
    public class BluetoothConnectThread extends Thread {
        @Override
        public void run() {
            btContrller.connectBlueDevice(curMAC, new BluetoothStateListener() {

                @Override
                public void onStateChange(int state) {
                    Log.e("state", "状态为" + state);

                }
            });
        }
    }

    @Override
    public void onConnectSuccess() {
        // Goes to the listener stored by connectDevice.
        if (mConnectDeviceListener != null) {
            mConnectDeviceListener.onSuccess();
        }

    }

    @Override
    public void onConnectErr() {
        // A failed connection is reported as code 1003.
        if (mConnectDeviceListener != null) {
            mConnectDeviceListener.onFailure(1003, "设备连接失败");
        }

    }

    @Override
    public void onGetKsn(String str, String deviceModel, String version) {
        // Answers getDeviceInfo, filling name and MAC from the values stored by connectDevice.
        if (mFetchDevInfoListener != null) {
            FetchDevInfo devInfo = new FetchDevInfo();
            devInfo.ksn = str;
            devInfo.name = curName;
            devInfo.mac = curMAC;
            devInfo.deviceModel = deviceModel;
            StringBuilder hardwareVerStrB = new StringBuilder();
            // Formats the version as digit 0, ".", digit 1, " Build ", digit 3; for "1203" this
            // gives "1.2 Build 3". Index 2 is skipped, and a version shorter than four characters
            // throws.
            hardwareVerStrB.append(version.charAt(0)).append(".").append(version.substring(1, 2)).append(" Build ").append(version.charAt(3));
            devInfo.hardwareVer = hardwareVerStrB.toString();
            mFetchDevInfoListener.onSuccess(devInfo);
        }


    }

    @Override
    public void onGetCardNoExpiryDate(String arg0, String arg1) {
        //无使用
    }

    @Override
    public void onGetCardNoExpiryDate(String trCall, String cardNo, String expiryDate) {
        //无使用
    }

    @Override
    public void onReadCard(CardInfo arg0) {
        // Byte fields are hex-encoded; KSN, encrypted PIN and track 1 are left empty because the
        // PIN comes later through onInputPin.
        com.norlemex.cnepayinterfacelib.CardInfo emvCardInfo = new com.norlemex.cnepayinterfacelib.CardInfo();

        emvCardInfo.setCardNo(arg0.return_CardNo);//设置卡号
        emvCardInfo.setCardSerial(StringUtil.byte2HexStr(arg0.getCardSerial()));//设置卡序列号
        emvCardInfo.setKsn("");//ksn
        emvCardInfo.setCardType(arg0.cardType);//设置卡类型
        emvCardInfo.setCardValid(StringUtil.byte2HexStr(arg0.getCardexpiryDate()));//设置卡有效期
        emvCardInfo.setIcData(StringUtil.byte2HexStr(arg0.getEmvDataInfo()));//EMV数据
        emvCardInfo.setPass("");//加密PIN
        emvCardInfo.setRandom(StringUtil.byte2HexStr(arg0.return_Random));//随机数
        emvCardInfo.setTrack1("");//设置卡磁道1
        emvCardInfo.setTrack2(StringUtil.byte2HexStr(arg0.getReturn_Track2()));//设置卡磁道2
        emvCardInfo.setTrack3(StringUtil.byte2HexStr(arg0.getReturn_Track3()));//设置卡磁道3

        // Card type 0 goes to the listener from startPBOCReadCipherData and every other type to
        // the one from startPBOCReadICData; if that listener is not set yet the read is dropped.
        switch (arg0.getCardType()) {
            case 0:
                if (mReadCipherListener != null) {
                    //触发磁条卡回调
                    mReadCipherListener.onSuccess(emvCardInfo);
                }
                break;

            default:
                if (mReadICListener != null) {
                    mReadICListener.onSuccess(emvCardInfo);
                }
                break;
        }


    }

    @Override
    public void onInputPin(CardInfo arg0) {
        // Only the card type and the hex-encoded encrypted PIN are filled; every other field is an
        // empty string.
        com.norlemex.cnepayinterfacelib.CardInfo emvCardInfo = new com.norlemex.cnepayinterfacelib.CardInfo();
        emvCardInfo.setCardNo("");//设置卡号
        emvCardInfo.setCardSerial("");//设置卡序列号
        emvCardInfo.setKsn("");//ksn
        emvCardInfo.setCardType(arg0.cardType);//设置卡类型
        emvCardInfo.setCardValid("");//设置卡有效期
        emvCardInfo.setIcData("");//EMV数据
        emvCardInfo.setPass(StringUtil.byte2HexStr(arg0.getReturn_PSAMPIN()));//加密PIN
        emvCardInfo.setRandom("");//随机数
        emvCardInfo.setTrack1("");//设置卡磁道1
        emvCardInfo.setTrack2("");//设置卡磁道2
        emvCardInfo.setTrack3("");//设置卡磁道3
        if (mInputPinListener != null) {
            mInputPinListener.onSuccess(emvCardInfo);
        }

    }

    @Override
    public void onAgainSwiper() {
        // The type is only logged; every branch below sends the stored swipe command again.
        Logger.i("curCardType=" + curCardType);
        if (curCardType == 0) {
            if (mReadICListener != null) {
                setSwipCar();//重新刷磁条卡，或者ic卡
            } else {
                setSwipCar();//重新刷磁条卡，或者ic卡
            }
        } else {
            setSwipCar();
        }
    }

    /**
     * 重新刷卡
     */
    private void setSwipCar() {
        // Does nothing unless startWaitingCard stored a bean earlier.
        if (btContrller != null) {
            Logger.e((mReadICListener != null) + "");
            Logger.e((mReadCipherListener != null) + "");
            if (swipeCardBean != null) {
                // Trade type 2 forces a twelve-digit zero amount before sending; the bean itself
                // is changed, so the zero amount stays for later reswipes.
                if (swipeCardBean.tradeType == 2) {
                    swipeCardBean.amount = "000000000000";
                }
                try {
                    // A failure to send is reported to the wait-card listener as code 2006 with
                    // the exception message.
                    btContrller.statEmvSwiper(swipeCardBean.swipeMode, swipeCardBean.timeout, null, swipeCardBean.amount);
                } catch (MPOSException e) {
                    e.printStackTrace();
                    if (mWaitCardListener != null) {
                        mWaitCardListener.onFailure(2006, e.getMessage());
                    }
                }
            }

        }
    }


    @Override
    public void onCalculateMac(byte[] resultMac) {
        // Answers calculateMac with the MAC bytes returned by the device.
        if (mCalculateMacListener != null) {
            mCalculateMacListener.onSuccess(resultMac);
        }

    }

    @Override
    public void onPinEnterDetected(int flag) {
        // Only flag 2 is acted on, as a user cancel with code 1025; other flags give no callback.
        if (flag == 2) {
            //用户取消回调
            if (mInputPinListener != null) {
                mInputPinListener.onFailure(1025, "用户取消输密");
            }
        }

    }

    @Override
    public void onICAfterInputPin() {

    }

    @Override
    public void onDisplay(int arg0) {
        // 显示动作回调
        if (arg0 == 0) {
            if (mDisplayLinesListener != null) {
                mDisplayLinesListener.success();
            }
        }

    }

    @Override
    public void onCancleStatEmvSwiper() {
        // Reported as code 2004.
        if (mWaitCardListener != null) {
            mWaitCardListener.onFailure(2004, "用户取消刷卡");
        }

    }

    @Override
    public void onCallbackPBOCData(String arg0) {
        // The stored tag is parsed with Integer.parseInt, so it must be a decimal integer string;
        // the hex reply is turned into bytes for the result.
        Logger.e("onCallbackPBOCData=" + arg0);
        NotifyPBOCData notifyData = new NotifyPBOCData();
        notifyData.setType(Integer.parseInt(callbackPBOCData.getTag()));
        notifyData.setResult(StringUtil.hexStringToByte(arg0));
        if (mOnLineICProcessListener != null) {
            mOnLineICProcessListener.onSuccess(notifyData);
        }
    }

    @Override
    public void onDidUpdateKey(int errorFlag) {

        // Answers step 3 of updateWorkingKey: 0 means success and any other value is failure 1012.
        if (mUpdateWorkingKeyListener != null) {
            if (errorFlag == 0) {
                mUpdateWorkingKeyListener.onSuccess();
            } else {
                mUpdateWorkingKeyListener.onFailure(1012, "设置工作密钥失败");
            }
        }

    }

    @Override
    public void isSetMkey(int errorFlag) {

    }

    @Override
    public void onEndPBOCSucceeded() {
        // 联机结束回调
        mPbocStopListener.onSuccess();
    }


    @Override
    public void onStateChange(int arg0) {
        // Tells a requested close apart from an unexpected drop.
        Logger.e("state=" + arg0);
        // After closeDevice, the next state change clears the flag whatever its value; only
        // STATE_CONNECT_LOST notifies the close listener, and any other state clears the flag
        // without a callback.
        if (isCloseDevice) {
            if (arg0 == BLECommandController.STATE_CONNECT_LOST && mCloseDeviceListener != null) {
                mCloseDeviceListener.onSuccess();
            }
            isCloseDevice = false;
        } else {
            if (arg0 == BLECommandController.STATE_CONNECT_LOST && mDeviceLoseListener != null) {
                mDeviceLoseListener.onDeviceLost();
            }
        }
    }

    @Override
    public void pairResult(int errorFlag) {
        // Result 1 connects directly on the calling thread; any other value connects on a new
        // BluetoothConnectThread, both to curMAC.
        if (errorFlag == 1) {
            btContrller.connectBlueDevice(curMAC, new BluetoothStateListener() {

                @Override
                public void onStateChange(int state) {

                }
            });
        } else {
            new BluetoothConnectThread().start();
        }

    }

    @Override
    public void initSDK(Context context) {
        // The constructor has already created the controller, so this normally only replaces the
        // stored context.
        mContext = context;
        if (btContrller == null) {
            btContrller = BLECommandController.getInstance(mContext);
            btContrller.setListenerr(this);
        }
    }

    @Override
    public void connectDevice(String deviceName, String mac, ConnectDeviceListener connectDeviceListener) {
        // Name and MAC are stored first because onGetKsn and the reconnect paths read them.
        this.curName = deviceName;
        this.curMAC = mac;
        btContrller.connectBlueDevice(mac, new BluetoothStateListener() {
            @Override
            public void onStateChange(int state) {
                Log.e("state1", "状态为" + state);
            }
        });
        mConnectDeviceListener = connectDeviceListener;
    }


    @Override
    public void getDeviceInfo(FetchDevInfoListener fetchDevInfoListener) {
        // The device info arrives later in onGetKsn; a failure to send the KSN request is reported
        // as code 1005.
        mFetchDevInfoListener = fetchDevInfoListener;
        try {
            btContrller.get_Ksn();
        } catch (MPOSException e) {
            e.printStackTrace();
            fetchDevInfoListener.onFailure(1005, "获取设备信息失败");
        }
    }

    /**
     * 设置工作密钥
     * */
    @Override
    public void updateWorkingKey(WorkKeyData workKeyData, UpdateWorkingKeyListener updateWorkingKeyListener) {
        // Keys are set in three calls: index 1 stores the PIN key and index 2 the MAC key, each
        // answered with success at once without the device.
        mUpdateWorkingKeyListener = updateWorkingKeyListener;
        switch (workKeyData.keyIndex) {
            case 1:
                localPin = workKeyData.keyData;
                mUpdateWorkingKeyListener.onSuccess();
                break;
            case 2:
                localMac = workKeyData.keyData;
                mUpdateWorkingKeyListener.onSuccess();
                break;
            case 3:
                // Index 3 sends only if both earlier keys are stored; otherwise nothing is sent
                // and no callback follows.
                if (localPin != null && localMac != null) {
                    try {
                        // On success the result arrives in onDidUpdateKey; a thrown MPOSException
                        // becomes failure 1021.
                        btContrller.updateKey(localPin, localMac, workKeyData.keyData);//设置工作密钥
                    } catch (MPOSException e) {
                        mUpdateWorkingKeyListener.onFailure(1021, "workKeyData=" + e);
                        e.printStackTrace();
                    }
                    // Clearing after every try, whether it passed or threw, means the next update
                    // must send indexes 1 and 2 again.
                    localPin = null;
                    localMac = null;
                }

                break;
            default:
                // Any index other than 1, 2 or 3 fails with code 1022.
                mUpdateWorkingKeyListener.onFailure(1022, "workKeyData参数错误");
                break;
        }

    }


    @Override
    public void updateAid(String[] aids, UpdateICPublicKeyListener updateICPublicKeyListener) {
        mUpdateICPublicKeyListener = updateICPublicKeyListener;
        // curAction is set before the checks, so interruptCMD still fails this listener even if
        // the method returns early.
        curAction = 1;
        if (mUpdateICPublicKeyListener == null || btContrller == null) {
            return;
        }
        if (aids == null) {
            mUpdateICPublicKeyListener.onFailure(101, "AID参数错误");
            return;
        }
        try {
            boolean flag = true;
            for (String aid : aids) {
                String aidParam = null;
                // The lowercased copy is used only when the AID has no "df2006" tag; the tag
                // search is case-sensitive.
                String aidPerfix = aid.toLowerCase();
                if (aid.contains("df2006")) {
                    int df2006pos = aid.indexOf("df2006");
                    Logger.e("DF2006的位置" + df2006pos);
                    // The tag and the 18 characters after it (24 in all) are replaced by the fixed
                    // 18-character value; if fewer than 24 characters remain, substring throws and
                    // the catch reports failure 100.
                    String df2006Str = aid.substring(df2006pos, df2006pos + 24);
                    Logger.e("DF2006的str" + df2006Str);
                    aidParam = aid.replace(df2006Str, "df2006000100000001");
                    Logger.e("DF2006最后str" + aidParam);
                } else {
                    aidParam = aidPerfix + "df2006000100000001";
                    Logger.e("DF2006的aidNoLimit" + aidParam);
                }
                // Each AID goes to the device with mode 1; a rejected one clears flag but the loop
                // goes on, so the caller gets one callback after all AIDs.
                if (aidParam != null && btContrller.updateTerminalParameters(1, aidParam)) {
                    Logger.i("AID设置成功");
                } else {
                    flag = false;
                    Logger.i("AID设置失败");
                }
            }
            if (flag) {
                mUpdateICPublicKeyListener.onSuccess();
            } else {
                mUpdateICPublicKeyListener.onFailure(100, "AID设置失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mUpdateICPublicKeyListener.onFailure(100, "AID设置失败");
        }
    }

    @Override
    public void updateRid(String[] rids, UpdateICPublicKeyListener updateICPublicKeyListener) {
        mUpdateICPublicKeyListener = updateICPublicKeyListener;
        // As in updateAid, the action is recorded before validation.
        curAction = 2;
        if (mUpdateICPublicKeyListener == null || btContrller == null) {
            return;
        }
        if (rids == null) {
            mUpdateICPublicKeyListener.onFailure(101, "RID参数错误");
            return;
        }
        try {
            boolean flag = true;
            //删除
            if (btContrller.updateTerminalParametersRID(0, null)) {
                Logger.i("RID删除成功");
            } else {
                Logger.i("RID删除失败");
            }
            for (String aid : rids) {
                // A null entry counts as a failure without reaching the device.
                if (aid != null && btContrller.updateTerminalParametersRID(1, aid)) { //公钥更新
                    Logger.i("RID设置成功");
                } else {
                    flag = false;
                    Logger.i("RID设置失败");
                }
            }
            if (flag) {
                mUpdateICPublicKeyListener.onSuccess();
            } else {
                mUpdateICPublicKeyListener.onFailure(100, "RID设置失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mUpdateICPublicKeyListener.onFailure(100, "RID设置失败");
        }
    }

    @Override
    public void startWaitingCard(SwipeCardBean swipeCardBean, WaitCardListener waitCardListener) {
        // The listener and state are set before the null check, so a null bean returns silently
        // but interruptCMD can still cancel it.
        mWaitCardListener = waitCardListener;
        curCardType = -1;
        curAction = 3;
        this.swipeCardBean = swipeCardBean;
        Logger.e((mReadICListener != null) + "");
        Logger.e((mReadCipherListener != null) + "");
        if (swipeCardBean == null) return;
        // Same zero-amount rule as setSwipCar, kept on the stored bean.
        if (swipeCardBean.tradeType == 2) {
            swipeCardBean.amount = "000000000000";
        }
        try {
            btContrller.statEmvSwiper(swipeCardBean.swipeMode, swipeCardBean.timeout, null, swipeCardBean.amount);
        } catch (MPOSException e) {
            e.printStackTrace();
            if (mWaitCardListener != null) {
                mWaitCardListener.onFailure(2006, e.getMessage());
            }
        }

    }

    @Override
    public void startPBOCReadICData(ReadICListener readICListener) {
        // Only stores the listener; card data is sent through onReadCard once a card is read, so
        // register before the read finishes.
        mReadICListener = readICListener;
    }

    @Override
    public void startPBOCReadCipherData(ReadCipherListener readCipherListener) {
        mReadCipherListener = readCipherListener;
    }

    @Override
    public void inputPin(InputPinBean inputPinBean, InputPinListener inputPinListener) {
        mInputPinListener = inputPinListener;
        curAction = 5;
        try {
            // The cast binds before the division, so a 60000 ms timeout becomes 60 seconds and
            // 1500 ms becomes 1.
            btContrller.startInputPINCMD((int) inputPinBean.timeout / 1000, 4, 6, null, inputPinBean.amount);
        } catch (Exception e) {
            e.printStackTrace();
            if (mInputPinListener != null) {
                mInputPinListener.onFailure(2006, e.getMessage());
            }
        }

    }

    @Override
    public void calculateMac(String macData, CalculateMacListener calculateMacListener) {
        // The MAC result comes back through onCalculateMac; send errors go to onError with code
        // 2006.
        mCalculateMacListener = calculateMacListener;
        byte[] mac = new byte[3];
        try {
            // The hex input is packed to BCD before it is sent.
            btContrller.get_MAC(3, 0, mac, HexUtil.toBCD(macData));
        } catch (MPOSException e) {
            e.printStackTrace();
            if (mCalculateMacListener != null) {
                mCalculateMacListener.onError(2006, e.getMessage());
            }
        }
    }

    @Override
    public void onLineICProcess(CallbackPBOCData cbpbocData, OnLineICProcessListener onLineICProcessListener) {
        mOnLineICProcessListener = onLineICProcessListener;
        // Stored before sending so onCallbackPBOCData can read its tag when the device replies.
        callbackPBOCData = cbpbocData;
        try {
            btContrller.secondIssuance(callbackPBOCData.getTag(), callbackPBOCData.getData());
        } catch (Exception e) {
            if (mOnLineICProcessListener != null) {
                if (e != null) {
                    mOnLineICProcessListener.onFailure(2006, e.getMessage());
                } else {
                    mOnLineICProcessListener.onFailure(2006, "ic回写失败");
                }
            }
            e.printStackTrace();
        }
    }

    @Override
    public void displayLines(DisplayLineBean displayLineBean, DisplayLinesListener displayLinesListener) {
        mDisplayLinesListener = displayLinesListener;
        // Duration is given in milliseconds and sent in whole seconds; success comes back through
        // onDisplay.
        btContrller.LcdString(4, 0x00, displayLineBean.text, (int) displayLineBean.duration / 1000);
    }

    @Override
    public void closeDevice(CloseDeviceListener closeDeviceListener) {
        mCloseDeviceListener = closeDeviceListener;
        // The flag must be set before disconnect so the state change it causes is seen as a
        // requested close.
        isCloseDevice = true;
        btContrller.disConnect();
    }

    @Override
    public void pbocStop(PbocStopListener pbocStopListener) {
        mPbocStopListener = pbocStopListener;
        // Success comes back through onEndPBOCSucceeded.
        btContrller.endPBOCSucceeded();
    }

    /**
     * 方法调用中断了,要根据当前执行的方法的类型做对应处理
     */
    @Override
    public void interruptCMD() {
        // The controller is reset first, then the listener of the current action gets code 1019.
        btContrller.reset();
        switch (curAction) {
            case 1://更新AID
                if (mUpdateICPublicKeyListener != null) {
                    mUpdateICPublicKeyListener.onFailure(1019, "取消当前操作");
                }
                break;
            case 2://更新RID
                if (mUpdateICPublicKeyListener != null) {
                    mUpdateICPublicKeyListener.onFailure(1019, "取消当前操作");
                }
                break;
            case 3://等待刷卡或IC插卡
                if (mWaitCardListener != null) {
                    mWaitCardListener.onFailure(1019, "取消当前操作");
                }
                break;
            case 4: //读卡数据
                // A detected IC card (type 0) cancels the IC read listener; swipe or contactless
                // detection cancels the wait-card listener.
                if (curCardType == 0) {
                    if (mReadICListener != null) {
                        mReadICListener.onFailure(1019, "取消当前操作");
                    }
                } else {
                    if (mWaitCardListener != null) {
                        mWaitCardListener.onFailure(1019, "取消当前操作");
                    }
                }
                break;
            case 5: //密码键
                if (mInputPinListener != null) {
                    mInputPinListener.onFailure(1019, "取消当前操作");
                }
                break;
            default:
                break;
        }
        // Back to idle, so a second interrupt notifies no listener.
        curAction = 0;
    }


    @Override
    public void deviceStatusObserver(DeviceLoseListener deviceLoseListener) {
        // This listener is called only for a connection loss that closeDevice did not request.
        mDeviceLoseListener = deviceLoseListener;
    }

    @Override
    public void destorySDK() {
    }

}
