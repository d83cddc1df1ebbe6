/*
 * Static helpers used by the keyboard code: uppercasing strings made only of a to z, building
 * arrays of random indexes and swapping two chars, repeating a character, testing for all-digit
 * strings, and checking whether any installed package declares a given activity class. The private
 * constructor keeps the class from being instantiated.
 */
package com.mitenex.softkey.lib;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Random;

final class SoftKeyTool {

    private SoftKeyTool(){}

    /**
     * Subtracting 32 maps ASCII a-z (97 to 122) to A-Z; any other character makes the whole result
     * null, so "abc" gives "ABC", "ab1" gives null, and an empty string gives "".
     */
    public static String CapAllString(String pStr){

        String ret = null;

        do{
            if(pStr == null)
                break;

            StringBuffer tmp = new StringBuffer();
            int nLen = pStr.length();

            for(int i = 0; i< nLen; i++){
                int val = pStr.charAt(i);

                if(val >= 97 && val <= 122){
                    tmp.append((char)(val - 32));
                }else{
                    return ret;
                }
            }

            ret = tmp.toString();

        }while(false);

        return ret;
    }

    /**
     * 随机数字数组
     * @return 所生成的随机数字数组实例
     */
    public static int[] makeRandomArray(int pMaxVal){
        // Entries are independent draws from 0 to pMaxVal - 1 and may repeat; pMaxVal 0 gives an
        // empty array and a negative value throws NegativeArraySizeException.
        int[] testArray = new int[pMaxVal];
        int nRandoMax = testArray.length;

        for(int i = 0; i< nRandoMax; i++)
            testArray[i] = new Random().nextInt(pMaxVal);

        return testArray;
    }

    /**
     * 交换两个字符
     */
    public static void swap(final char[] pChars,final int pIndex1,final int pIndex2){
        char tmp = pChars[pIndex1];

        pChars[pIndex1] = pChars[pIndex2];
        pChars[pIndex2] = tmp;
    }

    /**
     * 返回所输入的个数的重复字符
     * @param pNum 个数
     * @param ch 要重复填充的字符
     * @return 由重复字符组成的字符串
     */
    public static String Parse(final int pNum, final char ch) {
        StringBuffer str = new StringBuffer();

        // A count of zero or less yields the empty string.
        for(int i = 0; i< pNum; i++)
            str.append(ch);

        return str.toString();
    }

    /** 判断字符串是否全部由数字组成 */
    public static boolean IsAllDigit(String pStr){
        boolean ret = false;

        do{
            // The empty string gives false and a null string throws NullPointerException here;
            // Character.isDigit also accepts Unicode digits, not only 0 to 9.
            final int nLen = pStr.length();
            if(nLen <= 0)
                break;

            for(int i = 0; i< nLen; i++){
                if(!Character.isDigit(pStr.charAt(i)))
                    return ret;
            }

            ret = true;

        }while(false);

        return ret;
    }

    /**
     * 检查某个应用是否已安装
     * @param pContext 上下文对象
     * @param pActivityName activity名称（也即该activity的全路径类名）
     */
    public static boolean hasInstall(Context pContext, String pActivityName){
        final boolean is = false;

        final PackageManager pm = pContext.getPackageManager();

        // Matches pActivityName exactly against every activity of every installed package;
        // packages whose activities array is null are skipped, and false is returned when nothing
        // matches.
        List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);

        for(int i = 0; i< list.size(); i++){
            final PackageInfo curPi = list.get(i);

            final ActivityInfo[] acts = curPi.activities;
            if(acts == null)
                continue;

            for(int j = 0; j< acts.length; j++){
                final ActivityInfo actInfo = acts[j];

                if(pActivityName.equals(actInfo.name))
                    return true;
            }
        }

        return is;
    }

}
