/*
 * Shows a random verification code as an image. A code of digits, or digits and letters, is
 * painted into an offscreen bitmap with each character tilted and colored at random, then covered
 * with noise dots and lines. onDraw only copies that bitmap; refreshCode and setCode rebuild it,
 * and onDraw builds it when a code exists but no bitmap does. Building needs a nonzero view size,
 * so a code set before layout is rendered on the first draw. Appearance and code settings come
 * from XML attributes, and a touch can regenerate the code when enabled.
 */
package com.norlemex.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

/**
 * 验证码控件
 */
public class VerifyCode extends View {
    /**
     * Per instance and set in onDraw. The bitmap is sized from these, so a
     * code can only be rendered after a draw with nonzero size.
     */
    private int viewWidth, viewHeight;
    /**
     * Shared by all instances for angles, colors and noise positions.
     */
    private static Random random = new Random();
    private String code;
    private Bitmap bitmap;
    private int textSize;
    private int backgroundColor;
    private int codeLength;
    private boolean randomLetters;
    private int noiseLineCount;
    private int noiseDotCount;
    private boolean refreshOnTouch;
    private Paint paint;
    private Rect textBounds;

    /**
     * Only the XML constructor reads attributes; both constructors create the paint.
     */
    public VerifyCode(Context context) {
        super(context);
        initPaint();
    }

    public VerifyCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaint();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.norlemex.android.swiper.R.styleable.VerifyCode);
        int count = typedArray.getIndexCount();
        // Only attributes present in the XML are visited, so a missing one leaves its field at 0
        // or false rather than the default given to the getter.
        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0:
                    textSize = typedArray.getDimensionPixelSize(attr,
                            (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
                    break;
                case 1:
                    backgroundColor = typedArray.getColor(attr, Color.WHITE);
                    break;
                case 2:
                    codeLength = typedArray.getInteger(attr, 4);
                    break;
                case 3:
                    randomLetters = typedArray.getBoolean(attr, false);
                    break;
                case 4:
                    noiseDotCount = typedArray.getInteger(attr, 100);
                    break;
                case 5:
                    noiseLineCount = typedArray.getInteger(attr, 3);
                    break;
                case 6:
                    refreshOnTouch = typedArray.getBoolean(attr, false);
                    break;
            }
        }
        typedArray.recycle();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        textBounds = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // If the parent does not fix the width, it is the bounds of codeLength copies of "w", plus
        // 5 px per character (drawCaptcha shifts glyphs by the same amount), plus horizontal
        // padding. A codeLength of 0 leaves only the padding.
        if (modeWidth != MeasureSpec.EXACTLY) {
            paint.setTextSize(textSize);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < codeLength; i++) {
                builder.append("w");
            }
            String str = builder.toString();
            paint.getTextBounds(str, 0, str.length(), textBounds);
            width = textBounds.width() + getPaddingLeft() + str.length() * 5 + getPaddingRight();
        }
        // Height uses the same sample string's text height plus vertical padding.
        if (modeHeight != MeasureSpec.EXACTLY) {
            paint.setTextSize(textSize);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < codeLength; i++) {
                builder.append("w");
            }
            String str = builder.toString();
            paint.getTextBounds(str, 0, str.length(), textBounds);
            height = textBounds.height() + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Covers a code that was set while the size was still zero.
        if (bitmap == null && code != null)
            bitmap = drawCaptcha();
        if (bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN triggers a refresh, and the event still goes to View so clicks keep
        // working.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (refreshOnTouch)
                    refreshCode();
                break;
        }
        return super.onTouchEvent(event);
    }

    private Bitmap drawCaptcha() {
        // Frees the previous bitmap before allocating a new one at the current view size.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        // Returns null when unsized; any old bitmap has already been released and the field
        // cleared.
        if (viewWidth <= 0 || viewHeight <= 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(backgroundColor);
        paint.setStrokeWidth(6);
        paint.setTextSize(textSize);
        // Each character gets an equal cell of the padded width; width 200, no padding and 4
        // characters give cw 50.
        float cw = (float) (viewWidth - getPaddingLeft() - getPaddingRight()) / code.length();
        for (int i = 1; i <= code.length(); i++) {
            // The angle runs from -5 to 5 degrees and turns around the view center, not the
            // character, so outer characters also shift vertically.
            int angle = random.nextInt(6);
            if (random.nextInt(2) != 1) {
                angle = -angle;
            }
            canvas.save();
            canvas.rotate(angle, viewWidth / 2, viewHeight / 2);
            // Each channel falls in 20 to 219, keeping the text off pure white and pure black.
            paint.setARGB(255, random.nextInt(200) + 20, random.nextInt(200) + 20,
                    random.nextInt(200) + 20);
            String value = String.valueOf(code.charAt(i - 1));
            Rect rect = new Rect();
            paint.getTextBounds(value, 0, value.length(), rect);
            // x starts 5 px right of the cell center and then moves left by half the glyph
            // advance; with cw 50 the first glyph centers at 30 and the second at 80.
            float x = (i - 1) * cw + 5 + cw / 2;
            // The baseline sits half the glyph height below the middle, which centers the glyph
            // vertically.
            float y = viewHeight / 2 + rect.height() / 2;
            x -= paint.measureText(code, i - 1, i) / 2f;
            canvas.drawText(value, x, y, paint);
            canvas.restore();
        }

        // One color is picked for all noise dots and lines.
        paint.setARGB(255, random.nextInt(200) + 20, random.nextInt(200) + 20,
                random.nextInt(200) + 20);
        paint.setStrokeWidth(1);

        for (int i = 0; i < noiseDotCount; i++) {
            drawNoiseDot(canvas, paint);
        }

        for (int i = 0; i < noiseLineCount; i++) {
            drawNoiseLine(canvas, paint);
        }
        return bitmap;
    }

    private void drawNoiseDot(Canvas canvas, Paint paint) {
        PointF center = new PointF(random.nextInt(viewWidth) + 10, random.nextInt(viewHeight) + 10);
        canvas.drawPoint(center.x, center.y, paint);
    }

    private void drawNoiseLine(Canvas canvas, Paint paint) {
        PointF startPoint = new PointF(random.nextInt(viewWidth), random.nextInt(viewHeight));
        PointF endPoint = new PointF(random.nextInt(viewWidth), random.nextInt(viewHeight));
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
    }

    /**
     * Each position is a digit, or, when randomLetter is set, a digit or a letter with even odds.
     * A letter is uppercase A to Z (from 65) or lowercase a to z (from 97) with equal odds. A
     * length of 0 gives an empty string, and a fresh local Random is used instead of the shared
     * one.
     */
    public String generateCode(final int length, final boolean randomLetter) {
        String result = "";
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            if (randomLetter) {
                String charOrNum = (random.nextInt(2) % 2 == 0) ? "char" : "num";
                if ("char".equalsIgnoreCase(charOrNum)) {
                    int choice = (random.nextInt(2) % 2 == 0) ? 65 : 97;
                    result += (char) (choice + random.nextInt(26));
                } else if ("num".equalsIgnoreCase(charOrNum)) {
                    result += String.valueOf(random.nextInt(10));
                }
            } else {
                result += String.valueOf(random.nextInt(10));
            }
        }
        return result;
    }

    /**
     * Builds a new code from the configured length and letter setting, redraws the bitmap at once
     * and invalidates.
     */
    public void refreshCode() {
        code = generateCode(codeLength, randomLetters);
        bitmap = drawCaptcha();
        invalidate();
    }

    /**
     * Null or empty codes are ignored, so the current code and bitmap stay.
     */
    public void setCode(String code) {
        if (!TextUtils.isEmpty(code)) {
            this.code = code;
            bitmap = drawCaptcha();
            invalidate();
        }
    }
}
