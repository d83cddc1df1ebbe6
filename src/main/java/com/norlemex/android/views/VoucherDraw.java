/*
 * Lays out a receipt as a vertical list of text and image items and draws it. The same layout pass
 * runs with no canvas to measure the height, and with a canvas to draw. compress renders the
 * receipt into a white JPEG; release recycles the item bitmaps.
 */
package com.norlemex.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * 交易小票(签购单)：按条目自上而下画出文字、logo 和签名，可压缩成 JPEG 保存
 */
public class VoucherDraw extends View {

    /**
     * 小票的一个条目：文字或图片。尺寸单位 dp(文字为 sp)。
     */
    public static class DrawItem {
        /**
         * For text items size is a text size in sp; for image items it is a height in dp. top,
         * bottom and left are in dp.
         */
        public String text;
        Bitmap bitmap;
        int size;
        float spacing;
        boolean center;
        boolean bold;
        int left;
        int top;
        int bottom;

        /** 文字条目：字号、行距倍数、左边距、上边距、下边距、粗体 */
        public DrawItem(String text, int textSize, float spacing, int left, int top, int bottom, boolean bold) {
            this.text = text;
            this.size = textSize;
            this.spacing = spacing;
            this.left = left;
            this.top = top;
            this.bottom = bottom;
            this.bold = bold;
        }

        /** 居中文字条目 */
        public DrawItem(String text, int textSize, float spacing, boolean center, int top, int bottom, boolean bold) {
            this(text, textSize, spacing, 0, top, bottom, bold);
            this.center = center;
        }

        /** 图片条目：高度、左边距、上边距、下边距 */
        public DrawItem(Bitmap bitmap, int height, int left, int top, int bottom) {
            this.bitmap = bitmap;
            this.size = height;
            this.left = left;
            this.top = top;
            this.bottom = bottom;
        }

        /** 居中图片条目(签名)：高度、上边距(可为负，画回上一条目留出的空白)、下边距 */
        public DrawItem(Bitmap bitmap, int height, boolean center, int top, int bottom) {
            this(bitmap, height, 0, top, bottom);
            this.center = center;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final float scaledDensity;
    /**
     * Never null: setResource and release both replace a null or released array with an empty one.
     */
    private DrawItem[] items = new DrawItem[0];

    public VoucherDraw(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        setBackgroundColor(Color.WHITE);
    }

    public void setResource(DrawItem[] items) {
        this.items = items == null ? new DrawItem[0] : items;
        // The measured height depends on the items, so a layout pass is requested as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Walks the items top to bottom, accumulating y in pixels, and returns the total height.
     * Measuring, drawing and compress all use it, so the drawn height always matches the measured
     * one. A negative top moves the item back up into the space above.
     */
    private float layoutItems(Canvas canvas, int width) {
        float y = 0;
        for (DrawItem item : items) {
            y += item.top * density;
            if (item.text != null) {
                paint.setTextSize(item.size * scaledDensity);
                paint.setFakeBoldText(item.bold);
                paint.setColor(Color.BLACK);
                float lineHeight = paint.getFontSpacing() * (1 + item.spacing / 2);
                float x = item.left * density;
                // Text is wrapped to the width minus the left margin on both sides.
                float avail = width - 2 * x;
                String rest = item.text;
                while (rest.length() > 0) {
                    // At least one character is taken per line, so the loop still ends when not
                    // even one character fits the width.
                    int n = Math.max(1, paint.breakText(rest, true, avail, null));
                    String line = rest.substring(0, n);
                    rest = rest.substring(n);
                    y += lineHeight;
                    if (canvas != null) {
                        // Each wrapped line is centered on its own measured width.
                        float lx = item.center ? (width - paint.measureText(line)) / 2 : x;
                        // y has already moved to the bottom of this line, and the baseline is
                        // placed one descent above it, so descenders end at the line's bottom
                        // edge.
                        canvas.drawText(line, lx, y - paint.descent(), paint);
                    }
                }
            } else {
                float h = item.size * density;
                if (item.bitmap != null && canvas != null) {
                    // Width keeps the bitmap's aspect ratio. Example: a 200×100 bitmap drawn 40 dp
                    // high at density 2 is 80 px high and 160 px wide. The max guards against a
                    // zero height.
                    float w = h * item.bitmap.getWidth() / Math.max(1, item.bitmap.getHeight());
                    float x = item.center ? (width - w) / 2 : item.left * density;
                    canvas.drawBitmap(item.bitmap, null, new Rect((int) x, (int) y, (int) (x + w), (int) (y + h)), paint);
                }
                // The image's height is reserved even when it has no bitmap or nothing is being
                // drawn.
                y += h;
            }
            y += item.bottom * density;
        }
        return y;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Takes the width offered by the parent and makes the height exactly what the items need.
        setMeasuredDimension(width, (int) Math.ceil(layoutItems(null, width)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutItems(canvas, getWidth());
    }

    /**
     * 把小票画成白底位图并压成 JPEG
     */
    public ByteArrayOutputStream compress(int quality) {
        // A view not yet laid out has width 0, which createBitmap rejects; at least 1 px is used.
        int width = Math.max(getWidth(), 1);
        int height = Math.max((int) Math.ceil(layoutItems(null, width)), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // JPEG has no transparency, so the image is filled with white before the items are drawn.
        canvas.drawColor(Color.WHITE);
        layoutItems(canvas, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // The temporary bitmap is freed once compressed; the returned stream holds the JPEG bytes.
        bitmap.recycle();
        return out;
    }

    public void release() {
        // Recycles the bitmaps that callers passed in, so the caller must not use them after
        // release.
        for (DrawItem item : items) {
            if (item.bitmap != null && !item.bitmap.isRecycled()) {
                item.bitmap.recycle();
            }
        }
        items = new DrawItem[0];
    }
}
