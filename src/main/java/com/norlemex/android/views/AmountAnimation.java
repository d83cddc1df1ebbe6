/*
 * Animates a TextView's number from one long value to another and writes formatted text on each
 * frame. The view's tag holds the value last shown, so a new animation on the same view starts
 * where the previous one left off.
 */
package com.norlemex.android.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.norlemex.android.util.AppUtils;

public class AmountAnimation extends Animation {
    public static final String TAG = "AmountAnimation";
    private TextView textview;
    private long from;
    private long to;
    private long current;
    private long last;
    private boolean comma;

    public AmountAnimation(TextView textivew, long from, long to, boolean comma) {
        this.textview = textivew;
        Long _current = (Long) textivew.getTag();
        // A missing or negative tag falls back to the from argument.
        if (_current != null && _current >= 0) {
            this.from = _current;
        } else {
            this.from = from;
        }
        this.to = to;
        // The target is stored at once, so an animation created before this one runs starts from
        // this target.
        textivew.setTag(to);
        this.comma = comma;
        this.last = this.from;
        if (comma) {
            textview.setText(AppUtils.formatCentsWithCommas(last));
        } else {
            textview.setText(AppUtils.formatCentsPlain(last));
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // The value moves linearly with interpolatedTime: from 100 to 500 at 0.25 gives 100 + 400
        // × 0.25 = 200. The text is rewritten only when this value changes.
        current = (long) (from + (double) (to - from) * interpolatedTime);
        if (current != last) {
            last = current;
            if (comma) {
                textview.setText(AppUtils.formatCentsWithCommas(current));
            } else {
                textview.setText(AppUtils.formatCentsPlain(current));
            }
            textview.setTag(current);
        }
    }

    public void startAnimation(long duration) {
        setDuration(duration);
        // Clearing first stops any animation already running on the view.
        textview.clearAnimation();
        textview.startAnimation(this);
    }
}
