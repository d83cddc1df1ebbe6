/*
 * Holds empty onCreate, onViewCreated and onInit callbacks for subclasses to override; it extends
 * no framework class.
 */
package com.norlemex.android.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * 默认空实现的回调
 */
public class BaseFragment {

    public void onViewCreated(View view) {
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    /**
     * 数据初始化
     */
    public void onInit() {
    }
}
