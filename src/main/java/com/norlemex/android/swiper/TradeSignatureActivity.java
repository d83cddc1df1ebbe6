/*
 * Signature step of a bank-card payment, built on SignatureActivity. It shows the amount from the
 * Intent, returns the saved signature as base64, and stores the amount and card data on a session
 * named "SignatureActivity". A device listener is registered only between onStart and onStop and
 * cancels the trade if the device disconnects. Pressing back asks for confirmation before
 * cancelling.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.device.CardInfo2;
import com.norlemex.device2.DeviceStateListener;
import com.norlemex.device2.DeviceStateListenerAdapter;

/**
 * 银行卡签名
 */
public class TradeSignatureActivity extends SignatureActivity {

	private String amount = "0";
	private CardInfo2 track;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must be a decimal string that fits a long, because Long.valueOf parses it on
		// the next line.
		amount = getIntent().getStringExtra("amount");
		track = (CardInfo2) getIntent().getSerializableExtra("track");
		amountText.setText("本次消费金额： " + AppUtils.formatCentsWithCommas(Long.valueOf(amount)) + "元");
		tipText.setText(R.string.sure_money_to_card);
	}

	@Override
	public void onSignatureSaved(String base64Signature) {
		Intent intent = new Intent();
		intent.putExtra("sign_bitmap", base64Signature);
		// Amount and card data go on a session created under this name with the value 3000, so
		// code that reads that session can pick them up. Only the signature itself goes into the
		// result Intent.
		Session2 session = SessionManager.createSession("SignatureActivity", 3000);
		session.setAttribute("amount", amount);
		session.setAttribute("track", track);
		setResult(RESULT_OK, intent);
		finish();
	}

	private DeviceStateListener deviceListener = new DeviceStateListenerAdapter() {

		@Override
		public void onLoseConnect() {
			NorlemexLog.info("SignatureActivity", "onLoseConntect");
			// Only card type 0 ends the trade on disconnect. The isFinishing check avoids a second
			// cancel once the screen is already closing.
			if (track.getCardType() == 0 && !isFinishing()) {
				layer.showMessage("设备已断开，交易终止");
				finishWithCancel();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Pairing with onStop keeps the listener attached only while the screen is started.
		appComponent.registerListener(deviceListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		appComponent.unregisterListener(deviceListener);
	}

	@Override
	public void onBackPressed() {
		NorlemexLog.info("SignatureActivity", "signature on back pressed");
		// The negative button has no handler, so cancel just closes the dialog and the signing
		// continues.
		new AlertDialog.Builder(TradeSignatureActivity.this).setMessage("终止交易?")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// First the screen is cancelled, then the cancel notice is shown, then the
						// device component is interrupted.
						finishWithCancel();
						appComponent.showText("交易取消", 2000);
						appComponent.interrupt();
					}
				}).show();

	}
}
