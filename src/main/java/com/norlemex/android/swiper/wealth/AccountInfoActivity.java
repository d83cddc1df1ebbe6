/*
 * Displays the user's account totals and earnings, reloading them from /hdb/getAccountInfo when
 * the layer is ready, on swipe-to-refresh and on return from TixianActivity. onCreate either sends
 * an offline user to login or wires the views through initViews. onLayerReady starts the spinner
 * and calls onRefresh, whose callback fills the seven amount views via showAccountInfo and stops
 * the spinner on every outcome. The two navigation rows stay disabled until a successful load, and
 * the alreadyPurchased flag set by that load decides whether a tap opens a screen or only shows a
 * toast.
 */
package com.norlemex.android.swiper.wealth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.views.AmountAnimation;
import com.network.http.client.HttpClient;

public class AccountInfoActivity extends UIBaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;

    private TextView allAmountView;
    private TextView currentFundView;
    private TextView regularFundView;
    private TextView balanceView;
    private TextView frozenAmountView;
    private TextView yesterdayEarningView;
    private TextView totalEarningView;
    private View tixianLayout;
    private View investRecordLayout;
    /**
     * Set from the isAlreadyPurchase field of the last successful load; false until then.
     */
    private boolean alreadyPurchased;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layer.setLayoutRes(R.layout.activity_accountinfo);

        Session2 session = layer.getSession();

        // Without a session initViews never runs, so the view fields, refreshLayout included, stay
        // null.
        if (session == null) {
            layer.showMessage("您已经掉线");
            layer.redirectToLogin();
        } else {
            layer.setTitle(session.getString("name"));

            layer.getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            initViews();
        }
    }

    private void initViews() {
        refreshLayout = layer.getRefreshLayout();
        refreshLayout.setOnRefreshListener(this);

        tixianLayout = findViewById(R.id.tixian_ll);
        investRecordLayout = findViewById(R.id.touzijilu_ll);

        investRecordLayout.setOnClickListener(this);
        tixianLayout.setOnClickListener(this);

        // Kept disabled until showAccountInfo runs, so a tap cannot reach onClick before
        // alreadyPurchased has been read from the server.
        tixianLayout.setEnabled(false);
        investRecordLayout.setEnabled(false);


        allAmountView = (TextView) findViewById(R.id.account_amount_all);
        currentFundView = (TextView) findViewById(R.id.account_zhangfubaohuoqi);
        regularFundView = (TextView) findViewById(R.id.account_zhangfubaodingqi);
        balanceView = (TextView) findViewById(R.id.account_zhanghuyue);
        frozenAmountView = (TextView) findViewById(R.id.account_dongjiejine);
        yesterdayEarningView = (TextView) findViewById(R.id.account_zuorishouyi);
        totalEarningView = (TextView) findViewById(R.id.account_leijishouyi);
    }

    @Override
    public void onLayerReady() {
        // The spinner is turned on by hand because calling onRefresh directly does not show
        // SwipeRefreshLayout's indicator; the response callback turns it off again.
        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        HttpRequest request = new HttpRequest("/hdb/getAccountInfo", true, true);
        request.setCancelable2(false);
        request.setTag(this);
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... attachments) {
                // A server-side rejection and a transport failure each show a message and end the
                // refresh. Only a successful response changes the amounts or enables the rows.
                if (response.success) {
                    showAccountInfo(response.data);
                } else {
                    layer.showMessage(response.respMsg);
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int code, String message, int httpStatusCode, Object... attachments) {
                layer.showMessage(message);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void showAccountInfo(JsonObjectWrapper data) {
        tixianLayout.setEnabled(true);
        investRecordLayout.setEnabled(true);
        alreadyPurchased = data.getBoolean("isAlreadyPurchase");
        // The three arrays are index-aligned: views[i] shows the long read from field names[i],
        // with comma grouping set by useComma[i]. Only the total at index 0 skips grouping. A new
        // field must be added to all three arrays at the same position.
        TextView[] views = new TextView[] { allAmountView, currentFundView, regularFundView, balanceView, frozenAmountView, yesterdayEarningView, totalEarningView };
        String[] names = new String[] { "allAmount", "currentAmount", "regularAmount", "canAmount", "frozenAmount", "yesterdayEarndAmount", "earnedAmount" };
        boolean[] useComma = new boolean[] { false, true, true, true, true, true, true };

        AmountAnimation animator;

        for ( int i = 0; i < views.length; i++ ) {
			// Each amount counts up from 0 to its new value with a duration argument of 600, so
			// every refresh restarts the animation from 0 rather than from the value already
			// shown.
			animator = new AmountAnimation( views[i], 0L, data.getLong( names[i] ), useComma[i] );
			animator.startAnimation( 600L );
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.applyExitAnimation();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.tixian_ll:
                // Both rows share this guard: without a prior purchase only a long toast appears
                // and nothing is started.
                if (!alreadyPurchased) {
                    Toast.makeText(getApplicationContext(), "您还没有购买过产品", Toast.LENGTH_LONG).show();
                    return;
                }
                intent = new Intent(this, TixianActivity.class);
                // Coming back from TixianActivity reloads the account through onLayerReady. The
                // invest record row registers no callback, so returning from it leaves the figures
                // unchanged.
                layer.setReturnCallback(new Runnable() {
                    @Override
                    public void run() {
                        onLayerReady();
                    }
                });
                break;

            case R.id.touzijilu_ll:
                if (!alreadyPurchased) {
                    Toast.makeText(getApplicationContext(), "您还没有购买过产品", Toast.LENGTH_LONG).show();
                    return;
                }
                intent = new Intent(this, InvestRecordActivity.class);
                break;
        }
        // intent stays null for any other clicked id, so nothing is started.
        if (intent != null) {
            layer.startIntent(intent);
        }
    }

}
