/*
 * Formatting helpers for server date strings built on shared SimpleDateFormat patterns:
 * reformatting from one pattern to another, naming a weekday with a Chinese numeral, and counting
 * forward a number of weekdays. A parse failure in any of them yields an empty string instead of a
 * value.
 */
package com.norlemex.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
	
	public static final String[] CHINESE_DAYS = {"日", "一", "二", "三", "四", "五", "六"};
	
	public static final SimpleDateFormat MANDATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	public static final SimpleDateFormat MANDATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	public static final SimpleDateFormat DATETIME = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	
	public static final SimpleDateFormat DATE = new SimpleDateFormat("yyyyMMdd", Locale.US);
	
	public static final SimpleDateFormat DATEOFMONTH = new SimpleDateFormat("MM-dd", Locale.US);

	public static String chineseDayOfWeek(Calendar cal){
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives
		// indexes 0 to 6; Wednesday is 4, giving index 3.
		int dayIndex =  (cal.get(Calendar.DAY_OF_WEEK) - 1); 
		return  CHINESE_DAYS[dayIndex];
	}
	
	//服务器 返回 可能是yyyyMMddHHmmss or yyyy-MM-dd HH:mm:ss
	public static String getFormateDate(SimpleDateFormat format, String dateStr){
		// The output is always in the MANDATE pattern; any exception, including a null string or a
		// mismatched pattern, is swallowed and returns an empty string.
		String result = "";
		try {
			Date date = format.parse(dateStr);
			result = MANDATE.format(date);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * 去掉非数字字符后用 formatter4Parse 解析, 再用 formatter4Show 格式化
	 * @param formatter4Parse
	 * @param formatter4Show
	 * @param dateStr
	 * @return
	 */
	public static String getFormatDate(SimpleDateFormat formatter4Parse, SimpleDateFormat formatter4Show, String dateStr){
		String result = "";
		try {
			// Removing every non-digit turns a yyyy-MM-dd HH:mm:ss string into 14 digits, which
			// lets a digits-only pattern such as DATETIME parse either server form.
			dateStr = dateStr.replaceAll("\\D+", "").replaceAll("\r", "").replaceAll("\n","").trim(); 
			Date date = formatter4Parse.parse(dateStr);
			result = formatter4Show.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * T + n
	 * @param dateStr DATETIME
	 * @param plusN
	 * @return
	 */
	public static String getTplusN(final String dateStr, final int plusN){
		String result = "";
		try {
			Date date = DATETIME.parse(dateStr);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			int count = 0;
			// Days are added one at a time and counted only when the new day is a weekday.
			// Starting on a Friday with plusN 1, Saturday and Sunday are skipped and Monday is
			// returned; a plusN of 0 or less leaves the date unchanged.
			while(count < plusN){
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				switch (calendar.get(Calendar.DAY_OF_WEEK)) {//判断增加后的日期是否为周末
				case Calendar.SATURDAY:
				case Calendar.SUNDAY:
					break;
				default:
					++count;
					break;
				}
			}
			String returnStr = DATEOFMONTH.format(calendar.getTime());
			result = returnStr + " 星期" + chineseDayOfWeek(calendar);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result; 		
	} 
}
