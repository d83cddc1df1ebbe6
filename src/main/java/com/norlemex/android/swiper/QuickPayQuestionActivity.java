/*
 * Shows the quick-pay question screen inside the base activity's layer. It sets the layout and
 * title, then looks up the question views. The layer's back button is routed through
 * onBackPressed, so the title-bar button and the system back key take the same exit path.
 */
package com.norlemex.android.swiper;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.views.JustifyTextView;

public class QuickPayQuestionActivity extends UIBaseActivity {
    private LinearLayout mLayout;
    private JustifyTextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentView(R.layout.activity_quick_pay_question);
        layer.setTitle(R.string.quick_pay_title);

        mLayout = (LinearLayout) findViewById(R.id.question_layout);
        textView = (JustifyTextView) findViewById(R.id.question_text);

        mLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });
        layer.getBackBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Runs the default back handling first, then the layer's quit animation; the title-bar back
     * button also ends up here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.quitAnimation();
    }
}
