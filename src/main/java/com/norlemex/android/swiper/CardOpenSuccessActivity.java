/*
 * Shows the confirmation after a card bind, with a square success image sized to one third of the
 * screen width. The confirm button closes the screen, first setting RESULT_OK with the launching
 * intent when the card was not the user's own; both the button and back play the exit animation.
 */
package com.norlemex.android.swiper;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.norlemex.android.ui.UIBaseActivity;

public class CardOpenSuccessActivity extends UIBaseActivity implements View.OnClickListener {

    private ImageView successImage;
    private Button confirmButton;
    private DisplayMetrics metrics;
    private boolean isSelfCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layer.setContentLayout(R.layout.activity_card_open_success);

        // Same key CardOpenActivity writes; a missing extra counts as a self card.
        this.isSelfCard = getIntent().getBooleanExtra(CardOpenSuccessActivity.class.getSimpleName(), true);

        this.initViews();
        this.bindListeners();
    }

    private void initViews() {
        this.successImage = (ImageView) this.findViewById(R.id.card_success_img);
        this.confirmButton = (Button) this.findViewById(R.id.card_success_bt);
        this.metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);

        // For example, a 1080-pixel-wide screen gives a 360 by 360 image.
        int successImageSideLength = this.metrics.widthPixels / 3;
        ViewGroup.LayoutParams params = this.successImage.getLayoutParams();
        params.width = successImageSideLength;
        params.height = successImageSideLength;
        this.successImage.setLayoutParams(params);

        this.layer.setTitleText((CharSequence) "认证完成");
    }

    private void bindListeners() {
        this.confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_success_bt:
                // Only a non-self bind reports RESULT_OK back to the caller.
                if (!this.isSelfCard) {
                    setResult(RESULT_OK, getIntent());
                }
                this.onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation runs after the default back handling has finished the activity.
        this.layer.playExitAnimation();
    }

}
