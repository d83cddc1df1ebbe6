package com.soldania.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.elvotro.mackey.ConstantMacKey;
import com.soldania.android.bluetooth.BluetoothConnection;
import com.soldania.android.bluetooth.DeviceListener;
import com.soldania.android.bluetooth.DeviceSearchListener;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.TypeConversion;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLECommandController {

    private static BLECommandController m_Instance;
    private static final int ACK_RESULT_INDEX = 5;

    private BluetoothConnection bluetoothService;

    public static final String VER = "Acme_Andorid_SDK_5.00_20171115";// 版本号
    private ICommandConstant CMD = new ICommandConstant();
    CommandAnalyze commandAnalyze;

    private static byte[] printdata1, printdata2;
    private static int prtamount;
    private static int prtdatasum;

    public static int SWAP_CARD_STATUS = -1;

    private static int NORMAL_TIMEOUT = 5000;

    static int check_false = 2;
    private static int check_success = 1, check_exit = 3,
            check_timeout = 4;

    private static byte RESULT_TIMEOUT = 0x1, RESULT_CRCERR = (byte) 0xff,
            RESULT_EXIT = 0xA;
    private static byte RESULT_DATALENERR = (byte) 0xf7;

    private static final int IT_FAIL = -1;
    private static final int IT_SUCCESS = 0;

    /**
     * The key is fixed for the ZHONG_HUI customer; when it is non-null, outgoing commands get a
     * MAC and replies carry a 4-byte check.
     */
    protected byte check_key[] = Util
            .HexToBin(ConstantMacKey.getMacKey(Customer.ZHONG_HUI.ordinal()));

    public boolean huifu = false;

    private int randomlength = 0;
    private boolean icRandom = false;
    private boolean conectStyle = false;

    private static final String publicKeyStr = "319f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26";

    private static byte[] publicKey = Util
            .hexStringToByteArray(publicKeyStr);

    public static final String publicKeyStr3 = "319F0605A0000003339F220102DF050420211231DF060101DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060";

    private static final byte[] publicKey3 = Util
            .hexStringToByteArray(publicKeyStr3);


    private Context context;
    private BluetoothAdapter mBtAdapter;
    CommunicationListener listener;

    List bluetoothDeviceList;
    List bltDevicesList;
    DeviceListener mBtDeviceSearchListener;

    DeviceSearchListener dsl;

    String currentMac;

    Customer customer = Customer.ZHONG_HUI;

    Logger logger = Logger.getInstance(BLECommandController.class);

    private BLECommandController(Context context, CommunicationListener listener) {
        this.context = context;
        this.listener = listener;

        mBtAdapter = BluetoothAdapter.getDefaultAdapter(); // 获取本地设备蓝牙适配器BluetoothAdapter
        // If Bluetooth is off it is switched on and given 300 ms before the connection is created.
        if (!mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
            try {
                logger.debug("强制打开蓝牙,休眠300ms等待蓝牙启动");
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        bluetoothService = BluetoothConnection.getInstance(this.context, new ReceiveListenerAdapter(this));

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        this.context.registerReceiver(mReceiver, filter);
        logger.error(VER);
        commandAnalyze = new CommandAnalyze(null);

    }

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it, even though it is declared below.
     */
    private BroadcastReceiver mReceiver = new BluetoothEventReceiver(this);

    private boolean userstop;

    /**
     * CRC校验失败。
     */
    private void CRC_error(CommandReturn retData) {

        if (retData != null) {
            retData.Return_Result = CommandAnalyze.RESULT_CRCERR;
            // Error code 2 is the checksum failure reported to the listener.
            listener.onError(2,
                    "数据校验和错误");

            logger.debug("返回结果" + Util.toHex(retData.Return_Result));
            logger.debug("校验和错误");
        }

    }

    /**
     * function: EncodeData。 传入参数： TotalAmount: 内容总行数；
     * printcontent，打印数据源，每明细内容传入数组一行。 返回： 执行结果，成功返回 true，失败返回 false 说明：
     * 将TotalAmount设为prtamount，并将打印数据源以明细行为单位按900字节分为最多两包
     */
    private static boolean EncodeData(int TotalAmount, String[] printcontent) {
        boolean Result = false;

        byte[][] transcontent;
        int i;

        int desflen = 0;
        int datalength = 0;

        int inumA = 0, inumB = 0, istartB = 0;

        prtamount = TotalAmount;

        transcontent = new byte[printcontent.length][];

        for (i = 0; i < printcontent.length; i++) {
            transcontent[i] = new byte[printcontent[i].length()];
            transcontent[i] = SetFlagData(printcontent[i]);
        }

        // Rows are packed by running total: while the total stays under 900 they go to the first
        // package; once it reaches 900..1799 the remaining rows go to the second; 1800 or more
        // fails. Rows of 400, 400 and 300 give two rows (800 bytes) then one row (300 bytes).
        for (i = 0; i < printcontent.length; i++) {
            datalength += transcontent[i].length;
            prtdatasum = datalength / 900;
            switch (prtdatasum) {
                case 0:
                    istartB = datalength;
                    inumB = i;
                    break;
                case 1:
                    inumA = i - inumB;
                    desflen = datalength - istartB;
                    break;
                default:
                    return false;
            }
        }

        // Each package starts with its row count. For the 400/400/300 example, printdata1 is 801
        // bytes beginning with 2 and printdata2 is 301 bytes beginning with 1. Results land in
        // static fields, so a later call replaces them.
        for (i = 0; i <= prtdatasum; i++) {
            int tempA = 1, tempB = 1;

            if (i == 0) {
                printdata1 = new byte[istartB + 1];
                printdata1[0] = (byte) (1 + inumB);
                for (int j = 0; j <= inumB; j++) {
                    System.arraycopy(transcontent[j], 0, printdata1, tempB,
                            transcontent[j].length);
                    tempB += transcontent[j].length;
                }
            } else {
                printdata2 = new byte[desflen + 1];

                printdata2[0] = (byte) inumA;
                for (int j = inumB + 1; j <= inumA + inumB; j++) {
                    System.arraycopy(transcontent[j], 0, printdata2, tempA,
                            transcontent[j].length);
                    tempA += transcontent[j].length;
                }
            }
        }

        // Only the second package's size is checked here; when everything fits in one package
        // desflen stays 0 and this passes.
        if (desflen + 1 <= 900) {
            Result = true;
        }

        return Result;
    }

    /**
     * 用户中止。
     */
    private void Exit_error(CommandReturn retData) {
        if (retData != null) {
            // A user exit is reported to the listener through onTimeout, the same callback as a
            // timeout.
            retData.Return_Result = CommandAnalyze.RESULT_EXIT;
            listener.onTimeout();
            logger.debug("返回结果" + Util.toHex(retData.Return_Result));
            logger.debug("用户退出");
        }

    }

    public static synchronized BLECommandController GetInstance(
            Context applicationContext, CommunicationListener listener) {
        // Only the first call builds the instance; later calls return it and ignore their context
        // and listener.
        if (m_Instance == null) {
            m_Instance = new BLECommandController(applicationContext, listener);
        }

        return m_Instance;
    }

    /**
     * @param return_Frame byte[] 接收的返回帧 把返回帧解析成对应的字段存放到实体类的相应变量中
     **/
    private void Parse_Preliminary(byte[] return_Frame, CommandReturn returnItem) {
        returnItem.Return_Version = Parse_ReturnVersion(return_Frame);
        returnItem.Return_Cmd = Parse_ReturnCmd(return_Frame);
        returnItem.Return_Result = Parse_ReturnResult(return_Frame);
        returnItem.Return_RecvData = Parse_ReturnData(return_Frame);
        returnItem.Return_CheckValue = Parse_ReturnCheck(return_Frame);

        TypeConversion.byte2hex(returnItem.Return_Cmd);

    }

    private boolean Parse_VerifyResult(byte[] macData, byte[] check_key) {
        boolean Result = false;

        if (check_key == null) {
            Result = true;
        } else {
            // The last 4 bytes are the received MAC; the data checked against it skips the 2-byte
            // length prefix and that MAC, so a 22-byte frame checks bytes 2..17 (16 bytes). With
            // no key the frame is accepted unchecked, and an exception in the MAC step reports
            // error -1 and returns false.
            byte[] packmac = new byte[4];
            System
                    .arraycopy(macData, macData.length - 4, packmac, 0,
                            packmac.length);
            byte[] desdata = new byte[macData.length - 6];
            System.arraycopy(macData, 2, desdata, 0, macData.length - 6);
            try {
                byte[] account_mac = DESede.Checkmac(desdata, check_key);

                if (Arrays.equals(packmac, account_mac)) {
                    Result = true;
                } else {
                    Result = false;
                }
            } catch (Exception e) {
                listener.onError(-1,
                        "未知错误");
                e.printStackTrace();
            }

        }

        return Result;
    }

    private byte[] Parse_ReturnCheck(byte[] return_Frame) {
        byte[] desdata = null;

        if (this.check_key != null) {
            desdata = new byte[4];
            // The length prefix added by comm_read counts the payload, so prefix minus 2 equals
            // frame length minus 4, the start of the trailing 4-byte check; a 20-byte payload
            // gives a 22-byte frame with the check at 18..21.
            int checkOffset = (Util.UnB(return_Frame[0]) << 8)
                    + Util.UnB(return_Frame[1]) - 2;
            if (fitsFrame(return_Frame, checkOffset, desdata.length)) {
                System.arraycopy(return_Frame, checkOffset, desdata, 0,
                        desdata.length);
            }
        }

        return desdata;
    }

    private byte Parse_ReturnVersion(byte[] return_Frame) {
        return return_Frame[2];
    }

    private byte[] Parse_ReturnCmd(byte[] return_Frame) {
        byte[] Result = new byte[2];
        System.arraycopy(return_Frame, 3, Result, 0, Result.length);
        return Result;
    }

    private byte Parse_ReturnResult(byte[] return_Frame) {
        return return_Frame[ACK_RESULT_INDEX];
    }

    private byte[] Parse_ReturnData(byte[] return_Frame) {
        int iRecvDataLength = 0;
        byte[] Result = null;

        iRecvDataLength = (Util.UnB(return_Frame[6]) << 8)
                + Util.UnB(return_Frame[7]);

        // A zero length or one that overruns the frame leaves the data null.
        if (iRecvDataLength != 0 && fitsFrame(return_Frame, 8, iRecvDataLength)) {
            Result = new byte[iRecvDataLength];
            System.arraycopy(return_Frame, 8, Result, 0, iRecvDataLength);
        }

        return Result;
    }

    /**
     * Written as length <= frame.length - offset so that a large offset plus length cannot
     * overflow int and pass the check.
     */
    private static boolean fitsFrame(byte[] frame, int offset, int length) {
        return frame != null && offset >= 0 && length >= 0
                && offset <= frame.length && length <= frame.length - offset;
    }

    /**
     * function: SetFlagData。 传入参数： str,
     * 传入要打印的内容 返回： btarray，字节数组 说明：
     * 以GB2312编码，前两位合并为一个标志字节，第二字节为其余内容的长度
     */
    public static byte[] SetFlagData(String str) {
        byte[] btarray = null, btInput = null;
        try {
            btInput = str.getBytes("GB2312");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        btarray = new byte[btInput.length];
        // Needs at least two encoded bytes. The low nibble of the first byte becomes the high
        // nibble and the low nibble of the second the low nibble: "12abc" gives 0x12, then 3 as
        // the length of "abc". Only the low 8 bits of the length are kept.
        btarray[0] = (byte) (btInput[0] << 4 | btInput[1] & 0x0F);
        btarray[1] = (byte) (btInput.length - 2);
        System.arraycopy(btInput, 2, btarray, 2, btInput.length - 2);

        return btarray;
    }

    /**
     * 打印数据传送
     *
     * @param SerialNumber   包序号
     * @param TotalPackage   打印数据源包数
     * @param TotalRowAmount 偏移量
     * @param PrintRowData   打印数据源
     * @param time_out       超时时间（秒）
     * @return 结果
     */
    private CommandReturn Set_PtrData(int SerialNumber, int TotalPackage,
                                      int TotalRowAmount, byte[] PrintRowData, int time_out) {
        CommandReturn returnItem;

        comm_sendcmd(CMD.RQUEST_PRTDATA(SerialNumber, TotalPackage,
                TotalRowAmount, PrintRowData));

        returnItem = new CommandReturn();

        // time_out is in seconds and gets a 3-second margin: 10 becomes 13000 ms.
        byte[] receiveData = comm_read((time_out + 3) * 1000);

        if (receiveData != null) {
            returnItem = commandAnalyze.Parse_Preliminary(receiveData);
        } else {
            Timeout_error(returnItem);
        }

        return returnItem;
    }

    /**
     * 命令处理超时错误。
     */
    private void Timeout_error(CommandReturn retData) {
        if (retData != null) {
            retData.Return_Result = CommandAnalyze.RESULT_TIMEOUT;
            listener.onTimeout();
            logger.debug("返回结果" + Util.toHex(retData.Return_Result));
            logger.debug("命令处理超时");
        }

    }

    /**
     * 判断是否全为字母或数字。
     */
    private boolean checkASCII(byte src[]) {
        // Only 0-9, A-Z and a-z pass; an empty array returns true.
        for (int i = 0; i < src.length; i++) {
            if (!((src[i] > 47 && src[i] < 58) || (src[i] > 64 && src[i] < 91)
                    || (src[i] > 96 && src[i] < 123))) {
                logger.debug("非ASCII码");
                return false;
            }
        }

        return true;
    }

    private boolean check_exit(byte[] recv) {
        boolean result = false;
        // An exit reply is command 09 07 with result 0x0A, the same value as RESULT_EXIT.
        if (recv[3] == 9 && recv[4] == 7 && recv[5] == 0xA) {
            result = true;
        }
        return result;
    }

    private synchronized byte[] comm_read(long timeOut) {
        logger.debug("Bluetooth comm_read");

        byte[] temp = null;
        byte[] tData = bluetoothService.read((int) timeOut);

        // 在数据前加两字节长度
        if (tData != null) {
            temp = new byte[tData.length + 2];
            temp[0] = (byte) (tData.length / 256);
            temp[1] = (byte) (tData.length % 256);
            System.arraycopy(tData, 0, temp, 2, tData.length);

            logger.debug("Bluetooth comm_sendcmd temp: "
                    + Util.BinToHex(tData));

        }

        return temp;
    }

    /**
     * 向设备发送命令，有校验密钥时先计算MAC
     *
     * @param command
     */

    private synchronized void comm_sendcmd(byte[] command) {

        // With a check key every command is sent with a MAC from calmac1; if that throws, nothing
        // is sent.
        if (check_key != null) {
            try {
                command = DESede.calmac1(command, check_key);
                bluetoothService.send(command);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            bluetoothService.send(command);

        }
    }

    private synchronized void comm_sendcmd(byte[] command, String mac) {

        if (check_key != null) {
            try {

                command = DESede.calmac1(command, check_key);
                bluetoothService.sendTo(command, mac);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            bluetoothService.sendTo(command, mac);

        }
    }

    private synchronized void comm_sendcmdBigDataTest(byte[] command) {
        logger.debug("Bluetooth comm_sendcmd");

        if (check_key != null) {
            try {
                bluetoothService.sendLarge(DESede
                        .calmac1(command, check_key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            bluetoothService.sendLarge(command);
        }
    }

    /**
     * 发送指令并接收返回数据， data:发送指令
     *
     * @return 返回值：接收到的数据
     */
    private synchronized byte[] exchangeData(byte data[], long timeOut) {
        byte[] temp = null;
        byte[] tData = null;
        try {
            // A 100 ms pause comes before every exchange; the reply gets the same 2-byte length
            // prefix as comm_read.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        logger.debug("------acme send:"
                + Util.BinToHex(data, 0, data.length));

        if (check_key != null) {
            try {

                tData = bluetoothService.sendAndReceive(DESede
                        .calmac1(data, check_key), (int) timeOut);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tData = bluetoothService.sendAndReceive(data, (int) timeOut);
        }

        if (tData != null) {
            temp = new byte[tData.length + 2];
            temp[0] = (byte) (tData.length / 256);
            temp[1] = (byte) (tData.length % 256);
            System.arraycopy(tData, 0, temp, 2, tData.length);

            return temp;

        }


        return temp;

    }

    private int getSDKVersionNumber() {
        int sdkVersion = 0;
        try {
            // Returns 0 when the version string does not parse.
            sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return sdkVersion;
    }

    private ReturnData getTerminalTypeRe() {
        logger.debug("getTerminalTypeRe");
        ReturnData returnData = new ReturnData();
        comm_sendcmd(ICommandConstant.GET_TERMINAL_TYPE);
        byte[] receiveData = comm_read(NORMAL_TIMEOUT);
        if (receiveData != null) {
            logger.debug("receiveData: "
                    + Util.BinToHex(receiveData, 0, receiveData.length));
            returnData = parseTerminalType(receiveData);
        } else {
            logger.debug("获取数据异常");
        }

        return returnData;
    }

    private PendingCommand isAcceptSuccess() {
        PendingCommand ack = new PendingCommand(this);

        byte[] receiveAckData = comm_read(NORMAL_TIMEOUT);
        ack.data = receiveAckData;
        if (receiveAckData == null) {
            ack.state = check_false;
            logger.debug("recv ack null");
        } else {
            int result = commandAnalyze.Parse_ReturnResult(receiveAckData);
            // The reply result is compared with the signed byte value -128, so it must reach here
            // sign-extended, not masked with 0xff, to count as success.
            if (result == (byte) 0x80) {
                ack.state = check_success;
                logger.debug("recv ack ok");
            } else {
                ack.state = check_false;
                logger.debug("recv ack false");
            }
        }

        return ack;
    }

    private CommandReturn parseBatteryStatus(byte[] receiveData) {
        CommandReturn returnItem = new CommandReturn();
        returnItem.Return_Result = receiveData[ACK_RESULT_INDEX];

        returnItem.batteryStatus =  receiveData[8];

        return returnItem;
    }

    private CommandReturn parseEncData(byte[] receiveData) {
        CommandReturn cmdReturn = new CommandReturn();
        cmdReturn.Return_Result = receiveData[ACK_RESULT_INDEX];
        int len = (receiveData[6] & 0xff) << 8;// 长度
        len = len + (receiveData[7] & 0xff);
        // On a length mismatch the result becomes RESULT_DATALENERR and encData stays null.
        if (!fitsFrame(receiveData, 8, len)) {
            cmdReturn.Return_Result = RESULT_DATALENERR;
            return cmdReturn;
        }
        cmdReturn.encData = new byte[len];
        System.arraycopy(receiveData, 8, cmdReturn.encData, 0,
                cmdReturn.encData.length);

        return cmdReturn;
    }

    private CommandReturn parseRsaWk(byte[] receiveData) {
        CommandReturn cmdReturn = new CommandReturn();
        cmdReturn.Return_Result = receiveData[ACK_RESULT_INDEX];

        return cmdReturn;
    }

    private CommandReturn parseListData(byte[] receiveData) {
        CommandReturn cmdReturn = new CommandReturn();
        cmdReturn.Return_Result = receiveData[ACK_RESULT_INDEX];
        if (cmdReturn.Return_Result == 0) {
            int len = (receiveData[6] & 0xff) << 8;// 长度
            len = len + (receiveData[7] & 0xff);
            if (len < 8 || !fitsFrame(receiveData, 8, len)) {
                cmdReturn.Return_Result = RESULT_DATALENERR;
                return cmdReturn;
            }

            // The first 8 data bytes are the key and the rest the value; lengths under 8 are
            // rejected so the value length never goes negative.
            cmdReturn.yeepayKey = new byte[8];
            System.arraycopy(receiveData, 8, cmdReturn.yeepayKey, 0,
                    cmdReturn.yeepayKey.length);
            cmdReturn.yeepayValue = new byte[len - cmdReturn.yeepayKey.length];
            System.arraycopy(receiveData, 8 + cmdReturn.yeepayKey.length,
                    cmdReturn.yeepayValue, 0, cmdReturn.yeepayValue.length);
        }

        return cmdReturn;
    }

    private CommandReturn parseIcRecord(CommandReturn cmdResult,
                                        byte[] receiveData) {
        cmdResult.Return_Result = receiveData[ACK_RESULT_INDEX];
        if (cmdResult.Return_Result == 0) {
            // Byte 8 zero marks the last package, byte 9 the record type (values other than 1..3
            // leave the attribute unchanged), byte 10 the record count and byte 11 each record's
            // size, with records packed from byte 12.
            cmdResult.isLastPackage = receiveData[8] == 0x00;
            if (receiveData[9] == 0x01) {
                cmdResult.icRecordAttribute = IcRecordAttribute.DIAN_ZHI_XIAN_JIN;
            } else if (receiveData[9] == 0x02) {
                cmdResult.icRecordAttribute = IcRecordAttribute.TRADE_RECORD;
            } else if (receiveData[9] == 0x03) {
                cmdResult.icRecordAttribute = IcRecordAttribute.QUAN_CUN_CORD;
            }
            byte n = receiveData[10];
            byte singleLength = receiveData[11];
            // A negative count is rejected; with a count of zero no records are read and the list
            // is empty.
            if (n < 0 || !fitsFrame(receiveData, 12, n * singleLength)) {
                cmdResult.Return_Result = RESULT_DATALENERR;
                return cmdResult;
            }
            cmdResult.icRecordContent = new ArrayList<byte[]>();
            int startIndex = 12;
            for (int i = 0; i < n; i++) {
                byte buffer[] = new byte[singleLength];
                System.arraycopy(receiveData, startIndex, buffer, 0,
                        buffer.length);
                startIndex += singleLength;
                cmdResult.icRecordContent.add(buffer);
            }

        }

        return cmdResult;
    }

    private void parseKsn(byte[] receiveData, CommandReturn cmdResult) {
        cmdResult.Return_Result = receiveData[ACK_RESULT_INDEX];
        int ksnDataLength = (receiveData[6] << 8) + receiveData[7];
        if (ksnDataLength < 7 || !fitsFrame(receiveData, 8, ksnDataLength)) {
            cmdResult.Return_Result = RESULT_DATALENERR;
            return;
        }
        // The data is the KSN followed by a 7-byte terminal version, so a data length of 17 gives
        // a 10-byte KSN and the version at frame bytes 18..24.
        cmdResult.ksn = new byte[ksnDataLength - 7];
        System.arraycopy(receiveData, 8, cmdResult.ksn, 0, cmdResult.ksn.length);

        cmdResult.Return_TerVersion = new byte[7];
        System.arraycopy(receiveData, 8 + cmdResult.ksn.length,
                cmdResult.Return_TerVersion, 0, cmdResult.Return_TerVersion.length);
    }

    private void parseKsnForHanyin(byte[] receiveData, CommandReturn cmdResult) {
        cmdResult.Return_Result = receiveData[ACK_RESULT_INDEX];
        int ksnDataLength = (receiveData[6] << 8) + receiveData[7];
        if (ksnDataLength < 7 + 20 || !fitsFrame(receiveData, 8, ksnDataLength)) {
            cmdResult.Return_Result = RESULT_DATALENERR;
            return;
        }
        // Layout here is a 20-byte CSN, then the KSN, then the 7-byte version; a data length of 37
        // leaves a 10-byte KSN.
        cmdResult.csn = new byte[20];
        System.arraycopy(receiveData, 8, cmdResult.csn, 0, cmdResult.csn.length);
        cmdResult.ksn = new byte[ksnDataLength - 7 - 20];
        System.arraycopy(receiveData, 8 + cmdResult.csn.length,
                cmdResult.ksn, 0, cmdResult.ksn.length);

        cmdResult.Return_TerVersion = new byte[7];
        System.arraycopy(receiveData, 8 + cmdResult.csn.length + cmdResult.ksn.length,
                cmdResult.Return_TerVersion, 0, cmdResult.Return_TerVersion.length);
    }

    /**
     * 通信方式
     */
    public static final int BLUETOOTH = 0;
    public static final int AUDIO = 1;

}
