/*
 * Downloads an update APK on a background thread, shows progress in a custom notification, reports
 * to a bound client through a callback, and then launches the installer. onStartCommand stores the
 * start intent and, guarded by the static downloading flag, builds the notification before
 * starting the worker thread, which reads the URL and target file from that stored intent. The
 * worker updates the notification directly. It posts toasts and callback events to a main-looper
 * handler. On failure it either stops the service or hands the URL to a browser chooser.
 */
package com.norlemex.android.swiper.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.UpdateChecker;
import com.norlemex.android.swiper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Response;

public class DownloadUpdateService extends Service {
	
	/**
	 * Returned by onBind so a bound client can reach the running service and register a
	 * DownloadCallback2 through setCallback.
	 */
	public class DownloadBinder extends Binder {
		public DownloadUpdateService getService() {
			return DownloadUpdateService.this;
		}
	}
	
	/**
	 * Static, so it is shared across service instances; onStartCommand sets it to reject a second
	 * start while a download runs, and the worker clears it when it ends.
	 */
	public static boolean downloading = false; // 是否正在下载...

	public DownloadUpdateService() {
	}

	/**
	 * Bound to the main looper so the worker thread's toasts and callback calls run on the UI
	 * thread; events are dropped when no callback is set.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case toastWhat:
				Toast.makeText(DownloadUpdateService.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case progressWhat:
				if (callback != null) {
					// arg1 is the percent, obj the boxed float byte count and arg2 the total
					// length, matching how the worker packs the message.
					callback.onProgress(msg.arg1, (Float) msg.obj, msg.arg2);
				}
				break;
			case finishWhat:
				if (callback != null) {
					callback.onFinished((File) msg.obj);
				}
				break;

			default:
			}
		}
	};
	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		NorlemexLog.info("DownloadUpdateService", "onBind");
		return new DownloadBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		NorlemexLog.info("DownloadUpdateService", "onUnbind");
		// Clearing the callback keeps progress and finish events from reaching an unbound client;
		// returning true makes the system call onRebind on the next bind.
		setCallback(null);
		return true;
	}
	private Intent intent;
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Every notify and cancel call uses this id, so each update replaces the same notification.
	 */
	private int notificationId = 10;// 设置下载的ID
	/**
	 * Scale of the progress bar and of the percent math; 100 makes the value a percentage.
	 */
	private int maxProgress = 100;
	private DownloadCallback2 callback;
	/**
	 * Final with constant initializers, so these can serve as case labels in the handler's switch.
	 */
	private final int toastWhat = 1000;
	private final int progressWhat = 102;
	private final int finishWhat = 103;

	/**
	 * 初始化通知栏显示
	 */
	@SuppressWarnings("deprecation")
	private void initNotification() {
		NorlemexLog.info("DownloadUpdateService", "initNotification");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); // 初始化通知栏
		// Until the download finishes, tapping the notification opens the app's launcher screen.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, AppUtils.getLauncherIntent(), 0);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = new Notification.Builder(this).setContentIntent(pendingIntent).build();
		} else {
			notification = new NotificationCompat.Builder(this).setContentIntent(pendingIntent).build();
		}
		notification.icon = R.drawable.ic_launcher;
		// The custom layout replaces the builder's default view and starts at 0% with the
		// connecting text and the current HH:mm time.
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_manager_view);// 设置下载过程中，点击通知栏，回到主界面
		// 更新显示的下载进度
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String time = sdf.format(new Date());
		notification.contentView.setProgressBar(R.id.notification_progressbar, maxProgress, 0, false);
		notification.contentView.setCharSequence(R.id.notification_tv_name, "setText", "正在连接");
		notification.contentView.setCharSequence(R.id.notification_tv_progress, "setText", "0%");
		notification.contentView.setCharSequence(R.id.notification_tv_time, "setText", time);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * 下载完成后显示通知
	 * 
	 */
	private void showCompleteNotification(File apk) {
		// Tapping now opens the installer for the downloaded file instead of the launcher screen.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, AppUtils.getInstallApkIntent(apk), 0);
		notification.contentIntent = pendingIntent;
		notification.icon = R.drawable.ic_launcher;
		// A fresh RemoteViews is built rather than reusing the one changed during the download,
		// and it is set to full progress.
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_manager_view);
		// 更新显示的下载进度
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String time = sdf.format(new Date());
		notification.contentView.setProgressBar(R.id.notification_progressbar, maxProgress, maxProgress, false);
		notification.contentView.setCharSequence(R.id.notification_tv_name, "setText", "下载完成 点击安装");
		notification.contentView.setCharSequence(R.id.notification_tv_progress, "setText", "100%");
		notification.contentView.setCharSequence(R.id.notification_tv_time, "setText", time);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Called with null on unbind; the handler checks for null before each use.
	 */
	public void setCallback(DownloadCallback2 callback) {
		this.callback = callback;
	}

	/**
	 * 开始下载
	 * 
	 */
	private void startDownload() {
		NorlemexLog.info("DownloadUpdateService", "asynDownload");
		new Thread() {
			@Override
			public void run() {
				InputStream is = null;
				OutputStream os = null;

				// Reads from the intent stored by onStartCommand, which is set before this thread
				// starts.
				String updateUrl = intent.getStringExtra(UpdateChecker.EXTRA_DOWNLOAD_URL);
				Serializable extra = intent.getSerializableExtra(UpdateChecker.EXTRA_APK_FILE);
				NorlemexLog.info("DownloadUpdateService", "下载地址：" + updateUrl);
				if (TextUtils.isEmpty(updateUrl)) {
					handler.obtainMessage(toastWhat, "下载更新 URL为null").sendToTarget();
					NorlemexLog.error("DownloadUpdateService", "下载更新URL为null");
				} else {
					File apk = null;
					// A caller-supplied target file is deleted first. Otherwise the file manager
					// derives a path from the URL, and a null result is treated as a missing SD
					// card.
					if (extra instanceof File) {
						apk = (File) extra;
						if (apk.exists()) {
							apk.delete();
						}
					} else {
						apk = UpdateChecker.fileManager.getApkFile(updateUrl, true);
					}

					if (apk != null) { // sdCard存在
						NorlemexLog.info("DownloadUpdateService", "fileOfAPK:" + apk);
						try {
							HttpRequest httpRequest = new HttpRequest(updateUrl, false,true);
							Response response = httpRequest.execute();
							if (response == null || !response.isSuccessful()) {
								handler.obtainMessage(toastWhat, "网络不给力,请检查网络设置...").sendToTarget();
								if (response != null) {
									response.close();
								}
								notificationManager.cancel(notificationId);
								// The early return skips the reset after the try block, so the
								// flag is cleared here.
								downloading = false;
								return;
							}

							is = response.body().byteStream();
							handler.obtainMessage(toastWhat, "正在后台下载...").sendToTarget();
							// This text appears only with the next notify call, at the first
							// percent step.
							notification.contentView.setCharSequence(R.id.notification_tv_name, "setText", "正在下载更新");
							// The content length is cast to int and used as the divisor for the
							// percent.
							int totleLen = (int) response.body().contentLength();
							NorlemexLog.error("DownloadUpdateService", "totleLen:" + totleLen);
							os = new FileOutputStream(apk);
							float sum = 0;
							int len = -1;
							byte[] buffer = new byte[1024];
							int cur = 0;
							int last = 0;
							while ((len = is.read(buffer)) != -1) {
								os.write(buffer, 0, len);
								sum += len;
								// Example: with totleLen 204800 and 1024-byte reads, each read
								// adds 0.5, so cur rises by one every second read. The
								// notification and callback then fire about 100 times rather than
								// once per buffer.
								cur = (int) ((sum / totleLen) * maxProgress);
								if ((cur - last) >= 1) { // 根据百分比显示下载进度
									last = cur;
									notification.contentView.setProgressBar(R.id.notification_progressbar, maxProgress,
											last, false);
									notification.contentView.setCharSequence(R.id.notification_tv_progress, "setText",
											last + "%");
									notificationManager.notify(notificationId, notification);
									Message msg = handler.obtainMessage();
									msg.what = progressWhat;
									msg.arg1 = last;
									msg.arg2 = totleLen;
									// sum is a float and autoboxes to Float, which handleMessage
									// casts back.
									msg.obj = sum;
									handler.sendMessage(msg);
								}
							}
							// The finish event is posted before install, so the callback runs on
							// the main thread around the time the installer opens.
							Message msg = handler.obtainMessage();
							msg.what = finishWhat;
							msg.obj = apk;
							handler.sendMessage(msg);

							showCompleteNotification(apk);
							String msgToast="下载完成...存储路径：\nnorlemexDownload/"+apk.getName();
							handler.obtainMessage(toastWhat, msgToast).sendToTarget();
							NorlemexLog.info("DownloadUpdateService", "下载完成");
							// 下载完成后调用系统程序安装
							startInstall(apk);
						} catch (UnknownHostException e) {
							e.printStackTrace();
							handler.obtainMessage(toastWhat, "未知的地址,请检查网络是否开启...").sendToTarget();
							notificationManager.cancel(notificationId);
							// Host and timeout failures stop the service without a browser
							// fallback. Any other exception hands the URL to a browser chooser,
							// which also stops the service.
							stopService(DownloadUpdateService.this.intent);
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
							handler.obtainMessage(toastWhat, "连接超时,请检查网络设置...").sendToTarget();
							notificationManager.cancel(notificationId);
							stopService(DownloadUpdateService.this.intent);
						} catch (Exception e) {
							e.printStackTrace();
							handler.obtainMessage(toastWhat, "请使用浏览器下载...").sendToTarget();
							notificationManager.cancel(notificationId);
							openInBrowser(updateUrl);
						} finally {

							// The finally block runs on every path through the try, including the
							// early return after a failed response.
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (os != null) {
								try {
									os.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

					} else {
						handler.obtainMessage(toastWhat, "SD卡不存在,请检查...").sendToTarget();
						notificationManager.cancel(notificationId);
						openInBrowser(updateUrl);
					}
					// Reached after success and after each caught exception, since the finally
					// block completes normally.
					downloading = false;
				}
			}
		}.start();
	}

	/**
	 * 调用系统浏览器下载
	 * 
	 * @param apkURL
	 */
	private void openInBrowser(String apkURL) {
		Uri uri = Uri.parse(apkURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// A chooser with the NEW_TASK flag is used because the activity is started from a service,
		// not from an activity.
		intent = Intent.createChooser(intent, "选择下载工具");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// Uses the stored start intent to stop this service.
		stopService(this.intent);
	}

	/**
	 * 开启程序安装
	 * 
	 * @param file
	 */
	private void startInstall(File file) {
		NorlemexLog.info("DownloadUpdateService", "startInstall");
		// Runs on the worker thread and stops the service right after launching the installer.
		startActivity(AppUtils.getInstallApkIntent(file));
		stopService(this.intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NorlemexLog.info("DownloadUpdateService", "onStartCommand");
		// A null intent or a download already in progress leaves the state unchanged.
		if (!downloading && intent != null) {
			downloading = true;
			this.intent = intent;
			// The notification is built before the worker starts because the thread updates it
			// directly.
			initNotification();
			startDownload();
		} else {
			NorlemexLog.error("DownloadUpdateService", "正在下载中，不做任何处理!");
			
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		NorlemexLog.info("DownloadUpdateService", "onDestroy");
		super.onDestroy();
	}

	/**
	 * Implemented by a bound client; progress is the percent, sum the bytes written so far and
	 * totleLen the length reported by the response.
	 */
	public interface DownloadCallback2 {
		
		void onProgress(int progress, float sum, long totleLen);
		
		void onFinished(File apk);
	}

}
