/*
 * Connects a Bluetooth device and an audio device for the plugin, choosing a connection mode from
 * local preferences, from a fixed list of untried modes, or from a configuration server reached by
 * HTTP GET. A mode is one int: its low four bits and its higher bits are pushed separately into
 * BluetoothState before DeviceManager.setCommandFormat is called. A failed audio connection leaves
 * a fail.xml marker. On the next call, connectAudio either gives up or, when retry is set,
 * broadcasts "Dialog" and blocks until a retry listener sets the shared volatile answer flags.
 * Server host and port come from system properties read once at class load.
 */
package com.cylalix.bluetooth.connect;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

import com.cylalix.audio.manager.AudioDeviceManager;
import com.cylalix.bluetooth.manage.util.BluetoothState;
import com.cylalix.bluetooth.manage.util.BtConnectDialog;
import com.cylalix.transport.DeviceManager;

public class BluetoothConnector {

	static String TAG = "ADIPlugin";
	private static String emptyText = "";

	/**
	 * The retry dialog listeners write these flags and connectAudio polls them while it waits, so
	 * volatile makes each write visible to the polling thread; connectAudio resets both after
	 * reading them.
	 */
	public static volatile boolean dialogConfirmed = false;
	public static volatile boolean dialogAnswered = false;

	// 配置服务器地址，由设置 cylalix.config.host / cylalix.config.port 给出（默认本机）
	private static String serverHost = System.getProperty("cylalix.config.host", "127.0.0.1");
	private static String serverPort = System.getProperty("cylalix.config.port", "5001");
	/**
	 * All three endpoint URLs start from host and port. queryParam and uploadUnsupportPhone
	 * overwrite their own field with the url they are given, or rebuild the default when that url
	 * is null.
	 */
	private static String paramQueryUrl = "http://" + serverHost + ":" + serverPort
			+ "/DeviceConfigsServer/queryParam";
	private static String unsupportPhoneUrl = "http://" + serverHost + ":" + serverPort
			+ "/DeviceConfigsServer/uploadUnsupportPhone";
	private static String btAddressUrl = "http://" + serverHost + ":" + serverPort
			+ "/DeviceConfigsServer/queryBtAddress";

	/**
	 * pluginEnabled gates both the server parameter download and the background retry thread in
	 * connectAudio. audioConnected holds the latest audio result and is shared across calls,
	 * including the nested retry call.
	 */
	private static boolean pluginEnabled = false;
	private static boolean audioConnected = false;
	private static String productCode = "D20063240";

	
	private static DialogInterface.OnKeyListener keyListener = new DialogKeyListener();
	
	public static String getProductCode(){
		return productCode;
	}
	/**
	 * Asks the server for connection parameters for this phone model and connection type, with a 3
	 * s connect timeout and a 10 s read timeout. It returns the body text, or the empty string
	 * when the request fails for any reason. The type goes into the query unencoded while the
	 * model is URL-encoded, so type "1" and model "A B" give ?type=1&model=A+B.
	 */
	public static String queryParam(String connType, String url) {
		if (url != null) {
			paramQueryUrl = url;
		} else {
			paramQueryUrl = "http://" + serverHost + ":" + serverPort
					+ "/DeviceConfigsServer/queryParam";
		}
		String phoneType = Build.MODEL;
		Log.d(TAG, "phone type: " + phoneType);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams param = client.getParams();
		// 设置请求httpConnection超时
		param.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
		// 设置请求回阻超时
		param.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		String rRtn = emptyText;
		try {
			String strUrl = paramQueryUrl + "?type=" + connType + "&model="
					+ URLEncoder.encode(phoneType, "utf-8");
			HttpGet get = new HttpGet(strUrl);

			rRtn = client.execute(get, new BasicResponseHandler());
			// BasicResponseHandler decodes a body with no declared charset as ISO-8859-1, so
			// turning it back into those bytes and decoding them as UTF-8 recovers UTF-8 text.
			rRtn = new String(rRtn.getBytes("ISO-8859-1"), "utf-8");

			Log.d(TAG, "connect server success.");
		} catch (Exception e) {
			Log.d(TAG, "connect server fail.");
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return rRtn;
	}

	/**
	 * Reports this phone's model, manufacturer and OS release, plus the given comm and device
	 * types, using shorter timeouts than queryParam (1.5 s connect, 5 s read); it returns the
	 * server text, or empty on any failure.
	 */
	public static String uploadUnsupportPhone(String commType, String deviceType,
			String url) {
		if (url != null) {
			unsupportPhoneUrl = url;
		} else {
			unsupportPhoneUrl = "http://" + serverHost + ":" + serverPort
					+ "/DeviceConfigsServer/uploadUnsupportPhone";
		}
		String phoneType = Build.MODEL;
		String factoryName = Build.MANUFACTURER;
		String osVersion = Build.VERSION.RELEASE;

		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams param = client.getParams();
		// 设置请求httpConnection超时
		param.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1500);
		// 设置请求回阻超时
		param.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		String rRtn = emptyText;
		try {
			String strUrl = unsupportPhoneUrl + "?model="
					+ URLEncoder.encode(phoneType, "utf-8") + "&factory="
					+ URLEncoder.encode(factoryName, "utf-8") + "&OSVersion="
					+ URLEncoder.encode(osVersion, "utf-8") + "&commType="
					+ commType + "&deviceType=" + deviceType;
			HttpGet get = new HttpGet(strUrl);

			rRtn = client.execute(get, new BasicResponseHandler());
			rRtn = new String(rRtn.getBytes("ISO-8859-1"), "utf-8");
			Log.d(TAG, "Upload Unsupport Phone：" + rRtn);

			Log.d("HttpClientConnector", "connect server success.");
		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return rRtn;
	}
	
	static BroadcastReceiver dialogReceiver = new DialogReceiver();
	
	/**
	 * Listens for the "Dialog" action that connectAudio broadcasts; each retry listener
	 * unregisters this receiver when clicked, so one registration pairs with one answer.
	 */
	public static void registerDialogReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("Dialog");
		context.registerReceiver(dialogReceiver, filter);
	}

	/**
	 * Writes connectionMode into bits 4 and up of the stored mode and keeps its low four bits, so
	 * a current value of 2 and a mode of 5 give 2 + 5*16 = 82. Returns false instead of throwing
	 * if BluetoothState fails.
	 */
	private static boolean applyConnectionMode(int connectionMode) {
		// 应用连接方式：写入高4位，保留低4位
		boolean rlt = true;
		try {
			BluetoothState.setConnectionMode((BluetoothState.getConnectionMode() & 0xf)
					+ connectionMode * 16);
		} catch (Exception e1) {
			e1.printStackTrace();
			rlt = false;
		}
		return rlt;
	}

	/**
	 * Splits a combined mode into its low nibble and its higher bits. The low part is set first
	 * because applyConnectionMode keeps only the low four bits already stored: for 82 (0x52) it
	 * sets 2, then 2 + 5*16 = 82. After setCommandFormat it waits 200 ms and succeeds only if that
	 * call and BtConnectDialog.connected are both true.
	 */
	private static boolean tryConnect(Context myContext, DeviceManager<?, ?, ?> deviceManager, String address, BluetoothDevice device, int connectionMode) {

		boolean connected = false;

		int sdk1Mode = BluetoothParamUtil.getLowNibble(connectionMode);
		int sdk2Mode = BluetoothParamUtil.getHighNibble(connectionMode);
		BluetoothState.setConnectionMode(sdk1Mode);
		applyConnectionMode(sdk2Mode);
		// 调用连接接口
		connected = deviceManager.setCommandFormat(device);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return connected && BtConnectDialog.connected;
	}
	/**
	 * 尝试连接音频
	 * 
	 * @param context
	 * @return 音频是否连接成功
	 */
	public static boolean connectAudio(DeviceManager<?, ?, ?> deviceManager, Context context, boolean retry) {
		// Every exception ends in a false return, including an interrupt while waiting for the
		// dialog.
		try {
			AudioDeviceManager audioDeviceManager = (AudioDeviceManager) deviceManager.getDevice();
			String deviceType = getProductCode();
			Log.e(TAG, "设备型号:" + Build.MODEL);

			// 检查上次连接是否失败
			String path = context.getApplicationContext().getFilesDir()
					.getAbsolutePath()
					+ "/fail.xml";
			// A fail.xml file in the app's files directory marks that the previous audio
			// connection failed. It is created below on failure and deleted only when the user
			// confirms a retry.
			File file = new File(path);
			if (file.exists()) {
				if (!retry) {
					Log.d(TAG, "检测到上次连接失败，不再进行连接尝试");
					return false;
				} else {
					Log.d(TAG, "检测到上次连接失败，弹出提示框");
					registerDialogReceiver(context);
					// The broadcast goes to the receiver just registered. The loop then blocks
					// this thread, polling every 10 ms with no timeout, until a retry listener
					// sets dialogAnswered.
					Intent intent = new Intent("Dialog");
					context.sendBroadcast(intent);
					// 等待用户在提示框中作出选择
					while (dialogAnswered == false) {
						Thread.sleep(10);
					}
					// Reset so that the next dialog starts unanswered.
					dialogAnswered = false;
					if (!dialogConfirmed) {
						Log.d(TAG, "choose cancel");
						return false;
					} else if (dialogConfirmed) {
						Log.d(TAG, "choose confirm");
						file.delete();
						dialogConfirmed = false;
						// With the marker gone, the nested call takes the normal connect path, and
						// the result below is read from audioConnected, which that call sets.
						connectAudio(deviceManager, context, retry);
					}
				}
			} else {
				// 检查本地是否存在连接参数
				boolean hasDeviceType = audioDeviceManager
						.hasDeviceType(deviceType);
				if (hasDeviceType) {
					Log.d(TAG, "本地有参数");
				} else {
					Log.d(TAG, "本地无参数");
					// 如果本地没有连接参数且插件需要联网，则从服务器获取连接参数
					if (isPluginEnabled()) {
						// Parameters are fetched only when no local ones exist for the product
						// code, the plugin is enabled, and Wi-Fi or mobile data is connected.
						boolean isNetworkAvailable = isNetworkAvailable(context);
						if (isNetworkAvailable) {
							Log.d(TAG, "准备从网络获取参数");
							String rtn = queryParam("1",
									"http://" + serverHost + ":" + serverPort
											+ "/DeviceConfigsServer/queryParam");
							// A response counts only if it contains the product code; the empty
							// string from a failed request never passes.
							if (rtn != null && rtn.contains(deviceType)) {
								Log.d(TAG, "网络下载参数成功,准备更新到本地");
								boolean rlt = audioDeviceManager.updateConfigFromNetwork(rtn);
								Log.d(TAG, "音频参数设置给ADI是否成功：" + rlt);
							} else {
								Log.d(TAG, "网络上未找到参数");
							}
						}
					}
				}
				Log.d(TAG, "准备进行音频连接");
			    // Resources are prepared before connecting, and the product code is the single
			    // connect argument.
			    audioDeviceManager.prepareResources();
			    audioConnected = audioDeviceManager.connectWithArgs(new Object[] { deviceType });
			}

			// On failure the marker file is created so later calls see it, and when the plugin is
			// enabled a ConnectionRetryThread is started for the product code.
			if (!audioConnected) {
				file.createNewFile();
				Log.d(TAG, "连接失败");
				if (isPluginEnabled()) {
					new ConnectionRetryThread(deviceType).start();
				}
			}

			// 返回连接结果
			if (audioConnected) {
				Log.d(TAG, "音频连接成功");
				return true;
			} else {
				Log.d(TAG, "音频连接失败");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "音频连接出现异常");
			return false;
		}
	}

	/**
	 * 尝试连接蓝牙（分为本地测试和网络测试）
	 * 
	 * @param context
	 * @return 蓝牙是否连接成功
	 */
	public static boolean connectBluetoothDevice(DeviceManager<?, ?, ?> deviceManager, String address, Context context) {

		boolean connected = false;
		// Returns false at once for a null or empty address.
		if (address == null || address.length() == 0) {
			return false;
		}

		BluetoothDevice device = BluetoothState.adapter.getRemoteDevice(address);
		
		if (device == null) {
			Log.d(TAG, "无法找到MAC对应的设备");
			return false;
		}

		String version = Build.VERSION.RELEASE;
		String kernel = getKernelVersion();
		Log.d(TAG, "系统版本:" + version + "\n内核版本:" + kernel);

		
			// Sets the default before any attempt by clearing the whole mode and then setting the
			// higher bits to 5, giving 0 + 5*16 = 80.
			BluetoothState.setConnectionMode(0);			
			applyConnectionMode(5);

		// 系统版本4.1.2且内核版本3.4.5时使用固定连接方式
		if ("4.1.2".equals(version.trim())
				&& "3.4.5".equals(kernel.trim())) {
			// On this single OS and kernel pair only mode 2 is tried (low nibble 2, higher bits
			// 0), and the saved and candidate modes are skipped. If it fails, the server query
			// below still runs.
			int connectionMode = 2;
			connected = tryConnect(context, deviceManager, address, device, connectionMode);

			if (connected) {
				return connected;
			}
		} else {
			// 本地测试
			// 如果本地存在连接参数，进行测试
			if (BluetoothParamUtil.hasSavedConfig(context)) {
				// 初步测试：以上次连接方式进行测试
				int connectionMode = BluetoothParamUtil.getSavedMode(context, address);
				// When this address has no positive entry, the mode may belong to another device,
				// because getSavedMode falls back to any positive entry.
				Log.d(TAG, "存在本地参数:" + connectionMode);

				// logStatistics always returns true, so this test depends only on a positive saved
				// mode. Otherwise the else branch reports the mode once through uploadLowSuccess,
				// guarded by its upload flag.
				if (connectionMode > 0
						&& BluetoothParamUtil.logStatistics(context, address, connectionMode)) {
					connected = tryConnect(context, deviceManager, address, device, connectionMode);
					// If connected save that info in non-volatile memory
					if (connected) {
						BluetoothParamUtil.saveParam(context, address, connectionMode, connected);
					}
					if (connected) {
						return connected;
					}
				} else {
					if (!BluetoothParamUtil.isUploaded(context, address, connectionMode)) {
						BluetoothParamUtil.uploadLowSuccess(context, address, connectionMode);
					}
				}
			}
			// 如果默认测试失败，则测试从未尝试过的连接方式
			int[] modes = BluetoothParamUtil.getCandidateModes(context, address);
			// getCandidateModes puts 81 or 82 in a slot only for a mode with no recorded attempts
			// and leaves 0 otherwise, so the > 0 test skips tried modes. Each failure is reported
			// to the server, and the first success is saved and ends the loop.
			if (modes != null && modes.length > 0) {
				for (int i = 0; i < modes.length; i++) {
					int connectionMode = modes[i];
					if (connectionMode > 0) {
						Log.d(TAG, "本地测试：尝试连接方式:" + connectionMode);
						connected = tryConnect(context, deviceManager, address, device, connectionMode);
						if (!connected) {
							BluetoothParamUtil.uploadConnFailed(context, address, connectionMode);
						}
						if (connected) {
							BluetoothParamUtil.saveParam(context, address, connectionMode, connected);
							break;
						}
					}
				}
				if (connected) {
					return connected;
				}
			}
		}
		
	

		// 如果本地测试失败，则访问服务器进行测试
		if (BluetoothConnector.isNetworkAvailable(context)) {
			// Last resort when Wi-Fi or mobile data is connected. The server's mode for this MAC
			// and model, or -1 when there is none, is tried once and saved on success; this also
			// runs after the fixed-mode case fails.
			int connectionMode = BluetoothParamUtil.queryBtParam(address);
			if (connectionMode > 0) {
				connected = tryConnect(context, deviceManager, address, device, connectionMode);
				// If connected save that info in non-volatile memory
				if (connected) {
					BluetoothParamUtil.saveParam(context, address,
							connectionMode, connected);
				}
			}
		}
		return connected;

	}

	public static String getServerHost() {
		return serverHost;
	}

	public static String getServerPort() {
		return serverPort;
	}

	/**
	 * Builds a non-cancelable retry prompt from the application context. Setting the window type
	 * to TYPE_SYSTEM_ALERT lets it show without an activity, which Android allows only with the
	 * system alert window permission. Its confirm and cancel listeners set the flags that
	 * connectAudio waits on.
	 */
	static void showRetryDialog(Context context) {
		Log.e(TAG, "show dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(context.getApplicationContext())
				.setTitle("提示").setOnKeyListener(keyListener).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("上次音频连接失败，是否重试连接？");
		builder.setPositiveButton("确定", new RetryConfirmListener(context));
		builder.setNegativeButton("取消", new RetryCancelListener(context));
		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}


	public static boolean isPluginEnabled() {
		return pluginEnabled;
	}

	/**
	 * True when either the Wi-Fi or the mobile network reports CONNECTED; a null NetworkInfo for a
	 * type counts as not connected.
	 */
	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isWifiConnected = false;
		NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null) {
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				isWifiConnected = true;
			} else {
				isWifiConnected = false;
			}
		}
		Log.d(TAG, "wifi是否连接：" + String.valueOf(isWifiConnected));
		boolean isGprsConnected = false;
		info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null) {
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				isGprsConnected = true;
			} else {
				isGprsConnected = false;
			}
		}
		Log.d(TAG, "gprs是否连接：" + String.valueOf(isGprsConnected));

		if (isWifiConnected || isGprsConnected) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 读取/proc/version中的内核版本号
	 */
	private static String getKernelVersion() {
		String kernelVersionStr = "";
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream("/proc/version");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return kernelVersionStr;
		}

		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream), 8 * 1024);
		String line = "";
		String result = "";
		try {
			while ((line = bufferedReader.readLine()) != null) {
				result += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bufferedReader.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Takes the token after "version " up to the next space, so "Linux version 3.4.5 #1 SMP"
		// gives "3.4.5". A missing /proc/version, or no space after the version, leaves the empty
		// string.
		try {
			if (result != "") {
				String Keyword = "version ";
				int index = result.indexOf(Keyword);
				line = result.substring(index + Keyword.length());
				index = line.indexOf(" ");
				kernelVersionStr = line.substring(0, index);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return kernelVersionStr;
	}
}
