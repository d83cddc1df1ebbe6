/*
 * Lists acquiring merchants for selection, with position 0 given its own header row.
 * getViewTypeCount and getItemViewType declare two row types, so the list only hands back a
 * recycled view of the same type, and each branch can cast the tag to its own holder. The header
 * offers random and batch choice, reported through OnChooseListener with the string resource id.
 * Every other row shows a merchant name, plus a check icon when its acqMerchantNo equals the
 * number given at construction.
 */
package com.norlemex.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.bean.SystemMccBean;
import com.norlemex.android.swiper.R;

import java.util.List;

public class MccAdapter extends BaseAdapter{

    private List<SystemMccBean.ListBean> items;
    private Context context;
    private String selectedNo;

    public MccAdapter(Context context, List<SystemMccBean.ListBean> items, String selectedNumber){
        this.context = context;
        this.items = items;
        this.selectedNo = selectedNumber;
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
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // getCount is items.size() and position 0 is always the header, so items.get(0) is never
        // shown as a merchant row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type){
            case 0: //位置为0，即第一行，返回batchView
                BatchHolder batchHolder = null;
                if(convertView == null){
                    convertView = View.inflate(context, R.layout.select_merchant_random, null);
                    batchHolder = new BatchHolder(convertView);
                    convertView.setTag(batchHolder);
                }else{
                    batchHolder = (BatchHolder) convertView.getTag();
                }
                batchHolder.randomView.setText(R.string.random_choose);
                batchHolder.batchView.setText(R.string.batch_choose);
                // Listeners are set again on every bind, and each new one replaces the previous
                // one. They read the listener field at click time, so setListener may be called
                // after rows already exist.
                batchHolder.randomView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null) listener.onChoose(R.string.random_choose);
                    }
                });
                batchHolder.batchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onChoose(R.string.batch_choose);
                    }
                });
                break;
            case 1: //位置为1，即第二行及以后，返回item_mcc.xml
                McItemHolder holder = null;
                if(convertView == null){
                    convertView = View.inflate(context, R.layout.item_mcc, null);
                    holder = new McItemHolder(convertView);
                    convertView.setTag(holder);
                }else{
                    holder = (McItemHolder)convertView.getTag();
                }

                holder.name.setText(items.get(position).acqMerchantName);
                // A null selectedNo marks no row. The match uses equals on the number, so every
                // row sharing that number shows the icon.
                if(selectedNo != null && selectedNo.equals(items.get(position).acqMerchantNo)){
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.selectedIcon.setVisibility(View.GONE);
                }
                break;
        }
        return convertView;
    }

    class BatchHolder{
        TextView randomView;
        TextView batchView;

        public BatchHolder(View v){
            randomView = (TextView) v.findViewById(R.id.item_random);
            batchView = (TextView) v.findViewById(R.id.item_batch);
        }
    }

    class McItemHolder{
        TextView name;
        ImageView selectedIcon;

        public McItemHolder(View view){
            name = (TextView) view.findViewById(R.id.item_mcc);
            selectedIcon = (ImageView) view.findViewById(R.id.mcc_selected_icon);
        }
    }

    /**
     * Receives header clicks only. Merchant rows set no click listener here.
     */
    private OnChooseListener listener;
    public void setListener(OnChooseListener listener){
        this.listener = listener;
    }
    public interface OnChooseListener{
        /**
         * type is the string resource id of the pressed header button, either
         * R.string.random_choose or R.string.batch_choose.
         */
        void onChoose(int type);
    }
}
