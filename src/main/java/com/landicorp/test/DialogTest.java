/*
 * AlertDialog whose onCreate swaps in the bluetooth layout and makes its enableBluetooth button
 * only write a log line.
 */
package com.landicorp.test;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.norlemex.android.swiper.R;

public class DialogTest extends AlertDialog
{
	Button btn;
	
	public DialogTest(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The content view must be set before findViewById, or the button lookup returns null.
		setContentView(R.layout.bluetooth_layout);
		btn = (Button) findViewById(R.id.enableBluetooth);
		btn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Log.i("landi_tag_", "&&&&DDDDDDDDDDDDDDD&&&&&&&&&&&&&&&&&");
			}
		});
		
	}
	
}
