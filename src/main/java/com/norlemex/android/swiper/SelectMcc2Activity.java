/*
 * Shows a paged list of acquiring merchants for one merchant category and returns the chosen
 * merchant to SelectMccActivity. loadPage fetches ten rows per page from one of two endpoints,
 * picked by the union-pay extra. Its callback either rebuilds the list (first page or batch mode)
 * or appends to it. Row 0 is a blank placeholder, so clicks and random picks skip it. Pull-down
 * resets to page 1, pull-up advances pageNo, and the batch button walks pageNo back and forth
 * between 1 and the server's last page; pageNo, forward, batchMode and bottomPageNo are shared
 * with the asynchronous callback.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norlemex.android.adapter.MccAdapter;
import com.norlemex.android.bean.SystemMccBean;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.LocationHelper;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.android.views.PullToRefreshLayout;
import com.norlemex.android.views.pullAndreFresh.PullableListView;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.Random;

/**
 * 商户列表 的Activity
 *
 */
public class SelectMcc2Activity extends UIBaseActivity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {

    private PullableListView listView;
    private PullToRefreshLayout refreshLayout;
    /**
     * Current page number, starting at 1. onRefresh, onLoadMore and batchChoose move it before
     * each request, and the callbacks roll it back when a forward load fails.
     */
    private int pageNo = 1;
    /**
     * Last page number reported by the latest successful response; it stays 0 until the first one
     * arrives.
     */
    private int bottomPageNo;
    /**
     * Backing list shared with the adapter. Once a first page or a batch page has loaded, index 0
     * holds a blank placeholder bean and real merchants start at index 1.
     */
    private ArrayList<SystemMccBean.ListBean> listBeans;
    private MccAdapter adapter;
    /**
     * Amount from the launching intent, -1 when absent, sent unchanged as the amount parameter.
     */
    private long amount;
    private boolean unionPay;
    private boolean dnTrans;
    private String systemId;
    private String mccId;
    /**
     * Set by the batch button before batchChoose. While it is true, a successful load replaces the
     * list instead of appending, and a failed one does not roll back pageNo. Every callback resets
     * it to false.
     */
    private boolean batchMode;
    private View randomLayout;
    private TextView randomButton;
    private TextView batchButton;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            // The random/batch bar appears as soon as the list is scrolled away from its very top
            // and hides again at offset 0.
            if (getScrollOffset() != 0) {
                randomLayout.setVisibility(View.VISIBLE);
            } else {
                randomLayout.setVisibility(View.GONE);
            }

        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position 0 is the placeholder row, so tapping it selects nothing.
            if (i != 0) {
                returnSelected(i);
            }
        }


    };
    /**
     * Direction of the batch walk: true moves toward bottomPageNo, false back toward page 1.
     * onLoadMore also sets it to false when no further page exists.
     */
    private boolean forward = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_select_mcc2);
        layer.setTitle("选择商户");
        // initViews must run first because readIntentExtras attaches the adapter to listView.
        // bindListeners in turn needs that adapter to register its choose listener.
        initViews();
        readIntentExtras();
        bindListeners();
        // initViews replaced titleBar with a non-cancellable LoadingDialog, so the first load
        // blocks input until the callback hides it.
        titleBar.showLoading();
        loadPage(pageNo);
    }

    private void initViews() {
        listView = findViewById(R.id.content_view);
        refreshLayout = findViewById(R.id.refresh_view);
        refreshLayout.setEmptyDisplayLayout(R.layout.mcc_layout_null);
        randomLayout = findViewById(R.id.random_lay);
        randomButton = randomLayout.findViewById(R.id.item_random);
        batchButton = randomLayout.findViewById(R.id.item_batch);
        randomLayout.setVisibility(View.GONE);
        titleBar = new LoadingDialog(this);
        titleBar.setCancelable(false);
        titleBar.setCanceledOnTouchOutside(false);
    }

    private void readIntentExtras() {
        mccId = getIntent().getStringExtra("mccId");
        amount = getIntent().getLongExtra("amount", -1);
        systemId = getIntent().getStringExtra("systemId");
        dnTrans = getIntent().getBooleanExtra("isDnTrans", false);
        unionPay = getIntent().getBooleanExtra("isUnionPay", false);
        listBeans = new ArrayList<>();
        adapter = new MccAdapter(this, listBeans, systemId);
        listView.setAdapter(adapter);
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        //返回
        layer.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        listView.setOnItemClickListener(itemClickListener);
        randomButton.setOnClickListener(this);
        batchButton.setOnClickListener(this);
        listView.setOnScrollListener(scrollListener);
        // Buttons drawn by the adapter report a string resource id. Clicking the matching bar
        // button sends them through onClick, so batch mode is set exactly as for a direct tap.
        adapter.setListener(new MccAdapter.OnChooseListener() {
            @Override
            public void onChoose(int msg) {
                if (msg == R.string.random_choose) {
                    randomButton.performClick();
                } else if (msg == R.string.batch_choose) {
                    batchButton.performClick();
                }
            }
        });
    }

    private void returnSelected(int position) {

        Intent intent = new Intent();
        intent.putExtra("selectedMccID", mccId);
        // position indexes listBeans directly, which matches the list view position because the
        // placeholder occupies index 0 in both.
        intent.putExtra("listBean", listBeans.get(position));
        intent.putExtra("_extra_start_callback", true);
        layer.returnTo(intent, SelectMccActivity.class);
    }

    private int getScrollOffset() {
        View c = listView.getChildAt(0);
        int offset = 0;
        if (c != null) {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int top = -c.getTop();
            int height = c.getHeight();
            // Estimates the pixel offset by assuming every row has the first visible row's height.
            // With first visible position 2, row height 100 and top -30, the offset is 2*100+30 =
            // 230.
            offset = firstVisiblePosition * height + top;
        }
        return offset;

    }

    private void loadPage(final int pageNum) {
        HttpRequest httpRequest;
        if (!unionPay) {
            httpRequest = new HttpRequest("/getAcqMerchantList.action", true, true);

        } else {
            httpRequest = new HttpRequest("/getUnionAcqMerchantList.action", true, true);
            // Only union-pay requests carry the device position from LocationHelper.
            httpRequest.addParam("position", LocationHelper.getInstance().getPosition());
        }
        httpRequest.setCancelable2(false);
        httpRequest.addParam("mccId", mccId);
        httpRequest.addParam("amount", String.valueOf(amount));
        httpRequest.addParam("pageNo", String.valueOf(pageNum));
        httpRequest.addParam("pageSize", String.valueOf(10));
        httpRequest.addParam("isDnTrans", String.valueOf(dnTrans));
        httpRequest.addContext(this);
        httpRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int actionId, ApiResponse response, Object... params) {
                if (response.success) {
                    JsonObjectWrapper resp = response.data;
                    SystemMccBean systemMccBean = new SystemMccBean();
                    ArrayList<SystemMccBean.ListBean> dataList = new ArrayList<>();
                    Integer totalRecords = resp.getInt("totalRecords");
                    int bottomPageNo = resp.getInt("bottomPageNo");
                    // Stores the server's last page so onLoadMore and batchChoose know where the
                    // walk ends.
                    SelectMcc2Activity.this.bottomPageNo = bottomPageNo;
                    JsonArrayWrapper list = resp.getArray("list");
                    systemMccBean.totalRecords = totalRecords;
                    systemMccBean.list = dataList;
                    // An empty page only switches on the empty view; the rows already shown are
                    // kept.
                    if (list.length() == 0) {
                        refreshLayout.setEmpty(true);
                    } else {
                        refreshLayout.setEmpty(false);
                        // A first page or any batch page starts a fresh list. The old rows are
                        // cleared and the blank placeholder is put back at index 0 before the new
                        // rows are appended below it.
                        if (pageNum == 1 || batchMode) {
                            listBeans.clear();
                            SystemMccBean.ListBean ll = new SystemMccBean.ListBean();
                            listBeans.add(0, ll);
                        }
                        for (int i = 0; i < list.length(); i++) {
                            JsonObjectWrapper item = list.getChild(i);
                            dataList.add(new SystemMccBean.ListBean(item.getInt("acqMerchantId"), item.getString("acqMerchantNo"), item.getString("acqMerchantName")));
                        }
                    }

                    // Compares the field pageNo, which the caller already moved to the requested
                    // page, with the last page. When they are equal, further pull-up loading is
                    // disabled.
                    if (pageNo == bottomPageNo) {
                        refreshLayout.setLoadNoMore(true);
                    } else {
                        refreshLayout.setLoadNoMore(false);
                    }
                    listBeans.addAll(systemMccBean.list);
                    adapter.notifyDataSetChanged();
                } else {
                    // A failed forward load-more gives back the page it claimed, so the next
                    // pull-up asks for the same page again. The pageNo == pageNum check skips this
                    // if a later request has already moved pageNo.
                    if (pageNum > 1 && !batchMode && forward && pageNo == pageNum) pageNo--;
                    layer.showToast(response.respMsg);
                }
                // The indicator to close depends only on the requested page: page 1 ends a
                // refresh, any other page ends a load-more.
                if (pageNum == 1) {
                    refreshLayout.finishRefresh();
                } else {
                    refreshLayout.finishLoadMore();
                }
                // Batch mode lasts for exactly one response, whether it succeeds or fails.
                batchMode = false;
                if (titleBar != null)
                    titleBar.hideLoading();
            }

            @Override
            public void onFailure(int i, String s, int i1, Object... objects) {
                if (titleBar != null) {
                    titleBar.hideLoading();
                }
                // Same page rollback as in the unsuccessful-response branch.
                if (pageNum > 1 && !batchMode && forward && pageNo == pageNum) pageNo--;
                if (pageNum == 1) {
                    refreshLayout.finishRefresh();
                } else {
                    refreshLayout.finishLoadMore();
                }
                batchMode = false;
                layer.showToast(s);
            }
        });
    }


    @Override
    public void onRefresh() {
        batchMode = false;
        forward = true;
        pageNo = 1;
        loadPage(pageNo);
    }

    @Override
    public void onLoadMore() {
        batchMode = false;
        // On the last page, pageNo stays put and forward turns false, so the same page number is
        // requested again. Otherwise pageNo advances and forward is true.
        if (pageNo != bottomPageNo) {
            forward = true;
            pageNo++;
        } else {
            forward = false;
        }
        loadPage(pageNo);

    }

    //随机选
    private void randomChoose() {
        Random random = new Random();

        // nextInt returns 0 up to size-1, and a 0 lands on the placeholder, so it is moved to 1.
        // The first merchant is therefore twice as likely as the others: with 11 entries
        // (placeholder plus ten merchants), position 1 has probability 2/11.
        int i = random.nextInt(listBeans.size());
        if (i == 0) {
            i++;
        }
        returnSelected(i);

    }

    //批量选
    private void batchChoose() {

        // With a single page there is nothing to walk to, so only a toast is shown.
        if (bottomPageNo == 1) {
            layer.showToast("没有其他数据了");
            return;
        }
        // Bounces between page 1 and bottomPageNo, flipping forward on reaching either end. With
        // bottomPageNo 3 and pageNo 1, successive clicks request pages 2, 3, 2, 1, 2.
        if (!forward) {
            pageNo--;
            if (pageNo == 1) {
                forward = true;
            }
        } else if (forward) {
            pageNo++;
            if (pageNo == bottomPageNo) {
                forward = false;
            }
        }
        // The blocking dialog is shown here, and loadPage's callback hides it.
        titleBar.showLoading();
        loadPage(pageNo);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_random:
                randomChoose();
                break;
            case R.id.item_batch:
                // batchMode must be set before batchChoose so that the request it starts replaces
                // the rows.
                batchMode = true;
                batchChoose();
                break;
        }
    }
}
