/*
 * Lets the user bind a bank card: the name and ID passed in the launching Intent are shown, and
 * the user types a card number and gets a bank for it. A CardNumberFilter and a CardNumberWatcher
 * share a digit count to keep the number in groups of four with the cursor in place. When the card
 * field loses focus, the number is sent to /hdb/cardBin to look up its bank. If that card is
 * unsupported, or the user taps the bank row, SelectBankActivity is opened instead. Submitting
 * stores bankCard in a session and finishes with RESULT_OK.
 */
package com.norlemex.android.swiper.wealth;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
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
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.Session2;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

public class FinancingChangeCardActivity extends UIBaseActivity implements
		View.OnClickListener, View.OnFocusChangeListener {

	private RelativeLayout selectBankLayout;

	private TextView nameText;

	private TextView idText;
	
	private TextView bankTipText;

	private TextView bankNameText;

	private ImageView bankIconImage;

	private View bankNameSubtitle;

	private View selectBankTip;
	
	private TextView withholdAgreementText;

	private EditText cardNoEdit;

	private Button submitButton;
	
	private String name;

	private String withholdJs;

	private LoadingDialog loadingDialog;

	private CardNumberFilter cardNumberFilter;

	private BankCardBean bankCard;

	private HttpRequest bankCardRequest;

	/**
	 * True from a tap on the bank row until the next updateSubmitState. applyBankInfo reads it to
	 * decide whether an unsupported card should open the bank picker.
	 */
	private boolean selectingBank = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentView(R.layout.activity_financing_change_card);
		layer.setTitle("绑定银行卡");
		layer.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		initViews();
		submitButton = layer.getSubmitButton();
		submitButton.setText("确定");
		submitButton.setOnClickListener(this);
		loadingDialog = new LoadingDialog(this);
		// Submit stays disabled until updateSubmitState sees a valid number and a non-null
		// bankCard.
		submitButton.setEnabled(false);
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		withholdJs = intent.getStringExtra("daikouJS");
		nameText.setText(name);
		idText.setText(intent.getStringExtra("id"));
		bankTipText.setText(getString(R.string.bank_tip, name));
	}

	private void initViews() {
		selectBankLayout = (RelativeLayout) findViewById(R.id.select_bank_rl);
		nameText = (TextView) findViewById(R.id.name_text);
		idText = (TextView) findViewById(R.id.sfz);
		bankTipText = (TextView) findViewById(R.id.tv_bank_tip_1);
		bankNameText = (TextView) findViewById(R.id.tv_bank_name);
		bankIconImage = (ImageView) findViewById(R.id.imageview_bank_icon);
		bankNameSubtitle = findViewById(R.id.tv_bank_name_subtitle);
		selectBankTip = findViewById(R.id.tv_select_bank_tip);
		withholdAgreementText = (TextView) findViewById(R.id.tv_withhold_agreement);
		withholdAgreementText.setText(Html.fromHtml("<u>代扣协议</u>"));
		withholdAgreementText.setOnClickListener(this);
		cardNoEdit = (EditText) findViewById(R.id.cardno_edittext);

		selectBankLayout.setOnClickListener(this);
		selectBankLayout.setFocusable(true);
		cardNoEdit.setOnFocusChangeListener(this);

		cardNumberFilter = new CardNumberFilter();
		cardNoEdit.addTextChangedListener(new CardNumberWatcher());
		// The filter runs before each edit is applied and records how many digits lie before the
		// cursor. The watcher then reads that count after the edit to place the cursor.
		cardNoEdit.setFilters(new InputFilter[] { cardNumberFilter });
	}

	/**
	 * Returns 0 when no drawable has that name; refreshBankView then falls back to the generic
	 * card icon.
	 */
	private int getBankIconId(String iconName) {
		return getResources().getIdentifier(iconName, "drawable",
				getPackageName());
	}

	private void queryBankCard(String cardNo) {
		// An invalid number sends no request and only re-evaluates the submit button, which also
		// clears selectingBank.
		if (!AppUtils.isValidIdCard(cardNo)) {
			updateSubmitState();
			return;
		}
		submitButton.setEnabled(false);
		loadingDialog.show();
		bankCardRequest = new HttpRequest("/hdb/cardBin", false, true);
		bankCardRequest.setCancelable(false);
		bankCardRequest.addParam("card", cardNo);
		bankCardRequest.setTag(this);
		bankCardRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {

			@Override
			public void onSuccess(int statusCode, ApiResponse response,
					Object... extras) {
				loadingDialog.dismiss();
				if (response.success) {
					applyBankInfo(response.data);
				} else {
					layer.showMessage(response.respMsg);
					updateSubmitState();
				}
			}

			@Override
			public void onFailure(int statusCode, String message, int errorCode,
					Object... extras) {
				loadingDialog.dismiss();
				layer.showMessage(message);
				updateSubmitState();
			}
		});
	}

	private void applyBankInfo(JsonObjectWrapper data) {
		// On a supported card a fresh bean is built from the response. Otherwise bankCard is
		// cleared, and if the user tapped the bank row while this lookup ran, the picker opens
		// now. refreshBankView ends in updateSubmitState in both cases.
		boolean support = data.getBoolean("support");
		// An unsupported card clears any earlier bankCard.
		if (support) {
			bankCard = new BankCardBean();
			bankCard.setBankName(data.getString("bankName"));
			bankCard.setBankLogoIndex(data.getInt("bankLogoIndex"));
			bankCard.setBankCode(data.getString("bankCode"));
		} else {
			bankCard = null;
			if (selectingBank) {
				Intent intent = new Intent(this, SelectBankActivity.class);
				layer.startActivityForResult(intent, 10);
			}
		}
		refreshBankView();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.cardno_edittext:
			// The lookup runs only when focus leaves the card field, not on each keystroke.
			if (!hasFocus) {
				String cardNo = getCardNumber();
				queryBankCard(cardNo);
			}
			break;
		default:
			break;
		}
	}

	private void updateSubmitState() {
		// Both a valid number and a known bank are needed; the flag reset means a pending bank-row
		// tap is dropped.
		boolean valid = AppUtils.isValidIdCard(getCardNumber()) && null != bankCard;
		submitButton.setEnabled(valid);
		selectingBank = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		layer.release();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.primary_submit:
			submit();
			break;
		case R.id.select_bank_rl:
			selectingBank = true;
			// Clearing focus from the card field fires onFocusChange, which may start the lookup
			// checked just below.
			cardNoEdit.clearFocus();
			// While a lookup runs, the picker is not opened here; applyBankInfo opens it if the
			// card turns out to be unsupported.
			if (null != bankCardRequest && bankCardRequest.isRunning()) {
				// Loading card info
			} else {
				Intent intent = new Intent(this, SelectBankActivity.class);
				layer.startActivityForResult(intent, 10);
			}
			break;
		case R.id.tv_withhold_agreement:
			layer.openWebPage("代扣协议", HttpRequest.baseUrl + "/agreement-daikou.html", withholdJs);
			break;
		default:
			break;
		}
	}

	private void submit() {
		String cardNo = getCardNumber();
		if (!AppUtils.isValidIdCard(cardNo)) {
			layer.showMessage("卡号错误...");
		} else if (TextUtils.isEmpty(bankNameText.getText().toString())) {
			layer.showMessage("请选择银行...");
		} else if (bankCard == null) {
			layer.showMessage("银行信息错误...");
		} else {
			bankCard.setCardNum(cardNo);
			// The chosen card, with its number now set, reaches the caller through this session
			// rather than through the result Intent.
			Session2 session2 = SessionManager.getSession("RegularChangeCardActivity", 3000L);
			session2.setAttribute("bankBean", bankCard);
			setResult(RESULT_OK);
			finish();
			layer.release();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10 && resultCode == RESULT_OK) {
			// The picker hands its choice back through a session, which is invalidated once read
			// so that a stale choice is not reused.
			Session2 session2 = SessionManager.getSession("SelectBankActivity");
			bankCard = (BankCardBean) session2.getAttribute("bankBean");
			session2.invalidate();
			refreshBankView();
		}
	}

	private void refreshBankView() {
		if (bankCard != null) {
			bankNameText.setText(bankCard.getBankName());
			// A logo index of 3, for example, looks up the drawable named "bank_3".
			int resId = getBankIconId("bank_" + bankCard.getBankLogoIndex());
			if (0 != resId) {
				bankIconImage.setImageResource(resId);
			} else {
				bankIconImage.setImageResource(R.drawable.bank_card_icon);
			}
			bankNameText.setVisibility(View.VISIBLE);
			bankIconImage.setVisibility(View.VISIBLE);
			bankNameSubtitle.setVisibility(View.GONE);
			selectBankTip.setVisibility(View.GONE);
		} else {
			bankNameText.setText("");
			bankNameText.setVisibility(View.GONE);
			bankIconImage.setVisibility(View.GONE);
			bankNameSubtitle.setVisibility(View.VISIBLE);
			selectBankTip.setVisibility(View.VISIBLE);
		}
		updateSubmitState();
	}

	private String getCardNumber() {
		return cardNoEdit.getText().toString().replaceAll("\\s", "");
	}

	/**
	 * Groups the card number into blocks of four digits and keeps the cursor in place.
	 */
	private class CardNumberWatcher implements TextWatcher {

		/**
		 * Capacity 23 fits the 19-digit maximum as groups 4,4,4,4,3 plus four separating spaces.
		 */
		private StringBuilder formatted;

		CardNumberWatcher() {
			formatted = new StringBuilder(23);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String field = s.toString();
			if (TextUtils.isEmpty(field)) {
				// Emptying the field forgets the bank, so the bank view and submit button reset.
				bankCard = null;
				refreshBankView();
			} else {
				// This is the digit count before the cursor, as the filter recorded it for this
				// edit or as setDigitCount set it.
				int digits = cardNumberFilter.getDigitCount();

				String value = field.replaceAll("\\s", "");
				formatted.delete(0, formatted.length());
				int selection = digits;
				for (int i = 0; i < value.length(); i++) {
					formatted.append(value.charAt(i));
					if (i % 4 == 3) {
						formatted.append(" ");
						// Each space inserted after a digit that lies before the cursor shifts the
						// cursor one place right.
						if (i < digits) {
							selection++;
						}
					}
				}

				// When the text already matches its grouped form, only the cursor is placed.
				// Otherwise the grouped text is written back, which runs this method again. Typing
				// "5" after "1234" gives digits 5 and formatted "1234 5", so setText runs. The
				// second pass then matches and sets the cursor to 6.
				if (formatted.toString().equals(s.toString())) {
					cardNoEdit.setSelection(selection);
					updateSubmitState();
				} else {
					if (cardNumberFilter.wasSpaceDeleted()) {
						// Backspace over a space removes the digit before it instead. From "1234
						// 5" with the cursor after the space, digits is 4 and selection is 5.
						// delete(3,5) leaves "1235", and the cursor is set to 3.
						formatted.delete(selection - 2, selection);
						cardNumberFilter.setDigitCount(digits - 1);
					} else {
						// setDigitCount also makes the filter let the following setText through
						// unchecked.
						cardNumberFilter.setDigitCount(digits);
					}
					cardNoEdit.setText(formatted.toString());
				}
			}
		}
	}

	/**
	 * Accepts only digits and whitespace, at most 19 digits, and tracks the
	 * number of digits before the cursor.
	 */
	private class CardNumberFilter implements InputFilter {

		private int digitCount;

		private boolean skipNextFilter;

		private boolean spaceDeleted;

		CardNumberFilter() {
			digitCount = 0;
			skipNextFilter = false;
			spaceDeleted = false;
		}

		public int getDigitCount() {
			return digitCount;
		}

		public void setDigitCount(int _digitCount) {
			if (_digitCount >= 0) {
				digitCount = _digitCount;
			}
			skipNextFilter = true;
		}

		public boolean wasSpaceDeleted() {
			return spaceDeleted;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Reset on every call, including a skipped one, so the flag only describes the latest
			// edit.
			spaceDeleted = false;
			// The skip lets the watcher's own setText through without recounting digits or
			// re-checking the length.
			if (skipNextFilter) {
				skipNextFilter = false;
				return null;
			}

			CharSequence input = source.subSequence(start, end);
			CharSequence discard = dest.subSequence(dstart, dend);
			String field = input.toString();
			// 23 allows the 19 digits plus four grouping spaces.
			if (!field.matches("^[0-9\\s]{0,23}$")) {
				// Returning the replaced part of dest cancels the edit and leaves the old text
				// unchanged.
				return discard;
			}

			int deleted = 0;
			// A pure deletion, with empty source, of exactly one whitespace character.
			if (((dend - dstart) > 0) && (start == end)
					&& discard.toString().matches("^\\s$")) {
				deleted = 1;
			}

			String destStr = dest.toString();
			String digitTemp = (destStr.substring(0, dstart) + field)
					.replaceAll("\\s", "");
			// Digits before the cursor after the edit: the text before dstart plus the inserted
			// text, without spaces.
			int digits = digitTemp.length();
			digitTemp += destStr.substring(dend).replaceAll("\\s", "");
			// The total digit count after the edit is capped at 19, so an edit that would exceed
			// it is rejected.
			if (digitTemp.length() > 19) {
				return discard;
			}

			// The digit total being unchanged confirms that only a space was removed. The watcher
			// then removes the digit in front of it.
			if ((deleted != 0)
					&& (digitTemp.length() == destStr.replaceAll("\\s", "")
							.length())) {
				spaceDeleted = true;
			}
			digitCount = digits;
			// Returning null accepts the source text as typed.
			return null;
		}
	}
}
