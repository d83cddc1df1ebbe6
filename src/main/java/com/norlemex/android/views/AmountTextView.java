package com.norlemex.android.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AmountTextView extends TextView {
    public AmountTextView(Context context) {
        super(context);
    }

    public AmountTextView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    public AmountTextView(Context context, AttributeSet aAttrs, int aDefStyle) {
        super(context, aAttrs, aDefStyle);
    }


    private float textSize = 0;

    //字体最大的宽度
    private int maxWidth = 0;
    private CharSequence pendingText;
    private BufferType pendingBufferType;

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (textSize == 0) {
            textSize = getTextSize();
        }
        if (maxWidth == 0) {
            maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        }

        if (text == null) {
            super.setText(text, type);
        } else {
            pendingText = text;
            pendingBufferType = type;
            if (maxWidth > 0) {
                Paint p = new Paint();
                p.setTextSize(textSize);
                float contentWidth = p.measureText(text.toString());
                while (contentWidth > maxWidth) {
                    p.setTextSize(p.getTextSize() * 0.8f);
                    contentWidth = p.measureText(text.toString());
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, p.getTextSize());
            } else {
                removeCallbacks(mSetTextRunnable);
                postDelayed(mSetTextRunnable, 100);
            }
            super.setText(text, type);
        }
    }

    private Runnable mSetTextRunnable = new Runnable() {
        @Override
        public void run() {
            AmountTextView.this.setText(pendingText, pendingBufferType);
        }
    };
}
