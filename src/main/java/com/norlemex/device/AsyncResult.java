/*
 * Generic result holder: a type, a code defaulting to 0, a message and data.
 */
package com.norlemex.device;

public class AsyncResult<T> {
	
	public static final int CODE_DEFAULT = 0;
	public static final int REQID_DEFAULT = -1;
	
	public int type;
	public int code = CODE_DEFAULT;
	public String msg;
	public T data;
}
