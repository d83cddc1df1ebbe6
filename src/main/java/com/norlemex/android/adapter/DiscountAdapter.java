/*
 * Lists discount records, showing each one's pay type, a signed amount in yuan with enlarged
 * digits, and its creation time. Rows are inflated from item_discount_list and reused through a
 * DiscountHolder kept in the view's tag. getView inflates with the stored context, which only the
 * two-argument constructor sets.
 */
package com.norlemex.android.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlemex.android.bean.DiscountBean;
import com.norlemex.android.swiper.R;
import com.norlemex.android.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券列表项的Adapter
 */
public class DiscountAdapter extends BaseAdapter {
    private List<DiscountBean> items = new ArrayList<DiscountBean>();
    private Context context;

    public DiscountAdapter() {
        super();
    }

    public DiscountAdapter(List<DiscountBean> items, Context context) {
        super();
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return  items.size();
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
        DiscountHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_discount_list, null);
            holder = new DiscountHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DiscountHolder) convertView.getTag();
        }
        holder.payType.setText(items.get(position).getPayType());
        // The amount goes through AppUtils formatting and then gets the 元 suffix. Only whether the
        // result contains a '-' decides which branch below styles it.
        String money = AppUtils.trimTrailingZeros(AppUtils.formatCentsSigned(items.get(position).getAmount())) + "元";

        SpannableString ss;
        /**
         * 以“-”来分割区分是支出还是收入
         */
        if (money.contains("-")){
            // For example, "-12.5元" becomes "- 12.5元". The 30dp span runs from index 0 up to, but
            // not including, the last character, so the sign, space and digits are enlarged while
            // 元 keeps the view's own size.
            money = money.replace("-","- ");
            ss = new SpannableString(money);
            ss.setSpan(new AbsoluteSizeSpan(30, true), 0, ss.length()-1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else {
            // For example, "12.5元" becomes "+ 12.5元". The plus gets 20dp, index 1 up to before 元
            // (the space and digits) gets 30dp, and 元 is left unstyled.
            money = "+ " + money;
            ss = new SpannableString(money);
            ss.setSpan(new AbsoluteSizeSpan(20, true), 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(30, true), 1, ss.length()-1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.amount.setText(ss);
        holder.time.setText(items.get(position).getCreateTme());
        return convertView;
    }


    /**
     * Caches the three text views of one row, so a reused row is not searched with findViewById
     * again.
     */
    class DiscountHolder {
        TextView payType;
        TextView amount;
        TextView time;

        public DiscountHolder(View view) {
            this.payType = (TextView) view.findViewById(R.id.item_discount_tv_payment);
            this.amount = (TextView) view.findViewById(R.id.item_discount_tv_money);
            this.time = (TextView) view.findViewById(R.id.item_discount_tv_time);
        }
    }
}
