/*
 * Wraps a native encryption library for password text. initctx validates a timestamp and
 * initialises the library. encrypt_re reads a Page's content, strips slashes, checks its length
 * and encrypts it. destroy releases the library. initctx must succeed before encryption, and
 * library codes -4001 to -4005 are mapped onto -3120 to -3124.
 */
package com.Peldator;

import com.mitenex.softkey.lib.Page;

import java.util.Arrays;

/**
   *
   *
   *<b>功能:</b><br>
   *<ul>
   *<li>实现密码的加密功能</li>
   *</ul>
   *<b>注意事项:</b>
   *<ul>
   *<li>不再使用时需要调用destroy()</li>
   *</ul>
   *
 */
public final class PubShahaiEncrypto {

	public static final int DEF_MIN_LENGTH_PASSWORD = 8;
	public static final int DEF_MAX_LENGTH_PASSWORD = 320;
	 
	//算法类引用
	private  ShahaiEncryptoLib encrypto_ = new ShahaiEncryptoLib(); 

	public  PubShahaiEncrypto(){
		
	}
	
	/**
	 *
	 * 功能:<br>
	 * 初始化加密算法本地类，必须在调用加密算法前调用
	 *
	 * @param timeStr, 时间戳，格式：yyyyMMddhhmmss
	 *
	 * @return 
	 * <br>- -3120, 时间戳为空或加密库返回-4001
	 * <br>- 时间戳校验失败时返回校验的错误码(-4001, -4002, -4005)
	 * <br>- -3121 ~ -3124, 加密库初始化返回的错误
	 * <br>-  0 成功
	 *
	 */
	public int initctx(String timeStr)
	{
		int ret = -3120;
		if(timeStr != null){
			StringBuffer msg = new StringBuffer();
			int nRet = CommonTool.verifyTime(timeStr, msg, "method: initctx");
			if(nRet<0)
			{
				ret = nRet;
			}
			else{
				// verifyTime has already required 14 characters, so 14 bytes are copied and the
				// fifteenth stays zero, ending the string for the library.
				byte[] timestr = new byte[15];
				
				System.arraycopy(timeStr.getBytes(), 0, timestr, 0, timeStr.getBytes().length);
				
				
				
				int retInit = this.encrypto_.initctx_re(timestr);//初始化加密
				if(retInit == -4001){
					ret = -3120;
				}
				else if(retInit == -4002){
					ret = -3121;
				}
				else if(retInit == -4003){
					ret = -3122;
				}
				else if(retInit == -4004){
					ret = -3123;
				}
				else if(retInit == -4005){
					ret = -3124;
				}
				else if(retInit == 0){
					ret = 0;
				}
				else{
					ret = retInit;
				}
			}
		}
		
		
		return ret;
	}
	/**
	 *
	 * 功能:<br>
	 * 密码加密
	 *
	 * @param SrcStr, 附加串, 拼接在明文前一起传入加密库
	 * @param pOut, 提供待加密内容的页面
	 * @param msg, 密文追加到msg中
	 * @param tagBuf, 未使用
	 *
	 * @return
	 * <br>- -3120, 非法参数
	 * <br>- -3123, 明文长度不在 DEF_MIN_LENGTH_PASSWORD 与 DEF_MAX_LENGTH_PASSWORD 之间
	 * <br>- -3120 ~ -3124, 加密库返回的错误
	 * <br>-  0 成功
	 * 
	 */
	public int encrypt_re(String SrcStr, Page pOut, StringBuffer msg, StringBuffer tagBuf)
	{
		int ret = -3120;
		
		if(pOut == null || msg == null){
			return ret;
		}
		

		// Fixed 8192-byte buffers go to the library; zeroed bytes it leaves unused decode as NUL
		// characters that trim() removes later.
		byte[] pOut_t = new byte[8192];
		byte[] pcPubProtected_t = new byte[8192];
		
		Arrays.fill(pOut_t, (byte) 0);
		Arrays.fill(pcPubProtected_t, (byte) 0);
		
				

		//在加密前去除源字符串中的'/'和'\'
		String strContent = pOut.getSHcontent();
		int nOldLength = strContent.length();
		StringBuffer szSrcStr = new StringBuffer();
		for (int i = 0; i < nOldLength; i++)
		{
			char c = strContent.charAt(i);
			if (c == '\\' || c == '/')
			{
				// nothing to do...
			}
			else
			{
				szSrcStr.append(c);
			}
		}
		
		// Content that is empty or made only of slashes is rejected with the same -3123 as a wrong
		// length.
		if(szSrcStr.length() == 0)
		{
			return -3123;
		}
		String srcStr = szSrcStr.toString();
		
		int nLenOfSrc = srcStr.length();		

		if (nLenOfSrc < DEF_MIN_LENGTH_PASSWORD)
		{
			
			return -3123;
		}
		else if (nLenOfSrc > DEF_MAX_LENGTH_PASSWORD)
		{
			
			return -3123;
		}			
		
		// SrcStr followed by the cleaned text is passed as one argument and SrcStr alone as
		// another. The block count is length/8, so 20 characters give 2 by integer division.
		String tagBufStr = SrcStr + srcStr;
		//调用加密库的加密函数,返回串以逗号分隔,取第一段作为密文
		ret = encrypto_.encrypt_re(srcStr.getBytes(), srcStr.length()/8, pOut_t, pOut_t.length, pcPubProtected_t, tagBufStr.getBytes(), SrcStr.getBytes()); 

		
		// Codes outside -4001 to -4005 are returned unchanged.
		if(ret == -4001){
			ret = -3120;
		}
		else if(ret == -4002){
			ret = -3121;
		}
		else if(ret == -4003){
			ret = -3122;
		}
		else if(ret == -4004){
			ret = -3123;
		}
		else if(ret == -4005){
			ret = -3124;
		}
		else if(ret == 0){
			ret = 0;
		}
		
		// The ciphertext is the text before the first comma. This runs whatever ret is, so on
		// failure msg still gets whatever the buffer holds, which is empty if the library left it
		// untouched.
		String[] ms = new String(pOut_t).trim().split(",");
		msg.append(ms[0]);
		System.out.print(ms[0] + "xxxxxxxxxxxxxxxxx");
		
		return ret;
	}
	/**
	 *
	 * 功能:<br>
	 * 销毁加密算法本地类
	 *
	 */
	public void destroy()
	{
		encrypto_.destroy_re();
	}
}
