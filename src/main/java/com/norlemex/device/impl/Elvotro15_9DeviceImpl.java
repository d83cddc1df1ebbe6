/*
 * Adapts a card terminal reached through BLECommandController to the IDevice interface:
 * connecting, reading the device's KSN and name, loading a work key and the AID/RID parameter
 * tables, waiting for a card, taking a PIN, computing a MAC and finishing the online IC step. init
 * must run first, since it creates the controller that the device commands share, and destory
 * releases and clears it. Most operations start a new thread and make one blocking controller
 * call. They map its Return_Result into an AsyncResult with a numeric type, a code from transCode
 * and a message from getMsgByCode, then report it to the CommandListener from that worker thread.
 * Volatile flags let another thread stop the AID and RID write loops between entries, and
 * devListener is told when the controller reports error -2.
 */
package com.norlemex.device.impl;

import android.content.Context;
import android.text.TextUtils;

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
import com.soldania.protol.android.BLECommandController;
import com.soldania.protol.android.CommandReturn;
import com.soldania.protol.android.CommunicationListener;
import com.soldania.protol.android.TransactionDateTime;
import com.soldania.protol.android.TransactionInfo;
import com.soldania.protol.android.TransationCurrencyCode;
import com.soldania.protol.android.TransationTime;
import com.soldania.protol.android.TransationType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 设备ITRON1.5-9
 */

public class Elvotro15_9DeviceImpl implements IDevice
{
    /**
     * Creates the controller used by the device commands and registers its callbacks; the waiting,
     * PIN, timeout and message callbacks only log, and devListener is read only when an error
     * arrives, so setDeviceListener may be called before or after init.
     */
    @Override
    public void init(Context ctx)
    {
        controller = BLECommandController.GetInstance(ctx, new CommunicationListener()
        {
            @Override
            public void onWaitingcard()
            {
                SDKLog.i("onWaitingcard");
            }
            
            @Override
            public void onWaitingPin()
            {
                SDKLog.i("onWaitingPin");
            }
            
            @Override
            public void onWaitingOper()
            {
                SDKLog.i("onWaitingOper");
            }
            
            @Override
            public void onTimeout()
            {
                SDKLog.i("onTimeout");
            }
            
            @Override
            public void onShowMessage(String arg0)
            {
                SDKLog.i("onShowMessage:" + arg0);
            }
            
            @Override
            public void onICWaitingOper()
            {
                SDKLog.i("onICWaitingOper");
            }
            
            @Override
            public void onError(int arg0, String arg1)
            {
                SDKLog.i("Ai15_9DeviceImpl onError code:" + arg0);
                SDKLog.i(arg1);
                // Error code -2 is the only one acted on: it is forwarded to onLoseConnect if a
                // listener is set, and all other codes are only logged.
                if (-2 == arg0)
                {
                    /*连接丢失需要在这里做特殊处理*/
                    if (devListener != null)
                    {
                        devListener.onLoseConnect();
                    }
                }
            }
        });
    }
    
    /**
     * This interrupt and interruptFetch only call comm_reset on the controller; nothing is
     * reported to the listener that is waiting on the interrupted operation.
     */
    @Override
    public void interruptConnectDev()
    {
        controller.comm_reset();
    }
    
    @Override
    public void interruptFetch()
    {
        controller.comm_reset();
    }
    
    @Override
    public void interruptTrade()
    {
        controller.comm_reset();
        // After the reset, Get_CommExit runs on its own thread so this method returns at once; its
        // result is only logged.
        new Thread()
        {
            public void run()
            {
                CommandReturn cr = controller.Get_CommExit();
                SDKLog.i("Get_CommExit Result:" + cr.Return_Result);
            }
        }.start();
        
    }
    
    @Override
    public void interruptWriteAid()
    {
        // Only raises the flag; the write loop checks it before its next entry, so an entry
        // already being written still finishes.
        isInterruptAddAid = true;
    }
    
    @Override
    public void interruptWriteRid()
    {
        isInterruptAddRid = true;
    }
    
    @Override
    public void setDeviceListener(DeviceListener listener)
    {
        devListener = listener;
    }
    
    @Override
    public int getDeviceType()
    {
        return DeviceType.DEV_TYPE_AI15_9;
    }
    
    @Override
    public void connectDevice(DevInfo info, final CommandListener<Void> listener)
    {
        // openDevice gets the MAC address from info; a return of 0 gives type 1, while any other
        // value or any exception gives type 0, and the listener is called once with code -1 from
        // the worker thread.
        new Thread()
        {
            public void run()
            {
                AsyncResult<Void> result = new AsyncResult<Void>();
                try
                {
                    
                    int res = controller.openDevice(info.getMacAddress());
                    if (res == 0)
                    {
                        result.type = 1;
                        result.msg = "设备连接成功...";
                    }
                    else
                    {
                        result.type = 0;
                        result.msg = "设备连接失败...";
                    }
                    
                }
                catch (Exception e)
                {
                    SDKLog.e("connectDevice error");
                    //免责块,防止线程中抛出未知异常导致页面卡死
                    result.type = 0;
                    result.msg = "设备连接失败...";
                }
                
                listener.onDevResponse(-1, result);
            };
        }.start();
        
    }
    
    /**
     * Reads the terminal info into a FetchDevInfo2 holding KSN and name; success is type 3 with
     * code 0, failures are type 4, and every report passes 0 as the first callback argument.
     */
    @Override
    public void fetchDeviceInfo(final CommandListener<FetchDevInfo2> listener)
    {
        SDKLog.i("Ai15-9 fetchDeviceInfo");
        new Thread()
        {
            @Override
            public void run()
            {
                AsyncResult<FetchDevInfo2> result = new AsyncResult<>();
                try
                {
                    CommandReturn cr = controller.getTerminalTypeReNew();
                    if (null != cr)
                    {
                        SDKLog.i("Result:" + cr.Return_Result);
                    }
                    // Only a non-null return with result 0 builds device info; otherwise the else
                    // branch reports type 4 with the mapped code and message.
                    if ((null != cr) && (0 == cr.Return_Result))
                    {
                        FetchDevInfo2 info = new FetchDevInfo2();
                        // The PSAM number bytes, as hex, become the KSN.
                        String ksn = IsoUtil.Byte2Hex(cr.Return_PSAMNo);
                        // An empty KSN still fails with type 4; because Return_Result is 0 on this
                        // path, transCode gives 0 and getMsgByCode gives an empty message.
                        if (TextUtils.isEmpty(ksn))
                        {
                            result.type = 4;
                            result.code = transCode(cr.Return_Result);
                            result.msg = getMsgByCode(cr.Return_Result);
                            listener.onDevResponse(0, result);
                        }
                        else
                        {
                            // Upper-casing first lets the prefix checks below match hex of either
                            // case.
                            ksn = ksn.toUpperCase(Locale.US);
                            String realKsn = ksn;
                            // For the three listed prefixes the first four characters are replaced
                            // by 7000, so 4990ABCD12 becomes 7000ABCD12; other KSNs pass through
                            // unchanged.
                            if (ksn.startsWith("4990") || ksn.startsWith("3132") || ksn.startsWith("AC10"))
                            {
                                realKsn = "7000" + ksn.substring(4, ksn.length());
                            }
                            SDKLog.i("wjl  Ai15-9   ksn:" + realKsn);
                            info.setKsn(realKsn);
                            // The name is decoded from btName with the platform default charset.
                            info.setName(new String(cr.btName));
                            result.type = 3;
                            result.code = 0;
                            result.msg = "设备信息获取成功...";
                            result.data = info;
                            listener.onDevResponse(0, result);
                        }
                        
                    }
                    else
                    {
                        result.type = 4;
                        result.code = transCode(cr.Return_Result);
                        result.msg = getMsgByCode(cr.Return_Result);
                        listener.onDevResponse(0, result);
                    }
                }
                catch (Exception e)
                {
                    // Any exception, such as one from the controller call, reports type 4 without
                    // setting a code or message.
                    e.printStackTrace();
                    result.type = 4;
                    listener.onDevResponse(0, result);
                }
            }
            
        }.start();
    }
    
    @Override
    public void disconnDevice(final CommandListener<Void> listener)
    {
        SDKLog.i("Ai15-9 disconnDevice");
        // closeDevice's outcome isn't checked: type 6 with code 0 is reported as soon as it
        // returns.
        new Thread()
        {
            public void run()
            {
                controller.closeDevice();
                AsyncResult<Void> result = new AsyncResult<>();
                result.type = 6;
                result.code = 0;
                result.msg = "断开设备成功...";
                listener.onDevResponse(0, result);
            };
        }.start();
        
    }
    
    @Override
    public void updateWorkKey(byte[] pin, final CommandListener<Void> listener)
    {
        SDKLog.i("Ai15-9 updateWorkKey");
        new Thread()
        {
            @Override
            public void run()
            {
                // The same pin array is passed for all three key arguments of Get_RenewKey.
                CommandReturn res = controller.Get_RenewKey(pin, pin, pin);
                AsyncResult<Void> result = new AsyncResult<>();
                SDKLog.i("res.Return_Result:" + res.Return_Result);
                // Success is type 17 with no code set; failure is type 15 with the code from
                // transCode, so a device result of 10 is reported as 2.
                if (0 == res.Return_Result)
                {
                    result.type = 17;
                    result.msg = "载入工作密钥成功...";
                }
                else
                {
                    result.type = 15;
                    result.code = transCode(res.Return_Result);
                    result.msg = "写入工作密钥失败...";
                }
                listener.onDevResponse(-1, result);
            }
        }.start();
    }
    
    /**
     * Writes each AID into its own parameter slot, the slot index being its array position,
     * stopping at the first failed write or when interruptWriteAid is called.
     */
    @Override
    public void writeAid(final String[] aids, final CommandListener<Void> listener)
    {
        SDKLog.i("Ai15-9 writeAid");
        // The flag is cleared on the caller's thread before the worker starts, so an interrupt
        // left from an earlier run can't stop this one, and an interrupt issued before this line
        // has no effect.
        isInterruptAddAid = false;
        new Thread()
        {
            @Override
            public void run()
            {
                CommandReturn cr;
                int i = 0;
                AsyncResult<Void> result = new AsyncResult<>();
                while (i < aids.length)
                {
                    if (isInterruptAddAid)
                    {
                        break;
                    }
                    SDKLog.i("writeAid index:" + i);
                    // Each entry is prefixed with the hex text 31 and converted with Hex2Byte;
                    // table selector 1 is passed to updateTerminalParameters here, where writeRid
                    // passes 0.
                    String temp = "31" + aids[i];
                    byte[] aid = IsoUtil.Hex2Byte(temp);
                    cr = controller.updateTerminalParameters(1, i, aid);
                    // i advances only on success, so it always equals the number of entries
                    // written and is the slot of the next one.
                    if (cr.Return_Result == 0)
                    {
                        i++;
                        continue;
                    }
                    else
                    {
                        // A failed write reports type 18 with the count written so far and returns
                        // without trying the rest; failing on the third entry reports 2 written.
                        result.type = 18;
                        result.code = transCode(cr.Return_Result);
                        result.msg = "写入数据失败,已写入" + i + "条...";
                        listener.onDevResponse(-1, result);
                        return;
                    }
                    
                }
                // An interrupt only counts if entries remain: with 5 entries, a flag raised while
                // the fifth is being written leaves i at 5, so the success branch runs; raised
                // after two writes, it reports 2 written with no code set.
                if (true == isInterruptAddAid && i < aids.length)
                {
                    result.type = 18;
                    result.msg = "写入数据被中断,已写入" + i + "条...";
                    listener.onDevResponse(-1, result);
                    return;
                }
                else
                {
                    result.type = 16;
                    result.code = 0;
                    result.msg = "写入Aid数据成功...";
                    listener.onDevResponse(-1, result);
                }
                
                
            }
        }.start();
        
    }
    
    /**
     * Same loop as writeAid on the RID table (selector 0) with its own flag; failure and
     * interruption are reported as type 19 and success as type 17.
     */
    @Override
    public void writeRid(final String[] rids, final CommandListener<Void> listener)
    {
        
        SDKLog.i("Ai15-9 writeRid");
        isInterruptAddRid = false;
        new Thread()
        {
            @Override
            public void run()
            {
                CommandReturn cr;
                int i = 0;
                AsyncResult<Void> result = new AsyncResult<>();
                while (i < rids.length)
                {
                    if (isInterruptAddRid)
                    {
                        break;
                    }
                    SDKLog.i("writeRid index:" + i);
                    String temp = "31" + rids[i];
                    byte[] rid = IsoUtil.Hex2Byte(temp);
                    cr = controller.updateTerminalParameters(0, i, rid);
                    if (cr.Return_Result == 0)
                    {
                        i++;
                        continue;
                    }
                    else
                    {
                        result.type = 19;
                        result.code = transCode(cr.Return_Result);
                        result.msg = "写入数据失败,已写入" + i + "条...";
                        listener.onDevResponse(-1, result);
                        return;
                    }
                    
                }
                // Same rule as in writeAid: a flag raised after the last entry was written still
                // gives success.
                if (true == isInterruptAddRid && i < rids.length)
                {
                    result.type = 19;
                    result.msg = "写入数据被中断,已写入" + i + "条...";
                    listener.onDevResponse(-1, result);
                    return;
                }
                else
                {
                    result.type = 17;
                    result.code = 0;
                    result.msg = "写入Rid数据成功...";
                    listener.onDevResponse(-1, result);
                }
                
                
            }
        }.start();
    }
    
    /**
     * Builds the transaction data from the current clock, starts the card wait with the given
     * amount and timeout, and turns the returned card data into a CardInfo; supportPayType isn't
     * read.
     */
    @Override
    public void startWaitingCard(final long timeout, final String amount, int supportPayType,
            final CommandListener<CardInfo> listener)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // The pattern yields 13 characters: yyMMdd, a comma at index 6, then HHmmss, which
                // the two substrings split into date (indexes 0 to 5) and time (7 to 12).
                SimpleDateFormat df = new SimpleDateFormat("yyMMdd,HHmmss",Locale.US);
                String dtime = df.format(new Date());
                //交易日期
                final String date = dtime.substring(0,6);
                //交易时间
                final String time = dtime.substring(7,13);
                

                TransactionInfo info = new TransactionInfo();
                TransationType type = new TransationType();
                TransationTime ttime = new TransationTime();
                TransactionDateTime dateTime = new TransactionDateTime();
                TransationCurrencyCode currencyCode = new TransationCurrencyCode();

                // amount must parse as a long; the parse happens before the try block, so a
                // NumberFormatException here ends the thread without calling the listener. A zero
                // amount selects type 31, any other amount 00.
                if(Long.parseLong(amount)==0){
                    type.setType("31");
                }else {
                    type.setType("00");
                }
                ttime.setTime(time);


                dateTime.setDateTime(date);
                currencyCode.setCode("0156"); //人民币

                info.setTime(ttime);
                info.setType(type);
                info.setDateTime(dateTime);
                info.setCurrencyCode(currencyCode);
                
                // 终端能力标志位
                int TerminalCapabilities1 = 0;
                
                // Each capability value starts at 0 and is OR-ed with a fixed constant, so it
                // always equals that constant; the three are sent with a trailing 0 as a four-byte
                // array.
                TerminalCapabilities1 |= 0x00;
                
                int TerminalCapabilities2 = 0;
                
                TerminalCapabilities2 |= 0xbe;
                
                
                int TerminalCapabilities3 = 0;
                
                TerminalCapabilities3 |= 0x04;
                
                CommandReturn cr = null;
                SDKLog.i("startWaitingCard timeout:" + timeout / 1000);
                AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
                
                try
                {
                    // The timeout is converted by integer division, so 60000 is passed as 60 and
                    // anything below 1000 as 0; amount is passed as the original string.
                    cr = controller.statEmvSwiper(0,
                            1,
                            1,
                            1,
                            new byte[] { (byte) TerminalCapabilities1, (byte)TerminalCapabilities2,
                                    (byte)TerminalCapabilities3, 0 },
                            null,
                            amount,
                            null,
                            (int)(timeout / 1000), info);
                    SDKLog.i("random:" + cr.Return_PSAMRandom);
                    SDKLog.i("startWaitingCard cr:" + cr);
                    // Success requires a non-null return with result 0; the callback then has type
                    // 3 unless the card data turns out to be incomplete.
                    if (cr != null && 0 == cr.Return_Result)
                    {
                        
                        CardInfo cardInfo = new CardInfo();
                        
                        result.type = 3;
                        result.msg = "等待刷卡成功...";
                        // Device card type 1 maps to CardInfo type 0 with IC data, serial and
                        // callback code 0; any other value maps to CardInfo type 1 with an empty
                        // track 1, track 3 and callback code 1.
                        if (1 == cr.CardType)
                        {
                            result.code = 0;
                            cardInfo.setCardType(0);
                            cardInfo.setIcData(IsoUtil.Byte2Hex(cr.emvDataInfo));
                            cardInfo.setCardSerial(IsoUtil.Byte2Hex(cr.CardSerial));
                        }
                        else
                        {
                            result.code = 1;
                            cardInfo.setCardType(1);
                            cardInfo.setTrack1("");
                            cardInfo.setTrack3(IsoUtil.Byte2Hex(cr.Return_Track3));
                        }
                        // The card number is set only when the device returned encrypted card
                        // number bytes, decoded with the platform default charset; without it
                        // isEmpty treats the card data as incomplete.
                        if (cr.Return_ENCCardNo != null)
                        {
                            cardInfo.setCardNo(new String(cr.Return_ENCCardNo));
                        }
                        
                        // Track 2 and PAN are set for both card types; inputPin and inputPin4IC
                        // later convert this PAN hex back to bytes.
                        cardInfo.setTrack2(IsoUtil.Byte2Hex(cr.Return_PSAMTrack));
                        cardInfo.setPan(IsoUtil.Byte2Hex(cr.Return_PAN));
                        
                        SDKLog.i("cr.Return_Result == 0 CardInfo:" + cardInfo);
                        // Incomplete card data turns the success into type 2, and since
                        // Return_Result is 0 the code is 0 and the message empty.
                        if (isEmpty(cardInfo))
                        {
                            result.type = 2;
                            result.code = transCode(cr.Return_Result);
                            result.msg = getMsgByCode(cr.Return_Result);
                            listener.onDevResponse(-1, result);
                        }
                        else
                        {
                            result.data = cardInfo;
                            listener.onDevResponse(-1, result);
                        }
                        
                    }
                    else
                    {
                        SDKLog.i("startWaitingCard Result Err Code:" + cr.Return_Result);
                        result.type = 2;
                        result.code = transCode(cr.Return_Result);
                        result.msg = getMsgByCode(cr.Return_Result);
                        listener.onDevResponse(-1, result);
                    }
                }
                catch (Exception e)
                {
                    // Any exception inside the try block reports type 2 without a code or message.
                    e.printStackTrace();
                    SDKLog.e(e.toString());
                    result.type = 2;
                    listener.onDevResponse(-1, result);
                }
                
                
            }
        }.start();
    }
    
    /**
     * Card data counts as incomplete when the card number or track 2 is null, or when a CardInfo
     * type 0 card lacks IC data or serial; type 1 cards need only the first two.
     */
    private boolean isEmpty(CardInfo info)
    {
        return info.getCardNo() == null || info.getTrack2() == null
                || (info.getCardType() == 0 && (info.getIcData() == null || info.getCardSerial() == null));
        
    }
    
    /**
     * Sends no device command: the given CardInfo is returned unchanged as type 13 from a new
     * thread; timeout and amount aren't read.
     */
    @Override
    public void readerCardDataCipher(final CardInfo info, long timeout, final String amount,
            final CommandListener<CardInfo> listener)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                AsyncResult<CardInfo> result = new AsyncResult<>();
                result.type = 13;
                result.msg = "读取磁条卡数据完成...";
                result.data = info;
                listener.onDevResponse(-1, result);
            }
        }.start();
        
    }
    
    /**
     * Empty body: the listener is never called.
     */
    @Override
    public void readerCardNFCData(CardInfo info, byte transType, String amount,
            CommandListener<CardInfo> listener)
    {
        
    }
    
    /**
     * Requests a PIN using the amount bytes and the PAN from info, stores the PIN block hex in
     * info and returns that same CardInfo; success is type 12 and failure type 11 with the mapped
     * code and message.
     */
    @Override
    public void inputPin(final CardInfo info, final long timeout, final String amount,
            final CommandListener<CardInfo> listener)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // amount.getBytes uses the platform default charset, info.getPan must be hex as
                // set by startWaitingCard, and the timeout is cut to whole seconds as in
                // startWaitingCard.
                CommandReturn cr = controller.Get_PIN(0, 0, amount.getBytes(), null,
                        IsoUtil.Hex2Byte(info.getPan()), (int)(timeout / 1000));
                SDKLog.i("inputPin cr:" + cr);
                AsyncResult<CardInfo> result = new AsyncResult<>();
                if (0 == cr.Return_Result)
                {
                    String passwd = IsoUtil.Byte2Hex(cr.Return_PSAMPIN);
                    // A PIN block of 24 lower-case f characters is stored as an empty password;
                    // equals is case-sensitive, so the upper-case form would not match.
                    if ("ffffffffffffffffffffffff".equals(passwd))
                    {
                        passwd = "";
                    }
                    info.setPass(passwd);
                    result.type = 12;
                    result.msg = "获取密码成功...";
                    result.data = info;
                    listener.onDevResponse(-1, result);
                }
                else
                {
                    SDKLog.i("inputPin err code: " + cr.Return_Result);
                    result.type = 11;
                    result.code = transCode(cr.Return_Result);
                    result.msg = getMsgByCode(cr.Return_Result);
                    listener.onDevResponse(-1, result);
                }
                
            }
        }.start();
    }
    
    /**
     * Same PIN request as inputPin, differing only in the result types, 8 on success and 7 on
     * failure, and in parameter order, with amount before timeout.
     */
    @Override
    public void inputPin4IC(final CardInfo info, final String amount, final long timeout,
            final CommandListener<CardInfo> listener)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                CommandReturn cr = controller.Get_PIN(0, 0, amount.getBytes(), null,
                        IsoUtil.Hex2Byte(info.getPan()), (int)(timeout / 1000));
                
                SDKLog.i("inputPin4IC cr:" + cr);
                AsyncResult<CardInfo> result = new AsyncResult<>();
                if (0 == cr.Return_Result)
                {
                    String passwd = IsoUtil.Byte2Hex(cr.Return_PSAMPIN);
                    if ("ffffffffffffffffffffffff".equals(passwd))
                    {
                        passwd = "";
                    }
                    info.setPass(passwd);
                    result.type = 8;
                    result.msg = "获取密码成功...";
                    result.data = info;
                    listener.onDevResponse(-1, result);
                }
                else
                {
                    SDKLog.i("readerCardIcData PBOCStart err code: 0x" + cr.Return_Result);
                    result.type = 7;
                    result.code = transCode(cr.Return_Result);
                    result.msg = getMsgByCode(cr.Return_Result);
                    listener.onDevResponse(-1, result);
                }
                
            }
        }.start();
    }
    
    /**
     * Empty body: the listener is never called.
     */
    @Override
    public void inputPinNFC(CardInfo info, String amount, long timeout, CommandListener<CardInfo> listener)
    {
        
    }
    
    /**
     * Sends no device command: reports type 6, then type 14 carrying info, both from the worker
     * thread; transType and amount aren't read.
     */
    @Override
    public void readerCardIcData(final CardInfo info, byte transType, String amount,
            final CommandListener<CardInfo> listener)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                AsyncResult<CardInfo> result = new AsyncResult<>();
                result.type = 6;
                result.msg = "读取IC卡数据完成...";
                listener.onDevResponse(-1, result);
                
                // The same AsyncResult is changed and sent again, so a listener that kept the
                // first reference later sees type 14 and the data there.
                result.type = 14;
                result.msg = "等待发起输入密码...";
                result.data = info;
                listener.onDevResponse(-1, result);
            }
        }.start();
        
    }
    
    /**
     * Computes a MAC over data decoded from hex; success is type 8 with the MAC hex as data,
     * failure type 7 with no code.
     */
    @Override
    public void calculateMac(final String data, final CommandListener<String> listener)
    {
        SDKLog.i("calculateMac");
        new Thread()
        {
            @Override
            public void run()
            {
                CommandReturn cr = controller.Get_MAC(0, 0, null, IsoUtil.Hex2Byte(data));
                AsyncResult<String> result = new AsyncResult<>();
                if (0 == cr.Return_Result)
                {
                    result.type = 8;
                    result.msg = "计算mac成功...";
                    result.data = IsoUtil.Byte2Hex(cr.Return_PSAMMAC);
                    listener.onDevResponse(-1, result);
                }
                else
                {
                    result.type = 7;
                    result.msg = "计算Mac失败...";
                    listener.onDevResponse(-1, result);
                }
            }
        }.start();
    }
    
    /**
     * Passes the auth code and PBOC data from data to secondIssuanceRe and returns a
     * NotifyPBOCData holding the outcome and the card's response bytes.
     */
    @Override
    public void onLineICProcess(final CallbackPBOCData data, final CommandListener<NotifyPBOCData> listener)
    {
        SDKLog.i("onLineICProcess");
        new Thread()
        {
            @Override
            public void run()
            {
                
                // Up to here data is the method parameter; from the local declaration below, the
                // same name refers to the new NotifyPBOCData inside run.
                String RC = data.getAuthCode();
                CommandReturn cr;
                cr = controller.secondIssuanceRe(RC, data.getPbocData());


                AsyncResult<NotifyPBOCData> result = new AsyncResult<>();
                NotifyPBOCData data = new NotifyPBOCData();
                if (0 == cr.Return_Result)
                {
                    // A device-level success still splits on resultIC: 0 sets type 5 and anything
                    // else type 4, and both are returned as callback type 10.
                    if (0 == cr.resultIC)
                    {
                        data.setType(5); //交易成功
                    }
                    else
                    {
                        data.setType(4); //交易失败
                    }
                    // The IC result data is followed by the script result bytes; either may be
                    // null, and the result is null if both are empty.
                    byte[] temp = concatByteArray(cr.resuiltDataIC, cr.resuiltScriptIC);
                    data.setResult(temp);
                    result.type = 10;
                    result.msg = "IC回调数据写入成功...";
                    result.data = data;
                }
                else
                {
                    
                    SDKLog.i("Elvotro onLineICProcess err :" + cr.Return_Result);
                    // A failed call is reported as type 9 with no data and no code.
                    result.type = 9;
                    result.msg = "IC数据写入失败...";
                }
                listener.onDevResponse(-1, result);
                
            }
        }.start();
    }
    
    /**
     * Copies tar1 then tar2 into one new array, treating null as empty: lengths 3 and 2 give 5
     * bytes with tar2 starting at index 3; if both are null or empty, null is returned instead of
     * an empty array.
     */
    private byte[] concatByteArray(byte[] tar1, byte[] tar2)
    {
        int len1 = 0, len2 = 0;
        byte[] temp = null;
        if (null != tar1)
        {
            len1 = tar1.length;
        }
        if (null != tar2)
        {
            len2 = tar2.length;
        }
        if (len1 + len2 != 0)
        {
            temp = new byte[len1 + len2];
        }
        int i;
        for (i = 0; i < len1; i++)
        {
            temp[i] = tar1[i];
        }
        for (i = 0; i < len2; i++)
        {
            temp[i + len1] = tar2[i];
        }
        return temp;
    }
    
    @Override
    public void display(String text, long timeout, CommandListener<Void> l)
    {
        // Responds at once on the calling thread with type 18; text and timeout aren't read and
        // nothing is sent to the device.
        AsyncResult<Void> result = new AsyncResult<>();
        result.type = 18;
        l.onDevResponse(-1, result);
    }
    
    @Override
    public void finalPBOC(CommandListener<Void> l)
    {
        // Responds at once on the calling thread with type 20 without any device command.
        AsyncResult<Void> result = new AsyncResult<>();
        result.type = 20;
        l.onDevResponse(-1, result);
    }
    
    /**
     * Only device code 10 has a message, the user-cancel text; every other code, 0 included, gives
     * an empty string.
     */
    private String getMsgByCode(int code)
    {
        String msg = "";
        switch (code)
        {
            case 10:
                msg = "用户取消";
                break;
            default:
                break;
        }
        return msg;
    }
    
    /**
     * Maps device result codes to the SDK code: 1, 10 and 14 become 2 and every other value
     * becomes 0, so other device failures are reported with code 0.
     */
    private int transCode(int devCode)
    {
        int smCode = 0;
        switch (devCode)
        {
            case 1:
            case 10:
            case 14:
                smCode = 2;
                break;
            default:
                break;
        }
        return smCode;
    }
    
    
    /**
     * Releases and clears the controller, the listener and both flags; the device commands
     * dereference controller, so init must run again before any of them is used.
     */
    @Override
    public void destory()
    {
        controller.release();
        controller = null;
        devListener = null;
        isInterruptAddAid = false;
        isInterruptAddRid = false;
        
    }
    
    @Override
    public DevConfig getCurrentConfig()
    {
        return DevConfig.getConfigByType(DeviceType.DEV_TYPE_AI15_9);
    }
    
    /**
     * Raised by interruptWriteAid and interruptWriteRid on one thread and read by the write loops
     * on worker threads, hence volatile; each write method clears its own flag when it starts.
     */
    private volatile boolean isInterruptAddAid;
    private volatile boolean isInterruptAddRid;
    
    /**
     * Created in init and cleared in destory; used by the worker threads without locking.
     */
    private BLECommandController controller;
    /**
     * Told only of connection loss (error -2); may be null, and the error callback checks for
     * that.
     */
    private DeviceListener devListener;
    
    
}
