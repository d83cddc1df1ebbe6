/*
 * Lists the user's messages fetched through AppUtils.requestMessage, lets the user filter them by
 * type from a drop-down under the title, and opens a detail page when a row is tapped. Each
 * successful refresh splits the response body into three cached lists: all, newsType 0 and
 * newsType 1. shownMessages, the list the adapter renders, is then refilled from one of them
 * according to currentType, so switching the filter needs no new request. A refresh runs on first
 * layout and on resume while refreshPending is false. A static clickLocked flag blocks repeat taps
 * until MyMessageDetailActivity clears it.
 */
package com.norlemex.android.swiper;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norlemex.android.adapter.BaseListAdapter;
import com.norlemex.android.adapter.ViewHolder;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.views.FadeAnimator;
import com.norlemex.android.views.LoadMoreListView;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.android.views.SwipeAndLoadMoreListView;

import java.util.ArrayList;
import java.util.List;

public class MyMessageActivity extends UIBaseActivity
        implements DialogInterface.OnCancelListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        LoadMoreListView.CanLoadMoreChecker, SwipeAndLoadMoreListView.LoadingListener {
    private SwipeAndLoadMoreListView messageList;
    private BaseListAdapter<JsonObjectWrapper> adapter;
    /**
     * Backing list handed to the adapter, so it is only ever cleared and refilled in place;
     * assigning a new list here would leave the adapter rendering the old one.
     */
    private List<JsonObjectWrapper> shownMessages = new ArrayList<>();
    private List<JsonObjectWrapper> allMessages = new ArrayList<>();
    /**
     * Cache of messages whose newsType is 0; noticeMessages below holds newsType 1, and
     * allMessages holds both in response order.
     */
    private List<JsonObjectWrapper> billboardMessages = new ArrayList<>();
    private List<JsonObjectWrapper> noticeMessages = new ArrayList<>();

    private TextView titleView;
    private PopupWindow typePopup = null;
    private TextView allTypeView;
    private TextView billboardTypeView;
    private TextView businessNoticeTypeView;
    private ViewGroup popupView;
    /**
     * Active filter: 0 shows billboardMessages, 1 shows noticeMessages, and any other value (2 at
     * start) shows allMessages; loadMessages reads it so a refresh keeps the chosen filter.
     */
    private int currentType = 2;
    private View shadeView;
    private TextView noMsgHintView;

    boolean refreshPending;
    /**
     * Static so MyMessageDetailActivity can reset it from its onLayerReady; it stays true from a
     * tap until that page is ready.
     */
    public static boolean clickLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layer.setContentView(R.layout.activity_mymessage);//画动态壳子的内容区域，并获取壳子属性

        shadeView = findViewById(R.id.shade);

        noMsgHintView = (TextView) findViewById(R.id.tv_no_msg_hint);
        noMsgHintView.setVisibility(View.GONE);

        messageList = (SwipeAndLoadMoreListView) layer.getContentView();
        messageList.setOnLoadingListener(this);
        messageList.setContentCanLoadMoreListener(this);


        adapter = new BaseListAdapter<JsonObjectWrapper>(this, shownMessages, R.layout.item_mymessage_listview) {
            @Override
            public void bindView(ViewHolder holder, JsonObjectWrapper item) {
                ViewHolder vh = holder;
                vh.setText(R.id.message_name, item.getString("title"));
                String createTime = item.getString("createTimeStr");
                // createTimeStr arrives in the compact format and is reformatted for display.
                vh.setText(R.id.message_time, DateUtils.convertDate(DateUtils.COMPACT_DATE_TIME_FORMAT, DateUtils.DATE_TIME_FORMAT, createTime));
                int isRead = item.getInt("isRead");
                // isRead 0 marks an unread message; INVISIBLE rather than GONE keeps the icon's
                // space so rows stay aligned.
                if (isRead == 0) {
                    vh.setVisibility(R.id.no_read_icon, View.VISIBLE);
                } else {
                    vh.setVisibility(R.id.no_read_icon, View.INVISIBLE);
                }
            }
        };
        messageList.setAdapter(adapter);

        messageList.getLoadMoreListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clickLocked) {
                    layer.showToast("请勿重复点击");
                    NorlemexLog.info("dev", "重复点击   " + System.currentTimeMillis());
                } else {
                    // Set before the request and the page start so a second tap arriving before
                    // the detail page is ready only shows a toast.
                    clickLocked = true;
                    NorlemexLog.info("dev", "访问网络  " + System.currentTimeMillis());
                    String newsId = shownMessages.get(position).getString("newsId");
                    // Reports the tapped message by newsId with false as the flag, unlike the list
                    // load, which passes null and true; only failures are shown, and the detail
                    // page opens without waiting for this reply.
                    AppUtils.requestMessage(layer, newsId, false, new AppUtils.Callback() {
                        @Override
                        public void onUnreadCount(int unreadCount) {

                        }

                        @Override
                        public void onResponse(ApiResponse response) {
                            if (!response.success) {
                                layer.showToast(response.respMsg);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            layer.showToast(msg);
                        }
                    });

                    Intent intent = new Intent(MyMessageActivity.this, MyMessageDetailActivity.class);
                    // The detail page parses this JSON string back into title, content, time,
                    // newsType and link fields.
                    intent.putExtra("json", shownMessages.get(position).toString());
                    layer.startPage(intent);
                }
            }
        });

        titleView = layer.getTitleView();
        layer.getBackButton().setOnClickListener(this);

        Drawable drawable = getResources().getDrawable(R.drawable.down);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set from
        // its minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        titleView.setText("我的消息");
        titleView.setCompoundDrawables(null, null, drawable, null);
        titleView.setCompoundDrawablePadding(20);
        titleView.setOnClickListener(this);
        titleBar = new LoadingDialog(this);
        titleBar.setOnCancelListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NorlemexLog.info("dev", getClass().getSimpleName() + "  onResume");
        // Refreshes on each resume unless a refresh is marked pending, so read states changed on
        // the detail page show on return.
        if (!refreshPending) {
            onRefresh();
        }
    }

    @Override
    public void onLayerReady() {
        super.onLayerReady();
        NorlemexLog.info("dev", getClass().getSimpleName() + "  onActivityFirstLayout");
        // Starts the list's refresh indicator once the layer has its first layout.
        messageList.startRefresh();
        refreshPending = false;
    }

    @Override
    public void onRefresh() {
        noMsgHintView.setVisibility(View.GONE);
        loadMessages();
    }

    private void loadMessages() {
        AppUtils.requestMessage(layer, null, true, new AppUtils.Callback() {
            @Override
            public void onUnreadCount(int unreadCount) {

            }

            @Override
            public void onResponse(ApiResponse response) {
                // Stops the refresh indicator before any branch, so it ends on success, server
                // failure and bad body alike.
                messageList.finishRefresh();

                if (response.success) {
                    JsonArrayWrapper body = response.data.getArray("body");
                    NorlemexLog.info("dev", "body is null?  " + (body == null));
                    // A missing body is treated as an error, while an empty body (below) gets the
                    // plain "no messages" hint.
                    if (body == null) {
                        showNoMsgHint(R.string.no_msg_hint_err);
                    } else if (body.length() > 0) {
                        // All four lists are cleared only when the body has items; on an empty
                        // body the previous rows stay and showNoMsgHint leaves them visible.
                        shownMessages.clear();
                        allMessages.clear();
                        billboardMessages.clear();
                        noticeMessages.clear();
                        for (int i = 0; i < body.length(); i++) {
                            JsonObjectWrapper child = body.getChild(i);
                            if (child == null) {
                                NorlemexLog.info("dev", "body集合中的第" + i + "个元素是空的");
                            } else {
                                int newsType = child.getInt("newsType");
                                // Excluded types are dropped first, and any type other than 0 or 1
                                // is dropped too. Example: types 0, 1, 1 with currentType 1 give
                                // billboard 1, notice 2, all 3, and two rows shown.
                                if (newsType != IntentKeys.EXCLUDED_NEWS_TYPE) {
                                    if (newsType == 0) {
                                        billboardMessages.add(child);
                                        allMessages.add(child);
                                    } else if (newsType == 1) {
                                        noticeMessages.add(child);
                                        allMessages.add(child);
                                    }
                                }
                            }

                        }
                        // Every item was null or filtered out; shownMessages is already empty, so
                        // the error hint appears.
                        if (allMessages.size() == 0) {
                            showNoMsgHint(R.string.no_msg_hint_err);
                        } else {
                            if (currentType == 0) {
                                shownMessages.addAll(billboardMessages);
                            } else if (currentType == 1) {
                                shownMessages.addAll(noticeMessages);
                            } else {
                                shownMessages.addAll(allMessages);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Empty body: no_msg_hint shows only if nothing was listed before.
                        showNoMsgHint(R.string.no_msg_hint);
                    }
                } else {
                    layer.showToast(response.respMsg);
                    showNoMsgHint(R.string.no_msg_hint_err);
                }
            }

            @Override
            public void onError(String msg) {
                messageList.finishRefresh();
                showNoMsgHint(R.string.no_msg_hint_err);
            }
        });
    }

    private void showNoMsgHint(int msgId) {
        // Notifies first so the list matches shownMessages; the hint shows only when nothing is
        // listed, and onRefresh hides it again.
        adapter.notifyDataSetChanged();
        if (shownMessages == null || shownMessages.size() == 0) {
            noMsgHintView.setText(getResources().getText(msgId));
            noMsgHintView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each filter option rebuilds shownMessages from the cached lists without a request,
            // and dismissing the popup fades the shade out through its dismiss listener.
            case R.id.tv_msg_type_all:
                currentType = 2;
                shownMessages.clear();
                shownMessages.addAll(allMessages);
                adapter.notifyDataSetChanged();
                typePopup.dismiss();
                break;
            case R.id.tv_msg_type_billboard:
                currentType = 0;
                shownMessages.clear();
                shownMessages.addAll(billboardMessages);
                adapter.notifyDataSetChanged();
                typePopup.dismiss();
                break;
            case R.id.tv_msg_type_business_notice:
                currentType = 1;
                shownMessages.clear();
                shownMessages.addAll(noticeMessages);
                adapter.notifyDataSetChanged();
                typePopup.dismiss();
                break;
            case R.id.title_action_back:
                onBackPressed();
                break;
            case R.id.title_text:
                showTypePopup();
                break;
        }
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean canLoadMore() {
        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        NorlemexLog.debug(UIBaseActivity.class.getSimpleName(), "onCancel");
    }

    //我的消息分类筛选框实现方法
    private void showTypePopup() {
        // The popup is built once and reused; later calls only show it again.
        if (typePopup == null) {
            popupView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.popup_mymessagetype, null);
            allTypeView = (TextView) popupView.findViewById(R.id.tv_msg_type_all);
            allTypeView.setOnClickListener(this);
            billboardTypeView = (TextView) popupView.findViewById(R.id.tv_msg_type_billboard);
            billboardTypeView.setOnClickListener(this);
            businessNoticeTypeView = (TextView) popupView.findViewById(R.id.tv_msg_type_business_notice);
            businessNoticeTypeView.setOnClickListener(this);

            // Passing true makes the popup focusable, so back and outside touches go to it rather
            // than the screen beneath.
            typePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            typePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            typePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            typePopup.setFocusable(true);
            // A non-null background is what lets a PopupWindow close on an outside touch on older
            // Android releases.
            typePopup.setBackgroundDrawable(new BitmapDrawable());
            typePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    FadeAnimator animator = new FadeAnimator(shadeView, false);
                    animator.start(300);
                }
            });

            typePopup.setAnimationStyle(R.style.mypopwindow_anim_style);
        }
        typePopup.showAsDropDown(layer.getPopupAnchor());
        // Alpha goes to 0 before the shade is made visible so the fade-in starts from transparent
        // instead of flashing fully opaque.
        shadeView.setAlpha(0);
        shadeView.setVisibility(View.VISIBLE);
        FadeAnimator animator = new FadeAnimator(shadeView, true);
        animator.start(300);
    }
}
