// Stand-in for Android-PickerView 3.2.x TimePickerView (the library is an AAR not served here): a
// dialog holding the caller's custom layout above a platform DatePicker; returnData() hands the
// picked date to the OnTimeSelectListener.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.listener.CustomListener;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private Calendar start;
        private Calendar end;
        private int layoutRes;
        private CustomListener customListener;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setRangDate(Calendar start, Calendar end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public Builder setLayoutRes(int res, CustomListener customListener) {
            this.layoutRes = res;
            this.customListener = customListener;
            return this;
        }

        /** Year, month, day, hour, minute, second shown; the DatePicker shows the date only. */
        public Builder setType(boolean[] type) {
            // This stub ignores the array, whereas the library shows only the columns marked true.
            return this;
        }

        /**
         * This stub ignores the flag, unlike the library, which uses it to place the unit labels.
         */
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        /**
         * This stub ignores the colour, whereas the library applies it to the wheel dividers.
         */
        public Builder setDividerColor(int color) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private final Builder builder;
    private final Dialog dialog;
    private final DatePicker datePicker;
    private View customView;

    private TimePickerView(Builder builder) {
        this.builder = builder;
        LinearLayout content = new LinearLayout(builder.context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (builder.layoutRes != 0) {
            customView = LayoutInflater.from(builder.context).inflate(builder.layoutRes, content, false);
            content.addView(customView);
        }
        datePicker = new DatePicker(builder.context);
        if (builder.start != null) {
            datePicker.setMinDate(builder.start.getTimeInMillis());
        }
        if (builder.end != null) {
            datePicker.setMaxDate(builder.end.getTimeInMillis());
        }
        content.addView(datePicker);
        dialog = new Dialog(builder.context);
        dialog.setContentView(content);
        if (builder.customListener != null && customView != null) {
            builder.customListener.customLayout(customView);
        }
    }

    public void setDate(Calendar date) {
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    public void returnData() {
        if (builder.listener != null) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            builder.listener.onTimeSelect(c.getTime(), customView);
        }
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
