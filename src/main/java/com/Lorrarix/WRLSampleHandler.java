/*
 * Turns NumberSHKeyBoard messages into updates of one EditText. A click message shows one '*' per
 * entered character, or the keyboard's data when display was turned on at construction. A hidden
 * message stores the final length and, if it reaches the keyboard's minimum, the ciphertext and
 * MD5. Length, data, MD5 and error lookups are static calls on the message. The minimum length and
 * the clear and reset steps use the instance given to setSHKeyboard, so it must be set before the
 * first hidden message.
 */
package com.Lorrarix;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import com.Lantavel.NumberSHKeyBoard;

public class WRLSampleHandler extends Handler {

	private EditText mEt = null;
	private String ciphertext = null;    /*当前输入框的密码的密文*/
	private String md5 = null;
	private NumberSHKeyBoard keyboard = null;
	private Context ctx=null;
	
	private boolean bShow = false;	
	private int inputLength;
	
	public WRLSampleHandler(EditText mEt, Context ctx, boolean _bShow){
		this.mEt = mEt;
		this.ctx = ctx;
		this.bShow = _bShow;
	}
	
	public String getCiphertext(){
		return ciphertext;
	}
	
	public String getMd5(){
		return md5;
	}
	
	public int getLength(){
		return inputLength;		
	}
	
	public void setSHKeyboard(NumberSHKeyBoard mKeyboard){
		this.keyboard = mKeyboard;
	}
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case NumberSHKeyBoard.SH_MSG_KEYBOARD_CLICK:{//刷新输入框中的显示
			//获取长度
			int len = NumberSHKeyBoard.SHGetInputLength(msg);
			if(!bShow)
				mEt.setText(Parse(len,'*'));
			else{
				String t = NumberSHKeyBoard.SHGetCryData(msg);
				mEt.setText(t);
			}
			break;
		}
		case NumberSHKeyBoard.SH_MSG_KEYBOARD_HIDDEN:{//获取加密数据
			//获取长度
			
			this.inputLength = NumberSHKeyBoard.SHGetInputLength(msg);
			
			// ciphertext and md5 are only written here, so after a too-short entry the getters
			// keep returning the previous round's values.
			if(inputLength >= keyboard.SHgetMinInputLen())
			{
				/*长度满足要求时获取加密串*/
			    ciphertext = NumberSHKeyBoard.SHGetCryData(msg);
			    md5 = NumberSHKeyBoard.getMD5(msg);				    
			    // A null ciphertext is treated as failure; the time code is then shown only when
			    // non-zero and the crypto code only when negative.
			    if(ciphertext == null)
			    {
			        int timeError = NumberSHKeyBoard.SHGetTimeError(msg);

			    	if(timeError != 0)
			    	{
			    		Toast.makeText(ctx, "\u02b1\ufffd\ufffd\ufffd\ufffd\ufffd:" + timeError, Toast.LENGTH_SHORT).show(); 
			    	}
			    	
			    	int cryError = NumberSHKeyBoard.SHGetCryError(msg);
			        if(cryError < 0)
			        {			    	
			        	Toast.makeText(ctx, "\ufffd\ufffd\ufffd\u0734\ufffd\ufffd\ufffd:" + cryError, Toast.LENGTH_SHORT).show(); 
			    	}
			    }
			}
			else
			{
				// Reports the too-short entry together with the keyboard's minimum length.
				Toast.makeText(ctx, "\ufffd\ufffd\ufffd\ubce4\ufffd\ufffd\ufffd\u0434\ufffd\ufffd\ufffd, \ufffd\ufffd\u0421" + keyboard.SHgetMinInputLen(), Toast.LENGTH_SHORT).show(); 
			}

			//	清空键盘上一轮的数据
			keyboard.SHclearKeyboardData();
			keyboard.SHInitKeyboardUI();
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Builds count copies of howParse; for example Parse(4,'*') gives "****", and any count of
	 * zero or below gives an empty string.
	 */
	public static String Parse(int count,char howParse){
		String result="";
		if(count==0){
			return result;
		}
		StringBuffer hiddenString=new StringBuffer();
		for (int i = 0; i < count; i++) {
			hiddenString.append(howParse);
		}
		return hiddenString.toString();
	}
}
