/*
 * Shows one fixed-term product (amount raised, amount still open, title, term, rate and share
 * already sold) and offers a buy button that opens the purchase page. The product id comes either
 * from intent extras, when opened from InvestRecordFragment, or from a one-shot session named
 * after this class, which also carries product JSON that is bound at once. Each refresh, including
 * the first one started by onLayerReady, posts the id to /hdb/getProductInfo and rebinds the
 * reply. The open amount and the progress bar animate from their previous values. The buy button
 * stays disabled under a loading label until a successful reply sets its text and state.
 */
package com.norlemex.android.swiper.wealth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.views.AmountAnimation;
import com.norlemex.android.views.ProgressAnimation;
import com.network.http.client.HttpClient;

import java.math.BigDecimal;

/**
 * 掌富宝定期收益页面
 */
public class RegularEarningsActivity extends UIBaseActivity
    implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener {

    private Button buyButton;
    private SwipeRefreshLayout refreshLayout;
    private TextView totalAmountView;
    private TextView availableAmountView;
    private TextView titleView;
    private TextView termView;
    private TextView rateView;
    private ProgressBar progressBar;
    private TextView progressText;

    private String productId;
    /**
     * Status from the last bind; the buy button is enabled only when it equals 16.
     */
    private int productStatus;
    private String productStatusMsg;
    private long totalAmount;
    /**
     * Also the start value of the next amount animation, so it is 0 before the first bind and the
     * first animation counts up from zero.
     */
    private long availableAmount;
    private int productType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setLayout(R.layout.activity_regular_earnings);
        layer.setTitle("掌富宝");

        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ImageView imageView=layer.getRightImageView();
        imageView.setImageResource(R.drawable.help_info);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layer.openWebPage("掌富宝定期介绍",
                    HttpRequest.baseUrl + "/current-info.html");
            }
        });

        refreshLayout = layer.getRefreshLayout();
        refreshLayout.setOnRefreshListener(this);
        buyButton=layer.getBottomButton();
        buyButton.setText("正在加载");
        buyButton.setOnClickListener(this);
        // Enabled only by a successful reply from requestProductInfo.
        buyButton.setEnabled(false);
        // Must run before the branch below, because both paths write into these views.
        bindViews();

        String from = getIntent().getStringExtra("from");
        // This path passes only id and title; every other field waits for the refresh that
        // onLayerReady starts.
        if (from != null && from.equals("InvestRecordFragment")) {
            titleView.setText(getIntent().getStringExtra("title"));
            productId = getIntent().getStringExtra("sid");
        } else {
            Session2 session = SessionManager.getSession("RegularEarningsActivity");
            if (session == null) {
                // Without a handoff session the page closes, and productId stays null.
                finish();
            } else {
                productId = session.getString("sid");
                JsonObjectWrapper productJson = (JsonObjectWrapper) session
                    .getAttribute("json");
                // The JSON reference is taken before the session is invalidated, so the handoff is
                // read once and the data still binds.
                session.invalidate();
                bindProductInfo(productJson);
            }
        }
    }

    @Override
    public void onLayerReady() {
        // Shows the spinner before loading; onClick also reuses this to reload after the purchase
        // page.
        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    private void requestProductInfo(){
        HttpRequest request=new HttpRequest("/hdb/getProductInfo",true,true);
        request.setCancelable2(false);
        request.addParam("sid",productId);
        request.setTag(this);
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... userDatas) {
                if(response.success){
                    bindProductInfo(response.data);
                    // Only status 16 makes the product buyable; the server's status message
                    // becomes the button label in both cases.
                    if(productStatus==16){
                        buyButton.setEnabled(true);
                    }else{
                        buyButton.setEnabled(false);
                    }
                    buyButton.setText(productStatusMsg);
                }else{
                    layer.showMessage(response.respMsg);
                }
                // The spinner stops on both outcomes, and on failure as well.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, String msg, int respCode, Object... userDatas) {
                refreshLayout.setRefreshing(false);
                layer.showMessage(msg);
            }
        });
    }

    protected void bindProductInfo(JsonObjectWrapper data) {
        productStatus=data.getInt("productStatus");
        productStatusMsg=data.getString("productStatusMsg");
        totalAmount=data.getLong("allAmount");
        long canBuyAmount=data.getLong("canBuyAmount");
        totalAmountView.setText(AppUtils.formatCentsWithCommas(totalAmount));
        // Built before availableAmount is overwritten, so it animates from the amount shown last
        // to the new one, e.g. 0 to canBuyAmount on the first bind.
        new AmountAnimation(availableAmountView,availableAmount,canBuyAmount,true)
            .startAnimation(600);
        availableAmount=canBuyAmount;
        productType=data.getInt("productType");
        titleView.setText(data.getString("title"));
        String termcate=data.getString("termcate");
        titleView.setText(data.getString("title"));
        // Term unit code: 1 appends 天, 2 appends 个月, anything else shows a placeholder instead of
        // the term.
        if(termcate.equals("1")){//单位是天
            termView.setText(data.getString("term")+"天");
        }else if(termcate.equals("2")){
            termView.setText(data.getString("term")+"个月");
        }else{
            termView.setText("数据有问题");
        }
        rateView.setText(data.getString("rate"));
        try{
            // The bar animates from its current fraction, progress divided by max, to the sold
            // fraction.
            int max=progressBar.getMax();
            float toValue= (float)progressBar.getProgress()/(float)max;
            // Sold share is 1 minus open over total; e.g. total 1000000 with 250000 open gives
            // 0.75.
            float targetValue=1-(float)availableAmount/(float)totalAmount;
            ProgressAnimation pa=new ProgressAnimation(progressBar,toValue,targetValue);
            pa.setDuration(1000);
            pa.setInterpolator(new AccelerateDecelerateInterpolator());
            progressBar.startAnimation(pa);
            // Rounds the percentage half-up to two places; 0.75 gives 75.0, and doubleValue drops
            // trailing zeros, so the text reads 已投标 75.0%.
            progressText.setText("已投标 "+new BigDecimal(targetValue*100).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()+"%");
        }catch (Exception e){
            NorlemexLog.warn("RegularEarningsActivity",e.toString());
        }
    }

    private void bindViews() {
        totalAmountView=(TextView)findViewById(R.id.fashoujine);
        availableAmountView=(TextView)findViewById(R.id.ketoujine);
        titleView=(TextView)findViewById(R.id.title);
        termView=(TextView)findViewById(R.id.qixian);
        rateView=(TextView)findViewById(R.id.shouyililv);
        progressText =(TextView)findViewById(R.id.ketou_progress);
        progressBar=(ProgressBar)findViewById(R.id.ketou_progress_bar);
    }

    @Override
    public void onRefresh() {
        requestProductInfo();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.exit();
    }

    @Override
    public void onClick(View v) {
        // Opens the purchase page with the product id and type, then hands the layer a runnable
        // calling onLayerReady, which restarts the spinner and reloads the product.
        Intent intent=new Intent(this,FinancingReadyToBuyActivity.class);
        intent.putExtra("sid",productId);
        intent.putExtra("productType",productType);
        layer.startPage(intent);
        layer.setOnResume(new Runnable() {
            @Override
            public void run() {
                onLayerReady();
            }
        });
    }
}
