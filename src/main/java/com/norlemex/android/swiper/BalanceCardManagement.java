/*
 * Shows the user's current settlement card. On opening, it asks the server for the card details
 * through loadCardInfo, then decrypts and masks the account number and fills the bank, number and
 * type views. The replace button opens BalanceCardReplace for a result. onActivityResult reloads
 * the card when that page returns RESULT_OK, and closes this page too when it returns 2. finish
 * and onBackPressed both release layer after the superclass call.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AesCipher;
import com.norlemex.android.util.MaskUtils;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

public class BalanceCardManagement extends UIBaseActivity implements View.OnClickListener {
    private CardView cardView;
    private TextView bankNameView;
    private TextView cardNumberView;
    private TextView cardTypeView;
    private Button replaceCardButton;
    private LoadingDialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_balance_card_management);
        layer.getTitleView().setText(R.string.balance_card_management_title);
        cardView = (CardView) findViewById(R.id.balance_card_cardView);
        bankNameView = (TextView) findViewById(R.id.balance_card_bank_name);
        cardNumberView = (TextView)findViewById(R.id.balance_card_card_number);
        cardTypeView = (TextView) findViewById(R.id.balance_card_card_type);
        replaceCardButton = (Button) findViewById(R.id.balance_card_button_replace_card);
        replaceCardButton.setOnClickListener(this);
        layer.getBackButton().setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
        // Posted to the view's message queue, so the request and its loading dialog start only
        // after onCreate has returned, not inside it.
        bankNameView.post(new Runnable() {
            @Override
            public void run() {
                loadCardInfo();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.balance_card_button_replace_card:
                Intent intent=new Intent(this,BalanceCardReplace.class);
                layer.startForResult(intent);
                break;
            case R.id.title_text_back:
                finish();
                break;
        }
    }

    /**
     * Also called again from onActivityResult after a successful replacement. It only overwrites
     * the three views and never clears them, so on a server rejection or network failure the
     * previous text stays and only a toast is shown.
     */
    public void loadCardInfo(){
        loadingDialog.setMessage("请求已发出，请耐心等待……");
        loadingDialog.show();
        HttpRequest request = new HttpRequest("/balanceCardManagement.action",true,true);
        request.setCancelable2(false);
        request.addCommonParams(this);
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... args) {
                if(response.success){
                    // accountNo comes back encrypted. It is decrypted with AesCipher, turned into
                    // a String and masked with MaskUtils before display, so the unmasked number is
                    // never set on the view.
                    cardNumberView.setText(MaskUtils.maskBankCard(AesCipher.decrypt(response.data.getString("accountNo")).toString()));
                    bankNameView.setText(response.data.getString("bankName"));
                    cardTypeView.setText(response.data.getString("cardType"));
                }else {
                    layer.showToast(response.respMsg);
                }
                // Dismissed after either branch, so a rejected request does not leave the dialog
                // up.
                loadingDialog.dismiss();
            }
            @Override
            public void onFailure(int statusCode, String errorMsg, int respMsg, Object... args) {
                loadingDialog.dismiss();
                layer.showToast(errorMsg);
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        layer.getBackBtnTextView().setText("返回 ");
    }

    @Override
    public void finish() {
        super.finish();
        layer.release();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.release();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 0x1000 are handled. Any other request code falls through
        // with no effect, as does any result code other than RESULT_OK or 2.
        if(requestCode == 0x1000){
            if(resultCode == Activity.RESULT_OK){
                // Reload so the newly bound card replaces the details shown before.
                loadCardInfo();
            } else if(resultCode == 2){
                // the replace page asked to go back to the home page
                onBackPressed();
            }

        }

    }
}
