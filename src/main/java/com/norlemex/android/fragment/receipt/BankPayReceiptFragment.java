/*
 * Sets up the bank-pay variant of the trade receipt screen on top of TradeReceiptFragment's shared
 * setup. It adjusts the title area according to the hosting activity and routes title-action taps
 * to a help page. Under MainActivity the fragment's own title layout is shown and its action icon
 * is wired to onClick. Under ReceiptTempActivity that layout is hidden, and the layer title and
 * submit text are set instead.
 */
package com.norlemex.android.fragment.receipt;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norlemex.android.swiper.MainActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.ReceiptTempActivity;

public class BankPayReceiptFragment extends TradeReceiptFragment {

    private ImageView titleActionView;

    private View titleLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);

        FragmentActivity fragmentActivity = getActivity();
        titleLayout = view.findViewById(R.id.receipt_fragment_title_lay);
        // For any other host activity the title layout keeps its inflated visibility and
        // titleActionView stays null.
        if (fragmentActivity instanceof MainActivity) {
            titleLayout.setVisibility(View.VISIBLE);
            titleActionView= (ImageView) view.findViewById(R.id.title_action_tool);
            titleActionView.setOnClickListener(this);
        } else if (fragmentActivity instanceof ReceiptTempActivity) {
            titleLayout.setVisibility(View.GONE);
            uiLayer.setTitleRes(R.string.title_fragment_receipt);
            submitButton.setText(R.string.receipt_sure);
        }

        // This runs for every host, after the branch above, so the layer's title image always
        // shows the question icon and sends its taps to onClick.
        ImageView imgSwitch = uiLayer.getTitleActionImage();
        imgSwitch.setImageResource(R.drawable.quick_pay_question);
        imgSwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base handlers run first, so submit, merchant-type and fee taps keep working; only
        // title_action_tool is added here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_action_tool:
                uiLayer.openHelpPage("手续费规则说明", "ServiceCharge.html");
                break;
        }
    }
}
