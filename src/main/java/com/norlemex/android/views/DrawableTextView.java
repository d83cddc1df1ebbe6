package com.norlemex.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.norlemex.android.swiper.R;

public class DrawableTextView extends AppCompatTextView {
    private Drawable leftDrawable = null;
    private Drawable topDrawable = null;
    private Drawable rightDrawable = null;
    private Drawable bottomDrawable = null;
    private int drawableWidth;
    private int drawableHeight;

    public DrawableTextView(Context context) {
        this(context, null);
    }

    public DrawableTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DrawableTextView);
        int count = array.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int index = array.getIndex(i);
            switch (index) {
                case  0:
                    leftDrawable = array.getDrawable(index);
                    break;
                case  1:
                    bottomDrawable = array.getDrawable(index);
                    break;
                case  2:
                    rightDrawable = array.getDrawable(index);
                    break;
                case  3:
                    topDrawable = array.getDrawable(index);
                    break;
                case  4:
                    drawableWidth = array.getDimensionPixelSize(index, 0);
                    break;
                case  5:
                    drawableHeight = array.getDimensionPixelSize(index, 0);
                    break;

                default:
                    break;
            }
        }
        array.recycle();

        if (leftDrawable != null) {
            leftDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        }
        if (rightDrawable != null) {
            rightDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        }
        if (topDrawable != null) {
            topDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        }
        if (bottomDrawable != null) {
            bottomDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        }
        setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
    }
}
