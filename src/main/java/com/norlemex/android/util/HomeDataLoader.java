/*
 * Builds the home page model and the user menu model from string arrays and typed resource arrays.
 * Entries are paired by position across parallel arrays, so the arrays for one section must line
 * up. Each TypedArray is recycled once its ids have been read.
 */
package com.norlemex.android.util;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.Base64;

import com.norlemex.android.bean.HomePageBean;
import com.norlemex.android.bean.HomePageItemBean;
import com.norlemex.android.bean.UserItemBean;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.R;

import java.util.ArrayList;

public class HomeDataLoader {

    /**
     * Quick and common items get a Base64-encoded title, a code and an icon resource id. Banner
     * items get a URL, formed by appending the image path to HttpRequest.baseUrl, plus an icon id.
     * The loops run over the title arrays and the banner array, so each code array must be at
     * least as long as its title array or indexing throws.
     */
    public static HomePageBean buildHomePage(Activity activity){
        HomePageBean homePageBean = new HomePageBean();
        ArrayList<HomePageItemBean> itemBeanArrayList =new ArrayList<>();
        ArrayList<HomePageItemBean> commonBeanArrayList = new ArrayList<>();
        ArrayList<HomePageItemBean> bannerBeanArrayList =new ArrayList<>();
        String [] quickTitle = activity.getResources().getStringArray(R.array.homeQuickTitle);
        String [] commonTitle = activity.getResources().getStringArray(R.array.homeCommonTitle);
        String [] quickCode = activity.getResources().getStringArray(R.array.homeQuickCode);
        String [] commonCode = activity.getResources().getStringArray(R.array.homeCommonCode);
        String [] bannerImage = activity.getResources().getStringArray(R.array.homeBannerImage);
        TypedArray quickImage = activity.getResources().obtainTypedArray(R.array.homeQuickImage);
        TypedArray commonImage = activity.getResources().obtainTypedArray(R.array.homeCommonImage);
        for (int i = 0; i < quickTitle.length; i++) {
            // The title is encoded from its default-charset bytes with Base64.DEFAULT, whose
            // output ends with a line break, and the result is kept as a String.
            itemBeanArrayList.add(new HomePageItemBean(new String(Base64.encode(quickTitle[i].getBytes(),Base64.DEFAULT)),quickCode[i],null,null, quickImage.getResourceId(i,0),null));
        }
        for (int i = 0; i < commonTitle.length; i++) {
            commonBeanArrayList.add(new HomePageItemBean(new String(Base64.encode(commonTitle[i].getBytes(),Base64.DEFAULT)),commonCode[i],null,null,commonImage.getResourceId(i,0),null));
        }
        for (int i = 0; i < bannerImage.length; i++) {
            bannerBeanArrayList.add(new HomePageItemBean(null,null,HttpRequest.baseUrl+bannerImage[i],null,commonImage.getResourceId(i,0),null));
        }
        // Recycled only after all three loops, because the banner loop reads commonImage too.
        quickImage.recycle();
        commonImage.recycle();
        homePageBean.setQuick(itemBeanArrayList);
        homePageBean.setCommon(commonBeanArrayList);
        homePageBean.setBanner(bannerBeanArrayList);
        return homePageBean;
    }

    /**
     * Items are built only when titles, codes and icons all have the same length. Any mismatch
     * returns an empty list rather than throwing.
     */
    public static ArrayList<UserItemBean> buildUserItems(Activity activity){
        ArrayList<UserItemBean> items = new ArrayList<>();
        String[] titles = activity.getResources().getStringArray(R.array.userItemTitle);
        String[] codes = activity.getResources().getStringArray(R.array.userItemCode);
        TypedArray iconList = activity.getResources().obtainTypedArray(R.array.userItemImage);
        if (titles.length == codes.length && iconList.length() == titles.length) {
            for (int i = 0; i < titles.length; i++) {
                items.add(new UserItemBean(titles[i], codes[i], iconList.getResourceId(i, 0)));
            }
        }
        iconList.recycle();
        return items;
    }
}
