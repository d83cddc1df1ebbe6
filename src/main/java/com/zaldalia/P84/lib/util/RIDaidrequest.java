package com.zaldalia.P84.lib.util;

/**
 * 导入 AID/RID 或密钥全部成功后的回调
 */
public interface RIDaidrequest {
	void getRequest();
}
