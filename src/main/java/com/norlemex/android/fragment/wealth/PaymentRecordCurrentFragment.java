/*
 * Shows a pull-to-refresh list of ten locally built sample records. onCreateView inflates the
 * layout, wires an adapter to recordCurrentList and registers this fragment as the refresh
 * listener. onFragmentFirstLayout starts the spinner and runs onRefresh. Each refresh refills the
 * shared list in place, notifies the adapter, and hides the spinner five seconds later.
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
import com.norlemex.android.bean.InvestRecordRegularBean;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class PaymentRecordCurrentFragment extends UIBaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView listView;

    private BaseListAdapter<InvestRecordRegularBean> adapter;

    /**
     * Backing list handed to the adapter; it is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing the same instance.
     */
    private List<InvestRecordRegularBean> recordCurrentList = new ArrayList<InvestRecordRegularBean>();

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = createView(R.layout.fragment_payment_record, container, savedInstanceState);

        adapter = new BaseListAdapter<InvestRecordRegularBean>(getActivity(), recordCurrentList, R.layout.item_invest_record_listvew) {
            @Override
            public void bindView(ViewHolder holder, InvestRecordRegularBean obj) {
               holder.setText(R.id.left_one, obj.getName());
               holder.setText(R.id.left_two, obj.getDate());
                holder.setText(R.id.right_one, obj.getAmount());
                // The item layout has a fourth text slot that this list leaves empty, so it is
                // hidden in every row.
                holder.setVisibility(R.id.right_two,View.GONE);
            }
        };
        listView = (ListView) view.findViewById(R.id.invest_record_list);
        listView.setAdapter(adapter);

        // The refresh layout comes from the base class's uiLayer, not from the inflated view, so
        // it must be wired after createView.
        swipeRefreshLayout = uiLayer.getSwipeRefreshLayout();
        swipeRefreshLayout.setOnRefreshListener(this);


        return view;
    }

    @Override
    public void onFragmentFirstLayout() {
        // The spinner is switched on by hand because only a user's swipe shows it on its own; this
        // makes the automatic first load look the same.
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    private void loadSampleData(){
        // Clearing first keeps repeated refreshes at ten rows instead of growing to 20, 30 and so
        // on.
        recordCurrentList.clear();
        for(int i=0; i<10; i++){
            InvestRecordRegularBean recordCurrentBean = new InvestRecordRegularBean();
            recordCurrentBean.setName("账户余额");
            recordCurrentBean.setDate("2015-07-03");
            recordCurrentBean.setAmount("+233元");
            recordCurrentBean.setOperator("转入");

            recordCurrentList.add(recordCurrentBean);
        }
        // The adapter is not told about direct list edits, so without this call the ListView keeps
        // drawing the old rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        loadSampleData();
        // new Handler() binds to the calling thread's Looper; the refresh callback arrives on the
        // main thread, so the delayed spinner update runs there too.
        Handler handler = new Handler();
        // The load above is synchronous, so the spinner stays on for a fixed 5000 ms whatever the
        // load time.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 5000);
    }

}
