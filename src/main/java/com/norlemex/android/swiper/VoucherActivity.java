/*
 * Draws a transaction receipt from a TransactionDetailBean into a VoucherDraw view and lets the
 * user save it as an image file. The cardholder signature comes from a local file when opened
 * right after a trade, or is downloaded by uuid otherwise. onCreate runs initViews,
 * fillTransactionData and bindListeners in that order; buildVoucherItems then adds the view,
 * either at once or from the download callback. A one-shot layout listener turns on the save and
 * back buttons. Saving asks for storage permission, writes the file on a background thread and
 * posts the result back to the main thread, where returnToResult picks the next screen for trades.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norlemex.android.bean.TransactionDetailBean;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.swiper.vip.VipOpenResultActivity;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.views.VoucherDraw;
import com.network.http.client.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class VoucherActivity extends UIBaseActivity implements View.OnClickListener {

	/**
	 * Items in draw order; replaced by the filtered, renumbered array when rows are removed.
	 */
	private VoucherDraw.DrawItem[] voucherItems;

	private VoucherDraw voucherView;
	
	/**
	 * Set only for trades with a signature path; onDestroy deletes this file.
	 */
	private File signFile;
	/**
	 * Used as the saved image's file name.
	 */
	private String voucherTime;
	private LinearLayout voucherContainer;
	private Button saveButton;
	/**
	 * isTrade marks the post-trade flow; hasSignedFile is true only if the signature file existed,
	 * and it makes back save the receipt first.
	 */
	private boolean isTrade,hasSignedFile;
	private TransactionDetailBean transaction;

	/**
	 * Result of a save attempt: START_SAVE means the background write began; IN_PROCESS means a
	 * save is already running; NO_SDCARD means no storage path; NOT_INIT means the view gave no
	 * image data.
	 */
	private enum SaveStatus {
		START_SAVE,
		IN_PROCESS,
		NO_SDCARD,
		NOT_INIT,
	}

	/**
	 * -1 when the extra is absent; returnToResult launches a screen for 5, -1 and 6 only.
	 */
	private int preferentialType=-1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentLayout(R.layout.activity_voucher);
		layer.setTitle("签购单");
		isTrade=getIntent().getBooleanExtra("isTrade",false);
		transaction=getIntent().getParcelableExtra("extra_TRANSACTION");
		preferentialType=getIntent().getIntExtra("preferential_type",-1);
		NorlemexLog.info("devVoucherActivity","preferentialType："+preferentialType);
		initViews();
		fillTransactionData();
		bindListeners();
	}
	
	private void initViews(){
		saveButton=(Button)findViewById(R.id.voucher_button);
		saveButton.setText("保存小票");
		// Stays disabled until the layout listener sees the voucher view laid out.
		saveButton.setEnabled(false);
		voucherView = new VoucherDraw(asContext());
		voucherContainer=(LinearLayout)findViewById(R.id.voucher_container);
	}
	
	private void fillTransactionData(){
		// In the history flow back is only disabled until layout; in the trade flow it is hidden
		// for good.
		if(!isTrade){
			layer.getBackButton().setEnabled(false);
		}else{
			layer.getBackButton().setVisibility(View.INVISIBLE);
		}
		if(transaction!=null){
			try {
				// Date and time strings are joined with a space and parsed, then reformatted with
				// underscores as yyyy_MM_dd_HH_mm_ss so the result is usable as a file name.
				Date date=DateUtils.DATE_TIME_FORMAT.parse(transaction.transDate+" "+transaction.transTime);
				SimpleDateFormat format=new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
				voucherTime=format.format(date);
			} catch (ParseException e) {
				// If the timestamp fails to parse, a random UUID still gives a distinct file name.
				voucherTime= UUID.randomUUID().toString();
			}
			if (isTrade) {
				if(!TextUtils.isEmpty(transaction.signPath)){
					signFile=new File(transaction.signPath);
					if(signFile.exists()){
						hasSignedFile=true;
					}
				}
				// A null bitmap keeps an empty signature slot with the same size and offset as a
				// real one.
				VoucherDraw.DrawItem signatureItem = hasSignedFile 
						? new VoucherDraw.DrawItem(BitmapFactory.decodeFile(transaction.signPath),120,true,-120,0)
						: new VoucherDraw.DrawItem(null,120,true,-120,0);
				buildVoucherItems(signatureItem);
			} else {
				// Without a uuid there is no signature to fetch, so the receipt is built at once
				// with an empty slot.
				if (TextUtils.isEmpty(transaction.uuid)) {
					VoucherDraw.DrawItem item = new VoucherDraw.DrawItem(null,120,true,-120,0);
					buildVoucherItems(item);
				} else {
					loadRemoteSignature(transaction.uuid);
				}
			}
		}
		
	}
	
	private void bindListeners(){
		saveButton.setOnClickListener(this);
		voucherView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing itself makes this run once, at the first layout after the view is
				// added.
				voucherView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if(!isTrade){
					layer.getBackButton().setEnabled(true);
					layer.getBackButton().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});
				}
				saveButton.setEnabled(true);
			}
		});
	}

	private void loadRemoteSignature(String uuid) {
		HttpRequest request = new HttpRequest("/downloadImg.action", true, true);
		request.setCancelable2(false);
		request.setShowLoading(false);
		request.addParam("fileName", uuid);
		request.addCommonParams(asContext());
		request.loadBitmap(new HttpClient.BitmapCallback() {
			@Override
			public void onSuccess(int requestID, Bitmap signBitmap) {
				// The download can finish after the screen closed; then nothing is built.
				if (isFinishing() || isDestroyed()) {
					NorlemexLog.error("VoucherActivity","activity has been close !");
				} else {
					try {
						// Probes the bitmap: any exception, such as a null reference, turns it
						// into null so the empty slot is used.
						signBitmap.getWidth();
					} catch (Exception e) {
						signBitmap = null;
					}
					VoucherDraw.DrawItem item = signBitmap == null 
							? new VoucherDraw.DrawItem(null,120,true,-120,0)
							: new VoucherDraw.DrawItem(signBitmap,120,true,-120,0);
					buildVoucherItems(item);
				}
			}

			@Override
			public void onFailure(int statusCode, String errorMsg, int requestID) {
				if (isFinishing() || isDestroyed()) {
					NorlemexLog.error("VoucherActivity","activity has been close !");
				} else {
					layer.showToast(errorMsg);
					// On download failure the error is shown and the receipt still renders with an
					// empty signature slot.
					VoucherDraw.DrawItem item = new VoucherDraw.DrawItem(null,120,true,-120,0);
					buildVoucherItems(item);
				}
			}
		}, null);
	}

	private void buildVoucherItems(VoucherDraw.DrawItem signatureItem) {
		// Array order is draw order: logo, fifteen numbered rows, the signature image under row
		// 15, then two closing lines.
		voucherItems=new VoucherDraw.DrawItem[]{
				new VoucherDraw.DrawItem(BitmapFactory.decodeResource(getResources(), R.drawable.logo_black), 35, 10, 10, 10),
				new VoucherDraw.DrawItem("01、商户名称(MERCHANT NAME)："+transaction.merchantName, 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("02、商户编号(MERCHANT NO)："+transaction.merchantNo, 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("03、银联商户编号(CUPMERCHANT)："+transaction.acqMerchantNo,15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("04、终端号编号(TERMINAL NO)："+transaction.terminalNo, 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("05、卡号(CARD NO)："+transaction.cardNoWipe, 15, 0.6f, 20, 0, 0, true),
				new VoucherDraw.DrawItem("06、交易类型(TRANS TYPE)："+transaction.transType, 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("07、授权码(AUTH NO)："+transaction.authNo, 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("08、参考号(REFER NO)："+transaction.referNo, 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("09、批次号(BATCH NO)："+transaction.batchNo, 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("10、凭证号(VOUCHER NO)："+transaction.voucherNo, 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("11、交易日期(DATE)："+transaction.transDate, 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("12、交易时间(TIME)："+transaction.transTime, 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("13、操作员(OPERATOR NO)："+transaction.operatorNo, 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("14、交易金额(AMOUNT)："+AppUtils.formatCentsPlain(transaction.amount), 15, 0.6f, 20, 0, 2, true),
				new VoucherDraw.DrawItem("15、持卡人签名(CARDHOLDER SIGNATURE)", 15, 0.6f, 20, 0, 120, true),
				signatureItem,
				new VoucherDraw.DrawItem("本人确认以上交易(I ACKNOWLEDGE SATISFACTORY)", 13, 0.6f, true,0,2, false),
				new VoucherDraw.DrawItem("同意将其计入本卡账户(RECEIPT OF RELATIVE GOODS/SERVICE)", 13, 0.6f, true,0,10, false),
		};
		List<VoucherDraw.DrawItem> list = Arrays.asList(voucherItems);
		List<VoucherDraw.DrawItem> viewItems = new ArrayList<>(list);
		// No filters means trades keep every row; history views always drop the union merchant
		// row, and payWar "23" drops four more.
		String[] filters = new String[0];
		//减少条目方案
		if (!isTrade) {
			if("23".equals(transaction.payWar)) {
				filters = new String[]{"银联商户编号(CUPMERCHANT)","卡号(CARD NO)","授权码(AUTH NO)",
						"参考号(REFER NO)","批次号(BATCH NO)"};
			} else {
				filters = new String[]{"银联商户编号(CUPMERCHANT)"};
			}
		}
		if (filters != null && filters.length > 0) {
			for (String toFilter : filters) {
				for (Iterator<VoucherDraw.DrawItem> itor = viewItems.iterator(); itor.hasNext(); ) {
					VoucherDraw.DrawItem item = itor.next();
					// Rows match by substring of their label; items without text, such as the logo
					// and signature image, are never removed.
					if (item.text != null && item.text.contains(toFilter)) {
						itor.remove();
					}
				}
			}
			//条目重新编号
			int number = 1;
			for (VoucherDraw.DrawItem item : viewItems) {
				if (item.text != null && item.text.contains("、")) {
					if (number <= 9) {
						// Splitting at the first separator only keeps the rest of the text intact,
						// even if a value itself contains one.
						item.text = "0"+ number +"、"+ item.text.split("、", 2)[1];
					} else {
						item.text = number +"、"+ item.text.split("、", 2)[1];
					}
					number++;
				}
			}
			// The filtered list is copied back into the array that setResource receives.
			voucherItems = new VoucherDraw.DrawItem[viewItems.size()];
			viewItems.toArray(voucherItems);
		}
		voucherView.setResource(voucherItems);
		// Index 0 puts the receipt above the container's other children; adding it triggers the
		// layout listener.
		voucherContainer.addView(voucherView, 0,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
	}


	@Override
	public void onBackPressed() {
		// With a real signature, back goes through the save flow, which calls returnToResult only
		// after a successful write.
		if (hasSignedFile) {
			saveButton.performClick();
		} else {
			returnToResult();
		}
	}
	
	/**
	 * For trades, launches the screen that matches preferentialType, then always runs the base
	 * back handling for this screen.
	 */
	private void returnToResult(){
		if(isTrade){
			if (preferentialType==5){
				Intent intent=new Intent(VoucherActivity.this, OpenMachine201904SuccessActivity.class);
				intent.putExtra("tradeResult", true);
				layer.launchActivity(intent);
			} else if (preferentialType == -1) {//无优惠
				Intent intent = new Intent(VoucherActivity.this, TradeResultShowActivity.class);
				intent.putExtra("isSuccess", true);
				intent.putExtra("amount", transaction.amount);
				intent.putExtra("merchant", transaction.merchantName);
				intent.putExtra("terminalNo", transaction.terminalNo);
				intent.putExtra("merchantNo", transaction.merchantNo);
				intent.putExtra("batchNo", transaction.batchNo);
				// Forwards this intent's receiptType, or -1 when absent.
				int receiptType = getIntent().getIntExtra("receiptType", -1);
				intent.putExtra("D0Content", transaction.D0Content);
				intent.putExtra("receiptType", receiptType);
				layer.launchActivity(intent);
			}else if (preferentialType == 6){//vip优惠
				Intent intent=new Intent(VoucherActivity.this, VipOpenResultActivity.class);
				intent.putExtra("tradeResult",true);
				layer.launchActivity(intent);
			}
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(voucherView!= null){
			voucherView.release();
		}
		// The local signature file is deleted whenever the screen is destroyed, saved or not.
		if(signFile!=null){
			//删除签名图片文件
			signFile.delete();
		}
	}

	@Override
	public void onClick(View v) {
		// Saving runs only after storage permission is granted; a denial does nothing.
		PermissionUtils.requestPermissionsWithNotice(this, PermissionUtils.STORAGE_PERMISSIONS, new PermissionUtils.PermissionCallback() {
			@Override
			public void onGranted() {
				SaveStatus status = saveVoucherImage();
				switch (status){
					case NO_SDCARD:
						new AlertDialog.Builder(VoucherActivity.this)
								.setMessage("未检测到SD卡，无法存储小票。")
								.setPositiveButton("退出", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Choosing exit in the dialog leaves without saving.
										returnToResult();
									}
								}).setNegativeButton(android.R.string.cancel, null)
								.show();
						break;
					case IN_PROCESS:
						layer.showToast("稍等片刻...");
						break;
				}
			}

			@Override
			public void onDenied(String[] deniedPermissions, boolean permanentDenied) {

			}
		});
	}

	private SaveStatus saveVoucherImage(){
		// The button's enabled state works as the save lock: it is turned off here and turned back
		// on only on the paths that fail.
		if(!saveButton.isEnabled()){
			return SaveStatus.IN_PROCESS;
		}
		saveButton.setEnabled(false);
		String pathSD = layer.getSdCardPath();
		NorlemexLog.verbose("VoucherActivity","pathSD = "+ pathSD);
		if (pathSD == null) {
			saveButton.setEnabled(true);
			return SaveStatus.NO_SDCARD;
		}
		// Null means the view had nothing to compress; the button comes back after 500 ms so the
		// user can retry.
		ByteArrayOutputStream imgData = voucherView.compress(70);
		if(imgData==null){
			saveButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					saveButton.setEnabled(true);
				}
			}, 500);
			return SaveStatus.NOT_INIT;
		}
		new ImageSaver().writeImageFile(imgData, pathSD);
		return SaveStatus.START_SAVE;
	}

	private class ImageSaver {
		private Handler h;

		public void writeImageFile(final ByteArrayOutputStream imgData, final String filepath) {
			// Bound to the main looper so onSaveFinished updates views on the UI thread.
			h = new Handler(Looper.getMainLooper());
			Thread t = new Thread() {
				@Override
				public void run() {
					Exception error = null;
					FileOutputStream foutput = null;
					try {
						// Final file is <storage>/personInfo/consumeHistory/<voucherTime>.jpg;
						// missing folders are created first.
						String savePath = filepath + "/personInfo";
						String fileSavePath = savePath+"/consumeHistory/" ;
						File file = new File(fileSavePath);
						if (!file.exists()) {
							file.mkdirs();
						}
						file = new File(fileSavePath + "/" + voucherTime + ".jpg");
						// A directory with the target name is removed so the stream can create the
						// file.
						if (file.exists()&&file.isDirectory()) {
							file.delete();
						}
						foutput = new FileOutputStream(file);
						imgData.writeTo(foutput);
						// Tells the media scanner about the new file so galleries can list it.
						sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
						NorlemexLog.info("VoucherActivity","file write endTime: " + file.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
						error = e;
					} finally {
						try {
							if (foutput != null) {
								foutput.close();
							}
							if (imgData != null) {
								imgData.flush();
								imgData.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (error == null) {
								error = e;
							}
						}
					}
					final boolean success = error == null;
					h.post(new Runnable() {
						@Override
						public void run() {
							onSaveFinished(success);
						}
					});
				}
			};
			t.start();
		}

		private void onSaveFinished(Boolean success) {
			// On success a toast is shown and the user moves on; on failure the button is
			// re-enabled for another try.
			if (success) {
				if(hasSignedFile) {
					layer.showToast("交易小票已经存储，交易成功");
				}else{
					layer.showToast("交易小票已经存储");
				}
				returnToResult();
			} else {
				layer.showToast("交易小票存储错误");
				saveButton.setEnabled(true);
			}
		}
	}
	
}
