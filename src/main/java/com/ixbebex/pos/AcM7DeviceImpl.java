/*
 * Adapts a Bluetooth card reader, driven through one BLECommandController, to the IMposDevice
 * payment interface. A lazily created singleton builds the controller with an inner
 * CommunicationListener, and each interface method sends one controller command and turns the
 * CommandReturn into listener callbacks: null return, Return_Result zero, or a nonzero device
 * code. Card reading and PIN entry run on new threads. The read stores cardInfo and errorCode,
 * which startPBOCReadICData and startPBOCReadCipherData later report, and PIN entry adds its PIN
 * block to that same cardInfo. closeDevice sets a closing flag, so that the listener's disconnect
 * code -201 is reported as close success rather than device loss.
 */
package com.ixbebex.pos;

import android.content.Context;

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
import com.soldania.android.bluetooth.DeviceSearchListener;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.protol.android.BLECommandController;
import com.soldania.protol.android.CommandReturn;
import com.soldania.protol.android.CommunicationListener;
import com.soldania.protol.android.Customer;
import com.soldania.protol.android.TransactionDateTime;
import com.soldania.protol.android.TransactionInfo;
import com.soldania.protol.android.TransationCurrencyCode;
import com.soldania.protol.android.TransationTime;
import com.soldania.protol.android.TransationType;

import java.io.UnsupportedEncodingException;

/**
 * Every controller call here blocks the calling thread except in readCard and encryptPin, which
 * move the call onto their own thread, so their listeners are called from that thread.
 */
public class AcM7DeviceImpl implements IMposDevice {
    /**
     * Shared by all instances; setDebug changes its debug output for the whole class.
     */
    static Logger logger = Logger.getInstance(AcM7DeviceImpl.class);
    /**
     * Reported when the controller returns null, when key data is rejected, or when GBK encoding
     * fails. In updateAid and updateRid it is narrowed to a byte, which still holds -1.
     */
    public static final int ERROR_CODE = -1 ;

    /**
     * Created by getInstance and cleared by destorySDK, so the next getInstance after a destroy
     * builds a new object with a new controller.
     */
    private static IMposDevice instance = null;
    /**
     * Created before the controller is requested, because the constructor hands it to
     * BLECommandController.GetInstance; its onError is where disconnects are detected.
     */
    private MCommunicationListener communicationListener ;
    private Context context;

    /**
     * Set by closeDevice and called at most once by MCommunicationListener.onError when code -201
     * arrives while closing is true.
     */
    CloseDeviceListener closeListener;
    /**
     * Set by deviceStatusObserver; each call replaces the previous listener.
     */
    DeviceLoseListener deviceLoseListener;
    /**
     * Written on the readCard and encryptPin worker threads and read by startPBOCReadICData and
     * startPBOCReadCipherData on the caller's thread. It is null after a failed read until
     * encryptPin creates one.
     */
    CardInfo cardInfo;

    /**
     * Private so that instances come only from getInstance; the context given on the first call is
     * the one the controller keeps.
     */
    private AcM7DeviceImpl(Context context) {
        logger.error("AcDeviceControl");
        this.context = context;
        communicationListener = new MCommunicationListener();
        commandController = BLECommandController.GetInstance(context,communicationListener);
    }

    /**
     * The context argument is used only when no instance exists yet; later calls return the
     * existing object and ignore the context passed.
     */
    public static IMposDevice getInstance(Context context){
        if(instance == null){
            instance = new AcM7DeviceImpl(context);
        }
        return instance;
    }

    /**
     * Both are stored by connectDevice before the connection is attempted, even if it fails, and
     * getDeviceInfo reports them as name and mac; both are null before the first connect.
     */
    private String deviceId;
    private String deviceAddress;

    BLECommandController commandController;

    /**
     * Reset to ERROR_CODE at the start of each read and replaced by Return_Result whenever the
     * controller returns a result, so the read methods report -1 for a null return or for a read
     * still running.
     */
    int errorCode ;
    /**
     * True from closeDevice until a -201 error is delivered while a closeListener is set. While it
     * is true, a disconnect is not reported to deviceLoseListener.
     */
    boolean closing ;

    /**
     * Does nothing; the controller is already set up by the private constructor.
     */
    @Override
    public void initSDK(Context applicationContext) {

    }

    /**
     * Clears the static instance first, then releases the controller and nulls this object's
     * reference to it.
     */
    @Override
    public void destorySDK() {
        instance = null ;
        if (commandController != null){
            commandController.release();
            commandController = null;
        }
    }

    /**
     * Search results go straight from the controller to the caller's listener; this class keeps
     * none of them.
     */
    public void searchDevices(DeviceSearchListener listener) {
        logger.error("acI21bStartSearchDev");
        commandController.searchDevices(listener);
    }

    public void stopSearchDev() {
        logger.error("acI21bStopSearchDev");
        commandController.stopSearchDevices();
    }

    /**
     * Runs synchronously. openDevice returning 0 means success; any other value is passed
     * unchanged to onFailure and appended to the failure message, e.g. a return of 3 gives code 3
     * and a message ending in "3". setConectStyle(true) is always sent before the open.
     */
    @Override
    public void connectDevice(String deviceId,String deviceAddress, ConnectDeviceListener connectDeviceListener) {
        this.deviceId = deviceId;
        this.deviceAddress = deviceAddress;
        commandController.setConectStyle(true);
        int ret = commandController.openDevice(deviceAddress);
        if (ret == 0){
            connectDeviceListener.onSuccess();
        } else {
            connectDeviceListener.onFailure(ret,"蓝牙连接失败："+ret);
        }
    }

    /**
     * No callback is made here. Success is reported only when the controller later delivers error
     * code -201 to MCommunicationListener, which is why closing and closeListener are set before
     * closeDevice runs. Get_CommExit is sent first to end any running command.
     */
    @Override
    public void closeDevice(CloseDeviceListener closeDeviceListener) {
             closing = true ;
            closeListener = closeDeviceListener ;
            commandController.Get_CommExit();
            commandController.closeDevice();
    }

    /**
     * Three outcomes: a null return gives ERROR_CODE, a nonzero Return_Result is passed through,
     * and zero builds a FetchDevInfo. The StringBuilder text is used only for the debug log.
     */
    @Override
    public void getDeviceInfo(FetchDevInfoListener fetchDevInfoListener) {

        CommandReturn cmdRet = commandController.getTerminalTypeReI21();
        if (cmdRet != null){
            if (cmdRet.Return_Result == 0){
                StringBuffer str = new StringBuffer()   ;
                str.append("Return_Result:" + cmdRet.Return_Result);

                StringBuilder sb = new StringBuilder();
                FetchDevInfo info = new FetchDevInfo();
                sb.append("设备类型: " + cmdRet.deviceType + "\n");
                // The numeric device type is stored as its decimal text, e.g. 7 becomes "7".
                info.deviceType = cmdRet.deviceType + "";
                info.name = deviceId;
                info.mac = deviceAddress ;

                // The ksn is logged as hex but stored as a String built from its raw bytes with
                // the platform charset.
                if (cmdRet.ksn != null) {
                    sb.append("ksn: " + Util.BinToHex(cmdRet.ksn, 0, cmdRet.ksn.length) + "\n");
                    info.ksn = new String(cmdRet.ksn);
                }
                if (cmdRet.Return_TerSerialNo != null) {
                    sb.append("终端版本号: " + new String(cmdRet.Return_TerSerialNo) + "\n");
                    info.hardwareVer = new String(cmdRet.Return_TerSerialNo);
                }
                logger.debug("sb: " + sb.toString());
                fetchDevInfoListener.onSuccess(info);
            } else {
                fetchDevInfoListener.onFailure(cmdRet.Return_Result,"获取设备信息失败");
            }
        }else {
            fetchDevInfoListener.onFailure(ERROR_CODE,"获取设备信息失败");
        }
    }

    /**
     * keyData.keyIndex picks which working key is loaded; see loadWorkingKey for the accepted
     * values.
     */
    @Override
    public void updateWorkingKey(WorkKeyData keyData, UpdateWorkingKeyListener listener) {
        loadWorkingKey(keyData.keyIndex,keyData.keyData,listener);
    }

    /**
     * Key data that is null or shorter than 20 bytes fails with ERROR_CODE before any device call,
     * e.g. a 16-byte key. keyIndex 1, 2 and 3 put the data in the first, second or third argument
     * of Get_RenewKey; any other index leaves commandReturn null, so it ends in the generic
     * failure with ERROR_CODE.
     */
    private void loadWorkingKey(int keyIndex, byte[] keyData, UpdateWorkingKeyListener listener) {
        logger.error("loadWorkingKey");
        CommandReturn commandReturn = null;
        if (keyData == null || keyData.length < 20){
            listener.onFailure(ERROR_CODE, "秘钥数据格式错误");
        } else {
            logger.error("arg1: " + keyData.length + " bytes");
            switch (keyIndex){
                case 1:
                    commandReturn = commandController.Get_RenewKey(keyData, null, null);
                    logger.debug("更新pin工作密钥");
                    break;
                case 2:
                    commandReturn = commandController.Get_RenewKey(null, keyData, null);
                    logger.debug("更新mac工作密钥");
                    break;
                case 3:
                    commandReturn = commandController.Get_RenewKey(null, null, keyData);
                    logger.debug("更新磁道工作密钥");
                    break;
            }

            if (commandReturn != null){
                // The device code is reported unchanged to onFailure.
                byte Return_Result = commandReturn.Return_Result;
                if (commandReturn.Return_Result == 0) {
                    logger.debug("更新工作密钥成功");
                    listener.onSuccess();
                } else {
                    logger.debug("更新工作密钥失败");
                    String msg = "更新pin失败";
                    // This branch is reached only for keyIndex 1 to 3, because other indexes never
                    // send a command, so the message is always set by one of the cases.
                    switch (keyIndex){
                        case 1:
                            msg = "更新pin工作密钥失败";
                            break;
                        case 2:
                            msg = "更新mac工作密钥";
                            break;
                        case 3:
                            msg = "更更新磁道工作密钥";
                            break;
                    }
                    listener.onFailure(Return_Result, msg);
                }
            } else {
                logger.debug("更新工作密钥失败");
                listener.onFailure(ERROR_CODE, "更新工作密钥失败");
            }
        }
    }

    /**
     * data is a hex string converted to bytes before sending. If Return_Result is 0 but
     * Return_PSAMMAC is null, neither onSuccess nor onError is called.
     */
    @Override
    public void calculateMac(String data, CalculateMacListener listener) {
        logger.error("calculateMac");
        CommandReturn commandReturn = commandController.Get_MAC(0, 1, null, Util.hexStringToByteArray(data));
        if (commandReturn != null){
            if (commandReturn.Return_Result == 0){
                if (commandReturn.Return_PSAMMAC != null){
                    byte[] MacData = commandReturn.Return_PSAMMAC;
                    logger.debug("mac计算成功");
                    listener.onSuccess(MacData);
                }
            } else {
                logger.debug("mac计算错误");
                listener.onError(commandReturn.Return_Result, "mac计算错误");
            }
        } else {
            logger.debug("mac计算错误");
            listener.onError(ERROR_CODE, "mac计算错误");
        }
    }

    /**
     * Returns at once; the result arrives on a worker thread through onStateChanged or onFailure.
     */
    @Override
    public void startWaitingCard(SwipeCardBean bean, WaitCardListener listener) {
        readCard(bean,listener);
    }

    private void readCard(SwipeCardBean bean, WaitCardListener listener) {
        new Thread(){
            @Override
            public void run() {
                // Clearing both before each read means a failed read leaves cardInfo null, so the
                // read methods report this read's failure rather than an earlier card.
                errorCode = ERROR_CODE ;
                cardInfo = null ;
                // Date and time come from the phone's clock through Util at the moment of the
                // read.
                TransactionInfo transactionInfo = new TransactionInfo();
                TransactionDateTime dateTime = new TransactionDateTime();
                dateTime.setDateTime(Util.getCurrentDate());
                TransationTime time = new TransationTime();
                time.setTime(Util.getCurrentTime());
                TransationCurrencyCode currencyCode = new TransationCurrencyCode();
                currencyCode.setCode("0156");
                TransationType type = new TransationType();
                // bean.tradeType selects the transaction type. Any value other than 1 or 2 leaves
                // the type unset.
                if (bean.tradeType == 1){
                    type.setType("00");
                } else if (bean.tradeType == 2){
                    type.setType("31");
                }
                transactionInfo.setDateTime(dateTime);
                transactionInfo.setCurrencyCode(currencyCode);
                transactionInfo.setTime(time);
                transactionInfo.setType(type);
                // Both mode bytes are built from bit strings and become the first two bytes of the
                // four-byte array passed to statEmvSwiper.
                int swiperMode = Util.binaryStr2Byte("10001010");
                int terminalmode = Util.binaryStr2Byte("10111011");

                int blueToothMode = 0x00;
                // bean.swipeMode selects the mode: 2 gives 0x10, 3 gives 0x20, and anything else
                // gives 0x00.
                int supportPayType = bean.swipeMode;
                if(supportPayType == 2){
                    blueToothMode = 0x10;
                } else if (supportPayType == 3){
                    blueToothMode = 0x20;
                }

                // This call blocks the worker thread until the device ends the read. Amount and
                // tip are taken from the bean as given.
                CommandReturn commandReturn =
                        commandController.statEmvSwiper(
                                blueToothMode,
                                0x00000001,
                                0x00000001,
                                1,
                                new byte[]{(byte) swiperMode, (byte) terminalmode, (byte) 0x84, (byte) 0x20},
                                null,
                                bean.amount,
                                null,
                                50,
                                transactionInfo,
                                Customer.ZHONG_HUI,
                                bean.tip,
                                null);

                if (commandReturn != null){
                    // Stored for every non-null return, success or not, so the read methods can
                    // later report the device's own code.
                    errorCode = commandReturn.Return_Result ;
                    if (commandReturn.Return_Result == 0){
                        logger.error("CardType:" + commandReturn.CardType + "\n");
                        logger.error("arg0.supportPayType:" + supportPayType + "\n");

                        // Created only on a successful read. A CardType outside 0x00 to 0x03
                        // matches no case below, so setCardType is never called for it.
                        cardInfo = new CardInfo();
                        // device card type -> interface card type code
                        switch (commandReturn.CardType){
                            case 0x00:
                                cardInfo.setCardType(1);
                                break;
                            case 0x01:
                                cardInfo.setCardType(0);
                                break;
                            case 0x02:
                                cardInfo.setCardType(-1);
                                break;
                            case 0x03:
                                cardInfo.setCardType(-2);
                                break;
                        }

                        // Type 0x03 takes its number from Return_CardNo, and every other type from
                        // Return_ENCCardNo; both are turned into a String from raw bytes, not hex.
                        if (commandReturn.CardType == 0x03){
                            if (commandReturn.Return_CardNo != null){
                                logger.debug("Return_CardNo length:" + commandReturn.Return_CardNo.length + "\n");
                                cardInfo.setCardNo(new String(commandReturn.Return_CardNo));
                            }
                        }

                        if (commandReturn.CardType != 0x03){
                            if (commandReturn.Return_ENCCardNo != null){
                                logger.debug("Return_ENCCardNo:" + Util.BinToHex(commandReturn.Return_ENCCardNo, 0, commandReturn.Return_ENCCardNo.length) + "\n");
                                cardInfo.setCardNo(new String(commandReturn.Return_ENCCardNo));
                            }
                        }

                        // Tracks are split only when Return_PSAMTrack is present and
                        // orignalTrackLenghts has exactly three entries; the sizes come from
                        // trackLengths. Example: trackLengths[1] = 24 and trackLengths[2] = 0 copy
                        // bytes 0 to 23 as track 2, stored as 48 hex characters, and set no track
                        // 3.
                        if (commandReturn.Return_PSAMTrack != null){
                            String trackStr = Util.BinToHex(commandReturn.Return_PSAMTrack, 0,commandReturn.Return_PSAMTrack.length);
                            logger.debug("trackStr:" + trackStr + "\n");
                            if (commandReturn.orignalTrackLenghts != null){
                                if (commandReturn.orignalTrackLenghts.length == 3)
                                {
                                    // track 2 and track 3 are stored back to back in Return_PSAMTrack
                                    commandReturn.Return_Track2 = new byte[commandReturn.trackLengths[1]];
                                    System.arraycopy(commandReturn.Return_PSAMTrack,
                                            0,
                                            commandReturn.Return_Track2,
                                            0,
                                            commandReturn.Return_Track2.length);

                                    String strM7M7 =  Util.BinToHex(commandReturn.Return_Track2, 0,commandReturn.Return_Track2.length);
                                    logger.debug("track2strM7-----2: "+ strM7M7);
                                    cardInfo.setTrack2(strM7M7);

                                    // Track 3 starts right after track 2, so with lengths 24 and
                                    // 52 it is bytes 24 to 75 of the buffer.
                                    if(commandReturn.trackLengths[2] != 0)
                                    {
                                        commandReturn.Return_Track3 = new byte[commandReturn.trackLengths[2]];
                                        System.arraycopy(commandReturn.Return_PSAMTrack,
                                                commandReturn.Return_Track2.length,
                                                commandReturn.Return_Track3,
                                                0,
                                                commandReturn.Return_Track3.length);
                                        strM7M7 =  Util.BinToHex(commandReturn.Return_Track3, 0,commandReturn.Return_Track3.length);
                                        logger.debug("track3strM7-----2: "+ strM7M7);
                                        cardInfo.setTrack3(strM7M7);
                                    }
                                }
                            }
                        }
                        // PAN and expiry date are only logged; neither is put into cardInfo.
                        if (commandReturn.Return_PAN != null){
                            logger.debug("Return_PAN:" + Util.BinToHex(commandReturn.Return_PAN, 0, commandReturn.Return_PAN.length) + "\n");
                        }
                        if (commandReturn.CardSerial != null){
                            logger.debug("CardSerial:" + Util.BinToHex(commandReturn.CardSerial, 0, commandReturn.CardSerial.length) + "\n");
                            cardInfo.setCardSerial(Util.BinToHex(commandReturn.CardSerial));
                        }
                        if (commandReturn.cardexpiryDate != null){
                            String cardexpiryDate = Util.BinToHex(commandReturn.cardexpiryDate, 0, commandReturn.cardexpiryDate.length);
                            logger.debug("cardexpiryDate:" + cardexpiryDate + "\n");
                        }
                        // The EMV data is stored as hex text for the later online IC step.
                        if (commandReturn.emvDataInfo != null){
                            String emvDataInfo = Util.BinToHex(commandReturn.emvDataInfo, 0, commandReturn.emvDataInfo.length);
                            logger.debug("emvDataInfo:" + emvDataInfo + "\n");
                            cardInfo.setIcData(emvDataInfo);
                        }

                        logger.error("判断卡类型。。。");
                        // cardInfo was just created above, so on a successful read this always
                        // reports the mapped card type; the card data itself is fetched afterwards
                        // with startPBOCReadICData or startPBOCReadCipherData.
                        if (cardInfo != null){
                            listener.onStateChanged(cardInfo.getCardType());
                        }else {
                            listener.onFailure(commandReturn.Return_Result, "拿到卡类型失败");
                        }
                    } else {
                        listener.onFailure(commandReturn.Return_Result, "拿到卡类型失败");
                    }
                } else {
                    listener.onFailure(ERROR_CODE, "拿到卡类型失败");
                }

            }
        }.start();
    }

    /**
     * Sends nothing to the device and only reports what the last readCard stored. Called before
     * that thread finishes, it finds cardInfo null and reports errorCode, which is still
     * ERROR_CODE.
     */
    @Override
    public void startPBOCReadICData(ReadICListener listener) {
        if (cardInfo!= null){
            listener.onSuccess(cardInfo);
        }else{
            listener.onFailure(errorCode,"读卡错误");
        }
    }

    /**
     * Reports the same cached cardInfo as startPBOCReadICData, with the same failure rule.
     */
    @Override
    public void startPBOCReadCipherData(ReadCipherListener listener) {
        if (cardInfo!= null){
            listener.onSuccess(cardInfo);
        }else{
            listener.onFailure(errorCode,"读卡错误");
        }
    }

    /**
     * Returns at once; the listener is called from the worker thread started by encryptPin.
     */
    @Override
    public void inputPin(InputPinBean bean, InputPinListener listener) {
        encryptPin(bean,listener);
    }

    /**
     * bean.cardNo is the card number and must have at least 13 characters for the substring below.
     * For example, "1111222233334444" (16 digits) takes indices 3..14, "122223333444", giving panStr
     * "0000122223333444", which converts to 8 bytes.
     */
    private void encryptPin(InputPinBean bean, InputPinListener listener) {
        new Thread(){
            @Override
            public void run() {
               String tmppanStr =  bean.cardNo ;
                logger.error("tmppanStr length: " + tmppanStr.length());
               int i =  tmppanStr.length() ;
               // PIN block PAN field: the 12 digits before the check digit
               String panStr =  "0000"+ tmppanStr.substring(i-13,i-1);
                logger.error("panStr length: " + panStr.length());
               // The amount goes as the bytes of its text, the PAN block as eight bytes from the
               // hex string, and the timeout is cast to int.
               CommandReturn commandReturn = commandController.Get_PIN(0,1,bean.amount.getBytes(),null,Util.hexStringToByteArray(panStr), (int) bean.timeout);
               if (commandReturn != null){
                   if (commandReturn.Return_Result == 0){
                       logger.error("pin加密成功");
                       // A CardInfo is created if no read stored one, so PIN entry also works
                       // without a prior read; otherwise the PIN is added to the card already read
                       // and that same object is returned.
                       if(cardInfo == null){
                           cardInfo = new CardInfo();
                       }
                       // The encrypted PIN block is passed on as lowercase hex, e.g. bytes 0xAB
                       // 0x01 become "ab01".
                       cardInfo.setPass(Util.BinToHex(commandReturn.Return_PSAMPIN,0,commandReturn.Return_PSAMPIN.length).toLowerCase());
                       listener.onSuccess(cardInfo);
                   }else {
                   listener.onFailure(commandReturn.Return_Result,"pin加密失败");
                   }
                }else {
                   listener.onFailure(ERROR_CODE,"pin加密失败");
               }
            }
        }.start();
    }

    /**
     * Each AID hex string is converted to bytes, prefixed with the character '1' and sent with
     * first parameter 1. Loading stops at the first failure, and later entries are never sent.
     * Example: three AIDs where the second returns 5 give onFailure(5), and the third is not sent.
     */
    @Override
    public void updateAid(String[] aids, UpdateICPublicKeyListener listener) {
        // arrs records per entry whether its download succeeded; unsent entries stay false.
        boolean arrs[] = new boolean[aids.length];
        for (int i = 0; i < arrs.length; i++) {
            arrs[i] = false;
        }

        // Holds the device code of the entry that failed, or -1 when the controller returned null.
        byte resultCode = ERROR_CODE ;
        for (int i = 0; i < aids.length; i++) {
            logger.error("updateAid arg0[" + i + "] = " + aids[i]);
            byte[] aid = Util.hexStringToByteArray(aids[i]);

            byte[] commandData = new byte[aid.length + 1];
            commandData[0] = '1';
            System.arraycopy(aid, 0, commandData, 1, aid.length);

            CommandReturn commandReturn = commandController.updateTerminalParameters(1, 1, commandData);
            if (commandReturn != null) {
                if (commandReturn.Return_Result == 0) {
                    arrs[i] = true;
                    logger.debug("AID下载成功: " + i);
                } else {
                    logger.debug("AID下载失败");
                    arrs[i] = false;
                    resultCode = commandReturn.Return_Result ;
                    break;
                }
            } else {
                logger.debug("AID下载失败");
                arrs[i] = false;
                break;
            }
        }
        // The result is true only if every entry succeeded. An empty array leaves it false, so no
        // AIDs gives onFailure with -1.
        boolean result = false;
        for (int i = 0; i < arrs.length; i++) {
            if (arrs[i]) {
                result = true;
            } else {
                result = false;
                break;
            }
        }
        if(result){
            logger.debug("AID下载成功over");
            listener.onSuccess();
        }else{
            logger.debug("AID下载失败over");
            listener.onFailure(resultCode,"AID下载失败");
        }
    }

    /**
     * Same flow as updateAid, except that RID data is sent with first parameter 0 instead of 1.
     */
    @Override
    public void updateRid(String[] rids, UpdateICPublicKeyListener listener) {
        boolean arrs[] = new boolean[rids.length];
        for (int i = 0; i < arrs.length; i++) {
            arrs[i] = false;
        }

        byte resultCode = ERROR_CODE ;
        for (int i = 0; i < rids.length; i++) {
            logger.error("updateRid arg0[" + i + "] = " + rids[i]);
            byte[] rid = Util.hexStringToByteArray(rids[i]);

            byte[] commandData = new byte[rid.length + 1];
            commandData[0] = '1';
            System.arraycopy(rid, 0, commandData, 1, rid.length);

            CommandReturn commandReturn = commandController.updateTerminalParameters(0, 1, commandData);
            if (commandReturn != null) {
                if (commandReturn.Return_Result == 0) {
                    arrs[i] = true;
                    logger.debug("RID下载成功: " + i);
                } else {
                    logger.debug("RID下载失败");
                    arrs[i] = false;
                    resultCode = commandReturn.Return_Result ;
                    break;
                }
            } else {
                logger.debug("RID下载失败");
                arrs[i] = false;
                break;
            }
        }
        // True only when every RID succeeded; an empty array reports failure with -1.
        boolean result = false;
        for (int i = 0; i < arrs.length; i++) {
            if (arrs[i]) {
                result = true;
            } else {
                result = false;
                break;
            }
        }
        if(result){
            logger.debug("RID下载成功over");
            listener.onSuccess();
        }else{
            logger.debug("RID下载失败over");
            listener.onFailure(resultCode,"RID下载失败");
        }
    }

    /**
     * The listener is called from MCommunicationListener when code -201 arrives while not closing.
     */
    @Override
    public void deviceStatusObserver(DeviceLoseListener deviceLoseListener) {
         this.deviceLoseListener = deviceLoseListener ;
    }

    /**
     * Sends the same exit command as pbocStop but only logs the outcome; the caller gets no
     * result.
     */
    @Override
    public void interruptCMD() {
        CommandReturn commandReturn = commandController.Get_CommExit();
        if (commandReturn != null){
            if (commandReturn.Return_Result == 0){
                logger.debug("停止成功");
            } else {
                logger.debug("停止失败");
            }
        }else {
            logger.debug("停止失败");
        }
    }

    /**
     * Sends the same exit command as interruptCMD and reports the result: a null return gives
     * ERROR_CODE, and a nonzero result passes on the device code.
     */
    @Override
    public void pbocStop(PbocStopListener listener) {
        CommandReturn commandReturn = commandController.Get_CommExit();
        if (commandReturn != null){
            if (commandReturn.Return_Result == 0){
                logger.debug("停止成功");
                listener.onSuccess();
            } else {
                logger.debug("停止失败");
                listener.onFailure(commandReturn.Return_Result,"停止失败");
            }
        }else {
            logger.debug("停止失败");
            listener.onFailure(ERROR_CODE,"停止失败");
        }
    }

    @Override
    public void setDebug(boolean debug) {
        logger.setDebug(debug);
    }

    /**
     * The tag and data from the caller are sent with secondIssuanceRe. The notify type is set only
     * when resuiltDataIC is present, to 5 for resultIC 0 and 3 for resultIC 1; otherwise onSuccess
     * still runs with the type unset. The debug log is written after the callback returns.
     */
    @Override
    public void onLineICProcess(CallbackPBOCData pbocData, OnLineICProcessListener listener) {
        String tag = pbocData.getTag();
        byte[] data = pbocData.getData();
        CommandReturn commandReturn = commandController.secondIssuanceRe(tag,data );
        if (commandReturn != null){
            if (commandReturn.Return_Result == 0){
                StringBuffer sb = new StringBuffer();
                sb.append("resultIC:" + commandReturn.resultIC + "\n");

                NotifyPBOCData notifyPBOCData = new NotifyPBOCData();
                if (commandReturn.resuiltScriptIC != null){
                    sb.append("resuiltScriptIC:" + Util.BinToHex(commandReturn.resuiltScriptIC, 0,
                            commandReturn.resuiltScriptIC.length) + "\n");
                }
                if (commandReturn.resuiltDataIC != null){
                    sb.append("resuiltDataIC:" + Util.BinToHex(commandReturn.resuiltDataIC, 0,
                            commandReturn.resuiltDataIC.length) + "\n");
                    if (commandReturn.resultIC == 0){
                        notifyPBOCData.setType(5);
                    } else if (commandReturn.resultIC == 0x01){
                        notifyPBOCData.setType(3);
                    }
                    notifyPBOCData.setResult(commandReturn.resuiltDataIC);
                }

                listener.onSuccess(notifyPBOCData);

                logger.debug(sb.toString());
            } else {
                logger.error("IC卡回写失败");
                listener.onFailure(commandReturn.Return_Result,"IC卡回写失败");
            }
        } else {
            logger.error("IC卡回写失败");
            listener.onFailure(ERROR_CODE,"IC卡回写失败");
        }
    }

    /**
     * bean.text is encoded as GBK. bean.duration is in milliseconds and cut to whole seconds, so
     * 3500 becomes 3. Only Return_Result -128 counts as success, so a return of 0 is reported as an
     * error. If GBK encoding throws, commandReturn stays null and ERROR_CODE is reported.
     */
    @Override
    public void displayLines(DisplayLineBean bean, DisplayLinesListener listener) {
        CommandReturn commandReturn = null;
        try {
            commandReturn = commandController.Cmd_Displayi36(bean.text.getBytes("GBK"), 0, (int) (bean.duration / 1000L));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The device's success value for this display command is -128, unlike the zero used by
        // every other command in this class.
        if (commandReturn == null || commandReturn.Return_Result != -128) {
            logger.debug("回显失败失败");
            listener.onError(commandReturn != null ? commandReturn.Return_Result : ERROR_CODE, "回显失败");
        } else {
            listener.success();
        }
    }

    /**
     * Only onError acts. For code -201, a close in progress with a closeListener gets onSuccess
     * and clears closing; with no close in progress, deviceLoseListener gets onDeviceLost. Other
     * codes are only logged.
     */
    private final class MCommunicationListener implements CommunicationListener {

        @Override
        public final void onError(int code, String msg) {
            logger.debug("易宝onError，code： "+code +" ,msg" + msg);
            switch (code) {
                case -201:
                    if (!closing){
                        if (deviceLoseListener != null){
                            deviceLoseListener.onDeviceLost();
                        }
                    }
                    // If closing is true but closeListener is null, closing stays true, so later
                    // -201 errors are not reported to deviceLoseListener either.
                    if (closing){
                        if (closeListener != null){
                            closeListener.onSuccess();
                            closing = false ;
                        }
                    }
                    break;
            }
        }


        /**
         * This and the remaining callbacks do nothing, so device prompts such as waiting for a
         * card or for a PIN are not passed on to any listener.
         */
        @Override
        public final void onTimeout() {
        }

        @Override
        public final void onWaitingOper() {
        }

        @Override
        public final void onWaitingPin() {
        }

        @Override
        public final void onRemoveCard(int cardMode, String cardNumber) {

        }

        @Override
        public final void onWaitingcard() {
        }

        @Override
        public final void onNfcSwipingcard() {

        }

        @Override
        public final void onICWaitingOper() {
        }

        @Override
        public final void onQueryIcRecord(int time, String data) {

        }

        @Override
        public final void onUploadOfflineTradeRecord(int time, String data) {

        }

        @Override
        public final void onShowMessage(String msg) {

        }
    }

}
