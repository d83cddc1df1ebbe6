/*
 * Collects bank account details and one bank-card photo for an account authentication step.
 * onCreateView reads the merchant name from the session and wires views and listeners;
 * refreshAuthState then uses the session status to show a rejection reason, fetch earlier
 * submitted data, and either lock the inputs or open the photo slot through submitImages. The bank
 * comes from a card-number lookup (requestBankByCard, handleBankResponse) or from
 * SelectBankActivity via onActivityResult, and the branch and union number come through
 * onBankSelected. CardNumberFilter and CardNumberWatcher share state to show the number in groups
 * of four and keep the cursor in place, and updateSubmitState alone enables the submit button.
 */
package com.norlemex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.bean.BankCardBean;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.SelectBankActivity;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.io.File;

public class D0AuthAccountFragment extends AuthBaseFragment implements DialogInterface.OnCancelListener, View.OnClickListener, View.OnTouchListener, UILayer.BankSelectCallback {
	private static final String TAG = "D0AuthAccountFragment";

	private ImageView[] imageViews;
	private Button submitButton;
	private View selectBankLayout;// 选择银行卡布局
	private View bankTipView;
	private EditText accountNoInput;// 银行卡卡号
	private EditText bankDepositInput;// 开户网店
	private TextView bankNameText;// 开户行名称
	private TextView nameText; // 商户名称
	private ImageView bankIcon;
	private View bankSubtitleView;
	private ImageView cardImage;// 银行卡图片
	
	private BankCardBean selectedBank;
	private String userName;
	private String unionBankNo;
	
	private CardNumberFilter cardNumberFilter;
	
	private LoadingDialog loadingDialog;
	private HttpRequest request;

	/**
	 * Set only by onUploadStateChanged; it is one of the four conditions checked by
	 * updateSubmitState.
	 */
	private boolean cardPhotoUploaded = false;
	
	/**
	 * Shared by the bank name and branch fields; the card number field has its own watcher, which
	 * also calls updateSubmitState.
	 */
	private TextWatcher inputWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			updateSubmitState();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 绑定xml中的控件
		View view = createView(R.layout.fragment_jishifu_auth_account, container, savedInstanceState);
		// Without a session the user is sent to login and no view is returned.
		Session2 session = uiLayer.getSession();
		if (session == null) {
			uiLayer.redirectToLogin();
			return null;
		}
		userName = session.getString("name");
		// submitButton is only set by bindSubmitButton, so that must be called before this view is
		// created.
		submitButton.setText("提交确认");
		submitButton.setEnabled(false);

		bankNameText = (TextView) view.findViewById(R.id.tv_bank_name);
		nameText = (TextView) view.findViewById(R.id.name_text);
		accountNoInput = (EditText) view.findViewById(R.id.jskh_text);
		bankIcon = (ImageView) view.findViewById(R.id.imageview_bank_icon);
		bankTipView = view.findViewById(R.id.tv_select_bank_tip);
		bankSubtitleView = view.findViewById(R.id.tv_bank_name_subtitle);
		selectBankLayout = view.findViewById(R.id.select_bank_rl);
		bankDepositInput = (EditText) view.findViewById(R.id.khwd_text);
		cardImage = (ImageView) view.findViewById(R.id.jishifu_acc_image);

		loadingDialog = new LoadingDialog(getActivity());
		loadingDialog.setOnCancelListener(this);
		nameText.setText(userName);
		// bankNameText is filled by refreshBankInfo, so choosing or clearing a bank re-evaluates
		// the submit button.
		bankNameText.addTextChangedListener(inputWatcher);
		cardNumberFilter = new CardNumberFilter();
		accountNoInput.addTextChangedListener(new CardNumberWatcher());
		// The filter runs before each edit and records the digit count that the watcher uses to
		// place the cursor after regrouping.
		accountNoInput.setFilters(new InputFilter[] { cardNumberFilter });
		bankDepositInput.addTextChangedListener(inputWatcher);
		selectBankLayout.setOnClickListener(this);
		// The branch field reacts to touch instead of clicks; see onTouch.
		bankDepositInput.setOnTouchListener(this);
		
		// One slot is used; index 0 is the card photo and matches pictureFiles[0] in buildRequest.
		imageViews = new ImageView[1];
		imageViews[0] = cardImage;
		refreshAuthState(view);

		return view;
	}

	private void refreshAuthState(View v) {
		Session2 session = uiLayer.getSession();
		if (session == null) {
			uiLayer.redirectToLogin();
			return;
		}
		
		// A missing attribute is treated as not yet submitted.
		SessionHelper.AuthStatus accountD0Status = (SessionHelper.AuthStatus) session.getAttribute("accountD0Status");
		if (accountD0Status == null) {
			accountD0Status = SessionHelper.AuthStatus.UNSUBMIT;
		}
		
		if (accountD0Status == SessionHelper.AuthStatus.INVALID) {
			String failureReason = session.getString("d0AccountReason");
			if (!TextUtils.isEmpty(failureReason)) {
				RelativeLayout llFailureInfo = (RelativeLayout) v.findViewById(R.id.ll_failure_info);
				TextView tvFailureReason = (TextView) v.findViewById(R.id.tv_failure_reason);
				llFailureInfo.setVisibility(View.VISIBLE);
				tvFailureReason.setText(failureReason);
			}
		}
		
		// Any status other than UNSUBMIT, including INVALID, fetches the earlier submission to
		// refill the form.
		if(accountD0Status != SessionHelper.AuthStatus.UNSUBMIT) {
			requestAuthStatus();
		}
		
		// Once submitted or verified, the bank row no longer opens a selector and the photo slot
		// is never set up, so nothing can be changed.
		if (accountD0Status == SessionHelper.AuthStatus.SUBMITTED || accountD0Status == SessionHelper.AuthStatus.VERIFIED) {
			//视图不可用
			selectBankLayout.setOnClickListener(null);
			accountNoInput.setEnabled(false);
			bankDepositInput.setEnabled(false);
		}else{
			// Any other status, including INVALID, opens the photo slot so the card can be
			// uploaded again.
			submitImages("d0Account", 5, submitButton, accountD0Status, imageViews);
		}
	}

	private void requestAuthStatus() {
		NorlemexLog.info(TAG,"doRequestForEcho");
		this.loadingDialog.show();
		HttpRequest request = new HttpRequest("/dzAccountAuthStatus.action",true, true);
		request.setCancelable2(false);
		request.addCommonParams(getLayerActivity());

		request.execute(new HttpClient.ResponseCallback<ApiResponse>(){

			@Override
			public void onSuccess(int type, ApiResponse data,Object... params)
			{
				
				loadingDialog.dismiss();
				// The account number set here passes through the filter and the watcher, so it is
				// shown in groups of four.
				if(data.success){
					selectedBank =  new BankCardBean();
					selectedBank.setBankName(data.data.getString("bankName"));
					accountNoInput.setText(data.data.getString("accountNo"));
					bankDepositInput.setText(data.data.getString("bankDeposit"));
					// Kept for buildRequest, which sends it unchanged.
					unionBankNo = data.data.getString("unionBankNo");

					refreshBankInfo();
					
					// A second request, made only after the fields are filled, fetches the stored
					// card photo.
					loadCardImage(data);

				}else{

					uiLayer.showError(data.respMsg);
				}
				
			}

			@Override
			public void onFailure(int type, String message, int code,Object... params)
			{
				loadingDialog.dismiss();
				uiLayer.showError(message);

			}});
	}
	
	private void loadCardImage(ApiResponse data){
		HttpRequest request = new HttpRequest("/downloadImg.action",true, true);
		request.setCancelable2(false);
		// The file name comes from the bankCard field of the status response.
		request.addParam("fileName", data.data.getString("bankCard"));
		request.addCommonParams(getLayerActivity());
		request.loadBitmap(new HttpClient.BitmapCallback(){

			@Override
			public void onSuccess(int requestId, Bitmap data) {
				imageViews[0].setImageBitmap(data);
			}

			@Override
			public void onFailure(int requestId, String reason, int errorCode) {
				NorlemexLog.error(TAG, reason);
				uiLayer.showError(reason);
			}}, imageViews[0]);
	}
	
	
	@Override
	public void onUploadStateChanged(int sequenceNumber, boolean isUploaded) {
		// Any change, including removal of the photo, re-evaluates the button.
		if (isUploaded) {
			cardPhotoUploaded = true;
		}else{
			cardPhotoUploaded = false;
		}
		updateSubmitState();
	}

	@Override
	public HttpRequest buildRequest(File[] pictureFiles, boolean isFrontPhoto) {
		// The 50-second timeout allows for the photo upload.
		HttpRequest request = new HttpRequest("/dzAccountAuth.action", true);
		request.addParam("name", userName);
		request.addParam("bankDeposit", bankDepositInput.getText().toString());
		request.addParam("bankName", bankNameText.getText().toString());
		request.addParam("unionBankNo", unionBankNo);
		// Grouping spaces are stripped, so "6222 0212 3456" is sent as "622202123456".
		request.addParam("accountNo", accountNoInput.getText().toString().replaceAll("\\s", ""));
		
		// Only the first file is sent; an empty array throws.
		request.addFile("bankCard", pictureFiles[0]);
		
		request.setTimeout(50000L);
		request.setCancelable2(false);
        return request;
	}

	@Override
	public boolean isSubmittable() {
		// Also enables or disables the submit button as a side effect.
		return updateSubmitState();
	}

	@Override
	public String getDestroyedPictureHint(int sequenceNumber) {
		// Every sequence number gets the same hint, since there is one photo.
		switch (sequenceNumber) {
		default:
			return "请选择银行卡正面照";
		}
	}

	@Override
	public void bindSubmitButton(Button button) {
		this.submitButton = button;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
		case R.id.select_bank_rl:
			// A click passes false: with an empty card number it opens SelectBankActivity
			// directly.
			requestBankByCard(false);
			break;
		}
	}
	
	private void openBankSelector() {
		if (request != null && request.isRunning()) {
			return;
		}
		// 选择具体银行卡
		Intent intent = new Intent(getActivity(),
				SelectBankActivity.class);
		intent.putExtra("isJishifu_18", true);
		// The result returns to onActivityResult under request code 1001.
		uiLayer.startForResult(intent, 1001);
	}
	
	@Override
	public void onBankSelected(String bankName, String bankNo) {
		// A null bank name is ignored and the previous branch and union number stay.
		if (bankName != null) {
			bankDepositInput.setText(bankName);
			unionBankNo = bankNo;
		}
	}
	
	private boolean updateSubmitState() {

		// All four must hold: bank name, card number, uploaded photo and branch.
		if(!TextUtils.isEmpty(bankNameText.getText().toString()) 
				&& !TextUtils.isEmpty(accountNoInput.getText())
				&& cardPhotoUploaded
				&& !TextUtils.isEmpty(bankDepositInput.getText().toString())){
			submitButton.setEnabled(true);
			return true;
		}
		submitButton.setEnabled(false);
		return false;
	}

	@Override
	public void onCancel(DialogInterface arg0) {

	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP starts a lookup, so one tap gives one request; returning false lets the
		// EditText still handle the touch itself.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId())
			{
			case R.id.khwd_text:
				requestBankByCard(true);
				break;
			}
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1001
				&& resultCode == Activity.RESULT_OK) {
			// The chosen bank is read from the session named after SelectBankActivity rather than
			// from the result Intent.
			Session2 selectBankSession = SessionManager
					.getSession("SelectBankActivity");
			selectedBank = (BankCardBean) selectBankSession.getAttribute("bankBean");
			selectBankSession.invalidate();
			refreshBankInfo();
		}
	}

	/**
	 * Clearing the name with a null bank goes through inputWatcher and so disables submit.
	 */
	private void refreshBankInfo() {
		if (selectedBank != null) {
			bankNameText.setText(selectedBank.getBankName());
			bankNameText.setVisibility(View.VISIBLE);
			bankTipView.setVisibility(View.GONE);
		} else{
			bankNameText.setText("");
			bankNameText.setVisibility(View.GONE);
			bankIcon.setVisibility(View.GONE);
			bankSubtitleView.setVisibility(View.VISIBLE);
			bankTipView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * isTouchEvent is true for a tap on the branch field and false for a click on the bank row.
	 * With an empty card number a tap does nothing and a click opens SelectBankActivity. If the
	 * lookup fails, a tap opens uiLayer.selectBank with the current bank name and a click opens
	 * SelectBankActivity.
	 */
	private void requestBankByCard(final boolean isTouchEvent) {
		NorlemexLog.info(TAG,"requestForBankCard");

		String cardNo = accountNoInput.getText().toString();
		if (TextUtils.isEmpty(cardNo)) {
			if (!isTouchEvent) {
				openBankSelector();
			}
			return;
		}
		loadingDialog.show();
		HttpRequest request = new HttpRequest("/bankList.action", true, true);
		request.setCancelable2(false);
		request.addParam("card", cardNo.replaceAll("\\s", ""));
		request.addCommonParams(getLayerActivity());
		// The lookup gives up after 5 seconds and falls back as in onFailure.
		request.setTimeout(5000L);
		request.execute(new HttpClient.ResponseCallback<ApiResponse>(){

			@Override
			public void onSuccess(int requestType, ApiResponse response,
					Object... arg2) {
				loadingDialog.dismiss();
				if(response.success){
					handleBankResponse(response.data, isTouchEvent);
				}else{
					if (isTouchEvent) {
						uiLayer.selectBank(D0AuthAccountFragment.this , bankNameText.getText().toString());
					} else {
						openBankSelector();
					}
				}
				
				
			}

			@Override
			public void onFailure(int requestType, String reason,
					int errorCode, Object... arg3) {
				loadingDialog.dismiss();
				if (isTouchEvent) {
					uiLayer.selectBank(D0AuthAccountFragment.this , bankNameText.getText().toString());
				} else {
					openBankSelector();
				}
				
			}});
	}
	
	private void showMessage(String message) {
		new AlertDialog.Builder(getLayerActivity())
		.setTitle("提示").setMessage(message)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setCancelable(false).show();
	}
	
	private void handleBankResponse(JsonObjectWrapper data, boolean isTouchEvent) {
		// An unsupported card shows a warning on tap, or opens SelectBankActivity on click.
		boolean supported = data.getBoolean("support");
		if (supported) {
			BankCardBean bankCard = new BankCardBean();
			bankCard.setBankName(data.getString("bankName"));
			bankCard.setBankCode(data.getString("bankCode"));
			bankCard.setBankLogoIndex(data.getInt("bankLogoIndex"));
			// With no bank chosen yet, the looked-up bank is taken silently; if it differs from
			// the chosen one the user must confirm; if it matches, the usual fallback for tap or
			// click follows.
			if (selectedBank == null) {
				selectedBank = bankCard;
				refreshBankInfo();
			} else {
				if (!selectedBank.equals(bankCard)) {
					confirmBankMismatch(bankCard);
				} else if (isTouchEvent) {
					uiLayer.selectBank(D0AuthAccountFragment.this , bankNameText.getText().toString());
				} else {
					openBankSelector();
				}
			}
		} else {
			if (isTouchEvent) {
				showMessage("不支持的银行，请检查卡号是否正确或者更换银行卡");
			} else {
				openBankSelector();
			}
		}
	}

	
	/**
	 * The dialog cannot be dismissed without its button, and pressing it replaces the chosen bank
	 * with the one matching the card number.
	 */
	private void confirmBankMismatch(final BankCardBean bankCard) {
		new AlertDialog.Builder(getLayerActivity())
		.setTitle("提示")
		.setMessage(
				"当前卡号与选择银行不统一，当前卡号为"
						+ bankCard.getBankName()
						+ ",请填入正确的银行卡信息")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedBank = bankCard;
								refreshBankInfo();
							}
						}).setCancelable(false).show();
	}
	
	// Accepts only digits and spaces, at most 19 digits in total
	private class CardNumberFilter implements InputFilter {
		/**
		 * Digits before the cursor after the last accepted edit; the watcher reads it to place the
		 * cursor.
		 */
		private int digitCount = 0;
		/**
		 * Set by setDigitCount so that the watcher's own setText passes through the filter once
		 * unchecked.
		 */
		private boolean skipNextFilter = false;
		/**
		 * True when the last edit deleted a single space and left the digit count unchanged.
		 */
		private boolean backspacing = false;
		
		public int getDigitCount() {
			return digitCount;
		}
		
		public void setDigitCount(int digitCount) {
			// A negative count is ignored, but the next filter call is still skipped.
			if (digitCount >= 0) {
				this.digitCount = digitCount;
			}
			this.skipNextFilter = true;
		}

		public boolean isBackspacing() {
			return backspacing;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			backspacing = false;
			// Lets the watcher's reformatted text through and keeps the digit count it set.
			if (skipNextFilter) {
				skipNextFilter = false;
				return null;
			}
			CharSequence addText = source.subSequence(start, end);
			CharSequence originText = dest.subSequence(dstart, dend);
			String newText = addText.toString();
			// Anything other than digits and whitespace, or longer than 23 characters, cancels the
			// edit by returning the text it would replace.
			if (!newText.matches("^[0-9\\s]{0,23}$")) {
				//非数字
				return originText;
			}
			
			boolean deleteBlank = false;
			// A pure deletion that inserts nothing.
			if (dend - dstart > 0 && start == end) {
				String destString = originText.toString();
				if (destString.matches("^\\s$")) {
					deleteBlank = true;
				}
			}
			String destString = dest.toString();
			String dleft = destString.substring(0, dstart);
			String dright = destString.substring(dend);
			// Digits up to the end of the insertion give the cursor position in digits. For "6222
			// 0212" with "3" typed after "6222 ", dleft plus insert is "62223", so count is 5 and
			// the total is "622230212", 9 digits.
			String newString = (dleft + newText).replaceAll("\\s", "");
			
			int count = newString.length();
			newString += dright.replaceAll("\\s", "");
			int totalCount = newString.length();
			// More than 19 digits rejects the edit.
			if (totalCount > 19) {
				return originText;
			}
			// For example, backspacing over the space in "6222 0" removes no digit, so the watcher
			// must also remove the digit before the space.
			if (deleteBlank && totalCount == destString.replaceAll("\\s", "").length()) {
				backspacing = true;
			}
			
			// Returning null accepts the input as typed.
			this.digitCount = count;
			return null;
		}
	}
	
	// Shows the card number in groups of four digits
	private class CardNumberWatcher implements TextWatcher {
		
		/**
		 * 23 holds 19 digits plus 4 group spaces.
		 */
		private StringBuilder sb = new StringBuilder(23);

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs before the empty check so that clearing the field disables submit.
			updateSubmitState();
			String text = s.toString();
			if (text == null || text.isEmpty()) {
				return;
			}
			int digitCount = cardNumberFilter.getDigitCount();
			text = text.replaceAll("\\s", "");
			
			sb.delete(0, sb.length());
			// The cursor starts at the digit count and gains one for each space put before it. For
			// "622230212" with 5 digits before the cursor, only the space after index 3 counts,
			// giving "6222 3021 2" with the cursor at 6, just after "3".
			int selection = digitCount;
			for (int i = 0; i < text.length(); i++) {
				sb.append(text.charAt(i));
				// A space follows every fourth digit, including a trailing one after 4, 8, 12 or
				// 16 digits.
				if ((i % 4) == 3) {
					sb.append(" ");
					if (i < digitCount) {
						selection++;
					}
				}
			}
			// If the regrouped text differs, setText re-enters this method with the filter
			// skipped, and that second pass finds matching text and places the cursor. When
			// backspacing, the digit and the space before the cursor are both dropped: "62220"
			// with count 4 becomes "6222 0", cursor 5, then "6220" with count 3, so the cursor
			// ends after "622".
			if (!sb.toString().equals(s.toString())) {
				if (cardNumberFilter.isBackspacing()) {
					sb.delete(selection - 2, selection);
					cardNumberFilter.setDigitCount(digitCount - 1);
				} else {
					cardNumberFilter.setDigitCount(digitCount);
				}
				accountNoInput.setText(sb.toString());
			} else {
				accountNoInput.setSelection(selection);
			}

		}
		
	}
	
}
