/*
 * Shows investment records in two tabs, demand and fixed-term, by swapping two
 * InvestRecordFragment instances that differ only in their productType argument (0 or 1). Both
 * fragments are built once and reused on every switch, and the demand tab is shown first. The
 * active tab's button is disabled with white text, while the other stays enabled with red text, so
 * tapping the active tab again does nothing.
 */
package com.norlemex.android.swiper.wealth;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.norlemex.android.fragment.wealth.InvestRecordFragment;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseFragmentActivity;

public class InvestRecordActivity extends UIBaseFragmentActivity implements View.OnClickListener {

    private FragmentManager fragmentManager;

    private Button currentButton, regularButton;

    /**
     * Created once in initFragments; each tab switch puts one of these same instances back into
     * the container.
     */
    private InvestRecordFragment currentFragment, regularFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentView(R.layout.activity_invest_record);
        layer.setTitle("投资记录");

        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The buttons must exist before their state is set below; that initial state matches the
        // demand fragment that initFragments attaches.
        initButtons();
        initFragments();
        currentButton.setEnabled(false);
        regularButton.setEnabled(true);

        currentButton.setTextColor(getResources().getColor(R.color.white));
        regularButton.setTextColor(getResources().getColor(R.color.red));

    }

    private void initFragments() {
        Bundle bundle1 = new Bundle();
        Bundle bundle2 = new Bundle();

        bundle1.putInt("productType", 0);
        bundle2.putInt("productType", 1);
        fragmentManager = getSupportFragmentManager();

        currentFragment = new InvestRecordFragment();
        regularFragment = new InvestRecordFragment();

        currentFragment.setArguments(bundle1);
        regularFragment.setArguments(bundle2);

        // Only the demand fragment is attached at start; the fixed-term one is attached on the
        // first tap of its tab.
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
                // Replacing rather than adding keeps a single fragment in rl_main_content at a
                // time.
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
