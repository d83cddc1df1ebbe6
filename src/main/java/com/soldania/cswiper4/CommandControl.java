/*
 * Singleton that exchanges framed byte messages with an audio-jack device through a Logger2
 * connection's WaitAckResult input and SignalOutputStream output. connect builds that connection
 * once, using either the F2F or the FSK pair of sample parameters. setf2fFrequency and
 * setfskFrequency retune those shared parameter objects and push them to any open streams. submit
 * writes a message and then collects the reply, read collects without sending, and write sends
 * without waiting. Replies are a two-byte length followed by that many bytes, reassembled in
 * recvAllBuffer, and all calls share the inused, isConnect and stopReceive flags.
 */
package com.soldania.cswiper4;

import android.os.Build;
import android.os.Environment;

import com.elvotro.mackey.ConstantMacKey;
import com.soldania.android.audio.AudioDataException;
import com.soldania.android.audio.AudioReadException;
import com.soldania.android.audio.Logger2;
import com.soldania.android.audio.SignalOutputStream;
import com.soldania.android.audio.WaitAckResult;
import com.soldania.android.data.CommandType;
import com.soldania.android.data.SampleParameters;
import com.soldania.android.db.PhoneParameter;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.TypeConversion;
import com.soldania.protol.android.Customer;
import com.soldania.protol.android.DESede;

import java.io.IOException;

public class CommandControl {
	public static Logger logger = Logger.getInstance(CommandControl.class);
	/**
	 * The constructor is private, so getInstance is the sole access point and every caller shares
	 * the connection and buffers below.
	 */
	private static CommandControl instance = new CommandControl();
	/**
	 * Multiplier that setf2fFrequency applies to the base frequencies; setfskFrequency keeps it at
	 * 1.
	 */
	int frequency;
	int insampleF;
	int outsampleF;
	/**
	 * The matching frequency setter later overwrites each set's sample rate, zero and one
	 * frequencies and symbol rate.
	 */
	SampleParameters inf2fCodeParams = new SampleParameters(4000, 2000, 8000,
			2, 2000, CommandType.F2FTYPE);
	SampleParameters outf2fCodeParams = new SampleParameters(4000, 2000, 16000,
			2, 2000, CommandType.F2FTYPE);
	SampleParameters infskCodeParams = new SampleParameters(2000, 1000, 8000,
			2, 1000, CommandType.F2FTYPE);
	SampleParameters outfskCodeParams = new SampleParameters(2200, 1200, 16000,
			2, 1200, CommandType.FSKTYPE);
	/**
	 * Created by connect and nulled by closeConnect; in and out are opened from it and are not
	 * cleared on close.
	 */
	private Logger2 socket = null;
	public WaitAckResult in = null;
	public SignalOutputStream out = null;
	/**
	 * Set while connect, read, submit or write runs, and cleared on their normal and IOException
	 * exits; GetUsedState exposes it.
	 */
	private boolean inused=false;
	/**
	 * When non-null, submit and write send the bytes DESede.calmac1 returns for the data and this
	 * key, not the raw data.
	 */
	private byte[] check_key=Util.HexToBin(ConstantMacKey.getMacKey(Customer.HE_RONG_TONG.ordinal()));
	/**
	 * Ends the receive loops. It is set when a full frame has arrived or on a status-2 read
	 * result, and by closeConnect.
	 */
	private boolean stopReceive = false;
	/**
	 * Replaced by the array insertEnoughLengthBuffer returns on each append, so later calls reuse
	 * whatever array that was.
	 */
	private byte recvAllBuffer[] = new byte[2048];//一条完整命令的接收缓冲器
	/**
	 * Holds the two length bytes at offset 0 and the payload after them, so a declared length
	 * above 1022 does not fit. The loops rethrow an ArrayIndexOutOfBoundsException from that read
	 * as an IOException.
	 */
	private byte recvbuf[] = new byte[1024];//一包数据的最大长度
	private int recvAllBufferIndex = 0;
	private boolean isConnect=false;
	private byte  headerLen=5;
	private byte recHeader[]=new byte[headerLen];
	int keepTime=0;

	private CommandControl() {
	}
	
	/**
	 * Drops the manufacturer when the model already begins with it (case-sensitive): "Maker" with
	 * "Maker X1" gives "MAKER X1", not "MAKER MAKER X1".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model.toUpperCase();
		} else {
			return manufacturer.toUpperCase() + " " + model.toUpperCase();
		}
	}
	public static String getDeviceOS() {
		String device_os = Build.VERSION.RELEASE;
		return device_os.toUpperCase();
	}

	public static CommandControl getInstance() {
		return instance;
	}

	public boolean GetUsedState()
	{
		return inused;
	}
	/**
	 * Clears the socket and the flags so a later connect starts fresh; a failure in socket.close
	 * is only logged, and the flags are still reset.
	 */
	public void closeConnect() throws IOException {
		try {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch(Exception e){
				logger.error("未能关闭连接");
			}
			socket = null;
			inused=false;
			isConnect=false;
			stopReceive=true;
		} catch (Exception ex) {
			isConnect=false;
			stopReceive=true;
			inused=false;
		}
		logger.debug("关闭连接");
	}

	public synchronized boolean connect(int voice, boolean outType, 
			PhoneParameter m_phoneparam) throws IOException {
		inused=true;
		try {
			// An existing connection is reused unchanged, so a new outType or new phone parameters
			// take effect only after closeConnect.
			if (!isConnect) {
				if (outType)
					socket = new Logger2(true, inf2fCodeParams, outf2fCodeParams,
							m_phoneparam);
				else
					socket = new Logger2(true, infskCodeParams, outfskCodeParams,
							m_phoneparam);
				boolean pauses = false;
				int pausestype = Integer.valueOf(m_phoneparam.getPausestype());
				if (pausestype == 1)
					pauses = true;
				// isSoundeffect of 1 opens both streams with their boolean flag true, and any
				// other value opens them with false. headlength goes to openOutput in both cases.
				if (Integer.valueOf(m_phoneparam.isSoundeffect) == 1) 
				{
					// the pause flag is evaluated but not passed to the input
					Boolean.valueOf(pauses);
					in = socket.openInput(true);
					out= socket.openOutput(Boolean.valueOf(true),Integer.valueOf(m_phoneparam
							.getHeadlength()));
				} 
				else 
				{
					logger.debug("not need audioeffect");
					Boolean.valueOf(pauses);
					in = socket.openInput(false);
					out = socket.openOutput(Boolean.valueOf(false),Integer.valueOf(m_phoneparam.getHeadlength()));
				}
				// Applies the same parameter pair chosen for the Logger2 to the opened streams,
				// with headlength going to the output.
				if (outType) {
					in.setCodeParams(inf2fCodeParams);
					out.setCodeParams(outf2fCodeParams, Integer.valueOf(m_phoneparam
							.getHeadlength()));
				} else {
					out.setCodeParams(outfskCodeParams, Integer.valueOf(m_phoneparam
							.getHeadlength()));
					in.setCodeParams(infskCodeParams);
				}
				// Unless the logger's local level is 4, both directions are recorded to
				// timestamped files under swiper/ on external storage, named in_<millis>.wav and
				// out_<millis>.wav.
				if (logger.getLocalLevel() != (byte) 4) {
					in.setRecordFile(Environment.getExternalStorageDirectory()
							.getAbsolutePath() + java.io.File.separator+ "swiper"
									+ java.io.File.separator, "in_"
									+ new java.util.Date().getTime() + ".wav");
					in.setRecordEnabled(true);
					out.setRecordFile(Environment.getExternalStorageDirectory()
							.getAbsolutePath() + java.io.File.separator
							+ "swiper" + java.io.File.separator, "out_"
									+ new java.util.Date().getTime() + ".wav");
					out.setRecordEnabled(true);
				}
				// voice becomes the input wait time until read or submit replaces it with their
				// own argument.
				in.setWaitTime(voice);
				isConnect=true;
				stopReceive=false;
				logger.debug("连接完成");
			}
		} catch (IOException e) {
			inused=false;
			isConnect=false;
			closeConnect();
			throw e;
		}
		// Reached on a new connection or when already connected, and isConnect is true in both
		// cases.
		inused=false;
		return isConnect;
	}

	public boolean isConnect()
	{
		return isConnect;
	}
	
	/**
	 * Needs a prior connect, because in is assigned only there.
	 */
	public void pauses(boolean flag) {
		in.setPaused(flag);
	}

	//服务器下发命令时的接收数据处理
	public synchronized byte[] read(int inf) throws IOException {
		// Receives one frame without sending anything first, and inf replaces the input wait time.
		// Returns null when not connected, on a status-2 read result, on a header shorter than two
		// bytes, or when nothing is collected. Otherwise it returns a copy of exactly the
		// collected bytes, length prefix included.
		try {
			inused=true;
			if(!isConnect)
			{
				inused=false;
				return null;
			}
			recvAllBufferIndex = 0;
			stopReceive = false;
			in.setWaitTime(inf);
			try {
				while (in!=null&&!stopReceive) {
					int hperHeadLenIndex = in.read(recvbuf, 0, 2);
					if(in.getReadResult().getStatus()==2)
					{
						logger.debug("接收到的数据错误");
						stopReceive=true;
						inused=false;
						return null;
					}
					if(hperHeadLenIndex<2)
					{// the two-byte length header was not fully read
						inused=false;
						return null;
					}
					
					short messageLen = 0;//报文数据的长度
					// messageLen is a signed short, so a prefix above 32767 comes out negative.
					messageLen = TypeConversion.bytesToShortEx(recvbuf, 0);
					int recvCount = 0;//总共收到的字节数
					try {
						// The +2 counts the prefix, so recvCount is the total taken on this pass
						// even if in.read returns fewer than messageLen bytes.
						recvCount = in.read(recvbuf, 2, messageLen)+2;
					} catch (ArrayIndexOutOfBoundsException e) {
						recvCount = 2;
						e.printStackTrace();
						throw new IOException("received length does not fit the buffer", e);
					}
					
					//拼包
					recvAllBuffer=TypeConversion.insertEnoughLengthBuffer(recvAllBuffer,recvAllBufferIndex, 
							recvbuf, 0, recvCount, 512);
					recvAllBufferIndex+=recvCount;
					// Completion compares the latest prefix with the accumulated count minus two.
					// For example, prefix 10 with 12 bytes collected gives 12-2 = 10, and the loop
					// stops. If the two differ, the next pass reads a fresh two-byte prefix and
					// appends it as well.
					if(messageLen==(recvAllBufferIndex-2))
					{
						stopReceive=true;
					}
				}
					
				if(recvAllBufferIndex>0)
				{
					byte[] descBuffer=new byte[recvAllBufferIndex];
					System.arraycopy(recvAllBuffer, 0,  descBuffer, 0,recvAllBufferIndex);
					inused=false;
					return descBuffer;
					
				}
			
				logger.debug("接收到服务器下发数据为空");
			} catch (AudioReadException e) {
				logger.debug( "接收数据到服务器异常：" + e.getMessage());
				inused=false;
				throw e;
			} catch (AudioDataException e) {
				logger.debug( "接收数据到服务器异常：" + e.getMessage());
				inused=false;
				throw e;
			} catch (IOException e) {
				logger.debug( "接收数据到服务器异常：" + e.getMessage());
				inused=false;
				throw e;
			}
			inused=false;
			return null;
		} catch (Throwable t) {
			// Exceptions from the inner block pass through unchanged. sneakyThrow never returns;
			// the throw keyword only ends the method.
			throw sneakyThrow(t);
		}
	}

	/**
	 * A null parameter object falls back to multiplier 1 and 44100 Hz both ways. Frequencies and
	 * symbol rate scale with sendspeed: sendspeed 2 gives zero 4000, one 2000 and symbol rate 2000
	 * on both sets.
	 */
	public void setf2fFrequency(PhoneParameter m_phoneparam) {
		if (m_phoneparam == null) {		
			frequency = 1;
			insampleF = 44100;
			outsampleF = 44100;
		} else {
			frequency = Integer.valueOf(m_phoneparam.getSendspeed());
			insampleF = Integer.valueOf(m_phoneparam.inSampleF);
			outsampleF = Integer.valueOf(m_phoneparam.outSampleF);
		}
		inf2fCodeParams.setSampleRate(insampleF);
		outf2fCodeParams.setSampleRate(outsampleF);
		inf2fCodeParams.setFreqZero(frequency*2000);
		inf2fCodeParams.setFreqOne(frequency*1000);
		inf2fCodeParams.setSymbolRate(frequency * 1000);
		outf2fCodeParams.setSymbolRate(frequency * 1000);
		outf2fCodeParams.setFreqZero(frequency*2000);
		outf2fCodeParams.setFreqOne(frequency*1000);
		logger.debug("out frequency=" + outf2fCodeParams.getSampleRate() + " 0 =" + outf2fCodeParams.getFreqZero()+ " 1 ="
				+ outf2fCodeParams.getFreqOne() + "  in frequency =" + inf2fCodeParams.getSampleRate() + 
				" 0 =" + inf2fCodeParams.getFreqZero()+ " 1 ="+ inf2fCodeParams.getFreqOne() +" rate="+inf2fCodeParams.getSymbolRate());
		// Open streams take the new values at once. With null parameters the output is skipped,
		// because headlength comes from them, but the input is still updated.
		if (out != null && m_phoneparam != null)
			out.setCodeParams(outf2fCodeParams, Integer.valueOf(m_phoneparam.getHeadlength()));
		if (in != null)
			in.setCodeParams(inf2fCodeParams);
	}

	/**
	 * Unlike the F2F setter, this ignores sendspeed. Input uses 2000/1000 with symbol rate 1000,
	 * output uses fixed 2200/1200 with symbol rate 1200, and only the sample rates come from the
	 * parameters.
	 */
	public void setfskFrequency(PhoneParameter m_phoneparam) {
		if (m_phoneparam == null) {
			frequency = 1;
			insampleF = 44100;
			outsampleF = 44100;
		} else {
			frequency = 1;
			insampleF = Integer.valueOf(m_phoneparam.inSampleF);
			outsampleF = Integer.valueOf(m_phoneparam.outSampleF);
		}
		infskCodeParams.setSampleRate(insampleF);
		outfskCodeParams.setSampleRate(outsampleF);

		infskCodeParams.setFreqZero(frequency*2000);
		infskCodeParams.setFreqOne(frequency*1000);
		infskCodeParams.setSymbolRate(frequency*1000);
		outfskCodeParams.setSymbolRate(1200);
		outfskCodeParams.setFreqZero(2200);
		outfskCodeParams.setFreqOne(1200);
		logger.debug("fsk out frequency=" + outfskCodeParams.getSampleRate() + " 0 =" + outfskCodeParams.getFreqZero()+ " 1 ="
				+ outfskCodeParams.getFreqOne() + "  in frequency =" + infskCodeParams.getSampleRate() + " 0 =" + 
				infskCodeParams.getFreqZero()+ " 1 ="+ infskCodeParams.getFreqOne() );
		
		if (out != null && m_phoneparam != null)
		{
			logger.debug(" HEAD "+m_phoneparam.getHeadlength()+"   SPEED "+m_phoneparam.getSendspeed());
			out.setCodeParams( outfskCodeParams, Integer.valueOf(m_phoneparam.getHeadlength()));
		}
		if (in != null)
			in.setCodeParams(infskCodeParams);
	}

	/**
	 * Sends data, then reads the framed reply the same way read does, with wait as the input wait
	 * time. Returns null when not connected, on status 2, on a short header, or when nothing
	 * arrives. Any failure while writing is rethrown as an IOException.
	 */
	public synchronized byte[] submit(byte[] data, int wait) throws IOException
	{
		inused = true;	
		recvAllBufferIndex = 0;
		stopReceive = false;
		// The wait time changes before the connection check, so it changes even when the call
		// returns null.
		if(in!=null)
			in.setWaitTime(wait);
		try {
			if(!isConnect)
			{
				inused=false;
				return null;
			}
			logger.debug("发送到服务器数据:" + TypeConversion.byte2hex(data));
			// If either stream is null the send is skipped, but the receive loop still runs while
			// in exists.
			if (in != null && out != null) {
				try{
					if(check_key!=null){
						byte[] mac=DESede.calmac1(data,check_key);
						out.write(mac);
					}else{
						out.write(data);
					}
					out.flush();
				}catch (Exception e) {
					e.printStackTrace();
					throw new IOException("sending data failed", e);
				}
			}
			keepTime=5000;
			while (in!=null&&!stopReceive) {
				int hperHeadLenIndex = in.read(recvbuf, 0, 2);
				if(in.getReadResult().getStatus()==2)
				{
					logger.debug("接收到的数据错误");
					stopReceive=true;
					inused=false;
						return null;
				}
				if(hperHeadLenIndex<2)
				{// the two-byte length header was not fully read
					inused=false;
					return null;
				}
				
				short messageLen = 0;//报文数据的长度
				messageLen = TypeConversion.bytesToShortEx(recvbuf, 0);
				int recvCount = 0;//总共收到的字节数
				try {
					recvCount = in.read(recvbuf, 2, messageLen)+2;
				} catch (ArrayIndexOutOfBoundsException e) {
					recvCount = 2;
					e.printStackTrace();
					throw new IOException("received length does not fit the buffer", e);
				}
				
				//拼包
				recvAllBuffer=TypeConversion.insertEnoughLengthBuffer(recvAllBuffer,recvAllBufferIndex, 
						recvbuf, 0, recvCount, 512);
				recvAllBufferIndex+=recvCount;
				if(messageLen==(recvAllBufferIndex-2))
				{
					stopReceive=true;
				}
			}
				
			byte[] descBuffer = null;
			if(in!=null)
			{
					in.getReadResult();
					if(recvAllBufferIndex>0)
					{
						descBuffer=new byte[recvAllBufferIndex];
						System.arraycopy(recvAllBuffer, 0,  descBuffer, 0,recvAllBufferIndex);
						inused=false;
						return descBuffer;
						
					}
					logger.debug("接收到服务器下发数据为空");
			}
		} catch (AudioReadException e) {
			logger.debug( "接收数据到服务器异常：" + e.getMessage());
			inused=false;
			throw e;
		} catch (AudioDataException e) {
			logger.debug( "接收数据到服务器异常：" + e.getMessage());
			inused=false;
			throw e;
		} catch (IOException e) {
			logger.debug( "接收数据到服务器异常：" + e.getMessage());
			inused=false;
			throw e;
		}
		inused=false;
		return null;
	}
	
	//不执行接收
	public synchronized void write(byte[] data) {
		// Send-only: no reply is read, and errors are printed and swallowed, so the caller cannot
		// tell whether anything was sent.
		inused = true;
		try{
			if(!isConnect)
			{
				inused=false;
				return;
			}
			logger.debug("发送到服务器数据:" + TypeConversion.byte2hex(data));
			try{
				if(check_key!=null){
					byte[] mac=DESede.calmac1(data,check_key);
					out.write(mac);
				}else{
					out.write(data);
				}
				out.flush();
				inused=false;
			}catch (Exception e) {
				inused=false;
				e.printStackTrace();
			}
		}catch (Exception e) {
			inused=false;
			e.printStackTrace();
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
