/*
 * Keeps typed input in an encoded buffer together with a count of original characters. add appends
 * a string and counts one character, delLastChar drops the last eight buffered chars and one from
 * the count, and getOriText decodes the buffer by walking it backwards. Because of this, the count
 * and the buffer only stay in step when each add appends eight chars.
 */
package com.mitenex.softkey.lib;

import java.util.Random;

/**
 * 一个临时缓存页内容的类
 */
final class SpecCache {
    private StringBuffer strBuffer = new StringBuffer();
    private int oriContentLen = 0;

    String getCacheContent(){
        return strBuffer.toString();
    }

    /**
     * The count rises by one per call whatever the length of pChar, so getOriLength counts calls,
     * not buffered chars.
     */
    void add(String pChar){
        pAdd(pChar);
        ++oriContentLen;
    }

    void delLastChar(){
        pDelLastChar();

        if(oriContentLen > 0)
            --oriContentLen;
    }

    int getOriLength(){
        return oriContentLen;
    }

    /** 生成随机可见字符字符串 */
    private String makeText(int pLength){
        String ret = null;

        do{
            if(pLength <= 0)
                break;

            StringBuffer curBuff = new StringBuffer();
            Random rand = new Random();
            for(int i = 0; i< pLength; i++)
                curBuff.append((char)(33 + rand.nextInt(94)));

            ret = curBuff.toString();
        }while(false);

        return ret;
    }

    /**
     * 追加字符串
     * @param pChar 要追加的内容
     */
    void pAdd(String pChar){
        strBuffer.append(pChar);
    }

    /** 删除末尾8个字符 */
    private void pDelLastChar(){
        if(strBuffer.length() <= 0)
            return;

        int nLen = strBuffer.length();
        int nEndIndex = nLen;
        // Always removes eight chars, so a non-empty buffer must hold at least eight; with fewer,
        // the start index is negative and delete throws StringIndexOutOfBoundsException.
        int nBeginIndex = nLen - 8;

        strBuffer.delete(nBeginIndex, nEndIndex);
    }

    /** 判断是否含有某个字符 */
    boolean containChar(char pTar){

        boolean bRet = false;
        // Searches the decoded text, not the raw buffer.
        String oriStr = getOriText();
        int nLen = oriStr.length();

        for(int i = 0; i< nLen; i++){
            if(oriStr.charAt(i) == pTar){
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    /** 清除所有内容值 */
    void cleanContent(){
        if(strBuffer != null){
            strBuffer.delete(0, strBuffer.length());
            oriContentLen = 0;
        }
    }

    /*
     * 解析字符串，从末尾逆向提取字符还原为原始字符串（步长由所取字符的值决定）
     */
    String getOriText(){
        String oriStr = strBuffer.toString();

        char[] tarChars = oriStr.toCharArray();
        oriStr = "";
        StringBuffer tmp = new StringBuffer();

        // Each visited char is both output and step: from index i the walk moves back by its value
        // plus one, and index 0 is never read. For "abcde" it reads 'e' (101) at index 4, jumps to
        // -98 and returns "e".
        for(int i = tarChars.length - 1; i > 0; i -= tarChars[i] + 1){
            oriStr += tarChars[i];
        }

        for(int i = oriStr.length() - 1; i >= 0; i--){
            tmp.append(oriStr.charAt(i));
        }

        oriStr = tmp.toString();
        return oriStr;
    }

    /*
     * 解析字符串，从末尾逆向提取字符还原为原始字符串（步长由所取字符的值决定）
     */
    static String getOriText(final String pText){
        // Same backward decoding applied to any string; a null pText throws NullPointerException.
        String oriStr = "";

        char[] tarChars = pText.toCharArray();
        oriStr = "";

        StringBuffer tmp = new StringBuffer();
        for(int i = tarChars.length - 1; i > 0; i -= tarChars[i] + 1){
            oriStr += tarChars[i];
        }

        for(int i = oriStr.length() - 1; i >= 0; i--){
            tmp.append(oriStr.charAt(i));
        }

        oriStr = tmp.toString();
        return oriStr;
    }
}
