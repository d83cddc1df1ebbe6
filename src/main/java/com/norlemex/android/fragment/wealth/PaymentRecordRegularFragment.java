/*
 * Shows a pull-to-refresh list of ten locally built records, each named with its index.
 * onCreateView only inflates the layout; onViewCreated then builds the adapter over
 * recordRegularList, finds the ListView and registers this fragment as refresh listener.
 * onFragmentFirstLayout starts the spinner and runs onRefresh, which refills the shared list in
 * place, notifies the adapter and hides the spinner after five seconds.
 */
package com.norlemex.android.fragment.wealth;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norlemex.android.adapter.BaseListAdapter;
import com.norlemex.android.adapter.ViewHolder;
import com.norlemex.android.bean.InvestRecordCurrentBean;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class PaymentRecordRegularFragment extends UIBaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView listView;

    private BaseListAdapter<InvestRecordCurrentBean> adapter;

    /**
     * Backing list shared with the adapter; it must be changed in place, since the adapter holds
     * this same instance.
     */
    private List<InvestRecordCurrentBean> recordRegularList = new ArrayList<InvestRecordCurrentBean>();

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(R.layout.fragment_payment_record, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built in onViewCreated so the inflated view is available to findViewById; this item
        // layout shows only a name and an amount.
        adapter = new BaseListAdapter<InvestRecordCurrentBean>(getActivity(), recordRegularList, R.layout.item_payment_record_regular_listvew) {
            @Override
            public void bindView(ViewHolder holder, InvestRecordCurrentBean obj) {
                holder.setText(R.id.left_one, obj.getName());
                holder.setText(R.id.right_one, obj.getAmount());
            }
        };
        listView = (ListView) view.findViewById(R.id.invest_record_list);
        listView.setAdapter(adapter);

        // The refresh layout is taken from the base class's uiLayer, not from view;
        // onFragmentFirstLayout relies on it being set here.
        swipeRefreshLayout = uiLayer.getSwipeRefreshLayout();
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onFragmentFirstLayout() {
        // Turns the spinner on by hand so the first automatic load shows it as a user swipe would.
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    private void loadSampleData(){
        // Clearing keeps the list at exactly ten rows on every refresh.
        recordRegularList.clear();
        for(int i=0; i<10; i++){
            InvestRecordCurrentBean recordCurrentBean = new InvestRecordCurrentBean();
            // The index plus one is joined into the name, so rows are numbered 1 through 10.
            recordCurrentBean.setName("第123期" + (i+1) + "个月");
            recordCurrentBean.setDate("2015-07-03");
            recordCurrentBean.setAmount("+233元");
            recordCurrentBean.setOperator("已结清");

            recordRegularList.add(recordCurrentBean);
        }
        // Needed because the list was edited directly; the adapter would otherwise keep the old
        // rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        loadSampleData();
        // Created on the thread that calls onRefresh, the main thread, so the delayed spinner
        // update runs there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 5000);
    }

}
