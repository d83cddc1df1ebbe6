/*
 * Shows a date and time that advances one second per timer tick, starting from a set base or from
 * the current time. start renders the starting instant and schedules a Timer. On its own thread
 * the Timer adds 1000 ms to a shared Date and posts the text update to a Handler, and stop cancels
 * it.
 */
package com.norlemex.android.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norlemex.android.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 按秒走动的数字时钟
 */
public class TextClockView extends TextView {
    private SimpleDateFormat format = DateUtils.DATE_TIME_FORMAT;
    private long base;
    private volatile Date date = new Date();
    private long currentTime;

    public TextClockView(Context context) {
        super(context);
    }

    public TextClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Handler handler;
    private Timer timer;
    private boolean running;

    public void start() {
        if (!running) {
            running = true;
            // The Handler binds to the calling thread's Looper, so start must run on a thread that
            // has one, such as the UI thread.
            handler = new Handler();
            currentTime = base != 0 ? base : System.currentTimeMillis();
            date.setTime(currentTime);
            setText(format.format(date));
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Time is counted from ticks, not reread from the clock, so any timer delay
                    // carries into the shown time.
                    currentTime += 1000;
                    date.setTime(currentTime);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setText(format.format(date));
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    /**
     * Updates already posted to the Handler can still run after cancel.
     */
    public void stop() {
        if (running) {
            timer.cancel();
            timer = null;
            running = false;
        }
    }

    public void setFormat(String format) {
        this.format = new SimpleDateFormat(format, Locale.US);
    }

    public long getBase() {
        return base;
    }

    /**
     * A base of 0 makes start use the current time; a new base is shown only on the next start.
     */
    public void setBase(long base) {
        this.base = base;
        date.setTime(base);
    }
}
