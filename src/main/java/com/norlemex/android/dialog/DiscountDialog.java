/*
 * Bottom sheet that lets the user choose between applying a discount amount and applying none, and
 * stores the choice as a string. Callers fill it with setDiscountInfo, may preselect with
 * selectAmount, may grey out the discount option with disable, and read getSelectedAmount after it
 * closes. Each selection tap updates the two check boxes, stores the amount and dismisses the
 * dialog. The question icon instead opens a rules page through the host activity's navigator.
 */
package com.norlemex.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UILayerHost;
import com.norlemex.android.util.AppUtils;

public class DiscountDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private ImageView closeImg;
    private ImageView questionImg;

    private View dialog2Lay;
    private TextView chineseMoneySymbol;
    private TextView moneyText;
    private TextView moneyTip;
    private TextView moneyLeft;
    private TextView validateTv;
    private CheckBox cb2;

    private View cannotUseLay;

    private View dialog0Lay;
    private CheckBox cb0;

    /**
     * Holds "0" for no discount, the shown discount text, or the formatted amount from
     * selectAmount; it starts as "0".
     */
    private String selectedAmount = "0";

    public DiscountDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        // The context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_receipt_select_discount_type, null);
        setContentView(view);
        Window window = getWindow();
        // The sheet spans the full width, is as tall as its content and is anchored to the bottom
        // with a popup animation.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.popupAnimation);
        window.setGravity(Gravity.BOTTOM);

        closeImg = (ImageView) window.findViewById(R.id.dialog_discount_close_img);
        questionImg = (ImageView) window.findViewById(R.id.dialog_discount_question_img);
        closeImg.setOnClickListener(this);
        questionImg.setOnClickListener(this);

        dialog2Lay = window.findViewById(R.id.dialog_discount_2_lay);
        chineseMoneySymbol = (TextView) window.findViewById(R.id.discount_chinese_money_symbol);
        moneyText = (TextView) window.findViewById(R.id.discount_chinese_money_symbol_money);
        moneyTip = (TextView) window.findViewById(R.id.discount_chinese_money_tip);
        moneyLeft = (TextView) window.findViewById(R.id.discount_chinese_money_left);
        validateTv = (TextView) window.findViewById(R.id.dialog_discount_item_validte_tv);
        cb2 = (CheckBox) window.findViewById(R.id.dialog_discount_item_cb);
        dialog2Lay.setOnClickListener(this);

        cannotUseLay = window.findViewById(R.id.discount_can_not_use_des_lay);

        dialog0Lay = window.findViewById(R.id.dialog_discount_0_lay);
        cb0 = (CheckBox) window.findViewById(R.id.dialog_discount_0_cb);
        dialog0Lay.setOnClickListener(this);

        setCanceledOnTouchOutside(true);
        // Tapping the amount text selects the discount the same way as tapping its row.
        moneyText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_discount_close_img:
                dismiss();
                break;
            case R.id.dialog_discount_question_img:
                dismiss();
                if (activity != null) {
                    ((UILayerHost)activity).getNavigator().openHtml("优惠金规则说明", "discount.html");
                }
                break;
            case R.id.discount_chinese_money_symbol_money:
            case R.id.dialog_discount_2_lay:
                cb0.setChecked(false);
                cb2.setChecked(true);
                // Takes whatever setDiscountInfo put into the amount text, which is already
                // trimmed of trailing zeros.
                selectedAmount = moneyText.getText().toString();
                dismiss();
                break;
            case R.id.dialog_discount_0_lay:
                cb0.setChecked(true);
                cb2.setChecked(false);
                selectedAmount = "0";
                dismiss();
                break;
            default:
                break;
        }
    }

    public String getSelectedAmount() {
            return selectedAmount;
    }

    public void selectAmount(long amount) {
        // A nonzero amount preselects the discount row and zero preselects the no-discount row.
        // The null checks let this run before onCreate has found the views, and then only
        // selectedAmount changes.
        if (amount != 0) {
            if (cb2 != null) {
                cb2.setChecked(true);
            }
            if (cb0 != null) {
                cb0.setChecked(false);
            }
        } else {
            if (cb2 != null) {
                cb2.setChecked(false);
            }
            if (cb0 != null) {
                cb0.setChecked(true);
            }
        }
        // The stored string is the output of AppUtils.formatCentsPlain passed through
        // AppUtils.trimTrailingZeros, not the literal "0" used by the no-discount tap.
        selectedAmount = AppUtils.trimTrailingZeros(AppUtils.formatCentsPlain(amount));
    }

    /**
     * Has no null checks, so it must run after onCreate. The discount row stops taking clicks and
     * its texts grey out. Its check box is hidden but keeps its space, and the explanation row
     * appears.
     */
    public void disable() {
        dialog2Lay.setClickable(false);
        chineseMoneySymbol.setEnabled(false);
        moneyText.setEnabled(false);
        moneyTip.setEnabled(false);
        moneyLeft.setEnabled(false);
        validateTv.setEnabled(false);
        cb2.setEnabled(false);
        cb2.setVisibility(View.INVISIBLE);
        cannotUseLay.setVisibility(View.VISIBLE);
    }

    /**
     * Each view is guarded, so calls made before onCreate are ignored rather than failing. The
     * amount and left values are trimmed of trailing zeros, and a null or empty validate string is
     * shown as empty inside its format resource.
     */
    public void setDiscountInfo(String amount, String left, String validate) {
        if (moneyText != null) {
            moneyText.setText(AppUtils.trimTrailingZeros(amount));
        }
        if (moneyLeft != null) {
            moneyLeft.setText(getContext().getString(R.string.vip_open_text_27, AppUtils.trimTrailingZeros(left)));
        }
        if (validateTv != null) {
        	validate = TextUtils.isEmpty(validate)?"":validate;
            validateTv.setText(getContext().getString(R.string.vip_open_text_28, validate));
        }
    }
}
