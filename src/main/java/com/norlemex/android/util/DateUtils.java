/*
 * Shared date helpers built on static SimpleDateFormat patterns. A string is parsed with one
 * format and written out with another, and an empty string comes back when parsing fails. A
 * business-day calculator skips Saturdays and Sundays and labels its result with a Chinese weekday
 * name.
 */
package com.norlemex.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday and index 6 is Saturday, in
     * the order Calendar uses.
     */
    public static final String[] WEEK_NAMES = new String[] { "日", "一", "二",
            "三", "四", "五", "六" };

    public static final SimpleDateFormat DATE_FORMAT 
    = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static final SimpleDateFormat DATE_TIME_FORMAT = 
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    
    public static final SimpleDateFormat COMPACT_DATE_TIME_FORMAT = 
    new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    
    public static final SimpleDateFormat COMPACT_DATE_FORMAT = new SimpleDateFormat(
            "yyyyMMdd", Locale.US);

    public static final SimpleDateFormat MONTH_DAY_FORMAT = new SimpleDateFormat(
            "MM-dd", Locale.US);

    public static final SimpleDateFormat CHINESE_DATE_FORMAT = 
    		new SimpleDateFormat("yyyy年MM月dd日", Locale.US);
    
    public static String getWeekdayName(Calendar c) {
        int index = c.get(Calendar.DAY_OF_WEEK) - 1;
        return WEEK_NAMES[index];
    }

    /**
     * Parses with the caller's format and re-formats as yyyy-MM-dd; any exception, including one
     * from a null input, leaves the empty string.
     */
    public static String toDateString(SimpleDateFormat sdf, String dateTime) {
        String ret = "";
        try {
            Date date = sdf.parse(dateTime);
            ret = DATE_FORMAT.format(date);
        } catch (Exception e) {
        	
        }
        return ret;
    }

    public static String convertDate(SimpleDateFormat from, SimpleDateFormat to, String dateStr){
        String ret = "";
        try {
            // Every run of non-digits is removed before parsing, so from must be a pattern without
            // separators, such as COMPACT_DATE_TIME_FORMAT; text shaped like yyyy-MM-dd HH:mm:ss
            // is reduced to its 14 digits.
            Date date = from.parse(
                    dateStr.replaceAll("\\D+", "").replaceAll("\r", "").replaceAll("\n", "").trim());
            ret = to.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getWorkdayAfter(String st, int dayOffset) {
        String result = "";
        try {
            Date d = COMPACT_DATE_TIME_FORMAT.parse(st);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            int daysCount = 0;
            // Steps one calendar day at a time and counts only Monday to Friday; starting on a
            // Friday with dayOffset 1, Saturday and Sunday are passed over and Monday is returned.
            // A dayOffset of zero or less leaves the start date unchanged.
            while (daysCount < dayOffset) {
                c.add(Calendar.DAY_OF_YEAR, 1);
                switch (c.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                    case Calendar.SATURDAY:
                        break;
                    default:
                        ++daysCount;
                        break;
                }
            }
            result = MONTH_DAY_FORMAT.format(c.getTime()) + " 星期" + getWeekdayName(c);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same contract as toDateString, but the output uses CHINESE_DATE_FORMAT.
     */
    public static String toChineseDate(SimpleDateFormat sdf, String dateTime) {
        String ret = "";
        try {
            Date date = sdf.parse(dateTime);
            ret = CHINESE_DATE_FORMAT.format(date);
        } catch (Exception e) {

        }
        return ret;
    }
}
