/*
 * Shows a modal prompt for a 16-character activation code and reports the outcome through
 * ActivateCallback. onCreate wires up the buttons, an InputFilter and a TextWatcher. The filter
 * uppercases each edit and drops it when AppUtils.isHexIdOfLength rejects it. The watcher cuts
 * anything past 16 characters and checks the whole code at exactly 16. Confirm passes a
 * 16-character code to onConfirm but leaves the dialog open, while cancel and back call onCancel
 * and dismiss.
 */
package com.norlemex.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norlemex.android.swiper.R;
import com.norlemex.android.util.AppUtils;

import java.util.Locale;

/**
 * 激活码输入弹出框
 */
public class ActivateDialog extends Dialog implements View.OnClickListener {
    /**
     * Shared by the watcher and the confirm check; setFilters in onCreate replaces any filters
     * from the layout, so the truncation in LengthWatcher is what holds the text to this length.
     */
    private final int maxLength = 16;

    private Context context;
    private EditText codeInput;
    private TextView cancelButton;
    private TextView confirmButton;
    /**
     * Must be set through setCallback before the user can press cancel, confirm or back, since
     * those paths call it without a null check.
     */
    private ActivateCallback listener;

    public ActivateDialog(Context context) {
        super(context, R.style.promptDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_prompt);
        setCanceledOnTouchOutside(false);
        codeInput = (EditText) findViewById(R.id.et_activate);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        codeInput.addTextChangedListener(new LengthWatcher());
        codeInput.setFilters(new InputFilter[] { new UpperCaseFilter()});
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.gravity = Gravity.TOP;
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The cast requires the constructing context to be an Activity. The padding insets the
        // content by 13% of the display width on each side and 20% of its height from the top; on
        // a 1080x1920 display that is 140 px at the sides and 384 px at the top.
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        getWindow().getDecorView().setPadding((int) (width * 0.13), (int) (height * 0.2), (int) (width * 0.13), 0);
        getWindow().setAttributes(attrs);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                listener.onCancel();
                dismiss();
                break;
            case R.id.tv_confirm:
                String activator = codeInput.getText().toString();
                if(activator.length() != maxLength) {
                    Toast.makeText(context, "输入内容有误", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog stays open here, so the caller decides when to dismiss and can
                    // lock both buttons with setButtonsClickable while it works.
                    listener.onConfirm(activator);
                }
                break;
        }
    }

    /**
     * The button fields stay null until onCreate has run, hence the checks.
     */
    public void setButtonsClickable(boolean b) {
        if(cancelButton != null) {
            cancelButton.setClickable(b);
        }

        if(confirmButton != null) {
            confirmButton.setClickable(b);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        listener.onCancel();
        dismiss();
    }

    public void setCallback(ActivateCallback callback) {
        listener = callback;
    }

    public interface ActivateCallback {
        void onConfirm(String code);
        void onCancel();
    }

    class UpperCaseFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Only the inserted range source[start, end) is copied, and it is uppercased with
            // Locale.US so the result does not depend on the device locale.
            char[] chars = new char[end - start];
            TextUtils.getChars(source, start, end, chars, 0);
            String upper = new String(chars).toUpperCase(Locale.US);
            CharSequence out;
            // Returning the replaced part of dest puts the old text back, so a rejected edit is
            // dropped: a typed 'g' becomes 'G', and if the helper rejects it the field is left
            // unchanged.
            if(!AppUtils.isHexIdOfLength(upper.toString(), upper.length()))
                out = dest.subSequence(dstart, dend);
            else if (source instanceof Spanned) {
                SpannableString sp = new SpannableString(upper);
                // Spans on the source are carried over to the uppercased copy at the same offsets.
                TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                out = sp;
            } else {
                out = upper;
            }
            return out;
        }
    }

    private class LengthWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable editable) {
            // Reaching exactly 16 characters triggers a whole-code check; on failure everything is
            // selected so the next keystroke replaces it.
            if(editable.length() == maxLength) {
                if(!AppUtils.isHexIdOfLength(editable.toString(), editable.length())) {
                    codeInput.selectAll();
                    Toast.makeText(context, "输入内容有误", Toast.LENGTH_SHORT).show();
                }
            } else if(editable.length() > maxLength) {
                // Pasting 20 characters keeps the first 16 and moves the cursor to the end;
                // setText fires this watcher again with length 16, which then runs the check
                // above.
                codeInput.setText(editable.subSequence(0, maxLength));
                codeInput.setSelection(maxLength);
            }
        }
    }
}
