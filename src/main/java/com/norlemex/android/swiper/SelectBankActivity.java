/*
 * Loads the bank list from the server and lets the user pick a bank. The name is returned as a
 * result extra and the full BankCardBean through a session. allBanks holds every parsed entry, and
 * filteredBanks is the adapter's backing list, rebuilt by filterBanks after the load and on each
 * search edit. The "isJishifu_18" extra picks the endpoint and hides the search box and section
 * title. A touch on the list hides the soft keyboard.
 */
package com.norlemex.android.swiper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.norlemex.android.adapter.BaseListAdapter;
import com.norlemex.android.adapter.ViewHolder;
import com.norlemex.android.bean.BankCardBean;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.List;

public class SelectBankActivity extends UIBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Filled by parseBankList, which appends without clearing, and searched by filterBanks.
     */
    private ArrayList<BankCardBean> allBanks = new ArrayList<BankCardBean>();
    /**
     * The same object is handed to the adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<BankCardBean> filteredBanks = new ArrayList<BankCardBean>();
    private ListView bankListView;
    private BaseListAdapter<BankCardBean> bankAdapter;
    private EditText searchEdit;
    private LoadingDialog progressDialog;
    private boolean isJishifu = false;//是否是极时富银行

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Defaults to false when the extra is absent.
        isJishifu = getIntent().getBooleanExtra("isJishifu_18", false);
        
        layer.setContentLayout(R.layout.activity_select_bank);
        //设置bar中的title
        if(isJishifu){
        	// With the search box hidden, the list only ever shows the full result of
        	// filterBanks("").
        	findViewById(R.id.select_bank_search).setVisibility(View.GONE);
        	findViewById(R.id.select_bank_title).setVisibility(View.GONE);
        	layer.setTitle("选择开户银行");
        } else {
        	layer.setTitle("选择银行");
        }
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectBankActivity.this.onBackPressed();
            }
        });
        bankListView = (ListView) findViewById(R.id.bank_listView);
        searchEdit = (EditText) findViewById(R.id.edit_bank_list_search);
        progressDialog = new LoadingDialog(this);

        bankAdapter = new BankAdapter(this, filteredBanks, R.layout.item_bank_listview);
        bankListView.setAdapter(bankAdapter);
        bankListView.setOnItemClickListener(this);
        searchEdit.addTextChangedListener(new SearchTextWatcher());

        bankListView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    layer.hideSoftInput();
                }

                // Returning false lets the list still scroll and handle item clicks.
                return false;
            }
        });

        requestBankList();
    }

    private void requestBankList() {
        progressDialog.showLoading();
        
        HttpRequest request;
        
        // The flag chooses between two endpoints, each built with its own constructor flags.
        if(isJishifu){
        	request = new HttpRequest("/bankList.action", true, true);
        } else {
	        request = new HttpRequest("/hdb/cardBin.action", false, true);
        }
        // Turned off because progressDialog, shown above, covers the loading state and is
        // dismissed in both callbacks.
        request.setShowLoading(false);
        
        //添加卡号:空
        request.addParam("card","");
        //添加请求参数
        request.addCommonParams(this);
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
        	@Override
			public void onSuccess(int requestCode, ApiResponse response, Object... args) {
				progressDialog.dismissLoading();
				// When success is false the dialog closes and the list stays empty, with no
				// message.
				if(response.success){
					parseBankList(response.data);
				}
			}

            @Override
            public void onFailure(int requestCode, String error, int state, Object... args) {
                progressDialog.dismissLoading();
                
                NorlemexLog.error("TAG",error);
                layer.showToast(error);
            }
        });
    }

    private void parseBankList(JsonObjectWrapper json) {
        // Each entry yields a bean with logo index, code and name. filterBanks("") then shows the
        // whole list.
        JsonArrayWrapper list = json.getArray("list");
        for (int i = 0; i < list.length(); i++) {
            BankCardBean card = new BankCardBean();
            JsonObjectWrapper bankItem = list.getObject(i);
            card.setBankLogoIndex(bankItem.getInt("bankLogoIndex"));
            card.setBankCode(bankItem.getString("bankCode"));
            card.setBankName(bankItem.getString("bankName"));
            allBanks.add(card);
        }  
        filterBanks("");
    }

    private void filterBanks(String text) {
        filteredBanks.clear();
        for (int i = 0; i < allBanks.size(); i++) {
            BankCardBean bank = allBanks.get(i);
            // Empty text keeps every bank. Otherwise the match is a case-sensitive substring of
            // the name: "ab" keeps "xabx" but not "xABx".
            if (TextUtils.isEmpty(text) || bank.getBankName().contains(text)) {
                filteredBanks.add(bank);
            }
        }
        
        bankAdapter.notifyDataSetChanged();
    }

    private int getBankLogoResId(String iconStr) {
        // getIdentifier returns 0 when no drawable of that name exists in this package.
        return getResources().getIdentifier(iconStr, "drawable", getPackageName());
    }

    private class BankAdapter extends BaseListAdapter<BankCardBean> {

        public BankAdapter(Context context, List<BankCardBean> datas, int itemLayoutId) {
            super(context, datas, itemLayoutId);
        }

        @Override
        public void bindView(ViewHolder viewHolder, BankCardBean bankCard) {
            // A logo index of 5 looks up drawable "bank_5". If it is missing (resId 0), the
            // generic bank_card_icon is used.
            String iconKey = "bank_" + bankCard.getBankLogoIndex();
            int resId = getBankLogoResId(iconKey);
            if (resId != 0) {
                viewHolder.setImageResource(R.id.bank_icon, resId);
            } else {
                viewHolder.setImageResource(R.id.bank_icon, R.drawable.bank_card_icon);
            }
            viewHolder.setText(R.id.bank_name, bankCard.getBankName());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.applyBackTransition();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// position indexes filteredBanks, the list the adapter is showing, not allBanks.
    	BankCardBean bankCard = filteredBanks.get(position);
		Intent intent = new Intent();
		intent.putExtra("name", bankCard.getBankName());

		// The selected bean is left in this session for the calling screen to read. The intent
		// carries only the name.
		Session2 session=SessionManager.create("SelectBankActivity", 3000L);
        session.put("bankBean", bankCard);
        
        
        // The result is set before finish so the caller receives RESULT_OK along with the name.
        setResult( Activity.RESULT_OK, intent );
        finish();
		layer.applyBackTransition();
    }
    
    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {

            NorlemexLog.info("SelectBankActivity", "onTextChanged:" + text);
            // Every edit refilters from the full list, so removing characters widens the result
            // again.
            filterBanks(text.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

}
