/*
 * Wraps a Dialog built with the CustomProgressDialog style and the progress_dialog layout, with a
 * message line that can be changed after creation. The message setters hand the text update to
 * AppUtils.runOnMainThread and return the builder for chaining. show skips a dialog that is
 * already visible, and dismiss logs a failure instead of throwing it.
 */
package com.norlemex.android.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.norlemex.android.swiper.R;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.AppUtils;

public class ProgressDialogBuilder {
    private static final String TAG = "ProgressDialogBuilder";
    private Context context;
    private Dialog dialog;

    private TextView tv_msg;

    public ProgressDialogBuilder(Context c) {
        this.context = c;
        dialog = new Dialog(context, R.style.CustomProgressDialog);
        // Cancelable by default; setCancelable can change this later.
        dialog.setCancelable(true);
        View view = View.inflate(c, R.layout.progress_dialog, null);
        tv_msg = (TextView) view.findViewById(R.id.tv_progress_msg);
        // Clickable views consume touches that land on the dialog content.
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

    public ProgressDialogBuilder setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public ProgressDialogBuilder setMessage(final String msg) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tv_msg.setText(msg);
            }
        });
        return this;
    }

    /**
     * resId must name a string resource, which TextView.setText(int) looks up.
     */
    public ProgressDialogBuilder setMessage(final int resId) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tv_msg.setText(resId);
            }
        });
        return this;
    }

    public ProgressDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void cancel() {
        NorlemexLog.debug(TAG, "cancel");
        // cancel also fires any listener set through setOnCancelListener, which dismiss does not.
        dialog.cancel();
    }

    public void dismiss() {
        NorlemexLog.debug(TAG, "dismiss");
        try {
            dialog.dismiss();
        } catch (Exception e) {
            // A failing dismiss is logged and swallowed, so callers need not guard the call.
            NorlemexLog.error(TAG, e.toString());
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener l) {
        dialog.setOnCancelListener(l);
    }

    public ProgressDialogBuilder show() {
        // Checking isShowing first makes repeated show calls harmless.
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }
}
