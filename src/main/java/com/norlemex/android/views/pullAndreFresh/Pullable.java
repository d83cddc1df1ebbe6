/*
 * Reports whether the implementing view can currently be pulled down or up.
 */
package com.norlemex.android.views.pullAndreFresh;

public interface Pullable
{
	/**
	 * 判断是否可以下拉
	 */
    boolean isPullDown();

    /**
     * 判断是否可以上拉
     */
    boolean isPullUp();
}
