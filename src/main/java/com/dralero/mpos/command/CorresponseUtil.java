/*
 * Sends one framed command over the Bluetooth link and blocks until a reply frame arrives, the
 * timer fires or the link drops. sendRequest encodes and writes the frame, then waitForReply polls
 * the shared receivedFrames list while a Timer thread sets the timeout flag. markReplyReceived can
 * end that wait early for commands that are followed by a device report. The frame state is static
 * and shared with ReportUploader, which waits through the same loop.
 */
package com.dralero.mpos.command;

import com.dralero.mpos.protocol.FrameCodec;
import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.util.Logger;
import com.dralero.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 封装的发送请求util类
 * 确保同一刻只有一个请求在执行，防止第三方多线程操作
 */
public class CorresponseUtil {

	/**
	 * Both senders bump this before use and wrap it past 0xFF back to 1, so frames carry sequence
	 * numbers 1 to 255.
	 */
	public static int sequenceNo = 0;
	public static boolean busy = false;
	public static FrameCodec frameCodec = new FrameCodec();
	public static int pendingCount = 0;

	// 接收到的报文
	public static List<byte[]> receivedFrames = new ArrayList<byte[]>();
	public static byte[] lastResponse;

	private static Timer timer;
	/**
	 * Written by the Timer thread and by markReplyReceived while waitForReply reads it in a loop,
	 * hence volatile.
	 */
	private static volatile boolean timedOut = false;
	private static byte[] replyData = null;
	private int timeoutMillis = 1000;
	public static boolean resetRequested = false;

	private static byte[] pendingCommand;

	/**
	 * 请求发送等待数据
	 * 
	 * @param code
	 * @param unencryptedData
	 * @param encryptedDataLength
	 * @param timeoutLevel
	 * @return
	 */
	public synchronized int sendRequest(byte[] code, byte[] unencryptedData,
			int encryptedDataLength, TimeoutLevel timeoutLevel) {

		// Stays 2 when no reply frame arrives in time; otherwise the codec's verify result
		// replaces it.
		int result = 2;
		pendingCommand = code;
		sequenceNo++;
		if (sequenceNo > 0xFF) {
			sequenceNo = 1;
		}
		lastResponse = null;

		// 封装报文
		byte[] frame = frameCodec.encode((byte) sequenceNo, code,
				unencryptedData);
		Logger.i("请求报文" + StringUtil.byte2HexStr(frame));

		BluetoothIO.getInstance().write(frame);

		// 超时长短枚举
		if (timeoutLevel.equals(TimeoutLevel.SHORT)) {
			timeoutMillis = 3 * 1000;
		} else if (timeoutLevel.equals(TimeoutLevel.ONE)) {
			timeoutMillis = 1 * 1000;
		} else if (timeoutLevel.equals(TimeoutLevel.LONG)) {
			timeoutMillis = 10 * 1000;
		} else {
			timeoutMillis = 5 * 1000;
		}

		// Blocks the caller for up to the chosen timeout; for example LONG polls for at most 10 s
		// in 50 ms steps.
		byte[] responseFrame = waitForReply(timeoutMillis);
		if (responseFrame != null) {
			result = frameCodec.verify(responseFrame, code);
			Logger.i("应答报文" + StringUtil.byte2HexStr(responseFrame));
		} else {
			Logger.i("无应答报文");
		}
		lastResponse = frameCodec.getReply();

		if (3 == result && lastResponse != null
				&& lastResponse.length > 0) {
			result = 3;
		}
		return result;
	}

	/**
	 * 接收回报
	 */
	public static void markReplyReceived() {
		if (pendingCommand != null) {
			// Array equals is identity, so only the exact CommandCodes arrays listed here match,
			// never a copy with the same bytes.
			if (pendingCommand.equals(CommandCodes.CODE_3_1)
					|| pendingCommand.equals(CommandCodes.CODE_3_4)
					|| pendingCommand.equals(CommandCodes.CODE_4_1)
					|| pendingCommand.equals(CommandCodes.CODE_4_4)
					|| pendingCommand.equals(CommandCodes.CODE_4_6)
					|| pendingCommand.equals(CommandCodes.CODE_4_7)
					|| pendingCommand.equals(CommandCodes.CODE_5_3)
					|| pendingCommand.equals(CommandCodes.CODE_5_6)
					|| pendingCommand.equals(CommandCodes.CODE_16_1)) {
				// 取消等待超时
				timer.cancel();
				// The flag stops the poll loop in waitForReply before it takes another frame.
				// timer is only assigned in startTimer, so a wait must have started first.
				timedOut = true;

				// An upload that is waiting at this moment is flagged so that ReportUploader
				// answers with a reset result.
				if (ReportUploader.uploading) {
					resetRequested = true;
				}
			}
		}
	}

	/**
	 * 请求超时阻塞指令
	 * 
	 * @param timerDuration
	 * @return
	 */
	public synchronized byte[] waitForReply(long timerDuration) {

		startTimer(timerDuration);

		timedOut = false;
		replyData = null;

		while ((!timedOut)
				&& (BluetoothIO.getInstance().getState() == BLECommandController.STATE_CONNECTED)) {

			// Frames are taken oldest first, and any extra frame stays queued for the next wait.
			if (receivedFrames.size() > 0) {
				replyData = receivedFrames.get(0);
				receivedFrames.remove(0);
				break;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
		// Without this cancel, the old task could fire during the next wait, raising timedOut and
		// cancelling the newer Timer held in the shared field.
		timer.cancel();

		return replyData;
	}

	/**
	 * 开启定时器
	 * 
	 * @param timerDuration
	 */
	public static void startTimer(long timerDuration) {
		timer = new Timer();
		timer.schedule(new TimeoutTask(), timerDuration);
	}

	/**
	 * 超时任务
	 * 
	 */

	static class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread and cancels whichever Timer the static field holds at
			// that moment.
			timer.cancel();
			timedOut = true;
		}
	}

	/**
	 * 超时时间枚举类
	 * 
	 * 
	 */
	public enum TimeoutLevel {

		ONE, // 1秒
		SHORT, // 3秒
		MIDDLE, // 5秒
		LONG // 10秒
	}

}
