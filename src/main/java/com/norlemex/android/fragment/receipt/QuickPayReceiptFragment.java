/*
 * Configures the quick-pay variant of the trade receipt screen: after the shared fee and discount
 * setup it sets the quick-pay title and submit text. It also shows a link to supported device
 * models, and shows a tip layout only when the session's "quick" flag is true. Taps on the title
 * action open a bundled FAQ page in WebViewActivity, and taps on the device-model link open
 * QuickPaySupportDeviceActivity.
 */
package com.norlemex.android.fragment.receipt;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.swiper.QuickPaySupportDeviceActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.webView.WebViewActivity;

public class QuickPayReceiptFragment extends TradeReceiptFragment {

    private TextView supportDeviceModelView;

    private View quickPayTipLayout;

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);

        uiLayer.setTitleRes(R.string.title_fragment_receipt_2);

        supportDeviceModelView = (TextView) view.findViewById(R.id.support_device_model);
        supportDeviceModelView.setVisibility(View.VISIBLE);
        supportDeviceModelView.setOnClickListener(this);


        quickPayTipLayout = view.findViewById(R.id.receipt_quick_pay_tip_lay);

        // A missing "quick" flag reads as false, so the tip layout is hidden by default.
        if (uiLayer.getSession().getBoolean("quick", false)) {
            quickPayTipLayout.setVisibility(View.VISIBLE);
        } else {
            quickPayTipLayout.setVisibility(View.GONE);
        }


        ImageView imgSwitch = uiLayer.getTitleActionImage();
        imgSwitch.setImageResource(R.drawable.quick_pay_question);
        imgSwitch.setOnClickListener(this);

        submitButton.setText(R.string.receipt_sure_2);
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first for every tap; the cases below only add the FAQ page and the
        // device-model screen.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_action_tool:
                uiLayer.openWebPage("file:///android_asset/quickPayFAQ.html","常见问题",false,false, WebViewActivity.class);
                break;
            case R.id.support_device_model:
                Intent intent=new Intent(getActivity(),QuickPaySupportDeviceActivity.class);
                uiLayer.startActivity(intent);
                break;
        }

    }


}
