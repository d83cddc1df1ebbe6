/*
 * Lists cash register transactions, each with a pay-way icon, time, settlement type, amount and a
 * transaction-type label. The icon is found by name at bind time: query_item_ plus the lowercased
 * payway, looked up among drawables in the app's package. Rows are reused through a
 * TransactionHolder kept in the view's tag.
 */
package com.norlemex.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.bean.TransactionListBean;
import com.norlemex.android.swiper.R;

import java.util.List;

/**
 * 收银台交易查询列表项的Adapter
 */
public class TransactionAdapter extends BaseAdapter {
    private Context context;
    private List<TransactionListBean.TransListEntity> items;
    public TransactionAdapter(Context context, List<TransactionListBean.TransListEntity> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TransactionHolder holder = null;
        TransactionListBean.TransListEntity trans = items.get(position);
        if(convertView == null){
            convertView = View.inflate(context, R.layout.transaction_query_item, null);
            holder = new TransactionHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (TransactionHolder) convertView.getTag();
        }
        // payway must be non-null, because toLowerCase on null throws. For example, payway "Card"
        // looks up the drawable named query_item_card.
        String payway="query_item_"+trans.payway.toLowerCase();
        // getIdentifier returns 0 when no drawable has that name.
        int resid=context.getResources().getIdentifier(payway, "drawable", context.getPackageName());
        holder.icon.setImageResource(resid);
        holder.date.setText(
                trans.transTime);
        holder.settleType.setText(trans.settleType);
        // The amount string is shown exactly as received, prefixed with a fullwidth yen sign.
        holder.money.setText("￥"+trans.amount);

        // 0 stands for a transType outside the five cases below. Status is then set to empty text,
        // so a reused row does not keep an earlier label.
        int transStr = 0;
        // transType must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (trans.transType){
            case "sale":
                transStr = R.string.trans_query_sale;
                break;
            case "sale_void":
                transStr = R.string.trans_query_cancel;
                break;
            case "auth_comp":
                transStr = R.string.trans_query_auth_finish;
                break;
            case "auth_comp_cancel":
                transStr = R.string.trans_query_auth_finish_cancel;
                break;
            case "refund":
                transStr = R.string.trans_query_return_goods;
                break;
        }
        holder.status.setText(transStr != 0 ? context.getText(transStr) : "");
        return convertView;
    }

    class TransactionHolder{
        ImageView icon;
        TextView date;
        TextView status;
        TextView settleType;
        TextView money;
        public TransactionHolder(View view){
            icon = (ImageView) view.findViewById(R.id.query_item_icon);
            date = (TextView) view.findViewById(R.id.query_item_date);
            status = (TextView) view.findViewById(R.id.query_item_status);
            settleType = (TextView) view.findViewById(R.id.query_item_select);
            money = (TextView) view.findViewById(R.id.query_item_money);
        }
    }
}
