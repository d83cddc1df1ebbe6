package com.zaldalia.P84.lib.Interface;

/**
 * Run 接口
 */
public interface Run<T> {
	
	T run();
}
