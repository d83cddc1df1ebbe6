/*
 * Shows the state of a QR receipt opening request, chosen by the "state" intent extra. 2 gives the
 * submitted, please-wait look in red and 1 the success look in green. The back image is the only
 * registered click target and simply goes back.
 */
package com.norlemex.android.swiper;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.ui.UIBaseActivity;

public class QRCheckOpenStateActivity extends UIBaseActivity implements View.OnClickListener {
    private TextView infoTitle;
    private TextView infoSubtitle;
    private ImageView openImage;
    private ImageView backButton;
    private int openState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_qr_check_open_state);
        layer.setTitle((CharSequence) getString(R.string.open_qr_receipt_title));
        layer.getRightView().setVisibility(View.GONE);
        // -1 when the extra is missing; any value other than 1 or 2 leaves the layout's defaults
        // in place.
        openState = getIntent().getIntExtra("state", -1);
        initUI();
    }

    private void initUI() {
        openImage = (ImageView) findViewById(R.id.qr_open_img);
        infoTitle = (TextView) findViewById(R.id.qr_open_info_0);
        infoSubtitle = (TextView) findViewById(R.id.qr_open_info_1);
        backButton = (ImageView) findViewById(R.id.qr_open_back_to_main);
        backButton.setOnClickListener(this);
        if (openState == 2) {
            openImage.setBackgroundResource(R.drawable.qr_open_check_submit);
            infoTitle.setTextColor(getResources().getColorStateList(R.color.colorFF6262));
            infoSubtitle.setTextColor(getResources().getColorStateList(R.color.colorFF6262));
            // Only state 2 shows the subtitle; state 1 hides it.
            infoSubtitle.setVisibility(View.VISIBLE);
            infoTitle.setText(R.string.qr_open_info_has_been_submit);
            infoSubtitle.setText(R.string.qr_open_please_hold_on);
            backButton.setBackgroundResource(R.drawable.qr_open_submit_btn);
        } else if (openState == 1) {
            openImage.setBackgroundResource(R.drawable.qr_open_check_success);
            infoTitle.setTextColor(getResources().getColorStateList(R.color.color36bea2));
            infoTitle.setText(R.string.qr_open_congratulate);
            infoSubtitle.setVisibility(View.GONE);
            backButton.setBackgroundResource(R.drawable.qr_open_success_btn);
        }
    }



    @Override
    public void onClick(View view) {
        // Only backButton registers this listener, so any click means go back.
        onBackPressed();
    }


}
