/*
 * Shows a centred, non-cancellable membership offer with a join button, a rules button, a close
 * icon and a checkbox, with the price taken from VipBean. Join and rules report their view id
 * through VipCallback; join dismisses first, rules leaves the dialog up, and close only dismisses.
 * Each time the checkbox changes, it writes the inverse of its state to the showVipPermission
 * preference.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.bean.VipBean;
import com.norlemex.android.swiper.R;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.PrefsHelper;
import com.norlemex.android.util.ScreenUtils;

/**
 * Vip开通dialog
 */
public class VipOpenDialog extends Dialog implements View.OnClickListener {
    private TextView joinButton;
    private TextView ruleButton;
    private CheckBox checkBox;
    private ImageView closeButton;
    private TextView moneyText;
    private VipCallback callback;
    private VipBean vipBean;
    /**
     * A checked box stores false and a cleared box stores true, so the preference records whether
     * the box is clear; nothing is written until the user toggles it.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if(b){  //选中
                PrefsHelper.putBoolean("showVipPermission", false);
            }else{  //未选中
                PrefsHelper.putBoolean("showVipPermission", true);
            }
        }
    };

    /**
     * vipBean may be null; the price text is then left as the layout defines it.
     */
    public VipOpenDialog(@NonNull Context context, int themeResId, VipBean vipBean) {
        super(context, themeResId);
        this.vipBean = vipBean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.vip_open_dialog_layout, null);
        setContentView(view);
        joinButton  = (TextView) view.findViewById(R.id.vip_dialog_join_tv);
        ruleButton = (TextView) view.findViewById(R.id.vip_dialog_rule_tv);
        checkBox = (CheckBox) view.findViewById(R.id.vip_dialog_checkbox);
        closeButton = (ImageView) view.findViewById(R.id.vip_dialog_close_imv);
        moneyText = (TextView) view.findViewById(R.id.vip_dialog_money);

        if(vipBean != null && vipBean.leaguer != null) {
            // The price runs through formatCentsPlain and then trimTrailingZeros before it fills
            // the vip_open_price_tip placeholder.
            moneyText.setText(getContext().getString(R.string.vip_open_price_tip, AppUtils.trimTrailingZeros(AppUtils.formatCentsPlain(vipBean.leaguer.price))));
        }

        joinButton.setOnClickListener(this);
        ruleButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(checkedListener);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;    //居中显示
        // The width is 80% of the screen width, e.g. 864 px on a 1080 px screen; the height keeps
        // the window's own setting.
        lp.width = (int) (ScreenUtils.getScreenWidth(getContext()) * 0.8);
        window.setAttributes(lp);

        // Back presses and outside touches cannot close it, so the close icon and the join button
        // are the only ways to dismiss it.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.vip_dialog_join_tv:
                dismiss();
                // The callback gets the view id, which lets one handler tell join from rules; with
                // no callback set, join only dismisses.
                if(callback != null)
                    callback.onButtonClick(R.id.vip_dialog_join_tv);
                break;
            case R.id.vip_dialog_rule_tv:
                // Rules does not dismiss, so the offer stays on screen after the callback.
                if(callback != null)
                    callback.onButtonClick(R.id.vip_dialog_rule_tv);
                break;
            case R.id.vip_dialog_close_imv:
                dismiss();
                break;
        }
    }

    public void setCallback(VipCallback callback) {
        this.callback = callback;
    }

    public interface VipCallback{
        void onButtonClick(int id);
    }
}
