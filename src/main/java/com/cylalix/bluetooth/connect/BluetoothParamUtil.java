/*
 * Stores, looks up and reports Bluetooth connection modes for BluetoothConnector. The
 * "newBluetoothConfig" preferences map each device MAC to its last successful mode. A separate
 * preferences file for each MAC and mode, named TRANSCOMMAND_STATISTICS followed by both, holds
 * the total, success and upload counts. Server calls are HTTP GETs to endpoints on
 * BluetoothConnector's host and port; each request method rebuilds its URL before use, and every
 * failure is logged and swallowed.
 */
package com.cylalix.bluetooth.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class BluetoothParamUtil {

	/**
	 * Built at class load from BluetoothConnector's host and port; each request method reassigns
	 * its URL before use.
	 */
	private static String uploadConnFailedUrl = "http://"
			+ BluetoothConnector.getServerHost() + ":"
			+ BluetoothConnector.getServerPort()
			+ "/DeviceConfigsServer/uploadConnFailedPhone";
	private static String uploadLowSuccessUrl = "http://"
			+ BluetoothConnector.getServerHost() + ":"
			+ BluetoothConnector.getServerPort()
			+ "/DeviceConfigsServer/uploadLowSuccessPhone";
	private static String queryBtParamUrl = "http://"
			+ BluetoothConnector.getServerHost() + ":"
			+ BluetoothConnector.getServerPort()
			+ "/DeviceConfigsServer/queryBtParam";

	/**
	 * 分解CommParam参数：取低4位
	 */
	public static int getLowNibble(int commParam) {
		// Keeps bits 0 to 3, so 82 (0x52) gives 2.
		int value = 0;
		// 低4BIT
		value = commParam & 0xF;
		return value;
	}

	/**
	 * 根据蓝牙设备号判断，找到本地存储的参数
	 */
	public static int getSavedMode(Context context, String macAddress) {
		SharedPreferences adiPrefs = context.getSharedPreferences(
				"newBluetoothConfig", Context.MODE_PRIVATE);
		try {
			// Returns this MAC's mode if it is positive, otherwise the first positive mode stored
			// for any other device, otherwise -1. Map iteration order is not fixed, so which other
			// device wins is not fixed either.
			int connMode = adiPrefs.getInt(macAddress, -1);
			if (connMode > 0) {
				return connMode;
			}
			Map<String, ?> all = adiPrefs.getAll();
			if (all != null) {
				for (Map.Entry<String, ?> curEntry : all.entrySet()) {
					if (curEntry.getKey() == null) {
						continue;
					}
					if (curEntry.getKey().equals(macAddress)) {
						continue;
					}
					// A value that is not an Integer makes this cast throw, and the catch turns
					// that into -1.
					connMode = (Integer) curEntry.getValue();
					if (connMode > 0) {
						return connMode;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 从服务器取得连接成功的方式
	 */
	public static int queryBtParam(String macAddress) {
		String deviceType = Build.MODEL;

		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams param = client.getParams();
		// 设置请求httpConnection超时
		param.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
		// 设置请求回阻超时
		param.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		try {
			queryBtParamUrl = "http://"
					+ BluetoothConnector.getServerHost() + ":"
					+ BluetoothConnector.getServerPort()
					+ "/DeviceConfigsServer/queryBtParam";
			String strUrl = queryBtParamUrl + "?mac=" + macAddress + "&model="
					+ URLEncoder.encode(deviceType, "utf-8");
			HttpGet get = new HttpGet(strUrl);

			String rRtn = client.execute(get, new BasicResponseHandler());
			Log.d("BluetoothParamUtil", "connect server success.");
			if (rRtn != null) {
				rRtn = new String(rRtn.getBytes("ISO-8859-1"), "utf-8");
				Log.d("BluetoothParamUtil", "conn=" + rRtn);
				// The body is read as hexadecimal, so "52" gives 82. A body that does not parse is
				// caught and yields -1, as does any failed request.
				return Integer.parseInt(rRtn, 16);
			}
			Log.d("BluetoothParamUtil", "服务器没有可用参数");
		} catch (Exception e) {
			Log.d("BluetoothParamUtil", "connect server fail.");
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return -1;
	}

	/**
	 * 将成功参数保存到本地存储结构
	 */
	public static void saveParam(Context context, String macAddress,
			int connMode, boolean rc) {
		SharedPreferences adiPrefs = context.getSharedPreferences(
				"newBluetoothConfig", Context.MODE_PRIVATE);
		// 保存参数
		Editor adiEditor = adiPrefs.edit();
		// There is one key per MAC, so a later success overwrites the earlier mode; commit writes
		// synchronously.
		adiEditor.putInt(macAddress, connMode);
		adiEditor.commit();
	}

	/**
	 * 检查是否之前存储过连接成功参数
	 */
	public static boolean hasSavedConfig(Context context) {
		SharedPreferences adiPrefs = context.getSharedPreferences(
				"newBluetoothConfig", Context.MODE_PRIVATE);
		Map<String, ?> adiInfo = adiPrefs.getAll();
		// True if any device has a saved mode, not only the one being connected.
		return adiInfo.size() > 0;
	}

	/**
	 * 输出本地记录的统计结果，始终允许进行测试
	 */
	public static boolean logStatistics(Context context, String macAddress,
			int connMode) {
		// Only logs the counts and returns true in every case, so it never blocks an attempt.
		SharedPreferences prefs = context.getSharedPreferences(
				"TRANSCOMMAND_STATISTICS" + macAddress
						+ connMode, Context.MODE_PRIVATE);
		int totalCount = prefs.getInt("total", 0);
		int successCount = prefs.getInt("success", 0);
		Log.d("BluetoothParamUtil", "count/successCount:" + totalCount + "/"
				+ successCount);
		return true;
	}

	/**
	 * 分解CommParam参数：取第4位以上的部分
	 */
	public static int getHighNibble(int commParam) {
		// The shift keeps every bit above the low four, so 82 gives 5 and 0x152 gives 0x15.
		int value = 0;
		// 高4BIT
		value = commParam >> 4;
		return value;
	}

	/**
	 * 获取某种方式的连接成功率结果
	 */
	public static Float getSuccessRate(Context context, String macAddress,
			int connMode) {
		SharedPreferences prefs = context.getSharedPreferences(
				"TRANSCOMMAND_STATISTICS" + macAddress
						+ connMode, Context.MODE_PRIVATE);
		int totalCount = prefs.getInt("total", 0);
		int successCount = prefs.getInt("success", 0);
		// Returns null rather than zero when nothing was counted; 3 successes in 4 tries give
		// 0.75. In uploadLowSuccess, string concatenation turns a null rate into "null".
		if (totalCount > 0) {
			return successCount * 1.0f / totalCount;
		}
		return null;
	}

	
	/**
	 * 获取需要额外测试的参数结果（某种蓝牙通讯方式从未测试过）
	 */
	public static int[] getCandidateModes(Context context, String macAddress) {
		// Slots default to 0, so an attempted mode leaves a 0 that connectBluetoothDevice skips.
		// 81 (0x51) splits into low 1 and high 5, and 82 (0x52) into low 2 and high 5.
		int[] result = new int[2];
		if (hasNoAttempts(context, macAddress, 81)) {
			result[0] = 81;
		}
		if (hasNoAttempts(context, macAddress, 82)) {
			result[1] = 82;
		}
		return result;
	}
	
	private static boolean hasNoAttempts(Context context, String macAddress, int connMode) {
		SharedPreferences prefs = context.getSharedPreferences(
				"TRANSCOMMAND_STATISTICS" + macAddress
						+ connMode, Context.MODE_PRIVATE);
		// A mode counts as untried when its total is 0 or absent.
		int totalCount = prefs.getInt("total", 0);
		return totalCount == 0;
	}
	
	/**
	 * 返回该种配置的结果是否已经上传
	 */
	public static boolean isUploaded(Context context, String macAddress,
			int connMode) {
		SharedPreferences prefs = context.getSharedPreferences(
				"TRANSCOMMAND_STATISTICS" + macAddress
						+ connMode, Context.MODE_PRIVATE);
		int uploadCount = prefs.getInt("upload", 0);
		// Only an upload value of exactly 1, as markUploaded writes, counts as uploaded.
		if (uploadCount == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 标记统计结果上传成功
	 */
	public static void markUploaded(Context context, String macAddress,
			int connMode) {
		SharedPreferences prefs = context.getSharedPreferences(
				"TRANSCOMMAND_STATISTICS" + macAddress
						+ connMode, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// 记录上传动作
		editor.putInt("upload", 1);
		editor.commit();
	}

	/**
	 * 汇报测试该种配置结果
	 */
	public static void uploadLowSuccess(Context context, String macAddress,
			int connMode) {
		// Sends model, manufacturer, OS release, mode, MAC and the local success rate, with a 1.5
		// s connect timeout and a 5 s read timeout.
		String phoneType = Build.MODEL;
		String factoryName = Build.MANUFACTURER;
		String osVersion = Build.VERSION.RELEASE;

		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams param = client.getParams();
		// 设置请求httpConnection超时
		param.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1500);
		// 设置请求回阻超时
		param.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {
			uploadLowSuccessUrl = "http://"
					+ BluetoothConnector.getServerHost() + ":"
					+ BluetoothConnector.getServerPort()
					+ "/DeviceConfigsServer/uploadLowSuccessPhone";
			String strUrl = uploadLowSuccessUrl + "?model="
					+ URLEncoder.encode(phoneType, "utf-8") + "&factory="
					+ URLEncoder.encode(factoryName, "utf-8") + "&OSVersion="
					+ URLEncoder.encode(osVersion, "utf-8") + "&commType="
					+ connMode + "&mac=" + macAddress + "&percent="
					+ getSuccessRate(context, macAddress, connMode);
			HttpGet get = new HttpGet(strUrl);

			String rtnValue = client.execute(get, new BasicResponseHandler());
			rtnValue = new String(rtnValue.getBytes("ISO-8859-1"), "utf-8");

			Log.d("HttpClientConnector", "connect server success.");
			// 如果统计结果上传成功，则标记已经上传
			markUploaded(context, macAddress, connMode);
		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public static void uploadConnFailed(Context context, String macAddress,
			int connMode) {
		// Reports a failed mode for this MAC with the same phone fields and timeouts as
		// uploadLowSuccess, but sets no upload flag, so every failure is sent.
		String phoneType = Build.MODEL;
		String factoryName = Build.MANUFACTURER;
		String osVersion = Build.VERSION.RELEASE;

		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams param = client.getParams();
		// 设置请求httpConnection超时
		param.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1500);
		// 设置请求回阻超时
		param.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {
			uploadConnFailedUrl = "http://"
					+ BluetoothConnector.getServerHost() + ":"
					+ BluetoothConnector.getServerPort()
					+ "/DeviceConfigsServer/uploadConnFailedPhone";
			String strUrl = uploadConnFailedUrl + "?model="
					+ URLEncoder.encode(phoneType, "utf-8") + "&factory="
					+ URLEncoder.encode(factoryName, "utf-8") + "&OSVersion="
					+ URLEncoder.encode(osVersion, "utf-8") + "&commType="
					+ connMode + "&mac=" + macAddress;
			HttpGet get = new HttpGet(strUrl);

			String rtnValue = client.execute(get, new BasicResponseHandler());
			rtnValue = new String(rtnValue.getBytes("ISO-8859-1"), "utf-8");

			Log.d("HttpClientConnector", "connect server success.");
		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

}
