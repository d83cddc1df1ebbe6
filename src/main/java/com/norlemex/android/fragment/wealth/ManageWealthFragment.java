/*
 * Lists wealth products page by page from "/hdb/getProductList", with pull-to-refresh and
 * load-more. Products are merged into a map keyed by sid, so a product that arrives again replaces
 * its earlier entry instead of being added twice. The adapter reads a list copied from that map.
 * When the first product of page 1 has productType "0", it is drawn as a header row with its own
 * layout and left out of the page count. Each buy button checks the session and review state, then
 * passes the product to CurrentEarningsActivity or RegularEarningsActivity through a named
 * session.
 */
package com.norlemex.android.fragment.wealth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.MainActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.wealth.AccountInfoActivity;
import com.norlemex.android.swiper.wealth.CurrentEarningsActivity;
import com.norlemex.android.swiper.wealth.RegularEarningsActivity;
import com.norlemex.android.ui.UIBaseFragment;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.views.LoadMoreListView;
import com.norlemex.android.views.SwipeAndLoadMoreListView;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ManageWealthFragment extends UIBaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, LoadMoreListView.CanLoadMoreChecker, SwipeAndLoadMoreListView.LoadingListener {
    private SwipeAndLoadMoreListView listView;
    private WealthListAdapter adapter;
    private HttpRequest request;
    private ImageView emptyImageView;
    /**
     * LinkedHashMap keeps the order in which sids first arrived; putting an existing sid again
     * swaps the value but keeps its place.
     */
    private LinkedHashMap<String, JsonObjectWrapper> productMap = new LinkedHashMap<>();
    private int page = 1;//当前页码
    private int pageSize = 10;//每页条数
    private int headerCount = 0;
    private int loadedPage = 0;//刷新后已加载的页码
    private int totalPages = 0;//总页数
    /**
     * Copy of the productMap values that the adapter and the click handler index into;
     * refreshItems() replaces it after each merge.
     */
    private List<JsonObjectWrapper> items = new ArrayList<>();

    /**
     * Views of a non-header row, kept as the row's tag so a reused row skips the lookups.
     */
    class WealthItemHolder {
        public TextView title;
        public Button buy;
        public TextView sale;
        public TextView surplus;
        public TextView deadline;
        public TextView earning;
        public TextView phase;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        uiLayer.setTitle("理财");
        listView = (SwipeAndLoadMoreListView)uiLayer.getContentView();
        adapter = new WealthListAdapter();
        listView.setOnLoadingListener(this);
        listView.setContentCanLoadMoreListener(this);
        listView.setAdapter(adapter);
        listView.setPressed(false);
        emptyImageView = (ImageView) view.findViewById(R.id.manage_wealth_image_view);
        ImageView user = uiLayer.getTitleRightImageView();
        user.setImageResource(R.drawable.manage_weath_user);
        // The title bar's right image opens the account info screen.
        user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AccountInfoActivity.class);
                uiLayer.openActivity(intent);
            }
        });
    }

    @Override public void onFragmentFirstLayout() {
        NorlemexLog.info("ManageWealthFragment", "onFragmentFirstLayout");
        listView.startRefresh();
    }

    private void requestProducts() {
        if (getActivity() == null) {
            listView.finishRefresh();
            return;
        }
        NorlemexLog.info("ManageWealthFragment", "doRequest");

        request = new HttpRequest("/hdb/getProductList", true, true);
        request.setCancelable2(false);

        request.addParam("page", "" + page);
        request.addParam("pageSize", "" + pageSize);

        request.addCommonParams(getActivity());

        // refreshType is 0 for the first page and 1 for later ones, and it goes with the request
        // to executeWithTag.
        int refreshType = (page == 1 ? 0 : 1);

        request.executeWithTag(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... extras) {
                if (response.success) {
                    // The map is emptied only when this statusCode is 0; otherwise new products
                    // merge with those already held.
                    if (statusCode == 0) {//重刷时清空已有数据
                        productMap.clear();
                    }
                    loadedPage = page;
                    appendProducts(response.data);
                } else {
                    uiLayer.showToast(response.respMsg);
                }
                listView.finishRefresh();
            }

            @Override
            public void onFailure(int errorCode, String message, int statusCode, Object... extras) {
                uiLayer.showToast(message);
                listView.finishRefresh();
            }
        }, refreshType);
    }

    private void refreshItems() {
        items = new ArrayList<>(productMap.values());
        adapter.notifyDataSetChanged();
    }

    /**
     * Merges one page of products and recomputes the page count from the reply's total. An empty
     * array shows the empty image in place of the list and leaves the map and page counts as they
     * were.
     */
    private void appendProducts(JsonObjectWrapper data) {
        JsonArrayWrapper productArray = data.getArray("data");
        int total = data.getInt("total");
        int count = productArray.length();
        if (count <= 0) {
            emptyImageView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyImageView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The header is decided only on page 1, from its first product; later pages keep the
            // value.
            if (page == 1 && count > 0) {//刷新第一页时, 计算头部head的个数
                headerCount = 0;
                String productType = productArray.getChild(0).getString("productType");
                if (productType.equals("0")) {//活期产品为头部head
                    headerCount = 1;
                }
            }
            // For example, a total of 21 with a header gives ceil(20 / 10) = 2 pages, and a total
            // of 25 without one gives ceil(2.5) = 3.
            totalPages = (int) Math.ceil((double) (total - headerCount) / pageSize);//计算总page数
            for (int i = 0; i < count; i++) {
                JsonObjectWrapper child = productArray.getChild(i);
                productMap.put(child.getString("sid"), child);
            }
            refreshItems();

        }
    }

    /**
     * Builds the term text: termCate "2" gives months and any other value gives days, so ("6",
     * "2") gives "6个月". A term that does not parse as an integer, null included, is logged and
     * shown as 0, as in "0天".
     */
    private String formatTerm(String term, String termCate) {
        String dueUnit = "天";
        int number = 0;
        if ("2".equals(termCate)) {//日期单位,"2"为月,其余为天
            dueUnit = "个月";
        }
        try {
            number = Integer.valueOf(term);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number + dueUnit;
    }

    @Override public void onRefresh() {
        NorlemexLog.info("ManageWealthFragment", "onRefresh");
        // The map is not cleared here, so old products stay on screen until the page-1 reply
        // arrives.
        page = 1;
        requestProducts();
    }

    /**
     * Without a session the user is sent to login. With a session whose t1AllPassed is false, the
     * review-pending prompt is shown. Only otherwise does a buy button open a product screen.
     */
    @Override public void onClick(View v) {
        Session2 session = uiLayer.getSession();
        if (session != null) {
            if (!session.getBoolean("t1AllPassed")) {
                ((MainActivity) getActivity()).showReviewPending();
            } else {
                switch (v.getId()) {
                    case R.id.manage_weal_main_item_0_buy: {//活期
                        // The current-product button reads position 0, since only the header row
                        // uses this layout.
                        JsonObjectWrapper joItem = items.get(0);
                        String sid = joItem.getString("sid");
                        Intent intent = new Intent(getActivity(), CurrentEarningsActivity.class);
                        // The product and its sid reach the next screen through a session obtained
                        // under that screen's name rather than through intent extras.
                        Session2 session2 = SessionManager.obtain("EarningsActivity", 3000L);
                        session2.setAttribute("json", joItem);
                        session2.setAttribute("sid", sid);
                        uiLayer.startActivity(intent);
                        break;
                    }
                    case R.id.manage_weal_main_item_1_buy: {//定期
                        // The tag is the row position that getView() set on the button.
                        Integer tag = (Integer) v.getTag();
                        JsonObjectWrapper joItem = items.get(tag);
                        String sid = joItem.getString("sid");
                        Intent intent = new Intent(getActivity(), RegularEarningsActivity.class);
                        Session2  session2 = SessionManager.obtain("RegularEarningsActivity", 3000L);
                        session2.setAttribute("json", joItem);
                        session2.setAttribute("sid", sid);
                        uiLayer.startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            uiLayer.showToast("您已掉线");
            uiLayer.goToLogin();
        }
    }

    /**
     * A running request is cancelled when the fragment pauses; the field still refers to it
     * afterwards.
     */
    @Override public void onPause() {
        super.onPause();
        if (request != null && request.isRunning()) {
            request.cancel();
        }
    }

    @Override
    public void onLoadMore() {
        // Only a successful reply advances loadedPage, so counting from it means that if page 3
        // fails with page 2 loaded, the next load-more asks for page 3 again.
        page = loadedPage + 1;
        requestProducts();
    }

    @Override
    public boolean canLoadMore() {
        // Load-more stays available while fewer pages than the computed total have loaded; with
        // totalPages 2 it stops once page 2 has arrived.
        return loadedPage < totalPages;
    }

    private class WealthListAdapter extends BaseAdapter {

        @Override public int getCount() {
            return items.size();
        }

        @Override public Object getItem(int position) {
            return items.get(position);
        }

        @Override public long getItemId(int position) {
            // The id is just the position.
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            JsonObjectWrapper product = items.get(position);
            String productType = product.getString("productType");
            Button buy;
            // The header layout is used only at position 0 for a product of type "0" and is
            // inflated fresh each time. Its "0" tag marks it so other rows never reuse it.
            if (position == 0 && "0".equals(productType)) {//第一项head,活期产品
                convertView = View.inflate(getActivity(), R.layout.item_manage_wealth_main_0, null);
                TextView tv0 = (TextView) convertView.findViewById(R.id.manage_weal_main_item_0_earning_0_tv);
                TextView tv1 = (TextView) convertView.findViewById(R.id.manage_weal_main_item_0_earning_1_tv);
                buy = (Button) convertView.findViewById(R.id.manage_weal_main_item_0_buy);
                String rate = product.getString("rate");
                // The rate is split after its first character, so "4.25" shows "4" and ".25%";
                // rate must have at least one character.
                tv0.setText(rate.substring(0, 1));
                tv1.setText(rate.substring(1) + "%");
                convertView.setTag("0");
            } else {
                WealthItemHolder holder;
                // A recycled view is reused only when its tag is a holder, not the header's "0".
                if (convertView == null || convertView.getTag().equals("0")) {//复用的convertview不匹配
                    convertView = View.inflate(getActivity(), R.layout.item_manage_wealth_main_1, null);
                    holder = new WealthItemHolder();
                    holder.buy = (Button) convertView.findViewById(R.id.manage_weal_main_item_1_buy);
                    holder.title = (TextView) convertView.findViewById(R.id.manage_weal_main_item_1_title_tv);
                    holder.sale = (TextView) convertView.findViewById(R.id.manage_weal_main_item_1_sale);
                    holder.surplus = (TextView) convertView.findViewById(R.id.manage_weal_main_item_1_surplus);
                    holder.deadline = (TextView) convertView.findViewById(R.id.manage_weal_main_item_1_deadline);
                    holder.earning = (TextView) convertView.findViewById(R.id.manage_weal_main_item_1_earning);
                    holder.phase = (TextView) convertView.findViewById(R.id.manage_weal_main_item_1_phase);
                    convertView.setTag(holder);
                } else
                    holder = (WealthItemHolder) convertView.getTag();

                buy = holder.buy;
                String title = product.getString("title");
                holder.title.setText(title);
                // Both amounts are formatted by formatCentsWithCommas with 元 appended.
                holder.sale.setText(AppUtils.formatCentsWithCommas(product.getLong("allAmount")) + "元");//项目金额
                holder.surplus.setText(AppUtils.formatCentsWithCommas(product.getLong("canBuyAmount")) + "元");//可投项目金额
                holder.earning.setText(product.getString("rate"));//预估年化收益率
                holder.deadline.setText(formatTerm(product.getString("term"), product.getString("termcate")));
                holder.phase.setText("第" + product.getInt("index") + "期");
            }
            // Each button gets its row position as tag and the fragment as listener, and onClick
            // uses the tag to pick the item.
            buy.setTag(position);
            buy.setOnClickListener(ManageWealthFragment.this);
            return convertView;
        }
    }
}
