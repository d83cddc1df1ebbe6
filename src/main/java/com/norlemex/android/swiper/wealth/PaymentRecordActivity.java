/*
 * Shows repayment records in demand and fixed-term tabs using two separate fragment classes, and
 * reuses the investment record screen's layout. Both fragments are created once and swapped into
 * rl_main_content when a tab is tapped; the demand tab starts out active. A disabled button with
 * white text marks the active tab, and the other stays enabled with red text.
 */
package com.norlemex.android.swiper.wealth;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.norlemex.android.fragment.wealth.PaymentRecordCurrentFragment;
import com.norlemex.android.fragment.wealth.PaymentRecordRegularFragment;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseFragmentActivity;

public class PaymentRecordActivity extends UIBaseFragmentActivity implements View.OnClickListener {

    private FragmentManager fragmentManager;

    private Button currentButton, regularButton;

    private PaymentRecordCurrentFragment currentFragment;
    private PaymentRecordRegularFragment regularFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses activity_invest_record, so that layout must provide the current, regular and
        // rl_main_content ids.
        layer.setContentView(R.layout.activity_invest_record);
        layer.setTitle("回款记录");

        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initButtons();
        initFragments();
        currentButton.setEnabled(false);
        regularButton.setEnabled(true);

        currentButton.setTextColor(getResources().getColor(R.color.white));
        regularButton.setTextColor(getResources().getColor(R.color.red));
    }

    /**
     * No arguments are set here; each fragment class serves one product type on its own.
     */
    private void initFragments() {
        fragmentManager = getSupportFragmentManager();

        currentFragment = new PaymentRecordCurrentFragment();
        regularFragment = new PaymentRecordRegularFragment();

        fragmentManager.beginTransaction().replace(R.id.rl_main_content, currentFragment).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.playBackTransition();
    }

    private void initButtons() {
        currentButton = (Button) findViewById(R.id.current);
        regularButton = (Button) findViewById(R.id.regular);

        currentButton.setOnClickListener(this);
        regularButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.current:
                // Each tap replaces the container with that tab's single fragment instance and
                // swaps the button states so only the other tab stays tappable.
                fragmentManager.beginTransaction().replace(R.id.rl_main_content, currentFragment).commit();

                currentButton.setEnabled(false);
                regularButton.setEnabled(true);

                currentButton.setTextColor(getResources().getColor(R.color.white));
                regularButton.setTextColor(getResources().getColor(R.color.red));
                break;
            case R.id.regular:
                fragmentManager.beginTransaction().replace(R.id.rl_main_content, regularFragment).commit();

                currentButton.setEnabled(true);
                regularButton.setEnabled(false);

                currentButton.setTextColor(getResources().getColor(R.color.red));
                regularButton.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }
}
