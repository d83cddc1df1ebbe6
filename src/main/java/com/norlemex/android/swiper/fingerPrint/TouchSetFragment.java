/*
 * Dialog fragment that asks for a fingerprint and, on a match, writes touchId 1 into the user's
 * local record. onCreateDialog builds the dialog, and onCreateView reads the "username" argument.
 * onResume creates a FingerprintChecker, starts it and attaches the callback. onPause stops it and
 * dismisses the dialog, so leaving the screen ends the prompt, and onDestroy releases the checker.
 * Results reach the host through SetResultListener: success after saving, or a remaining-attempts
 * count that starts from five.
 */
package com.norlemex.android.swiper.fingerPrint;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.swiper.R;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.ShakeAnimator;
import com.norlemex.android.util.UserDbHelper;
import com.norlemex.android.fingerprint.FingerprintChecker;

/**
 * 指纹密码
 */

public class TouchSetFragment extends DialogFragment {

    /**
     * Counts errors and failures together over the fragment's life; nothing in this class resets
     * it.
     */
    private int failCount;
    private FingerprintChecker authenticator;
    private TextView tipView;
    private TextView cancelView;
    private String username;
    private ImageView iconView;
    private SetResultListener resultListener;
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the view becomes the dialog's whole content.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_touch_set, null);
        Dialog dialog = new Dialog(getActivity(), R.style.ios_dialog_Transparent_Theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Touching outside cannot close the prompt; only the cancel text or onPause dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The dialog is 80% of the screen width, e.g. 1080 px wide gives (int)(864.0) = 864 px,
        // with height wrapping the content.
        int d = (int) (dm.widthPixels * 0.8F);
        dialog.getWindow().setLayout(d, ViewGroup.LayoutParams.WRAP_CONTENT);

        tipView = (TextView) view.findViewById(R.id.touch_result_tip);
        tipView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        cancelView = (TextView) view.findViewById(R.id.touch_result_cancel);
        iconView = (ImageView) view.findViewById(R.id.touch_icon);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle holding "username"; without one,
        // getArguments() returns null and this line throws.
        username = (String) getArguments().get("username");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops before dismissing, so a backgrounded prompt neither keeps the sensor nor
        // stays on screen.
        authenticator.stopListening();
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh checker is made on every resume because onPause has already stopped the previous
        // one.
        authenticator = new FingerprintChecker(getActivity());
        authenticator.startListening();
        authenticator.setAuthCallback(authCallback);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    private FingerprintChecker.AuthCallback authCallback = new FingerprintChecker.AuthCallback() {
        @Override
        public void onSuccess() {
            // The record is saved before the listener is told, so the host sees touchId 1 already
            // stored.
            saveTouchId();
            if (resultListener != null) {
                resultListener.onSuccess();
            }
        }

        @Override
        public void onError(int code, String message) {
            failCount++;
            // Remaining = 5 - failCount, e.g. 3 after two misses; it is 0 after the fifth and goes
            // negative after that, since this class sets no limit.
            int r = 5 - failCount;
            if (resultListener != null) {
                resultListener.onRemainingChanged(r);
            }
        }

        @Override
        public void onFailed(int code, String message) {
            // Failures feed the same counter as errors, so both kinds use up the five attempts.
            failCount++;
            int r = 5 - failCount;
            if (resultListener != null) {
                resultListener.onRemainingChanged(r);
            }
        }

        @Override
        public void onAvailable(boolean isAvailable) {

        }
    };

    private void saveTouchId() {
        ContentValues values = new ContentValues();
        values.put("username",username);
        // 1 is the value TouchManagerActivity reads as switched on.
        values.put("touchId",1);
        NorlemexLog.error("user_info", "指纹密码设置成功存一条数据到数据库：");
        // Written by username, so an existing row for that user is updated and a new one is added
        // otherwise.
        UserDbHelper.saveOrUpdateUser(username, values);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (authenticator != null) {
            authenticator.release();
        }
    }

    /**
     * tipView exists only after onCreateDialog; before that the call does nothing.
     */
    public void showTip(int resId) {
        if (tipView != null) {
            tipView.setText(resId);
            tipView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            ShakeAnimator.shake(tipView);
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The host's listener runs after the base class has handled the dismissal.
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    public interface SetResultListener {
        void onSuccess();

        void onRemainingChanged(int remaining);
    }

    public void setResultListener(SetResultListener resultListener) {
        this.resultListener = resultListener;
    }

}
