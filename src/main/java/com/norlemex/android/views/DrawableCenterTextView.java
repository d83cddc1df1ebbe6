package com.norlemex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class DrawableCenterTextView extends TextView {
    public DrawableCenterTextView(Context context) {
        super(context);
    }

    public DrawableCenterTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawable = drawables[0];
            if (drawable != null) {
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                Log.e("DrawableCenterTextView", "onDraw: " + drawablePadding);
                int drawableWidth;
                drawableWidth = drawable.getIntrinsicWidth();
                float bodyWidth = textWidth + drawablePadding + drawableWidth;
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
                super.onDraw(canvas);
                return;
            }

            drawable = drawables[1];
            if (drawable != null) {
                float textHeight;
                Rect bounds = new Rect();
                getPaint().getTextBounds(getText().toString(), 0, getText()
                        .toString().length(), bounds);
                textHeight = bounds.height();
                int drawablePadding = getCompoundDrawablePadding();
                int drawableHeight;
                drawableHeight = drawable.getIntrinsicHeight();
                float bodyHeigth = textHeight + drawablePadding + drawableHeight;
                canvas.translate(0, (getHeight() - bodyHeigth) / 2);
                super.onDraw(canvas);
                return;
            }
            drawable = drawables[2];
            if (drawable != null) {
                int textWidth = (int) getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                int bodyWidth;
                int imageWidth = drawable.getIntrinsicWidth();
                int imageHeight = drawable.getIntrinsicHeight();
                Log.e("DrawableCenterTextView", "onDraw: " +imageHeight+"  "+imageWidth);
                bodyWidth = textWidth + drawablePadding + imageWidth;
                int dx = (getWidth() - bodyWidth) / 2;
                canvas.translate(-dx, 0);
                super.onDraw(canvas);
                return;
            }
            drawable = drawables[3];
            if (drawable != null) {
                Rect bounds = new Rect();
                getPaint().getTextBounds(getText().toString(), 0, getText()
                        .toString().length(), bounds);
                float textHeight = bounds.height();
                int drawablePadding = getCompoundDrawablePadding();
                int drawableHeight = drawable.getIntrinsicHeight();
                float bodyHeigth = textHeight + drawablePadding + drawableHeight;
                canvas.translate(0, -(getHeight() - bodyHeigth) / 2);
                super.onDraw(canvas);
                return;
            }
        }
        super.onDraw(canvas);

    }

}
