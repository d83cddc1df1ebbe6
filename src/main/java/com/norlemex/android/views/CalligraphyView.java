/*
 * A signature pad. Every touch stroke is added to one Path, drawn on screen, and can be exported
 * as a bitmap on white. The listener hears once when the first stroke begins and again each time a
 * stroke ends. clear resets the path and count and reports not ready. The stroke count is what
 * callers read to decide whether enough was signed.
 */
package com.norlemex.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名板：记录笔画，按笔画数报告签名是否可提交，可导出为位图
 */
public class CalligraphyView extends View {

    public interface OnSignatureReadyListener {
        void onSignatureReady(boolean ready);

        void onSignatureStarted(boolean start);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One path holds every stroke as a separate subpath; moveTo on each touch down starts a new
     * one.
     */
    private Path path = new Path();
    private int strokeNum;
    private OnSignatureReadyListener listener;

    public CalligraphyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A 6 dp line, converted to pixels with the screen density (for example 12 px at density
        // 2).
        paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnSignatureReadyListener(OnSignatureReadyListener listener) {
        this.listener = listener;
    }

    public int getStrokeNum() {
        return strokeNum;
    }

    public void clear() {
        path.reset();
        strokeNum = 0;
        invalidate();
        if (listener != null) {
            listener.onSignatureReady(false);
        }
    }

    /**
     * 白底签名图
     */
    public Bitmap getBitmap() {
        // createBitmap rejects a zero width or height, so a view not yet laid out still exports a
        // 1×1 image instead of throwing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    public void release() {
        // Replaces the path and drops the listener, so a released view no longer draws old strokes
        // or calls back to its screen.
        path = new Path();
        listener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                // Only the first stroke since construction or clear() reports a start, because
                // strokeNum is still 0 until that stroke is lifted.
                if (strokeNum == 0 && listener != null) {
                    listener.onSignatureStarted(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // A stroke is counted only when the finger lifts; ready is reported after each
                // such lift.
                strokeNum++;
                if (listener != null) {
                    listener.onSignatureReady(true);
                }
                break;
            default:
                // Cancel and other actions are not consumed and do not redraw.
                return false;
        }
        invalidate();
        // Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP events of
        // the same gesture.
        return true;
    }
}
