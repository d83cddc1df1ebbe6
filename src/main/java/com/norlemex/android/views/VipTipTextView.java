/*
 * Paints its text with a fixed four-color horizontal gradient that spans the view's width. The
 * gradient is set on the text paint after each layout.
 */
package com.norlemex.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class VipTipTextView extends AppCompatTextView {

    public VipTipTextView(Context context) {
        super(context);
    }

    public VipTipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VipTipTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The shader is rebuilt only when the bounds change, so the gradient always ends at the
        // current width. Its stops sit at 0, 30%, 50% and 100% of that width, and CLAMP extends
        // the edge colors beyond it.
        if (changed) {
            getPaint().setShader(new LinearGradient(0, 0, getWidth() * 1f, 0,
                    new int[]{Color.parseColor("#C2A371"),
                            Color.parseColor("#D9C498"),
                            Color.parseColor("#D8C397"),
                            Color.parseColor("#BD9D6A"),}, new float[]{0, 0.3f, 0.5f, 1}, Shader.TileMode.CLAMP));
        }
    }
}
