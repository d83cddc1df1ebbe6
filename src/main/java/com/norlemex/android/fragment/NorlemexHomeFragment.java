/*
 * Builds two grids of home entries, each with its own adapter over the same list the click handler
 * reads, so a click position indexes the right item. Entries load once in onCreateView, from the
 * cached page when it has both lists and otherwise rebuilt locally. A click passes three gates in
 * order: a login session, MainActivity's status query, then openEntry, which maps the entry code
 * to a tab click, a callback screen, a plain screen or a toast.
 */
package com.norlemex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norlemex.android.adapter.HomePageAdapter;
import com.norlemex.android.bean.HomePageBean;
import com.norlemex.android.bean.HomePageItemBean;
import com.norlemex.android.swiper.BalanceCardManagement;
import com.norlemex.android.swiper.BillListActivity;
import com.norlemex.android.swiper.BindDeviceSelectActivity;
import com.norlemex.android.swiper.CardManagerActivity;
import com.norlemex.android.swiper.MainActivity;
import com.norlemex.android.swiper.MyMessageActivity;
import com.norlemex.android.swiper.QRCodeOpenActivity;
import com.norlemex.android.swiper.QRMoneySetActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.T1AuthMainActivity;
import com.norlemex.android.swiper.TransactionQueryActivity;
import com.norlemex.android.ui.UIBaseFragment;
import com.norlemex.android.util.HomeDataLoader;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.PrefsHelper;
import com.norlemex.android.util.Session2;

import java.util.ArrayList;

/**
 * 首页: the quick and common entries of the home page. They come from the page the server sent at
 * login (/getFirstPage.action, kept as "HomePageBean"), else from the app's own arrays
 * (homeQuick*, homeCommon*). A click first has MainActivity refresh the merchant's status, then
 * opens the entry's screen by its code.
 */
public class NorlemexHomeFragment extends UIBaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "NorlemexHomeFragment";

    private GridView quickGrid;
    private GridView commonGrid;
    /**
     * Start empty and are replaced in onCreateView by the page's lists; those same objects then
     * back the adapters.
     */
    private ArrayList<HomePageItemBean> quickItems = new ArrayList<>();
    private ArrayList<HomePageItemBean> commonItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(R.layout.fragment_home, container, savedInstanceState);
        // initTitleBar() here only looks the title view up; the text comes from setTitle next.
        uiLayer.initTitleBar();
        uiLayer.setTitle("首页");

        HomePageBean homePage = (HomePageBean) PrefsHelper.getObject("HomePageBean");
        // A missing list rebuilds the whole page locally, so both grids come from one source,
        // never a mix of cache and local arrays.
        if (homePage == null || homePage.getQuick() == null || homePage.getCommon() == null) {
            homePage = HomeDataLoader.buildHomePage(getActivity());
        }
        quickItems = homePage.getQuick();
        commonItems = homePage.getCommon();

        quickGrid = (GridView) view.findViewById(R.id.home_quick_grid);
        commonGrid = (GridView) view.findViewById(R.id.home_common_grid);
        quickGrid.setAdapter(new HomePageAdapter(getActivity(), quickItems));
        commonGrid.setAdapter(new HomePageAdapter(getActivity(), commonItems));
        quickGrid.setOnItemClickListener(this);
        commonGrid.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a session the user is signed off and nothing opens.
        if (uiLayer.getSession() == null) {
            uiLayer.handleNoSession();
            return;
        }
        // The status query clicks this item again once it has answered.
        if (((MainActivity) getActivity()).queryStatusThenClick(view, position, (GridView) parent)) {
            return;
        }
        // Any parent other than quickGrid is taken as commonGrid; position indexes the list given
        // to that grid's adapter.
        HomePageItemBean item = (parent == quickGrid ? quickItems : commonItems).get(position);
        NorlemexLog.info(TAG, "home entry " + item.getCode());
        openEntry(item.getCode());
    }

    /**
     * code must not be null, since a switch on a null String throws NullPointerException; a code
     * not listed shows a coming-soon toast and opens nothing.
     */
    private void openEntry(String code) {
        Class<?> target = null;
        switch (code) {
            case "SKSK": // 刷卡收款: the receipt tab
                // Switches tab by clicking the host's bottom-bar view, so the host layout must
                // contain main_receipt_bottom_layout or this throws NullPointerException.
                getActivity().findViewById(R.id.main_receipt_bottom_layout).performClick();
                return;
            case "SMSK": // 扫码收款: with the merchant's channel states; its result comes back through here
                Session2 session = uiLayer.getSession();
                // A status key absent from the session is passed as -1.
                uiLayer.startCallbackActivity(new Intent(getActivity(), QRMoneySetActivity.class)
                        .putExtra("wechatStatus", session.getInt("wechatStatus", -1))
                        .putExtra("aliStatus", session.getInt("aliStatus", -1)));
                return;
            case "JYCX": // 交易查询
                target = TransactionQueryActivity.class;
                break;
            case "ZDCX": // 账单查询
                target = BillListActivity.class;
                break;
            case "XYK": // 信用卡
                target = CardManagerActivity.class;
                break;
            case "JSK": // 结算卡
                target = BalanceCardManagement.class;
                break;
            case "ZZRZ": // 资质认证
                target = T1AuthMainActivity.class;
                break;
            case "BDSB": // 绑定设备
                target = BindDeviceSelectActivity.class;
                break;
            case "SMKT": // 开通扫码
                target = QRCodeOpenActivity.class;
                break;
            case "XXZX": // 消息中心
                target = MyMessageActivity.class;
                break;
            default:
                uiLayer.showToast("敬请期待");
                return;
        }
        // Plain start: unlike SMSK, these screens hand no result back through the callback chain.
        uiLayer.startActivity(new Intent(getActivity(), target));
    }
}
