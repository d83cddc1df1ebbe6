/*
 * Shows the outcome of device activation, chosen from the _extra_start_error extra. An empty or
 * missing message keeps the success layout and labels the button for authentication. A message
 * switches the icon and title, shows the reason and hides the hint. The button then either moves
 * to T1AuthProcessActivity with type -1 or, on failure, closes the screen; the hint also closes
 * it.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.ui.UIBaseActivity;

public class BindDeviceSuccessActivity extends UIBaseActivity implements View.OnClickListener {
	private ImageView tipIcon;
	private TextView titleText;
	private TextView reasonText;
	private TextView hintText;
	private Button okButton;
	private String errorMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentLayout(R.layout.activity_bind_device_success);
		layer.setTitleRes(R.string.bind_device_active);
		tipIcon = (ImageView) findViewById(R.id.bind_device_seccess_tip1);
		titleText = (TextView) findViewById(R.id.bind_device_seccess_tip2);
		reasonText = (TextView) findViewById(R.id.bind_device_seccess_tip3);
		hintText = (TextView) findViewById(R.id.bind_device_seccess_tip4);
		okButton = (Button) findViewById(R.id.bt_ok);
		// Read once here and reused by onClick, so the button's action always matches what the
		// screen shows.
		errorMessage = getIntent().getStringExtra("_extra_start_error");
		if (TextUtils.isEmpty(errorMessage)) {
			okButton.setText("认证");
		} else {
			tipIcon.setImageResource(R.drawable.ico_activite_fail);
			titleText.setText("激活失败");
			reasonText.setText("失败原因：\n" + errorMessage);
			hintText.setVisibility(View.GONE);
		}
		okButton.setOnClickListener(this);
		hintText.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.bt_ok:
				if (TextUtils.isEmpty(errorMessage)) {
					Intent intent = new Intent(this, T1AuthProcessActivity.class);
					intent.putExtra("type", -1);
					layer.switchToActivity(intent);
				} else {
					finish();
				}
				break;
			case R.id.bind_device_seccess_tip4:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


}
