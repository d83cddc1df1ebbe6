/*
 * Builds the hex tag-length-value string for tag 9A from a date string, which defaults to
 * Util.getCurrentDate() when the object is created. getData always writes the length as 03 after
 * the tag.
 */
package com.soldania.protol.android;

import com.soldania.android.ftf.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 9A = YYMMDD
 */
public class TransactionDateTime {
    private String tag = "9A";

    private String dateTime = Util.getCurrentDate();
    /**
     * @param tag the tag to set
     */
    private void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * 数据
     * @return
     */
    public String getData() {
    	// A value longer than 6 characters loses its first 2 characters, whatever its length. A
    	// value shorter than 6 gets the leading characters of today's yyMMdd in front; for
    	// example, a 4-character value is prefixed with today's 2-character year.
    	if (getDateTime().length() > 6) {
 		   return getTag() + "03" + getDateTime().substring(2);
 	   	}else if (getDateTime().length() < 6) {
 		   String today = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
 		   return getTag() + "03" + today.substring(0, 6 - getDateTime().length()) + getDateTime();
 	   	}else{
 		   return getTag() + "03" + getDateTime();
 	   	}
        
    }

    /**
     * @return the dateTime
     */
    public String getDateTime() {
        return dateTime;
    }

    /**
     * 长度
     * @return
     */
    public int getLength() {
        // Half the stored string's length, not the fixed 03 used by getData; an 8-character
        // dateTime gives 4.
        return getDateTime().length() / 2;
    }

    /**
     * 标签
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param dateTime the dateTime to set
     */
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

}
