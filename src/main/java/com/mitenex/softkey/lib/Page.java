/*
 * Keeps four key layouts (lowercase, uppercase, punctuation and digits) built by ShaHaiSoftkey,
 * each in fixed or shuffled order as the constructor flags choose, and buffers typed input in a
 * SpecCache. A caller fetches a layout by its FLAG_PAGE_* value, feeds chosen keys to add, edits
 * with the delete and clear methods, then reads the buffer or its MD5 hex. refresh rebuilds the
 * layouts with the same order flags and leaves the buffer alone. DEBUG is static, so openDebug and
 * closeDebug affect every instance.
 */
package com.mitenex.softkey.lib;

public class Page {
    public static final int FLAG_PAGE_LOW = 1;// 键盘小写字母的标识符
    public static final int FLAG_PAGE_CAP = 2;// 键盘大写字母的标识符
    public static final int FLAG_PAGE_PUNCTUATION = 3;// 键盘符号的标识符
    public static final int FLAG_PAGE_NUM = 4;// 键盘数字的标识符
    private SpecCache cache;// 内存模块以及有关相关操作
    private boolean bNumOrder;// 数字顺序，true顺序,false乱序（app）
    private boolean bCharOrder;// 小写顺序，true顺序,false乱序
    private boolean bPunOrder;// 符号顺序，true顺序,false乱序
    private String lowLetterPage;// 小字母页面
    private String capLetterPage;// 大写字母页面
    private String puncLetterPage;// 符号页面
    private String numPage;// 数字页面

    static boolean DEBUG = false;

    /**
     * Assigns no field, so the cache and all four layout strings stay null after this constructor.
     */
    protected Page(boolean bNumOrder) {
    }

    /**
     * 关闭debug
     */
    public static void closeDebug() {
        Page.DEBUG = false;
    }

    /**
     * 打开debug
     */
    public static void openDebug() {
        Page.DEBUG = true;
    }

    public Page(boolean bNumOrder, boolean bCharOrder, boolean bPunOrder) {
        this.cache = new SpecCache();// 内容存储容器
        this.bNumOrder = bNumOrder;// 数字
        this.bCharOrder = bCharOrder;// 小写字母
        this.bPunOrder = bPunOrder;// 符号
        // The trailing space makes the lowercase layout 27 characters: 26 letters, then a space
        // key.
        this.lowLetterPage = new String(ShaHaiSoftkey
                .makeLowLetterPage(bCharOrder)) + " ";// 小写
        // Built from the lowercase layout minus its trailing space, so the uppercase keys sit
        // where their lowercase keys sit. If lowercase starts "qw", uppercase starts "QW". The
        // space is then appended again.
        this.capLetterPage = capAllString(this.lowLetterPage.substring(0,
                this.lowLetterPage.length() - 1)) + " ";// 大写
        // Unlike the letter layouts, no space is appended here; the punctuation table already ends
        // with one.
        this.puncLetterPage = new String(ShaHaiSoftkey
                .makePunctuationPage(bPunOrder));// 符号
        this.numPage = new String(ShaHaiSoftkey.makeNumPage(bNumOrder));// 数字

        if (DEBUG) {
            System.out.println("----Page()---begin-----");
            System.out.println(this.lowLetterPage);
            System.out.println(this.capLetterPage);
            System.out.println(this.puncLetterPage);
            System.out.println(this.numPage);
            System.out.println("----Page()---end-----");
        }
    }

    /**
     * 将英文字符全部转成大写的方法
     *
     * @param str
     * @return
     */
    private String capAllString(String str) {
        if (str == null) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            int len = str.length();
            for (int i = 0; i < len; i++) {
                char tem = str.charAt(i);
                if (tem >= 'a' && tem <= 'z') {
                    // Subtracting 32 moves an ASCII lowercase letter to its capital, e.g. 'a' (97)
                    // becomes 'A' (65).
                    tem += -32;
                    sb.append(tem);
                } else {
                    // Any character outside a–z makes the whole result null, so only an
                    // all-lowercase string is converted.
                    return null;
                }
            }
            str = sb.toString();
            return str;
        }
    }

    /**
     * 根据页面标识返回对应的字符页，未知标识返回 null
     *
     * @param flag_page
     * @return
     */
    public String getLetterFromPage(int flag_page) {
        // Stays null for any flag other than the four FLAG_PAGE_* values.
        String letters = null;
        switch (flag_page) {
            case FLAG_PAGE_LOW:
                letters = lowLetterPage;
                break;
            case FLAG_PAGE_CAP:
                letters = capLetterPage;
                break;
            case FLAG_PAGE_PUNCTUATION:
                letters = puncLetterPage;
                break;
            case FLAG_PAGE_NUM:
                letters = numPage;
                break;

            default:
                break;
        }
        return letters;

    }

    /**
     * 将字符添加到缓冲区
     *
     * @param letter
     */
    public void add(String letter) {
        cache.add(letter);
    }

    /**
     * 退格操作，删除缓冲区最后一个字符
     */
    public void delLastLetterFromInnerCache() {
        cache.delLastChar();
        if (DEBUG)
            System.out.println("del method: " + cache.getOriLength());
    }

    /**
     * 清除缓冲的值
     */
    public void cleanAllLetterFromInnerCache() {
        cache.cleanContent();
    }

    /**
     * 获取缓冲的内容
     *
     * @return
     */
    public String getInnerCacheContent() {
        return cache.getCacheContent();
    }

    /**
     * 获取原始输入的长度
     *
     * @return
     */
    public int getOriLength() {
        // Reads the length from SpecCache, so it reflects what that cache counts as original
        // input.
        int ilength  = cache.getOriLength();
        if (DEBUG)
            System.out.println("input length = " + ilength);
        return ilength;
    }

    /**
     * 获取缓冲的内容
     *
     * @return
     */
    public String getSHcontent() {
        // Returns the same value as getInnerCacheContent.
        return cache.getCacheContent();

    }

    /**
     * 获取生产的32位摘要算法后的字符串
     *
     * @return
     */
    public String getMD5() {
        // Hashes the current buffer. Md5 returns null if the buffer content is null or empty.
        return Md5.EncoderByMd5(this.getSHcontent());
    }

    /**
     * 刷新每一个字符串盘
     */
    public void refresh() {
        // Reshuffles with the order flags set in the constructor. Typed input in the cache is
        // kept.
        this.lowLetterPage = new String(ShaHaiSoftkey
                .makeLowLetterPage(bCharOrder)) + " ";// 小写
        this.capLetterPage = capAllString(this.lowLetterPage.substring(0,
                this.lowLetterPage.length() - 1)) + " ";// 大写
        this.puncLetterPage = new String(ShaHaiSoftkey
                .makePunctuationPage(bPunOrder));// 符号
        this.numPage = new String(ShaHaiSoftkey.makeNumPage(bNumOrder));// 数字
    }

}
