package com.norlemex.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.bean.DiscountAccountBean;
import com.norlemex.android.bean.UserItemBean;
import com.norlemex.android.bean.VipBean;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.http.Http;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.Session2;

import java.util.List;

public class UserItemAdapter extends BaseListAdapter<UserItemBean> {
    private DiscountAccountBean discountAccount;
    /**
     * The current user's session is captured once, when the adapter is created.
     */
    private Session2 cacheStore= MainApp.getInstance().getCurrentUser();

    public UserItemAdapter(Context context,List<UserItemBean> items,int layoutId) {
        super( context, items,layoutId);
    }

    public void setDiscountAccount(DiscountAccountBean bean){
        this.discountAccount = bean;
    }
    /**
     * Each code sets its own mix of bottom bar, separator line, time and amount. Unknown codes
     * show only the icon and title.
     */
    @Override
    public void bindView(ViewHolder holder, UserItemBean item) {
        ImageView iv_image=holder.findView(R.id.iv_userfragment_itemimage);
        TextView tv_title=holder.findView(R.id.tv_userfragment_itemname);
        View itembootom=holder.findView(R.id.user_item_bottom_gray);
        TextView tv_time=holder.findView(R.id.tv_userfragment_item_time);
        TextView tv_money=holder.findView(R.id.tv_userfragment_item_money);
        View itemline=holder.findView(R.id.user_item_line);
        ImageView red_point = holder.findView(R.id.user_item_red_point);

        iv_image.setImageResource(item.getImgid());
        tv_title.setText(item.getTitle());

        // Rows are reused, so the optional views are reset here before each case turns on what it
        // needs.
        itembootom.setVisibility(View.GONE);
        tv_time.setVisibility(View.GONE);
        tv_money.setVisibility(View.GONE);
        //初始化未读消息小红点
        red_point.setVisibility(View.GONE);

        switch (item.getCode()){
            case "YHJ"://优惠券
                // Amount and validity show only for an open discount account. Otherwise INVISIBLE
                // hides them but keeps their space.
                if(discountAccount != null && discountAccount.getAccountStatus().equals("open")){
                    tv_money.setText(AppUtils.trimTrailingZeros(AppUtils.formatCentsPlain(discountAccount.getAvailableAmout())) + "元");
                    String startDate = DateUtils.toChineseDate(DateUtils.DATE_FORMAT,discountAccount.getEffectStartTime());
                    String endDate = DateUtils.toChineseDate(DateUtils.DATE_FORMAT,discountAccount.getEffectEndTime());
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("有效期：").append(startDate).append("至").append(endDate);
                    tv_time.setText(buffer.toString());
                    tv_time.setVisibility(View.VISIBLE);
                    tv_money.setVisibility(View.VISIBLE);
                }else{
                    tv_time.setVisibility(View.INVISIBLE);
                    tv_money.setVisibility(View.INVISIBLE);
                }
                itembootom.setVisibility(View.VISIBLE);
                itemline.setVisibility(View.GONE);
                break;
            case "JJKT"://加急开通
                itembootom.setVisibility(View.VISIBLE);
                itemline.setVisibility(View.GONE);
                break;
            case "VIP":
                // 列表中没有优惠券项时显示底部灰色分隔条
                int flag=0;
                for(int i=0;i<items.size();i++){
                    if(items.get(i).getCode().equals("YHJ")){
                        flag=1;
                        break;
                    }
                }
                if( flag== 0){
                    itembootom.setVisibility(View.VISIBLE);
                    itemline.setVisibility(View.GONE);
                }

                // VIP status comes from the session attribute. "open" shows the validity period,
                // "unOpen" hides it, and any other status keeps the item's own title.
                Object vipObject = cacheStore.getAttribute(IntentKeys.pivKey);
                if(vipObject != null){
                    VipBean bean = (VipBean)vipObject;
                    if(bean.leaguerStatus.equals("open")){
                        tv_title.setText(R.string.vip_open_gridview_tv);
                        tv_time.setVisibility(View.VISIBLE);
                        String startDate = DateUtils.toChineseDate(DateUtils.DATE_FORMAT,bean.userEffectStartTime);
                        String endDate = DateUtils.toChineseDate(DateUtils.DATE_FORMAT,bean.userEffectEndTime);
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("有效期：").append(startDate).append("至").append(endDate);
                        tv_time.setText(buffer.toString());
                    }else if(bean.leaguerStatus.equals("unOpen")){
                        tv_title.setText(R.string.vip_un_open_gridview_tv);
                        tv_time.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case "CJWT":
                itembootom.setVisibility(View.VISIBLE);
                itemline.setVisibility(View.GONE);
                break;
            case "MESSAGE":
                int unReadCount = cacheStore.getInt("unReadCount", Http.UNREAD_COUNT_NOT_EXIST_IN_SESSION);
                //从key中取出未读数，如果为空，取UNREAD_COUNT_NOT_EXIST_IN_SESSION。

                if(unReadCount>0){
                    red_point.setVisibility(View.VISIBLE);
                }


                // The gray bar goes under the message row only when no JJKT item is in the list.
                int jiajifalg=0;
                for(int i=0;i<items.size();i++){
                    if(items.get(i).getCode().equals("JJKT")){
                        jiajifalg=1;
                        break;
                    }
                }
                if( jiajifalg== 0){
                    itembootom.setVisibility(View.VISIBLE);
                    itemline.setVisibility(View.GONE);
                }

                break;
        }
    }

}
