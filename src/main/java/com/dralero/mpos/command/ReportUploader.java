/*
 * Waits for a report frame that the device sends without a new request, checks it against the
 * expected content and sequence number, and leaves a result in CorresponseUtil.lastResponse. It
 * writes no frame itself and reuses CorresponseUtil's wait loop and flags.
 */
package com.dralero.mpos.command;

import com.dralero.mpos.protocol.FrameCodec;
import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.util.Logger;
import com.dralero.mpos.util.StringUtil;

/**
 * 上报管理类
 * 
 */
public class ReportUploader {

	private String logTag = "ReportController";
	public static boolean uploading = false;
	private CorresponseUtil util;

	public ReportUploader(CorresponseUtil util) {
		this.util = util;
	}

	/**
	 * 上报
	 * 
	 * @param content
	 * @param timeoutSeconds
	 * @return 成功/失败
	 */
	public boolean upload(byte[] content, int timeoutSeconds) {
		FrameCodec frameCodec = new FrameCodec();
		boolean success = false;

		CorresponseUtil.sequenceNo++;
		if (util.sequenceNo > 0xFF) {
			util.sequenceNo = 1;
		}
		// When not connected, the method returns false without waiting.
		if (BluetoothIO.getInstance().getState() == BLECommandController.STATE_CONNECTED) {
			int result;
			byte[] responseFrame;
			CorresponseUtil.lastResponse = null;
			// While this is set, markReplyReceived turns a matching reply into a reset request.
			uploading = true;
			responseFrame = util.waitForReply((timeoutSeconds + 3) * 1000);
			Logger.i("上报报文" + StringUtil.byte2HexStr(responseFrame));
			if (responseFrame != null) {
				result = frameCodec.verify(responseFrame, content,
						(byte) util.sequenceNo);
			} else {
				result = 2;
			}
			CorresponseUtil.lastResponse = frameCodec.getReply();

			if (null == CorresponseUtil.lastResponse) {
				Logger.i("上报超时");
				// 超时
				CorresponseUtil.lastResponse = new byte[3];
				// Timeout result: the first two content bytes plus 0x03, so content needs at least
				// two bytes here.
				CorresponseUtil.lastResponse[0] = content[0];
				CorresponseUtil.lastResponse[1] = content[1];
				CorresponseUtil.lastResponse[2] = (byte) 0x03; // 超时
				result = 0;
			}

			if (util.resetRequested || BluetoothIO.isBlueLost) {
				Logger.i("复位");
				// 复位
				CorresponseUtil.lastResponse = new byte[3];
				CorresponseUtil.lastResponse[0] = content[0];
				CorresponseUtil.lastResponse[1] = content[1];
				// Evaluates to 51, stored after the two content bytes.
				CorresponseUtil.lastResponse[2] = (byte) 50 + 1; // 终端复位
				util.resetRequested = false;
				BluetoothIO.isBlueLost = false;
				result = 0;
			}

			uploading = false;

			// A synthesized timeout or reset still leaves result 0, so with content {0x05, 0x04}
			// the timeout answer {0x05, 0x04, 0x03} counts as success because byte 1 is non-zero.
			success = result == 0 && (util.lastResponse[1] != 0);
		}
		return success;
	}

}
