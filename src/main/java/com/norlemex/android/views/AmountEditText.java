package com.norlemex.android.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.norlemex.android.util.AppLog;

/**
 * @Function :自适应字体大小
 */
public class AmountEditText extends EditText {

    public AmountEditText(Context context) {
        super(context);
    }

    public AmountEditText(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    public AmountEditText(Context context, AttributeSet aAttrs, int aDefStyle) {
        super(context, aAttrs, aDefStyle);
    }


    private float mTextSize = 0;

    //字体最大的宽度
    private int mMaxWidth = 0;


    public void setOverFlowingIconWidth(int overFlowingIconWidth) {
        this.mOverFlowingIconWidth = overFlowingIconWidth - getPaddingRight();
        mMaxWidth = 0;
        updateMaxWidth();
    }

    //右侧溢出图标占用的宽度
    private int mOverFlowingIconWidth = 0;
    private int mDrawableWidth = 0;

    @Override
    public void setText(CharSequence text, BufferType type) {
        logText(text);
        //不管是不是空，都会先计算MaxWidth
        if (mMaxWidth <= 0) {
            updateMaxWidth();
        }
        removeCallbacks(mSetTextRunnable);
        if (!TextUtils.isEmpty(text)) {
            if (mMaxWidth > 0) {
                if (text instanceof String) {
                    fitTextSize((String) text, -1, true);
                    AppLog.info("xsw", "text is String");
                } else {
                    fitTextSize(text.toString(), -1, true);
                    AppLog.info("xsw", "text is NOT String");
                }
            } else {
                mPendingText = text;
                mPendingBufferType = type;
                removeCallbacks(mSetTextRunnable);
                postDelayed(mSetTextRunnable, 100);
                AppLog.info("xsw", "调用 mSetTextRunnable");
            }
        }
        super.setText(text, type);
    }

    private CharSequence mPendingText;
    private BufferType mPendingBufferType;
    private Runnable mSetTextRunnable = new Runnable() {
        @Override
        public void run() {
            AmountEditText.this.setText(mPendingText, mPendingBufferType);
        }
    };

    public float fitTextSize(String newText, float defTextSize, boolean resize) {
        if (mMaxWidth <= 0) {
            return -1;
        }
        if (mTextSize <= 0) {
            mTextSize = getTextSize();
        }
        Paint p = new Paint();
        float oldTextSize = (defTextSize > 0) ? defTextSize : mTextSize;
        p.setTextSize(oldTextSize);

        float contentWidth = p.measureText(newText);
        while (contentWidth > mMaxWidth) {
            AppLog.info("xsw", "loop ==> contentWidth：" + contentWidth + "  p.getTextSize()：" + p.getTextSize());
            p.setTextSize(p.getTextSize() * 0.9f);
            contentWidth = p.measureText(newText);
        }

        float newTextSize = p.getTextSize();
        if (resize && newTextSize != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            AppLog.info("xsw", "修改文字尺寸为：" + newTextSize);
        }
        return newTextSize;

    }

    private void logText(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            if (text == null) {
                AppLog.info("xsw", "text is null！");
            } else {
                AppLog.info("xsw", "text is empty！");
            }
        } else {
            AppLog.info("xsw", "text：" + text);
        }
    }

    private void updateMaxWidth() {
        if (mTextSize <= 0) {
            mTextSize = getTextSize();
        }

        if (mMaxWidth <= 0) {
            int width = getMeasuredWidth();
            mMaxWidth = getWidth() - getPaddingLeft() - getPaddingRight()
                    - mOverFlowingIconWidth - mDrawableWidth;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int view_width = getWidth();
        initDrawableWidth();
        if (view_width > 0) {
            updateMaxWidth();
        }
    }

    private void initDrawableWidth() {
        if (mDrawableWidth <= 0) {
            Drawable[] drawables = getCompoundDrawables();
            for (int i = 0; i < drawables.length; i++) {
                Drawable drawable = drawables[i];
                // 取到0,2位置的Drawable
                if (i % 2 == 0 && drawable != null) {
                    // 宽度取决于图标的宽度
                    int dw = drawable.getIntrinsicWidth();
                    //文字和图标之间距离
                    int drawablePadding = getCompoundDrawablePadding();
                    AppLog.info("xsw", "进入 initDrawableWidth ==> drawableWidth：" + mDrawableWidth + "  intrinsicWidth：" + dw + "  drawablePadding：" + drawablePadding);

                    mDrawableWidth += dw + drawablePadding;
                    AppLog.info("xsw", "进入 initDrawableWidth ==> drawableWidth：" + mDrawableWidth);

                }
            }
            updateMaxWidth();
        }

    }
}
