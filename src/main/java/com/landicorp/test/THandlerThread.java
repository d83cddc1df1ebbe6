/*
 * Test activity that lists test names, starts a HandlerThread and sends it one message carrying an
 * age and a name. MyHandler handles that message on the background looper: it opens a TCP socket,
 * starts a thread that logs once a second while running is true, and logs the message fields.
 * Tapping the first list item quits the HandlerThread, and onDestroy clears running and quits it
 * again.
 */
package com.landicorp.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norlemex.android.swiper.R;
import com.landicorp.communication.Tcp;
import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

import java.util.ArrayList;
import java.util.List;

public class THandlerThread extends Activity
{
	private static final String	TAG	= "landi_tag_THandlerThread";
	HandlerThread				handlerThread;
	MyHandler					myHandler;
	ListView					listView;
	/**
	 * volatile so the logging thread sees the false set in onDestroy and leaves its loop.
	 */
	volatile boolean			running	= true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.main);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1,
				getData()));
		Log.i(TAG, "Activity-->" + Thread.currentThread().getId());
		
		handlerThread = new HandlerThread("handler_thread");
		handlerThread.start();
		// getLooper waits until the started thread has created its looper, so start must come
		// first.
		myHandler = new MyHandler(handlerThread.getLooper());
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("age", 20);
		b.putString("name", "Jhon");
		msg.setData(b);
		// Queues the message on myHandler, so handleMessage runs on handler_thread rather than the
		// UI thread.
		msg.sendToTarget();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			Intent		intent	= new Intent();
			Class		testClass;
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				testClass = null;
				// Only position 0 has an action; every other list item does nothing.
				switch (position)
				{
					case 0:
						stop();
						
						break;
					
					default:
						break;
				}
				
			}
		});
		
	}
	
	@Override
	protected void onDestroy()
	{
		running = false;
		// quit discards messages still queued; work already inside handleMessage is not
		// interrupted.
		handlerThread.quit();
		super.onDestroy();
	}
	
	private void stop()
	{
		handlerThread.quit();
	}
	
	private List<String> getData()
	{
		List<String> data = new ArrayList<String>();
		data.add("GPS测试");
		data.add("MMS测试");
		data.add("Dial测试");
		data.add("SD卡测试");
		data.add("U盘测试");
		data.add("蓝牙测试");
		data.add("照相测试");
		data.add("文件测试");
		data.add("多媒体测试");
		data.add("传感器测试");
		data.add("系统测试");
		data.add("FTP测试");
		data.add("Test");
		data.add("BLE");
		data.add("蓝牙连接测试");
		data.add("NFC");
		data.add("FTP");
		data.add("ServerTest");
		data.add("外场测试");
		data.add("THandlerThread");
		return data;
	}
	
	private void test()
	{
		Runnable runnable = new Runnable()
		{
			
			@Override
			public void run()
			{
			}
		};
		// Bound to the main looper, so the runnable runs on the UI thread.
		new MyHandler(getMainLooper()).post(runnable);
		
	}
	
	class MyHandler extends Handler
	{
		
		public MyHandler()
		{
			super();
		}
		
		public MyHandler(Looper looper)
		{
			super(looper);
		}
		
		/**
		 * Runs on handlerThread, so the socket connect stays off the UI thread. The logging thread
		 * it starts loops until the activity is destroyed, and quitting handlerThread does not stop it.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			Bundle b = msg.getData();
			int age = b.getInt("age");
			String name = b.getString("name");
			Tcp tcp1 = new Tcp();
			
			tcp1.connectSocket("203.0.113.10", 5000, 10000);
			new Thread()
			{
				@Override
				public void run()
				{
					super.run();
					while (running)
					{
						Log.i(TAG, "#########");
						Sleeper.sleep(1000);
						
					}
					
				}
			}.start();
			Log.i(TAG, "age is " + age + ", name is" + name);
		}
	}
	
}
