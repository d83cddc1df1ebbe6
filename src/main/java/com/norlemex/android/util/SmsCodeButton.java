/*
 * Drives a verification-code button through a 60 second countdown. Each timer tick rewrites the
 * button text with the seconds left, and the finish re-enables the button and restores the hint
 * text. CountDownTimer2 is a countdown built on a Handler that keeps ticks aligned to the interval
 * even when onTick runs long.
 */
package com.norlemex.android.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Button;

import com.norlemex.android.swiper.R;

public class SmsCodeButton {
    private CountDownTimer2 timer;
    private Button button;

    public SmsCodeButton(Button button) {
        this.button = button;
        // Sixty seconds in one-second steps. Integer division in onTick shows whole seconds, so
        // 59400 ms left reads as 59.
        this.timer = new CountDownTimer2(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (button == null) {
                    return;
                }
                button.setText(String.valueOf(millisUntilFinished / 1000 + "秒后重试"));
            }
            @Override
            public void onFinish() {
                if (button == null) {
                    return;
                }
                button.setEnabled(true);
                button.setText(R.string.register_btn_hint);
            }
        };
    }

    /**
     * Only sets the disabled state and the starting text; the countdown itself is started by
     * startTimer.
     */
    public void startCountdown() {
        if (button == null) {
            return;
        }
        button.setEnabled(false);
        button.setText("60秒后重试");
    }

    public void resetButton() {
        if (button == null) {
            return;
        }
        button.setText(R.string.register_btn_hint);
        button.setEnabled(true);
    }

    /**
     * Disables the button and starts counting. The first tick is sent at once, so the text soon
     * shows the remaining seconds.
     */
    public void startTimer() {
        if (timer != null) {
            button.setEnabled(false);
            timer.start();
        }
    }

    /**
     * Cancelling leaves the button text and state as they are; resetButton restores them.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * A countdown that posts message 1 to itself until finishTime passes. start, cancel and the
     * handler all synchronize on the timer, so cancelled and finishTime are read and written under
     * one lock.
     */
    static abstract class CountDownTimer2 {
        private final long millisInFuture;
        private final long countdownInterval;
        private boolean cancelled = false;
        private long finishTime;

        public CountDownTimer2(long millisInFuture, long countDownInterval) {
            this.millisInFuture = millisInFuture;
            this.countdownInterval = countDownInterval;
        }

        public final synchronized void cancel() {
            cancelled = true;
            // Removing queued message 1 stops further ticks, and the cancelled flag covers a
            // message already being handled.
            handler.removeMessages(1);
        }

        public final synchronized CountDownTimer2 start() {
            cancelled = false;
            if (millisInFuture <= 0) {
                // A zero or negative duration finishes at once with no tick.
                onFinish();
                return this;
            }
            // The end time is fixed against elapsedRealtime, which does not jump when the wall
            // clock is changed.
            finishTime = SystemClock.elapsedRealtime() + millisInFuture;
            handler.sendMessage(handler.obtainMessage(1));
            return this;
        }

        public abstract void onTick(long millisUntilFinished);

        public abstract void onFinish();

        /**
         * Built with the no-argument constructor, so it uses the looper of the thread that creates
         * the timer, and onTick and onFinish run on that thread.
         */
        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                synchronized (CountDownTimer2.this) {
                    if (cancelled) {
                        return;
                    }
                    final long millisLeft = finishTime - SystemClock.elapsedRealtime();
                    if (millisLeft <= 0) {
                        onFinish();
                    } else if (millisLeft < countdownInterval) {
                        // Less than one interval is left, so it waits out the remainder and then
                        // finishes without another tick.
                        sendMessageDelayed(obtainMessage(1), millisLeft);
                    } else {
                        long lastTickStart = SystemClock.elapsedRealtime();
                        onTick(millisLeft);
                        // skip ticks that were missed while onTick ran
                        long delay = lastTickStart + countdownInterval - SystemClock.elapsedRealtime();
                        while (delay < 0) delay += countdownInterval;
                        // With a 1000 ms interval and an onTick that took 2500 ms, delay starts at
                        // -1500, then becomes -500 and then 500, so the next tick lands on the
                        // following interval boundary.
                        sendMessageDelayed(obtainMessage(1), delay);
                    }
                }

            }
        };
    }
}
