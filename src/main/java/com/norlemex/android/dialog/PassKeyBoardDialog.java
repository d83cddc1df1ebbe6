/*
 * Full-screen, non-cancelable PIN pad that collects up to six digits from a keypad whose digit
 * positions are shuffled each time the dialog is created. Key taps add digits to or remove them
 * from an in-memory buffer and show or clear one dot per digit in the password row; the confirm
 * button is enabled when the sixth digit is entered. Cancel and confirm only notify the listener,
 * passing the typed digits on confirm, and this class never dismisses itself. setCardNo, setAmount
 * and showConfirmButton use views found in onCreate, so they need the dialog to have been created
 * first.
 */
package com.norlemex.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlemex.android.swiper.R;
import com.norlemex.android.util.NorlemexLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 输入密码弹框
 *
 */

public class PassKeyBoardDialog extends Dialog implements View.OnClickListener {

    /**
     * Holds the typed digits; its length is also the index of the next empty dot in
     * passwordLayout.
     */
    private StringBuilder password = new StringBuilder();

    private PassKeyListener listener;

    //views
    private TextView amountTitleTv;
    private TextView amountTv;
    private TextView cardNoTv;
    private LinearLayout passwordLayout;
    private Button cancelBtn;
    private Button confirmBtn;

    public PassKeyBoardDialog(@NonNull Context context) {
        this(context, R.style.receiptDialog);
    }

    public PassKeyBoardDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_password, null);
        setContentView(view);

        amountTitleTv = (TextView) view.findViewById(R.id.input_pass_tv_amount_title);
        amountTv = (TextView) view.findViewById(R.id.input_pass_tv_amount);
        cardNoTv = (TextView) view.findViewById(R.id.input_pass_tv_card_no);
        passwordLayout = (LinearLayout) view.findViewById(R.id.input_pass_password_layout);
        cancelBtn = (Button) view.findViewById(R.id.input_pass_btn_cancel);
        confirmBtn = (Button) view.findViewById(R.id.input_pass_btn_confirm);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);

        //dialog attribute
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.windowAnimations = R.style.receiptDialog;
        window.setAttributes(params);
        // Back presses do not close the dialog.
        setCancelable(false);
        // The keys are filled on each creation, so every new dialog gets a fresh digit order.
        fillKeys((LinearLayout) view.findViewById(R.id.input_pass_input_keys_layout));
    }

    public void setCardNo(String cardNo) {
        cardNoTv.setText(cardNo);
    }

    public void setAmount(String amount) {
        amountTv.setText(amount);
    }

    /**
     * Turns the dialog into a single-button prompt: cancel and both amount lines are hidden, and
     * confirm shows the given text.
     */
    public void showConfirmButton(String message) {
        confirmBtn.setText(message);
        cancelBtn.setVisibility(View.GONE);
        amountTitleTv.setVisibility(View.GONE);
        amountTv.setVisibility(View.GONE);
    }

    private void fillKeys(LinearLayout keyLayout) {
        List<Integer> randomNumberList = generateKeyOrder();
        int index = 0;
        for (int i = 0; i < keyLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) keyLayout.getChildAt(i);
            // Rows 0 to 2 take one digit per child in order; with three keys per row they use the
            // first nine digits of the shuffled list, which leaves index 9 for the last row.
            if (i < 3) {
                for (int j = 0; j < row.getChildCount(); j++, index++) {
                    TextView keyView = ((TextView) row.getChildAt(j));
                    keyView.setText(randomNumberList.get(index).toString());
                    keyView.setOnClickListener(keyClickListener);
                }
            } else {
                // The last row's child 1 holds the tenth digit and child 2 is the delete key;
                // child 0 is left untouched.
                TextView lastDigitKey = ((TextView) row.getChildAt(1));
                TextView deleteKey = ((TextView) row.getChildAt(2));
                lastDigitKey.setText(randomNumberList.get(index).toString());
                lastDigitKey.setOnClickListener(keyClickListener);
                deleteKey.setOnClickListener(keyClickListener);
            }
        }
    }

    private View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView t = (TextView) v;
            NorlemexLog.info("PassKeyBoardDialog", "key number click");
            // The delete key is recognized by its tag "delete", and every other key is treated as
            // a digit.
            if ("delete".equals(String.valueOf(t.getTag()))) {
                if (password.length() <= 0) {
                    Toast.makeText(getContext(), "请输入密码...", Toast.LENGTH_SHORT).show();
                } else {
                    // After the last digit is removed, the new length is the index of the dot to
                    // clear: deleting from "123" leaves length 2 and blanks dot 2.
                    password.deleteCharAt(password.length() - 1);
                    ((TextView) passwordLayout.getChildAt(password.length())).setText("");
                    if (password.length() == 0) {
                        confirmBtn.setEnabled(true);
                    } else {
                        confirmBtn.setEnabled(false);
                    }
                }
            } else {
                // Taps beyond six digits are ignored. The new digit's dot sits at length - 1, so
                // the first digit fills dot 0.
                if (password.length() < 6) {
                    TextView keyTv = (TextView) v;
                    password.append(keyTv.getText());
                    ((TextView) passwordLayout.getChildAt(password.length() - 1)).setText("●");
                    if (password.length() == 6) {
                        confirmBtn.setEnabled(true);
                    } else {
                        confirmBtn.setEnabled(false);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.input_pass_btn_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.input_pass_btn_confirm:
                if (listener != null) {
                    // Passes the buffer as typed, without clearing it.
                    listener.onConfirm(password.toString());
                }
                break;
            default:
        }
    }

    private List<Integer> generateKeyOrder() {
        List<Integer> randomNumberList = new ArrayList<>();
        // Draws values from 0 to 9 and keeps only unseen ones until all ten are present, which
        // gives a random permutation of the digits for the keypad.
        Random random = new SecureRandom();
        while (randomNumberList.size() < 10) {
            int n = random.nextInt(10);
            if (!randomNumberList.contains(n)) {
                randomNumberList.add(n);
            }
        }
        return randomNumberList;
    }

    public void setListener(PassKeyListener listener) {
        this.listener = listener;
    }

    public interface PassKeyListener {
        void onCancel();

        void onConfirm(String password);
    }
}
