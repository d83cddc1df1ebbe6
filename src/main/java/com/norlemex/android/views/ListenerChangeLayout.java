package com.norlemex.android.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.norlemex.android.util.AppLog;

/**
 * @Function :监听布局高度改变
 */
public class ListenerChangeLayout extends RelativeLayout {

    public ListenerChangeLayout(Context context) {
        super(context);
    }

    public ListenerChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenerChangeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private OnSizeChangeListener sizeChangeListener;
    private int maxHeight = 0;

    private Handler handler = new Handler();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppLog.debug("ListenerChangeLayout", "onSizeChanged:" + h + ",," + maxHeight
        );

        // 高度小于记录过的最大高度时，视为键盘已弹出
        if (sizeChangeListener != null) {
            if (maxHeight != 0 && maxHeight > h) {
                sizeChangeListener.onKeyboardToggled(true);
            } else {
                sizeChangeListener.onKeyboardToggled(false);
            }
        }
        maxHeight = maxHeight < h ? h : maxHeight;

    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        this.sizeChangeListener = listener;
    }

    public interface OnSizeChangeListener {
        public void onKeyboardToggled(boolean active);
    }
}
