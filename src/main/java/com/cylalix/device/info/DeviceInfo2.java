/*
 * Collects a diagnostic report from a card device when a command ends with an unexpected error
 * code. reportCommandResult starts a fresh report buffer and appends to it in order: the error
 * code, app and phone details, an SDK version string, device identity and configuration read by
 * loadDeviceInfo, and transaction data read block by block. buildUploadInfo then formats the
 * stored results. Every device exchange goes through transCommand to the DeviceManager, and a
 * reply counts as successful only when its last two bytes are 90 00. Query results live in fields
 * shared with buildUploadInfo, so the queries must run before the report is built.
 */
package com.cylalix.device.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.common.codec.ByteStringUtil;
import com.cylalix.transport.DeviceManager;
import com.cylalix.util.AppLog;
import com.cylalix.util.DebugLog;
import com.cylalix.util.HexUtils;
import com.cylalix.util.TlvParser;

import java.util.Locale;

public class DeviceInfo2 {
	private Context context;
	private DeviceManager reader;
	/**
	 * Checked by reportCommandResult and queryStatus; when it is false, neither of them sends
	 * anything to the device.
	 */
	private Boolean enabled;
	/**
	 * Commands are kept as hex text and turned into bytes with HexUtils.fromHex just before each
	 * send.
	 */
	private String cmdStatus = "F066000000";
	private String cmdCheck = "F066010000";
	private String cmdSeed = "F066020000";
	private String cmdSn = "FE01010600";
	private String cmdPn = "FE01010300";
	private String cmdVersion = "FE01010400";
	private String cmdParams = "F08A010000";
	private String cmdHardVersion = "FE01010700";
	private String appName;
	/**
	 * Filled by loadDeviceInfo with hex text from the device, or null when a query fails;
	 * buildUploadInfo skips null fields.
	 */
	private String pn;
	private String sn;
	private String version;
	private String hardSn;
	private String deviceParams;
	/**
	 * Created anew by reportCommandResult, and every method that appends to it expects that to
	 * have happened first.
	 */
	private StringBuffer uploadInfo;
	private String transInfo;
	private String sdkVersion;
	private String TAG = DeviceInfo2.class.getSimpleName();
	public DeviceInfo2(Context context, DeviceManager reader, Boolean enabled) {
		this.context = context;
		this.reader = reader;
		this.enabled = enabled;
	}
	
	// Reads transaction info in up to 16 blocks until an "FF" terminator shows up.
	private void queryTransInfo(){
		// Holds the hex payload of each successful block, joined in block order, so the terminator
		// may arrive in a later block than the data it ends.
		StringBuffer temp = new StringBuffer();
		String cmd = cmdSeed;
		for(int i=0; i<16; i++){
			// Puts the loop index into the fourth byte of the command, so block 3 is requested as
			// F0660203 followed by the unchanged last byte 00.
			cmd = cmd.substring(0, 6) + HexUtils.toHex(new byte[]{(byte) i }) + cmd.substring(8, 10);
			byte[] command = HexUtils.fromHex(cmd);
			byte[] response = new byte[300];
			int recvLen = transCommand(command, command.length, response, 3000);
			if(recvLen > 0){
				byte[] dataRecv = new byte[recvLen];
				System.arraycopy(response, 0, dataRecv, 0, recvLen);
				// Only replies ending in 90 00 add data; a failed block is logged and the loop
				// goes on to the next index.
				if (dataRecv[recvLen-2] == (byte) 0x90 && dataRecv[recvLen-1] == (byte) 0x00) {
					AppLog.debug(TAG, "operation success");
					DebugLog.log("d", TAG, "operation success");
					String data = HexUtils.toHex(dataRecv);
					
					// Drops the last four hex characters, the two status bytes.
					String data1 = data.substring(0, data.length() - 4);
					temp.append(data1);
					// Until FF shows up, further blocks are requested; if all 16 pass without one,
					// transInfo keeps its previous value.
					if(!temp.toString().toUpperCase(Locale.getDefault()).contains("FF")){
						continue;
					}
					
					String temp1 = temp.toString();
					// Everything before the first FF is decoded with the platform default charset,
					// so accumulated 41424344FF00 yields ABCD.
					String temp2 = temp1.substring(0, temp1.toUpperCase(Locale.getDefault()).indexOf("FF"));
					transInfo = new String(HexUtils.fromHex(temp2));
					return;
				} else {
					byte[] statusByte = new byte[]{dataRecv[recvLen-2],dataRecv[recvLen-1]};
					DebugLog.log("d", TAG, "operation failed error code is " + HexUtils.toHex(statusByte));
				}
					
			} else {
				AppLog.debug(TAG, "command interaction timeout!");
				DebugLog.log("d", TAG, "command interaction timeout!");
			}
		}
	}
	
	/**
	 * Returns true only for a 90 00 reply; a failure or timeout is logged and gives false.
	 */
	private Boolean checkStatus(){
		byte[] command = HexUtils.fromHex(cmdCheck);
		byte[] response = new byte[300];
		int recvLen = transCommand(command, command.length, response, 3000);
		if(recvLen > 0){
			byte[] dataRecv = new byte[recvLen];
			System.arraycopy(response, 0, dataRecv, 0, recvLen);
			if (dataRecv[recvLen-2] == (byte) 0x90 && dataRecv[recvLen-1] == (byte) 0x00) {
				AppLog.debug(TAG, "operation success");
				DebugLog.log("d", TAG, "operation success");

				return true;
			} else {
				byte[] statusByte = new byte[]{dataRecv[recvLen-2],dataRecv[recvLen-1]};
				DebugLog.log("d", TAG, "operation failed error code is " + HexUtils.toHex(statusByte));
			}
		} else {
			AppLog.debug(TAG, "command interaction timeout!");
			DebugLog.log("d", TAG, "command interaction timeout!");
		}
		return false;
	}
	
	/**
	 * Every method here sends through this one. A positive return is the number of bytes placed in
	 * recvBuffer, and zero or less is handled as a timeout.
	 */
	public int transCommand(byte[] apduCmd, int sendLength, byte[] recvBuffer, int timeoutMillis){
		DebugLog.log("d", TAG, "transcommand cmd is " + HexUtils.toHex(apduCmd));
		AppLog.e(TAG, "transcommand invoked");
		int result = this.reader.transceive(apduCmd, sendLength, recvBuffer, timeoutMillis);
		AppLog.e(TAG, "transcommand invoked over");
		return result;
	}
	
	/**
	 * showK21 decides whether the pn line appears and whether deviceParams is shown in full.
	 * uploadInfo must already exist.
	 */
	public String buildUploadInfo(Boolean showK21) {
		if(pn != null && showK21) uploadInfo.append("\r\n设备pn:" + HexUtils.hexToString(pn));
		if(sn != null) uploadInfo.append("\r\n设备sn:" + sn);
		if(version != null) {
			// Each byte is cast to a char, so 312E30 becomes 1.0. The decoded text overwrites the
			// version field.
			byte[] hex = HexUtils.fromHex(version);
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<hex.length; i++) {
				sb.append((char)hex[i]);
			}
			version = sb.toString();
			uploadInfo.append("\r\n固件版本:" + version);
			
		}
		if(hardSn != null) uploadInfo.append("\r\n硬件序列号:" + hardSn);
		if(deviceParams != null) {
			if(showK21) {
				uploadInfo.append("\r\n设备参数配置:" + deviceParams);
			}else{
				// Only the last four hex characters are shown, so A1B2C3D4 appears as C3D4.
				uploadInfo.append("\r\n设备参数配置:" + deviceParams.substring(deviceParams.length()-4));
			}
		}
		if(transInfo != null) uploadInfo.append("\r\n交易信息:" + transInfo);
		
		Log.i("lin", "mUploadInfo = "+ uploadInfo.toString());
		return uploadInfo.toString();
	}
	
	
	/**
	 * Returns the report text, or null when reporting is off, errorCode is null, or the code is on
	 * the ignore list.
	 */
	public String reportCommandResult(String cmd, String errorCode, String status){
		
		String result = null;
		
		uploadInfo = new StringBuffer();
		// enabled is a Boolean, so a null value throws on unboxing here. Without an error code (no
		// card result came back) there is nothing to report.
		if(enabled && errorCode != null){
			// A 9000 status sends the check command unless the error code is 0010, 0011 or 0016.
			if("9000".equals(status) && !errorCode.equals("0010") && !errorCode.equals("0011") && !errorCode.equals("0016")){
				checkStatus();
			}
			// Trace: errorCode 8001 with status 9000 sends the check and then builds a report;
			// errorCode 0015 with status 9000 sends the check but builds no report.
			if(!(errorCode.equals("9000") || errorCode.equals("0010") || errorCode.equals("8005") || errorCode.equals("8004") || errorCode.equals("0011")
					 || errorCode.equals("0015") || errorCode.equals("0016"))){
				uploadInfo.append("错误码：" + errorCode);
				// The order of these calls sets the order of lines in the report: app info, then
				// the cmd argument as the SDK version, then device fields and transaction info.
				fillAppInfo();
				setSdkVersion(cmd);
				loadDeviceInfo();
				queryTransInfo();
				result = buildUploadInfo(false);
			}
		}
		return result;
	}
	
	public void fillAppInfo(){
		PackageManager pm = context.getPackageManager();
		try {
			// If the package lookup fails, appName keeps its earlier value, and the report shows
			// null on the first run.
			appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String info = "\r\n应用名称:" + appName + "\r\n手机型号:" + Build.MODEL + "\r\n系统版本:" + Build.VERSION.RELEASE + "\r\n手机品牌:" + Build.MANUFACTURER;
		uploadInfo.append(info);
	}
	
	public void setSdkVersion(String sdkVersion){
		this.sdkVersion = sdkVersion;
		// A null argument still replaces the stored value but adds no line.
		if(this.sdkVersion != null) uploadInfo.append("\r\nsdkVersion:" + this.sdkVersion);
	}

	/**
	 * Returns 9000 on success, the reply's two status bytes as hex on failure, and null when
	 * disabled or timed out.
	 */
	public String queryStatus(){
		String result = null;
		if(enabled){
			byte[] command = HexUtils.fromHex(cmdStatus);
			byte[] response = new byte[300];
			int recvLen = transCommand(command, command.length, response, 3000);
			if(recvLen > 0){
				byte[] dataRecv = new byte[recvLen];
				System.arraycopy(response, 0, dataRecv, 0, recvLen);
				byte[] statusByte = new byte[]{dataRecv[recvLen-2],dataRecv[recvLen-1]};
				if (dataRecv[recvLen-2] == (byte) 0x90 && dataRecv[recvLen-1] == (byte) 0x00) {
					AppLog.debug(TAG, "operation success");
					DebugLog.log("d", TAG, "operation success");
					result = "9000";
				} else {
					DebugLog.log("d", TAG, "operation failed error code is " + HexUtils.toHex(statusByte));
					result = HexUtils.toHex(statusByte);
				}
			} else {
				AppLog.debug(TAG, "command interaction timeout!");
				DebugLog.log("d", TAG, "command interaction timeout!");
			}
		}
		
		return result;
	}
		
	/**
	 * Each query below sends one fixed command with a 3000 ms timeout and a 300-byte buffer and
	 * returns null on failure or timeout.
	 */
	public String queryPn(){
		byte[] command = HexUtils.fromHex(cmdPn);
		byte[] response = new byte[300];
		int recvLen = transCommand(command, command.length, response, 3000);
		if(recvLen > 0){
			byte[] dataRecv = new byte[recvLen];
			System.arraycopy(response, 0, dataRecv, 0, recvLen);
			if (dataRecv[recvLen-2] == (byte) 0x90 && dataRecv[recvLen-1] == (byte) 0x00) {
				AppLog.debug(TAG, "operation success");
				// Passing recvLen-2 leaves the two status bytes out of the hex text.
				String str = ByteStringUtil.toHex(dataRecv, recvLen-2);
				String[] tags = new String[]{"03"};
				TlvParser parse = new TlvParser(tags);
				// Takes the value of the first element parsed with tag 03 and returns it still as
				// hex; buildUploadInfo decodes it for display.
				String pn = HexUtils.toHex(parse.parse(HexUtils.fromHex(str))[0].getValue());
				DebugLog.log("d", TAG, "device pn is " + pn);
				Log.i("lin", "device pn is " + pn + "pn = " + HexUtils.hexToString(pn));
				return pn;
			} else {
				byte[] statusByte = new byte[]{dataRecv[recvLen-2],dataRecv[recvLen-1]};
				DebugLog.log("d", TAG, "operation failed error code is " + HexUtils.toHex(statusByte));
			}
		} else {
			AppLog.debug(TAG, "command interaction timeout!");
			DebugLog.log("d", TAG, "command interaction timeout!");
		}
		return null;
	}
	
	public String querySn(){
		byte[] command = HexUtils.fromHex(cmdSn);
		Log.i("lin", "aa" + command);
		byte[] response = new byte[300];
		int recvLen = transCommand(command, command.length, response, 3000);
		if(recvLen > 0){
			byte[] dataRecv = new byte[recvLen];
			System.arraycopy(response, 0, dataRecv, 0, recvLen);
			if (dataRecv[recvLen-2] == (byte) 0x90 && dataRecv[recvLen-1] == (byte) 0x00) {
				AppLog.debug(TAG, "operation success");
				String str = ByteStringUtil.toHex(dataRecv, recvLen-2);
				String[] tags = new String[]{"06"};
				TlvParser parse = new TlvParser(tags);
				String sn = HexUtils.toHex(parse.parse(HexUtils.fromHex(str))[0].getValue());
				DebugLog.log("d", TAG, "success device sn is " + sn);
				Log.i("lin", "success device sn is " + sn + "sn = " + HexUtils.hexToString(sn));
				// Upper-cased here, unlike the other query results.
				return sn.toUpperCase();
			} else {
				byte[] statusByte = new byte[]{dataRecv[recvLen-2],dataRecv[recvLen-1]};
				DebugLog.log("d", TAG, "operation failed error code is " + HexUtils.toHex(statusByte));
			}
		} else {
			AppLog.debug(TAG, "command interaction timeout!");
			DebugLog.log("d", TAG, "command interaction timeout!");
		}
		
		return null;
	}
	
	public String queryVersion(){
		byte[] command = HexUtils.fromHex(cmdVersion);
		byte[] response = new byte[300];
		int recvLen = transCommand(command, command.length, response, 3000);
		if(recvLen > 0){
			byte[] dataRecv = new byte[recvLen];
			System.arraycopy(response, 0, dataRecv, 0, recvLen);
			if (dataRecv[recvLen-2] == (byte) 0x90 && dataRecv[recvLen-1] == (byte) 0x00) {
				AppLog.debug(TAG, "operation success");
				String str = ByteStringUtil.toHex(dataRecv, recvLen-2);
				String[] tags = new String[]{"04"};
				TlvParser parse = new TlvParser(tags);
				// Returned as hex; buildUploadInfo turns it into characters byte by byte.
				String ver = HexUtils.toHex(parse.parse(HexUtils.fromHex(str))[0].getValue());
				DebugLog.log("d", TAG, "device version is " + ver);
				Log.i("lin", "device version is " + ver + "version = " + HexUtils.hexToString(ver));
				return ver;
			} else {
				byte[] statusByte = new byte[]{dataRecv[recvLen-2],dataRecv[recvLen-1]};
				DebugLog.log("d", TAG, "operation failed error code is " + HexUtils.toHex(statusByte));
			}
		} else {
			AppLog.debug(TAG, "command interaction timeout!");
			DebugLog.log("d", TAG, "command interaction timeout!");
		}
		return null;
	}
	
	public String queryParams(){
		byte[] command = HexUtils.fromHex(cmdParams);
		byte[] response = new byte[300];
		int recvLen = transCommand(command, command.length, response, 3000);
		if(recvLen > 0){
			byte[] dataRecv = new byte[recvLen];
			System.arraycopy(response, 0, dataRecv, 0, recvLen);
			if (dataRecv[recvLen-2] == (byte) 0x90 && dataRecv[recvLen-1] == (byte) 0x00) {
				AppLog.debug(TAG, "operation success");
				// Unlike the other queries, the whole payload is returned without TLV parsing.
				String str = ByteStringUtil.toHex(dataRecv,  recvLen-2);
				DebugLog.log("d", TAG, "device version is " + str);
				Log.i("lin", "device Parameter is " + str);
				return str;
			} else {
				byte[] statusByte = new byte[]{dataRecv[recvLen-2],dataRecv[recvLen-1]};
				DebugLog.log("d", TAG, "operation failed error code is " + HexUtils.toHex(statusByte));
			}
		} else {
			AppLog.debug(TAG, "command interaction timeout!");
			DebugLog.log("d", TAG, "command interaction timeout!");
		}
		return null;
	}
	
	public String queryHardVersion(){
		byte[] command = HexUtils.fromHex(cmdHardVersion);
		byte[] response = new byte[300];
		int recvLen = transCommand(command, command.length, response, 3000);
		if(recvLen > 0){
			byte[] dataRecv = new byte[recvLen];
			System.arraycopy(response, 0, dataRecv, 0, recvLen);
			if (dataRecv[recvLen-2] == (byte) 0x90 && dataRecv[recvLen-1] == (byte) 0x00) {
				AppLog.debug(TAG, "operation success");
				String str = ByteStringUtil.toHex(dataRecv, recvLen-2);
				String[] tags = new String[]{"07"};
				TlvParser parse = new TlvParser(tags);
				// Tag 07 is read here, and loadDeviceInfo stores the result in hardSn.
				String version = HexUtils.toHex(parse.parse(HexUtils.fromHex(str))[0].getValue());
				DebugLog.log("d", TAG, "hard version is " + version);
				Log.i("lin", "hard version is " + version + "version = " + HexUtils.hexToString(version));
				return version;
			} else {
				byte[] statusByte = new byte[]{dataRecv[recvLen-2],dataRecv[recvLen-1]};
				DebugLog.log("d", TAG, "operation failed error code is " + HexUtils.toHex(statusByte));
			}
		} else {
			AppLog.debug(TAG, "command interaction timeout!");
			DebugLog.log("d", TAG, "command interaction timeout!");
		}
		return null;
	
	}
	
	/**
	 * Sends the five queries one after another; each failure only leaves its own field null, and
	 * the later queries still run.
	 */
	public void loadDeviceInfo(){
        pn = queryPn();
        sn = querySn();
        version = queryVersion();
        hardSn = queryHardVersion();
        deviceParams = queryParams();
	}

}
