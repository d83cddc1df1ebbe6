package com.norlemex.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.norlemex.android.swiper.R;

public class DrawLeftEditText extends EditText {
    int unfocusedIconId;
    int focusedIconId;
    float iconSize;
    float textSize;
    Paint paint;
    Drawable unfocusedIcon;
    Drawable focusedIcon;
    int hintColor = 0xFF99999B;

    public DrawLeftEditText(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        this.readAttributes(paramContext, paramAttributeSet);
        this.initPaint();
    }

	private void readAttributes(Context paramContext, AttributeSet paramAttributeSet) {
        TypedArray arrays = paramContext.obtainStyledAttributes(paramAttributeSet, R.styleable.MyEditView);
        this.unfocusedIconId = arrays.getResourceId(0, 0);
        this.focusedIconId = arrays.getResourceId(1, 0);
        arrays.recycle();
    }

    private void initPaint() {
        this.iconSize = this.dpToPx(18.0F);
        this.textSize = this.spToPx(14.0F);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);    //Paint.ANTI_ALIAS_FLAG 抗锯齿标志
        this.paint.setColor(this.hintColor);
        this.paint.setTextSize(this.textSize);
    }

    protected void onDraw(Canvas paramCanvas) {
        super.onDraw(paramCanvas);
        drawIcon(paramCanvas);
    }

    private void drawIcon(Canvas paramCanvas) {
        float f1 = (getHeight() - this.iconSize) / 2.0F;
        if (this.getText().toString().length() == 0) {
        }

        if (this.isFocused()) {
            paramCanvas.save();
            paramCanvas.translate(this.dpToPx(10.0F), f1 + this.getScrollY());
            if (this.focusedIcon != null) {
                this.focusedIcon.draw(paramCanvas);
            }

            paramCanvas.restore();
        } else {
            paramCanvas.save();
            paramCanvas.translate(this.dpToPx(10.0F), f1 + this.getScrollY());
            if (this.unfocusedIcon != null) {
                this.unfocusedIcon.draw(paramCanvas);
            }

            paramCanvas.restore();
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.unfocusedIcon == null) {
            try {
                this.unfocusedIcon = this.getContext().getResources().getDrawable(this.unfocusedIconId);
                this.unfocusedIcon.setBounds(0, 0, (int) this.iconSize, (int) this.iconSize);
            } catch (Exception ignored) {
            }
        }

        if (this.focusedIcon == null) {
            try {
                this.focusedIcon = this.getContext().getResources().getDrawable(this.focusedIconId);
                this.focusedIcon.setBounds(0, 0, (int) this.iconSize, (int) this.iconSize);
            } catch (Exception ignored) {
            }
        }

    }

    public int dpToPx(float paramFloat) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paramFloat, this.getContext().getResources().getDisplayMetrics()) + 0.5F);
    }

    public int spToPx(float paramFloat) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, paramFloat, this.getContext().getResources().getDisplayMetrics()) + 0.5F);
    }

    protected void onDetachedFromWindow() {
        if (this.unfocusedIcon != null) {
            this.unfocusedIcon.setCallback((Drawable.Callback) null);
            this.unfocusedIcon = null;
        }

        if (this.focusedIcon != null) {
            this.focusedIcon.setCallback((Drawable.Callback) null);
            this.focusedIcon = null;
        }
        super.onDetachedFromWindow();
    }
}
