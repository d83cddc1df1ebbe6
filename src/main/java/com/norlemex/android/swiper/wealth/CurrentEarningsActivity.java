/*
 * Shows one product's current earnings, an earning figure scaled by 10000 and a rate chart, with
 * buy and redeem actions. onCreate takes sid and a json snapshot from the "EarningsActivity"
 * session. It seeds the display with a figure derived from the snapshot's rate and a zero-valued
 * chart. onLayerReady, swipe refresh and returns from the buy screen or TixianActivity all reach
 * loadProductInfo through onRefresh. On success it calls showEarnings, which replaces the
 * placeholders with server values and stores the amounts that decide which buttons are enabled.
 */
package com.norlemex.android.swiper.wealth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.views.AmountAnimation;
import com.norlemex.android.views.StatisView;
import com.network.http.client.HttpClient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CurrentEarningsActivity extends UIBaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private TextView yesterdayEarningView, amountView,
            accumulatedEarningView, tenThousandEarningView;
    private StatisView chart;
    private View buyButton, redeemButton;
    private SwipeRefreshLayout refreshLayout;
    private String sid;
    /**
     * productType, currentAmount and canBuyAmount stay 0 until showEarnings runs on a successful
     * response. After that, the last two decide which buttons are enabled.
     */
    private int productType;
    private long currentAmount;
    private long canBuyAmount;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        layer.setContentView( R.layout.activity_current_earnings );
        layer.setTitle( "掌富宝" );

        layer.getBackButton().setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onBackPressed();
            }
        } );

		ImageView rightImageView = layer.getRightImageView();
		rightImageView.setImageResource( R.drawable.help_info );
		rightImageView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				layer.showWebPage( "掌富宝活期介绍", HttpRequest.baseUrl + "/regular-info.html" );
			}
		} );

        // The session is looked up by this fixed name, and its sid and json attribute are read
        // before invalidate() is called. A null session finishes the activity without wiring any
        // view.
        Session2 session = SessionManager.getSession( "EarningsActivity" );

        if ( session == null ) {
            finish();
        } else {
            sid = session.getString( "sid" );
            JsonObjectWrapper wrapper = (JsonObjectWrapper) session.getAttribute( "json" );
            session.invalidate();

            chart = (StatisView) findViewById( R.id.earnings_statis_view );

            buyButton = layer.getBuyButton();
            redeemButton = layer.getRedeemButton();
            // Both buttons start disabled; only a successful loadProductInfo response can enable
            // them.
            buyButton.setEnabled( false );
            redeemButton.setEnabled( false );
            yesterdayEarningView = (TextView) findViewById( R.id.earning_yestoday_earning );
            amountView = (TextView) findViewById( R.id.earnings_amount_tv );
            accumulatedEarningView = (TextView) findViewById( R.id.earnings_accumulated_earnings_tv );
            tenThousandEarningView = (TextView) findViewById( R.id.earnings_ten_thous_earning_tv );

            // Placeholder shown until the server's millionEarnedAmount arrives: rate times 10000,
            // divided by 365.2 and rounded half-up to 6 places, then to a whole number. For a rate
            // of 0.0365 that gives 365 / 365.2 = 0.999452..., which rounds to 1 before it is
            // passed to formatCentsPlain.
            long tenThousandEarning = new BigDecimal( wrapper.getDouble( "rate" ) ).multiply( new BigDecimal( 10000 ) ).divide( new BigDecimal( 365.2 ), 6,
                    BigDecimal.ROUND_HALF_UP ).setScale( 0, BigDecimal.ROUND_HALF_UP ).longValue();
            tenThousandEarningView.setText( AppUtils.formatCentsPlain( tenThousandEarning ) );

            refreshLayout = layer.getRefreshLayout();
            refreshLayout.setOnRefreshListener( this );

            List<StatisView.DataPoint> data = new ArrayList<StatisView.DataPoint>();
            Calendar calendar = Calendar.getInstance();
            // Stepping back seven days, then forward one day per point, gives seven zero-valued
            // points labeled with MONTH_DAY_FORMAT, running from seven days ago through yesterday.
            calendar.add( Calendar.DAY_OF_YEAR, -7 );

            for ( int i = 0; i < 7; i++ ) {
                data.add( new StatisView.DataPoint( DateUtils.MONTH_DAY_FORMAT.format( calendar.getTime() ), 0.0F ) );
                calendar.add( Calendar.DAY_OF_YEAR, 1 );
            }

            chart.setData( data );

            buyButton.setOnClickListener( this );
            redeemButton.setOnClickListener( this );
        }
    }

    private void showEarnings( JsonObjectWrapper json ) {
        TextView[] views = new TextView[] { yesterdayEarningView, amountView, accumulatedEarningView };
        String[] names = new String[] { "yesterdayEarndAmount", "currentAmount", "earnedAmount" };
        AmountAnimation animator;

        for ( int i = 0; i < views.length; i++ ) {
            animator = new AmountAnimation( views[i], 0L, json.getLong( names[i] ), true );
            animator.startAnimation( 600L );
        }

        // Replaces the placeholder computed in onCreate with the server's value.
        tenThousandEarningView.setText( AppUtils.formatCentsPlain( json.getLong( "millionEarnedAmount" ) ) );

        productType = json.getInt( "productType" );
        canBuyAmount = json.getLong( "canBuyAmount" );
        currentAmount = json.getLong( "currentAmount" );

        // Each array element is an object whose first key becomes the label and whose string value
        // is parsed as the point's float. A non-numeric value makes Float.valueOf throw
        // NumberFormatException.
        JsonArrayWrapper array = json.getArray( "sevenDaysAnnualizedRate" );
        List<StatisView.DataPoint> data = new ArrayList<StatisView.DataPoint>();

        JsonObjectWrapper temp;
        float value;
        String xlabel;

        for ( int i = 0; i < array.length(); i++ ) {
            temp = array.getChild( i );
            String key = temp.keys().next().toString();
            value = Float.valueOf( temp.getString( key ) );
            // The label drops the key's first four characters and puts a dash after the next two,
            // so an eight-character key "abcdefgh" becomes "ef-gh". A key shorter than six
            // characters makes substring or insert throw.
            String substring = key.substring( 4, key.length() );
            StringBuilder builder = new StringBuilder(substring);
            builder.insert(2, "-");
            xlabel = builder.toString();
            data.add( new StatisView.DataPoint( xlabel, value ) );
        }

        // Replaces the seven placeholders with one point per array element, in array order.
        chart.setData( data );
    }

    private void loadProductInfo() {
        HttpRequest request = new HttpRequest( "/hdb/getProductInfo", true, true );
        request.setCancelable2( false );
        request.addParam( "sid", sid );
        request.setTag( this );
        request.execute( new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess( int statusCode, ApiResponse response, Object... attachments ) {
                if ( response.success ) {
                    showEarnings( response.data );
                    // showEarnings must run first because it stores canBuyAmount and
                    // currentAmount. Buy stays disabled when nothing can be bought, and redeem
                    // stays disabled when the current amount is zero.
                    if ( canBuyAmount == 0 ) {
                        buyButton.setEnabled( false );
                    } else {
                        buyButton.setEnabled( true );
                    }
                    if ( currentAmount == 0 ) {
                        redeemButton.setEnabled( false );
                    } else {
                        redeemButton.setEnabled( true );
                    }
                } else {
                    layer.showMessage( response.respMsg );
                }
                refreshLayout.setRefreshing( false );
            }

            @Override
            public void onFailure( int code, String message, int httpStatusCode, Object... attachments ) {
                // Both failure paths end the spinner and leave the buttons in their last state.
                refreshLayout.setRefreshing( false );
                layer.showMessage( message );
            }
        } );
    }

    @Override
    public void onLayerReady() {
        refreshLayout.setRefreshing( true );
        onRefresh();
    }

    @Override
    public void onClick( View v ) {
        Intent intent;
        switch ( v.getId() ) {
            // 购买
            case R.id.primary_submit:
                // Passes the sid from the session and the productType stored by the last
                // successful load; the return callback reloads the product info.
                intent = new Intent( this, FinancingReadyToBuyActivity.class );
                intent.putExtra( "sid", sid );
                intent.putExtra( "productType", productType );
                layer.startIntent( intent );
                layer.setReturnCallback( new Runnable() {
                    @Override
                    public void run() {
                        onLayerReady();
                    }
                } );
                break;
            // 提现
            case R.id.secondary_submit:
                // The redeem button only opens this dialog. Its positive button starts
                // TixianActivity and reloads the product on return, as buy does.
                showTixianDialog("此功能即将开通，如需提出资金请到提现功能操作");
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.applyExitAnimation();
    }

    @Override
    public void onRefresh() {
        loadProductInfo();
    }

    private void showTixianDialog(String message) {
        new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setPositiveButton("提现", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(CurrentEarningsActivity.this, TixianActivity.class);
                layer.startIntent(intent);
                layer.setReturnCallback(new Runnable() {
                    @Override
                    public void run() {
                        onLayerReady();
                    }
                });
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

}
