/*
 * Builds pay type rows directly into a given LinearLayout rather than through an adapter: one
 * inflated view per entry in payTypes, each with an icon, label, check box and divider. The
 * bankCardPay row starts checked, and setSelected moves the check from the stored index to a new
 * one. Clicks go to an AdapterView.OnItemClickListener with a null parent and the row position as
 * both position and id. getPayTypesText joins the labels with 、.
 */
package com.norlemex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlemex.android.swiper.R;

import java.util.ArrayList;
import java.util.List;

public class PayTypeSelector {
    private List<String> payTypes;
    private int selectedIndex;

    private AdapterView.OnItemClickListener itemClickListener;
    private List<View> itemViews = new ArrayList<>();
    public PayTypeSelector(final Context context, LinearLayout root, List<String> payTypes, int itemLayoutId){
        this.payTypes = payTypes;
        // indexOf returns -1 when bankCardPay is absent, so no row starts checked. If it appears
        // more than once, only its first row is checked.
        this.selectedIndex = payTypes.indexOf("bankCardPay");
        for(int i=0; i<payTypes.size(); i++){
            String type = payTypes.get(i);
            final View itemView = LayoutInflater.from(context).inflate(itemLayoutId, null);
            PayItemHolder holder = new PayItemHolder(itemView);
            itemView.setTag(holder);
            root.addView(itemView);

            int iconId = 0;
            String label = "";
            switch (type){
                case "bankCardPay":
                    iconId = R.drawable.vip_open_bank_item_icon;
                    label = "刷卡支付";
                    break;
                case "quickPay":
                    iconId = R.drawable.vip_open_quick_pay_item_icon;
                    label = "云闪付";
                    break;
                case "unionPay":
                    iconId = R.drawable.vip_open_union_item_icon;
                    label = "银联二维码";
                    break;
                // An unknown type gets the bank card icon and keeps the empty label.
                default:
                    iconId = R.drawable.vip_open_bank_item_icon;
                    break;
            }
            holder.icon.setBackgroundResource(iconId);
            holder.label.setText(label);
            if(selectedIndex == i){
                holder.check.setChecked(true);
            }else{
                holder.check.setChecked(false);
            }
            // Only the last row hides its divider, so no line is drawn below the final entry.
            if(i == payTypes.size() - 1)
                holder.divider.setVisibility(View.GONE);
            else
                holder.divider.setVisibility(View.VISIBLE);
            // Copied into a final local so each row's click listener reports its own index.
            final int position = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemClickListener != null) itemClickListener.onItemClick(null, itemView, position, position);
                }
            });

            itemViews.add(itemView);
        }
    }

    /**
     * Unchecks the row at selectedIndex, if there is one, then checks the row at position.
     * position must lie in 0..size-1 or itemViews.get throws. The click listener is not notified.
     */
    public void setSelected(int position){
        if(itemViews != null) {
            if(selectedIndex != -1){
                ((PayItemHolder)itemViews.get(selectedIndex).getTag()).check.setChecked(false);
            }
            ((PayItemHolder)itemViews.get(position).getTag()).check.setChecked(true);

        }
        selectedIndex = position;

    }

    public String getPayTypesText(){
        String payTypeString = "";
        if(payTypes != null && payTypes.size() != 0){
            StringBuilder textBuilder = new StringBuilder();
            for(String type : payTypes){
                if(type.equals("unionPay")){
                    textBuilder.append("银联二维码");
                }else if(type.equals("bankCardPay")){
                    textBuilder.append("刷卡支付");
                }else if(type.equals("quickPay")){
                    textBuilder.append("云闪付");
                }
                textBuilder.append("、");
            }
            // Each type appends 、, including unknown types that add no label, and deleteCharAt
            // drops only the final one. For example, [unionPay, quickPay] gives 银联二维码、云闪付. An
            // empty or null list returns "".
            payTypeString = textBuilder.deleteCharAt(textBuilder.length() - 1).toString();
        }
        return payTypeString;
    }

    class PayItemHolder{
        ImageView icon;
        TextView label;
        CheckBox check;
        View divider;
        public PayItemHolder(View view){
            icon = (ImageView) view.findViewById(R.id.vip_open_pay_item_img);
            label = (TextView) view.findViewById(R.id.vip_open_pay_item_text);
            check = (CheckBox) view.findViewById(R.id.vip_open_pay_item_cbx);
            divider = view.findViewById(R.id.vip_open_pay_item_divide);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        this.itemClickListener = listener;
    }
}
