/*
 * Drives a card terminal over Bluetooth. Command methods build a request frame, from CMD or the
 * fixed ICommandConstant arrays, and send it with comm_sendcmd or exchangeData, which pass it
 * through DESede.calmac1 while check_key is set. comm_read returns each reply with a two-byte
 * length in front, and the parsers read that buffer at fixed offsets: command bytes at 3 and 4,
 * result at 5, a big-endian data length at 6 and 7, and data from 8, filling CommandReturn or
 * ReturnData. Transaction methods first wait for an acknowledgement through waitACK, then loop
 * over progress frames and report each to the CommunicationListener until a final result or a
 * timeout. Fields link the calls: randomlength is set by a swipe method before its reply is
 * parsed, userstop lets a stop request suppress a timeout report, and static print buffers carry
 * data from EncodeData to the print command. A controller comes from GetInstance, openDevice
 * connects it, and release unregisters its receiver and drops the singleton.
 */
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
import com.soldania.cswiper4.CommandConstant;
import com.soldania.android.lib.YeepayUtil;
import com.soldania.protol.android.icdata.Field55Test;
import com.soldania.protol.android.icdata.TlvData;
import com.soldania.android.lib.SecurityUtils;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BLECommandController {

    /**
     * Holds the only controller that GetInstance creates. release sets it back to null, so the
     * next GetInstance call builds a fresh controller with the arguments given then.
     */
    private static BLECommandController m_Instance;
    /**
     * Position of the result byte in a reply as comm_read returns it: two prepended length bytes,
     * the version at 2 and the command at 3 and 4, so the result sits at 5.
     */
    private static final int ACK_RESULT_INDEX = 5;

    /**
     * Transport that every send and read goes through. It is obtained once in the constructor, and
     * both closeDevice and release close it.
     */
    private BluetoothConnection bluetoothService;

    public static final String VER = "Acme_Andorid_SDK_5.00_20171115";// 版本号
    /**
     * Frame builder for commands whose bytes depend on arguments; fixed frames are read as statics
     * from ICommandConstant directly.
     */
    private ICommandConstant CMD = new ICommandConstant();
    /**
     * Reply parser shared by all commands of this controller; the constructor creates it with a
     * null argument.
     */
    CommandAnalyze commandAnalyze;

    /**
     * Packets produced by EncodeData and sent by the public Set_PtrData. They are static and every
     * EncodeData call overwrites them, so both packets of a print job must be sent before the next
     * job is encoded.
     */
    private static byte[] printdata1, printdata2;
    private static int prtamount;
    /**
     * Number of 900-byte boundaries the encoded rows cross. 0 means a single packet in printdata1
     * and 1 means a second packet in printdata2; EncodeData rejects anything larger.
     */
    private static int prtdatasum;

    /**
     * Card phase flag that other classes can read. The statEmvSwiper loops set it to 1 when the
     * terminal asks for a PIN and back to 0 on card prompts; it stays -1 until a swipe loop first
     * sets it.
     */
    public static int SWAP_CARD_STATUS = -1;

    /**
     * Default wait in milliseconds for one reply. Commands that wait for the user compute their
     * own wait from a seconds argument plus three.
     */
    private static int NORMAL_TIMEOUT = 5000;

    /**
     * Values stored in PendingCommand.state. isAcceptSuccess sets check_success when the
     * acknowledgement carries result 0x80 and check_false otherwise, and every command that uses
     * waitACK branches on these values.
     */
    static int check_false = 2;
    private static int check_success = 1, check_exit = 3,
            check_timeout = 4;

    /**
     * Result codes this class writes into Return_Result or into an ack result. As a signed byte
     * RESULT_CRCERR reads -1, and the parsers also use it for replies too short to parse, not only
     * for checksum failures. RESULT_EXIT is also assigned when a reply's command bytes are 09 07.
     */
    private static byte RESULT_TIMEOUT = 0x1, RESULT_CRCERR = (byte) 0xff,
            RESULT_EXIT = 0xA;
    /**
     * Written into Return_Result when a length field points past the end of the reply frame, and
     * by Set_PtrData when a print job does not fit into two packets.
     */
    private static byte RESULT_DATALENERR = (byte) 0xf7;

    /**
     * Return values of openDevice.
     */
    private static final int IT_FAIL = -1;
    private static final int IT_SUCCESS = 0;

    /**
     * MAC key used on every send and when picking the check value out of a reply. It starts as the
     * key ConstantMacKey gives for the ordinal of the Customer value the customer field defaults
     * to. setCheckKey replaces it, and null switches MAC handling off in comm_sendcmd,
     * exchangeData and Parse_ReturnCheck.
     */
    protected byte check_key[] = Util
            .HexToBin(ConstantMacKey.getMacKey(Customer.ZHONG_HUI.ordinal()));

    /**
     * When true, the swipe parsers cut the track data down to the plain track lengths the terminal
     * reports and join tracks 2 and 3 again. Callers set it directly.
     */
    public boolean huifu = false;

    /**
     * Number of random bytes the terminal appends to the card data. The I21, i36 and related swipe
     * methods set it to 8 or 4 before sending, and for the default protocol
     * parseStatEmvSwiperSecondEx later splits that many bytes off the end of the card data.
     */
    private int randomlength = 0;
    private boolean icRandom = false;
    /**
     * Connection style handed to bluetoothService.setConectStyle each time openDevice runs, so a
     * change takes effect on the next connection.
     */
    private boolean conectStyle = false;

    /**
     * Hex text of a key record that publickeyRepair sends as update index 0; it is converted into
     * publicKey once, when the class loads.
     */
    private static final String publicKeyStr = "319f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26";

    private static byte[] publicKey = Util
            .hexStringToByteArray(publicKeyStr);

    /**
     * Second key record, which publickeyRepair sends as update index 1.
     */
    public static final String publicKeyStr3 = "319F0605A0000003339F220102DF050420211231DF060101DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060";

    private static final byte[] publicKey3 = Util
            .hexStringToByteArray(publicKeyStr3);


    /**
     * Context on which the receiver is registered and from which statEmvSwiper reads its prompt
     * texts.
     */
    private Context context;
    private BluetoothAdapter mBtAdapter;
    /**
     * Callback target for progress, PIN, timeout and error events. The first GetInstance call
     * supplies it and setlistener replaces it.
     */
    CommunicationListener listener;

    /**
     * Lists that are emptied, or created, at the start of each scan: bluetoothDeviceList by
     * startScanDevice and bltDevicesList by searchDevices.
     */
    List bluetoothDeviceList;
    List bltDevicesList;
    /**
     * Listeners stored by startScanDevice and searchDevices for the scan that is running.
     */
    DeviceListener mBtDeviceSearchListener;

    DeviceSearchListener dsl;

    /**
     * Address passed to the last successful openDevice; a failed connect keeps the earlier value.
     */
    String currentMac;

    Customer customer = Customer.ZHONG_HUI;

    Logger logger = Logger.getInstance(BLECommandController.class);

    /**
     * Private, so that only GetInstance creates controllers. Field initializers, mReceiver among
     * them, run before this body, so the receiver already exists when it is registered. The steps
     * run in order: the adapter is switched on, then the transport is created, then the receiver
     * is registered.
     */
    private BLECommandController(Context context, CommunicationListener listener) {
        this.context = context;
        this.listener = listener;

        // getDefaultAdapter returns null on hardware without Bluetooth, and every later use of
        // mBtAdapter in this class checks for null.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter(); // 获取本地设备蓝牙适配器BluetoothAdapter
        // enable() returns before the radio is up, so the constructor pauses 300 ms before
        // creating the transport; an interrupt only cuts the pause short.
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
            try {
                logger.debug("强制打开蓝牙,休眠300ms等待蓝牙启动");
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The transport reports received data through a ReceiveListenerAdapter that wraps this
        // controller.
        bluetoothService = BluetoothConnection.getInstance(this.context, new ReceiveListenerAdapter(this));

        // The filter covers found devices, bond changes, scan mode, adapter state, link loss and
        // the end of discovery. release must unregister the receiver, otherwise the context keeps
        // holding it.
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
     * Created by a field initializer, so it is ready before the constructor registers it. release
     * sets it to null after unregistering, so a second release skips that step.
     */
    private BroadcastReceiver mReceiver = new BluetoothEventReceiver(this);

    /**
     * Set to true by Cmd_Displayi36, Get_CommExit, bigDataTest and longdataTest before they reset
     * the channel. When a swipe loop's read returns null while this flag is set, the loop clears
     * the flag and returns without calling Timeout_error. Each swipe method clears the flag when
     * it starts.
     */
    private boolean userstop;

    /**
     * CRC校验失败。
     */
    private void CRC_error(CommandReturn retData) {

        // Marks a call that got no usable reply: Return_Result becomes RESULT_CRCERR and the
        // listener gets error 2. A null retData reports nothing. Get_ThroughOrders calls this when
        // no reply arrives at all.
        if (retData != null) {
            retData.Return_Result = CommandAnalyze.RESULT_CRCERR;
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
        // Each row is encoded with SetFlagData, and the rows are grouped by running total: the
        // first packet holds every row before the total reaches 900 bytes and the second holds the
        // rest. Each packet is one count byte followed by its rows. Example: rows of 400, 400 and
        // 300 bytes give totals 400, 800 and 1100, so printdata1 holds 801 bytes with count 2 and
        // printdata2 holds 301 bytes with count 1. A total of 1800 or more returns false.
        boolean Result = false;

        byte[][] transcontent;
        int i;

        int desflen = 0;
        int datalength = 0;

        int inumA = 0, inumB = 0, istartB = 0;

        // Kept in a static field because the public Set_PtrData passes it as the total row amount
        // with every packet.
        prtamount = TotalAmount;

        transcontent = new byte[printcontent.length][];

        // Every row must be at least two bytes long after GB2312 encoding, because SetFlagData
        // reads the first two bytes.
        for (i = 0; i < printcontent.length; i++) {
            transcontent[i] = new byte[printcontent[i].length()];
            transcontent[i] = SetFlagData(printcontent[i]);
        }

        // Walks the running total. While it stays under 900, istartB keeps the total and inumB the
        // index of the last row that fits; once it reaches 900, inumA counts the rows after inumB
        // and desflen their bytes. prtdatasum keeps the value from the last row and drives the
        // packing loop below.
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

        // Runs once for one packet or twice for two. Packet one copies rows 0 through inumB after
        // its count byte, and packet two copies rows inumB+1 through inumB+inumA. tempA and tempB
        // are write positions that start at 1 to skip the count byte.
        for (i = 0; i <= prtdatasum; i++) {
            int tempA = 1, tempB = 1;

            if (i == 0) {
                printdata1 = new byte[istartB + 1];
                // The count byte of the first packet is the number of rows in it, so with rows 0
                // and 1 it is 2.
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

        // desflen is 0 for a single packet, so this test only limits the second packet, which must
        // fit 900 bytes including its count byte.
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
            retData.Return_Result = CommandAnalyze.RESULT_EXIT;
            listener.onTimeout();
            logger.debug("返回结果" + Util.toHex(retData.Return_Result));
            logger.debug("用户退出");
        }

    }

    /**
     * Synchronized, so two threads cannot each build a controller. Only the first call's context
     * and listener are used; later calls return the same object and ignore their arguments until
     * release clears it.
     */
    public static synchronized BLECommandController GetInstance(
            Context applicationContext, CommunicationListener listener) {
        if (m_Instance == null) {
            m_Instance = new BLECommandController(applicationContext, listener);
        }

        return m_Instance;
    }

    /**
     * @param return_Frame byte[] 接收的返回帧 把返回帧解析成对应的字段存放到实体类的相应变量中
     **/
    private void Parse_Preliminary(byte[] return_Frame, CommandReturn returnItem) {
        // Fills returnItem field by field from a length-prefixed reply. The frame must hold at
        // least eight bytes, because Parse_ReturnData reads the length at indexes 6 and 7.
        // Return_RecvData stays null when that length is zero or does not fit, and
        // Return_CheckValue is set only while check_key is non-null.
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

    /**
     * Picks the last four bytes of the frame. The prefix at indexes 0 and 1 holds the payload
     * length n and the buffer is n + 2 long, so offset n - 2 starts the last four bytes: for n =
     * 20 the buffer has 22 bytes and bytes 18 to 21 are copied. Without a key null is returned,
     * and a frame that is too short leaves the four bytes zero.
     */
    private byte[] Parse_ReturnCheck(byte[] return_Frame) {
        byte[] desdata = null;

        if (this.check_key != null) {
            desdata = new byte[4];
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
        // Version byte, the first byte the device sent.
        return return_Frame[2];
    }

    private byte[] Parse_ReturnCmd(byte[] return_Frame) {
        // The two command bytes sit at indexes 3 and 4; several methods compare them with 09 07.
        byte[] Result = new byte[2];
        System.arraycopy(return_Frame, 3, Result, 0, Result.length);
        return Result;
    }

    private byte Parse_ReturnResult(byte[] return_Frame) {
        // Signed byte: 0x80 reads -128, which is why callers compare with (byte) casts or negative
        // literals.
        return return_Frame[ACK_RESULT_INDEX];
    }

    private byte[] Parse_ReturnData(byte[] return_Frame) {
        int iRecvDataLength = 0;
        byte[] Result = null;

        // Big-endian length: bytes 0x01 and 0x2C give 300, so 300 data bytes are copied from index
        // 8 on.
        iRecvDataLength = (Util.UnB(return_Frame[6]) << 8)
                + Util.UnB(return_Frame[7]);

        if (iRecvDataLength != 0 && fitsFrame(return_Frame, 8, iRecvDataLength)) {
            Result = new byte[iRecvDataLength];
            System.arraycopy(return_Frame, 8, Result, 0, iRecvDataLength);
        }

        return Result;
    }

    private static boolean fitsFrame(byte[] frame, int offset, int length) {
        // offset is checked first so that frame.length - offset cannot go negative, and length is
        // compared with the room left instead of adding offset and length, which keeps large
        // values from overflowing int. Example: a 10-byte frame accepts offset 8 with length 2 but
        // not length 3.
        return frame != null && offset >= 0 && length >= 0
                && offset <= frame.length && length <= frame.length - offset;
    }

    /**
     * function: SetFlagData。 传入参数： str,
     * 传入要打印的内容 返回： btarray，字节数组 说明：
     * 以GB2312编码，前两位合并为一个标志字节，第二字节为其余内容的长度
     */
    public static byte[] SetFlagData(String str) {
        // Encodes the text as GB2312, then merges the first two bytes into one: the low four bits
        // of byte 0 become the high nibble and the low four bits of byte 1 the low nibble. Byte 1
        // then holds the count of bytes that follow. For "12ABC", 0x31 and 0x32 give 0x12, byte 1
        // becomes 3 and "ABC" follows, so output and input have the same length. Input shorter
        // than two bytes fails.
        byte[] btarray = null, btInput = null;
        try {
            btInput = str.getBytes("GB2312");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        btarray = new byte[btInput.length];
        // Shift binds tighter than |, and & tighter than |, so this is (b0 << 4) | (b1 & 0x0F);
        // the byte cast then drops everything above the low eight bits.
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
        // Sends one print packet and waits (time_out + 3) seconds for its reply, so 10 gives 13000
        // ms. With no reply the result is RESULT_TIMEOUT and the listener hears onTimeout;
        // otherwise the parsed reply is returned as it is.
        CommandReturn returnItem;

        comm_sendcmd(CMD.RQUEST_PRTDATA(SerialNumber, TotalPackage,
                TotalRowAmount, PrintRowData));

        returnItem = new CommandReturn();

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
        // Used whenever a read returns null: sets RESULT_TIMEOUT, which is 1, and calls onTimeout.
        // A null retData is ignored.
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
        // Accepts only bytes 48 to 57, 65 to 90 and 97 to 122, the ASCII digits and letters, so
        // spaces and punctuation fail. An empty array passes.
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
        // An exit reply is command 09 07 with result 0x0A, RESULT_EXIT.
        if (recv[3] == 9 && recv[4] == 7 && recv[5] == RESULT_EXIT) {
            result = true;
        }
        return result;
    }

    /**
     * Synchronized with the send methods, so a read on one thread and a send on another do not
     * interleave on this controller. The payload gets a two-byte big-endian length in front, so a
     * 300-byte payload starts with 0x01 0x2C, and every parser here counts offsets from that
     * prefix. A null from the transport is passed on, and callers treat it as a timeout.
     */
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

        // With a key, the frame handed to the transport is the one DESede.calmac1 returns; if that
        // call throws, the stack trace is printed and nothing is sent. Without a key the frame
        // goes out unchanged.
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

    /**
     * Same MAC rule as comm_sendcmd, but the frame goes through sendTo to the device at the given
     * address; the addressed terminal-type request uses it.
     */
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
        // Sends and reads in one transport call instead of comm_sendcmd followed by comm_read. It
        // sleeps 100 ms first, applies the same MAC rule and returns the reply with the same
        // two-byte length prefix; null comes back when nothing arrives or when the MAC step
        // throws.
        byte[] temp = null;
        byte[] tData = null;
        try {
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
            sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return sdkVersion;
    }

    private ReturnData getTerminalTypeRe() {
        // Plain terminal-type request parsed by parseTerminalType. With no reply the fresh
        // ReturnData is returned untouched, and getTerminalType then reads its ack result as it
        // stands.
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
        // Reads the acknowledgement that must follow a sent frame within NORMAL_TIMEOUT. The raw
        // frame is kept in ack.data in every case, so callers can parse a refusal; result 0x80
        // marks acceptance, and a missing frame or any other result gives check_false.
        PendingCommand ack = new PendingCommand(this);

        byte[] receiveAckData = comm_read(NORMAL_TIMEOUT);
        ack.data = receiveAckData;
        if (receiveAckData == null) {
            ack.state = check_false;
            logger.debug("recv ack null");
        } else {
            int result = commandAnalyze.Parse_ReturnResult(receiveAckData);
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
        // Takes the battery status from index 8, the first data byte, so the frame must be at
        // least nine bytes long.
        CommandReturn returnItem = new CommandReturn();
        returnItem.Return_Result = receiveData[ACK_RESULT_INDEX];

        returnItem.batteryStatus =  receiveData[8];

        return returnItem;
    }

    private CommandReturn parseEncData(byte[] receiveData) {
        // Copies the data field whose big-endian length sits at indexes 6 and 7; with a length of
        // 16 the frame must be at least 24 bytes long. A length that runs past the end gives
        // RESULT_DATALENERR and leaves encData unset.
        CommandReturn cmdReturn = new CommandReturn();
        cmdReturn.Return_Result = receiveData[ACK_RESULT_INDEX];
        int len = (receiveData[6] & 0xff) << 8;// 长度
        len = len + (receiveData[7] & 0xff);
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
        // On success the data field starts with an eight-byte key followed by its value. With
        // length 20, the key array gets bytes 8 to 15 and the value array the remaining 12 bytes
        // from 16 on; lengths under 8 or past the end give RESULT_DATALENERR.
        CommandReturn cmdReturn = new CommandReturn();
        cmdReturn.Return_Result = receiveData[ACK_RESULT_INDEX];
        if (cmdReturn.Return_Result == 0) {
            int len = (receiveData[6] & 0xff) << 8;// 长度
            len = len + (receiveData[7] & 0xff);
            if (len < 8 || !fitsFrame(receiveData, 8, len)) {
                cmdReturn.Return_Result = RESULT_DATALENERR;
                return cmdReturn;
            }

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
        // The data field holds the KSN followed by a seven-byte terminal version, so the KSN is
        // the data length minus 7. Data length 17 gives a ten-byte KSN at 8 to 17 and the version
        // at 18 to 24; a length under 7 or past the end gives RESULT_DATALENERR.
        cmdResult.Return_Result = receiveData[ACK_RESULT_INDEX];
        int ksnDataLength = (receiveData[6] << 8) + receiveData[7];
        if (ksnDataLength < 7 || !fitsFrame(receiveData, 8, ksnDataLength)) {
            cmdResult.Return_Result = RESULT_DATALENERR;
            return;
        }
        cmdResult.ksn = new byte[ksnDataLength - 7];
        System.arraycopy(receiveData, 8, cmdResult.ksn, 0, cmdResult.ksn.length);

        cmdResult.Return_TerVersion = new byte[7];
        System.arraycopy(receiveData, 8 + cmdResult.ksn.length,
                cmdResult.Return_TerVersion, 0, cmdResult.Return_TerVersion.length);
    }

    private void parseKsnForHanyin(byte[] receiveData, CommandReturn cmdResult) {
        // Layout with a 20-byte csn first, then the KSN, then the seven-byte version, so at least
        // 27 data bytes are needed. Data length 37 puts the csn at 8 to 27, a ten-byte KSN at 28
        // to 37 and the version at 38 to 44.
        cmdResult.Return_Result = receiveData[ACK_RESULT_INDEX];
        int ksnDataLength = (receiveData[6] << 8) + receiveData[7];
        if (ksnDataLength < 7 + 20 || !fitsFrame(receiveData, 8, ksnDataLength)) {
            cmdResult.Return_Result = RESULT_DATALENERR;
            return;
        }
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

    
    private ReturnData parseStatEmvSwiperSecondEx(byte[] data, int macKey,
                                                  ProtocolType pt, Customer customer) {
        ReturnData refData = new ReturnData();
        refData.setReceiveData(data);
        byte b = data[5];
        refData.setAckResult(b);
        boolean[] controlFlag = new boolean[8];
        if (b == 0) {
            refData = parseStatEmvSwiperThirdEx(data);
            logger.debug("刷卡数据解析完成，正返回显示到界面");
            if (refData.getAckResult() != 0) {
                return refData;
            }
        } else if (b == 0) {
            logger.debug("已刷卡，返回刷卡数据");
            byte[] control = new byte[]{data[8], data[9], data[10], data[11]};
            refData.setControlFlag(control);
            char[] cs = Util.byteToBinaryStr(control[0]).toCharArray();
            for (int i = 7; i >= 0; i--) {// 控制字还原为boolean[8]
                if (cs[i] == '1') {
                    controlFlag[7 - i] = true;
                } else {
                    controlFlag[7 - i] = false;
                }
            }

            int cardType = data[12] & 0x0F;
            refData.setCardType((byte) cardType);
            if (cardType == 3) {
                return refData;
            }

            int dataLength = (int) TypeConversion.bytesToSingleNum(data, 13, 1);
            refData.setCardDataLength(data[13]);
            byte[] temp = new byte[dataLength];

            System.arraycopy(data, 14, temp, 0, dataLength);
            refData.setCardData(temp);

            int offset = 15 + dataLength - 1;

            if (controlFlag[7]) {// 终端上送磁道密文长度
                logger.debug("终端上送磁道密文长度");
                temp = new byte[3];
                System.arraycopy(data, offset, temp, 0, temp.length);
                refData.setCardTrackEncypedLength(temp);
                offset += 3;
            } else {// 终端不上送
                logger.debug("终端不上送磁道密文长度");
            }
            if (controlFlag[3]) {// 终端上送磁道的原始长度
                logger.debug("终端上送磁道的原始长度");
                temp = new byte[3];
                System.arraycopy(data, offset, temp, 0, temp.length);
                refData.setCardTrackLength(temp);
                offset += 3;
            } else {//终端不上送
                logger.debug("终端不上送磁道的原始长度");
            }
            temp = new byte[4];
            System.arraycopy(data, offset, temp, 0, temp.length);
            refData.setCardValidDate(temp);// 卡有效期
            offset += 4;
            byte cardNoLength = data[offset];
            refData.setCardNoLength(cardNoLength);
            offset += 1;
            temp = new byte[cardNoLength];
            System.arraycopy(data, offset, temp, 0, temp.length);
            refData.setCardNoData(temp);// 卡号
            offset += cardNoLength;

            if (!controlFlag[5]) {
                temp = new byte[8];
                System.arraycopy(data, offset, temp, 0, temp.length);
                refData.setPan(temp);
                offset += 8;
            }
            int ksnlen = data[offset];
            offset += 1;
            refData.setKsnLength((byte) ksnlen);
            temp = new byte[ksnlen];
            System.arraycopy(data, offset, temp, 0, temp.length);
            refData.setKsn(temp);
            offset += ksnlen;
            if (controlFlag[1]) {
                // 终端上送MAC值
                temp = new byte[8];
                System.arraycopy(data, offset, temp, 0, temp.length);
                refData.setMac(temp);
            }
        }
        // The strings built from here on mostly feed the log; encripData and random also feed the
        // rework of the card data below.
        String ksnstr = "";
        if (refData.getKsn() != null) {
            ksnstr = Util.BinToHex(refData.getKsn(), 0, refData.getKsn().length);
        }

        String encripData = "";
        if (refData.getCardData() != null) {
            encripData = Util.BinToHex(refData.getCardData(), 0,
                    refData.getCardData().length);
        }
        int track1len = 0;
        int track2len = 0;
        int track3en = 0;
        // The lengths start as the ciphered track lengths and are replaced by the plain lengths
        // when the terminal sent those, so the logged and trimmed values are the plain ones
        // whenever both exist.
        if (refData.getCardTrackEncypedLength() != null) {
            if (refData.getCardTrackEncypedLength().length >= 3) {
                track1len = refData.getCardTrackEncypedLength()[0];
                track2len = refData.getCardTrackEncypedLength()[1];
                track3en = refData.getCardTrackEncypedLength()[2];
            }
        }
        byte[] trackLengthByte = refData.getCardTrackLength();
        if (trackLengthByte != null && trackLengthByte.length >= 3) {
            track1len = trackLengthByte[0];
            track2len = trackLengthByte[1];
            track3en = trackLengthByte[2];
        }
        String random = "";
        if (refData.getRandomData() != null) {
            random = Util.BinToHex(refData.getRandomData(), 0, refData.getRandomData().length);
        }
        String cardnum = "";
        if (refData.getCardNoData() != null) {
            cardnum = new String(refData.getCardNoData());
        }
        String pan = "";
        if (refData.getPan() != null) {
            pan = Util.BinToHex(refData.getPan(), 0, refData.getPan().length);
        }
        String endDate = "";
        if (refData.getCardValidDate() != null) {
            endDate = new String(refData.getCardValidDate());
        }
        String mac = "";
        if (refData.getMac() != null) {
            mac = Util.BinToHex(refData.getMac(), 0, refData.getMac().length);
        }
        byte type = refData.getCardType();
        byte[] sernum = refData.getCardSeriNo();
        byte[] domain55 = refData.getIc55Data();
        if (refData.getName() != null) {
            logger.debug("name:" + refData.getName());
        }

        //位4为1磁道明文，0密文
        if ((refData.getControlFlag()[0] & 0x10) == 16) {
            logger.debug("磁道明文");
        } else {
            logger.debug("磁道原始数据:" + encripData);
            // For ciphered tracks the random comes from one of two places. For two Customer values
            // the terminal sends it separately and getRandom supplies it; otherwise, with no
            // protocol or PROTOCOL_32, it is the last randomlength bytes of the card data. With
            // randomlength 4 and 20 card bytes, the last 8 hex digits become the random and the
            // first 16 bytes stay as card data.
            if (customer != null && (customer == Customer.HAN_YIN || customer == Customer.HAN_XIN)) {
                random = Util.BinToHex(refData.getRandom());
                refData.setRandomData(Util.HexToBin(random));
            } else if ((pt == null) || (pt == ProtocolType.PROTOCOL_32)) {
                random = encripData.substring(encripData.length() - (randomlength << 1));
                refData.setRandomData(Util.HexToBin(random));
                encripData = encripData.substring(0, (encripData.length() - (randomlength << 1)));
            }
            // The card data is stored back from hex, so after the split it no longer holds the
            // random bytes.
            refData.setCardData(Util.HexToBin(encripData));
        }

        logger.debug("ksn:" + ksnstr);
        logger.debug("磁道长度:" + encripData.length() / 2);
        logger.debug("1磁道长度:" + track1len + "");
        logger.debug("2磁道长度:" + track2len + "");
        logger.debug("3磁道长度:" + track3en + "");
        logger.debug("随机数:" + random);
        logger.debug("卡号长度:" + cardnum.length());
        if (pan != null)
            logger.debug("PAN长度:" + pan.length() / 2);
        logger.debug("卡有效期:" + endDate);
        if (mac != null)
            logger.debug("MAC:" + mac);
        logger.debug("卡类型:" + type);
        if (sernum != null)
            logger.debug("卡序列号:" + Util.BinToHex(sernum, 0, sernum.length));
        if (domain55 != null)
            logger.debug("IC卡55域数据:" + Util.BinToHex(domain55, 0, domain55.length));
        // Trimming: the ciphered track-2 length in bytes selects twice as many hex digits, and the
        // plain length counts hex digits within them. With ciphered length 24 and plain length 37,
        // 48 digits are taken and 37 kept. Without track 3, an odd plain length gets a trailing 0
        // so the digits pack into whole bytes: 37 becomes 38 digits, 19 bytes. The stored lengths
        // then become 0, the plain track-2 length and the plain track-3 length.
        if (huifu) {
            byte len2 = refData.getCardTrackEncypedLength()[1];
            String tmpEnData=encripData.substring(0, refData.getCardTrackEncypedLength()[1]<<1);
            logger.debug("2磁道密文长度:"+len2+"2磁道明文长度:"+track2len);
            logger.debug("2磁道密文"+tmpEnData);
            logger.debug("2磁道明文"+tmpEnData.substring(0,track2len));
            byte len3=refData.getCardTrackEncypedLength()[2];
            if(len3>0){
            	// Track 3 starts right after the ciphered track 2, at twice its byte length in hex
            	// digits; only its first track3en digits are kept and joined to track 2.
            	String tmp2EnData=encripData.substring((len2 << 1));
            	logger.debug("3磁道密文长度:"+len3+"3磁道明文长度:"+track3en);
            	logger.debug("3磁道密文"+tmp2EnData);
            	logger.debug("3磁道明文"+tmp2EnData.substring(0,track3en));
            	refData.setCardData(Util.HexToBin(tmpEnData.substring(0,track2len)+tmp2EnData.substring(0, track3en)));
            } else {
            	if (track2len%2==1) {
            		logger.debug("2磁道为奇数补0");
            		tmpEnData=tmpEnData+Integer.valueOf(0);
            		track2len++;
            	}
            	refData.setCardData(Util.HexToBin(tmpEnData.substring(0, track2len)));
            }
            byte[] lens=new byte[3];
            lens[1] = (byte)track2len;
            lens[2] = (byte)track3en;
            refData.setCardTrackEncypedLength(lens);
        }
        return refData;
    }


    private ReturnData parseStatEmvSwiperThirdEx(byte[] response){
        // Walks a swipe result field by field. Each optional field is present only when its
        // control bit is set, and the offset moves past every field it reads. Card type 1 at index
        // 12 has one layout, contactless cards (low two bits 3) return from their own branch, and
        // every other type uses a shorter layout without serial number, CVM or IC data. A nonzero
        // ack skips parsing and records only the ack.
        ReturnData returnData=new ReturnData();
        returnData.setReceiveData(response);
        byte ackResult=response[ACK_RESULT_INDEX];
        returnData.setAckResult(ackResult);

        byte cardType=response[12];
        if(ackResult==0){

            if(cardType==1){

                // Four control bytes at 8 to 11 decide which optional fields follow; the card data
                // length is at 13 and the card data starts at 14.
                byte[] controlFlag=new byte[]{response[8],response[9],response[10],response[11]};//控制标识

                returnData.setControlFlag(controlFlag);
                returnData.setCardType(response[12]);
                byte byteCardDataLen=response[13];
                returnData.setCardDataLength(byteCardDataLen);
                byte[] cardData=new byte[byteCardDataLen];

                System.arraycopy(response, 14, cardData, 0, byteCardDataLen);
                returnData.setCardData(cardData);
                String s1="";
                String s2="";
                s1=Util.byteToBinaryStr(controlFlag[0]);
                s2=Util.byteToBinaryStr(controlFlag[3]);
                char[] linshi=s1.toCharArray();
                char[] linshi2=s2.toCharArray();
                boolean[] b=new boolean[8];
	            boolean[] b2=new boolean[8];
                // Expands control bytes 0 and 3 into boolean arrays, reversing the character order
                // so the last character of the binary string lands at index 0. b[7], b[5], b[3]
                // and b[1] are read for the same fields that the contactless branch tests with
                // masks 0x80, 0x20, 0x08 and 0x02.
                for(int i=7;i>=0;--i){
                    if(linshi[i]=='1')
                        b[7-i]=true;
                    else
                        b[7-i]=false;
	                if(linshi2[i]=='1')
		                b2[7-i]=true;
	                else
		                b2[7-i]=false;
                }

                int start=0;

                // b2[1] marks a random block: one length byte, then that many bytes. Either way
                // start ends just past the card data and the random, if there is one.
                if(b2[1]){// 随机数有数据
                    start=14+byteCardDataLen;
                    byte byteRandomLen=response[start];
                    returnData.setRandomLen(byteRandomLen);
                    byte[] bRandom=new byte[byteRandomLen];

                    System.arraycopy(response,start+1,bRandom,0,byteRandomLen);
                    returnData.setRandom(bRandom);
                    start=start+1+byteRandomLen;
                }else{// 随机数没有数据
                    start=14+byteCardDataLen;
                }

                // b[7] adds three ciphered track lengths and b[3] three plain lengths, in that
                // order.
                if(b[7]){// 上送密文磁道信息
                    byte[] btrackLengths=new byte[3];
                    System.arraycopy(response, start, btrackLengths, 0, 3);
                    returnData.setCardTrackEncypedLength(btrackLengths);
                    start+=3;
                }

                if(b[3]){// 终端上送磁道的原始长度
                    logger.debug("终端上送磁道的原始长度");
                    byte[] btrackLengths=new byte[3];
                    System.arraycopy(response, start, btrackLengths, 0, 3);
                    returnData.setCardTrackLength(btrackLengths);
                    start+=3;

                }else{
                    logger.debug("终端不上送磁道的原始长度");
                }

                // The fixed part follows: four expiry bytes, then a length byte and the card
                // number. Example: with start at 40, the expiry takes 40 to 43, the length byte
                // sits at 44 and a 16-byte number takes 45 to 60, leaving start at 61.
                byte[] cardExpired=new byte[4];

                System.arraycopy(response, start, cardExpired, 0, 4);
                returnData.setCardValidDate(cardExpired);

                start+=4;

                byte byteCardNoLen=response[start];
                returnData.setCardNoLength(byteCardNoLen);

                byte[] btCardNoData=new byte[byteCardNoLen];

                System.arraycopy(response, start+1, btCardNoData, 0, btCardNoData.length);
                returnData.setCardNoData(btCardNoData);

                start+=byteCardNoLen+1;

                // An eight-byte PAN is present only when b[5] is clear; a set bit means there is
                // no PAN block.
                if(!b[5]){// 有pan
	                byte[] btpan=new byte[8];
	                System.arraycopy(response, start, btpan, 0, 8);
	                returnData.setPan(btpan);
                    start+=8;
                }

                // Next come a length-prefixed card serial number, three CVM bytes, and a two-byte
                // big-endian IC data length followed by the IC data; bytes 0x01 and 0x05 give 261
                // bytes of IC data.
                byte cardSerialNoLen=response[start];
                returnData.setCardSeriNoLength(cardSerialNoLen);

                byte[] btCardSerialNo=new byte[cardSerialNoLen];

                System.arraycopy(response, start+1, btCardSerialNo, 0, btCardSerialNo.length);
                returnData.setCardSeriNo(btCardSerialNo);

                start+=cardSerialNoLen+1;

                byte[] btsCvmResults=new byte[3];
                System.arraycopy(response, start, btsCvmResults, 0, 3);
                returnData.setCvm(btsCvmResults);

                start=start+3;
                int word1=response[start]<<8;
                int lowByte=response[start+1];
	            int lenWord1=(lowByte<0?lowByte+256:lowByte)+word1;
	            returnData.setIc55DataLength(lenWord1);
                start+=2;

                byte[] bIcData=new byte[lenWord1];
                System.arraycopy(response, start, bIcData, 0, bIcData.length);
                returnData.setIc55Data(bIcData);

                start+=lenWord1;


                // A length-prefixed KSN follows and, when b[1] is set, an eight-byte MAC.
                byte ksnLen=response[start];
                returnData.setKsnLength(ksnLen);
                start+=1;
                byte[] bKsn=new byte[ksnLen];
                System.arraycopy(response, start, bKsn, 0, bKsn.length);
                returnData.setKsn(bKsn);


                start+=ksnLen;
                if(b[1]){
                    byte[] bMac=new byte[8];
                    System.arraycopy(response, start, bMac, 0, 8);
                    returnData.setMac(bMac);
                    start+=8;
                }


                // An optional name block may end the frame. It is read only when bytes remain, its
                // length is positive and the whole block ends before the last byte of the frame.
                if(response.length>start){
                    byte nameLen=response[start];
                    logger.debug("name length:"+nameLen);
                    if(nameLen>0&&start+nameLen+1<response.length){
                        byte[] nameData=new byte[nameLen];
                        System.arraycopy(response, start+1, nameData, 0, nameData.length);
                        returnData.setName(new String(nameData));
                    }
                }

            }else{

                byte[] controlFlag=new byte[]{response[8],response[9],response[10],response[11]};//控制标识

                returnData.setControlFlag(controlFlag);
                // Only the low two bits of the card type decide the branch: 3 is the contactless
                // layout, and the higher bits carry flags that are read below.
                byte maskedCardType=(byte)(response[12]& 3);
                returnData.setCardType(maskedCardType);
                int dataStart=14;
                //非接触卡
                if(maskedCardType==3){
                    logger.debug("非接卡");
                    // Bit 0x20 of the type byte only logs whether offline transactions are waiting
                    // for upload. Bit 0x10 selects the offline mode, where index 13 holds the
                    // contactless result: 1 online, 2 declined offline with a reason byte at 14, 3
                    // approved offline.
                    if ((response[12] & 0x20) == 0x20) {
                        logger.debug("终端是否存在待上送的脱机交易 :是");
                    } else {
                        logger.debug("终端是否存在待上送的脱机交易 :否");
                    }

                    if ((response[12] & 0x10) == 0x10) {
                        logger.debug("卡交易方式 :脱机\t");
                        returnData.setNfcResult(response[13]);
                        if(returnData.getNfcResult()==1){
                            returnData.setTradeTye(TradeType.ONLINE_TRADE);
                            logger.debug("联机交易");
                            // The card data length is at 14 and the data runs from 15. The random
                            // is the last four bytes of that data, read a second time on its own:
                            // length 30 puts the card data at 15 to 44 and the random at 41 to 44,
                            // and parsing resumes at 45.
                            byte bLen=response[14];
                            byte[] cardData=new byte[bLen];
                            System.arraycopy(response,15,cardData,0,bLen);
                            returnData.setCardData(cardData);
                            logger.debug("磁道数据和随机数: "+ Util.BinToHex(cardData));
                            dataStart=15;
                            dataStart=dataStart+bLen-4;
                            byte[] bSrandomData=new byte[4];
                            System.arraycopy(response,dataStart,bSrandomData,0,4);
                            returnData.setRandomData(bSrandomData);
                            logger.debug("随机数: "+ Util.BinToHex(bSrandomData));
                            dataStart=dataStart+4;

                            // From here on, the fields follow control byte 0: 0x80 ciphered
                            // lengths, 0x08 plain lengths, then always the expiry and the card
                            // number, and 0x20 set means no PAN. Then come the serial number and
                            // the CVM; 0x08 in control byte 3 adds a six-byte cash balance; then
                            // the IC data and the PSAM number; 0x20 in control byte 1 adds a
                            // terminal number and 0x02 in control byte 0 a MAC.
                            if((controlFlag[0]&0x80)==0x80){
                                logger.debug("上送了密文磁道长度");
                                byte[] trackLengths=new byte[3];
                                System.arraycopy(response, dataStart, trackLengths, 0, 3);
                                dataStart+=3;
                                returnData.setCardTrackEncypedLength(trackLengths);
                                logger.debug("trackLengths: "+ Util.BinToHex(trackLengths));
                            }else{
                                logger.debug("没有上送密文磁道长度");
                            }
                            if((controlFlag[0] & 0x08)==0x08){
                                logger.debug("上送了明文磁道长度");
                                byte[] orignalTrackLength=new byte[3];
                                System.arraycopy(response, dataStart, orignalTrackLength, 0, 3);
                                dataStart+=3;
                                returnData.setCardTrackLength(orignalTrackLength);
                                logger.debug("orignalTrackLengths: "+ Util.BinToHex(orignalTrackLength));
                            }else{
                                logger.debug("没有上送明文磁道长度");
                            }
                            logger.debug("有卡有效期");
                            byte[] bCardValidDate=new byte[4];
                            System.arraycopy(response, dataStart, bCardValidDate, 0, 4);
                            dataStart+=4;
                            returnData.setCardValidDate(bCardValidDate);
                            logger.debug("卡有效期: "+Util.BinToHex(bCardValidDate));
                            byte bCardNoLen=response[dataStart];
                            dataStart=dataStart+1;
                            byte[] bCardNo=new byte[bCardNoLen];
                            System.arraycopy(response, dataStart, bCardNo, 0, bCardNoLen);
                            dataStart=dataStart+bCardNoLen;
                            logger.debug("有卡号");
                            returnData.setCardNoData(bCardNo);
                            logger.debug("卡号长度: "+bCardNo.length);
                            if((controlFlag[0] & 0x20)==0x20){
                                logger.debug("没有pan");
                            }else{
                                logger.debug("有pan");
                                byte[] bPan=new byte[8];
                                System.arraycopy(response, dataStart, bPan, 0, 8);
                                dataStart+=8;
                                returnData.setPan(bPan);
                                logger.debug("pan长度: "+bPan.length);
                            }
                            byte bCardSerial=response[dataStart];
                            dataStart=dataStart+1;
                            byte[] cardSerial=new byte[bCardSerial];
                            System.arraycopy(response,dataStart,cardSerial,0,bCardSerial);
                            dataStart=dataStart+bCardSerial;
                            returnData.setCardSeriNo(cardSerial);
                            logger.debug("卡序列号: "+Util.BinToHex(cardSerial));
                            byte[] cvm=new byte[3];
                            System.arraycopy(response,dataStart,cvm,0,3);
                            dataStart=dataStart+3;
                            returnData.setCvm(cvm);
                            logger.debug("CVM: "+Util.BinToHex(cvm));
                            if((controlFlag[3]&0x08)==0x08){
                                logger.debug("上送了电子现金余额");
                                byte[] bElectronicCashBal=new byte[6];
                                System.arraycopy(response,dataStart,bElectronicCashBal,0,6);
                                dataStart=dataStart+6;
                                returnData.setElectronicCashBalances(bElectronicCashBal);
                                logger.debug("电子现金余额: "+Util.BinToHex(bElectronicCashBal,0,6));
                            }else{
                                logger.debug("没有上送电子现金余额");
                            }
                            // Big-endian IC data length; both bytes are masked to 0 to 255 before
                            // they are combined.
                            int icDataLength = ((response[dataStart]&0xff) << 8) + (response[dataStart+1]&0xff);
                            dataStart = dataStart + 2;
                            byte[] bIcData=new byte[icDataLength];
                            System.arraycopy(response,dataStart,bIcData,0,icDataLength);
                            dataStart=dataStart+icDataLength;
                            returnData.setIc55Data(bIcData);
                            logger.debug("55域: "+Util.BinToHex(bIcData));
                            // The PSAM number is length-prefixed, and its length byte is read
                            // signed, so it must stay below 0x80.
                            byte[] psamCardNo=new byte[response[dataStart]];
                            dataStart=dataStart+1;
                            System.arraycopy(response,dataStart,psamCardNo,0,psamCardNo.length);
                            dataStart=dataStart+psamCardNo.length;
                            returnData.setPasmNo(psamCardNo);
                            logger.debug("psam卡号: "+Util.BinToHex(psamCardNo));

                            if((controlFlag[1]&0x20)==0x20){
                                byte[] terminalNum=new byte[response[dataStart]];
                                dataStart=dataStart+1;
                                System.arraycopy(response,dataStart,terminalNum,0,terminalNum.length);
                                dataStart=dataStart+terminalNum.length;
                                returnData.setTerminalNum(terminalNum);
                                logger.debug("终端号: "+Util.BinToHex(terminalNum));
                            }else{
                                logger.debug("无终端号");
                            }
                            if((controlFlag[0] &0x02)==0x02){
                                byte[] macResult = new byte[8];
                                System.arraycopy(response,dataStart,macResult,0,8);
                                returnData.setMac(macResult);
                                logger.debug("mac: "+Util.BinToHex(macResult));
                            }else{
                                logger.debug("无mac");
                            }


                        }else if(returnData.getNfcResult()==2){
                            // A decline carries only the reason byte; no card fields are parsed.
                            logger.debug("脱机交易拒绝");
                            returnData.setOfflineTradeFailExcuse(response[14]);
                            returnData.setTradeTye(TradeType.OFFLINE_TRADE);
                        }else if(returnData.getNfcResult()==3){
                            // An approved offline result uses the same layout as the online case
                            // above.
                            returnData.setTradeTye(TradeType.OFFLINE_TRADE);
                            logger.debug("脱机批准");
                            byte bLen=response[14];
                            byte[] cardData=new byte[bLen];
                            System.arraycopy(response,15,cardData,0,bLen);
                            returnData.setCardData(cardData);
                            logger.debug("磁道数据和随机数: "+ Util.BinToHex(cardData));
                            dataStart=15;
                            dataStart=dataStart+bLen-4;
                            byte[] bSrandomData=new byte[4];
                            System.arraycopy(response,dataStart,bSrandomData,0,4);
                            returnData.setRandomData(bSrandomData);
                            logger.debug("随机数: "+ Util.BinToHex(bSrandomData));
                            dataStart=dataStart+4;

                            if((controlFlag[0]&0x80)==0x80){
                                logger.debug("上送了密文磁道长度");
                                byte[] trackLengths=new byte[3];
                                System.arraycopy(response, dataStart, trackLengths, 0, 3);
                                dataStart+=3;
                                returnData.setCardTrackEncypedLength(trackLengths);
                                logger.debug("trackLengths: "+ Util.BinToHex(trackLengths));
                            }else{
                                logger.debug("没有上送密文磁道长度");
                            }
                            if((controlFlag[0] & 0x08)==0x08){
                                logger.debug("上送了明文磁道长度");
                                byte[] orignalTrackLength=new byte[3];
                                System.arraycopy(response, dataStart, orignalTrackLength, 0, 3);
                                dataStart+=3;
                                returnData.setCardTrackLength(orignalTrackLength);
                                logger.debug("orignalTrackLengths: "+ Util.BinToHex(orignalTrackLength));
                            }else{
                                logger.debug("没有上送明文磁道长度");
                            }
                            logger.debug("有卡有效期");
                            byte[] bCardValidDate=new byte[4];
                            System.arraycopy(response, dataStart, bCardValidDate, 0, 4);
                            dataStart+=4;
                            returnData.setCardValidDate(bCardValidDate);
                            logger.debug("卡有效期: "+Util.BinToHex(bCardValidDate));
                            byte bCardNoLen=response[dataStart];
                            dataStart=dataStart+1;
                            byte[] bCardNo=new byte[bCardNoLen];
                            System.arraycopy(response, dataStart, bCardNo, 0, bCardNoLen);
                            dataStart=dataStart+bCardNoLen;
                            logger.debug("有卡号");
                            returnData.setCardNoData(bCardNo);
                            logger.debug("卡号长度: "+bCardNo.length);
                            if((controlFlag[0] & 0x20)==0x20){
                                logger.debug("没有pan");
                            }else{
                                logger.debug("有pan");
                                byte[] bPan=new byte[8];
                                System.arraycopy(response, dataStart, bPan, 0, 8);
                                dataStart+=8;
                                returnData.setPan(bPan);
                                logger.debug("pan长度: "+bPan.length);
                            }
                            byte bCardSerial=response[dataStart];
                            dataStart=dataStart+1;
                            byte[] cardSerial=new byte[bCardSerial];
                            System.arraycopy(response,dataStart,cardSerial,0,bCardSerial);
                            dataStart=dataStart+bCardSerial;
                            returnData.setCardSeriNo(cardSerial);
                            logger.debug("卡序列号: "+Util.BinToHex(cardSerial));
                            byte[] cvm=new byte[3];
                            System.arraycopy(response,dataStart,cvm,0,3);
                            dataStart=dataStart+3;
                            returnData.setCvm(cvm);
                            logger.debug("CVM: "+Util.BinToHex(cvm));
                            if((controlFlag[3]&0x08)==0x08){
                                logger.debug("上送了电子现金余额");
                                byte[] bElectronicCashBal=new byte[6];
                                System.arraycopy(response,dataStart,bElectronicCashBal,0,6);
                                dataStart=dataStart+6;
                                returnData.setElectronicCashBalances(bElectronicCashBal);
                                logger.debug("电子现金余额: "+Util.BinToHex(bElectronicCashBal,0,6));
                            }else{
                                logger.debug("没有上送电子现金余额");
                            }
                            int icDataLength = ((response[dataStart]&0xff) << 8) + (response[dataStart+1]&0xff);
                            dataStart = dataStart + 2;
                            byte[] bIcData=new byte[icDataLength];
                            System.arraycopy(response,dataStart,bIcData,0,icDataLength);
                            dataStart=dataStart+icDataLength;
                            returnData.setIc55Data(bIcData);
                            logger.debug("55域: "+Util.BinToHex(bIcData));
                            byte[] psamCardNo=new byte[response[dataStart]];
                            dataStart=dataStart+1;
                            System.arraycopy(response,dataStart,psamCardNo,0,psamCardNo.length);
                            dataStart=dataStart+psamCardNo.length;
                            returnData.setPasmNo(psamCardNo);
                            logger.debug("psam卡号: "+Util.BinToHex(psamCardNo));

                            if((controlFlag[1]&0x20)==0x20){
                                byte[] terminalNum=new byte[response[dataStart]];
                                dataStart=dataStart+1;
                                System.arraycopy(response,dataStart,terminalNum,0,terminalNum.length);
                                dataStart=dataStart+terminalNum.length;
                                returnData.setTerminalNum(terminalNum);
                                logger.debug("终端号: "+Util.BinToHex(terminalNum));
                            }else{
                                logger.debug("无终端号");
                            }
                            if((controlFlag[0] &0x02)==0x02){
                                byte[] macResult = new byte[8];
                                System.arraycopy(response,dataStart,macResult,0,8);
                                returnData.setMac(macResult);
                                logger.debug("mac: "+Util.BinToHex(macResult));
                            }else{
                                logger.debug("无mac");
                            }

                        }
                    } else {
                        // Online contactless mode: the card data length at 13 is read unsigned and
                        // the data starts at 14, so the random is read from 14 + length - 4. For
                        // length 30 that is bytes 40 to 43, and parsing resumes at 44; the
                        // remaining fields follow the same control bits as in the offline
                        // branches.
                        logger.debug("卡交易方式 :联机\t");
                        returnData.setTradeTye(TradeType.ONLINE_TRADE);
                        int cardDataLen = response[13]&0xff;
                        logger.debug("trackLen: "+cardDataLen);
                        byte[] cardData=new byte[cardDataLen];
                        System.arraycopy(response,14,cardData,0,cardDataLen);
                        returnData.setCardData(cardData);
                        logger.debug("磁道数据和随机数: "+ Util.BinToHex(cardData));
                        dataStart=14;
                        dataStart=dataStart+cardDataLen-4;
                        byte[] randomData=new byte[4];
                        System.arraycopy(response,dataStart,randomData,0,randomData.length);
                        returnData.setRandomData(randomData);
                        logger.debug("随机数: "+ Util.BinToHex(randomData));
                        dataStart=dataStart+4;
                        if((controlFlag[0]&0x80)==0x80){
                            logger.debug("上送了密文磁道长度");
                            byte[] trackLengths=new byte[3];
                            System.arraycopy(response, dataStart, trackLengths, 0, 3);
                            dataStart+=3;
                            returnData.setCardTrackEncypedLength(trackLengths);
                            logger.debug("trackLengths: "+ Util.BinToHex(trackLengths));
                        }else{
                            logger.debug("没有上送密文磁道长度");
                        }
                        if((controlFlag[0] & 0x08)==0x08){
                            logger.debug("上送了明文磁道长度");
                            byte[] orignalTrackLength=new byte[3];
                            System.arraycopy(response, dataStart, orignalTrackLength, 0, 3);
                            dataStart+=3;
                            returnData.setCardTrackLength(orignalTrackLength);
                            logger.debug("orignalTrackLengths: "+ Util.BinToHex(orignalTrackLength));
                        }else{
                            logger.debug("没有上送明文磁道长度");
                        }
                        logger.debug("有卡有效期");
                        byte[] bCardValidDate=new byte[4];
                        System.arraycopy(response, dataStart, bCardValidDate, 0, 4);
                        dataStart+=4;
                        returnData.setCardValidDate(bCardValidDate);
                        logger.debug("卡有效期: "+Util.BinToHex(bCardValidDate));
                        logger.debug("有卡号");
                        byte cardNoLen = response[dataStart];
                        logger.debug("cardNoLen: "+cardNoLen);
                        dataStart = dataStart + 1;
                        byte[] cardNo = new byte[cardNoLen];
                        System.arraycopy(response,dataStart,cardNo,0,cardNoLen);
                        dataStart +=cardNoLen;
                        returnData.setCardNoData(cardNo);
                        logger.debug("卡号长度: "+cardNo.length);
                        if((controlFlag[0] & 0x20)==0x20){
                            logger.debug("没有pan");
                        }else{
                            logger.debug("有pan");
                            byte[] bPan=new byte[8];
                            System.arraycopy(response, dataStart, bPan, 0, 8);
                            dataStart+=8;
                            returnData.setPan(bPan);
                            logger.debug("pan长度: "+bPan.length);
                        }
                        byte bCardSerial=response[dataStart];
                        dataStart=dataStart+1;
                        byte[] cardSerial=new byte[bCardSerial];
                        System.arraycopy(response,dataStart,cardSerial,0,bCardSerial);
                        dataStart=dataStart+bCardSerial;
                        returnData.setCardSeriNo(cardSerial);
                        logger.debug("卡序列号: "+Util.BinToHex(cardSerial));
                        byte[] cvm=new byte[3];
                        System.arraycopy(response,dataStart,cvm,0,3);
                        dataStart=dataStart+3;
                        returnData.setCvm(cvm);
                        logger.debug("CVM: "+Util.BinToHex(cvm));
                        if((controlFlag[3]&0x08)==0x08){
                            logger.debug("上送了电子现金余额");
                            byte[] bElectronicCashBal=new byte[6];
                            System.arraycopy(response,dataStart,bElectronicCashBal,0,6);
                            dataStart=dataStart+6;
                            returnData.setElectronicCashBalances(bElectronicCashBal);
                            logger.debug("电子现金余额: "+Util.BinToHex(bElectronicCashBal,0,6));
                        }else{
                            logger.debug("没有上送电子现金余额");
                        }
                        int icDataLength = ((response[dataStart]&0xff) << 8) + (response[dataStart+1]&0xff);
                        dataStart = dataStart + 2;
                        byte[] bIcData=new byte[icDataLength];
                        System.arraycopy(response,dataStart,bIcData,0,icDataLength);
                        dataStart=dataStart+icDataLength;
                        returnData.setIc55Data(bIcData);
                        logger.debug("55域: "+Util.BinToHex(bIcData));
                        byte[] psamCardNo=new byte[response[dataStart]];
                        dataStart=dataStart+1;
                        System.arraycopy(response,dataStart,psamCardNo,0,psamCardNo.length);
                        dataStart=dataStart+psamCardNo.length;
                        returnData.setPasmNo(psamCardNo);
                        logger.debug("psam卡号: "+Util.BinToHex(psamCardNo));

                        if((controlFlag[1]&0x20)==0x20){
                            byte[] terminalNum=new byte[response[dataStart]];
                            dataStart=dataStart+1;
                            System.arraycopy(response,dataStart,terminalNum,0,terminalNum.length);
                            dataStart=dataStart+terminalNum.length;
                            returnData.setTerminalNum(terminalNum);
                            logger.debug("终端号: "+Util.BinToHex(terminalNum));
                        }else{
                            logger.debug("无终端号");
                        }
                        if((controlFlag[0] &0x02)==0x02){
                            byte[] macResult = new byte[8];
                            System.arraycopy(response,dataStart,macResult,0,8);
                            returnData.setMac(macResult);
                            logger.debug("有mac"+"dest"+"comret"+"Return_PSAMMAC: "+Util.BinToHex(macResult));
                        }else{
                            logger.debug("无mac");
                        }
                    }
                    // Contactless results return here; the code below handles only the remaining
                    // card types.
                    return returnData;
                }
                // Layout for the other card types: card data, an optional random, optional
                // lengths, the expiry, the card number, an optional PAN, then the KSN and an
                // optional MAC, with no serial number, CVM or IC data.
                int bLen=(int) TypeConversion.bytesToSingleNum(response,13,1);
                returnData.setCardDataLength(response[13]);
                byte[] cardData=new byte[bLen];
                System.arraycopy(response,14,cardData,0,bLen);
                returnData.setCardData(cardData);
                String s1="";
                String s2="";
                s1=Util.byteToBinaryStr(controlFlag[0]);
                s2=Util.byteToBinaryStr(controlFlag[3]);
                char[] linshi=s1.toCharArray();
                char[] linshi2=s2.toCharArray();
                boolean[] b=new boolean[8];
                boolean[] b2=new boolean[8];
                for(int i=7;i>=0;--i){
                    if(linshi[i]=='1')
                        b[7-i]=true;
                    else
                        b[7-i]=false;
                    if(linshi2[i]=='1')
                        b2[7-i]=true;
                    else
                        b2[7-i]=false;
                }
                int start=0;
                if(b2[1]){// 随机数有数据
                    start=14+bLen;
                    byte byteRandomLen=response[start];
                    returnData.setRandomLen(byteRandomLen);
                    byte[] bRandom=new byte[byteRandomLen];

                    System.arraycopy(response,start+1,bRandom,0,byteRandomLen);
                    returnData.setRandom(bRandom);
                    start=start+1+byteRandomLen;
                }else{// 随机数没有数据
                    start=14+bLen;
                }
                if(b[7]){// 上送密文磁道信息
                    byte[] btrackLengths=new byte[3];
                    System.arraycopy(response, start, btrackLengths, 0, 3);
                    returnData.setCardTrackEncypedLength(btrackLengths);
                    start+=3;
                }

                if(b[3]){// 终端上送磁道的原始长度
                    byte[] btrackLengths=new byte[3];
                    System.arraycopy(response, start, btrackLengths, 0, 3);
                    returnData.setCardTrackLength(btrackLengths);
                    start+=3;
                }
                byte[] cardExpired=new byte[4];

                System.arraycopy(response, start, cardExpired, 0, 4);
                returnData.setCardValidDate(cardExpired);

                start+=4;

                byte byteCardNoLen=response[start];
                returnData.setCardNoLength(byteCardNoLen);

                byte[] btCardNoData=new byte[byteCardNoLen];

                System.arraycopy(response, start+1, btCardNoData, 0, btCardNoData.length);
                returnData.setCardNoData(btCardNoData);

                start+=byteCardNoLen+1;

                if(!b[5]){// 有pan
                    byte[] btpan=new byte[8];
                    System.arraycopy(response, start, btpan, 0, 8);
                    returnData.setPan(btpan);
                    start+=8;
                }

                byte ksnLen=response[start];
                returnData.setKsnLength(ksnLen);


                byte[] ksn=new byte[ksnLen];
                start+=1;
                System.arraycopy(response, start, ksn, 0, ksn.length);
                returnData.setKsn(ksn);
                // start moves past the KSN only inside this branch, so the MAC is read right after
                // the KSN when b[1] is set.
                if(b[1]){

                    byte[] sMac=new byte[8];
                    start+=ksnLen;
                    System.arraycopy(response, start, sMac, 0, sMac.length);
                    returnData.setMac(sMac);
                }
            }
            logger.debug("ic卡返回数据解析完成");
        }else if(ackResult==(byte)0x86){
            logger.debug("ic卡操作失败,ackResult:"+ackResult);
        }else{
            logger.debug("ic卡操作失败,ackResult:"+ackResult);
        }
        return returnData;
    }


    // =====================================================命令解析=====================================================//

    /**
     * 同步终端时间
     *
     * @param response
     * @return
     */
    private CommandReturn parseSyncTime(byte[] response) {
        // Keeps only the result byte. Several commands use it for status-only replies:
        // generateQRCode, initStore, saveListData, saveParameters and syncTime. A frame without
        // index 5 gives RESULT_CRCERR.
        CommandReturn commandReturn = new CommandReturn();
        if (!inRange(response, 5, 1)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.Return_Result = response[ACK_RESULT_INDEX];
        return commandReturn;
    }


    /**
     * 获取终端配置参数
     *
     * @param response
     * @return
     */
    private CommandReturn parseTerminalParameters(byte[] response) {
        // Needs the eight header bytes, then copies a data field of the stated length; if either
        // check fails the result is RESULT_CRCERR. setShowMsg uses the same parser.
        CommandReturn commandReturn = new CommandReturn();
        if (!inRange(response, 0, 8)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.Return_Result = response[ACK_RESULT_INDEX];
        // 解析终端配置参数
        int len = ((response[6] & 0x00FF) << 8) + ((response[7]) & 0x00FF);
        if (!inRange(response, 8, len)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.terminalParameters = new byte[len];
        System.arraycopy(response, 8, commandReturn.terminalParameters, 0, len);
        return commandReturn;
    }


    /**
     * 获取终端时间
     *
     * @param response
     * @return
     */
    private CommandReturn parseTerminalTime(byte[] response) {
        CommandReturn commandReturn = new CommandReturn();
        // Needs at least 15 bytes and copies the seven bytes at 8 to 14 as the terminal time.
        if (!inRange(response, 0, 15)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.Return_Result = response[ACK_RESULT_INDEX];
        commandReturn.terminalTime = new byte[7];
        System.arraycopy(response, 8, commandReturn.terminalTime, 0, 7);
        return commandReturn;
    }


    /**
     * <p>
     * 获取终端类型
     * </p>
     *
     * @param recvbuf
     * @return 终端类型
     */
    private ReturnData parseTerminalType(byte[] recvbuf) {
        // Sets the ack result and, on success with at least 12 bytes, stores the four type bytes
        // at 8 to 11; getTerminalType reads the first of them.
        byte[] Terminaltype = new byte[4];
        ReturnData rtndata = new ReturnData();
        rtndata.setReceiveData(recvbuf);
        if (!inRange(recvbuf, 5, 1)) {
            rtndata.setAckResult(RESULT_CRCERR);
            return rtndata;
        }
        rtndata.setAckResult(recvbuf[ACK_RESULT_INDEX]);
        if (recvbuf[ACK_RESULT_INDEX] == 0 && recvbuf.length >= 12) {

            System.arraycopy(recvbuf, 8, Terminaltype, 0, 4);
            rtndata.setData(Terminaltype);
        }
        return rtndata;
    }


    /**
     * MPOSII 获取终端类型
     *
     * @param commandReturn
     * @param recvbuf
     */
    private void parseTerminalTypeI21(CommandReturn commandReturn, byte[] recvbuf) {
        // Fixed part: four flag bytes at 8 to 11, the first being the device type. Byte 10 is
        // expanded into characters, and characters 7 down to 2 each announce one length-prefixed
        // field, read in this order from index 12: KSN, version, Bluetooth name, Bluetooth
        // version, Bluetooth MAC and version date. hasField guards every read, so a length byte of
        // 0x80 or more, which reads negative, or a field running past the end stops parsing with
        // RESULT_CRCERR and keeps the fields read so far.
        if (!inRange(recvbuf, 0, 12)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return;
        }
        commandReturn.Return_Result = recvbuf[ACK_RESULT_INDEX];

        commandReturn.flagI21 = new byte[4];
        System.arraycopy(recvbuf, 8, commandReturn.flagI21, 0, 4);
        commandReturn.deviceType = commandReturn.flagI21[0];
        char[] temp = Util.byteTo8char(commandReturn.flagI21[2]);
        int index = 12;
        if (temp[7] == '1') {// 取唯一号
            if (!hasField(recvbuf, 12)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            // The KSN is also copied into Return_PSAMNo. Example: a length byte of 8 puts the KSN
            // at 13 to 20 and the next field's length at 21.
            commandReturn.ksn = new byte[recvbuf[12]];
            System.arraycopy(recvbuf, 13, commandReturn.ksn, 0,
                    commandReturn.ksn.length);
            index += (1 + commandReturn.ksn.length);
            logger.debug("上送终端ksn: " + Util.BinToHex(commandReturn.ksn, 0, commandReturn.ksn.length));
            commandReturn.Return_PSAMNo = new byte[commandReturn.ksn.length];
            System.arraycopy(commandReturn.ksn, 0, commandReturn.Return_PSAMNo, 0, commandReturn.ksn.length);
        } else {
            logger.debug("不上终端ksn");
        }
        if (temp[6] == '1') {// 取版本号
            if (!hasField(recvbuf, index)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            commandReturn.Return_TerSerialNo = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, commandReturn.Return_TerSerialNo,
                    0, commandReturn.Return_TerSerialNo.length);
            index += commandReturn.Return_TerSerialNo.length;
            logger.debug("上送终端版本号: " + new String(commandReturn.Return_TerSerialNo));
        } else {
            logger.debug("不上送终端版本号");
        }
        if (temp[5] == '1') {// 蓝牙名称
            if (!hasField(recvbuf, index)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            commandReturn.btName = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, commandReturn.btName, 0,
                    commandReturn.btName.length);
            index += commandReturn.btName.length;
            logger.debug("上送蓝牙名称: " + new String(commandReturn.btName));
        } else {
            logger.debug("不上送蓝牙名称");
        }
        if (temp[4] == '1') {// 蓝牙版本
            if (!hasField(recvbuf, index)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            commandReturn.btVersion = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, commandReturn.btVersion, 0,
                    commandReturn.btVersion.length);
            index += commandReturn.btVersion.length;
            logger.debug("上送蓝牙版本号: " + new String(commandReturn.btVersion));
        } else {
            logger.debug("不上送蓝牙版本号");
        }
        if (temp[3] == '1') {// 蓝牙MAC地址
            if (!hasField(recvbuf, index)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            commandReturn.btMac = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, commandReturn.btMac, 0,
                    commandReturn.btMac.length);
            index += commandReturn.btMac.length;
            logger.debug("上送蓝牙MAC地址: " + new String(commandReturn.btMac));
        } else {
            logger.debug("不上送蓝牙MAC地址");
        }
        if (temp[2] == '1') {// 版本日期
            if (!hasField(recvbuf, index)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            commandReturn.versionDate = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, commandReturn.versionDate, 0,
                    commandReturn.versionDate.length);
            logger.debug("上送版本日期: " + new String(commandReturn.versionDate));
        } else {
            logger.debug("不上送版本日期");
        }

    }


    /**
     * <p>
     * 获取终端类型
     * </p>
     *
     * @param recvbuf
     * @return 终端类型
     */
    private ReturnData parseTerminalTypeNew(byte[] recvbuf) {
        // Reads the terminal type at 8 and flag bytes at 10 and 11. The bits of the first flag
        // byte, from 0x01 upward, announce terminal number, version, Bluetooth name, Bluetooth
        // version, MAC address, version date, PSAM number and key flags, parsed in that order. The
        // second flag byte is read only for terminal type 10 with version byte 0x80. A failed
        // bounds check sets RESULT_CRCERR and returns what was parsed so far.
        ReturnData rtndata = new ReturnData();
        rtndata.setReceiveData(recvbuf);
        if (!inRange(recvbuf, 0, 12)) {
            rtndata.setAckResult(RESULT_CRCERR);
            return rtndata;
        }
        rtndata.setAckResult(recvbuf[ACK_RESULT_INDEX]);
        rtndata.setTerminalType(recvbuf[8]);

        byte frist = recvbuf[10];
        byte second = recvbuf[11];
        int index = 10;

        // The terminal number is present only when bit 0x01 is set; index then moves to the byte
        // after it.
        if (((frist) & 0x01) == 0x01) {
            if (!hasField(recvbuf, 12)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] terminalnum = new byte[recvbuf[12]];
            System.arraycopy(recvbuf, 12 + 1, terminalnum, 0,
                    terminalnum.length);
            rtndata.setTerminalNum(terminalnum);
            logger.debug("终端号: " + Util.BinToHex(terminalnum, 0, terminalnum.length));
            index = 12 + terminalnum.length + 1;
        }
        if ((((frist) & 0x02) >> 1) == 0x01) {
            if (!hasField(recvbuf, index)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] versionnum = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, versionnum, 0, versionnum.length);
            rtndata.setVersionNum(versionnum);
            index += versionnum.length;
            logger.debug("版本号: " + new String(versionnum, 0, versionnum.length));
        }
        if ((((frist) & 0x04) >> 2) == 0x01) {
            if (!hasField(recvbuf, index)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] btname = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, btname, 0, btname.length);
            index += btname.length;
            rtndata.setBtName(btname);
            logger.debug("蓝牙名称: " + new String(btname, 0, btname.length));
        }
        if ((((frist) & 0x08) >> 3) == 0x01) {
            if (!hasField(recvbuf, index)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] btversion = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, btversion, 0, btversion.length);
            index += btversion.length;
            rtndata.setBtVersion(btversion);
            logger.debug("蓝牙版本: " + new String(btversion, 0, btversion.length));
        }
        if ((((frist) & 0x10) >> 4) == 0x01) {
            if (!hasField(recvbuf, index)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] macaddress = new byte[recvbuf[index]];
            index += 1;

            System.arraycopy(recvbuf, index, macaddress, 0, macaddress.length);
            index += macaddress.length;
            rtndata.setMacAddress(macaddress);
            logger.debug("mac地址: " + new String(macaddress, 0, macaddress.length));

        }
        if ((((frist) & 0x20) >> 5) == 0x01) {
            if (!hasField(recvbuf, index)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] versiondate = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, versiondate, 0, versiondate.length);
            index += versiondate.length;
            rtndata.setVersionDate(versiondate);
            logger.debug("版本日期: " + new String(versiondate, 0, versiondate.length));
        }
        if ((((frist) & 0x40) >> 6) == 0x01) {
            // The PSAM block's length byte counts two status bytes plus the number, so at least
            // three bytes must be present and the length must be 2 or more. A length of 10 means
            // two status bytes and an eight-byte number that starts three bytes after the length
            // byte.
            if (!inRange(recvbuf, index, 3) || recvbuf[index] < 2
                    || !inRange(recvbuf, index + 3, recvbuf[index] - 2)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] psamnum = new byte[recvbuf[index] - 2];
            if (recvbuf[index + 1] == (byte) 0x90 && recvbuf[index + 2] == (byte) 0x90) {
                logger.debug("psam卡卡号:" + "ok");
            }
            index += 3;
            System.arraycopy(recvbuf, index, psamnum, 0, psamnum.length);
            index += psamnum.length;
            rtndata.setPsamNum(psamnum);
            logger.debug("psam卡卡号: " + Util.BinToHex(psamnum, 0, psamnum.length));

        }
        if ((((frist) & 0x80) >> 7) == 0x01) {
            logger.debug("有密钥");
            // The byte at the current index is stepped over and the byte after it carries the key
            // flags: 0x01 TMK, 0x02 PIN key, 0x04 MAC key, 0x08 DES key.
            index += 1;
            if (!inRange(recvbuf, index, 1)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            if ((((recvbuf[index]) & 0x01) == 0x01)) {
                rtndata.setTMK(true);
            }
            if ((((recvbuf[index]) & 0x02) == 0x02)) {
                rtndata.setPINkey(true);
            }
            if ((((recvbuf[index]) & 0x04) == 0x04)) {
                rtndata.setMACkey(true);
            }
            if ((((recvbuf[index]) & 0x08) == 0x08)) {
                rtndata.setDESkey(true);
            }
            index += 1;
        }
        // recvbuf[2] is sign-extended, so comparing it with 0xFFFFFF80 matches a version byte of
        // 0x80.
        if (rtndata.getTerminalType() == 10
                && recvbuf[2] == 0xFFFFFF80) {
            if ((((second) & 0x01) == 0x01)) {
                if (!hasField(recvbuf, index)) {
                    rtndata.setAckResult(RESULT_CRCERR);
                    return rtndata;
                }
                byte[] pkgFormat = new byte[recvbuf[index]];
                index += 1;
                System.arraycopy(recvbuf, index, pkgFormat, 0,
                        pkgFormat.length);
                index += pkgFormat.length;
                logger.debug("磁道打包格式: " + Util.BinToHex(pkgFormat, 0, pkgFormat.length));
            }
            if ((((second) & 0x02) >> 1) == 0x01) {
                if (!hasField(recvbuf, index)) {
                    rtndata.setAckResult(RESULT_CRCERR);
                    return rtndata;
                }
                byte[] hsmSpt = new byte[recvbuf[index]];
                index += 1;
                System.arraycopy(recvbuf, index, hsmSpt, 0,
                        hsmSpt.length);
                index += hsmSpt.length;
                logger.debug("hsm格式: " + Util.BinToHex(hsmSpt));
                // The support flag on rtndata becomes true only when both of the two lowest bits
                // of the first support byte are set.
                if (hsmSpt.length > 0 && (((hsmSpt[0]) & 0x01) == 0x01) && (((hsmSpt[0]) & 0x02) >> 1) == 0x01) {
                    logger.debug("支持上送银联21号文数据1");
                    rtndata.setReturn_UNIONPAY21(true);
                }

            }
            if ((((second) & 0x04) >> 2) == 0x01) {
                // The serial number is accepted only when its length is 6 to 50, it ends before
                // the last byte, every byte is an ASCII letter or digit, and it starts with the
                // six characters checked below. Other content clears the support flag; the other
                // rejections leave the flag as it was.
                if (!inRange(recvbuf, index, 1)) {
                    rtndata.setAckResult(RESULT_CRCERR);
                    return rtndata;
                }
                byte[] unionsn = new byte[Math.max(recvbuf[index], 0)];
                index += 1;
                if (unionsn.length <= 5 || unionsn.length >= 51 || recvbuf.length <= (unionsn.length + index)) {

                } else {
                    System.arraycopy(recvbuf, index, unionsn, 0, unionsn.length);
                    logger.debug("TUSN: " + Util.BinToHex(unionsn));
                    if (!checkASCII(unionsn)) {
                        rtndata.setReturn_UNIONPAY21(false);
                    } else {
                        if (new String(unionsn).substring(0, 6).equals("000030")) {
                            logger.debug("支持上送银联21号文数据");
                            if (rtndata.getReturn_UNIONPAY21()) {
                                rtndata.setReturn_UNIONPAY21(true);
                            }
                            rtndata.setTerminalSerialNo(unionsn);
                            logger.debug("终端硬件序列号: " + new String(unionsn, 0, unionsn.length));
                        }
                    }
                }
            } else {
                // Without the serial-number bit the support flag is cleared.
                rtndata.setReturn_UNIONPAY21(false);
            }

        }
        return rtndata;
    }


    /**
     * 获取传输密钥
     *
     * @param recvbuf
     * @return
     */
    private CommandReturn parseTransPin(byte[] recvbuf) {
        // On success, copies the data field, whose length is at 6 and 7, into transPin; short
        // frames give RESULT_CRCERR.
        CommandReturn commandReturn = new CommandReturn();
        if (!inRange(recvbuf, 5, 1)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.Return_Result = recvbuf[ACK_RESULT_INDEX];
        if (commandReturn.Return_Result == 0) {
            if (!inRange(recvbuf, 6, 2)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return commandReturn;
            }
            int len = (((recvbuf[6]) & 0x00FF) << 8) + ((recvbuf[7]) & 0x00FF);
            if (!inRange(recvbuf, 8, len)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return commandReturn;
            }
            commandReturn.transPin = new byte[len];
            System.arraycopy(recvbuf, 8, commandReturn.transPin, 0, len);
        }
        return commandReturn;
    }


    private CommandReturn parseUploadOfflineTradeRecord(CommandReturn commandReturn, byte[] recvbuf) {
        // On success the reply holds a serial length at 8, the serial, three CVM bytes, a two-byte
        // length and the EMV data. The first check covers the serial plus the five CVM and length
        // bytes; with a two-byte serial, the CVM sits at 11 to 13, the length at 14 and 15 and the
        // data from 16.
        if (!inRange(recvbuf, 5, 1)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.Return_Result = recvbuf[ACK_RESULT_INDEX];
        if (commandReturn.Return_Result == 0) {
            if (!inRange(recvbuf, 8, 1) || !inRange(recvbuf, 9, (recvbuf[8] & 0x00FF) + 5)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return commandReturn;
            }
            commandReturn.CardSerialLen = recvbuf[8] & 0x00FF;
            commandReturn.CardSerial = new byte[commandReturn.CardSerialLen];
            System.arraycopy(recvbuf, 8 + 1, commandReturn.CardSerial, 0,
                    commandReturn.CardSerialLen);

            int index = 9 + commandReturn.CardSerialLen;
            commandReturn.CVM = new byte[3];
            System.arraycopy(recvbuf, index, commandReturn.CVM, 0, 3);
            index = index + 3;
            int DataLen = (((recvbuf[index] & 0x00FF) * 256) + (recvbuf[index + 1] & 0x00FF));
            if (!inRange(recvbuf, index + 2, DataLen)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return commandReturn;
            }
            commandReturn.emvDataInfo = new byte[DataLen];
            System.arraycopy(recvbuf, index + 2, commandReturn.emvDataInfo, 0,
                    DataLen);
        }
        return commandReturn;
    }


    /**
     * 获取密钥加密密钥
     *
     * @param recvbuf
     * @return
     */
    private CommandReturn parsekek(byte[] recvbuf) {
        // Same shape as parseTerminalParameters, with the data field stored in kek.
        CommandReturn commandReturn = new CommandReturn();
        if (!inRange(recvbuf, 0, 8)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.Return_Result = recvbuf[ACK_RESULT_INDEX];
        int len = (((recvbuf[6]) & 0x00FF) << 8) + ((recvbuf[7]) & 0x00FF);
        if (!inRange(recvbuf, 8, len)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.kek = new byte[len];
        System.arraycopy(recvbuf, 8, commandReturn.kek, 0, len);
        return commandReturn;
    }


    private static boolean inRange(byte[] buf, int offset, int len) {
        // An offset beyond the buffer makes buf.length - offset negative, so every len fails; an
        // offset equal to the length with len 0 passes.
        return buf != null && offset >= 0 && len >= 0 && len <= buf.length - offset;
    }


    private static boolean hasField(byte[] buf, int index) {
        // A field is one length byte followed by that many bytes. The length is a signed byte, so
        // 0x80 and above read negative and fail inRange. Example: at index 12 a value of 5 needs
        // indexes 12 to 17.
        return inRange(buf, index, 1) && inRange(buf, index + 1, buf[index]);
    }



    /*****************************
     * 发送指令，并等待回复
     */
    private PendingCommand waitACK(byte[] data) {
        // Sends data and returns the acknowledgement read by isAcceptSuccess. Callers check its
        // state and, on success, read the later result frames themselves.
        new PendingCommand(this);
        comm_sendcmd(data);
        return isAcceptSuccess();
    }


    public void BLEunregisterReceiver() {
        // Passes the call to the transport; the receiver registered in the constructor is removed
        // only by release.
        bluetoothService.unregisterReceiver();
    }


    /**
     * 显示文本
     *
     * @param text   显示文本
     * @param lineid 屏幕显示行
     */
    public CommandReturn Cmd_Display(byte[] text, int lineid) {
        // The acknowledgement is the only reply read. On check_false without data RESULT_CRCERR is
        // reported, and with data the refusal is parsed into commandReturn; on success
        // commandReturn is returned as it was built.
        CommandReturn commandReturn = new CommandReturn();
        PendingCommand recvackdata = waitACK(CMD.RQUEST_DISPLAY(text, lineid));
        if (recvackdata.state == check_timeout) {
            listener.onError(-1, "没有收到应答信息");
            commandReturn.Return_Result = RESULT_TIMEOUT;
            logger.debug("没有收到应答信息");
        } else if (recvackdata.state == check_exit) {
            commandReturn.Return_Result = RESULT_EXIT;
            logger.debug("USER EXIT");
        } else if (recvackdata.state == check_false) {
            if (recvackdata.data == null) {
                commandReturn.Return_Result = RESULT_CRCERR;
                listener.onError(-1, "应答信息校验和错误");
                logger.debug("应答信息校验和错误");
            } else {
                logger.debug("recvackdata.Ack_Recv: " + recvackdata.data);
                Parse_Preliminary(recvackdata.data, commandReturn);
                logger.debug("应答信息错误，应答结果为" + Util.toHex(commandReturn.Return_Result));
            }
        } else {
            logger.debug("收到了应答");
        }
        return commandReturn;
    }


    /**
     * 显示文本
     *
     * @param text     显示文本
     * @param lineid   屏幕显示行
     * @param waitTime 超时时间
     */
    public CommandReturn Cmd_Displayi36(byte[] text, int lineid, int waitTime) {

        // Sets userstop and drains leftover data with comm_reset before sending, then reads one
        // reply within NORMAL_TIMEOUT. With no reply the fresh CommandReturn comes back without
        // Timeout_error being called.
        CommandReturn rtnData = new CommandReturn();
        byte[] temp = CMD.RQUEST_DISPLAYI36(text, lineid, waitTime);
        this.userstop = true;
        comm_reset();// 复位串口，将残余的数据清除
        comm_sendcmd(temp);// 发送命令

        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        if (recvbuf != null) {
            rtnData = commandAnalyze.Parse_Preliminary(recvbuf);
        }
        return rtnData;
    }


    /**
     * 获取磁卡卡号
     */
    public CommandReturn Get_CardNo(int timeout) {
        // Loops until a reply carries data with result 0. A 0x80 progress reply, -128 as a signed
        // byte, repeats onWaitingOper; other nonzero results do not end the loop, only a success
        // or a read that returns null does. Each read waits (timeout + 3) seconds, 33000 ms for
        // 30, and the final reply goes to Parse_Cardno.
        CommandReturn commandReturn = new CommandReturn();
        // 发送命令
        comm_sendcmd(CMD.RQUEST_GETCARDNO(timeout));
        listener.onWaitingOper();//等待操作

        do {
            byte[] recvbuf = comm_read((timeout + 3) * 1000);
            if (recvbuf == null) {
                Timeout_error(commandReturn);
                return commandReturn;
            } else {
                commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
                byte reult = commandAnalyze.Parse_ReturnResult(recvbuf);
                if (reult == -128) {
                    listener.onWaitingOper();//等待操作
                }
            }
            if (commandReturn.Return_RecvData != null && commandReturn.Return_Result == 0) {
                break;
            }
        } while (true);
        commandAnalyze.Parse_Cardno(commandReturn);
        return commandReturn;
    }


    /**
     * 获取磁卡卡号及二磁道信息
     */
    public CommandReturn Get_CardTrack(int timeout) {

        // Single-read swipe: one reply within (timeout + 3) seconds, with track parsing only when
        // the reply has data and result 0.
        comm_sendcmd(CMD.RQUEST_CARD(timeout));
        listener.onWaitingcard();//等待刷卡
        CommandReturn commandReturn = new CommandReturn();
        byte[] recvbuf = comm_read((timeout + 3) * 1000);

        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            if (commandReturn.Return_RecvData != null
                    && commandReturn.Return_Result == 0) {
                commandReturn = commandAnalyze.Parse_Track(
                        commandReturn.Return_RecvData, commandReturn);
            }
        }
        return commandReturn;
    }


    /**
     * 加密数据
     */
    public CommandReturn Get_DataEnc(int enmode, int keysrc, byte[] monkeyno,
                                     byte[] data) {

        // Encrypts data on the terminal; the encrypted result is extracted only for a zero result
        // with a data field.
        comm_sendcmd(CMD.RQUEST_GETDATAENC(enmode, keysrc, monkeyno,
                data));
        CommandReturn commandReturn = new CommandReturn();

        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            logger.debug("返回结果：" + commandReturn.Return_Result);
            if (commandReturn.Return_RecvData != null
                    && commandReturn.Return_Result == 0) {

                commandReturn = commandAnalyze.Parse_GetDataEnc(commandReturn);

            }
        }
        return commandReturn;
    }


    /**
     * 校验MAC
     */
    public CommandReturn Get_CheckMAC(int datalen, int datasrc, byte[] temp, byte[] cardno) {

        // Returns only the outcome of the MAC check; no data field is parsed.
        logger.debug("CheckMAC()");
        comm_sendcmd(CMD.RQUEST_CHECKMAC(datalen, datasrc, temp, cardno));
        CommandReturn commandReturn = new CommandReturn();
        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            logger.debug("返回的结果：" + commandReturn.Return_Result);
        }
        return commandReturn;
    }


    /***************************** 退出通讯 ****************************************/
    public CommandReturn Get_CommExit() {
        // Sets userstop and clears pending data before sending the exit frame, so a swipe loop
        // that next reads nothing ends without a timeout report.
        this.userstop = true;
        comm_reset();
        comm_sendcmd(ICommandConstant.RQUEST_EXIT);
        CommandReturn commandReturn = new CommandReturn();
        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        if (recvbuf != null) {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            logger.debug("get result=" + commandReturn.Return_Result);
        }

        return commandReturn;
    }


    /**
     * 获取伪码
     *
     * @return
     */
    public CommandReturn Get_ExtPsamNo() {
        // Requests the extended PSAM number through exchangeData with a 3000 ms wait. A reply
        // without a data field falls back to getTerminalTypeReI21, whose result is returned
        // instead.
        CommandReturn commandResult = new CommandReturn();
        byte[] temp = ICommandConstant.RQUEST_GEEXTTKSN;
        byte[] recvData = exchangeData(temp, 3000);
        if (recvData != null) {
            logger.debug("recvdata data " + Util.BinToHex(recvData, 0, recvData.length));
            CommandReturn commandReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + commandReturn.Return_Result);
            if (commandReturn.Return_RecvData != null) {
                commandResult = commandAnalyze.Parse_PSAMExtNo(commandReturn);
            } else {
                logger.debug("ksn命令取消后");
                commandResult = getTerminalTypeReI21();
            }
        } else {
            Timeout_error(commandResult);
        }
        return commandResult;
    }


    /**
     * 动态口令
     *
     * @param sequence     伪码序列
     * @param mac          dukpt密钥
     * @param showType     显示样式
     * @param nullspan     输入值与结果值之间的间隔
     * @param para         动态口令加密参数
     * @param movepoint    输入数字移动的位数
     * @param macAlgorithm mac计算参数
     * @param waitTime     显示时间
     * @return CommandReturn
     */
    public CommandReturn Get_ExtCtrlConOperator(int para,
                                                int movepoint, int sequence, int macAlgorithm, byte nullspan,
                                                byte[] mac, byte[] showType, byte[] random, int waitTime) {
        // Two-stage command: first the acknowledgement, then, after onWaitingOper, the result
        // frame within (waitTime + 3) seconds, which parse_ExtCtrlOper reads using para.
        byte[] temp = CMD.RQUEST_ExtCtrlConOper(para, movepoint, sequence,
                macAlgorithm, nullspan, mac, showType, random, waitTime);
        CommandReturn commandReturn = new CommandReturn();
        PendingCommand cmddata = waitACK(temp);
        if (cmddata.state == check_timeout) {
            commandReturn.Return_Result = RESULT_TIMEOUT;
            logger.debug("没有收到应答信息");
        } else if (cmddata.state == check_exit) {
            commandReturn.Return_Result = RESULT_EXIT;
            logger.debug("用户退出");
        } else if (cmddata.state == check_false) {

            if (cmddata.data == null) {
                commandReturn.Return_Result = RESULT_CRCERR;
                listener.onError(-1, "应答信息校验和错误");
                logger.debug("应答信息校验和错误");
            } else {
                commandReturn = commandAnalyze.Parse_Preliminary(cmddata.data);
                logger.debug("应答信息错误，应答结果为" + Util.toHex(commandReturn.Return_Result));
            }
        } else {
            listener.onWaitingOper();
            byte[] recvData = comm_read((waitTime + 3) * 1000);
            if (recvData == null) {
                Timeout_error(commandReturn);
            } else {
                commandReturn = commandAnalyze.Parse_Preliminary(recvData);
                if (commandReturn.Return_RecvData != null
                        && commandReturn.Return_Result == 0) {
                    commandReturn = commandAnalyze.parse_ExtCtrlOper(para,
                            commandReturn.Return_RecvData, commandReturn);
                }
            }
        }
        return commandReturn;
    }



    /**
     * 获取加密磁道信息
     *
     * @param trackline 磁道读选择
     * @param waittime  等待用户刷卡时间
     * @return
     */
    public CommandReturn Get_EncTrack(int trackline, int mode, byte[] psamno,
                                      int waittime) {
        // Encrypted swipe: one reply within (waittime + 3) seconds, parsed with Parse_DES on
        // success.
        comm_sendcmd(CMD.RQUEST_GETDES(trackline, mode, psamno, waittime));
        listener.onWaitingcard();//等待刷卡
        CommandReturn commandReturn = new CommandReturn();
        byte[] recvbuf = comm_read((waittime + 3) * 1000);
        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            if (commandReturn.Return_RecvData != null && commandReturn.Return_Result == 0) {
                commandReturn = commandAnalyze.Parse_DES(commandReturn.Return_RecvData, commandReturn);
            }
        }
        return commandReturn;
    }


    /**
     * 获取mac
     *
     * @param WorkKeyType 工作密钥类型# 0：TPK；1：TDK；2：TAK#
     * @param WorkKeyIdx  工作密钥索引#
     * @param Cmac        #
     * @param Data        #
     * @return
     */
    public CommandReturn Get_MAC(int WorkKeyType, int WorkKeyIdx, byte[] Cmac, byte[] Data) {
        // Both overloads send a MAC request built by ICommandConstant and extract the MAC only for
        // a zero result with data.
        logger.debug("getMAC()");
        comm_sendcmd(ICommandConstant.RQUEST_GETMAC(WorkKeyType, WorkKeyIdx, Cmac, Data));
        CommandReturn commandReturn = new CommandReturn();
        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            logger.debug("返回结果：" + commandReturn.Return_Result);
            if (commandReturn.Return_RecvData != null
                    && commandReturn.Return_Result == 0) {
                commandReturn = commandAnalyze.Parse_GetMAC(commandReturn);
            }
        }
        return commandReturn;
    }


    public CommandReturn Get_MAC(int WorkKeyType, int WorkKeyIdx, byte[] data, byte[] MAC, boolean mask) {
        logger.debug("getMAC()");
        comm_sendcmd(ICommandConstant.RQUEST_GETMAC(WorkKeyType, WorkKeyIdx, data, MAC, mask));
        CommandReturn commandReturn = new CommandReturn();
        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            logger.debug("返回结果：" + commandReturn.Return_Result);
            if (commandReturn.Return_RecvData != null
                    && commandReturn.Return_Result == 0) {
                commandReturn = commandAnalyze.Parse_GetMAC(commandReturn);
            }
        }
        return commandReturn;
    }


    private static byte[] copyFrame(byte[] src, int offset, int len) {
        // Returns null instead of throwing when the range does not fit, which lets getReadICDetail
        // and Get_TMK2 report RESULT_DATALENERR; src itself must not be null.
        if (len < 0 || offset < 0 || offset > src.length || len > src.length - offset) {
            return null;
        }
        byte[] out = new byte[len];
        System.arraycopy(src, offset, out, 0, len);
        return out;
    }


    public void disconnectDevice(String address) {
        // Drops the current connection through bluetoothService.disconnect.
        bluetoothService.disconnect();
    }


    public void closeDevice() {
        logger.debug("Bluetooth CloseDevice");
        bluetoothService.close();
    }


    /**
     * 撤销上次命令
     */
    public void comm_reset() {
        // Calls read with a negative timeout and discards what comes back; any exception is
        // swallowed, so a reset never stops the caller.
        try {
            logger.debug("撤销上次命令");
            bluetoothService.read(-2000L);
        } catch (Exception e) {
        }
    }


    public String getLibVersion() {
        return "Elvotro_Andorid_SDK_5.00_20171115";
    }


    /**
     * 获取电池状态
     *
     * @return
     */
    public CommandReturn getBatteryStatus() {
        // Returns null, not a timeout result, when no reply arrives, so callers must check for
        // null.
        logger.debug("getBatteryStatus");
        comm_sendcmd(ICommandConstant.GET_BATTERY_STATUS);
        CommandReturn cmdReturn = null;

        byte[] receiveData = this.comm_read(NORMAL_TIMEOUT);
        if (null != receiveData) {
            logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));

            cmdReturn = parseBatteryStatus(receiveData);
        } else {
            logger.debug("获取数据异常");
        }

        return cmdReturn;
    }


    /**
     * 获取KSN，先通过终端检测获取，取不到时再单独请求
     */
    public CommandReturn getKsnI21() {
        // Tries the terminal-type request first, since its optional fields can include the KSN.
        // Only when that fails or yields no KSN is the dedicated request sent; cmdReturn is then
        // rebuilt from that reply, and parseKsn fills ksn and Return_TerVersion.
        CommandReturn cmdReturn = new CommandReturn();
        cmdReturn = getTerminalTypeReI21();
        if (cmdReturn.Return_Result != 0 || cmdReturn.ksn == null) {
            byte[] recvData = exchangeData(ICommandConstant.I21_RRQUEST_GETKSN, NORMAL_TIMEOUT);
            if (recvData != null) {
                logger.debug("recvdata data " + Util.BinToHex(recvData, 0, recvData.length));
                cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
                if (cmdReturn.Return_Result == 0) {
                    parseKsn(recvData, cmdReturn);
                }
            } else {
                Timeout_error(cmdReturn);
            }
        }
        return cmdReturn;
    }


    /**
     * 获取KSN，按客户选择解析方式
     */
    public CommandReturn getKsnI21(Customer customer) {
        // Sends the KSN request directly. One Customer value selects the layout with the leading
        // 20-byte csn block; all other values use the plain KSN-plus-version layout.
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = exchangeData(ICommandConstant.I21_RRQUEST_GETKSN, NORMAL_TIMEOUT);
        if (recvData != null) {
            logger.debug("recvdata data " + Util.BinToHex(recvData, 0, recvData.length));
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            if (cmdReturn.Return_Result == 0) {
                if (customer != null && customer == Customer.HAN_YIN) {
                    parseKsnForHanyin(recvData, cmdReturn);
                } else {
                    parseKsn(recvData, cmdReturn);
                }
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }


    /**
     * 获取PSAM卡号
     */
    public CommandReturn getPsamNo() {
        // Same request and fallback as Get_ExtPsamNo, but with NORMAL_TIMEOUT and parsePSAMExtNo.
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = exchangeData(ICommandConstant.RQUEST_GEEXTTKSN, NORMAL_TIMEOUT);
        if (recvData != null) {
            logger.debug("recvdata data " + Util.BinToHex(recvData, 0, recvData.length));
            CommandReturn preliminary = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + preliminary.Return_Result);
            if (preliminary.Return_RecvData != null) {
                cmdReturn = commandAnalyze.parsePSAMExtNo(preliminary);
            } else {
                logger.debug("ksn命令取消后");
                cmdReturn = getTerminalTypeReI21();
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }


    /**
     * Pin 输入
     *
     * @param timeOut 等待时间(秒)
     */
    public CommandReturn Get_PIN(int kytype, int enctype, byte[] showpinstring, byte[] ptrbtm,
                                 byte[] ptrbtmtime, int timeOut) {
        // PIN entry: onWaitingPin fires after sending, the reply wait is (timeOut + 3) seconds,
        // and the PIN block is parsed only for a zero result with data.
        comm_sendcmd(CMD.RQUEST_GETPIN(kytype, enctype, showpinstring, ptrbtm, ptrbtmtime, timeOut));
        listener.onWaitingPin();
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read((timeOut + 3) * 1000);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_RecvData != null && cmdReturn.Return_Result == 0) {
                cmdReturn = commandAnalyze.Parse_PIN(cmdReturn.Return_RecvData, cmdReturn);
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }


    /**
     * 获取PSAM卡随机数
     */
    public CommandReturn Get_PsamRandom(int mode) {
        // Requests a PSAM random; Parse_Random extracts it only for a zero result with data.
        comm_sendcmd(CMD.RQUEST_GETRANDOM(mode));
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_RecvData != null && cmdReturn.Return_Result == 0) {
                cmdReturn = commandAnalyze.Parse_Random(cmdReturn, cmdReturn.Return_RecvData);
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }


    /**
     * 密钥更新
     */
    public CommandReturn Get_RenewKey(int flag, byte[] areacode, byte[] regioncode, byte[] cityCode) {
        // Key renewal returns only the parsed reply status; the overload below sends flag 0.
        comm_sendcmd(ICommandConstant.RQUEST_RENEWKEY(flag, areacode, regioncode, cityCode));
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }


    /**
     * 密钥更新
     *
     * @param areacode   地区代码
     * @param regioncode 地区子代码
     * @param cityCode   城市子代码
     */
    public CommandReturn Get_RenewKey(byte[] areacode, byte[] regioncode, byte[] cityCode) {
        return Get_RenewKey(0, areacode, regioncode, cityCode);
    }


    /**
     * 更新VENDOR_CODE & TERMINAL_ID <br/>
     *
     * @param vendorcode vendor code
     * @param terid      terminal ID
     */
    public CommandReturn Get_RenewVendorTerID(byte[] vendorcode, byte[] terid) {
        // Writes the vendor code and terminal id; only the reply status is parsed.
        comm_sendcmd(CMD.RQUEST_RENEWVT(vendorcode, terid));
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }


    /**
     * 更新单个密钥索引的TMK
     */
    public CommandReturn Get_TMK(int tmkindex, byte[] tmkdata) {
        // Wraps one key in a ResponseHolder whose status carries the key index and whose payload
        // carries the key bytes, then uses the list version.
        ArrayList reskeys = new ArrayList();
        ResponseHolder temp = new ResponseHolder(this);
        temp.setStatus(tmkindex);
        temp.setPayload(tmkdata);
        reskeys.add(temp);
        return Get_TMK(reskeys);
    }


    /**
     * 更新密钥
     *
     * @param reskeys 要更新的密钥列表
     * @return
     */
    public CommandReturn Get_TMK(ArrayList reskeys) {
        // Builds one hex string for all keys: for each key, a literal 0, the index in decimal, the
        // key length from Util.toHexString and the key in hex, so index values 0 to 9 give one
        // byte such as 0x01. The string is converted to bytes and sent together with the key
        // count. An empty or null list sends nothing and returns a fresh CommandReturn.
        CommandReturn cmdReturn = new CommandReturn();
        if (reskeys != null && reskeys.size() > 0) {
            String strTMK = "";
            byte[] keyData = null;
            for (int i = 0; i < reskeys.size(); i++) {
                ResponseHolder temp = (ResponseHolder) reskeys.get(i);
                int len = temp.getPayload().length;
                strTMK += "0" + temp.getStatus() + Util.toHexString(len) + Util.BinToHex(temp.getPayload(), 0, temp.getPayload().length);
            }
            logger.debug("TMKS count :" + reskeys.size());
            keyData = Util.HexToBin(strTMK);
            comm_sendcmd(CMD.RQUEST_UPDATETMK(reskeys.size(), keyData));
            byte[] recvData = comm_read(NORMAL_TIMEOUT);
            if (recvData != null) {
                cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
                logger.debug("返回结果：" + cmdReturn.Return_Result);
            } else {
                Timeout_error(cmdReturn);
            }
            return cmdReturn;
        } else {
            return cmdReturn;
        }

    }


    /**
     * 更新密钥索引0的TMK
     */
    public CommandReturn Get_TMK(byte[] tmkdata) {
        // Same as the single-key overload with index 0.
        ArrayList reskeys = new ArrayList();
        ResponseHolder temp = new ResponseHolder(this);
        temp.setStatus(0);
        temp.setPayload(tmkdata);
        reskeys.add(temp);
        return Get_TMK(reskeys);
    }


    /**
     * 返回字段：<br/>
     * result<br/>
     * Return_PSAMRandom<br/>
     *
     * @param tmkdata
     */
    public CommandReturn Get_TMK2(byte[] tmkdata) {
        // On success the data field, whose length is at 6 and 7, becomes Return_PSAMRandom; a
        // short frame or a length past the end sets RESULT_DATALENERR.
        CommandReturn cmdReturn = new CommandReturn();
        comm_sendcmd(CMD.RQUEST_UPDATETMK2(tmkdata));
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_Result == 0) {
                logger.debug("recvdata:" + Util.BinToHex(recvData, 0, recvData.length));
                byte[] Psamrandomdata = null;
                if (recvData.length >= 8) {
                    int Psamrandomlen = (recvData[7] & 0xFF) + (recvData[6] & 0xFF) * 256;
                    Psamrandomdata = copyFrame(recvData, 8, Psamrandomlen);
                }
                if (Psamrandomdata != null) {
                    cmdReturn.Return_PSAMRandom = Psamrandomdata;
                } else {
                    cmdReturn.Return_Result = RESULT_DATALENERR;
                }
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }


    /**
     * 待机信息更新
     */
    public CommandReturn Get_UpdataStandby(int type, byte[] data, int time) {
        // Standby update; only the reply status is parsed.
        comm_sendcmd(CMD.RQUEST_Standby(type, data, time));
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }


    /**
     * 获取VENDOR_CODE & TERMINAL_ID
     */
    public CommandReturn Get_VendorTerID() {
        // Reads the vendor code and terminal id; Parse_VT fills them in place on a zero result
        // with data.
        comm_sendcmd(ICommandConstant.RQUEST_VT);
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_RecvData != null && cmdReturn.Return_Result == 0) {
                commandAnalyze.Parse_VT(cmdReturn.Return_RecvData, cmdReturn);
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }


    /**
     * 读取磁道数据<br/>
     *
     * @param ticks 超时(秒)
     */
    public CommandReturn getOrignalTrackData(int ticks) {
        // Same request and parsing as Get_CardTrack, with ticks as the wait in seconds.
        comm_sendcmd(CMD.RQUEST_CARD(ticks));
        listener.onWaitingcard();
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read((ticks + 3) * 1000);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            if (cmdReturn.Return_RecvData != null && cmdReturn.Return_Result == 0) {
                cmdReturn = commandAnalyze.Parse_Track(cmdReturn.Return_RecvData, cmdReturn);
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }


    /**
     * 点阵打印<br/>
     *
     * @param ptronum       打印数据行数
     * @param strPtrContent 打印内容
     * @param ptroffset     打印偏移量
     */
    public CommandReturn Set_PtrData(int ptronum, String[] strPtrContent, int ptroffset) {
        // Encodes the rows, then sends one packet as 1 of 1, or two packets as 1 of 2 and 2 of 2.
        // With two packets the first reply is not examined, and the second packet's reply is the
        // one returned. A job that does not fit gives RESULT_DATALENERR and sends nothing.
        CommandReturn cmdReturn = new CommandReturn();
        if (EncodeData(ptronum, strPtrContent)) {
            if (prtdatasum == 0) {
                cmdReturn = Set_PtrData(1, 1, prtamount, printdata1, ptroffset);
            } else {
                if (prtdatasum == 1) {
                    Set_PtrData(1, 2, prtamount, printdata1, ptroffset);
                    cmdReturn = Set_PtrData(2, 2, prtamount, printdata2, ptroffset);
                }
            }
        } else {
            cmdReturn.Return_Result = RESULT_DATALENERR;
        }
        return cmdReturn;
    }


    /**
     * 透传指令
     *
     * @param currentIndex 当前指令的序号
     * @param count        指令序列总数
     * @param orders       指令数据
     * @param waittime     等待时间(秒)
     * @return result<br/>
     * Return_OrderData<br/>
     */
    public CommandReturn Get_ThroughOrders(int currentIndex, int count, byte[] orders, int waittime) {
        // Pass-through command sent through exchangeData, waiting waittime seconds with no extra
        // margin. Results 0 and -2 are parsed as data; with no reply the result is set by
        // CRC_error, not Timeout_error.
        logger.debug("透传指令");
        CommandReturn cmdReturn = new CommandReturn();
        byte[] sendData = CMD.RQUEST_ThroughOrders(currentIndex, count, orders, waittime);
        byte[] recvData = exchangeData(sendData, waittime * 1000);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_Result == 0 || cmdReturn.Return_Result == -2) {
                cmdReturn = commandAnalyze.Parse_ThroughOrders(cmdReturn.Return_RecvData, cmdReturn);
            } else {
                logger.debug("返回错误");
            }
        } else {
            CRC_error(cmdReturn);
        }
        return cmdReturn;
    }


    /**
     * 计算MAC
     */
    public CommandReturn calculateMac(int memflag, int macIndex, int macalr, byte[] ctrnum, byte[] amount, byte[] msgdata) {
        // Requests a MAC over the given amount and message; Parse_GetMAC extracts it only for a
        // zero result with data.
        logger.debug("getMAC()");
        comm_sendcmd(CMD.GET_MAC_ForAndpay(memflag, macIndex, macalr, ctrnum, amount, msgdata));
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_RecvData != null && cmdReturn.Return_Result == 0) {
                cmdReturn = commandAnalyze.Parse_GetMAC(cmdReturn);
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }


    /***
     * 密钥加解密
     */
    public CommandReturn cipherData(byte opertype, byte keyindex, byte[] cryptdata) {
        // Frame layout: DES_ENC, a two-byte length equal to the data length plus five, the
        // operation byte, the key index, one zero byte, then the data. With 16 data bytes the
        // length bytes are 0x00 0x15. Returns null when no reply arrives.
        int i = 0;
        byte[] tembuffer = new byte[ICommandConstant.DES_ENC.length + 2 + 1 + 1 + 1 + cryptdata.length];
        System.arraycopy(ICommandConstant.DES_ENC, 0, tembuffer, 0, ICommandConstant.DES_ENC.length);
        i += ICommandConstant.DES_ENC.length;
        tembuffer[i] = ((byte) ((cryptdata.length + 5) / 256));
        i++;
        tembuffer[i] = ((byte) ((cryptdata.length + 5) % 256));
        i++;
        tembuffer[i] = opertype;
        i++;
        tembuffer[i] = keyindex;
        i++;
        // the byte before the data is left as 0

        System.arraycopy(cryptdata, 0, tembuffer, ++i, cryptdata.length);
        comm_sendcmd(tembuffer);
        CommandReturn data = null;
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            data = parseEncData(recvData);
        } else {
            this.logger.debug("获取数据异常");
        }

        return data;
    }


    /**
     * 下载RSA工作密钥
     */
    public CommandReturn downRsaWk(byte[] rsaWk) {
        // Frame layout: DOWN_RSA_WK, a two-byte big-endian length equal to the key length plus
        // four, a four-byte key length with the low byte first, then the key. For a 300-byte key
        // the outer length is 0x01 0x30 and the inner bytes are 0x2C 0x01 0x00 0x00.
        logger.debug("downRsaWk");
        byte[] tmpData = new byte[ICommandConstant.DOWN_RSA_WK.length + 2 + 4 + rsaWk.length];
        System.arraycopy(ICommandConstant.DOWN_RSA_WK, 0, tmpData, 0, ICommandConstant.DOWN_RSA_WK.length);
        tmpData[ICommandConstant.DOWN_RSA_WK.length] = (byte) ((rsaWk.length + 4) / 256);
        tmpData[ICommandConstant.DOWN_RSA_WK.length + 1] = (byte) ((rsaWk.length + 4) % 256);
        int offset = ICommandConstant.DOWN_RSA_WK.length + 2;
        // 4字节长度，低位在前
        tmpData[offset] = (byte) (rsaWk.length / 256);
        // A byte cast keeps only the lowest eight bits, so this stores the low byte; the next
        // lines fill bytes 3, 2 and 1 by taking away the higher parts step by step.
        tmpData[offset] = (byte) (rsaWk.length % 16777216);
        tmpData[offset + 3] = (byte) (rsaWk.length / 16777216);
        tmpData[offset + 2] = (byte) ((rsaWk.length - tmpData[offset + 3] * 16777216) / 65536);
        tmpData[offset + 1] = (byte) ((rsaWk.length - tmpData[offset + 3] * 16777216 - tmpData[offset + 2] * 65536) / 256);
        System.arraycopy(rsaWk, 0, tmpData, offset + 4, rsaWk.length);
        comm_sendcmd(tmpData);
        CommandReturn data = null;
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            data = parseRsaWk(recvData);
        } else {
            this.logger.debug("获取数据异常");
        }

        return data;
    }


    /**
     * 获取列表数据
     *
     * @param listdata
     */
    public CommandReturn getListData(byte[] listdata) {
        // The caller's bytes follow INIT_STORE unchanged, whereas initStore adds a length and
        // padding itself. Returns null when no reply arrives.
        logger.debug("getListData");
        byte[] tmpContent = new byte[ICommandConstant.INIT_STORE.length + listdata.length];
        CommandReturn data = null;
        System.arraycopy(ICommandConstant.INIT_STORE, 0, tmpContent, 0, ICommandConstant.INIT_STORE.length);
        System.arraycopy(listdata, 0, tmpContent, ICommandConstant.INIT_STORE.length, listdata.length);
        comm_sendcmd(tmpContent);
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            data = parseListData(recvData);
        } else {
            this.logger.debug("获取数据异常");
        }

        return data;
    }


    /**
     * 获取终端校验值
     *
     * @return
     */
    public CommandReturn getTerminalCheckSum() {
        // Uses the local Parse_Preliminary, then on success copies the whole data field into
        // Terminalcheck. A missing reply or a nonzero result is only logged.
        logger.debug("getTerminalCheckSum");
        CommandReturn retData = new CommandReturn();
        comm_sendcmd(ICommandConstant.GET_CHECKSUM);
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            Parse_Preliminary(recvData, retData);
            if (retData.Return_Result == 0) {
                logger.debug("receiveData: " + Util.BinToHex(retData.Return_RecvData, 0, retData.Return_RecvData.length));
                retData.Terminalcheck = new byte[retData.Return_RecvData.length];
                System.arraycopy(retData.Return_RecvData, 0, retData.Terminalcheck, 0, retData.Terminalcheck.length);
            } else {
                logger.debug("获取数据异常");
            }

        } else {
            logger.debug("获取数据异常");
        }

        return retData;
    }



    /**
     * 获取终端时间
     *
     * @return
     */
    public CommandReturn getTerminalTime() {
        // Returns null when no reply arrives; the calling thread's id and name are logged.
        logger.debug("getTerminalTime");
        comm_sendcmd(ICommandConstant.GET_TERMINAL_TIME);
        CommandReturn data = null;
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            data = parseTerminalTime(recvData);
        } else {
            this.logger.debug("获取数据异常");
        }

        Thread thread = Thread.currentThread();
        logger.debug("getTerminalTime thread.getId(): " + thread.getId());
        logger.debug("getTerminalTime thread.getName(): " + thread.getName());

        return data;
    }



    /**
     * 获取IC卡详细信息
     *
     * @return
     */
    public CommandReturn getReadICDetail() {
        // Collects IC details in chunks. Each read waits up to 10 s; result 0x80 (-128) means more
        // frames follow, and result 0 marks the last one. From each frame the data field minus its
        // first two bytes is kept, so a data length of 18 copies 16 bytes starting at index 10.
        // Any other result, or no reply, ends the loop with what has been collected.
        logger.debug("getReadICDetail");
        CommandReturn data = new CommandReturn();
        byte[] recvData;
        data.ICDetail = new ArrayList();
        comm_sendcmd(ICommandConstant.GET_ICDETAIL);
        do {
            recvData = comm_read(10000);
            if (recvData != null) {
                // A frame shorter than the eight-byte header cannot hold a result and a length, so
                // it ends the loop with RESULT_DATALENERR.
                if (recvData.length < 8) {
                    logger.debug("获取数据异常");
                    data.Return_Result = RESULT_DATALENERR;
                    break;
                }
                // 结果码 0x80 表示还有后续数据帧
                if (recvData[5] == -128) {
                    byte[] data1 = copyFrame(recvData, 10, (recvData[6] & 0xFF) * 256 + ((recvData[7] & 0xFF) - 2));
                    if (data1 == null) {
                        data.Return_Result = RESULT_DATALENERR;
                        break;
                    }
                    data.ICDetail.add(data1);
                } else if (recvData[5] == 0) {
                    Parse_Preliminary(recvData, data);
                    byte[] data1 = copyFrame(recvData, 10, (recvData[6] & 0xFF) * 256 + ((recvData[7] & 0xFF) - 2));
                    if (data1 == null) {
                        data.Return_Result = RESULT_DATALENERR;
                        break;
                    }
                    data.ICDetail.add(data1);
                    break;
                } else {
                    break;
                }
            } else {
                logger.debug("获取数据异常");
                break;
            }
        } while (recvData[5] == -128 || recvData[5] == 0);
        return data;
    }


    /**
     * 获取终端参数
     *
     * @return CommandReturn
     */
    public CommandReturn getTerminalParameters(byte[] data) {
        // The caller's bytes follow the GET_TERMINAL_PARAMETERS header unchanged. A reply with
        // command bytes 09 07 is reported as RESULT_EXIT, and null means no reply arrived.
        logger.debug("getTerminalParameters");

        byte[] tempContent = new byte[ICommandConstant.GET_TERMINAL_PARAMETERS.length + data.length];
        System.arraycopy(ICommandConstant.GET_TERMINAL_PARAMETERS, 0, tempContent, 0, ICommandConstant.GET_TERMINAL_PARAMETERS.length);
        System.arraycopy(data, 0, tempContent, ICommandConstant.GET_TERMINAL_PARAMETERS.length, data.length);

        comm_sendcmd(tempContent);
        CommandReturn updata = null;
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            if (recvData[3] == 0x09 && recvData[4] == 0x07) // 应答为 09 07 时结果置为 0x0A
            {
                updata = new CommandReturn();
                updata.Return_Result = RESULT_EXIT;
            } else {
                updata = parseTerminalParameters(recvData);
            }
        } else {
            this.logger.debug("获取数据异常");
        }

        return updata;
    }


    /**
     * 大数据测试
     */
    public CommandReturn bigDataTest(byte[] data) {
        // Sends the caller's frame as it is, apart from the MAC step, after a reset, and parses
        // one reply.
        CommandReturn temResul;
        userstop = true;
        comm_reset();
        comm_sendcmd(data);
        temResul = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            temResul = commandAnalyze.Parse_Preliminary(recvData);
        }
        return temResul;
    }


    /**
     * 显示二维码
     *
     * @param time 显示时间(秒)
     * @return
     */
    public CommandReturn generateQRCode(byte[] data, String macB, int time) {
        // Frame layout: SHOW_QRCODE, the display time in seconds as one byte, a two-byte length
        // equal to macB's byte count plus four, the data, then macB's bytes encoded in the
        // platform default charset. The buffer reserves four bytes for data, so data must be four
        // bytes long to match the length field. A first reply of 0x80 means the code is displayed:
        // the listener gets -124, and the final reply is awaited for NORMAL_TIMEOUT plus the
        // display time, 35000 ms for 30 seconds.
        byte[] mint = macB.getBytes();
        byte[] tmpData = new byte[ICommandConstant.SHOW_QRCODE.length + 1 + 2 + 4 + mint.length];

        System.arraycopy(ICommandConstant.SHOW_QRCODE, 0, tmpData, 0, ICommandConstant.SHOW_QRCODE.length);
        int arraycoyPos = ICommandConstant.SHOW_QRCODE.length;
        tmpData[arraycoyPos] = (byte) time;
        arraycoyPos += 1;
        tmpData[arraycoyPos] = (byte) ((mint.length + 4) / 256);
        arraycoyPos += 1;
        tmpData[arraycoyPos] = (byte) ((mint.length + 4) % 256);
        arraycoyPos += 1;
        System.arraycopy(data, 0, tmpData, arraycoyPos, data.length);
        arraycoyPos += data.length;
        System.arraycopy(mint, 0, tmpData, arraycoyPos, mint.length);
        comm_sendcmd(tmpData);
        byte[] recvData;
        CommandReturn cmdReturn = null;
        recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            cmdReturn = parseSyncTime(recvData);

            if (cmdReturn.Return_Result == -128) {
                this.listener.onError(-124, "显示二维码成功");
                recvData = comm_read(NORMAL_TIMEOUT + time * 1000);
                if (recvData != null) {
                    this.logger.debug("receiveData11: " + Util.BinToHex(recvData, 0, recvData.length));
                    cmdReturn = parseSyncTime(recvData);
                } else {
                    this.logger.debug("获取数据异常");
                }
            }
        } else {
            this.logger.debug("获取数据异常");
        }
        return cmdReturn;
    }


	/**
	 * 设置MAC秘钥
	 */
	public void setCheckKey(int type) {
		// A type without a key sets check_key to null; from then on frames go out without MAC
		// processing and replies are read without a check value.
		if (ConstantMacKey.getMacKey(type) != null)
			check_key = Util.hexStringToByteArray(ConstantMacKey.getMacKey(type));
		else
			check_key = null;
		logger.debug("check_key set: " + (check_key != null));
	}


	public void setConectStyle(boolean conectStyle) {
		// Only stores the value; openDevice hands it to the transport on the next connection.
		this.conectStyle = conectStyle;
	}


	public boolean isConectStyle() {
		return conectStyle;
	}


	public boolean isConnected() {
		return bluetoothService.isConnected();
	}


	public int getTerminalType() {
		// Returns the first terminal-type byte on success, so a type of 0x0A gives 10, or -1 when
		// the ack result is not 0.
		int return_Result = -1;
		logger.debug("获取终端类型");
		ReturnData ret = getTerminalTypeRe();
		byte ackResult = ret.getAckResult();
		logger.debug("ackResult: " + ackResult);
		// 判断获取数据的返回值
		if (ackResult == 0) {
			byte terminalType[] = ret.getData();
			logger.debug("成功：" + ackResult);
			return_Result = terminalType[0];
		} else {
			logger.debug("应答结果:" + ackResult);
		}

		return return_Result;
	}


	public int getTerminalTypeI21() {
		// Returns 0 when getTerminalTypeReI21 reports success and -1 otherwise; the parsed details
		// are discarded.
		int return_Result = -1;
		logger.debug("获取终端类型");
		CommandReturn cr = getTerminalTypeReI21();
		byte ackResult = cr.Return_Result;
		logger.debug("ackResult: " + ackResult);
		// 判断获取数据的返回值
		if (ackResult == 0) {
			logger.debug("成功：" + ackResult);
			return_Result = 0;
		} else {
			logger.debug("应答结果:" + ackResult);
		}
		return return_Result;
	}


	public CommandReturn getTerminalTypeReI21() {
		// Sends the terminal-type request built by the CMD instance and returns a fresh
		// CommandReturn when no reply arrives; parseTerminalTypeI21 fills it only on a zero
		// result.
		logger.debug("getTerminalTypeRe");
		CommandReturn cr = new CommandReturn();
		comm_sendcmd(CMD.GET_TERMINAL_TYPE);
		byte[] receiveData;
		receiveData = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("res[5] = " + receiveData[5]);
			logger.debug("res[3] = " + receiveData[3]);
			// The checks run in this order. Status -103 at byte 5 wins first, then the 9/7 pair at
			// bytes 3 and 4 maps to RESULT_EXIT. Only status 0 is parsed. Any other reply leaves
			// Return_Result at its default. Replies must hold at least six bytes.
			if (receiveData[5] == -103) {
				cr.Return_Result = -103;
			} else if ((receiveData[3] == 9)
					&& (receiveData[4] == 7)) {
				cr.Return_Result = RESULT_EXIT;
			} else if (receiveData[5] == 0x00) {
				logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
				parseTerminalTypeI21(cr, receiveData);
			} else {
				logger.debug("获取数据异常");
			}

		}
		return cr;
	}


	public CommandReturn getTerminalTypeReI21(String adddress) {
		// Same handling as the overload above, but the request goes to the device at the given
		// address.
		logger.debug("getTerminalTypeRe");
		CommandReturn cr = new CommandReturn();
		byte[] receiveData;
		comm_sendcmd(CMD.GET_TERMINAL_TYPE, adddress);
		receiveData = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("res[5] = " + receiveData[5]);
			logger.debug("res[3] = " + receiveData[3]);
			if (receiveData[5] == -103) {
				cr.Return_Result = -103;
			} else if ((receiveData[3] == 9)
					&& (receiveData[4] == 7)) {
				cr.Return_Result = RESULT_EXIT;
			} else if (receiveData[5] == 0x00) {
				logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
				parseTerminalTypeI21(cr, receiveData);
			} else {
				logger.debug("获取数据异常");
			}

		}
		return cr;
	}


	public CommandReturn getTerminalTypeReNew() {
		// Falls back to Get_ExtPsamNo when the reply carries no terminal number; otherwise copies
		// every parsed field into a new CommandReturn. Returns null when no reply arrives.
		logger.debug("getTerminalTypeRe");
		CommandReturn cr = null;
		ReturnData ret = null;
		byte receiveData[];
		comm_sendcmd(ICommandConstant.GET_TERMINAL_TYPE);
		receiveData = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parseTerminalTypeNew(receiveData);
			if (ret.getTerminalNum() == null) {
				logger.debug("设备类型命令获取数据信息太少，改用ksn命令");
				cr = Get_ExtPsamNo();
			} else {
				cr = new CommandReturn();
				cr.Return_UNIONPAY21 = ret.getReturn_UNIONPAY21();
				cr.Return_Result = ret.getAckResult();
				cr.deviceType = ret.getTerminalType();
				cr.btMac = ret.getMacAddress();
				cr.versionDate = ret.getVersionDate();
				cr.btVersion = ret.getBtVersion();
				cr.btName = ret.getBtName();
				cr.terminalNum = ret.getTerminalNum();
				cr.versionNum = ret.getVersionNum();
				cr.Return_PSAMNo = ret.getPsamNum();
				cr.TMK = ret.isTMK();
				cr.PINkey = ret.isPINkey();
				cr.MACkey = ret.isMACkey();
				cr.DESkey = ret.isDESkey();
				// Without a PSAM number, the terminal number is used as both the PSAM number and
				// the KSN.
				if (cr.Return_PSAMNo == null) {
					cr.Return_PSAMNo = ret.getTerminalNum();
					cr.ksn = ret.getTerminalNum();
				}
				// cr is new, so Return_TerSerialNo is always null here and receives a copy of the
				// terminal number whenever one exists.
				if ((cr.Return_TerSerialNo == null) && (ret.getTerminalNum() != null)) {
					cr.Return_TerSerialNo = new byte[ret.getTerminalNum().length];
					System.arraycopy(ret.getTerminalNum(), 0, cr.Return_TerSerialNo, 0,
							ret.getTerminalNum().length);
				}
			}
		}
		return cr;
	}


	/**
	 * 获取金额键值对
	 *
	 * @param moneysnum
	 * @return
	 */
	public CommandReturn get_money(int moneysnum) {
		// b is the shared ICommandConstant.RQUEST_MONEY array itself, not a copy, so the count
		// written at index 3 stays in that array for later calls. The count also sets the result
		// wait after the acknowledgement: (moneysnum + 3) seconds.
		CommandReturn cr = new CommandReturn();
		byte[] b = ICommandConstant.RQUEST_MONEY;
		b[3] = (byte) moneysnum;
		PendingCommand RecvData = waitACK(b);
		if (RecvData.state == check_timeout) {
			cr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (RecvData.state == check_exit) {
			cr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (RecvData.state == check_false) {
			if (RecvData.data == null) {
				cr.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				cr = commandAnalyze.Parse_Preliminary(RecvData.data);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(cr.Return_Result));
			}
		} else {
			byte[] receiveData;
			receiveData = comm_read((moneysnum + 3) * 1000);
			if (receiveData != null) {
				cr = commandAnalyze.Parse_Preliminary(receiveData);
				logger.debug("返回结果：" + cr.Return_Result);
				if ((cr.Return_RecvData != null) && (cr.Return_Result == 0)) {
					logger.debug("Return_RecvData:" + Util.BinToHex(cr.Return_RecvData));
				}
			} else {
				Timeout_error(cr);
			}
		}
		return cr;
	}


	public CommandReturn getkek(byte[] result) {
		// Frame layout: GET_KEK, a two-byte length equal to the result length plus 14, a zero
		// byte, a fixed eight-byte prefix, the caller's bytes and a fixed five-byte suffix; 1 + 8
		// + 5 makes up the 14. The buffer size matches this layout exactly.
		logger.debug("getkek");
		byte[] comdata = new byte[ICommandConstant.GET_KEK.length + 2 + 1 + 8 + result.length + 5];
		System.arraycopy(ICommandConstant.GET_KEK, 0, comdata, 0, ICommandConstant.GET_KEK.length);
		comdata[ICommandConstant.GET_KEK.length] = (byte) ((result.length + 14) / 256);
		comdata[ICommandConstant.GET_KEK.length + 1] = (byte) ((result.length + 14) % 256);
		int startPos = ICommandConstant.GET_KEK.length + 2;
		comdata[startPos] = 0x00;
		startPos += 1;
		byte[] modhead = Util.hexStringToByteArray("3082008902820080");
		System.arraycopy(modhead, 0, comdata, startPos, modhead.length);
		startPos += modhead.length;
		System.arraycopy(result, 0, comdata, startPos, result.length);
		startPos += result.length;
		byte[] exp = Util.hexStringToByteArray("0203010001");
		System.arraycopy(exp, 0, comdata, startPos, exp.length);
		comm_sendcmd(comdata);
		CommandReturn ret = null;
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parsekek(receiveData);
		}
		return ret;
	}


	public CommunicationListener getlistener() {
		return listener;
	}


	public CommandReturn initStore() {

		logger.debug("initStore");
		byte[] comdata = new byte[ICommandConstant.INIT_STORE.length + 2 + 1 + 2];

		System.arraycopy(ICommandConstant.INIT_STORE, 0, comdata, 0, ICommandConstant.INIT_STORE.length);

		int startPos = ICommandConstant.INIT_STORE.length;

		// 数据长度
		comdata[startPos] = 0x00;
		startPos += 1;
		comdata[startPos] = 0x03;
		startPos += 1;

		// 填充
		comdata[startPos] = 0x00;
		startPos += 1;
		comdata[startPos] = 0x00;
		startPos += 1;
		comdata[startPos] = 0x00;

		comm_sendcmd(comdata);
		CommandReturn ret = null;
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parseSyncTime(receiveData);
		}
		return ret;
	}


	/**
	 * 打开设备连接
	 *
	 * @param adress
	 *           String
	 * @return 0 成功，-1 失败
	 */
	public int openDevice(String adress) {
		// Switches Bluetooth on when needed, with a 200 ms pause, and hands over the stored
		// connection style before connecting. Returns IT_SUCCESS (0) and records the address, or
		// IT_FAIL (-1).
		logger.debug("Bluetooth openDevice: " + adress);
		int ret = 0;
		if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
			mBtAdapter.enable();
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		if (mBtAdapter != null) {
			// A running discovery competes with the connection attempt, so it is cancelled first.
			if (mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}
		}
		bluetoothService.setConectStyle(conectStyle);
		boolean flag = bluetoothService.connect(adress);
		if (flag) {
			ret = IT_SUCCESS;
			currentMac = adress;
		} else {
			ret = IT_FAIL;
		}
		return ret;
	}


	public CommandReturn longdataTest() {
		// Sends a fixed long frame after a reset and parses one reply.
		userstop = true;
		comm_reset();
		comm_sendcmd(ICommandConstant.LONGDATA);
		CommandReturn ret = new CommandReturn();
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData != null) {
			ret = commandAnalyze.Parse_Preliminary(receiveData);
		}
		return ret;
	}


	/**
	 * PSAM加密
	 *
	 * @param mKey
	 * @param alorithm
	 * @param randData
	 * @return
	 */
	public byte[] psamEnc(int mKey, byte[] alorithm, byte[] randData) {
		// Accepts only a reply whose command bytes are 02 04, with result 0 and a data length that
		// fits, and returns that data; anything else, including no reply, returns null.
		logger.debug("psamEnc()");
		comm_sendcmd(CommandConstant.RRQUEST_PSAMENC(mKey, alorithm, randData));
		byte[] receiveData = comm_read(NORMAL_TIMEOUT);
		byte[] ret = null;
		if (receiveData != null) {
			if ((receiveData.length >= 8) && (receiveData[3] == 2)
					&& (receiveData[4] == 4)) {
				if (receiveData[5] == 0) {
					int dataLen = (((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF));
					if (dataLen <= receiveData.length - 8) {
						ret = new byte[dataLen];
						System.arraycopy(receiveData, 8, ret, 0, ret.length);
					}
				}
			}
		}
		return ret;
	}


	/**
	 * PSAM解密
	 *
	 * @param mKey
	 * @param alorithm
	 * @param randData
	 * @return
	 */
	public byte[] psamDec(int mKey, byte[] alorithm, byte[] randData) {
		// Same checks as psamEnc, except that the expected command bytes are 02 22 (34 decimal).
		logger.debug("psamDec()");
		comm_sendcmd(CommandConstant.RRQUEST_PSAMDEC(mKey, alorithm, randData));
		byte[] receiveData = comm_read(NORMAL_TIMEOUT);
		byte[] ret = null;
		if (receiveData != null) {
			if ((receiveData.length >= 8) && (receiveData[3] == 2)
					&& (receiveData[4] == 34)) {
				if (receiveData[5] == 0) {
					int dataLen = (((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF));
					if (dataLen <= receiveData.length - 8) {
						ret = new byte[dataLen];
						System.arraycopy(receiveData, 8, ret, 0, ret.length);
					}
				}
			}
		}
		return ret;
	}


	/**
	 * 公钥修复，多个结果只要有一个修复成功则返回成功
	 *
	 * @return 0 修复成功，1 无需修复，-1 失败
	 */
	public int publickeyRepair() {
		// Reads the version text through Get_ExtPsamNo and takes the four characters after the
		// first 'v': "v5.06" yields 5.06, which is below 5.07, so both key records are sent as
		// update indexes 0 and 1. A success for either record makes the result 0, and a version of
		// 5.07 or more returns 1 without sending. A missing version or unparsable text throws, the
		// exception is caught and -1 is returned; with no 'v', the first four characters are
		// parsed.
		logger.debug("公钥修复");
		int ret = IT_FAIL;
		boolean rwuuslt = false;
		CommandReturn cr = Get_ExtPsamNo();
		try {
			if (cr != null) {
				String versionNum = new String();
				String verstr = Util.BytesToString(cr.Return_TerVersion, 0, cr.Return_TerVersion.length);
				logger.debug("verstr" + verstr);
				versionNum = verstr.substring(verstr.indexOf("v") + 1, verstr.indexOf("v") + 5);
				logger.debug("verstr" + versionNum);
				double ver = Double.valueOf(versionNum);
				logger.debug("ver:" + ver);
				if (ver < 5.07) {

					for (int i = 0; i < 2; i++) {
						byte[] key = publicKey;
						switch (i) {
						case 1:
							key = publicKey3;
							break;
						}
						cr = updateTerminalParameters(0x00, i, key);
						if (cr.Return_Result == 0) {
							rwuuslt = true;// 只要有一个成功
						}
					}
				} else {
					// 版本不低于5.07不用修复
					ret = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = IT_FAIL;
		}
		if (rwuuslt) {
			ret = IT_SUCCESS;
		}
		return ret;
	}


	/**
	 * 查询IC卡记录
	 *
	 * @param firstByte
	 * @param secondByte
	 * @param commandFlag
	 * @return
	 */
	public CommandReturn queryIcRecord(byte firstByte, byte secondByte, byte commandFlag) {
		// Frame layout: QUERY_IC_RECORD, the command flag, a two-byte length of 2 and the two
		// caller bytes. Replies are then read in a loop, each within NORMAL_TIMEOUT. 0x84, 0x86
		// and 0x8A are progress, reported as codes 1, 2 and 3, and unknown results as code 4; all
		// of them keep the loop waiting. Result 0 is parsed and returned, result 1 calls onTimeout
		// and returns, and no reply returns RESULT_TIMEOUT with code 5.
		logger.debug("queryIcRecord");
		CommandReturn cr = new CommandReturn();
		byte[] comdata = new byte[ICommandConstant.QUERY_IC_RECORD.length + 5];
		System.arraycopy(ICommandConstant.QUERY_IC_RECORD, 0, comdata, 0, ICommandConstant.QUERY_IC_RECORD.length);
		int startPos = ICommandConstant.QUERY_IC_RECORD.length;
		comdata[startPos] = commandFlag;
		startPos += 1;
		// 数据长度
		comdata[startPos] = 0x00;
		comdata[startPos + 1] = 0x02;
		startPos += 2;
		comdata[startPos] = firstByte;
		comdata[startPos + 1] = secondByte;
		comm_sendcmd(comdata);
		listener.onQueryIcRecord(0, "请挥卡或者插入IC卡");
		// 循环读取，直到收到最终应答
		while (true) {
			byte receiveData[] = comm_read(NORMAL_TIMEOUT);
			if (receiveData == null) {
				logger.debug("获取数据异常");
				listener.onQueryIcRecord(5, "未收到数据");
				cr.Return_Result = RESULT_TIMEOUT;
				return cr;
			}
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			if (receiveData[5] == 0x00) {
				parseIcRecord(cr, receiveData);
			} else if (receiveData[5] == -124) {
				listener.onQueryIcRecord(1, "已插入IC卡，请勿拔出");
				continue;
			} else if (receiveData[5] == -122) {
				listener.onQueryIcRecord(2, "IC卡操作失败，请重新挥卡或者刷卡");
				continue;
			} else if (receiveData[5] == -118) {
				listener.onQueryIcRecord(3, "NFC通道读取数据中，请勿拿走卡片");
				continue;
			} else if (receiveData[5] != 1) {
				logger.debug("获取数据异常");
				listener.onQueryIcRecord(4, "应答未知");
				continue;
			} else {
				listener.onTimeout();
			}
			return cr;
		}
	}


	/**
	 * IC卡回写
	 *
	 * @param trade_params
	 * @return
	 */
	public CommandReturn secondIssuanceRe(String fromICerror, byte[] trade_params) {
		// The reply wait is NORMAL_TIMEOUT plus 10000 ms, 15 s in all. Command bytes 09 07 give
		// result 1; otherwise the parsed reply is returned and, on result 0, Parse_resuiltScriptIC
		// adds the script result.
		logger.debug("IC卡回写命令");
		CommandReturn cr = new CommandReturn();
		byte[] sendData = CMD.getSecondIssuanceCommand(fromICerror, trade_params);
		comm_sendcmd(sendData);
		byte receiveData[] = comm_read(NORMAL_TIMEOUT + 10000);
		if (receiveData != null) {
			if ((receiveData[3] == 9)
					&& (receiveData[4] == 7)) {
				cr.Return_Result = 1;
			} else {
				byte[] rubishdata = receiveData;
				logger.debug("recvdata 解析返回数据: " + Util.BinToHex(rubishdata, 0, rubishdata.length));
				cr = commandAnalyze.Parse_Preliminary(receiveData);
				if (cr.Return_Result == 0) {
					logger.debug("解析返回数据");
					cr = commandAnalyze.Parse_resuiltScriptIC(receiveData, cr);
				}
			}
		} else {
			Timeout_error(cr);
		}
		return cr;
	}


	/**
	 * 设置显示信息
	 *
	 * @param TerminalKey
	 * @return
	 */
	public CommandReturn setShowMsg(byte[] TerminalKey) {
		// Sends SET_SHOW_MSG followed by the caller's bytes; the reply goes through
		// parseTerminalParameters, and null comes back when nothing arrives.
		logger.debug("setShowMsg");
		byte[] buf = new byte[ICommandConstant.SET_SHOW_MSG.length + TerminalKey.length];
		System.arraycopy(ICommandConstant.SET_SHOW_MSG, 0, buf, 0,
				ICommandConstant.SET_SHOW_MSG.length);
		System.arraycopy(TerminalKey, 0, buf, ICommandConstant.SET_SHOW_MSG.length,
				TerminalKey.length);
		comm_sendcmd(buf);
		CommandReturn ret = null;
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parseTerminalParameters(receiveData);
		}
		return ret;
	}


	/**
	 * 搜索设备
	 */
	public void searchDevices(DeviceSearchListener deviceSearchListener) {
		// Stores the listener and empties bltDevicesList, creating it on first use, before
		// discovery starts; without an adapter nothing is started.
		logger.debug("searchDevices");
		this.dsl = deviceSearchListener;
		if (null == bltDevicesList) {
			bltDevicesList = new ArrayList();
		} else {
			bltDevicesList.clear();
		}
		if (mBtAdapter != null) {
			logger.debug("startDiscovery");
			mBtAdapter.startDiscovery();
		}
	}


	/**
	 * 释放资源
	 *
	 */
	public void release() {
		// Unregisters the receiver at most once, since mReceiver becomes null after success, then
		// closes the transport and clears the singleton. Later calls on this object still go to
		// the closed transport, while GetInstance builds a new controller.
		logger.debug("Bluetooth closeResource");
		if (mReceiver != null) {
			try {
				context.unregisterReceiver(mReceiver);
				logger.debug("unregisterReceiver");
				mReceiver = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		bluetoothService.close();
		m_Instance = null;
	}


	/**
	 * Save list data
	 *
	 * @param save_data
	 * @return
	 */
	public CommandReturn saveListData(byte[] save_data) {
		// Sends INIT_STORE followed by the caller's bytes and parses only the status; null means
		// no reply arrived.
		logger.debug("saveListData");
		byte[] buf = new byte[ICommandConstant.INIT_STORE.length + save_data.length];
		System.arraycopy(ICommandConstant.INIT_STORE, 0, buf, 0, ICommandConstant.INIT_STORE.length);
		System.arraycopy(save_data, 0, buf, ICommandConstant.INIT_STORE.length, save_data.length);
		comm_sendcmd(buf);
		CommandReturn ret = null;
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parseSyncTime(receiveData);
		}
		return ret;
	}


	/**
	 * 终端参数更新
	 *
	 * @param save_data
	 * @return
	 */
	public CommandReturn saveParameters(byte[] save_data) {
		// Sends SAVE_PARAMETER followed by the caller's bytes and parses only the status; null
		// means no reply arrived.
		logger.debug("saveParameters");
		byte[] buf = new byte[ICommandConstant.SAVE_PARAMETER.length + save_data.length];
		System.arraycopy(ICommandConstant.SAVE_PARAMETER, 0, buf, 0, ICommandConstant.SAVE_PARAMETER.length);
		System.arraycopy(save_data, 0, buf, ICommandConstant.SAVE_PARAMETER.length, save_data.length);
		comm_sendcmd(buf);
		CommandReturn ret = null;
		byte receiveData[] = comm_read(NORMAL_TIMEOUT);
		if (receiveData == null) {
			logger.debug("获取数据异常");
		} else {
			logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));
			ret = parseSyncTime(receiveData);
		}
		return ret;
	}


	public void setlistener(CommunicationListener listener) {
		// The old listener is simply replaced; callbacks from commands already running go to
		// whichever listener the field holds when they fire.
		this.listener = null;
		this.listener = listener;
	}


	public void startScanDevice(DeviceListener mBtDeviceSearchListener) {
		// Stores the listener and empties bluetoothDeviceList, creating it on first use, before
		// discovery starts.
		logger.debug("startScanDevice");
		this.mBtDeviceSearchListener = mBtDeviceSearchListener;
		if (bluetoothDeviceList == null) {
			bluetoothDeviceList = new ArrayList<>();
		} else {
			bluetoothDeviceList.clear();
		}
		if (mBtAdapter != null) {
			logger.debug("startDiscovery");
			mBtAdapter.startDiscovery();
		}
	}


	// IC卡交易
	public CommandReturn statEmvSwiper(int cmdType, int mdm_index, int datetime_index, int arrTitle_length, byte[] FstTrack_formatcontrl,
			byte[] arrTitle, String oper_code, byte[] MobileNo, int Timeout_value, TransactionInfo trans) {
		// Chip-card transaction in three stages: build the command, send it and wait for its
		// acknowledgement through waitACK, then read progress frames, each within (Timeout_value +
		// 3) seconds, until a final one. Bit 7 of FstTrack_formatcontrl[2] selects the builder
		// that also carries read-card and PIN prompt texts taken from the context. Progress codes
		// keep the loop going and update SWAP_CARD_STATUS; a zero result is parsed by
		// parse_EmvSwiper and returned.
		logger.debug("IC卡交易命令");
		CommandReturn pr = new CommandReturn();

		String readCardMsg = YeepayUtil.getReadCardMsg(context);
		String inputCardMsg = YeepayUtil.getInputPinMsg(context);
		logger.debug("readCardMsg: " + readCardMsg);
		logger.debug("inputCardMsg: " + inputCardMsg);
		logger.debug("flag[2]: " + (FstTrack_formatcontrl[2] & 0xFF));

		byte[] tempp = null;
		// Shifting the unsigned value right by 7 leaves only its top bit, so status is 1 for 0x80
		// to 0xFF and 0 otherwise.
		byte status = (byte) ((FstTrack_formatcontrl[2] & 0xFF) >> 7);

		if (status == 1) {
			logger.debug("易宝IC卡交易");
			tempp = CMD.getStatEmvSwiperCommandForYeepay((byte) cmdType, mdm_index, datetime_index, arrTitle_length, FstTrack_formatcontrl,
					arrTitle, oper_code, MobileNo, trans, Timeout_value, readCardMsg, inputCardMsg);
		} else {
			tempp = CMD.getStatEmvSwiperCommand((byte) cmdType, mdm_index, datetime_index, arrTitle_length, FstTrack_formatcontrl, arrTitle,
					oper_code, MobileNo, trans, Timeout_value);
		}
		// 发送读卡命令
		PendingCommand ret = waitACK(tempp);

		if (ret.state == BLECommandController.check_timeout) // 超时检测
		{
			pr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (ret.state == BLECommandController.check_exit) {
			pr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (ret.state == BLECommandController.check_false) {
			if (ret.data == null) {
				pr.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				pr = commandAnalyze.Parse_Preliminary(ret.data);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(pr.Return_Result));
			}
		} else {
			CommandReturn prl;
			listener.onWaitingOper();
			// Reset before the first frame, so a PIN prompt from an earlier transaction does not
			// carry over.
			SWAP_CARD_STATUS = 0;
			byte[] Responsecmd = comm_read((Timeout_value + 3) * 1000);
			// Results 0x84, 0x86, 0x88 and 0x8A, and 88 to 92 decimal, are progress: the callbacks
			// fire and the next frame is read. 0x8B, 0x87, RESULT_TIMEOUT, 0x91 and any other
			// nonzero value end the call with that reply, and a read that returns null ends it
			// through Timeout_error.
			while (Responsecmd != null) {
				// 对应答命令进行分析
				pr = commandAnalyze.Parse_Preliminary(Responsecmd);
				if (pr.Return_Result == (byte) 0x84) {
					listener.onICWaitingOper();
					SWAP_CARD_STATUS = 0;
				} else if (pr.Return_Result == (byte) 0x86) {
					logger.debug("IC卡操作失败, 继续插卡");
					SWAP_CARD_STATUS = 0;
				} else if (pr.Return_Result == (byte) 0x88) { // 提示需要用户输入 PIN
					logger.debug("提示用户输入密码");
					SWAP_CARD_STATUS = 1;
					listener.onWaitingPin();
				} else if (pr.Return_Result == (byte) 0x8A) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					listener.onICWaitingOper();
				} else if (pr.Return_Result == 88) {
					logger.debug("密码为空");
					listener.onError(88, "密码为空");
				} else if (pr.Return_Result == 89) {
					logger.debug("正常输入密码");
					listener.onError(89, "正常输入密码");
				} else if (pr.Return_Result == 90) {
					logger.debug("密码加密失败");
					listener.onError(90, "密码加密失败");
				} else if (pr.Return_Result == 91) {
					logger.debug("取消");
					listener.onError(91, "取消");
				} else if (pr.Return_Result == 92) {
					logger.debug("输入超时");
					listener.onError(92, "输入超时");
				} else if (pr.Return_Result == (byte) 0x8B) {
					logger.debug("读非接卡失败");
					return pr;
				} else if (pr.Return_Result == (byte) 0x87) {
					logger.debug("IC卡操作失败");
					return pr;
				} else if (pr.Return_Result == RESULT_TIMEOUT) {
					logger.debug("用户刷卡超时");
					return pr;
				} else if (pr.Return_Result == (byte) 0x91) { // 交易终止
					listener.onError(-1, "交易终止");
					logger.debug("交易终止");
					return pr;
				} else if (pr.Return_Result != 0x00) {
					logger.debug("未知应答： " + pr.Return_Result);
					return pr;
				} else {
					prl = commandAnalyze.parse_EmvSwiper(cmdType, pr.Return_RecvData, pr, null);
					// Contactless results are classified by tag 9F10 in the IC data unless bit
					// 0x40 of the first control byte is set. Hex characters 18 to 21 of its value,
					// bytes 9 and 10, are compared with two codes that set nfcQuickType to 1 and
					// nfcPayType to 1 or 0; any other code sets nfcQuickType to 0, and a value
					// shorter than 22 characters leaves both unchanged.
					if ((FstTrack_formatcontrl[0] & 0x40) != 0x40 && prl != null && prl.CardType == (byte) 0x03) {
						List<TlvData> tlvDataList = Field55Test.parseFiled55Data(Util.BinToHex(prl.emvDataInfo, 0, prl.emvDataInfo.length));
						boolean isFlag = false;
						for (TlvData td : tlvDataList) {
							if ("9F10".equalsIgnoreCase(td.getTag())) {
								isFlag = true;
								logger.debug("Dreamer 9F10: " + td.getValue());
								if (td.getValue().length() >= 22) {
									String temp9F10 = td.getValue().substring(18, 22);
									logger.debug("temp9F10: " + temp9F10);
									if ("0701".equalsIgnoreCase(temp9F10)) {
										logger.debug("apple pay");
										prl.nfcQuickType = 1;
										prl.nfcPayType = 1;
									} else if ("0702".equalsIgnoreCase(temp9F10)) {
										logger.debug("android pay");
										prl.nfcQuickType = 1;
										prl.nfcPayType = 0;
									} else {
										logger.debug("实体 pay");
										prl.nfcQuickType = 0;
									}
								}
								break;
							}
						}

						logger.debug("是否存在Tag9F10: " + isFlag);
					}
					// Track trimming works as in parseStatEmvSwiperSecondEx, but on
					// Return_PSAMTrack, with the lengths taken from trackLengths and
					// orignalTrackLenghts; when track 3 is present the joined data is returned at
					// once.
					if (huifu) {
						int t2mw = prl.trackLengths[1];
						int t2md = prl.orignalTrackLenghts[1];

						String orignalData = Util.BinToHex(prl.Return_PSAMTrack, 0, prl.Return_PSAMTrack.length);

						String track2cipher = orignalData.substring(0, t2mw << 1);

						logger.debug("2磁道密文长度:" + t2mw + "2磁道明文长度:" + t2md);
						logger.debug("2磁道密文" + track2cipher);
						logger.debug("2磁道明文" + track2cipher.substring(0, t2md));

						int t3mw = prl.trackLengths[2];
						int t3md = prl.orignalTrackLenghts[2];
						if (t3mw > 0) {

							String track3cipher = orignalData.substring(t2mw << 1);
							logger.debug("3磁道密文长度:" + t3mw + "3磁道明文长度:" + t3md);
							logger.debug("3磁道密文" + track3cipher);
							logger.debug("3磁道明文" + track3cipher.substring(0, t3md));

							prl.Return_PSAMTrack = Util.HexToBin(track2cipher.substring(0, t2md) + track3cipher.substring(0, t3md));

							return prl;
						} else if (t2md % 2 == 1) {
							logger.debug("2磁道为奇数补0");
							t2md++;
							track2cipher += 0;
						}
						prl.Return_PSAMTrack = Util.HexToBin(track2cipher.substring(0, t2md));
					}
					return prl;

				}

				Responsecmd = comm_read((Timeout_value + 3) * 1000);
			}

			Timeout_error(pr);
		}
		return pr;

	}


	// IC卡交易，按客户选择命令格式
	public CommandReturn statEmvSwiper(int cmdType, int mdm_index, int datetime_index, int arrTitle_length, byte[] FstTrack_formatcontrl,
			byte[] arrTitle, String oper_code, byte[] MobileNo, int Timeout_value, TransactionInfo trans, Customer customer) {
		// Same flow as the overload without a customer, with two differences: one Customer value
		// passes an extra fixed TLV string to the command builder and has the first two IC data
		// bytes rewritten, and the customer is passed on to parse_EmvSwiper. Results 88 to 92 are
		// not handled here, so they end the call as unknown replies.
		logger.debug("IC卡交易命令");
		CommandReturn pr = new CommandReturn();

		String readCardMsg = YeepayUtil.getReadCardMsg(context);
		String inputCardMsg = YeepayUtil.getInputPinMsg(context);
		logger.debug("readCardMsg: " + readCardMsg);
		logger.debug("inputCardMsg: " + inputCardMsg);
		logger.debug("flag[2]: " + (FstTrack_formatcontrl[2] & 0xFF));

		byte[] tempp = null;
		byte status = (byte) ((FstTrack_formatcontrl[2] & 0xFF) >> 7);

		if (status == 1) {
			logger.debug("易宝IC卡交易");
			tempp = CMD.getStatEmvSwiperCommandForYeepay((byte) cmdType, mdm_index, datetime_index, arrTitle_length, FstTrack_formatcontrl,
					arrTitle, oper_code, MobileNo, trans, Timeout_value, readCardMsg, inputCardMsg);
		} else {
			if (customer != null && customer == Customer.DUO_DUO_FU) {
				tempp = CMD.getStatEmvSwiperCommand((byte) cmdType, mdm_index, datetime_index, arrTitle_length, FstTrack_formatcontrl,
						arrTitle, oper_code, MobileNo, trans, Timeout_value, "DF020101DF030100");
			} else {
				tempp = CMD.getStatEmvSwiperCommand((byte) cmdType, mdm_index, datetime_index, arrTitle_length, FstTrack_formatcontrl,
						arrTitle, oper_code, MobileNo, trans, Timeout_value);
			}

		}

		// 发送读卡命令
		PendingCommand ret = waitACK(tempp);

		if (ret.state == BLECommandController.check_timeout) // 超时检测
		{
			pr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (ret.state == BLECommandController.check_exit) {
			pr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (ret.state == BLECommandController.check_false) {
			if (ret.data == null) {
				pr.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				pr = commandAnalyze.Parse_Preliminary(ret.data);
				logger.debug("应答信息错误，应答结果为" + Util.toHex(pr.Return_Result));
			}
		} else {
			CommandReturn prl;
			listener.onWaitingOper();
			SWAP_CARD_STATUS = 0;
			byte[] Responsecmd = comm_read((Timeout_value + 3) * 1000);
			while (Responsecmd != null) {
				// 对应答命令进行分析
				pr = commandAnalyze.Parse_Preliminary(Responsecmd);
				if (pr.Return_Result == (byte) 0x84) {
					listener.onICWaitingOper();
					SWAP_CARD_STATUS = 0;
				} else if (pr.Return_Result == (byte) 0x86) {
					logger.debug("IC卡操作失败, 继续插卡");
					SWAP_CARD_STATUS = 0;
				} else if (pr.Return_Result == (byte) 0x88) { // 提示需要用户输入 PIN
					logger.debug("提示用户输入密码");
					SWAP_CARD_STATUS = 1;
					listener.onWaitingPin();
				} else if (pr.Return_Result == (byte) 0x8A) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					listener.onICWaitingOper();
				} else if (pr.Return_Result == (byte) 0x8B) {
					logger.debug("读非接卡失败");
					return pr;
				} else if (pr.Return_Result == (byte) 0x87) {
					logger.debug("IC卡操作失败");
					return pr;
				} else if (pr.Return_Result == RESULT_TIMEOUT) {
					logger.debug("用户刷卡超时");
					return pr;
				} else if (pr.Return_Result == (byte) 0x91) { // 交易终止
					listener.onError(-1, "交易终止");
					logger.debug("交易终止");
					return pr;
				} else if (pr.Return_Result != 0x00) {
					logger.debug("未知应答： " + pr.Return_Result);
					return pr;
				} else {
					prl = commandAnalyze.parse_EmvSwiper(cmdType, pr.Return_RecvData, pr, customer);

					if (prl != null && prl.emvDataInfo != null && customer != null && customer == Customer.DUO_DUO_FU) {
						// 将前两字节的数值改写为4位十进制数字的BCD形式
						byte[] tmp55 = new byte[prl.emvDataInfo.length];
						// Example: bytes 0x01 0x2C are 300, which pads to "0300" and becomes 0x03
						// 0x00; the rest of the IC data is copied unchanged.
						int len = 0, tmpSeq = 0;
						tmpSeq = ((tmpSeq | (0xFF & prl.emvDataInfo[0])) << 8) + (0xFF & prl.emvDataInfo[1]);
						StringBuffer sbBuf = new StringBuffer();
						String tmp = String.valueOf(tmpSeq);
						len = tmp.length();
						for (int n = len; n < 4; n++) {
							sbBuf.append("0");
						}
						tmp = sbBuf.append(tmp).toString();
						System.arraycopy(Util.HexToBin(tmp), 0, tmp55, 0, 2);
						System.arraycopy(prl.emvDataInfo, 2, tmp55, 2, prl.emvDataInfo.length - 2);

						prl.emvDataInfo = tmp55;
						logger.debug("tmp55: " + Util.BinToHex(tmp55));
					}

					if ((FstTrack_formatcontrl[0] & 0x40) != 0x40 && prl != null && prl.CardType == (byte) 0x03) {

						List<TlvData> tlvDataList = Field55Test.parseFiled55Data(Util.BinToHex(prl.emvDataInfo, 0, prl.emvDataInfo.length));

						boolean isFlag = false;
						for (TlvData td : tlvDataList) {
							if ("9F10".equalsIgnoreCase(td.getTag())) {
								isFlag = true;
								logger.debug("Dreamer 9F10: " + td.getValue());
								if (td.getValue().length() >= 22) {
									String temp9F10 = td.getValue().substring(18, 22);
									logger.debug("temp9F10: " + temp9F10);
									if ("0701".equalsIgnoreCase(temp9F10)) {
										logger.debug("apple pay");
										prl.nfcQuickType = 1;
										prl.nfcPayType = 1;
									} else if ("0702".equalsIgnoreCase(temp9F10)) {
										logger.debug("android pay");
										prl.nfcQuickType = 1;
										prl.nfcPayType = 0;
									} else {
										logger.debug("实体 pay");
										prl.nfcQuickType = 0;
									}
								}
								break;
							}
						}

						logger.debug("是否存在Tag9F10: " + isFlag);
					}
					if (huifu) {
						int t2mw = prl.trackLengths[1];
						int t2md = prl.orignalTrackLenghts[1];

						String orignalData = Util.BinToHex(prl.Return_PSAMTrack, 0, prl.Return_PSAMTrack.length);

						String track2cipher = orignalData.substring(0, t2mw << 1);

						logger.debug("2磁道密文长度:" + t2mw + "2磁道明文长度:" + t2md);
						logger.debug("2磁道密文" + track2cipher);
						logger.debug("2磁道明文" + track2cipher.substring(0, t2md));

						int t3mw = prl.trackLengths[2];
						int t3md = prl.orignalTrackLenghts[2];
						if (t3mw > 0) {

							String track3cipher = orignalData.substring(t2mw << 1);
							logger.debug("3磁道密文长度:" + t3mw + "3磁道明文长度:" + t3md);
							logger.debug("3磁道密文" + track3cipher);
							logger.debug("3磁道明文" + track3cipher.substring(0, t3md));

							prl.Return_PSAMTrack = Util.HexToBin(track2cipher.substring(0, t2md) + track3cipher.substring(0, t3md));

							return prl;
						} else if (t2md % 2 == 1) {
							logger.debug("2磁道为奇数补0");
							t2md++;
							track2cipher += 0;
						}
						prl.Return_PSAMTrack = Util.HexToBin(track2cipher.substring(0, t2md));
					}

					return prl;
				}

				Responsecmd = comm_read((Timeout_value + 3) * 1000);
			}

			Timeout_error(pr);
		}
		return pr;

	}

	
	/**
	 * IC卡交易命令：发送命令并等待应答，之后循环读取过程指令直至得到交易结果。
	 * 
	 * @return 交易结果
	 */
	public CommandReturn statEmvSwiper(int transType, int transNo, int transFunc,
			int pinKeyIndex, byte[] electFlag, byte[] ifAmout, String ScriptData,
			byte[] timestamp, int btPrintPage, TransactionInfo ti, Customer customer, String readCardMsg, String inputCardMsg) {

		// The command builder is chosen in this order: the top bit of electFlag[2] or one Customer
		// value selects the prompt variant, a second Customer value the variant with an extra
		// fixed TLV string, and anything else the plain one. Each frame is awaited (btPrintPage +
		// 3) seconds. The negative literals below are the same codes as in the first overload:
		// -124 is 0x84, -122 is 0x86, -120 is 0x88, -118 is 0x8A, -117 is 0x8B, -121 is 0x87 and
		// -111 is 0x91.
		logger.debug("IC卡交易命令");
		CommandReturn cr = new CommandReturn();
		byte[] data = null;
		logger.debug("readCardMsg: " + readCardMsg);
		logger.debug("inputCardMsg: " + inputCardMsg);
		logger.debug("flag[2]: " + (electFlag[2] & 0xFF));
		
		
		// flag[2]最高位为1时发送带提示信息的命令
		if ((byte)((electFlag[2] & 0xFF)>>7) == (byte)1){
			
			logger.debug("客户甲IC卡交易");
			data = CMD.getStatEmvSwiperCommandForYeepay((byte) transType, transNo,
					transFunc, pinKeyIndex, electFlag, ifAmout, ScriptData, timestamp, ti, btPrintPage, readCardMsg, inputCardMsg);
		}
		
		else if (customer != null && customer == Customer.DUO_DUO_FU) {
			data = CMD.getStatEmvSwiperCommand(
					(byte) transType, transNo, transFunc, pinKeyIndex,
					electFlag, ifAmout, ScriptData, timestamp, ti,
					btPrintPage, "DF020101DF030100");
		} else if (customer != null && customer == Customer.ZHONG_HUI) {
			logger.debug("客户乙IC卡交易");
			data = CMD.getStatEmvSwiperCommandForYeepay((byte) transType, transNo,
					transFunc, pinKeyIndex, electFlag, ifAmout, ScriptData, timestamp, ti, btPrintPage, readCardMsg, inputCardMsg);
		}
		else {
			data = CMD.getStatEmvSwiperCommand(
					(byte) transType, transNo, transFunc, pinKeyIndex,
					electFlag, ifAmout, ScriptData, timestamp, ti,
					btPrintPage);
		}

		PendingCommand pending = waitACK(data);
		if (pending.state == check_timeout) { // 请求超时
			cr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
			return cr;
		}
		if (pending.state == check_exit) { // 用户退出
			cr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
			return cr;
		}

		if (pending.state == check_false) { // 应答信息校验码错误
			if (pending.data == null) {
				cr.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				cr = commandAnalyze.Parse_Preliminary(pending.data);
				logger.debug("应答信息错误，应答结果为"
						+ Util.toHex(cr.Return_Result));
			}
			return cr;
		}
		/* 正确接收后则继续接收表示正在执行过程的过程指令 */
		listener.onWaitingOper();
		// Reset before reading, so the flag reflects only this transaction's prompts.
		this.SWAP_CARD_STATUS = 0;
		while (true) {
			// 等待时间为 btPrintPage + 3 秒
			byte[] bytes = comm_read((btPrintPage + 3) * 1000);
			if (bytes == null) {
				Timeout_error(cr);
				return cr;
			} else {
				cr = commandAnalyze.Parse_Preliminary(bytes);
				if (cr.Return_Result == -124) {
					listener.onICWaitingOper();
					this.SWAP_CARD_STATUS = 0;
				}
				else if (cr.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					this.SWAP_CARD_STATUS = 0;
					// 提示用户输入密码
				} else if (cr.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					this.SWAP_CARD_STATUS = 1;
					listener.onWaitingPin();
					// 使用非接卡
				} else if (cr.Return_Result == -118) {
					logger.debug("使用非接卡");
					this.SWAP_CARD_STATUS = 0;
					listener.onICWaitingOper();
				} else if (cr.Return_Result == -117) {
					logger.debug("读非接卡失败");
					return cr;
				} else if (cr.Return_Result == -121) {
					logger.debug("IC卡操作失败");
					return cr;
				} else if (cr.Return_Result == RESULT_TIMEOUT) {
					logger.debug("用户刷卡超时");
					return cr;
				} else if (cr.Return_Result == -111) {
					listener.onError(-1, "交易终止");
					logger.debug("交易终止");
					return cr;
				} else if (cr.Return_Result == 0) {
					break;
				} else {
					logger.debug("未知应答： " + cr.Return_Result);
					return cr;
				}
			}
		}

		// Reached only after the loop ends on result 0; the customer is passed on to the parser.
		cr = commandAnalyze.parse_EmvSwiper(transType,
				cr.Return_RecvData, cr,customer);
		
		if(cr != null && cr.emvDataInfo != null && (customer != null && customer == Customer.DUO_DUO_FU))
		{
			byte[] tmp55 = new byte[cr.emvDataInfo.length];
			
			// Same rewrite as in the customer overload above: the value of the first two bytes is
			// written back as four decimal digits in BCD.
			int length = ((cr.emvDataInfo[0] & 0x000000FF) << 8)+(cr.emvDataInfo[1] & 0x000000FF);
			
			// 将前两字节的长度改写为十进制数字的BCD形式
			StringBuffer tmp = new StringBuffer();
			String tmpstr = String.valueOf(length);
			
			for(int i = tmpstr.length(); i<4;i++){
				tmp.append("0");
			}
			tmp.append(tmpstr);
			
			byte b[] = Util.HexToBin(tmp.toString());
			
			System.arraycopy(b, 0, tmp55, 0, 2);
			
			System.arraycopy(cr.emvDataInfo,  2, tmp55,  2, cr.emvDataInfo.length-2);
			
			cr.emvDataInfo = tmp55;
			logger.debug("tmp55: " +Util.BinToHex(tmp55));
		}

		// The empty branch skips classification when bit 0x40 is set, when parsing gave null, or
		// when the card is not contactless.
		if (((electFlag[0] & 0x40) == 0x40) || cr == null || cr.CardType != 3) {

		} else {
			List<TlvData> tlv = Field55Test.parseFiled55Data(Util.BinToHex(
					cr.emvDataInfo, 0, cr.emvDataInfo.length));
			boolean hasTag9F10 = false;
			for (TlvData tlvData : tlv) {
				if ("9F10".equalsIgnoreCase(tlvData.getTag())) {
					hasTag9F10 = true;
					logger.debug("Rover 9F10: " + tlvData.getValue());
					if (tlvData.getValue().length() >= 22) {
						String temp9F10 = null;
						temp9F10 = tlvData.getValue().substring(18, 22);
						logger.debug("temp9F10: " + temp9F10);
						if ("0701".equalsIgnoreCase(temp9F10)) {
							logger.debug("apple pay");
							cr.nfcQuickType = 1;
							cr.nfcPayType = 1;
							hasTag9F10 = true;
						} else if ("0702".equalsIgnoreCase(temp9F10)) {
							logger.debug("android pay");
							cr.nfcQuickType = 1;
							cr.nfcPayType = 0;
							hasTag9F10 = true;
						} else {
							logger.debug("实体 pay");
							cr.nfcQuickType = 0;
							hasTag9F10 = true;
						}
					}
					break;
				}
			}
			logger.debug("是否存在Tag9F10: " + hasTag9F10);
		}
		
		// 按明文长度截取并拼接磁道数据
		if(huifu){
			//获取2磁道密文长度及明文长度
			byte track2Len = cr.trackLengths[1];
			// Trimming as in the other overloads: a byte length of 24 selects 48 hex digits, of
			// which the plain length is kept, and without track 3 an odd length is padded with a 0
			// digit.
			int orignal2TrackLenght = cr.orignalTrackLenghts[1];
			//磁道数据转为十六进制字符串
			String psamTrackMsg = Util.BinToHex(cr.Return_PSAMTrack, 0, cr.Return_PSAMTrack.length);
			//获取2磁道
			String psamTrack2 = psamTrackMsg.substring(0, track2Len << 1);
			logger.debug("2磁道密文长度:" + track2Len + "2磁道明文长度:" + orignal2TrackLenght);
			logger.debug("2磁道密文" + psamTrack2);
			logger.debug("2磁道明文" + psamTrack2.substring(0, orignal2TrackLenght));
			byte track3Len = cr.trackLengths[2];
			int orignal3TrackLenght = cr.orignalTrackLenghts[2];
			//拼2和3磁道
			if(track3Len > 0){
				// 获取3磁道
				String psamTrack3 = psamTrackMsg.substring(track2Len << 1);
				logger.debug("3磁道密文长度:" + track3Len + "3磁道明文长度:" + orignal3TrackLenght);
				logger.debug("3磁道密文" + psamTrack3);
				logger.debug("3磁道明文" + psamTrack3.substring(0, orignal3TrackLenght));
				cr.Return_PSAMTrack = Util.HexToBin(psamTrack2.substring(0, orignal2TrackLenght) + psamTrack3.substring(0, orignal3TrackLenght));
			}
			else{
				if(orignal2TrackLenght % 2 == 1){
					logger.debug("2磁道为奇数补0");
					orignal2TrackLenght ++;
					psamTrack2 = psamTrack2 + 0;
				}
				cr.Return_PSAMTrack = Util.HexToBin(psamTrack2.substring(0, orignal2TrackLenght));
			}
		}
		
		return cr;
	}

	
	/**
	 * 发送带读卡/输入提示信息的IC卡交易命令，并循环读取过程指令直至得到交易结果。
	 * 
	 * @return 交易结果
	 */
	public CommandReturn statEmvSwiper(int transType, int transNo, int transFunc,
			int pinKeyIndex, byte[] electFlag, byte[] ifAmout, String ScriptData,
			byte[] timestamp, int btPrintPage, TransactionInfo ti, String readCardMsg, String inputCardMsg) {

		// Always uses the prompt-carrying builder with the caller's texts, followed by the same
		// acknowledgement and progress loop as the previous overload. No customer is known here,
		// so parse_EmvSwiper receives null and the IC data is not rewritten.
		logger.debug("IC卡交易命令");
		CommandReturn cr = new CommandReturn();
		byte[] data = null;
		logger.debug("readCardMsg: " + readCardMsg);
		logger.debug("inputCardMsg: " + inputCardMsg);
		logger.debug("flag[2]: " + (electFlag[2] & 0xFF));
		
		
		data = CMD.getStatEmvSwiperCommandForYeepay((byte) transType, transNo,
				transFunc, pinKeyIndex, electFlag, ifAmout, ScriptData, timestamp, ti, btPrintPage, readCardMsg, inputCardMsg);

		PendingCommand pending = waitACK(data);
		if (pending.state == check_timeout) { // 请求超时
			cr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
			return cr;
		}
		if (pending.state == check_exit) { // 用户退出
			cr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
			return cr;
		}

		if (pending.state == check_false) { // 应答信息校验码错误
			if (pending.data == null) {
				cr.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				cr = commandAnalyze.Parse_Preliminary(pending.data);
				logger.debug("应答信息错误，应答结果为"
						+ Util.toHex(cr.Return_Result));
			}
			return cr;
		}
		/* 正确接收后则继续接收表示正在执行过程的过程指令 */
		listener.onWaitingOper();
		this.SWAP_CARD_STATUS = 0;
		while (true) {
			// 等待时间为 btPrintPage + 3 秒
			byte[] bytes = comm_read((btPrintPage + 3) * 1000);
			if (bytes == null) {
				Timeout_error(cr);
				return cr;
			} else {
				cr = commandAnalyze.Parse_Preliminary(bytes);
				if (cr.Return_Result == -124) {
					listener.onICWaitingOper();
					this.SWAP_CARD_STATUS = 0;
				}
				else if (cr.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					this.SWAP_CARD_STATUS = 0;
					// 提示用户输入密码
				} else if (cr.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					this.SWAP_CARD_STATUS = 1;
					listener.onWaitingPin();
					// 使用非接卡
				} else if (cr.Return_Result == -118) {
					logger.debug("使用非接卡");
					this.SWAP_CARD_STATUS = 0;
					listener.onICWaitingOper();
				} else if (cr.Return_Result == -117) {
					logger.debug("读非接卡失败");
					return cr;
				} else if (cr.Return_Result == -121) {
					logger.debug("IC卡操作失败");
					return cr;
				} else if (cr.Return_Result == 0x01) {
					logger.debug("用户刷卡超时");
					return cr;
				} else if (cr.Return_Result == -111) {
					listener.onError(-1, "交易终止");
					logger.debug("交易终止");
					return cr;
				} else if (cr.Return_Result == 0) {
					break;
				} else {
					logger.debug("未知应答： " + cr.Return_Result);
					return cr;
				}
			}
		}

		cr = commandAnalyze.parse_EmvSwiper(transType,
				cr.Return_RecvData, cr,null);

		if (((electFlag[0] & 0x40) == 0x40) || cr == null || cr.CardType != 3) {

		} else {
			List<TlvData> tlv = Field55Test.parseFiled55Data(Util.BinToHex(
					cr.emvDataInfo, 0, cr.emvDataInfo.length));
			boolean hasTag9F10 = false;
			for (TlvData tlvData : tlv) {
				if ("9F10".equalsIgnoreCase(tlvData.getTag())) {
					hasTag9F10 = true;
					logger.debug("Rover 9F10: " + tlvData.getValue());
					if (tlvData.getValue().length() >= 22) {
						String temp9F10 = null;
						temp9F10 = tlvData.getValue().substring(18, 22);
						logger.debug("temp9F10: " + temp9F10);
						if ("0701".equalsIgnoreCase(temp9F10)) {
							logger.debug("apple pay");
							cr.nfcQuickType = 1;
							cr.nfcPayType = 1;
							hasTag9F10 = true;
						} else if ("0702".equalsIgnoreCase(temp9F10)) {
							logger.debug("android pay");
							cr.nfcQuickType = 1;
							cr.nfcPayType = 0;
							hasTag9F10 = true;
						} else {
							logger.debug("实体 pay");
							cr.nfcQuickType = 0;
							hasTag9F10 = true;
						}
					}
					break;
				}
			}
			logger.debug("是否存在Tag9F10: " + hasTag9F10);
		}
		
		// 按明文长度截取并拼接磁道数据
		if(huifu){
			//获取2磁道密文长度及明文长度
			byte track2Len = cr.trackLengths[1];
			int orignal2TrackLenght = cr.orignalTrackLenghts[1];
			//磁道数据转为十六进制字符串
			String psamTrackMsg = Util.BinToHex(cr.Return_PSAMTrack, 0, cr.Return_PSAMTrack.length);
			//获取2磁道
			String psamTrack2 = psamTrackMsg.substring(0, track2Len << 1);
			logger.debug("2磁道密文长度:" + track2Len + "2磁道明文长度:" + orignal2TrackLenght);
			logger.debug("2磁道密文" + psamTrack2);
			logger.debug("2磁道明文" + psamTrack2.substring(0, orignal2TrackLenght));
			byte track3Len = cr.trackLengths[2];
			int orignal3TrackLenght = cr.orignalTrackLenghts[2];
			//拼2和3磁道
			if(track3Len > 0){
				// 获取3磁道
				String psamTrack3 = psamTrackMsg.substring(track2Len << 1);
				logger.debug("3磁道密文长度:" + track3Len + "3磁道明文长度:" + orignal3TrackLenght);
				logger.debug("3磁道密文" + psamTrack3);
				logger.debug("3磁道明文" + psamTrack3.substring(0, orignal3TrackLenght));
				cr.Return_PSAMTrack = Util.HexToBin(psamTrack2.substring(0, orignal2TrackLenght) + psamTrack3.substring(0, orignal3TrackLenght));
			}
			else{
				if(orignal2TrackLenght % 2 == 1){
					logger.debug("2磁道为奇数补0");
					orignal2TrackLenght ++;
					psamTrack2 = psamTrack2 + 0;
				}
				cr.Return_PSAMTrack = Util.HexToBin(psamTrack2.substring(0, orignal2TrackLenght));
			}
		}
		
		return cr;
	}


	/**
	 * The bits of tdkIndex[0] decide who supplies the random: with flags[0] clear the terminal
	 * makes an eight-byte random and none is sent, and with it set disperseFactor is sent and four
	 * bytes are expected. randomlength records the choice for parseStatEmvSwiperSecondEx. After
	 * the acknowledgement, frames are read within (timeout + 3) seconds each until a final one
	 * arrives.
	 */
	public CommandReturn statEmvSwiperI21(byte authType, byte[] tdkIndex,
									   byte[] disperseFactor, String cardNo,
									   byte[] amount, int timeout, TransactionInfo transactionInfo) {
		logger.debug("IC卡交易命令");
		CommandReturn comret = new CommandReturn();
		// Cleared here, so only a stop requested during this call suppresses the timeout report.
		userstop = false;
		// 按位展开tdkIndex[0]
		String binaryStr = Util.byteToBinaryStr(tdkIndex[0]);
		char[] peopleBinary = binaryStr.toCharArray();
		boolean[] flags = new boolean[8];
		for (int i = flags.length - 1; i >= 0; i--) {
			if (peopleBinary[i] == '1') {
				flags[flags.length - 1 - i] = true;
			} else {
				flags[flags.length - 1 - i] = false;
			}
		}
		// flags[0]决定随机数是否由双方产生
		byte[] randomNumber = null;
		if (!flags[0]) {
			randomNumber = null;
			randomlength = 8;
		} else {
			this.randomlength = 4;
			randomNumber = disperseFactor;
		}
		byte[] command = CMD.getStatEmvSwiperCommandI21(timeout, authType,
				tdkIndex, randomNumber, cardNo, amount, transactionInfo);


		PendingCommand pendingCommand = waitACK(command);

		if (pendingCommand.state == check_timeout) {
			comret.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (pendingCommand.state == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (pendingCommand.state != check_false) {
			listener.onWaitingOper();
			// Codes -124, -122, -127, -120, -117, -118 and -119 are progress and keep the reading
			// going; -116, -121 and 1 end the call, as do command bytes 09 07, which give result
			// 1. Any other nonzero result is returned as parsed. A null read leaves the loop, and
			// the timeout is reported unless userstop was set.
			while (true) {

				byte[] data1 = comm_read((timeout + 3) * 1000);

				if (data1 == null) {
					break;
				}

				comret = commandAnalyze.Parse_Preliminary(data1);

				if (comret.Return_Result == -124) {
					listener.onICWaitingOper();
					continue;

				} else if (comret.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					listener.onError(-2001, "IC卡操作失败, 继续插卡");
					continue;

				} else if (comret.Return_Result == -127) {
					logger.debug("磁条卡操作失败, 继续插卡");
					listener.onError(-2001, "磁条卡操作失败, 继续刷卡");
					continue;
				} else if (comret.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					listener.onWaitingPin();
					continue;

				} else if (comret.Return_Result == -117) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					listener.onQueryIcRecord(22, "非接卡已接触");
					continue;

				} else if (comret.Return_Result == -118) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					listener.onQueryIcRecord(22, "非接卡已接触");
					continue;
				} else if (comret.Return_Result == -119) {
					logger.debug("请移除卡片");
					listener.onRemoveCard(0, "请移除卡片");
					continue;

				} else if (comret.Return_Result == -116) {
					logger.debug("读非接卡失败");
					return comret;
				} else if (comret.Return_Result == -121) {
					logger.debug("IC卡操作失败");
					return comret;
				} else if (comret.Return_Result == 1) {
					logger.debug("用户刷卡超时");
					listener.onTimeout();
					return comret;

				} else if (data1[3] == 9 && data1[4] == 7) {
					comret.Return_Result = 1;
					return comret;
				} else if (comret.Return_Result == 0) {

					logger.debug("cardbyte data length: " + data1.length);
					// If parsing throws, the exception is printed and the result is set to
					// RESULT_DATALENERR, so partly copied fields are not reported as a
					// success.
					try {
						// Return_Result is replaced by the ack from this parse, and the card data
						// fills both encTrack and Return_PSAMTrack.
						ReturnData returnData = parseStatEmvSwiperSecondEx(data1,
								timeout, null, null);

						comret.Return_Result = returnData.getAckResult();
						comret.orignalTrack = returnData.getData();
						comret.Return_PSAMNo = returnData.getKsn();
						comret.encTrack = returnData.getCardData();
						comret.Return_PSAMTrack = returnData.getCardData();

						comret.trackLengths = returnData
								.getCardTrackEncypedLength();

						comret.orignalTrackLengths = returnData
								.getCardTrackLength();

						// This buffer only feeds the debug log of both length triples.
						StringBuffer buf = new StringBuffer();
						if (null != comret.trackLengths && comret.trackLengths.length == 3) {
							int track1Length1 = comret.trackLengths[0];
							buf.append("track1Length1:" + track1Length1 + "\n");

							int track1Length2 = comret.trackLengths[1];
							buf.append("track1Length2:" + track1Length2 + "\n");

							int track1Length3 = comret.trackLengths[2];
							buf.append("track1Length3:" + track1Length3 + "\n");
						} else {
							buf.append("comret.trackLengths is null");
						}
						if (null != comret.orignalTrackLengths && comret.orignalTrackLengths.length == 3) {
							buf.append("orignalTrack1Length1:"
									+ comret.orignalTrackLengths[0] + "\n");

							buf.append("orignalTrack1Length2:"
									+ comret.orignalTrackLengths[1] + "\n");

							buf.append("orignalTrack1Length3:"
									+ comret.orignalTrackLengths[2] + "\n");
						} else {
							buf.append("comret.orignalTrackLengths is null");
						}
						logger.debug("statEmvSwiperI21 buf.toString()" + buf.toString());

						comret.Return_PSAMRandom = returnData.getRandomData();
						comret.Return_CardNo = returnData.getCardNoData();
						comret.Return_ENCCardNo = returnData.getCardNoData();
						comret.Return_PAN = returnData.getPan();
						comret.cardexpiryDate = returnData.getCardValidDate();
						comret.Return_PSAMMAC = returnData.getMac();
						comret.CardType = returnData.getCardType();// 判断是IC卡还是有CP卡
						comret.Return_PSAMRandom = returnData.getRandomData();
						comret.CardSerial = returnData.getCardSeriNo();

						comret.emvDataInfo = returnData.getIc55Data();
					} catch (Exception e) {
						e.printStackTrace();
						comret.Return_Result = RESULT_DATALENERR;
					}

				}
				return comret;
			}
			if (userstop) {
				userstop = false;
			} else {
				Timeout_error(comret);
			}
		} else {

			if (pendingCommand.data == null) {
				comret.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				try {
					comret = commandAnalyze
							.Parse_Preliminary(pendingCommand.data);

				} catch (Exception e) {
					e.printStackTrace();
				}
				logger.debug("应答信息错误，应答结果为" + Util.toHex(comret.Return_Result));
			}
		}

		return comret;
	}



	/**
	 * Same flow as the first I21 overload, with the customer passed to both the command builder
	 * and the parser. -117 counts as progress here and is reported through onICWaitingOper; -118
	 * and -119 are not handled, so they end the call like other results.
	 */
	public CommandReturn statEmvSwiperI21(byte authType, byte[] tdkIndex,
									   byte[] disperseFactor, String cardNo,
									   byte[] amount, int timeout, TransactionInfo transactionInfo, Customer customer) {
		logger.debug("IC卡交易命令");
		CommandReturn comret = new CommandReturn();
		userstop = false;
		// 按位展开tdkIndex[0]
		String binaryStr = Util.byteToBinaryStr(tdkIndex[0]);
		char[] peopleBinary = binaryStr.toCharArray();
		boolean[] flags = new boolean[8];
		for (int i = flags.length - 1; i >= 0; i--) {
			if (peopleBinary[i] == '1') {
				flags[flags.length - 1 - i] = true;
			} else {
				flags[flags.length - 1 - i] = false;
			}
		}
		byte[] randomNumber = null;
		if (!flags[0]) {
			logger.debug("随机数由示例设备产生，所以传null");
			randomNumber = null;
			randomlength = 8;
		} else {
			logger.debug("随机数由双方产生");
			this.randomlength = 4;
			randomNumber = disperseFactor;
		}
		byte[] command = CMD.getStatEmvSwiperCommandI21(timeout, authType,
				tdkIndex, randomNumber, cardNo, amount, transactionInfo, customer);


		PendingCommand pendingCommand = waitACK(command);

		if (pendingCommand.state == check_timeout) {
			comret.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (pendingCommand.state == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (pendingCommand.state != check_false) {
			listener.onWaitingOper();
			while (true) {

				byte[] data1 = comm_read((timeout + 3) * 1000);

				if (data1 == null) {
					break;
				}

				comret = commandAnalyze.Parse_Preliminary(data1);

				if (comret.Return_Result == -124) {
					listener.onICWaitingOper();
					continue;

				} else if (comret.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					listener.onError(-2001, "IC卡操作失败, 继续插卡");
					continue;

				} else if (comret.Return_Result == -127) {
					logger.debug("磁条卡操作失败, 继续插卡");
					listener.onError(-2001, "磁条卡操作失败, 继续刷卡");
					continue;
				} else if (comret.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					listener.onWaitingPin();
					continue;

				} else if (comret.Return_Result == -117) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					listener.onICWaitingOper();
					continue;

				} else if (comret.Return_Result == -116) {
					logger.debug("读非接卡失败");
					return comret;
				} else if (comret.Return_Result == -121) {
					logger.debug("IC卡操作失败");
					return comret;
				} else if (comret.Return_Result == 1) {
					logger.debug("用户刷卡超时");
					listener.onTimeout();
					return comret;

				} else if (data1[3] == 9 && data1[4] == 7) {
					comret.Return_Result = 1;
					return comret;
				} else if (comret.Return_Result == 0) {

					logger.debug("cardbyte data length: " + data1.length);

					ReturnData returnData = parseStatEmvSwiperSecondEx(data1,
							timeout, null, customer);

					comret.Return_Result = returnData.getAckResult();
					comret.orignalTrack = returnData.getData();
					comret.Return_PSAMNo = returnData.getKsn();
					comret.encTrack = returnData.getCardData();
					comret.Return_PSAMTrack = returnData.getCardData();

					comret.trackLengths = returnData
							.getCardTrackEncypedLength();


					comret.orignalTrackLengths = returnData
							.getCardTrackLength();

					StringBuffer buf = new StringBuffer();
					if (null != comret.trackLengths && comret.trackLengths.length == 3) {
						int track1Length1 = comret.trackLengths[0];
						buf.append("track1Length1:" + track1Length1 + "\n");

						int track1Length2 = comret.trackLengths[1];
						buf.append("track1Length2:" + track1Length2 + "\n");

						int track1Length3 = comret.trackLengths[2];
						buf.append("track1Length3:" + track1Length3 + "\n");
					} else {
						buf.append("comret.trackLengths is null");
					}
					if (null != comret.orignalTrackLengths && comret.orignalTrackLengths.length == 3) {
						buf.append("orignalTrack1Length1:"
								+ comret.orignalTrackLengths[0] + "\n");

						buf.append("orignalTrack1Length2:"
								+ comret.orignalTrackLengths[1] + "\n");

						buf.append("orignalTrack1Length3:"
								+ comret.orignalTrackLengths[2] + "\n");
					} else {
						buf.append("comret.orignalTrackLengths is null");
					}
					logger.debug("statEmvSwiperI21 Customer buf.toString()" + buf.toString());

					comret.Return_PSAMRandom = returnData.getRandomData();
					comret.Return_CardNo = returnData.getCardNoData();
					comret.Return_ENCCardNo = returnData.getCardNoData();
					comret.orignalTrackLengths = returnData.getCardTrackLength();
					comret.Return_PAN = returnData.getPan();
					comret.cardexpiryDate = returnData.getCardValidDate();
					comret.Return_PSAMMAC = returnData.getMac();
					comret.CardType = returnData.getCardType();// 判断是IC卡还是有CP卡
					comret.CardSerial = returnData.getCardSeriNo();

					comret.emvDataInfo = returnData.getIc55Data();

				}

				return comret;
			}
			if (userstop) {
				userstop = false;
			} else {
				Timeout_error(comret);
			}
		} else {

			if (pendingCommand.data == null) {
				comret.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				comret = commandAnalyze
						.Parse_Preliminary(pendingCommand.data);

				logger.debug("应答信息错误，应答结果为" + Util.toHex(comret.Return_Result));
			}
		}

		return comret;
	}



	/**
	 * Protocol-aware variant: the ProtocolType reaches parseStatEmvSwiperSecondEx, where it
	 * decides whether the random is split off the card data. -117 reports onNfcSwipingcard and
	 * -118 is skipped without a callback. On success the card data is also split into
	 * Return_Track2 and Return_Track3.
	 */
	public CommandReturn statEmvSwiperI21(byte authType, byte[] tdkIndex,
									   byte[] disperseFactor, String cardNo,
									   byte[] amount, int timeout, TransactionInfo transactionInfo, ProtocolType protocolType) {
		logger.debug("IC卡交易命令");
		CommandReturn comret = new CommandReturn();
		userstop = false;
		// 按位展开tdkIndex[0]
		String binaryStr = Util.byteToBinaryStr(tdkIndex[0]);
		char[] peopleBinary = binaryStr.toCharArray();
		boolean[] flags = new boolean[8];
		for (int i = flags.length - 1; i >= 0; i--) {
			if (peopleBinary[i] == '1') {
				flags[flags.length - 1 - i] = true;
			} else {
				flags[flags.length - 1 - i] = false;
			}
		}
		// flags[0]决定随机数是否由双方产生
		byte[] randomNumber = null;
		if (!flags[0]) {
			randomNumber = null;
			randomlength = 8;
		} else {
			this.randomlength = 4;
			randomNumber = disperseFactor;
		}
		byte[] command = CMD.getStatEmvSwiperCommandI21(timeout, authType,
				tdkIndex, randomNumber, cardNo, amount, transactionInfo);


		PendingCommand pendingCommand = waitACK(command);

		if (pendingCommand.state == check_timeout) {
			comret.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (pendingCommand.state == check_exit) {
			comret.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (pendingCommand.state != check_false) {
			listener.onWaitingOper();
			while (true) {

				byte[] data1 = comm_read((timeout + 3) * 1000);

				if (data1 == null) {
					break;
				}

				comret = commandAnalyze.Parse_Preliminary(data1);

				if (comret.Return_Result == -124) {
					listener.onICWaitingOper();
					continue;

				} else if (comret.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					listener.onError(-2001, "IC卡操作失败, 继续插卡");
					continue;

				} else if (comret.Return_Result == -127) {
					logger.debug("磁条卡操作失败, 继续插卡");
					listener.onError(-2001, "磁条卡操作失败, 继续刷卡");
					continue;
				} else if (comret.Return_Result == -117) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					listener.onNfcSwipingcard();
					continue;

				} else if (comret.Return_Result == -116) {
					logger.debug("读非接卡失败");
					return comret;
				} else if (comret.Return_Result == -119) {
					logger.debug("请移除卡片");
					listener.onRemoveCard(0, "请移除卡片");
					continue;

				}else if(comret.Return_Result== -120){
					logger.debug("提示用户输入密码");
					listener.onWaitingPin();
					continue;

				}
				else if (comret.Return_Result == -121) {
					logger.debug("IC卡操作失败");
					return comret;
				} else if(comret.Return_Result == -118){
					// 继续等待设备的下一条数据
					continue;
				}else if(comret.Return_Result == -117){
					logger.debug("读非接卡失败");
					return comret;
				}
				else if (comret.Return_Result == 1) {
					logger.debug("用户刷卡超时");
					listener.onTimeout();
					return comret;

				} else if (data1[3] == 9 && data1[4] == 7) {
					comret.Return_Result = 1;
					return comret;
				} else if (comret.Return_Result == 0) {

					logger.debug("cardbyte data length: " + data1.length);
					ReturnData returnData = parseStatEmvSwiperSecondEx(data1,
							timeout, protocolType,null);
					comret.Return_Result = returnData.getAckResult();
					comret.orignalTrack = returnData.getData();
					// Without a parsed KSN, the PSAM number read from the contactless layouts is
					// used instead.
					if(returnData.getKsn()==null){
						comret.Return_PSAMNo = returnData.getPasmNo();
					}else {
						comret.Return_PSAMNo = returnData.getKsn();
					}
					comret.encTrack = returnData.getCardData();
					comret.Return_PSAMTrack = returnData.getCardData();

					comret.trackLengths = returnData
							.getCardTrackEncypedLength();


					comret.orignalTrackLengths = returnData
							.getCardTrackLength();

					StringBuffer buf = new StringBuffer();
					if (null != comret.trackLengths && comret.trackLengths.length == 3) {
						int track1Length1 = comret.trackLengths[0];
						buf.append("track1Length1:" + track1Length1 + "\n");

						int track1Length2 = comret.trackLengths[1];
						buf.append("track1Length2:" + track1Length2 + "\n");

						int track1Length3 = comret.trackLengths[2];
						buf.append("track1Length3:" + track1Length3 + "\n");
					} else {
						buf.append("comret.trackLengths is null\n");
					}
					if (null != comret.orignalTrackLengths && comret.orignalTrackLengths.length == 3) {
						buf.append("orignalTrack1Length1:"
								+ comret.orignalTrackLengths[0] + "\n");

						buf.append("orignalTrack1Length2:"
								+ comret.orignalTrackLengths[1] + "\n");

						buf.append("orignalTrack1Length3:"
								+ comret.orignalTrackLengths[2] + "\n");
					} else {
						buf.append("comret.orignalTrackLengths is null\n");
					}
					logger.debug("statEmvSwiperI21 ProtocolType buf.toString(): " + buf.toString());
					// Splits the card data by the ciphered lengths: lengths 0, 24 and 56 with 80
					// bytes give track 2 as bytes 0 to 23 and track 3 as bytes 24 to 79. When the
					// lengths do not fit, the bounds checks leave the arrays null.
					if (null != comret.trackLengths && comret.trackLengths.length == 3
							&& null != comret.Return_PSAMTrack
							&& comret.trackLengths[1] >= 0
							&& comret.trackLengths[1] <= comret.Return_PSAMTrack.length) {
						comret.Return_Track2 = new byte[comret.trackLengths[1]];

						System.arraycopy(comret.Return_PSAMTrack, 0,
								comret.Return_Track2, 0,
								comret.Return_Track2.length);

						if (comret.trackLengths[2] > 0
								&& comret.trackLengths[2] <= comret.Return_PSAMTrack.length - comret.trackLengths[1]) {
							comret.Return_Track3 = new byte[comret.trackLengths[2]];

							System.arraycopy(comret.Return_PSAMTrack,
									comret.trackLengths[1], comret.Return_Track3,
									0, comret.Return_Track3.length);
						}

					}

					comret.Return_PSAMRandom = returnData.getRandomData();
					comret.Return_CardNo = returnData.getCardNoData();
					comret.Return_ENCCardNo = returnData.getCardNoData();
					comret.Return_PAN = returnData.getPan();
					comret.cardexpiryDate = returnData.getCardValidDate();
					comret.Return_PSAMMAC = returnData.getMac();
					comret.CardType = returnData.getCardType();// 判断是IC卡还是有CP卡
					comret.Return_PSAMRandom = returnData.getRandomData();
					comret.CardSerial = returnData.getCardSeriNo();
					comret.ksn = returnData.getKsn();
					comret.emvDataInfo = returnData.getIc55Data();
					comret.name = returnData.getName();

				}
				return comret;
			}
			if (userstop) {
				userstop = false;
			} else {
				Timeout_error(comret);
			}
		} else {

			if (pendingCommand.data == null) {
				comret.Return_Result = RESULT_CRCERR;
				listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {
				comret = commandAnalyze
						.Parse_Preliminary(pendingCommand.data);

				logger.debug("应答信息错误，应答结果为" + Util.toHex(comret.Return_Result));
			}
		}

		return comret;
	}


	/**
	 * Same random choice from trackType[0] as in the I21 methods. Each read waits (amount + 3)
	 * seconds, and the amount argument also goes to the command builder. The loop continues only
	 * on -124, -122, -127 and -120; any other result ends it and is then examined once. The reply
	 * is parsed for the Customer value whose random comes from the separate random block, and that
	 * random, when present, replaces Return_PSAMRandom.
	 */
	public CommandReturn statEmvSwiperI21ForHanxin(byte softPboc,
			byte[] trackType, byte[] random, String protocalVersion,
			byte[] field33Data, int amount, TransactionInfo tradeinfo) {

		logger.debug("IC卡交易命令");
		logger.debug("statEmvSwiperI21ForHanxin");
		CommandReturn cr = new CommandReturn();
		PendingCommand pending;
		byte[] trackMode8 = trackType;

		byte[] timeData = null;

		this.userstop = false;

		String binary = Util.byteToBinaryStr(trackMode8[0]);

		char[] arr = binary.toCharArray();

		boolean[] random_04 = new boolean[8];

		for (int i = 7; i >= 0; i--) {
			if (arr[i] == '1') {
				random_04[7 - i] = true;
			} else {
				random_04[7 - i] = false;
			}
		}

		if (random_04[0] == false) {

			randomlength = 8;
		} else {
			randomlength = 4;
			timeData = random;
		}

		pending = waitACK(CMD.getStatEmvSwiperCommandI21ForHanxin(amount,
				softPboc, trackMode8, timeData, protocalVersion, field33Data,
				tradeinfo));

		if (pending.state == check_timeout) {
			cr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (pending.state == check_exit) {
			cr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (pending.state != check_false) {
			// 发送成功
			this.listener.onWaitingOper();
			byte[] data = null;

			while (true) {

				int wait_time = (amount + 3) * 1000;
				data = comm_read(wait_time);

				if (data == null) {
					// A null read ends the call; a pending stop request only suppresses the
					// timeout report.
					if (userstop) {
						this.userstop = false;
					} else {
						Timeout_error(cr);
					}
					return cr;
				}

				cr = commandAnalyze.Parse_Preliminary(data);
				if (cr.Return_Result == -124) {
					this.listener.onICWaitingOper();
				} else if (cr.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					this.listener.onError(-2001,
							"IC卡操作失败, 继续插卡");
				} else if (cr.Return_Result == -127) {
					logger.debug("磁条卡操作失败, 继续插卡");
					this.listener.onError(-2001,
							"磁条卡操作失败, 继续刷卡");
				} else if (cr.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					this.listener.onWaitingPin();
				} else {
					break;
				}
			}

			// Results other than -121, RESULT_TIMEOUT and 0 are returned as parsed, with no
			// further handling.
			if (cr.Return_Result == -121) {
				logger.debug("IC卡操作失败");
			} else if (cr.Return_Result == RESULT_TIMEOUT) {
				logger.debug("用户刷卡超时");
				this.listener.onTimeout();
			} else if (cr.Return_Result == 0) {

				logger.debug("cardbyte data: "
						+ Util.BinToHex(data, 0, data.length));

				ReturnData integrateData = parseStatEmvSwiperSecondEx(data,
						amount, null, Customer.HAN_XIN);

				// 应答结果
				cr.Return_Result = integrateData.getAckResult();
				// 原始银行卡数据
				cr.orignalTrack = integrateData.getData();
				// 终端号
				cr.Return_PSAMNo = integrateData.getKsn();
				cr.encTrack = integrateData.getCardData();
				// 三磁道数据
				cr.Return_PSAMTrack = integrateData.getCardData();

				cr.trackLengths = integrateData.getCardTrackEncypedLength();

				cr.trackLengths = integrateData.getCardTrackEncypedLength();

				cr.orignalTrackLengths = integrateData
						.getCardTrackLength();

				// 交易唯一标识号
				cr.Return_PSAMRandom = integrateData.getRandomData();

				// 卡号
				cr.Return_CardNo = integrateData.getCardNoData();
				// PAN
				cr.Return_ENCCardNo = integrateData.getCardNoData();
				cr.Return_PAN = integrateData.getPan();
				// 卡有效期
				cr.cardexpiryDate = integrateData.getCardValidDate();

				cr.Return_PSAMMAC = integrateData.getMac();

				cr.CardType = integrateData.getCardType();

				cr.Return_PSAMRandom = integrateData.getRandomData();

				if (integrateData.getRandom() != null)
					cr.Return_PSAMRandom = integrateData.getRandom();

				cr.CardSerial = integrateData.getCardSeriNo();

				cr.emvDataInfo = integrateData.getIc55Data();
			}
		} else {

			if (pending.data == null) {
				cr.Return_Result = RESULT_CRCERR;
				this.listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {

				cr = commandAnalyze.Parse_Preliminary(pending.data);

				logger.debug("应答信息错误，应答结果为" + Util.toHex(cr.Return_Result));
			}
		}
		return cr;
	}


	/**
	 * Transaction with the i36 command: the same random choice from trackMode[0], then a read loop
	 * that waits (secPeriod + 3) seconds per frame. Progress results -124, -122, -127, -117, -119,
	 * -120 and -118 keep the reading going, -116 returns at once, and anything else leaves the
	 * loop for a single final check. On success the card data is split into tracks 2 and 3, the
	 * KSN falls back to the PSAM number, and contactless results are classified by tag 9F10.
	 */
	public CommandReturn statEmvSwiperi36(byte mode, int samount, int supportPrefixValue,
			int choiceIcVersion, byte[] trackMode, byte[] iS_cardrandom,
			String commTerminalNo, byte[] commField33Data, int secPeriod,
			TransactionInfo statinfo, ProtocolType type, String encpwd) {

		logger.debug("I36交易命令");
		CommandReturn cr = new CommandReturn();

		byte[] trackMode8 = trackMode;

		byte[] cardrandom = null;
		userstop = false;

		String binary = Util.byteToBinaryStr(trackMode8[0]);

		char[] arr = binary.toCharArray();

		boolean[] random_04 = new boolean[8];

		for (int i = 7; i >= 0; i--) {
			if (arr[i] == '1') {
				random_04[7 - i] = true;
			} else {
				random_04[7 - i] = false;
			}
		}

		if (random_04[0] == false) {

			randomlength = 8;
		}else{
			randomlength = 4;
			cardrandom = iS_cardrandom;
		}


		PendingCommand pending = waitACK(CMD.getStatEmvSwiperCommandi36(
				mode,
				samount,
				supportPrefixValue, choiceIcVersion,
				trackMode8,
				cardrandom,
				commTerminalNo, commField33Data, statinfo, secPeriod, encpwd));

		if (pending.state == check_timeout) {
			cr.Return_Result = RESULT_TIMEOUT;
			logger.debug("没有收到应答信息");
		} else if (pending.state == check_exit) {
			cr.Return_Result = RESULT_EXIT;
			logger.debug("用户退出");
		} else if (pending.state != check_false) {

			// 发送成功
			this.listener.onWaitingOper();
			byte[] data = null;

			while (true) {

				int wait_time = (secPeriod + 3) * 1000;

				data = comm_read(wait_time);

				if (data == null) {
					if (userstop) {
						userstop = false;
						return cr;
					} else {
						Timeout_error(cr);
					}
					return cr;
				}

				cr = commandAnalyze.Parse_Preliminary(data);

				if (cr.Return_Result == -124) {
					this.listener.onICWaitingOper();
				} else if (cr.Return_Result == -122) {
					logger.debug("IC卡操作失败, 继续插卡");
					this.listener.onError(-2001,
							"IC卡操作失败, 继续插卡");
				} else if (cr.Return_Result == -127) {
					logger.debug("磁条卡操作失败, 继续插卡");
					this.listener.onError(-2001,
							"磁条卡操作失败, 继续刷卡");
				}else if (cr.Return_Result == -117) {
					logger.debug("使用非接卡");
					SWAP_CARD_STATUS = 0;
					this.listener.onNfcSwipingcard();
				}else if (cr.Return_Result == -116) {//读非接卡失败
					logger.debug("读非接卡失败");
					return cr;
				}else if (cr.Return_Result == -119) {//请移除卡片
					logger.debug("请移除卡片");
					this.listener.onRemoveCard(0,
							"请移除卡片");
				} else if (cr.Return_Result == -120) {
					logger.debug("提示用户输入密码");
					this.listener.onWaitingPin();
				} else if (cr.Return_Result == -118) {
					// 非接读卡中，继续等待
				}
				else {
					break;
				}
			}

			if (cr.Return_Result == -121) {
				logger.debug("IC卡操作失败");
			} else if (cr.Return_Result == -117) {
				logger.debug("读非接卡失败");
			}else if (cr.Return_Result == RESULT_TIMEOUT) {
				logger.debug("用户刷卡超时");
				// Command bytes 09 07 are tested only after the result checks, and they set the
				// result to 1.
				this.listener.onTimeout();
			}else if (data[3] == 9 && data[4] == 7) {
				cr.Return_Result = 1;
			}
			else if (cr.Return_Result == 0) {

				logger.debug("cardbyte data: "
						+ Util.BinToHex(data, 0, data.length));

				ReturnData integrateData = parseStatEmvSwiperSecondEx(data,
						secPeriod, type, null);

				// 应答结果
				cr.Return_Result = integrateData.getAckResult();
				// 原始银行卡数据
				cr.orignalTrack = integrateData.getData();
				// 终端号
				if (integrateData.getKsn() == null) {
					cr.Return_PSAMNo = integrateData.getPasmNo();
				} else {
					cr.Return_PSAMNo = integrateData.getKsn();
				}

				cr.encTrack = integrateData.getCardData();

				// 三磁道数据
				cr.Return_PSAMTrack = integrateData.getCardData();

				cr.trackLengths = integrateData.getCardTrackEncypedLength();

				cr.orignalTrackLengths = integrateData.getCardTrackLength();

				StringBuffer buf = new StringBuffer();

				if (cr.trackLengths != null && cr.trackLengths.length == 3) {
					buf.append("track1Length1:" + cr.trackLengths[0] + "\n");
					buf.append("track1Length2:" + cr.trackLengths[1] + "\n");
					buf.append("track1Length3:" + cr.trackLengths[2] + "\n");
				} else {
					buf.append("comret.trackLengths is null" + "\n");
				}

				if (cr.orignalTrackLengths != null
						&& cr.orignalTrackLengths.length == 3) {
					buf.append("orignalTrack1Length1:"
							+ cr.orignalTrackLengths[0] + "\n");
					buf.append("orignalTrack1Length2:"
							+ cr.orignalTrackLengths[1] + "\n");
					buf.append("orignalTrack1Length3:"
							+ cr.orignalTrackLengths[2] + "\n");
				} else {
					buf.append("comret.orignalTrackLengths is null" + "\n");
				}

				logger.debug("statEmvSwiperI21 ProtocolType buf.toString(): "
						+ buf.toString());

				// 从磁道数据中拆出二磁道、三磁道
				if (cr.trackLengths != null && cr.trackLengths.length == 3
						&& cr.Return_PSAMTrack != null
						&& cr.trackLengths[1] >= 0 && cr.trackLengths[2] >= 0
						&& cr.trackLengths[1] <= cr.Return_PSAMTrack.length
						&& cr.trackLengths[2] <= cr.Return_PSAMTrack.length
								- cr.trackLengths[1]) {
					// Reached only when both track lengths are non-negative and fit together
					// inside the card data; otherwise neither track array is set.
					cr.Return_Track2 = new byte[cr.trackLengths[1]];
					System.arraycopy(cr.Return_PSAMTrack, 0, cr.Return_Track2,
							0, cr.Return_Track2.length);
					if (cr.trackLengths[2] > 0) {
						cr.Return_Track3 = new byte[cr.trackLengths[2]];
						System.arraycopy(cr.Return_PSAMTrack,
								cr.trackLengths[1], cr.Return_Track3, 0,
								cr.Return_Track3.length);
					}
				}

				// 交易唯一标识号
				cr.Return_PSAMRandom = integrateData.getRandomData();

				// 卡号
				cr.Return_CardNo = integrateData.getCardNoData();
				// PAN
				cr.Return_ENCCardNo = integrateData.getCardNoData();
				cr.Return_PAN = integrateData.getPan();
				// 卡有效期
				cr.cardexpiryDate = integrateData.getCardValidDate();

				cr.Return_PSAMMAC = integrateData.getMac();

				cr.CardType = integrateData.getCardType();

				cr.Return_PSAMRandom = integrateData.getRandomData();

				cr.CardSerial = integrateData.getCardSeriNo();

				cr.emvDataInfo = integrateData.getIc55Data();

				cr.name = integrateData.getName();

				if ((trackMode8[0] & 0x40) != 0x40
						&& cr != null && cr.CardType == 3) {

					List<TlvData> list = Field55Test.parseFiled55Data(Util
							.BinToHex(cr.emvDataInfo, 0, cr.emvDataInfo.length));

					boolean has9F10 = false;

					for (TlvData tlvdata : list) {

						if ("9F10".equalsIgnoreCase(tlvdata.getTag())) {
							has9F10 = true;

							logger.debug("Sparrow 9F10: " + tlvdata.getValue());

							if (tlvdata.getValue().length() >= 22) {

								String temp9F10 = tlvdata.getValue().substring(
										18, 22);

								logger.debug("temp9F10: " + temp9F10);

								if ("0701".equalsIgnoreCase(temp9F10)) {
									logger.debug("apple pay");

									has9F10 = true;
									cr.nfcQuickType = 1;
									cr.nfcPayType = 1;
								} else if ("0702"
										.equalsIgnoreCase(temp9F10)) {

									logger.debug("android pay");
									has9F10 = true;
									cr.nfcQuickType = 1;
									cr.nfcPayType = 0;
								} else {
									logger.debug("实体 pay");
									has9F10 = true;
									cr.nfcQuickType = 0;
								}

							}

							break;
						}

					}

					logger.debug("是否存在Tag9F10: " + has9F10);
				}

			}
		} else {

			if (pending.data == null) {
				cr.Return_Result = RESULT_CRCERR;
				this.listener.onError(-1, "应答信息校验和错误");
				logger.debug("应答信息校验和错误");
			} else {

				cr = commandAnalyze.Parse_Preliminary(pending.data);

				logger.debug("应答信息错误，应答结果为" + Util.toHex(cr.Return_Result));
			}
		}
		return cr;
	}


	public void stopSearchDevices() {
		// Stops a discovery started by searchDevices or startScanDevice; without an adapter
		// nothing happens.
		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();
	}


	/**
	 * Formats the date as yyyyMMddHHmmss in the default time zone, fourteen digits that
	 * StringToBcd packs two per byte into seven bytes after the SYNC_TIME header; the buffer
	 * reserves exactly seven. Returns null when no reply arrives.
	 */
	public CommandReturn syncTime(Date date) {

		logger.debug("syncTime");

		byte[] reqBuf = new byte[ICommandConstant.SYNC_TIME.length + 7];

		SimpleDateFormat simpleformat = new SimpleDateFormat("yyyyMMddHHmmss");

		String format = simpleformat.format(date);

		byte[] dataBcd = Util.StringToBcd(format);

		// 导入包头
		System.arraycopy(ICommandConstant.SYNC_TIME, 0, reqBuf, 0,
				ICommandConstant.SYNC_TIME.length);

		System.arraycopy(dataBcd, 0, reqBuf,
				ICommandConstant.SYNC_TIME.length, dataBcd.length);

		comm_sendcmd(reqBuf);

		CommandReturn cr = null;

		byte[] receiveData = comm_read(NORMAL_TIMEOUT);

		if (receiveData != null) {

			logger.debug("receiveData: "
					+ Util.BinToHex(receiveData, 0, receiveData.length));

			cr = parseSyncTime(receiveData);

		} else {
			logger.debug("获取数据异常");
		}

		return cr;

	}


	/**
	 * Payload layout: a two-byte length equal to the pin and KSN lengths plus two, a pin length
	 * byte and the pin, then a KSN length byte and the KSN, all placed after the TRANS_PIN header.
	 * An eight-byte pin and a ten-byte KSN give length 20, bytes 0x00 0x14, in a 22-byte payload.
	 */
	public CommandReturn transPin(byte[] pin, byte[] ksn) {

		byte[] reqBuf = new byte[pin.length + 3 + 1 + ksn.length];

		reqBuf[0] = (byte) ((pin.length + 1 + 1 + ksn.length) / 256);
		reqBuf[1] = (byte) ((pin.length + 1 + 1 + ksn.length) % 256);

		reqBuf[2] = (byte) pin.length;

		System.arraycopy(pin, 0, reqBuf, 3, pin.length);

		reqBuf[pin.length + 3] = (byte) ksn.length;

		System.arraycopy(ksn, 0, reqBuf, pin.length + 4, ksn.length);

		logger.debug("transPin");

		byte[] data_t = new byte[ICommandConstant.TRANS_PIN.length
				+ reqBuf.length];

		// 导入包头
		System.arraycopy(ICommandConstant.TRANS_PIN, 0, data_t, 0,
				ICommandConstant.TRANS_PIN.length);

		System.arraycopy(reqBuf, 0, data_t,
				ICommandConstant.TRANS_PIN.length, reqBuf.length);

		comm_sendcmd(data_t);

		CommandReturn cr = null;

		byte[] receiveData = comm_read(NORMAL_TIMEOUT);

		if (receiveData != null) {

			logger.debug("receiveData: "
					+ Util.BinToHex(receiveData, 0, receiveData.length));

			cr = parseTransPin(receiveData);

		} else {
			logger.debug("获取数据异常");
		}

		return cr;
	}


	/**
	 * Builds a PAN block from "0", the PAN length in decimal and the PAN, padded with F to 16 hex
	 * digits: an eight-digit PAN gives "08", the PAN and six F. The block is XORed byte by byte
	 * with the decoded pin, so the pin must decode to at most eight bytes. The first 16 hex digits
	 * of the KSN, written twice, give the key material that SecurityUtils.subKey combines with a
	 * fixed eight-byte ASCII key.
	 */
	public CommandReturn transPinForKshua(String ksn, String pan, String pin) {

		String formatamount = "0" + pan.length() + pan;

		if (formatamount.length() < 16) {

			int length_plus = 16 - formatamount.length();
			for (int i = 0; i < length_plus; i++) {
				formatamount += "F";
			}
		}

		logger.debug("补位后的密码");

		byte[] paninfomationl = Util.HexToBin(formatamount);

		byte[] pinkeyl = Util.HexToBin(pin);

		for (int i = 0; i < pinkeyl.length; i++) {
			paninfomationl[i] = (byte) (paninfomationl[i] ^ pinkeyl[i]);
		}

		logger.debug("格式化后的pin:");

		String ksndes = ksn.substring(0, 16);

		logger.debug("ksndes:" + ksndes);

		byte[] masterkeyl = "12345678".getBytes();
		byte[] ksrndesll = Util
				.HexToBin(ksndes + ksndes);

		SecurityUtils secu = new SecurityUtils();

		byte[] temppinkey = secu.subKey(ksrndesll, masterkeyl);

		pinkeyl = temppinkey;

		logger.debug("本次临时密钥:");

		// transPin receives the fixed key bytes in its pin slot and the encrypted block in its KSN
		// slot.
		return transPin(masterkeyl, secu.encryptoCBCKey2(
				paninfomationl, pinkeyl));
	}


	public CommandReturn updateHomeScreen(String size,String base64str){
		// The frame comes from ICommandConstant.updateHomeScreenCommand; only the reply status is
		// parsed, and no reply gives RESULT_TIMEOUT.
		byte[] data = ICommandConstant.updateHomeScreenCommand(size,base64str);
		comm_sendcmd(data);

		CommandReturn cr = new CommandReturn();

		byte[] data_r = this.comm_read(NORMAL_TIMEOUT);

		
		if (data_r != null) {
			cr = commandAnalyze.Parse_Preliminary(data_r);
			logger.debug("返回结果："+cr.Return_Result);
		} else {
			Timeout_error(cr);
		}
		return cr;
	}

	
	public CommandReturn updateTerminalParameters(int update_flag, int aidcount,
			byte[] update_infomation) {

		// Sends IC parameters; publickeyRepair calls this with flag 0 and the index of the key
		// record being sent.
		logger.debug("IC卡参数下载命令");

		CommandReturn cr = new CommandReturn();

		comm_sendcmd(CMD.getUpdateTerminalParametersCommand(update_flag, aidcount,
				update_infomation));

		byte[] data_r = this.comm_read(NORMAL_TIMEOUT);

		if (data_r != null) {
			cr = commandAnalyze.Parse_Preliminary(data_r);

		} else {
			Timeout_error(cr);
		}

		return cr;
	}


	/**
	 * 上送一笔脱机交易记录
	 */
	public CommandReturn uploadOfflineTradeRecord(byte record_index) {
		// The frame is the UPLOAD_OFFLINE_TRADE_RECORD header with the record index as its last
		// byte. Unlike queryIcRecord, a single reply is read: result 0 is parsed, progress and
		// status values only go to the listener as codes 1, 2, 3 and 6, result 1 calls onTimeout,
		// unknown results give code 4 and no reply gives code 5. In those cases the CommandReturn
		// is returned unchanged.
		logger.debug("uploadOfflineTradeRecord");
		CommandReturn cr = new CommandReturn();
		byte[] data_t = new byte[ICommandConstant.UPLOAD_OFFLINE_TRADE_RECORD.length
				+ 1];

		System.arraycopy(ICommandConstant.UPLOAD_OFFLINE_TRADE_RECORD, 0,
				data_t, 0, ICommandConstant.UPLOAD_OFFLINE_TRADE_RECORD.length);

		data_t[data_t.length - 1] = record_index;

		comm_sendcmd(data_t);

		byte[] data_r = this.comm_read(NORMAL_TIMEOUT);

		if (data_r != null) {
			logger.debug("receiveData: "
					+ Util.BinToHex(data_r, 0, data_r.length));
			if (data_r[5] == (byte) 0x00) {
				parseUploadOfflineTradeRecord(cr, data_r);
			} else if (data_r[5] == (byte) 0x84) {// 已插入IC卡(无操作)状态
				listener.onUploadOfflineTradeRecord(1, "已插入IC卡，请勿拔出");
			} else if (data_r[5] == (byte) 0x86) {// IC卡操作失败
				listener.onUploadOfflineTradeRecord(2,
						"IC卡操作失败，请重新挥卡或者刷卡");
			} else if (data_r[5] == (byte) 0x8a) {// NFC通道读取数据中
				listener.onUploadOfflineTradeRecord(3, "NFC通道读取数据中，请勿拿走卡片");
			} else if (data_r[5] == (byte) 0x96) {// 脱机交易记录为空
				listener.onUploadOfflineTradeRecord(6, "脱机交易记录为空");
			} else if (data_r[5] == (byte) 0x01) {// 用户刷卡超时
				listener.onTimeout();
			} else {
				logger.debug("获取数据异常");
				listener.onUploadOfflineTradeRecord(4, "应答未知");
			}

		} else {
			logger.debug("获取数据异常");
			listener.onUploadOfflineTradeRecord(5, "未收到数据");
		}

		return cr;
	}
}
