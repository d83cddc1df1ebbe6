/*
 * Single-method callback carrying an int result code and a typed CallResult.
 */
package com.norlemex.b.listener;

import com.norlemex.device.CallResult;

/**
 * 执行后返回的结果 用于进行执行后相关的回调
 */
public interface ResultCallback<T> {
    void onResult(int resultCode, CallResult<T> result);
}
