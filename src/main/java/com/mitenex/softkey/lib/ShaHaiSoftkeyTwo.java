/*
 * Produces the character pages for a soft keyboard: digits, digits with a decimal point, lowercase
 * letters and punctuation. Each page is the constant array when the flag is true and a freshly
 * shuffled copy otherwise. Shuffling goes through makeLetter, which copies its input and swaps
 * random positions with SoftKeyTool.swap and SoftKeyTool.makeRandomArray, so the shuffle works on
 * copies and the constant arrays keep their order. It also marks an activity window FLAG_SECURE,
 * which keeps its content out of screenshots, and formats the current GMT time as a yyyyMMddHHmmss
 * string.
 */
package com.mitenex.softkey.lib;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Builds the character pages of the soft keyboard, each either in its fixed order or shuffled. It
 * also sets the secure flag on the activity window.
 */
public final class ShaHaiSoftkeyTwo {

	/**
	 * Ten digits in keypad order with 0 last; makeSpecDigitPage moves whatever digit is last to
	 * the end, after the inserted point.
	 */
	private static final char cDigit[] = {'1','2','3','4','5','6','7','8','9','0'};
	
	private static final char cLowLetter[] = 
			{'q','w','e','r','t','y','u','i','o','p','a'
					,'s','d','f','g','h','j','k','l','z','x','c','v','b','n','m'};
	
	/**
	 * Punctuation set ending with a space; the one-argument makeLetter keeps the last element in
	 * place, so the space stays last on a shuffled page.
	 */
	private static final char cPunc[] = 
			{'*', '€', ')', '%', '[', ']', '<', '>', '+', '&', '!', '~', ';', '{', '}', '.',
					':', '￡', '#', '-', '_', ',', '`', '$', '?', '@', '^', '=', '-', '(', '.', '￥', '|', '+', '/', ' '};
	
	/**
	 * A null activity is reported on stderr and ignored instead of throwing.
	 */
	public static void setNotCutScreen(final Activity pAct){
		if(pAct == null){
			System.err.println("act is null, method setNotCutScreen()");
			return;
		}
		
		pSetNotCutScreen(pAct);
	}
	
	
	public static String CapAllString(String pStr){
		return SoftKeyTool.CapAllString(pStr);
	}
	
	
	/**
	 * FLAG_SECURE is set whatever the CPU max frequency, also when it can't be read.
	 */
	private static void pSetNotCutScreen(Activity pAct){
		Window win = pAct.getWindow();
		// Passing FLAG_SECURE as both value and mask sets only that bit and leaves the window's
		// other flags untouched.
		win.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

	}
	
	/**
	 * Reads cpu0's max frequency in kHz by running cat. It returns "N/A" on IOException, and trim
	 * strips the trailing newline.
	 */
	private static String getMaxCpuFreq() {
		String result = "";
	    ProcessBuilder cmd;
	    Process process = null;
	    try{
	        String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
	        cmd = new ProcessBuilder(args);

	        process = cmd.start();
	        InputStream in = process.getInputStream();
	        try{
	            byte[] re = new byte[24];
	            while(in.read(re) != -1){
	                result = result + new String(re);
	            }
	        } finally{
	            in.close();
	        }
	    } catch(IOException ex){
	        ex.printStackTrace();
	        result = "N/A";
	    } finally{
	        if(process != null)
	            process.destroy();
	    }
	    return result.trim();
	}
	
	
	/**
	 * 数字加上符号页
	 * @param randomOrder 为true时使用原顺序，否则随机排列
	 * @return randomOrder为true时返回原顺序的字符数组，否则返回随机排列过的字符数组
	 */
	static char[] makeSpecDigitPage(boolean randomOrder){
		// With the flag true this takes cDigit as is, otherwise a shuffled copy; the last digit is
		// then moved one slot right and '.' put before it, so the unshuffled page reads 1 to 9,
		// '.', 0 in 11 chars.
		char[] digit = randomOrder ? 
				makeDigitPage(randomOrder) : 
				makeLetter(cDigit, null);
				
		char[] digit2 = new char[digit.length + 1];
		for(int i = 0; i< digit.length - 1;i++)
			digit2[i] = digit[i];
		
		digit2[digit2.length - 2] = '.';
		digit2[digit2.length - 1] = digit[digit.length - 1];
		
		return digit2;
	}
	
	/**
	 * 数字页
	 * @param randomOrder 为true时使用原顺序，否则随机排列
	 * @return randomOrder为true时原样返回，否则返回随机排列过的字符数组
	 */
	static char[] makeDigitPage(boolean randomOrder){
		return randomOrder ?
				cDigit :
				makeLetter(cDigit, null);
	}
	
	/**
	 * 小写字母页
	 * @param randomOrder 为true时使用原顺序，否则随机排列
	 * @return randomOrder为true时原样返回，否则返回随机排列过的字符数组
	 */
	static char[] makeLowLetterPage(boolean randomOrder){
		return randomOrder ?
				cLowLetter :
				makeLetter(cLowLetter, null);
	}
	
	/**
	 * 标点符页
	 * @param randomOrder 为true时使用原顺序，否则随机排列
	 * @return randomOrder为true时原样返回，否则返回随机排列过的字符数组
	 */
	static char[] makePunctuationPage(boolean randomOrder){
		// Unlike the other pages, punctuation is shuffled by the one-argument makeLetter, which
		// leaves the last character, the space, fixed.
		return randomOrder ? 
				cPunc :
				makeLetter(ShaHaiSoftkeyTwo.cPunc);
	}
	
		/**
		 * Shuffles all but the last element of pChar into a new array and copies the last one over
		 * unchanged; a null argument prints to stderr and returns null. With n as the length minus
		 * one, testArray holds n random positions from 0 to n - 1, and each of the n rounds swaps
		 * the positions stored in two of its first n - 1 entries. The input needs at least three
		 * elements, because nextInt(n - 1) throws for a bound of zero or less.
		 */
		private static char[] makeLetter(char[] pChar){
			char[] ret = null;
			
			do{
				if(pChar == null){
					System.err.println("parameter is null");
					break;
				}
				
				ret = new char[pChar.length];
				char[] tmpChars = new char[pChar.length - 1];
				int nlainTester = tmpChars.length;
				ret[pChar.length - 1] = pChar[pChar.length - 1];
				System.arraycopy(pChar, 0, tmpChars, 0, tmpChars.length);
				
				/* generate a test [array], and all elements are 0 */
				int[] testArray = new int[nlainTester]; 
				
				/* generate a random value sequence */
				for(int i = 0; i < nlainTester; i++)
					testArray[i] = new Random().nextInt(nlainTester);
				
				for(int i = 0; i < nlainTester; i++){
					int nIndex1 = new Random().nextInt(nlainTester - 1);		// 随机索引1
					int nIndex2 = new Random().nextInt(nlainTester - 1);		// 随机索引2
					
					/* 交换字符（随机索引点） */
					SoftKeyTool.swap(tmpChars, testArray[nIndex2], testArray[nIndex1]);
				}
				
				/* copy to a same length [array] */
				System.arraycopy(tmpChars, 0, ret, 0, tmpChars.length);
				
			}while(false);
			
			return ret;
		}
	
	/**
	 * Returns a new array holding a shuffled copy of chars1 followed by a separately shuffled copy
	 * of chars2, so the two groups never mix; a null chars2 gives just the shuffled chars1, while
	 * a null chars1 prints to stderr and returns null.
	 */
	private static char[] makeLetter(char[] chars1, char[] chars2){
		final int char1length = chars1 != null ? chars1.length : 0;
		
		char[] chars = null;
		
		do{
			if(chars1 == null){
				System.err.println("parameter is null");
				break;
			}
			
			if (chars2 == null){
				chars = new char[char1length];
			}else{
				final int char2length = chars2.length;
				chars = new char[char1length + char2length];
			}
			
					
			char[] tmpChars1 = new char[char1length];
			char[] tmpChars2 = chars2 != null ? new char[chars2.length] : null;

			System.arraycopy(chars1, 0, tmpChars1, 0, chars1.length);
			if(tmpChars2 != null) System.arraycopy(chars2, 0, tmpChars2, 0, chars2.length);

			randomSwap(tmpChars1);
			if(tmpChars2 != null) randomSwap(tmpChars2);

			if(tmpChars2 != null){
				System.arraycopy(tmpChars1, 0, chars, 0, tmpChars1.length);
				System.arraycopy(tmpChars2,0,chars,tmpChars1.length, tmpChars2.length);
			}else{
				System.arraycopy(tmpChars1, 0, chars, 0, tmpChars1.length);
			}
			
		}while(false);
		
		return chars;
	}
	
	/**
	 * 将所传入的字符数组的字符打散
	 */
	private static void randomSwap(final char[] pChars){
		int nNum = pChars.length;
		
		/* generate a random index [array] */
		int[] testArray = SoftKeyTool.makeRandomArray(nNum); 
		int nTestArrLen = testArray.length;
		
		// Performs as many swaps as there are elements, each between two positions drawn from a
		// random index array of the same length; an empty array does no swaps and never reaches
		// nextInt(0).
		for(int i = 0; i< nNum; i++){
			SoftKeyTool.swap(pChars, testArray[new Random().nextInt(nTestArrLen)], 
					testArray[new Random().nextInt(nTestArrLen)]);
		}
	}
	
	/**
	 * Formats the current GMT time as yyyyMMddHHmmss, zero-padding every field after the year.
	 */
	public static String getNowTimeGMT(){
		
		StringBuffer date = new StringBuffer();
		Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		int year = rightNow.get(Calendar.YEAR);
		date.append(year);

		// Calendar.MONTH counts from 0, so index 2 is written as "03" and only indexes below 9,
		// months 1 to 9, need a leading zero.
		int month = rightNow.get(Calendar.MONTH);
		if(month < 9)
			date.append("0" + (month + 1));
		else
			date.append(month + 1);

		int day = rightNow.get(Calendar.DATE);
		if(day < 10)
			date.append("0" + day);
		else
			date.append(day);

		// HOUR_OF_DAY runs from 0 to 23, so 7 becomes "07" and 13 stays "13".
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		if(hour < 10){
			date.append("0" + hour);
		}else{
			date.append(hour);
		}
		
		int minuts = rightNow.get(Calendar.MINUTE);
		if(minuts < 10)
			date.append("0" + minuts);
		else
			date.append(minuts);

		int second = rightNow.get(Calendar.SECOND);
		if(second < 10)
			date.append("0" + second);
		else
			date.append(second);


		return date.toString();
	}
}
