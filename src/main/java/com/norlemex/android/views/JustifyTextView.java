package com.norlemex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 两端对齐显示的文本(问答页)
 */
public class JustifyTextView extends TextView {

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            setJustificationMode(1);
        }
    }
}
