package com.zenrebex.anf01.lib.inter;

/**
 * 交易结束（显示交易结果）回调
 */
public interface FinalPBOCListener {
	void onPBOCStopSuccess();

	void onError(int errorCode, String errorMessage);
}
