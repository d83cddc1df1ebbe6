/*
 * Callback that delivers a single string result on success.
 */
package com.zaldalia.P84.lib.xingzhe.interf;

public interface BackSuess {
	void onSuccess(String success);
}
