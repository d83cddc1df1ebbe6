/*
 * Turns taps on an on-screen digit pad into an amount in cents, shows it with a "¥ " prefix in
 * amountView and reports each new value to an AmountListener. Digit and "00" keys append on the
 * right through onClick. The key tagged "clear" deletes through onTouch: a press runs
 * BackspaceTask at once, and the task reposts itself on the main-thread handler until release or
 * until the amount reaches zero. Both paths change the shared amountCents field, refresh the text
 * views and post a listener notification.
 */
package com.norlemex.android.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlemex.android.swiper.R;

public class AmountKeypad implements View.OnClickListener, View.OnTouchListener {

    private TextView                   amountView;
    private ViewGroup                  keypad;
    private TextView                   unitView;
    private AmountListener             listener;
    /**
     * Whole cents. Each typed digit multiplies the amount by ten before adding, so typing 1, 2, 3
     * gives 123 cents, shown as 1.23.
     */
    private long                       amountCents  = 0l;
    private String                     displayText;
    private Runnable                   deleteTask;
    /**
     * Bound to the main looper so listener callbacks and the repeating backspace run on the UI
     * thread, the same thread that updates the views.
     */
    private Handler                    handler      = new Handler(Looper.getMainLooper());

    /**
     * @param amountView 显示金额的输入框
     * @param unitView 金额单位对应的输入框
     * @param keypad    键盘布局
     * @param listener  金额变化监听
     */
    public AmountKeypad(TextView amountView, TextView unitView, ViewGroup keypad,
            AmountListener listener) {
        this.amountView = amountView;
        this.unitView = unitView;
        this.keypad = keypad;
        this.listener = listener;
        bindKeys();
        // 为金额按钮上的删除键绑定一个删除监听
        deleteTask = new BackspaceTask();
        // Reports the starting amount of 0 so the listener has a value before any key is pressed.
        notifyListener();
    }

    private void bindKeys() {
        if (keypad != null) {
        	// Every child of keypad except the last is cast to a LinearLayout row, and every child
        	// of a row is cast to a TextView key; the last child of keypad is not bound.
        	int nChildCount = keypad.getChildCount() - 1;
        	LinearLayout keypadChildLayout;
        	int nLineChildCount;
        	TextView key;
            for (int l = 0; l < nChildCount; l++) {
            	keypadChildLayout  = (LinearLayout) keypad.getChildAt(l);
            	nLineChildCount = keypadChildLayout.getChildCount();
                for (int i = 0; i < nLineChildCount; i++) {
                    key = (TextView)keypadChildLayout.getChildAt(i);;
                    key.setClickable(true);
                    // The clear key gets a touch listener instead of a click listener so that
                    // press and release can start and stop repeated deletion.
                    if ("clear".equals(key.getTag())) {
                        key.setOnTouchListener(this);
                    } else {
                        key.setOnClickListener(this);
                    }
                }
            }
        }
    }

    public long getAmount() {
        return amountCents;
    }

    public void reset() {
        amountCents = 0l;
        amountView.setText("");
        if (unitView != null) {
            unitView.setText("");
        }
        notifyListener();
    }

    /**
     * Zero, or an amount that formats as empty, gives an empty string, so the field shows nothing
     * instead of "¥ 0.00".
     */
    public String formatAmount(long amountCents) {
        String amountStr = AppUtils.formatCentsWithCommas(amountCents);
        if (amountStr.length() == 0 || amountStr.equals("0.00")) {
            return "";
        } else {
            return "¥ " + amountStr;
        }
    }

    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // 手指接触屏幕
            case MotionEvent.ACTION_DOWN:
                // Deletes one digit at once; BackspaceTask then schedules its own repeats while
                // the finger stays down.
                deleteTask.run();
                break;
            // 手指离开屏幕
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 当手指离开删除按钮，清除删除监听
                handler.removeCallbacks(deleteTask);
                break;
        }
        // Returning false leaves the event unconsumed, so the key's own touch handling still runs.
        return false;
    }

    private void notifyListener() {
        // 监听最新的变化
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAmountChanged(amountCents);
                }
            }
        });
    }

    @Override //监听按钮被点动时间
    public void onClick(View v) {
        String number = ((TextView) v).getText().toString();
        // 只在金额小于 100000000000 分时接受输入
        if (amountCents / 100000000000l <= 0) {
            if ("00".equals(number)) {
                // Once the amount has 11 digits, "00" adds only one zero: 12345678901 becomes
                // 123456789010, and that value then blocks further input.
                if (amountCents / 10000000000l > 0) {
                    amountCents = amountCents * 10;
                } else {
                    amountCents = amountCents * 100;
                }

            } else {
                // Any other key text is parsed as an integer and appended as the lowest digit:
                // 1234 cents with key "5" gives 12345, shown as 123.45 through formatAmount.
                amountCents = Integer.parseInt(number) + amountCents * 10;
            }
            displayText = formatAmount(amountCents);
            amountView.setText(displayText);
            // The unit label is filled only when it is empty, so it is set on the first accepted
            // key and cleared again by reset or by deleting down to an empty display.
            if (unitView != null && TextUtils.isEmpty(unitView.getText().toString())) {
                unitView.setText(R.string.receipt_text_unit);
            }
            notifyListener();
        }
    }

    /**
     * Drops the lowest digit by integer division: 12345 cents becomes 1234, shown as 12.34; at 0
     * the amount stays 0.
     */
    private class BackspaceTask implements Runnable {
        @Override
        public void run() {
            // 删除字符串中的一个字符，并在该键盘上监听这个删除键
            amountCents /= 10;
            displayText = formatAmount(amountCents);
            amountView.setText(displayText);
            if (TextUtils.isEmpty(displayText)) {	// 为空时，清空货币标志
                if (unitView != null) {
                    unitView.setText("");
                }
            }
            // Removing any pending copy first keeps a single repeat chain, even when a new press
            // runs the task while a copy is still queued.
            handler.removeCallbacks(this);
            if (amountCents != 0) {
                // 按住时每166毫秒删除一位，处理连续按
                handler.postDelayed(this, 166);
            }
            notifyListener();
        }
    }

    public interface AmountListener {

        public void onAmountChanged(long amountCents);

    }
}
