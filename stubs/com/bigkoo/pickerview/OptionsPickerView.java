// Stand-in for Android-PickerView 3.2.x OptionsPickerView (the library is an AAR not served here):
// a dialog with three linked platform NumberPickers (province, city, area) and a confirm button
// that hands the picked indices to the OnOptionsSelectListener.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.List;

public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int option1, option2, option3;
        private String title;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setSelectOptions(int option1, int option2, int option3) {
            this.option1 = option1;
            this.option2 = option2;
            this.option3 = option3;
            return this;
        }

        public Builder setTitleText(String title) {
            this.title = title;
            return this;
        }

        /**
         * This stub ignores the colour, unlike Android-PickerView, which applies it to the
         * dividers of its wheels.
         */
        public Builder setDividerColor(int color) {
            return this;
        }

        /**
         * This stub ignores the colour, whereas the library uses it for the text of the centred
         * item.
         */
        public Builder setTextColorCenter(int color) {
            return this;
        }

        /**
         * This stub ignores the size, whereas the library applies it to the wheels' item text.
         */
        public Builder setContentTextSize(int size) {
            return this;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<T>(this);
        }
    }

    private final Builder builder;
    private final Dialog dialog;
    private final NumberPicker picker1, picker2, picker3;
    private final Button submit;
    private List<T> items1;
    private List<List<T>> items2;
    private List<List<List<T>>> items3;

    private OptionsPickerView(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        submit = new Button(context);
        submit.setText("确定");
        content.addView(submit);
        LinearLayout wheels = new LinearLayout(context);
        picker1 = new NumberPicker(context);
        picker2 = new NumberPicker(context);
        picker3 = new NumberPicker(context);
        wheels.addView(picker1);
        wheels.addView(picker2);
        wheels.addView(picker3);
        content.addView(wheels);
        dialog = new Dialog(context);
        dialog.setTitle(builder.title);
        dialog.setContentView(content);
        picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                fill(newVal, 0, 0);
            }
        });
        picker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                fill(picker1.getValue(), newVal, 0);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OptionsPickerView.this.builder.listener != null) {
                    OptionsPickerView.this.builder.listener.onOptionsSelect(picker1.getValue(),
                            picker2.getValue(), picker3.getValue(), v);
                }
                dialog.dismiss();
            }
        });
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.items1 = options1;
        this.items2 = options2;
        this.items3 = options3;
        fill(builder.option1, builder.option2, builder.option3);
    }

    private void fill(int i1, int i2, int i3) {
        i1 = setList(picker1, items1, i1);
        List<T> level2 = items2 == null || items2.isEmpty() ? null : items2.get(i1);
        i2 = setList(picker2, level2, i2);
        List<T> level3 = items3 == null || items3.isEmpty() || items3.get(i1).isEmpty() ? null : items3.get(i1).get(i2);
        setList(picker3, level3, i3);
    }

    private int setList(NumberPicker picker, List<T> items, int index) {
        int size = items == null ? 0 : items.size();
        String[] names = new String[Math.max(size, 1)];
        names[0] = "";
        for (int i = 0; i < size; i++) {
            Object item = items.get(i);
            names[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        int value = index < 0 || index >= names.length ? 0 : index;
        picker.setValue(value);
        return value;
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
