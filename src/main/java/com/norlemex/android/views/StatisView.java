/*
 * Draws a line chart of labelled values. On each draw the list given to setData is scanned for its
 * range and mapped to pixel coordinates inside a padded plot area. It is drawn as a filled area
 * under a stroked line, a grid with axis values, per-point labels along the bottom, and a ringed
 * last point with a rounded value bubble above it. onMeasure caches the size that onDraw reads,
 * and one Paint and one Path are reused across all steps, so each step sets the style, color and
 * width it needs first. Padding, gap, text size and bubble offset are kept in dp or sp and
 * converted to pixels at the start of every draw.
 */
package com.norlemex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class StatisView extends View {
    /**
     * Written by setData, possibly from another thread, and read once per draw; volatile so the
     * drawing thread sees the latest reference.
     */
    private volatile List<DataPoint> data;
    private Path path;
    private Paint paint;
    private float padding = 15;
    private float gap = 2;
    private float textSizeSp = 9;
    /**
     * Recomputed from the data on every draw and only used inside onDraw.
     */
    private float maxValue, minValue;
    /**
     * Cached in onMeasure; onDraw derives the plot bounds from these.
     */
    private float viewWidth, viewHeight;
    private Rect textBounds;
    //当前值标签相对最后一个点的偏移，单位 dp
    private float tipOffset = 26.5f;
    private RectF labelRect;

    public StatisView(Context context) {
        super(context);
        init();
    }

    public StatisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StatisView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        textBounds = new Rect();
        labelRect = new RectF();
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reading the field once keeps one list for the whole draw even if setData replaces it
        // meanwhile; the list itself is not copied.
        List<DataPoint> data = this.data;
        if (data == null || data.size() == 0) {
            return;
        }
        //间隔，单位像素
        int paddingPx = dpToPx(padding);
        int textSizePx = spToPx(textSizeSp);
        int gapPx = dpToPx(gap);
        int tipOffsetPx = dpToPx(tipOffset);
        paint.setTextSize(textSizePx);
        paint.setStrokeWidth(2);
        float hPadding = viewWidth - paddingPx * 2;
        float vPadding = viewHeight - paddingPx * 2;

        // Width and height are each split into six steps, so points at indices 0 to 6 span the
        // plot width and the grid has six rows.
        float stepWidth = hPadding / 6;
        float stepHeight = vPadding / 6;

        for (int i = 0; i < data.size(); i++) {
            if (i == 0) {
                maxValue = data.get(0).value;
                minValue = data.get(0).value;
            } else {
                DataPoint point = data.get(i);
                maxValue = Math.max(maxValue, point.value);
                minValue = Math.min(minValue, point.value);
            }
        }
        // Equal values give a zero range, so the minimum drops to 0 and the range becomes the
        // value itself: all 5 gives 0..5. If every value is 0, maxValue is set to 1 while space
        // stays 0.
        float space = maxValue - minValue;
        if (space == 0) {
            minValue = 0;
            space = maxValue - minValue;
        }
        if (space == 0) {
            maxValue = 1;
        }
        float lastValue = data.get(data.size() - 1).value;

        // The top gets a sixth of the range as headroom and the bottom half the range, clamped at
        // 0; values 10, 20, 30 give max 33.3 and min 0.
        float max = maxValue + space / 6;
        float min = minValue - space / 2;
        if (min < 0) {
            min = 0;
        }
        // When this bound sets max, max - min equals (lastValue - min) * vPadding / (vPadding -
        // tipOffsetPx), which puts the last point exactly tipOffsetPx below the plot top, so the
        // bubble never rises above the padding. Example: vPadding 300, offset 80, last 30, min 0
        // gives tip 10.9 and max 40.9.
        float tip = (lastValue - min) / (vPadding - tipOffsetPx) * tipOffsetPx;
        //调整最大值，避免最后一个值的标签显示得太高
        max = Math.max(max, lastValue + tip);
        // Pixels per value unit; y grows downward, so a value maps to paddingPx + (max - value) *
        // px.
        float px = vPadding / (max - min);

        path.reset();
        float last_y = 0f;
        float last_x = 0f;
        for (int i = 0; i < data.size(); i++) {
            DataPoint point = data.get(i);
            last_y = paddingPx + (max - point.value) * px;
            last_x = i * stepWidth + paddingPx;
            if (i == 0) {
                path.moveTo(last_x, last_y);
            } else {
                path.lineTo(last_x, last_y);
            }

            paint.setColor(0xAA000000);
            paint.getTextBounds(point.label, 0, point.label.length(), textBounds);
            // Each label is centered horizontally under its point and drawn inside the bottom
            // padding band.
            canvas.drawText(point.label, paddingPx + i * stepWidth - (textBounds.right - textBounds.left) / 2, viewHeight - paddingPx / 2f + gapPx, paint);
        }

        //绘制曲线
        paint.setColor(0xFF2EA0F6);
        paint.setStrokeWidth(dpToPx(2));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        Path curve = new Path(path);

        paint.setColor(0xFFD9F6FE);
        // The curve is copied before these segments are added, so only the curve gets a line and
        // the closed shape fills down to the x axis. This relies on the first point being at x =
        // paddingPx.
        path.lineTo(last_x, viewHeight - paddingPx);
        path.lineTo(paddingPx, viewHeight - paddingPx);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF2EA0F6);
        canvas.drawPath(curve, paint);
        paint.setStyle(Paint.Style.FILL);

        //绘制背景
        paint.setStrokeWidth(1);

        paint.setColor(0x54000000);
        canvas.drawLine(paddingPx, paddingPx - dpToPx(10), paddingPx, viewHeight - paddingPx, paint);
        canvas.drawLine(paddingPx, viewHeight - paddingPx, viewWidth - paddingPx + dpToPx(10), viewHeight - paddingPx, paint);

        paint.setColor(0x2B000000);
        // Vertical lines at steps 1 to 6 and horizontal lines at steps 0 to 5; the left and bottom
        // edges come from the axis lines above.
        for (int i = 1; i < 7; i++) {
            canvas.drawLine(paddingPx + i * stepWidth, paddingPx, paddingPx + i * stepWidth, viewHeight - paddingPx, paint);
            canvas.drawLine(paddingPx, paddingPx + (i - 1) * stepHeight, viewWidth - paddingPx, paddingPx + (i - 1) * stepHeight, paint);
        }

        paint.setColor(0xAA000000);
        for (int i = 0; i < 7; i++) {
            if (i % 2 == 1) {
                continue;
            }
            // Only steps 0, 2, 4 and 6 get a value, found by inverting the mapping: each step is
            // vPadding / 6 / px value units below max, with the text set just above its line.
            canvas.drawText(
                    formatValue(max - i * vPadding / 6f / px, 4),
                    paddingPx + gapPx,
                    paddingPx + i * stepHeight - gapPx,
                    paint);
        }

        //标记最后一个数据的值
        paint.setColor(0xFF70B9F6);
        // Paint style was left as FILL after the curve, so the two circles form a ring.
        canvas.drawCircle(last_x, last_y, dpToPx(7), paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(last_x, last_y, dpToPx(5), paint);

        //绘制出当前的值
        String value = formatValue(lastValue, 4);
        paint.getTextBounds(value, 0, value.length(), textBounds);
        int valueWidth = textBounds.width() + gapPx * 8;
        int valueHeight = textBounds.height() + gapPx * 4;
        // The bubble is centered on the last point, then moved left if its right edge passes
        // viewWidth - 2 * gapPx; recomputing left from right keeps its width.
        labelRect.left = last_x - valueWidth / 2;
        labelRect.right = last_x + valueWidth / 2;
        if (labelRect.right > viewWidth - gapPx * 2) {
            labelRect.right = viewWidth - gapPx * 2;
        }
        labelRect.left = labelRect.right - valueWidth;
        labelRect.top = last_y - tipOffsetPx;
        labelRect.bottom = labelRect.top + valueHeight;

        paint.setColor(0xFF30A1F6);
        canvas.drawRoundRect(labelRect, gapPx, gapPx, paint);

        // The shared path is reused for a small triangle under the bubble whose tip points down at
        // the last point.
        path.reset();
        path.moveTo(last_x - gapPx, labelRect.bottom);
        path.lineTo(last_x + gapPx, labelRect.bottom);
        path.lineTo(last_x, labelRect.bottom + gapPx * 2);
        path.close();

        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(0xFFFFFFFF);
        // The text is inset 4 gaps from the left and 2 gaps above the bottom, half of the 8 and 4
        // gaps added to the bubble size.
        canvas.drawText(value, labelRect.left + gapPx * 4, labelRect.bottom - gapPx * 2, paint);
    }

    /**
     * The list is kept by reference, and postInvalidate lets this be called from a non-UI thread.
     */
    public void setData(List<DataPoint> data) {
        this.data = data;
        postInvalidate();
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel, so 2.6 becomes
     * 3; spToPx rounds the same way.
     */
    public int dpToPx(float px) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getContext()
                .getResources().getDisplayMetrics()) + 0.5f);
    }

    public int spToPx(float sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext()
                .getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * new BigDecimal(float) takes the float's exact binary value, rounds it half-up to scale
     * places and converts back to double, so trailing zeros vanish: 2.5f gives "2.5".
     * Double.toString uses exponent form below 0.001 or from 10^7 up.
     */
    public String formatValue(float value, int scale) {
        BigDecimal bigDecimal = new BigDecimal(value);
        return String.valueOf(bigDecimal.setScale(scale, RoundingMode.HALF_UP).doubleValue());
    }

    /**
     * Its private fields are read directly by the enclosing view, and label must be non-null
     * because its length is measured.
     */
    public static class DataPoint {
        private String label;
        private float value;

        public DataPoint(String label, float value) {
            this.label = label;
            this.value = value;
        }
    }

}
