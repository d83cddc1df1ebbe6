/*
 * Shows a pull-to-refresh list of investment records for the productType given in the fragment
 * arguments. Records are fetched ten at a time from "/hdb/getInvestRecordInfo", with the rId of
 * the last record received as the cursor, and appended until the server reports isLoadComplete. A
 * refresh clears the list and starts again from rId 0. A reply is used only if its request is
 * still the latest one. For productType 1, tapping a row opens RegularEarningsActivity for that
 * record's sid.
 */
package com.norlemex.android.fragment.wealth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norlemex.android.adapter.BaseListAdapter;
import com.norlemex.android.adapter.ViewHolder;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.wealth.RegularEarningsActivity;
import com.norlemex.android.ui.UIBaseFragment;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.views.LoadMoreListView;
import com.norlemex.android.views.SwipeAndLoadMoreListView;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.List;

public class InvestRecordFragment extends UIBaseFragment implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.CanLoadMoreChecker, SwipeAndLoadMoreListView.LoadingListener {

    private SwipeAndLoadMoreListView listView;
    private BaseListAdapter<JsonObjectWrapper> adapter;
    private List<JsonObjectWrapper> records;

    private HttpRequest request;
    /**
     * canLoadMore() returns its negation. It is true while a refresh is pending, so no load-more
     * starts before the first page arrives.
     */
    private boolean loadComplete;
    private int productType;
    /**
     * rId of the last appended record, sent as the paging cursor; 0 asks for the first page.
     */
    private int lastRecordId = 0;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = createView(R.layout.fragment_invest_record_current, container, savedInstanceState);
        // Bundle.getInt gives 0 when the argument is absent, and in that case rows are not
        // clickable.
        productType = getArguments().getInt("productType");
        listView = (SwipeAndLoadMoreListView) uiLayer.getContentView();

        records = new ArrayList<>();

        listView.setOnLoadingListener(this);
        listView.setContentCanLoadMoreListener(this);

        adapter = new BaseListAdapter<JsonObjectWrapper>(getActivity(), records, R.layout.item_invest_record_listvew) {
            @Override public void bindView(ViewHolder holder, JsonObjectWrapper item) {
                holder.setText(R.id.left_one, item.getString("payWay"));
                // Each row shows payWay, payDate in the compact date format, the amount formatted
                // by formatCentsPlain with 元 appended, and optionType.
                holder.setText(R.id.left_two, DateUtils.toDateString(DateUtils.COMPACT_DATE_FORMAT, item.getString("payDate")));
                holder.setText(R.id.right_one, AppUtils.formatCentsPlain(item.getLong("amount")) + "元");
                holder.setText(R.id.right_two, item.getString("optionType"));
            }
        };

        listView.setAdapter(adapter);

        records.clear();
        loadComplete = true;
        adapter.notifyDataSetChanged();

        if (productType == 1) {
            listView.getLoadMoreListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String sid;
                    // The row index is taken from the id and checked against the size of records,
                    // so a click whose id is at or past the end opens nothing.
                    if (id < records.size()) {
                        position = (int) id;
                        final Intent intent = new Intent(getActivity(), RegularEarningsActivity.class);
                        intent.putExtra("title", records.get(position).getString("payWay"));
                        intent.putExtra("from", "InvestRecordFragment");
                        sid = records.get(position).getString("sid");
                        intent.putExtra("sid", sid);
                        uiLayer.startActivity(intent);
                    }
                }
            });
        }

        return rootView;
    }

    @Override public void onFragmentFirstLayout() {
        listView.startRefresh();
    }

    /**
     * Cancelling and dropping the running request also makes any late reply to it fail the sent !=
     * request check in requestRecords().
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        listView.finishRefresh();
        if (request != null && request.isRunning()) {
            request.cancel();
            request = null;
        }
        records.clear();
        adapter.notifyDataSetChanged();
    }

    @Override public void onRefresh() {
        // A refresh resets the cursor and empties the list before asking again, and load-more
        // stays blocked until the reply sets loadComplete.
        lastRecordId = 0;
        records.clear();
        loadComplete = true;
        adapter.notifyDataSetChanged();
        requestRecords();
    }

    private void requestRecords() {
        // With no activity attached there is no context to send with, so only the refresh spinner
        // is stopped.
        if (getActivity() == null) {
            listView.finishRefresh();
            return;
        }

        request = new HttpRequest("/hdb/getInvestRecordInfo", true, true);
        // Each call replaces the request field, so the callbacks compare against this copy to tell
        // whether a newer request has superseded this one.
        final HttpRequest sent = request;
        request.setCancelable2(false);
        request.addParam("count", "10");
        request.addParam("rId", "" + lastRecordId);
        request.addParam("productType", "" + productType);
        request.addCommonParams(getActivity());
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override public void onSuccess(int statusCode, ApiResponse response, Object... extras) {
                // The reply of a request that a refresh has replaced is dropped.
                if (sent != request) {
                    return;
                }
                if (response.success) {
                    appendRecords(response.data);
                } else {
                    uiLayer.showToast(response.respMsg);
                }
                listView.finishRefresh();
            }

            @Override public void onFailure(int errorCode, String message, int statusCode, Object... extras) {
                if (sent != request) {
                    return;
                }
                uiLayer.showToast(message);
                listView.finishRefresh();
            }
        });
    }

    private void appendRecords(JsonObjectWrapper data) {
        // lastRecordId ends as the rId of the last child; for example, records with rId 30 down to
        // 21 make the next request send rId 21. An empty array leaves the cursor unchanged.
        loadComplete = data.getBoolean("isLoadComplete");
        JsonArrayWrapper recordArray = data.getArray("investList");
        int count = recordArray.length();
        for (int i = 0; i < count; i++) {
            JsonObjectWrapper child = recordArray.getChild(i);
            records.add(child);
            lastRecordId = child.getInt("rId");
        }
        adapter.notifyDataSetChanged();
    }

    @Override public void onLoadMore() {
        requestRecords();
    }

    @Override public boolean canLoadMore() {
        return !loadComplete;
    }
}
