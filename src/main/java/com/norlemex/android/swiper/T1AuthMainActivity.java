/*
 * Configures the shared authentication overview with four items, their icons and names, a status
 * URL, offset 0 and T1AuthProcessActivity as the target, all before super.onCreate runs; the title
 * is set afterwards.
 */
package com.norlemex.android.swiper;

import android.os.Bundle;

import com.norlemex.android.util.NorlemexLog;

public class T1AuthMainActivity extends AuthMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NorlemexLog.info("xsw", "进入 onCreate：T1AuthMainActivity");
        //设定图片资源
        setItemIcons(new int[]{
                R.drawable.auth_main_real_name_icon,
                R.drawable.auth_main_merchant_icon,
                R.drawable.auth_main_account_icon,
                R.drawable.auth_main_argeement_sign_icon
        });
        //设定名称
        setItemNames(new String[]{
                "实名认证", "商户认证", "账户认证", "协议签名"
        });

        setUrl("/authStatus.action");
        setOffset(0);
        setTargetActivity(T1AuthProcessActivity.class);

        super.onCreate(savedInstanceState);

        layer.setTitle("资质认证");
    }

    @Override
    public void onLoadMore() {

        // Only shows a toast with the class name; no further items are loaded.
        layer.showToast("T1AuthMainActivity" + "onLoadMore");
    }
}
