/*
 * Adapts a card-reader SDK to the IDevice interface and reports every outcome through the caller's
 * CommandListener as an AsyncResult whose type, code, msg and data describe what happened. Apart
 * from connectDevice, each operation that answers a listener does its work on a newly started
 * thread and calls back from there. init must run first because it stores the SDK singleton in
 * controller, which the reader-facing methods dereference; destory clears it again. Error codes
 * from SDKException become result codes and messages through transCode and getMsgByCode. The two
 * volatile flags let writeAid and writeRid stop between entries.
 */
package com.norlemex.device.impl;

import android.content.Context;

import com.norlemex.config.DevConfig;
import com.norlemex.device.AsyncResult;
import com.norlemex.device.CallbackPBOCData;
import com.norlemex.device.CardInfo;
import com.norlemex.device.DevInfo;
import com.norlemex.device.DeviceType;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.IDevice;
import com.norlemex.device.IsoUtil;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.device.listener.CommandListener;
import com.ixvazo.mpossdk.MposSwipe;
import com.ixvazo.mpossdk.bluetooth.ConnectListener;
import com.ixvazo.mpossdk.bluetooth.ConnectLostListener;
import com.ixvazo.mpossdk.bluetooth.MposDevice;
import com.ixvazo.mpossdk.exception.SDKException;
import com.ixvazo.mpossdk.impl.MposSwipeKaLianImp;
import com.ixvazo.mpossdk.model.CalMacResponse;
import com.ixvazo.mpossdk.model.DeviceInfo;
import com.ixvazo.mpossdk.model.InputPinResponse;
import com.ixvazo.mpossdk.model.SwipeCardResponse;
import com.ixvazo.mpossdk.model.TwiceAuthorResponse;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

public class HZ_M20DeviceImpl implements IDevice {
    /**
     * Kept from init only so connectDevice can pass it to the SDK.
     */
    private Context context;
    /**
     * Set by setDeviceListener and read only by the lost-connection callback, so while it is null
     * a lost connection goes unreported.
     */
    private DeviceListener devListener;
    /**
     * SDK singleton set by init and set to null by destory; the methods that talk to the reader
     * dereference it, so init must come before them.
     */
    private MposSwipe controller;

    /**
     * Volatile because interruptWriteAid and interruptWriteRid set these from the caller's thread
     * while the recursive writers read them on their worker thread.
     */
    private volatile boolean isInterruptAddAid;
    private volatile boolean isInterruptAddRid;

    @Override
    public int getDeviceType() {
        return DeviceType.DEV_TYPE_HZ_M20;
    }

    /**
     * Registers a lost-connection listener that reads devListener at callback time, so a listener
     * set later through setDeviceListener is still reached.
     */
    @Override
    public void init(Context c) {
        this.context = c;

        controller = MposSwipeKaLianImp.getInstance();
        controller.setLostListener(new ConnectLostListener() {
            @Override
            public void onConnectLost() {
                SDKLog.i("HZ-M20 onConnectLost");
                if (devListener != null) {
                    devListener.onLoseConnect();
                }
            }
        });

    }

    @Override
    public DevConfig getCurrentConfig() {
        return DevConfig.getConfigByType(getDeviceType());
    }

    @Override
    public void setDeviceListener(DeviceListener listener) {
        this.devListener = listener;
    }

    /**
     * Registers the name and MAC address with initM1Device before connecting, then answers once
     * per status callback: success calls onDevResponse(-1) with type 1, failure onDevResponse(0)
     * with type 0. No worker thread is started here; the callback runs on whatever thread the SDK
     * uses.
     */
    @Override
    public void connectDevice(DevInfo devInfo, final CommandListener<Void> listener) {
        SDKLog.i("HZ-M20 connectDevice");
        MposDevice mposDevice = new MposDevice();
        mposDevice.setName(devInfo.getName());
        mposDevice.setAddress(devInfo.getMacAddress());

        controller.initM1Device(mposDevice);
        controller.connectDevice(context, new ConnectListener() {
            @Override
            public void connectStatus(boolean b) {
                AsyncResult<Void> result = new AsyncResult<>();
                if (b) {
                    result.type = 1;
                    result.msg = "设备连接成功...";

                    listener.onDevResponse(-1, result);
                } else {
                    result.type = 0;
                    result.msg = "设备连接失败...";

                    listener.onDevResponse(0, result);
                }
            }
        });
    }

    /**
     * On success the KSN gets the fixed prefix 6500 and is returned with the Bluetooth name as
     * type 3, code 0. An SDKException gives type 4 with the mapped code and message. Both outcomes
     * use onDevResponse(0, ...).
     */
    @Override
    public void fetchDeviceInfo(final CommandListener<FetchDevInfo2> listener) {
        SDKLog.i("HZ-M20 fetchDeviceInfo");
        new Thread() {
            public void run() {
                AsyncResult<FetchDevInfo2> result = new AsyncResult<>();

                DeviceInfo devInfo = null;
                String errCode = null;
                try {
                    devInfo = controller.getDeviceInfo();
                } catch (SDKException e) {
                    errCode = e.getErrCode();
                }

                if (devInfo != null) {
                    FetchDevInfo2 devInformation = new FetchDevInfo2();

                    // The logged value matches the stored one, e.g. a KSN of 1234 becomes
                    // 65001234.
                    SDKLog.i("HZ-M20 ksn=6500" + devInfo.getKSN());
                    devInformation.setKsn("6500" + devInfo.getKSN());
                    devInformation.setName(devInfo.getDeviceBlueName());

                    result.type = 3;
                    result.code = 0;
                    result.msg = "设备信息获取成功...";
                    result.data = devInformation;

                    listener.onDevResponse(0, result);
                } else {
                    result.type = 4;
                    result.code = transCode(errCode);
                    result.msg = getMsgByCode(errCode);

                    listener.onDevResponse(0, result);
                }
            }
        }.start();
    }

    @Override
    public void interruptFetch() {
    }

    /**
     * stopDevice has no error handling, and type 6 with code 0 is reported once it returns.
     */
    @Override
    public void disconnDevice(final CommandListener<Void> listener) {
        SDKLog.i("HZ-M20 disconnDevice");
        new Thread() {
            public void run() {
                controller.stopDevice();
                AsyncResult<Void> result = new AsyncResult<>();

                result.type = 6;
                result.code = 0;
                result.msg = "断开设备成功...";

                listener.onDevResponse(0, result);
            }
        }.start();
    }

    @Override
    public void interruptConnectDev() {
    }

    /**
     * The reset runs on a background thread so the caller is not blocked; a failing reset is only
     * printed and no listener is told.
     */
    @Override
    public void interruptTrade() {
        new Thread(){
            public void run() {
                try {
                    controller.reset();
                } catch (SDKException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Makes no device call: the given cardInfo is handed back unchanged as type 13 from a new
     * thread.
     */
    @Override
    public void readerCardDataCipher(CardInfo cardInfo, long timeOut, String amount, final CommandListener<CardInfo> listener) {
        new Thread() {
            public void run() {
                AsyncResult<CardInfo> result = new AsyncResult<>();
                result.type = 13;
                result.msg = "读取磁条卡数据完成...";
                result.data = cardInfo;

                listener.onDevResponse(-1, result);
            }
        }.start();
    }

    @Override
    public void readerCardNFCData(CardInfo cardInfo, byte pbocStep, String amount, CommandListener<CardInfo> listener) {
    }

    /**
     * Shows a centred prompt, plus a centred amount line when the amount is positive, then waits
     * for a swipe or chip insertion. A chip card gives type 3 with code 0 and its IC data and
     * sequence number. Any other card type gives code 1 and tracks 1 and 3. Card number and track
     * 2 are set in both cases, and any failure gives type 2.
     */
    @Override
    public void startWaitingCard(final long timeOut, final String amount, int cardTypeDef,
                                 final CommandListener<CardInfo> listener) {
        SDKLog.i("startWaitingCard timeout=" + timeOut + " amount=" + amount);
        new Thread() {

            public void run() {
                AsyncResult<CardInfo> result = new AsyncResult<>();

                SwipeCardResponse response = null;
                String errCode = null;
                CardInfo cardInfo = new CardInfo();

                try {
                    String text = "请刷卡或插卡";

                    text = getCenterText(text);

                    String displayLine2 = "";
                    // amount must be a decimal integer string. If parsing fails, the
                    // NumberFormatException is caught and swipeCard is not reached. With response
                    // and errCode both null, the listener gets type 2, code 0 and the
                    // unknown-error message. Zero or negative amounts show only the prompt.
                    long amountLong = Long.parseLong(amount);
                    if (amountLong > 0) {
                        String amoutStr = IsoUtil.getHumanReadableCash(amountLong);
                        displayLine2 = "金额:" + amoutStr + "元";
                        // The amount line is centred on its own before the two newlines are added,
                        // so the newlines do not shrink its padding.
                        displayLine2 = "\n\n" + getCenterText(displayLine2);
                    }

                    String display = text + displayLine2;
                    // The timeout is divided by 1000 with integer division, e.g. 30000 becomes 30
                    // and 999 becomes 0. The raw amount string, not the formatted one, goes to the
                    // SDK.
                    response = controller.swipeCard((int) (timeOut / 1000), amount, display);
                } catch (NumberFormatException ne) {
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (SDKException e) {
                    errCode = e.getErrCode();
                    SDKLog.i("errCode:" + errCode);
                }

                if (response != null) {
                    result.type = 3;
                    result.msg = "等待刷卡成功...";

                    SDKLog.i("type:" + response.getCardType());
                    // Any card type other than IC takes the else branch.
                    if (response.getCardType() == SwipeCardResponse.CardType.IC) {
                        result.code = 0;
                        cardInfo.setCardType(0);
                        cardInfo.setIcData(response.getIcParams());
                        cardInfo.setCardSerial(response.getCarSeq());
                    } else {
                        result.code = 1;
                        cardInfo.setCardType(1);
                        cardInfo.setCardType(1);
                        cardInfo.setTrack1("");
                        cardInfo.setTrack3(response.getThreeTrack());
                    }
                    cardInfo.setCardNo(response.getPan());
                    cardInfo.setTrack2(response.getTwoTrack());

                    result.data = cardInfo;

                    listener.onDevResponse(-1, result);
                } else {
                    result.type = 2;
                    result.code = transCode(errCode);
                    result.msg = getMsgByCode(errCode);

                    listener.onDevResponse(-1, result);
                }
            }
        }.start();
    }

    /**
     * Makes no device call and sends two callbacks in order: type 6, then type 14 carrying
     * cardInfo. Both use the same AsyncResult object, so a listener that keeps the first reference
     * sees its fields overwritten by the second.
     */
    @Override
    public void readerCardIcData(CardInfo cardInfo, byte pbocFlag, String amount, final CommandListener<CardInfo> listener) {
        new Thread() {
            public void run() {
                AsyncResult<CardInfo> result = new AsyncResult<>();
                result.type = 6;
                result.msg = "读取IC卡数据完成...";
                listener.onDevResponse(-1, result);

                result.type = 14;
                result.msg = "等待发起输入密码...";
                result.data = cardInfo;

                listener.onDevResponse(-1, result);
            }
        }.start();
    }

    /**
     * Asks for a PIN bound to the card number, so cardInfo must already hold it. Success writes
     * the encrypted value into cardInfo in place and answers type 12; failure answers type 11.
     */
    @Override
    public void inputPin(CardInfo cardInfo, final long timeOut, final String amount, final CommandListener<CardInfo> listener) {
        new Thread() {
            public void run() {
                AsyncResult<CardInfo> result = new AsyncResult<>();
                InputPinResponse response = null;
                String errCode = null;

                try {
                    response = controller.inputPinWithPan((int) (timeOut / 1000), cardInfo.getCardNo(), "消费\n请输入密码");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (SDKException e1) {
                    errCode = e1.getErrCode();
                }

                if (response != null) {
                    result.type = 12;
                    result.msg = "获取密码成功...";

                    String cardNumPass = response.getEncryptedData();
                    // A reply of sixteen '0' characters is stored as an empty password rather than
                    // passed on.
                    if ("0000000000000000".equals(cardNumPass)) {
                        cardNumPass = "";
                    }
                    cardInfo.setPass(cardNumPass);
                    result.data = cardInfo;

                    listener.onDevResponse(-1, result);
                } else {
                    result.type = 11;
                    result.code = transCode(errCode);
                    result.msg = getMsgByCode(errCode);

                    listener.onDevResponse(-1, result);
                }
            }
        }.start();
    }

    @Override
    public void inputPinNFC(CardInfo cardInfo, String transAmount, long timeouts, CommandListener<CardInfo> callback) {
    }

    /**
     * Same PIN flow as inputPin with a shorter prompt, reported as type 8 on success and type 7 on
     * failure.
     */
    @Override
    public void inputPin4IC(CardInfo cardInfo, String transAmount, final long timeouts, final CommandListener<CardInfo> callback) {
        new Thread() {
            public void run() {
                AsyncResult<CardInfo> result = new AsyncResult<>();
                InputPinResponse response = null;
                String errCode = null;

                try {
                    response = controller.inputPinWithPan((int) (timeouts / 1000), cardInfo.getCardNo(), "输入密码");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (SDKException e) {
                    errCode = e.getErrCode();
                }

                if (response != null) {
                    String cardNumPass = response.getEncryptedData();
                    if ("0000000000000000".equals(cardNumPass)) {
                        cardNumPass = "";
                    }
                    cardInfo.setPass(cardNumPass);

                    result.type = 8;
                    result.msg = "获取密码成功...";
                    result.data = cardInfo;

                    callback.onDevResponse(-1, result);
                } else {
                    result.type = 7;
                    result.code = transCode(errCode);
                    result.msg = getMsgByCode(errCode);

                    callback.onDevResponse(-1, result);
                }

            }
        }.start();
    }

    /**
     * Success returns the MAC as type 8, and failure returns type 7 with the mapped error.
     */
    @Override
    public void calculateMac(String mac, final CommandListener<String> listener) {
        new Thread() {
            public void run() {
                AsyncResult<String> result = new AsyncResult<>();
                CalMacResponse response = null;
                String errCode = null;

                try {
                    response = controller.calMac(mac);
                } catch (SDKException e) {
                    errCode = e.getErrCode();
                }

                if (response != null) {
                    result.type = 8;
                    result.msg = "获取mac结果成功...";
                    result.data = response.getMAC();
                    // Locale.US makes the upper-casing the same whatever the device's default
                    // locale.
                    result.data = result.data.toUpperCase(Locale.US);

                    listener.onDevResponse(-1, result);
                } else {
                    result.type = 7;
                    result.code = transCode(errCode);
                    result.msg = getMsgByCode(errCode);

                    listener.onDevResponse(-1, result);
                }
            }
        }.start();

    }

    /**
     * key must hold at least 20 bytes: bytes 0–15 become the work key and bytes 16–19 its check
     * value, and a shorter array makes System.arraycopy throw on the worker thread. The same pair
     * is loaded three times, for PIN, TRACK and MAC in that order.
     */
    @Override
    public void updateWorkKey(final byte[] key, final CommandListener<Void> callback) {
        SDKLog.i("HZ-M20 updateWorkKey");
        new Thread() {
            public void run() {
                AsyncResult<Void> result = new AsyncResult<>();
                byte[] pinK = new byte[16];
                byte[] verify = new byte[4];

                byte[] buffer = key;
                System.arraycopy(buffer, 0, pinK, 0, pinK.length);
                System.arraycopy(buffer, pinK.length, verify, 0, verify.length);

                boolean isSucc4Pin = false;
                boolean isSucc4Mac = false;
                boolean isSucc4Track = false;
                String errCode = null;

                try {
                    isSucc4Pin = controller.loadWorkKey(MposSwipe.WorkType.PIN, pinK, verify);
                    isSucc4Track = controller.loadWorkKey(MposSwipe.WorkType.TRACK, pinK, verify);
                    // An SDKException skips the remaining loads and leaves their flags false; a
                    // false return does not, so later loads still run.
                    isSucc4Mac = controller.loadWorkKey(MposSwipe.WorkType.MAC, pinK, verify);
                } catch (SDKException e1) {
                    errCode = e1.getErrCode();
                }

                // All three loads must succeed for type 17. Otherwise type 15 goes out through
                // onDevResponse(0, ...). When nothing threw, errCode is null, so the code is 0 and
                // the message is the unknown-error text.
                if (isSucc4Pin && isSucc4Mac && isSucc4Track) {
                    result.type = 17;
                    result.code = 0;
                    result.msg = "载入工作密钥成功...";

                    callback.onDevResponse(-1, result);
                } else {
                    result.type = 15;
                    result.code = transCode(errCode);
                    result.msg = getMsgByCode(errCode);

                    callback.onDevResponse(0, result);
                }
            }
        }.start();
    }

    /**
     * Clearing the flag first means an interruptWriteAid issued before this call has no effect on
     * this run.
     */
    @Override
    public void writeAid(final String[] _aids, final CommandListener<Void> callback) {
        SDKLog.i("HZ-M20 writeAid");
        isInterruptAddAid = false;

        new Thread() {
            public void run() {
                writerAid(0, _aids, callback);
            }
        }.start();
    }

    /**
     * Writes aids[index] and recurses with index+1 after each success, so stack depth grows with
     * the array length. The flag is checked before each entry. With four AIDs and an interrupt
     * after the second write, index is 2 and type 18 reports 2 entries written. A failed write
     * ends the chain with type 18 and the mapped code. Reaching the end gives type 16, code 0, and
     * an empty array reports success at once.
     */
    private void writerAid(int index, String[] aids, CommandListener<Void> l) {
        SDKLog.i("writeAid index:" + index);
        if (index < aids.length && !isInterruptAddAid) {
            boolean isAddSuccess = false;
            String errCode = null;
            try {
                isAddSuccess = controller.updateAID(2, aids[index]);
            } catch (SDKException e1) {
                errCode = e1.getErrCode();
            }

            if (isAddSuccess) {
                writerAid(++index, aids, l);
            } else {
                AsyncResult<Void> result = new AsyncResult<>();
                result.type = 18;
                result.code = transCode(errCode);
                result.msg = getMsgByCode(errCode);

                l.onDevResponse(-1, result);
            }

        } else {
            if (l != null) {
                AsyncResult<Void> result = new AsyncResult<>();

                if (isInterruptAddAid) {
                    result.type = 18;
                    result.msg = "写入数据被中断,已写入" + index + "条...";
                    l.onDevResponse(-1, result);
                } else {
                    result.type = 16;
                    result.code = 0;
                    result.msg = "写入Aid数据成功...";
                    l.onDevResponse(-1, result);
                }
            }
        }
    }

    /**
     * Same scheme as writeAid, for RID entries.
     */
    @Override
    public void writeRid(final String[] _rids, final CommandListener<Void> callback) {
        SDKLog.i("HZ-M20 writeRid");
        isInterruptAddRid = false;

        new Thread() {
            public void run() {
                writerRid(0, _rids, callback);
            }
        }.start();
    }

    /**
     * Mirrors writerAid using updateRID. Failure or interruption is type 19; completion is type 17
     * with code 0. On interruption the message gives the number of entries written so far.
     */
    private void writerRid(int index, String[] rids, CommandListener<Void> l) {
        SDKLog.i("writeRid index:" + index);
        if (index < rids.length && !isInterruptAddRid) {
            boolean isAddSuccess = false;
            String errCode = null;
            try {
                isAddSuccess = controller.updateRID(2, rids[index]);
            } catch (SDKException e1) {
                errCode = e1.getErrCode();
            }

            if (isAddSuccess) {
                writerRid(++index, rids, l);
            } else {
                AsyncResult<Void> result = new AsyncResult<>();
                result.type = 19;
                result.code = transCode(errCode);
                result.msg = getMsgByCode(errCode);

                l.onDevResponse(-1, result);
            }
        } else {
            AsyncResult<Void> result = new AsyncResult<>();
            if (isInterruptAddRid) {
                result.type = 19;
                result.msg = "写入数据被中断,已写入" + index + "条...";
                l.onDevResponse(-1, result);
            } else {
                result.type = 17;
                result.code = 0;
                result.msg = "写入Rid数据成功...";

                l.onDevResponse(-1, result);
            }
        }
    }

    /**
     * Only sets the flag: the write in progress finishes, then the worker stops before the next
     * entry and reports the interruption.
     */
    @Override
    public void interruptWriteAid() {

        isInterruptAddAid = true;
    }

    @Override
    public void interruptWriteRid() {

        isInterruptAddRid = true;
    }

    /**
     * Sends the host's authorization code and the PBOC bytes, as a hex string, to the reader's
     * second authorization. The TLV hex reply is turned back into bytes as the result. Status "01"
     * maps to type 5, "02" to type 3 and anything else to type 4. The callback gets type 10, or
     * type 9 with the mapped error.
     */
    @Override
    public void onLineICProcess(final CallbackPBOCData pbocData, final CommandListener<NotifyPBOCData> callback) {
        new Thread() {
            public void run() {
                AsyncResult<NotifyPBOCData> result = new AsyncResult<>();
                NotifyPBOCData notifayData = new NotifyPBOCData();

                TwiceAuthorResponse response = null;
                String errCode = null;
                try {
                    String authCode = pbocData.getAuthCode();
                    String _50 = IsoUtil.Byte2Hex(pbocData.getPbocData());
                    response = controller.twiceAuthorization(authCode, _50);
                } catch (SDKException e) {
                    errCode = e.getErrCode();
                }


                if (response != null) {
                    notifayData.setResult(IsoUtil.Hex2Byte(response.getTlv()));

                    SDKLog.i(response.getStatus());
                    if ("01".equals(response.getStatus())) {
                        notifayData.setType(5);
                    } else if ("02".equals(response.getStatus())) {
                        notifayData.setType(3);
                    } else {
                        notifayData.setType(4);
                    }

                    result.type = 10;
                    result.msg = "IC回调数据写入成功...";
                    result.data = notifayData;

                    callback.onDevResponse(-1, result);
                } else {
                    result.type = 9;
                    result.code = transCode(errCode);
                    result.msg = getMsgByCode(errCode);

                    callback.onDevResponse(-1, result);
                }
            }
        }.start();
    }

    /**
     * The start column centres the text: "Hello" is 5 GBK bytes, so (128 - 30) / 2 = 49. Text
     * longer than 21 bytes gives a negative start, which is clamped to 0. A true return gives type
     * 18; false or an exception gives type 19.
     */
    @Override
    public void display(final String text, final long timeOut, final CommandListener<Void> callback) {
        new Thread() {
            public void run() {
                AsyncResult<Void> result = new AsyncResult<>();
                byte[] displayData = text.getBytes(Charset.forName("GBK"));

                int displayWidth = 128 - displayData.length * 6;
                int startPoint = displayWidth / 2;
                try {
                    if (startPoint < 0) {
                        startPoint = 0;
                    }
                    boolean res = controller.displayString((int) (timeOut / 1000), startPoint, 10, text);
                    if (res) {
                        result.type = 18;
                    } else {
                        result.type = 19;
                    }
                } catch (SDKException e) {
                    String errCode = e.getErrCode();
                    result.type = 19;
                    result.code = transCode(errCode);
                    result.msg = getMsgByCode(errCode);
                }

                callback.onDevResponse(-1, result);
            }
        }.start();
    }

    /**
     * An endPBOC error is only printed, and type 20 is reported either way.
     */
    @Override
    public void finalPBOC(final CommandListener<Void> callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    controller.endPBOC();
                } catch (SDKException e) {
                    e.printStackTrace();
                }
                AsyncResult<Void> result = new AsyncResult<>();
                result.type = 20;

                callback.onDevResponse(-1, result);
            }
        }.start();
    }

    /**
     * Clears both interrupt flags as well as the references; because controller becomes null, init
     * must run again before any call that reaches the reader.
     */
    @Override
    public void destory() {
        context = null;
        controller = null;

        isInterruptAddAid = false;
        isInterruptAddRid = false;
    }

    /**
     * "9" or "10" map to 2, "7" or "99" to 4, and null or any other number to 0. A non-null string
     * must parse as an int, or Integer.valueOf throws NumberFormatException.
     */
    private int transCode(String codeStr) {
        if (codeStr == null) {
            return 0;
        }

        int type = 0;
        int code = Integer.valueOf(codeStr);
        switch (code) {
            case 9:
            case 10: {
                type = 2;
                break;
            }
            case 7:
            case 99: {
                type = 4;
                break;
            }
            default: {
                break;
            }
        }
        return type;
    }

    /**
     * Uses the same code groups as transCode so code and message agree: "9"/"10" give the
     * user-cancelled text and "7"/"99" the timeout text. Other numbers give an error text with the
     * raw code appended, and null gives the unknown-error text. Only non-null codes are logged.
     */
    private String getMsgByCode(String code) {
        String msg = "未知错误";
        if (code != null) {
            int c = Integer.valueOf(code);
            switch (c) {
                case 9:
                case 10: {
                    msg = "用户取消";
                    break;
                }
                case 7:
                case 99: {
                    msg = "交易超时";
                    break;
                }
                default: {
                    msg = "错误：" + code;
                }
            }
            SDKLog.i("HZ-M20 erroCode=" + code + " msg=" + msg);
        }
        return msg;
    }

    /**
     * 在文本前补空格，使其在128像素宽的屏幕上居中显示（每个GBK字节按6像素计）
     */
    private String getCenterText(String data) {
        byte[] displayData = data.getBytes(Charset.forName("GBK"));
        int length = displayData.length;

        StringBuilder allSpace = new StringBuilder(data);
        // Worked example with the startWaitingCard prompt: six Chinese characters are 12 GBK
        // bytes, and (128 - 72) / 2 = 28 pixels.
        int space = (128 - length * 6) / 2;

        if (space < 0) {
            space = 0;
        }
        // Pixels become a space count by integer division, so the 28 pixels above give 4 spaces,
        // and a line of 20 bytes gives 4 / 6 = 0 spaces.
        space /= 6;
        for (int i = 0; i < space; i++) {
            allSpace.insert(0, ' ');
        }

        return allSpace.toString();
    }
}
