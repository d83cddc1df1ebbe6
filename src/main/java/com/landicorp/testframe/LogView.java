package com.landicorp.testframe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view the test screens write their log lines into, one line each.
 */
public class LogView extends TextView {

    public LogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void appendLine(String line) {
        append(line + "\n");
    }
}
