/*
 * Turns a grid of key TextViews into an amount pad. The amount is a long that grows by appending
 * digits on the right and shrinks by dropping its last digit; the text comes from
 * Utils.amountLong2StrComma with a yuan sign in front, and zero shows as empty. Keys tagged
 * "clear" delete while held, repeating through a runnable on the main looper; every change posts
 * the new amount to the listener.
 */
package com.norlemex.android.utils;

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

/**
 * 对数字按键对的单独处理方法
 */
public class InputAmountUtil implements View.OnTouchListener,View.OnClickListener{

	private TextView tv_amount;
	private TextView tv_unit;
	private ViewGroup ll_amount_keys;
	private Runnable run;
	/**
	 * Changed only by onClick, MyRunnable and clearAmount.
	 */
	private long amount=0;
	private String strAmount;

	private OnAmountChangeListener mListener;

	public InputAmountUtil(TextView tv,TextView tv_unit, ViewGroup keys,
			OnAmountChangeListener listener) {
		this.tv_amount = tv;
        this.tv_unit = tv_unit;
		this.ll_amount_keys = keys;
		this.mListener = listener;
		// Wires the keys, then posts an initial callback with amount 0.
		setOnClickListener();
		run=new MyRunnable();
		triggerCallback();
	}

	public long getAmount(){
		return this.amount;
	}

	public void clearAmount(){
		this.amount=0;
		this.tv_amount.setText("");
        if(tv_unit != null){
            this.tv_unit.setText("");
        }
		triggerCallback();
	}

	private void setOnClickListener() {
		if (ll_amount_keys != null) {
			// The last child row is skipped; every other row must be a LinearLayout whose children
			// are TextViews, or the casts throw.
			int i_count = ll_amount_keys.getChildCount()-1;

			for (int i = 0; i < i_count; i++) {
                LinearLayout linear = (LinearLayout) ll_amount_keys.getChildAt(i);
				int j_count = linear.getChildCount();
				for (int j = 0; j < j_count; j++) {
					TextView tv =(TextView) linear.getChildAt(j);
					tv.setClickable(true);
					if("clear".equals(tv.getTag())){
						tv.setOnTouchListener(this);
					}
					else{
						tv.setOnClickListener(this);
					}					
				}
				
			}
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")	//处理长按事件时 加入 ignore to avoid warning: Passes a performClick() 
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		// A press deletes one digit at once. The runnable then repeats every 166 ms until
		// ACTION_UP, ACTION_CANCEL or until the amount reaches 0. Returning false lets the view
		// keep its own touch handling.
		case MotionEvent.ACTION_DOWN:
			run.run();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(run);
			break;
		}
		return false;
	}

	/**
	 * Initialised before the constructor body runs, so the constructor's triggerCallback can use
	 * it; bound to the main looper, so repeats and callbacks always run on the main thread.
	 */
	private Handler handler =new Handler(Looper.getMainLooper());

	private class MyRunnable implements Runnable{

		@Override
		public void run() {
			// Integer division drops the last digit: 12345 becomes 1234.
			amount = amount / 10;

			strAmount = amountLong2Str(amount);
			tv_amount.setText(strAmount);
            if(TextUtils.isEmpty(strAmount) && tv_unit!= null){
                tv_unit.setText("");
            }
			// Removes any pending copy before posting, so at most one repeat is queued; repeats
			// stop once the amount reaches 0.
			handler.removeCallbacks(this);
			if (amount != 0) {
				handler.postDelayed(this, 166);
			}
			triggerCallback();
		}

	}

	private void triggerCallback() {
		// Posted rather than called, so the listener runs on the main thread after the current
		// event.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (mListener != null) {
					mListener.onAmountChange(amount);
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		String text= ((TextView)v).getText().toString();
		// Key presses count only while the amount is below 100000000000, at most 11 digits; at 12
		// digits every key is ignored.
		long    isAcceptable = this.amount/100000000000L;

        if (isAcceptable<=0) {
            if ("00".equals(text)) {

                // With 11 digits, "00" adds only one zero so the amount stops at 12 digits:
                // 12345678901 becomes 123456789010; otherwise 123 becomes 12300.
                if(this.amount/10000000000L>0){
                    this.amount *=10;

                }
                else {
                    this.amount *= 100;
                }
            } else {

                    // Other keys must show a single integer; "7" turns 123 into 1237.
                    int num=Integer.parseInt(text);
                    this.amount = this.amount * 10 + num;
            }

            strAmount = amountLong2Str(amount);

            this.tv_amount.setText(strAmount);
            // The unit label is set only while it is empty; it is cleared when deletion empties
            // the amount.
            if(this.tv_unit != null && TextUtils.isEmpty(this.tv_unit.getText().toString())){
                this.tv_unit.setText(R.string.receipt_text_unit);
            }
            triggerCallback();
        }
	}

	public String amountLong2Str(long amount){

		String strAmou = Utils.amountLong2StrComma(amount);

		// Zero or empty formatting returns an empty string so the amount field shows nothing.
		if(strAmou.length()==0||strAmou.equals("0.00")){
			return  "";
		}

		return "¥ " + strAmou ;
	}

	public interface OnAmountChangeListener {
		void onAmountChange(long amount);
	}

}
