/*
 * Drives a manual Bluetooth test screen where each list row triggers one operation on a Bluetooth
 * helper: connect, disconnect, send, receive, a send-and-receive loop, or bonding. Results go to
 * an on-screen log. onCreate builds the list, wires the click handler, and then creates the helper
 * and registers its receiver, so clicks depend on that setup having run. Every operation runs on
 * its own new thread. The connect thread stores the socket in both socket fields, and later rows
 * read those fields.
 */
package com.landicorp.bluetooth.test;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norlemex.android.swiper.R;
import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.file.FileCfg;
import com.landicorp.file.TestPreference;
import com.landicorp.testframe.LogView;
import com.landicorp.testframe.ShowLogHandler;

import java.util.ArrayList;
import java.util.List;

public class BluetoothTransTest extends Activity {
	private static final String TAG = "landi_tag_andcomlib_" + BluetoothTransTest.class.getSimpleName();

	ListView listView;
	LogView logView;
	Bluetooth bluetooth;
	BluetoothSocket bluetoothSocket;
	ShowLogHandler showLogHandler;
	int mode;
	BluetoothSocket socket;
	TestPreference testPreference;
	String pin;
	int writeResultTime = 0;
	/**
	 * Fixed peer address used by the connect and bond rows.
	 */
	String mac = "02:00:00:00:00:01";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_layout);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		testPreference = new TestPreference(this);
		initView();
		setListener();

		bluetooth = new Bluetooth(this);
		bluetooth.registerBluetoothReceiver();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.lv_test_castList);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, getData()));

		logView = (LogView) findViewById(R.id.lv_test_showMessage);
		showLogHandler = new ShowLogHandler(logView);

	}

	private void setListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						new Thread() {
							@Override
							public void run() {
								super.run();
								// Blocks this worker thread until the helper returns; a null
								// result is logged as "connect false".
								bluetoothSocket = bluetooth.createInsecureRfcommSocketToServiceRecord(mac, 3000);
								showMessage("connect " + (bluetoothSocket != null), false);
								// Also kept in a second field, which the send and receive rows
								// use.
								socket = bluetoothSocket;
							}
						}.start();

						break;
					case 1:
						new Thread() {
							@Override
							public void run() {
								super.run();
								bluetooth.closeBluetoothSocket(bluetoothSocket);
							}
						}.start();

						break;
					case 2:
						new Thread() {
							@Override
							public void run() {
								super.run();
								bluetooth.send(socket, FileCfg.createBuf(512, 1));
							}
						}.start();
						break;
					case 3:
						new Thread() {
							@Override
							public void run() {
								super.run();
								// Reads into a 10240-byte buffer; the returned count is not
								// logged.
								byte[] buf = new byte[10240];
								bluetooth.read(socket, buf);
							}
						}.start();

						break;
					case 4:
						new Thread() {
							@Override
							public void run() {
								super.run();
								byte[] buf = new byte[512];
								byte[] sendBuf = FileCfg.createBuf(512, 1);
								// Runs 100 round trips with the same 512-byte buffer. A read is
								// attempted only after a send reports success, so a failed send
								// logs just "send data false" and moves on to the next iteration.
								for (int i = 0; i < 100; i++) {
									boolean isTrue = bluetooth.send(bluetoothSocket, sendBuf);
									showMessage("send data " + isTrue, false);
									if (isTrue) {
										int iLength = bluetooth.read(bluetoothSocket, buf);
										showMessage("receive length " + iLength, false);

									}
								}
							}
						}.start();
						break;
					case 5:
						new Thread(){
							@Override
							public void run() {
								bluetooth.bondDevice(mac, false);
							};
						}.start();

					default:
						break;
				}

			}
		});
	}

	private List<String> getData() {
		// Row order must match the positions in the click switch, since the handler picks the
		// action by index: position 0 is "connect" and 5 is "bond".
		List<String> data = new ArrayList<String>();
		data.add("connect");

		data.add("disconnect");
		data.add("send");
		data.add("receive");
		data.add("send&receive");
		data.add("bond");

		return data;
	}

	/**
	 * Called directly from the worker threads; isWriteFile is passed through to the log handler
	 * unchanged.
	 */
	public void showMessage(final String strMsg, boolean isWriteFile) {
		showLogHandler.showMessage(strMsg, isWriteFile);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
