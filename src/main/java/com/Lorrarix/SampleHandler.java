/*
 * Receives SHKeyboard messages on the handler's thread and shows their effect in one EditText. A
 * click message refreshes the field with one '*' per entered character, or with the keyboard's
 * data when display was turned on at construction. A hidden message stores the final length. If
 * that length reaches the keyboard's minimum, it also fetches the ciphertext and MD5 and reports
 * failures by toast. The keyboard must be set through setSHKeyboard before any message that uses
 * it arrives, and callers read the results through the getters afterwards.
 */
package com.Lorrarix;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import com.Lantavel.SHKeyboard;

public class SampleHandler extends Handler {

	private EditText mEt = null;
	private String ciphertext = null;    /*当前输入框的密码的密文*/
	private String md5 = null;
	private SHKeyboard keyboard = null;
	private Context ctx=null;
	
	/**
	 * When true, click messages show the keyboard's data instead of a row of asterisks.
	 */
	private boolean bShow = false;	
	private int inputLength;
	
	public SampleHandler(EditText mEt, Context ctx, boolean _bShow){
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
	
	public void setSHKeyboard(SHKeyboard mKeyboard){
		this.keyboard = mKeyboard;
	}
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case SHKeyboard.SH_MSG_KEYBOARD_CLICK:{//刷新输入框中的显示
			//获取长度
			int len = SHKeyboard.SHGetInputLength(msg);
			if(!bShow)
				mEt.setText(Parse(len,'*'));
			else{
				String t = keyboard.SHGetCryData(msg);
				mEt.setText(t);
			}
			break;
		}
		case SHKeyboard.SH_MSG_KEYBOARD_HIDDEN:{//获取加密数据
			//获取长度
			
			this.inputLength = SHKeyboard.SHGetInputLength(msg);
			
			boolean bDigit = keyboard.Shgethidden(msg);
			
			if(inputLength != -3120 && bDigit){
			}
			// ciphertext and md5 are only overwritten inside this branch, so after a too-short
			// entry the getters still return the previous round's values.
			if(inputLength >= keyboard.SHgetMinInputLen())
			{
				/*长度满足要求时获取加密串*/
			    ciphertext = keyboard.SHGetCryData(msg);
			    md5 = SHKeyboard.getMD5(msg);				    
			    if(ciphertext == null)
			    {
			        int timeError = SHKeyboard.SHGetTimeError(msg);

			    	if(timeError != 0)
			    	{
			    		Toast.makeText(ctx, "时间错误:" + timeError, Toast.LENGTH_SHORT).show();

			    	}
			    	
			    	int cryError = SHKeyboard.SHGetCryError(msg);
			        if(cryError < 0)
			        {			    	
			    		Toast.makeText(ctx, "加密错误:" + cryError, Toast.LENGTH_SHORT).show();
			    	}
			    }
			}

			//	清空键盘上一轮的数据
			keyboard.SHclearKeyboardData();
			// Runs on every hidden message, whether or not encryption happened, so each entry
			// starts from a reset keyboard.
			keyboard.SHInitKeyboardUI();
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Returns count copies of howParse; for example Parse(3,'*') gives "***". A zero or negative
	 * count yields an empty string.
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
