/*
 * Progress dialog like ProgressDialogBuilder, plus a looping animation over the children of
 * progress_loading_linearlayout. While the dialog is shown, a Runnable on a Handler disables one
 * child every 400 ms. Once all children are disabled, it re-enables them all and starts over. show
 * posts the loop, and cancel, dismiss and the dialog's own cancel path remove it through
 * removeCallbacks, which also resets the index. The caller's cancel listener is kept apart and
 * invoked from an internal listener, so a cancel both notifies the caller and stops the loop.
 */
package com.norlemex.android.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlemex.android.swiper.R;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.AppUtils;

public class ProgressDialogBuilderBindCard {
    private static final String TAG = "ProgressDialogBuilder";
    private Context context;
    private Dialog dialog;
    private LinearLayout linearlayout;
    /**
     * Number of children, read once in the constructor; later layout changes are not picked up.
     */
    private int count;
    private TextView tv_msg;
    /**
     * Index of the next child to disable, ranging from 0 to count.
     */
    private int current;
    private Handler handler;
    private Runnable run = new Runnable() {

        @Override
        public void run() {
            // With 3 children, ticks disable children 0, 1 and 2, and the fourth tick re-enables
            // them all and resets current, so one cycle takes 4 × 400 = 1600 ms. With no children,
            // every tick takes the reset branch.
            if (current < count) {
                View view = linearlayout.getChildAt(current);
                view.setEnabled(false);
                current++;
            } else {
                current = 0;
                for (int i = 0; i < count; i++) {
                    linearlayout.getChildAt(i).setEnabled(true);
                }
            }
            // Reposting itself keeps the loop alive until removeCallbacks runs.
            handler.postDelayed(run, 400);
        }
    };
    private DialogInterface.OnCancelListener listener;
    private DialogInterface.OnCancelListener mListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            if (listener != null) {
                listener.onCancel(dialog);
            }
            // Removing the loop here stops it when the dialog is cancelled by back press or an
            // outside touch, not only through cancel().
            removeCallbacks();
        }
    };

    public ProgressDialogBuilderBindCard(Context c) {
        this.context = c;
        dialog = new Dialog(context, R.style.CustomProgressDialog);
        dialog.setCancelable(true);
        // This wrapper stays installed as the dialog's cancel listener; setOnCancelListener below
        // only stores the caller's listener.
        dialog.setOnCancelListener(mListener);
        View view = View
                .inflate(c, R.layout.progress_dialog_bind_card, null);
        tv_msg = (TextView) view.findViewById(R.id.tv_progress_msg);
        linearlayout = (LinearLayout) view.findViewById(R.id.progress_loading_linearlayout);
        count = linearlayout.getChildCount();
        // A no-argument Handler binds to the looper of the constructing thread, so the builder
        // must be created on a looper thread, and the loop runs there.
        handler = new Handler();
        view.setClickable(true);
        tv_msg.setClickable(true);
        dialog.setContentView(view);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }

    public ProgressDialogBuilderBindCard setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public ProgressDialogBuilderBindCard setMessage(final String msg) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tv_msg.setText(msg);
            }
        });
        return this;
    }

    public ProgressDialogBuilderBindCard setMessage(final int resid) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tv_msg.setText(resid);
            }
        });
        return this;
    }

    public ProgressDialogBuilderBindCard setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void cancel() {
        NorlemexLog.debug(TAG, "cancel");
        try {
            dialog.cancel();
            // dialog.cancel already reaches mListener, which removes the callbacks; this call
            // repeats that step.
            removeCallbacks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        NorlemexLog.debug(TAG, "dismiss");
        try {
            dialog.dismiss();
            // dismiss does not trigger the cancel listener, so the loop is stopped here
            // explicitly.
            removeCallbacks();
        } catch (Exception e) {
            NorlemexLog.error(TAG, e.toString());
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener l) {
        listener = l;
    }

    public ProgressDialogBuilderBindCard show() {
        if (!dialog.isShowing()) {
            dialog.show();
            // The loop is posted only when the dialog was not showing, so repeated show calls do
            // not start a second loop.
            handler.post(run);
        }
        return this;
    }

    private void removeCallbacks() {
        handler.removeCallbacks(run);
        current = 0;
    }
}
