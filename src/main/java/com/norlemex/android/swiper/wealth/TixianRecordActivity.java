/*
 * Lists past withdrawals in pages of ten from /hdb/getCashTranFlow, with the id of the last loaded
 * record as a cursor. A pull-to-refresh clears the list, resets the cursor to 0 and loads the
 * first page. Reaching the end loads the next page while the server's isLoadComplete flag is
 * false. Each reply is checked against the newest request before it is used, and every row shows
 * bank name, compact date and amount.
 */
package com.norlemex.android.swiper.wealth;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.norlemex.android.adapter.BaseListAdapter;
import com.norlemex.android.adapter.ViewHolder;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.views.LoadMoreListView;
import com.norlemex.android.views.SwipeAndLoadMoreListView;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.List;

public class TixianRecordActivity extends UIBaseActivity
    implements SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener, LoadMoreListView.CanLoadMoreChecker, SwipeAndLoadMoreListView.LoadingListener {

    private SwipeAndLoadMoreListView recordListView;
    private BaseListAdapter<JsonObjectWrapper> recordAdapter;
    /**
     * The newest request; callbacks compare against it to tell current replies from replaced ones.
     */
    private HttpRequest recordRequest;

    /**
     * Paging cursor: 0 asks for the first page, then it holds the id of the last record appended.
     */
    private int lastId;
    private List<JsonObjectWrapper> records=new ArrayList<>();
    /**
     * Starts true, so load-more cannot fire before the first page has told whether more exist.
     */
    private boolean loadComplete=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setLayoutRes(R.layout.activity_tixian_record);
        layer.setTitle("提现记录");
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recordListView = (SwipeAndLoadMoreListView) layer.getRefreshLayout();
        recordListView.setOnLoadingListener(this);
        recordListView.setContentCanLoadMoreListener(this);
        // The adapter shares the records list; parseRecords and onRefresh change that list in
        // place and then notify the adapter.
        recordAdapter=new BaseListAdapter<JsonObjectWrapper>(this,records,R.layout.item_invest_record_listvew) {
            @Override
            public void bindView(ViewHolder holder, JsonObjectWrapper item) {
                holder.setText(R.id.left_one,item.getString("bankName"));
                holder.setText(R.id.left_two, DateUtils.toDateString(DateUtils.COMPACT_DATE_FORMAT,item.getString("createTime")));
                holder.setText(R.id.right_one, AppUtils.formatCentsPlain(item.getLong("amount"))+"元");
                holder.setVisibility(R.id.right_two,View.GONE);
            }
        };
        recordListView.setAdapter(recordAdapter);
    }

    @Override
    public void onLayerReady() {
        recordListView.startRefresh();
    }

    private void requestRecords(){
        recordRequest=new HttpRequest("/hdb/getCashTranFlow",true,true);
        // Captured per request so its callback can check whether a newer request has replaced it.
        final HttpRequest sent=recordRequest;
        recordRequest.setCancelable2(false);
        recordRequest.addParam("count","10");
        // Sends the cursor; e.g. after a page whose last id was 41 the next request carries lastID
        // 41.
        recordRequest.addParam("lastID",""+lastId);
        recordRequest.setTag(this);
        recordRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... userDatas) {
                // The reply of a request that a refresh has replaced is dropped.
                if(sent!=recordRequest){
                    return;
                }
                if(response.success){
                    parseRecords(response.data);
                }else{
                    layer.showMessage(response.respMsg);
                }
                recordListView.finishRefresh();
            }

            @Override
            public void onFailure(int statusCode, String msg, int respCode, Object... userDatas) {
                if(sent!=recordRequest){
                    return;
                }
                layer.showMessage(msg);
                recordListView.finishRefresh();
            }
        });
    }

    private void parseRecords(JsonObjectWrapper data){
        // Read before appending, so canLoadMore reflects this page's flag.
        loadComplete=data.getBoolean("isLoadComplete");
        JsonArrayWrapper array=data.getArray("data");
        int size=array.length();
        JsonObjectWrapper item;
        // Appends in server order and moves the cursor to each item's id, ending on the last one;
        // an empty page leaves the cursor unchanged.
        for(int i=0;i<size;i++){
            item=array.getChild(i);
            records.add(item);
            lastId=item.getInt("id");
        }
        recordAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        requestRecords();
    }

    @Override
    public boolean canLoadMore() {
        // Load-more is allowed only while the server has reported more records.
        return !loadComplete;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh() {
        // Blocks load-more during the refresh, so a next-page load cannot run with the cleared
        // cursor; the reply then sets the real flag.
        loadComplete=true;
        records.clear();
        // Cursor back to 0, so the request fetches the first page again.
        lastId=0;
        recordAdapter.notifyDataSetChanged();
        requestRecords();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.exit();
    }



}
