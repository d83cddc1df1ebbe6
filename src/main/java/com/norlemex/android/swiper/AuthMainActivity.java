/*
 * Base screen for a list of verification steps, each row showing a title, an icon and a review
 * status read from SessionHelper. Subclasses supply icons, names, a status URL, a target activity
 * and an offset; the offset shifts row positions into SessionHelper.STATUS_KEYS, and offsets 0 and
 * 4 get their own handling. onCreate builds the rows once and sizes the list to fit them, and
 * onResume rebinds so statuses are read again. onRefresh fetches fresh status and reason texts and
 * stores them in the session. Tapping a row opens the target activity, shows a closure reason, or,
 * for rows past the status keys, opens card management.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.norlemex.android.adapter.BaseListAdapter;
import com.norlemex.android.adapter.ViewHolder;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.views.LoadMoreListView;
import com.norlemex.android.views.SwipeAndLoadMoreListView;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.List;

public abstract class AuthMainActivity extends UIBaseActivity implements AdapterView.OnItemClickListener,
        LoadMoreListView.CanLoadMoreChecker, SwipeAndLoadMoreListView.LoadingListener {

    /**
     * Replaced on every refresh and tagged with this activity.
     */
    protected HttpRequest request;
    private int[] itemIcons;
    private String[] itemNames;
    private String url;
    /**
     * Activity started for a tapped row whose status is anything other than SUSPEND.
     */
    Class activityClass;
    /**
     * Added to a row position to index SessionHelper's status keys; for example offset 4 and row 1
     * use key 5.
     */
    protected int offset = 0;
    /**
     * Set during binding when offset is 0 and any bound row is UNSUBMIT; reset in onResume and
     * passed to the step screen.
     */
    private boolean hasUnSubmitStatus;

    protected BaseListAdapter<AuthItem> adapter;

    /**
     * Icons and names are read by buildItems inside onCreate, so they must be set before this
     * onCreate runs.
     */
    public void setItemIcons(int[] itemIcons) {
        this.itemIcons = itemIcons;
    }

    public void setItemNames(String[] itemNames) {
        this.itemNames = itemNames;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTargetActivity(Class activityClass) {
        this.activityClass = activityClass;
    }

    protected SwipeAndLoadMoreListView listView;
    private LoadMoreListView loadMoreListView;

    /**
     * Backing list shared with the adapter; buildItems refills it in place, so the adapter keeps
     * the same list.
     */
    protected List<AuthItem> items = new ArrayList<AuthItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layer.setContentView(R.layout.activity_auth_main);

        layer.getBackButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView = (SwipeAndLoadMoreListView) layer.getBodyView();
        // Swipe refresh is switched off here; onRefresh runs only when the list view reports a
        // refresh.
        listView.setEnableSwipeRefresh(false);
        listView.setOnLoadingListener(this);
        listView.setContentCanLoadMoreListener(this);
        adapter = new BaseListAdapter<AuthItem>(AuthMainActivity.this, items,
                R.layout.item_auth_main) {
            @Override
            public boolean isEnabled(int position) {
                // With offset 4, row 1 is clickable only once row 0 has a status other than
                // UNSUBMIT, and row 2 only once rows 0 and 1 are both VERIFIED. For example, row 0
                // SUBMITTED and row 1 VERIFIED leave row 2 disabled. Every other case uses the
                // adapter's default.
                if (offset == 4){
                    // 获取上一个状态,如果上一个状态没有填写或是没通过之前都不能点击
                    if(position == 1){
                        SessionHelper.AuthStatus statusId0 = SessionHelper.getAuthStatusAt(0, offset,
                                layer);
                        NorlemexLog.info("xsw", "获取上一个状态");
                        // A null status counts the same as not submitted.
                        if (statusId0 == null || statusId0 == SessionHelper.AuthStatus.UNSUBMIT) {
                            return false;
                        }
                        return true;
                    }else if (position ==2){
                        SessionHelper.AuthStatus statusId0 = SessionHelper.getAuthStatusAt(0, offset,
                                layer);
                        NorlemexLog.info("xsw", "position==2  statusId0");
                        SessionHelper.AuthStatus statusId1 = SessionHelper.getAuthStatusAt(1, offset,
                                layer);
                        NorlemexLog.info("xsw", "position==2  statusId1");
                        if (statusId0 != SessionHelper.AuthStatus.VERIFIED || statusId1 != SessionHelper.AuthStatus.VERIFIED) {
                            return false;
                        }
                        return true;
                    }
                }
                return super.isEnabled(position);
                 }

            @Override
            public void bindView(ViewHolder holder, AuthItem item) {
                holder.setText(R.id.auth_main_item_name, item.getTitle());
                holder.setImageResource(R.id.auth_main_item_icon, item.getIconRes());

                // AuthItem does not override equals, so indexOf finds this exact object's row.
                final int index = items.indexOf(item);
                // Rows past the end of the status keys get no status label.
                if ((offset + index) < SessionHelper.STATUS_KEYS.length) {
                    SessionHelper.AuthStatus status = SessionHelper.getAuthStatusAt(index, offset,
                            layer);
                    NorlemexLog.info("xsw", "convert");
                    if (status == null) {
                        // Returning here also skips the offset-4 enabled update below.
                        return;
                    }
                    switch (status) {
                        case UNSUBMIT:
                            holder.setText(R.id.auth_main_item_tv_verification_status, "未认证");
                            holder.setVisibility(R.id.auth_main_item_tv_verification_status, View.VISIBLE);
                            holder.setVisibility(R.id.auth_main_item_iv_approved_icon, View.GONE);

                            // Only the offset-0 list sets hasUnSubmitStatus.
                            if (offset == 0) {
                                hasUnSubmitStatus = true;
                            }
                            break;
                        case VERIFIED:
                            holder.setVisibility(R.id.auth_main_item_tv_verification_status, View.GONE);
                            holder.setVisibility(R.id.auth_main_item_iv_approved_icon, View.VISIBLE);
                            break;
                        case INVALID:
                            holder.setText(R.id.auth_main_item_tv_verification_status, "审核失败");
                            holder.setVisibility(R.id.auth_main_item_tv_verification_status, View.VISIBLE);
                            holder.setVisibility(R.id.auth_main_item_iv_approved_icon, View.GONE);
                            break;
                        case SUBMITTED:
                            // A submitted row's label is disabled and loses its compound
                            // drawables, unlike the other states.
                            holder.setItemEnabled(R.id.auth_main_item_tv_verification_status, false);
                            holder.setText(R.id.auth_main_item_tv_verification_status, "审核中");
                            holder.setVisibility(R.id.auth_main_item_tv_verification_status, View.VISIBLE);
                            holder.setCompoundDrawables(R.id.auth_main_item_tv_verification_status, null, null, null, null);
                            holder.setVisibility(R.id.auth_main_item_iv_approved_icon, View.GONE);
                            break;
                        case SUSPEND:
                            holder.setText(R.id.auth_main_item_tv_verification_status, "已关闭");
                            holder.setVisibility(R.id.auth_main_item_tv_verification_status, View.VISIBLE);
                            holder.setVisibility(R.id.auth_main_item_iv_approved_icon, View.GONE);
                            break;
                        default:
                            NorlemexLog.error("AuthMainActivity", "T1/D0状态错误   " + index);
                            break;
                    }
                }
                // With offset 4, the whole row's enabled state follows isEnabled, so gated rows
                // also look disabled.
                if(offset == 4){
                    holder.setItemEnabled(R.id.auth_main_item_icon,isEnabled(index));
                    boolean enabled = isEnabled(index);
                    holder.setEnabled(enabled);

                    NorlemexLog.info("xsw",index +"位置的 enabled 为："+ enabled + "   clickable 为："+ holder.getRootView().isClickable()
                    +"   focusable 为："+ holder.getRootView().isFocusable() );
                }

            }
        };
        listView.setAdapter(adapter);
        loadMoreListView = listView.getLoadMoreListView();
        loadMoreListView.setOnItemClickListener(this);
        // Rows are built before sizing so that adjustListHeight measures them.
        buildItems();

        // The height is computed once here; a later change in row count does not resize the list.
        adjustListHeight();
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Gives the list a fixed height: the sum of its rows' measured heights plus one divider
     * between each pair of rows. For example, three 60 px rows with a 1 px divider give 60*3 + 1*2
     * = 182. The result is set on the outer SwipeAndLoadMoreListView as LinearLayout params.
     */
    private void adjustListHeight() {
        ListAdapter listAdapter = loadMoreListView.getAdapter();
        if (listAdapter == null)
            return;

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, loadMoreListView);
            // measure(0, 0) passes MeasureSpec UNSPECIFIED on both axes, so each row reports its
            // natural size.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = loadMoreListView.getLayoutParams();
        params.height = totalHeight
                + (loadMoreListView.getDividerHeight() * (listAdapter.getCount() - 1));

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(params);
        listView.setLayoutParams(params2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before rebinding so the flag reflects only the statuses seen in this pass.
        hasUnSubmitStatus = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.finishWithTransition();
    }

    @Override
    public void onRefresh() {
        NorlemexLog.info("AuthMainActivity", "onRefresh");
        requestSessionStatus();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Session2 session = layer.getSession();
        if (session == null) {
            layer.redirectToLogin();
        } else {
            NorlemexLog.error("xsw", "onItemClick：   position：" + position + "  offset：" + offset);
            Intent intent = null;
            // Rows within the status keys open their step; rows beyond them lead to card
            // management, gated by merchant state.
            if ((offset + position) < SessionHelper.STATUS_KEYS.length) {
                SessionHelper.AuthStatus status = SessionHelper.getAuthStatusAt(position, offset,
                        layer);
                NorlemexLog.debug("xsw", "被点击条目的 status:" + status);
                if (status == null) {
                    return;
                }
                if (status == SessionHelper.AuthStatus.SUSPEND) {
                    // These reason texts are the ones handleSessionResult stored; the offset-4
                    // list reads its own key.
                    String reason = session.getString(offset == 4 ? "d0AccountReason" : "accountReason");
                    NorlemexLog.debug("xsw", "已关停reason:" + reason);
                    if (!TextUtils.isEmpty(reason)) {
                        AppUtils.showAlert(asContext(), reason);
                    }
                    return;
                } else {
                    intent = new Intent(this, activityClass);
                    // The raw row position, not the offset-adjusted index, is passed as "type".
                    intent.putExtra("type", position);
                    intent.putExtra("hasUnSubmitStatus", hasUnSubmitStatus);
                }
            } else {
                // 跳到卡管理页面
                SessionHelper.MerchantState state = SessionHelper.MerchantState.fetchStatus(layer);
                // Only D0_PASSED opens card management; LOG_OUT does nothing, and any other state
                // shows a toast asking the user to finish the earlier steps.
                switch (state) {
                    case D0_PASSED:
                        intent = new Intent(this, CardManagerActivity.class);
                        break;
                    case LOG_OUT:
                        break;
                    default:
                        layer.showToast("您尚未完成及时付资质认证，请先完成上两步！");
                        break;
                }
            }
            if (intent != null) {
                layer.startPage(intent);
            }
        }
    }

    /**
     * Pairs icon i with name i, so itemNames must have at least as many entries as itemIcons.
     */
    protected void buildItems() {
        items.clear();
        for (int i = 0; i < itemIcons.length; i++) {
            AuthItem item = new AuthItem(itemIcons[i], itemNames[i]);
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    protected class AuthItem {
        private int iconRes;
        private String title;

        public int getIconRes() {
            return iconRes;
        }

        public String getTitle() {
            return title;
        }

        public AuthItem(int res, String title) {
            this.iconRes = res;
            this.title = title;
        }
    }

    @Override
    public boolean canLoadMore() {
        // Paging is never offered, which is why onLoadMore is empty.
        return false;
    }

    private void requestSessionStatus() {
        request = new HttpRequest(url, true, true);
        request.setCancelable2(false);
        request.setTag(this);

        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {

            @Override
            public void onSuccess(int id, ApiResponse result, Object... args) {
                if (result.success) {
                    JsonObjectWrapper jo = result.data;
                    String status = jo.getString("status");
                    // The status is saved before rebinding, so the rows read the new values.
                    SessionHelper.saveAuthStatus(layer, status);
                    adapter.notifyDataSetChanged();
                    NorlemexLog.error("AuthMainActivity", "主动拉取用户session状态成功！！！status是" + status
                            + "respMsg：" + result.respMsg);
                    handleSessionResult(result);
                } else if (!"MERCHANT_OPRACTOR_NOT_FOUND".equals(result.respCode)) {
                    layer.showToast("失败：" + result.respMsg);
                }
                // Called on every success path and in onFailure, so the refresh indicator always
                // stops.
                listView.finishRefresh();
            }

            @Override
            public void onFailure(int id, String errorMsg, int code, Object... args) {
                listView.finishRefresh();
                NorlemexLog.error("AuthMainActivity", "下拉用户session数据失败 错误码：" + code + "    错误信息："
                        + errorMsg);
            }
        });
    }

    /**
     * Copies reason texts from the response into session attributes, which onItemClick reads for
     * suspended rows. Offset 0 stores four reasons. Offset 4 stores handIdCardReason, and stores
     * its accountReason under d0AccountReason so it does not overwrite the offset-0 value.
     */
    private void handleSessionResult(ApiResponse response) {
        JsonObjectWrapper jo = response.data;
        Session2 session = layer.getSession();
        if (session == null) {
            layer.redirectToLogin();
        } else {
            if (offset == 0) {
                String realReason = jo.getString("realReason");
                String merchantReason = jo.getString("merchantReason");
                String accountReason = jo.getString("accountReason");
                String signatureReason = jo.getString("signatureReason");
                session.setAttribute("realReason", realReason);
                session.setAttribute("merchantReason", merchantReason);
                session.setAttribute("accountReason", accountReason);
                session.setAttribute("signatureReason", signatureReason);
                NorlemexLog.info("xsw", "realReason：" + session.getString("realReason") + "   merchantReason："
                        + session.getString("merchantReason") + "   accountReason："
                        + session.getString("accountReason") + "   signatureReason："
                        + session.getString("signatureReason"));
            } else if (offset == 4) {
                String handIdCardReason = jo.getString("handIdCardReason");
                String accountReason_d0 = jo.getString("accountReason");
                session.setAttribute("handIdCardReason", handIdCardReason);
                session.setAttribute("d0AccountReason", accountReason_d0);
                NorlemexLog.info("xsw", "handIdCardReason：" + session.getString("handIdCardReason")
                        + "   accountReason：" + session.getString("d0AccountReason"));
            } else {
                NorlemexLog.error("xsw", getClass().getSimpleName() + "：offset数值有问题");
            }
        }
    }

}
