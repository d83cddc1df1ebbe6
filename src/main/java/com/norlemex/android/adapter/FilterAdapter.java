/*
 * Shows an array of names as list rows inflated from item_filter, one text view per row, with a
 * FilterHolder cached in each view's tag. setNames swaps in a new array and refreshes the list. It
 * ignores null or empty arrays, so in that case the previous names stay on screen.
 */
package com.norlemex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.swiper.R;

public class FilterAdapter extends BaseAdapter{

    private String[] names;
    private Context context;
    private LayoutInflater inflater;
    /**
     * -1 means nothing is selected. setSelected stores any value without a range check and does
     * not call notifyDataSetChanged.
     */
    private int selectedPosition = -1;
    public FilterAdapter(String[] names, Context context){
        this.names = names;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setNames(String[] names){
        if(names != null && names.length > 0) {
            this.names = names;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null array gives 0 rows, so getView and getItem are never asked for a position while
        // names is null.
        return names != null && names.length > 0 ? names.length : 0;
    }

    public void setSelected(int position){
        selectedPosition = position;
    }
    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterHolder holder = null;
        if(convertView == null){
            // Inflating with a null parent means the layout params of item_filter's root are not
            // applied to the row.
            convertView = inflater.inflate(R.layout.item_filter, null);
            holder = new FilterHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (FilterHolder) convertView.getTag();
        }
        // A null or empty name clears the text view, so a reused row shows no earlier
        // text.
        if(names[position] != null && !"".equals(names[position])) {
            holder.nameView.setText(names[position]);
        } else {
            holder.nameView.setText("");
        }
        return convertView;
    }

    class FilterHolder{
        public TextView nameView;
        public RelativeLayout layout;
        public FilterHolder(View v){
            nameView = (TextView) v.findViewById(R.id.tv_filter_name);
            layout = (RelativeLayout) v.findViewById(R.id.layout_filter_item);
        }
    }
}
