/*
 * Formats the current GMT time as a yyyyMMddHHmmss string with the year unpadded, the same layout
 * ShaHaiSoftkeyTwo.getNowTimeGMT builds.
 */
package com.mitenex.softkey.lib;

import java.util.Calendar;
import java.util.TimeZone;

public class TempTool {

    public static String getNowTimeGMT(){

        StringBuffer date = new StringBuffer();
        Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int year = rightNow.get(Calendar.YEAR);
        date.append(year);

        // MONTH is zero-based, so one is added before writing, and a leading zero is added only
        // for indexes 0 to 8.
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
