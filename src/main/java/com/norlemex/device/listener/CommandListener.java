package com.norlemex.device.listener;

import com.norlemex.device.AsyncResult;

/**
 * 指令执行回调
 */
public interface CommandListener<T> {

	/**
	 * 指令响应
	 * 
	 * @param responseCode
	 *            响应码
	 * @param result
	 *            封装的命令执行结果 AsyncResult<T>对象
	 */
	public void onDevResponse(int responseCode, AsyncResult<T> result);
}
