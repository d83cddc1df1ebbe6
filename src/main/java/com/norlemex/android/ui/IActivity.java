package com.norlemex.android.ui;

import android.content.Context;
import android.content.Intent;

/**
 * Title: IActivity.java<br>
 * Description: 界面功能接口<br>
 */
public interface IActivity {

	/**
	 * 返回当前界面Context
	 */
	public Context getContext();

	/**
	 * 扩展接口
	 */
	public void onActivityFirstLayout();

	/**
	 * Activity的onActivityResult回调
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * 设置是否自定义界面呈现效果
	 */
	public void setCustomedLayout(boolean flag);
	
}
