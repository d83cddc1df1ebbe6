/*
 * Bottom sheet fragment that offers the t1 and d0 type choices plus a cancel option and reports
 * the user's pick to a listener. onCreateDialog builds the dialog from a layout, hides two other
 * options in it and wires the remaining three. Each tap dismisses the fragment first and then
 * calls the listener. show is replaced so that DialogFragment's private shown flags are set by
 * reflection before the fragment is added with commitAllowingStateLoss.
 */
package com.norlemex.android.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.norlemex.android.swiper.R;

import java.lang.reflect.Field;

public class ReceiptTypeDialog extends DialogFragment implements View.OnClickListener {

    //view
    private TextView t1TypeTv;
    private TextView d0TypeTv;
    private TextView cancelTv;

    private ReceiptTypeListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_receipt_select_jiesuan_type, null);

        Dialog dialog = new Dialog(getActivity(), R.style.receiptDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Together with setCancelable(false), neither outside touches nor back presses close the
        // dialog, so only the three options end it.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.popupAnimation);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        TextView tvMsgTypeAll = (TextView) window.findViewById(R.id.tv_msg_type_all);
        TextView tvMsgTypeD0Second = (TextView) window.findViewById(R.id.tv_msg_type_d0_second);
        // These two options from the shared layout are not offered here.
        tvMsgTypeAll.setVisibility(View.GONE);
        tvMsgTypeD0Second.setVisibility(View.GONE);
        cancelTv = (TextView) window.findViewById(R.id.choose_trade_type_dialog_cancel_tv);
        t1TypeTv = (TextView) window.findViewById(R.id.tv_msg_type_t1);
        d0TypeTv = (TextView) window.findViewById(R.id.tv_msg_type_d0);
        t1TypeTv.setOnClickListener(this);
        d0TypeTv.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_trade_type_dialog_cancel_tv:
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.tv_msg_type_t1:
                dismiss();
                if (listener != null) {
                    // The listener gets the tapped view's id, so callers tell the choices apart by
                    // comparing it with R.id.tv_msg_type_t1 or R.id.tv_msg_type_d0.
                    listener.onTypeSelected(v.getId());
                }
                break;
            case R.id.tv_msg_type_d0:
                dismiss();
                if (listener != null) {
                    listener.onTypeSelected(v.getId());
                }
                break;
            default:
                break;
        }
    }

    public boolean isDialogShowing() {
        Dialog dialog = getDialog();
        // getDialog is null before onCreateDialog has run.
        return dialog != null && dialog.isShowing();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setListener(ReceiptTypeListener listener) {
        this.listener = listener;
    }

    //通过反射设置状态后以commitAllowingStateLoss显示
    @Override
    public void show(FragmentManager manager, String tag) {

        try {
            //设置mDismissed字段的值
            Field dismissed = this.getClass().getSuperclass().getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            // Sets the same two flags that DialogFragment.show sets before it adds the fragment.
            dismissed.set(this, false);

            //设置mShownByMe字段的值
            Field shown = this.getClass().getSuperclass().getDeclaredField("mShownByMe");
            shown.setAccessible(true);
            shown.set(this, true);

            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state, where commit would throw IllegalStateException.
            ft.commitAllowingStateLoss();

        } catch (Exception e) {
            // If either field is missing or cannot be set, the exception is printed and the
            // fragment is never added, so nothing appears.
            e.printStackTrace();
        }
    }

    public interface ReceiptTypeListener {
        void onTypeSelected(int viewId);

        void onCancel();
    }
}
