/*
 * Lets the user pick a merchant category, then either returns it directly or forwards to
 * SelectMcc2Activity to pick a specific acquiring merchant. loadMccList fetches categories from
 * one of two endpoints chosen by the union-pay extra and parses them with Gson into mccList. It
 * stores the list and the isDisplayAcqMerchant flag in the session, then refreshes the adapter.
 * onItemClick reads that flag back and either forwards the category with the amount and flags, or
 * returns its id and name with result code 55455.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlemex.android.bean.MCCBean;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.LocationHelper;
import com.norlemex.android.util.Session2;
import com.network.http.client.HttpClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 选择商户类型的Activity
 *
 */
public class SelectMccActivity extends UIBaseActivity implements AdapterView.OnItemClickListener {
    public final String TAG = SelectMccActivity.class.getSimpleName();
    private MccTypeAdapter adapter;
    //商户类型列表
    private ArrayList<MCCBean> mccList = new ArrayList<>();
    //选中的MCC_ID
    private int selectedId = -1;
    /**
     * System id from the "slectedMccSystemID" extra; it is only passed on to SelectMcc2Activity.
     */
    private String systemId;
    private boolean dnTrans;
    private boolean unionPay;
    /**
     * Amount extra, -1 when absent. It is sent only with union-pay requests and forwarded to the
     * merchant screen.
     */
    private long amount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_select_mcc);
        findViewById(R.id.parentContainer).setBackgroundColor(Color.parseColor("#f1f1f1"));
        //标题
        layer.setTitle("选择商户类型");
        //返回
        layer.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        String strSelectedID = getIntent().getStringExtra("selectedMccID");
        if (strSelectedID != null) {
            // The extra must be a decimal integer string, or Integer.valueOf throws
            // NumberFormatException. Without the extra, selectedId stays -1 and no row shows the
            // check icon.
            selectedId = Integer.valueOf(strSelectedID);
        }
        systemId = getIntent().getStringExtra("slectedMccSystemID");

        NorlemexLog.info(TAG, "mccList:" + (mccList == null ? "null" : mccList.toString()));
        NorlemexLog.info(TAG, "selectedMccID:" + selectedId);
        dnTrans = getIntent().getBooleanExtra("isDnTrans", false);
        unionPay = getIntent().getBooleanExtra("isUnionPay", false);
        amount = getIntent().getLongExtra("amount",-1);
        ListView listView = (ListView) findViewById(R.id.lv_mcc_list);
        adapter = new MccTypeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadMccList();
    }

    private void loadMccList() {
        HttpRequest httpRequest ;
        if (!unionPay){
            httpRequest= new HttpRequest("/perfectBillMCC.action", true, true);
        }else {
            httpRequest= new HttpRequest("/perfectUnionBillMCC.action", true, true);
            httpRequest.addParam("position", LocationHelper.getInstance().getPosition());
            httpRequest.addParam("amount",String.valueOf(amount));
        }
        httpRequest.setCancelable2(false);
        httpRequest.setShowLoading(false);
        // The request holds the application context, so its callback can run after this activity
        // is gone. The isDestroyed check below guards the adapter refresh in that case.
        httpRequest.addContext(layer.context.getApplicationContext());
        httpRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int i, ApiResponse response, Object... objects) {
                if (response.success) {
                    // 解析响应数据

                    boolean displayAcqMerchant = response.data.getBoolean("isDisplayAcqMerchant");
                    JsonArrayWrapper mccList = response.data.getArray("mccList");
                    Gson gson = new Gson();
                    // Replaces the field with a new list rather than filling the old one. The
                    // adapter still sees it because it reads mccList on every call.
                    SelectMccActivity.this.mccList = (ArrayList<MCCBean>) gson.fromJson(mccList.toString(), new TypeToken<ArrayList<MCCBean>>() {
                    }.getType());

                    Session2 session = SelectMccActivity.this.layer.getSession();
                    // Without a session nothing is stored and the adapter is not refreshed, so the
                    // list stays empty.
                    if (session == null) {
                        SelectMccActivity.this.layer.handleNoSession();
                        return;
                    }
                    session.setAttribute("isDisplayAcqMerchant", displayAcqMerchant);
                    session.setAttribute("mccList", SelectMccActivity.this.mccList);
                    if (!isDestroyed() && adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int i, String s, int i1, Object... objects) {
                layer.showToast(s);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        //判断是否选择商户编号，true:选择商户编号，false：直接选择商户类型
        Session2 session = layer.getSession();
        if (session == null) {
            layer.handleNoSession();
            return;
        }
        // Only loadMccList's success path writes this flag, and that same path fills mccList. Rows
        // therefore appear only after the flag has been stored.
        boolean isDisplayAcqMerchant = (Boolean) session.getAttribute("isDisplayAcqMerchant");
        // Union pay always leads to the merchant screen, whatever the flag says.
        if(isDisplayAcqMerchant||unionPay){
            Intent intent2 = new Intent(this, SelectMcc2Activity.class);
            intent2.putExtra("mccId", String.valueOf(mccList.get(position).getId()));
            intent2.putExtra("systemId", systemId);
            intent2.putExtra("amount", amount);
            intent2.putExtra("isDnTrans", dnTrans);
            intent2.putExtra("isUnionPay", unionPay);
            layer.launch(intent2);
        }else {
            Intent intent = new Intent();
            intent.putExtra("selectedMccID", String.valueOf(mccList.get(position).getId()));
            intent.putExtra("selectedMccName", String.valueOf(mccList.get(position).getMccName()));
            // The caller gets 55455 both for a chosen category and, with no data, for back
            // navigation.
            setResult(55455, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(55455);
        super.onBackPressed();
    }

    private class MccTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mccList.size();
        }

        @Override
        public Object getItem(int i) {
            return mccList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are list positions, not category ids.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup view) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is supplied.
                convertView = View.inflate(SelectMccActivity.this, R.layout.item_mcc, null);
            }
            TextView itemView = (TextView) convertView.findViewById(R.id.item_mcc);
            itemView.setText(mccList.get(i).getMccName());
            // Both branches set the icon's visibility, so a recycled row never keeps the check
            // mark of the category it showed before.
            if (selectedId == mccList.get(i).getId()) {
                convertView.findViewById(R.id.mcc_selected_icon).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.mcc_selected_icon).setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
