package com.soldania.protol.android;

import com.soldania.android.ftf.Util;

/**
 * 交易时间
 */
public class TransationTime {
	private String tag = "9F21";

	/**
	 * The time is captured when this object is built, not when getData runs. A reused instance
	 * keeps reporting the old time.
	 */
	private String time = Util.getCurrentTime();

	/**
	 * @param tag the tag to set
	 */
	private void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * 数据
	 * @return
	 */
	public String getData() {
		return getTag() + Util.toHexString(getLength()) + getTime();
	}

	/**
	 * 长度
	 * @return
	 */
	public int getLength() {
		return getTime().length() / 2;
	}

	/**
	 * 标签
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * @return the time
	 */
	public String getTime() {
		return time;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(String time) {
		this.time = time;
	}
}
