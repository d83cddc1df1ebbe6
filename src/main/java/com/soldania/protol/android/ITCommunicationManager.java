/*
 * Drives a card-reader peripheral over either a Bluetooth link or an audio-jack link, chosen by
 * commMode, for card track, encryption, MAC, PIN, key renewal, external-operator and print
 * requests. Most public requests build a frame with ICommandConstant, write it with comm_sendcmd,
 * tell the listener what the device now waits for, then block in comm_read; the reply goes through
 * CommandAnalyze.Parse_Preliminary and, when it reports success, a command-specific parser.
 * Bluetooth replies get a two-byte length prefix before parsing. One instance is shared through
 * sharedInstance; openDevice must run before any request, and release tears everything down and
 * clears the instance.
 */
package com.soldania.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.soldania.android.bluetooth.BluetoothConnection;
import com.soldania.android.bluetooth.DeviceSearchListener;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.cswiper4.CSwiper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ITCommunicationManager
{	
    /**
     * Return codes of openDevice.
     */
    private static final int IT_SUCCESS =  0;
	private static final int IT_FAIL    = -1;
	
	public static final String VER = "IT_SDK_2.5.0.00_20140326";
	
	/**
	 * Print state written by EncodeData and read straight afterwards by the public Set_PtrData:
	 * prtdatasum is 0 when one frame holds all rows and 1 when a second frame is needed.
	 */
	private static int prtdatasum;
	private static int prtamount;
	private static byte[] printdata1;
    private static byte[] printdata2;
    
    /**
     * Reply wait in milliseconds for commands that do not wait on the cardholder.
     */
    private static int NORMAL_TIMEOUT = 5000;
    /**
     * Created by the first sharedInstance call and cleared only by release.
     */
    private static ITCommunicationManager m_Instance;
    
    private CommunicationListener listener;
	private Context context;
	private CSwiper cSwiperController;
	private BluetoothAdapter mBtAdapter;
	/**
	 * Raw list that searchDevices replaces with a fresh one at each search, together with the
	 * search listener kept in dsl.
	 */
	List bltDevicesList;
	DeviceSearchListener dsl;
	private CSwiperStateAdapter cSwiperListener;
	private ICommandConstant CMD;
	private BluetoothConnection bluetoothService;
	private final BroadcastReceiver mReceiver;
	CommandAnalyze commandAnalyze;
	public static final int BLUETOOTH  = 0;
	public static final int AUDIO = 1;
	/**
	 * Selects the transport used by every read and write; the constructor starts it at BLUETOOTH.
	 */
	private int commMode;
	Logger logger = Logger.getInstance(ITCommunicationManager.class);
	
	/**
	 * Acknowledgement states kept in AckData.AckOK; isAcceptSuccess only ever sets check_success
	 * or check_false.
	 */
	static int check_false = 2;
	private static int check_success = 1;
	private static int check_exit = 3;
	private static int check_timeout = 4;
	/**
	 * Codes written straight into Return_Result by Get_ExtCtrlConOperator and the public
	 * Set_PtrData.
	 */
	private static byte RESULT_TIMEOUT = 1; 				// 超时
	private static byte RESULT_CRCERR = -1;				//校验和错误
	private static byte RESULT_EXIT = 0x0a; 				//用户退出
    private static byte RESULT_DATALENERR = -0x09;			// 返回数据长度错误
	
	/**
	 * Reached only through sharedInstance. It switches Bluetooth on if it is off and registers the
	 * discovery receiver, which release unregisters.
	 */
	private ITCommunicationManager(final Context context,final CommunicationListener listener)
	{
		bltDevicesList = new ArrayList();
		commMode = BLUETOOTH;
		CMD = new ICommandConstant();
		mReceiver = new BluetoothDiscoveryReceiver(this);
		this.context = context;
		this.listener = listener;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    	// 如果没有打开蓝牙开关，打开之
    	if (mBtAdapter != null && !mBtAdapter.isEnabled()) mBtAdapter.enable();
		// Passed to CSwiper.GetInstance when openDevice runs in audio mode.
		cSwiperListener = new CSwiperStateAdapter(this);
		//打开蓝牙串口，设置数据处理者
		bluetoothService = BluetoothConnection.getInstance(this.context, new BluetoothReceiveCallback(this));
		
		//注册 广播接收
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED); 
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); 
		// The discovery-finished action goes in a second filter on the same receiver, and release
		// unregisters that receiver once.
		this.context.registerReceiver(mReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.context.registerReceiver(mReceiver, filter);
		
		commandAnalyze = new CommandAnalyze(null);
	}
	
	/**
	 * Packs the rows into at most two frames, each starting with a row-count byte and filling up
	 * to 400 bytes. Example: three rows encoding to 150 bytes each give running sums 150, 300 and
	 * 450. The first two stay under 400, so frame one holds rows 0–1 (301 bytes, count byte 2).
	 * The third row pushes the sum to 450, so frame two holds row 2 (151 bytes, count byte 1).
	 * Returns false when the running sum reaches 800 or frame two would exceed 400 bytes.
	 */
	private static boolean EncodeData(int prtamount, String[] data)
    {
        int dataSumTmp1 = 0;
        int dataSumTmp2 = 0;

        int prtdatalen1 = 0;
        int prtdatalen2 = -1;
        int prtdatarows2 = 0;

        int pos1 = 1;
        int pos2 = 1;
        boolean rets = false;

        ITCommunicationManager.prtamount = prtamount;
        byte[][] datatmp = new byte[data.length][];
        for (int i = 0; i < data.length; i++){
            //打印数据
        	datatmp[i] = new byte[data[i].length()];
        	datatmp[i] = SetFlagData(data[i]);
        }

        for (int i = 0; i < data.length; i++)
        {
            dataSumTmp1 += datatmp[i].length;
            // The running byte total divided by 400 gives the frame the current row falls into.
            // Because the total only grows, once a row lands in frame two every later row does as
            // well.
            prtdatasum = dataSumTmp1 / 400;
            switch (prtdatasum)
            {
                case 0:
                    dataSumTmp2 = dataSumTmp1;
                    // prtdatalen2 is the index of the last row in frame one; its start value of -1
                    // means no row, so a first row of 400 bytes or more leaves frame one empty.
                    prtdatalen2 = i;
                    break;
                case 1:
                    // Counts the rows from prtdatalen2 + 1 onward; prtdatalen1 is the byte size of
                    // frame two.
                    prtdatarows2 = i - prtdatalen2;
                    prtdatalen1 = dataSumTmp1 - dataSumTmp2;
                    break;
                default:
                	// Reaching 800 bytes or more aborts; the public Set_PtrData then reports
                	// RESULT_DATALENERR.
                	return rets;
            }
        }
        for (int i = 0; i <= prtdatasum; i++)
        {
            if (i == 0)
            {
            	printdata1 = new byte[dataSumTmp2+1];
                printdata1[0] = (byte)(prtdatalen2+1);
                for (int j = 0; j <= prtdatalen2; j++)
                {
                	System.arraycopy(datatmp[j], 0, printdata1, pos1, datatmp[j].length);
                    pos1 += datatmp[j].length;
                }
            }
            else
            {
            	printdata2 = new byte[prtdatalen1+1];
                printdata2[0] = (byte)prtdatarows2;
                // Copies the frame-two rows, which start right after the last frame-one row.
                for (int j = prtdatalen2 + 1; j <= prtdatarows2 + prtdatalen2; j++)
                {
                	System.arraycopy(datatmp[j], 0, printdata2, pos2, datatmp[j].length);
                    pos2 += datatmp[j].length;
                }
            }
        }
        // Catches frame two overflowing, e.g. a single 500-byte first row: frame one is empty and
        // frame two would need 501 bytes.
        if (prtdatalen1 + 1 > 400){
            return rets;
        }
        rets = true;
        return rets;
	}
	
	/**
	 * Encodes the row as GB2312 and keeps its byte length. The first output byte merges the low
	 * nibbles of the first two input bytes, and the second is overwritten with the remaining
	 * payload length. For example, "12ABC" gives 0x31, 0x32, 'A', 'B', 'C', which becomes 0x12, 3,
	 * 'A', 'B', 'C'. The string must encode to at least two bytes.
	 */
	public static byte[] SetFlagData(String data)
    {
        //标识+长度
        byte[] tmp = null;
    	try{
    		tmp = data.getBytes("GB2312");
    	}catch(UnsupportedEncodingException ex){
    		ex.printStackTrace();
    	}
        byte[] cmd = new byte[tmp.length];
        cmd[0] = (byte)(((tmp[0] << 4) & 0xff) | (tmp[1] & 0xf));
        cmd[1] = (byte)(tmp.length - 2);
        System.arraycopy(tmp, 2, cmd, 2, tmp.length - 2);
        return cmd;
    }
	/**
	 * 校验和错误
	 * @param ret
	 */
	private void CRC_error(CommandReturn ret)
	{
		// Called by the request methods when comm_read or exchangeData returns nothing. It marks
		// ret with CommandAnalyze's CRC error code and reports error code 2 to the listener.
		if (ret != null)
        {
            ret.Return_Result = commandAnalyze.RESULT_CRCERR;
            listener.onError(2, "数据校验和错误");
            logger.debug("返回结果"+ Util.toHex(ret.Return_Result));
            logger.error("校验和错误");
        }
	}
	
	/** 
	 * 发送打印数据
	 */
	private CommandReturn Set_PtrData(int printType, int printPage, int charRows, byte[] data, int count)
    {
        // 发送打印请求
		comm_sendcmd(CMD.RQUEST_PRTDATA(printType, printPage, charRows, data));
        // 读取返回数据
        CommandReturn ret = new CommandReturn();
        // count is in seconds, plus three seconds of margin; count 10 waits 13000 ms.
        byte[] buf = comm_read((count + 3) * 1000);
        if (buf != null)
        {
            // 初步解析
            ret = commandAnalyze.Parse_Preliminary(buf);
        }
        else
        {
        	CRC_error(ret);
        }
        return ret;
    }
	
	/**
	 * 超时错误
	 * @param ret
	 */
	private void Timeout_error(CommandReturn ret)
	{
		if (ret != null)
        {
            ret.Return_Result = commandAnalyze.RESULT_TIMEOUT;
            listener.onTimeout();
            logger.debug("返回结果"+ Util.toHex(ret.Return_Result));
            logger.error("命令处理超时");
        }
	}
	
	/**
	 * 用户退出
	 * @param ret
	 */
	private void Exit_error(CommandReturn ret)
	{
		
		if (ret != null)
        {
            ret.Return_Result = commandAnalyze.RESULT_EXIT;
            listener.onTimeout();
            logger.debug("返回结果"+ Util.toHex(ret.Return_Result));
            logger.error("用户退出");
        }
	}
	
	/**
	 * 读通信端口数据
	 * @param timeOutMillis
	 * @return
	 */
	private synchronized byte[] comm_read(long timeOutMillis)
    {
        byte[] buf = null;
        if (commMode == AUDIO)
        {
            buf = cSwiperController.read(timeOutMillis);
        }
        else if (commMode == BLUETOOTH)
        {
        	logger.debug("Bluetooth comm_sendcmd");
        	byte[] tmp = bluetoothService.read((int)timeOutMillis);
        	if (tmp != null)
        	{
	            buf = new byte[tmp.length + 2];
	            buf[0] = (byte)(tmp.length / 256);
	            buf[1] = (byte)(tmp.length % 256);
	            System.arraycopy(tmp, 0, buf, 2, tmp.length);
        	}
        }
        return buf;
    }
	
	/**
	 * 写通信端口数据
	 * @param cmd
	 */
	private synchronized void comm_sendcmd(byte[] cmd) 
	{
        if (commMode == AUDIO)
        {
            cSwiperController.write(cmd);
        }else if (commMode == BLUETOOTH)
        {
        	logger.debug("Bluetooth comm_sendcmd");
            bluetoothService.write(cmd);
        }
    }
	
	/**
	 * 读写通信端口数据
	 * @param data
	 * @param __timeOutMillis
	 * @return
	 */
	private synchronized byte[] exchangeData(byte[] data, long __timeOutMillis)
	{
		byte[] buf = null;
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // data must not be null, because its length is logged before sending.
        logger.debug("------elvotro send:" + Util.BinToHex(data, 0, data.length));

        if (commMode == AUDIO)
        {
            logger.debug("Audio exchangeData");
            byte[] tmp = cSwiperController.sendData(data, __timeOutMillis);
            if (tmp != null)
            {
                buf = new byte[tmp.length + 2];
                buf[0] = (byte)(tmp.length / 256);
                buf[1] = (byte)(tmp.length % 256);
                System.arraycopy(tmp, 0, buf, 2, tmp.length);
            }
        }
        else if (commMode == BLUETOOTH)
        {
        	logger.debug("Bluetooth exchangeData");
            byte[] tmp = bluetoothService.exchange(data, (int)__timeOutMillis);
            if (tmp != null)
            {
                buf = new byte[tmp.length + 2];
                buf[0] = (byte)(tmp.length / 256);
                buf[1] = (byte)(tmp.length % 256);
                System.arraycopy(tmp, 0, buf, 2, tmp.length);
            }
        }
        return buf;
    }
	
	/**
	 * Waits NORMAL_TIMEOUT for one reply. It stores the raw bytes in Ack_Recv so a caller can tell
	 * no reply (null) from a refusal, and maps a result byte of 0x80 to check_success and anything
	 * else to check_false.
	 */
	private AckData isAcceptSuccess()
	{
		AckData ackData = new AckData(this);
        byte[] data = comm_read(NORMAL_TIMEOUT);
        ackData.Ack_Recv = data;
        if (data != null)
        {
            byte result = commandAnalyze.Parse_ReturnResult(data);
            // The cast makes 0x80 compare as the signed byte -128, which is what
            // Parse_ReturnResult returns as a byte.
            if (result == (byte)0x80)
            {
                logger.error("recv ack ok");
                ackData.AckOK = check_success;
            }
            else
            {
                logger.error("recv ack false");
                ackData.AckOK = check_false;
            }
        }
        else
        {
            logger.error("recv ack null");
            ackData.AckOK = check_false;
        }
        return ackData;
    }
	
	/**
	 * 发送命令并等待应答
	 * @param cmd
	 * @return
	 */
	private AckData waitACK(byte[] cmd)
	{
		AckData ackData = new AckData(this);
        comm_sendcmd(cmd); 
        
        ackData = isAcceptSuccess();
        
        return ackData;
        
	}
	
	/**
	 * 获取ITCommunicationManager的单例对象
	 * @param context
	 * @param listener
	 * @return
	 */
	public static ITCommunicationManager sharedInstance(Context context, CommunicationListener listener)
	{
		if (m_Instance == null)
		{
			m_Instance = new ITCommunicationManager(context,listener);
		}
		return m_Instance;
	}
	
	/**
	 * 获取刷卡信息
	 * @param TimeOut 超时时间
	 * @return
	 */
    public CommandReturn Get_CardTrack(int TimeOut)
    {
    	comm_sendcmd(CMD.RQUEST_CARD(TimeOut));
        
        listener.onWaitingcard();
        
        // 读取返回数据
        CommandReturn ret = new CommandReturn();
        byte[] buf = comm_read((TimeOut + 3) * 1000);
        if (buf != null)
        {
            // 初步解析
            ret = commandAnalyze.Parse_Preliminary(buf);
            // 磁道解析
            if (ret.Return_RecvData != null && ret.Return_Result == 0)
            {
                ret = commandAnalyze.Parse_Track(ret.Return_RecvData, ret);
            }
        }
        else
        {
        	CRC_error(ret);
        }
        return ret;
    }

    /**
     * 获取加密的磁道信息
     * @param TimeOut 超时时间
     * @return
     */
    public CommandReturn Get_EncTrack(int DecMode, int PSAMIndex, byte[] AppNo, int TimeOut)
    {
    	comm_sendcmd(CMD.RQUEST_GETDES(DecMode, PSAMIndex, AppNo, TimeOut));

        listener.onWaitingcard();

        CommandReturn ret = new CommandReturn();

        byte []buf = comm_read((TimeOut + 3) * 1000);
        if (buf != null)
        {
            // 初步解析
            ret = commandAnalyze.Parse_Preliminary(buf);
            // 磁道解析
            if (ret.Return_RecvData != null && ret.Return_Result == 0)
            {
                ret = commandAnalyze.Parse_DES(ret.Return_RecvData, ret);
            }
        }
        else
        {
        	CRC_error(ret);
        }
        return ret;
    }
    
    
    /**
     * No cardholder step, so it waits only NORMAL_TIMEOUT and skips any listener callback.
     */
    public CommandReturn Get_DataEnc(int DecMode, int PSAMIndex, byte[] AppNo, byte[] Data)
    {
    	comm_sendcmd(CMD.RQUEST_GETDATAENC(DecMode, PSAMIndex, AppNo, Data));
        // 读取返回数据
        CommandReturn ret = new CommandReturn();
        byte[] buf = comm_read(NORMAL_TIMEOUT);
        if (buf != null)
        {
            ret = commandAnalyze.Parse_Preliminary(buf);
            logger.debug("返回结果："+ret.Return_Result);
            if (ret.Return_RecvData != null && ret.Return_Result == 0)
            {
                ret = commandAnalyze.Parse_GetDataEnc(ret);
            }
        }
        else
        {
        	CRC_error(ret);
        }

        return ret;
    }

    /**
     * 计算MAC
     * @return
     */
    public CommandReturn Get_MAC(int DecMode, int PSAMIndex, byte[] AppNo, byte[] Pin)
    {
    	logger.debug("getMAC()");
    	comm_sendcmd(CMD.RQUEST_GETMAC(DecMode, PSAMIndex, AppNo, Pin, false));
        // 读取返回数据
        CommandReturn ret = new CommandReturn();
        byte[] buf = comm_read(NORMAL_TIMEOUT);
        
        if (buf != null)
        {
            // 初步解析
            ret = commandAnalyze.Parse_Preliminary(buf);
            logger.debug("返回结果："+ ret.Return_Result);
            // Mac解析
            if (ret.Return_RecvData != null && ret.Return_Result == 0)
            {
                ret = commandAnalyze.Parse_GetMAC(ret);
            }
        }
        else
        {
        	CRC_error(ret);
        }
        return ret;
    }
    
    /**
     * Only the preliminary parse runs, so Return_Result alone carries the check outcome.
     */
    public CommandReturn Get_CheckMAC(int DecMode, int PSAMIndex, byte[] AppNo, byte[] Pin)
	{
    	logger.debug("CheckMAC()");
		// 发送命令
		comm_sendcmd(CMD.RQUEST_CHECKMAC(DecMode, PSAMIndex, AppNo, Pin));
		// 读取返回数据
		CommandReturn ret = new CommandReturn();
		byte[] buf = comm_read(NORMAL_TIMEOUT);
		if (buf != null)
		{
			// 初步解析
			ret = commandAnalyze.Parse_Preliminary(buf);
			logger.debug("返回的结果："+ ret.Return_Result);

		}
		else
		{
			CRC_error(ret);
		}
		return ret;
	}
    
    /**
     * Notifies onWaitingPin after sending, because the device now waits on PIN entry for up to
     * TimeOut seconds.
     */
    public CommandReturn Get_PIN(int DecMode, int PSAMIndex, byte[] AppNo,byte[] AccountID,byte[] Pin, int TimeOut)
    {
    	comm_sendcmd(CMD.RQUEST_GETPIN(DecMode,PSAMIndex, AppNo, AccountID, Pin, TimeOut));
        
        listener.onWaitingPin();

        CommandReturn ret = new CommandReturn();
        byte[]buf = comm_read((TimeOut + 3) * 1000);
        if (buf != null)
        {
            ret = commandAnalyze.Parse_Preliminary(buf);
            logger.debug("返回结果："+ret.Return_Result);
            if (ret.Return_RecvData != null && ret.Return_Result == 0)
            {
                ret = commandAnalyze.Parse_PIN(ret.Return_RecvData, ret);
            }
        }
        else
        {
        	CRC_error(ret);
        }
        return ret;

    }
    
    /**
     * Builds the frame through the static builder rather than the CMD instance.
     */
    public CommandReturn Get_RenewKey(int PSAMIndex, byte[] AppNo,byte[] KeyIndex,byte[] NewKey)
    {
    	comm_sendcmd(ICommandConstant.RQUEST_RENEWKEY(PSAMIndex, AppNo, KeyIndex, NewKey));
    	CommandReturn ret = new CommandReturn();
        byte[] buf = comm_read(NORMAL_TIMEOUT);
        if (buf != null)
        {
            ret = commandAnalyze.Parse_Preliminary(buf);
            logger.debug("返回结果："+ret.Return_Result);
        }
        else
        {
        	CRC_error(ret);
        }
    	return ret;
    	
    }
    
    /**
     * Uses PSAM index 0.
     */
    public CommandReturn Get_RenewKey(byte[] AppNo,byte[] KeyIndex,byte[] NewKey)
    {
    	return Get_RenewKey(0, AppNo, KeyIndex, NewKey);
    }

    /**
     * @param timeout 超时时间
     * @return
     */
    public CommandReturn Get_ExtCtrlConOperator(int extpsamidx, int pstidx, int pdc, int pst, byte psttype, byte[] psamno, byte[] key, byte[] pin, int timeout)
    {
       
        byte[] cmd_send = null;

        cmd_send = CMD.RQUEST_ExtCtrlConOper(extpsamidx, pstidx, pdc, pst, psttype, psamno, key, pin, timeout);
        
        CommandReturn ret = new CommandReturn();
        
        AckData ack = waitACK(cmd_send);
        
        if (ack.AckOK == check_timeout)
        {
        	ret.Return_Result = RESULT_TIMEOUT;
        	logger.error("没有收到应答信息");
        	if (commMode == AUDIO)
        	{
        		cSwiperController.pausesAudio(false);
        	}
        }
        else if (ack.AckOK == check_exit)
        {
        	ret.Return_Result = RESULT_EXIT;
        	logger.error("用户退出");
        	if (commMode == AUDIO)
        	{
        		cSwiperController.pausesAudio(false);
        	}
        }
        else if (ack.AckOK == check_false)
        {
        	//校验和错误
        	if (ack.Ack_Recv == null)
            {
        		ret.Return_Result = RESULT_CRCERR;
        		listener.onError(-1, "应答信息校验和错误");
        		logger.error("应答信息校验和错误");
        		if (commMode == AUDIO)
            	{
            		cSwiperController.pausesAudio(false);
            	}
            }
        	else
        	{
        		 ret = commandAnalyze.Parse_Preliminary(ack.Ack_Recv);
        		 logger.debug("应答信息错误，应答结果为"+ Util.toHex(ret.Return_Result));
        		 if (commMode == AUDIO)
             	{
             		cSwiperController.pausesAudio(false);
             	}
        	}
        }
        else
        {
        	listener.onWaitingOper();
        	// 读取返回数据
        	byte[] buf = comm_read((timeout + 3) * 1000);
        	if (buf != null)
        	{
        		ret = commandAnalyze.Parse_Preliminary(buf);
        		if (ret.Return_RecvData != null && ret.Return_Result == 0)
        		{
        			// The external PSAM index goes to the parser along with the payload.
        			ret = commandAnalyze.parse_ExtCtrlOper(extpsamidx,ret.Return_RecvData, ret);
                	
        		}
        	}
        	else
        	{
        		CRC_error(ret);
        	}
        	if (commMode == AUDIO)
        	{
        		cSwiperController.pausesAudio(false);
        	}
        	
        }
        return ret;

        	
    }
    
    /**
     * 读外接PSAM号
     * @return
     */
    public CommandReturn Get_ExtPsamNo()
    {
        // 发送命令
        CommandReturn ret = new CommandReturn();
        byte[] buf = exchangeData(ICommandConstant.RQUEST_GEEXTTKSN, 5 * 1000);
        if (buf != null)
        {
            logger.debug("read data " + Util.BinToHex(buf, 0, buf.length));
            ret = commandAnalyze.Parse_Preliminary(buf);
            logger.debug("返回结果："+ ret.Return_Result);
            if (ret.Return_RecvData != null)
            {
                ret = commandAnalyze.Parse_PSAMExtNo(ret);
            }
        }
        else
        {
        	CRC_error(ret);
        }
        return ret;
    }
    
    /**
     * 退出交互
     * @return
     */
    public CommandReturn Get_CommExit()
    {
    	comm_sendcmd(ICommandConstant.RQUEST_EXIT);
        
        // 读取返回数据
        CommandReturn ret = new CommandReturn();
        byte[] buf = comm_read(NORMAL_TIMEOUT);
        if (buf != null)
        {
            // 初步解析
            ret = commandAnalyze.Parse_Preliminary(buf);
        }
        else
        {
            CRC_error(ret);
        }
        if (commMode == AUDIO)
    	{
    		cSwiperController.pausesAudio(false);
    	}
        return ret;
    }
    
    /**
     * Only logs; it sends nothing to the device.
     */
    public void comm_reset()
    {
    	try
        {
            logger.error("撤销上次命令");
        }
        catch (Exception ex)
        {
        }
    }
    
  //设置与通信装置的连接模式  0--蓝牙连接模式     1.音频连接模式
    public void setCommMode(int commMode)
    {
        this.commMode = commMode;
    }

    public int getCommMode()
    {
        return this.commMode;
    }
    
    /**
     * Clears the singleton so the next sharedInstance builds a fresh one. The broadcast receiver
     * is unregistered in either mode.
     */
    public void release()
    {
    	if (commMode == AUDIO)
        {
    		logger.debug("Audio closeResource");
    		cSwiperController.deleteCSwiper();
    		cSwiperController.unregisterServiceReceiver();
        }
        else if (commMode == BLUETOOTH)
        {
        	logger.debug("Bluetooth closeResource");
        }
        if (mReceiver != null)
        	this.context.unregisterReceiver(mReceiver);
        bluetoothService.destroy();
        m_Instance = null;
    }
    
    /**
     * 打开设备
     * @return
     */
    public int openDevice(String bluetoothAddress)
    {
    	int Fun_RetMSg = IT_FAIL;
    	 if (commMode == AUDIO)
         {
    		 try
    	     {
    	        Thread.sleep(100);
    	     }
    	     catch (InterruptedException e)
    	     {
    	          e.printStackTrace();
    	     }
    		 cSwiperController = CSwiper.GetInstance(context, cSwiperListener);
    		 
    		 logger.debug("Audio openDevice");
    		 cSwiperController.registerServiceReceiver();
    		 //启动刷卡器
    		 Fun_RetMSg = cSwiperController.open();
         }
         else if (commMode == BLUETOOTH)
         {
        	 logger.debug("Bluetooth openDevice" + bluetoothAddress);
        	 // Enabling is asynchronous, so the 200 ms pause gives the adapter time before the
        	 // connection attempt.
        	 if (!mBtAdapter.isEnabled()){
        		 mBtAdapter.enable();
        		 //确保蓝牙处于enable状态
        		 try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
        	 }
        	 //确保蓝牙处于enable状态并且为未扫描状态
        	 if (mBtAdapter != null && mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery(); 
        	//连接远程蓝牙设备
    		if(bluetoothService.connect(bluetoothAddress))
    			Fun_RetMSg=IT_SUCCESS;
    		else 
    			Fun_RetMSg=IT_FAIL;
         }
         return Fun_RetMSg;
    }
    
    /**
     * 关闭设备
     */
    public void closeDevice()
    {
    	if (commMode == AUDIO)
        {
    		logger.debug("Audio CloseDevice");
    		cSwiperController.stopCSwiper();
        }
        else if (commMode == BLUETOOTH)
        {
        	logger.debug("Bluetooth CloseDevice");
        	bluetoothService.disconnect();
        }
    }
    
    /**
     * 判断设备是否可以使用，蓝牙连接模式下蓝牙连接以及握手是否成功
     * @return
     */
	public boolean isConnected()
	{
		boolean isConnected = false;
		if (commMode == AUDIO)
        {
   		 	isConnected = cSwiperController.isDevicePresent();
        }
        else if (commMode == BLUETOOTH)
        {
        	isConnected = bluetoothService.isConnected();
        }
        return isConnected;
	}
	
	 /**
	  * charRows becomes prtamount for the frames, and count sets each reply wait to count + 3
	  * seconds. One frame is sent as type 1, page 1. Two frames are sent as type 1 then type 2,
	  * both page 2, and only the second frame's result is returned.
	  */
	 public CommandReturn Set_PtrData(int charRows, String[] str,int count){
	    	CommandReturn ride = new CommandReturn();
        	if(EncodeData(charRows, str)){
	        	if(prtdatasum == 0){
	        		ride = Set_PtrData(1,1,prtamount, printdata1,count);        
	        	}else if(prtdatasum == 1){
	        		Set_PtrData(1,2,prtamount, printdata1,count);
	        		ride = Set_PtrData(2,2,prtamount, printdata2,count);
	        	}
	        }else{
	        	ride.Return_Result = RESULT_DATALENERR;
	        }
	    	return ride;		
	}
	 
	 public String getLibVersion(){
    	return VER;
    }
	 
    public CommunicationListener getlistener() {
		return listener;
	}
    
	/**
	 * 搜索设备
	 * @param dsl
	 */
	public void searchDevices(DeviceSearchListener dsl){
		if (commMode == BLUETOOTH){
			this.dsl = dsl;
			bltDevicesList = new ArrayList();
			if (mBtAdapter != null) mBtAdapter.startDiscovery();
		}
	}
	
	/**
	 * 停止扫描
	 */
	public void stopSearchDevices(){
		if (commMode == BLUETOOTH){
			if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
		}
	}
}
