/*
 * Digit-only version of the keyboard model. It holds one digit layout from
 * ShaHaiSoftkeyTwo.makeDigitPage, fixed or shuffled by the constructor flag, and buffers input in
 * a SpecCache. The buffer is read back as text or as an MD5 hex digest. The static DEBUG flag
 * starts true, so construction and deletes print to standard output until closeDebug is called.
 */
package com.mitenex.softkey.lib;

public class PageTwo {
    public static final int FLAG_PAGE_NUM = 4;// 键盘数字的标识符
    private SpecCache cache;// 内存模块以及有关相关操作
    private boolean bNumOrder;// 数字顺序，true顺序，false乱序（app）
    private String numPage;// 数字页面

    /**
     * Starts true, unlike Page, so a PageTwo constructed before closeDebug prints its digit
     * layout.
     */
    static boolean DEBUG = true;

    public PageTwo(boolean bNumOrder) {
        this.cache = new SpecCache();// 内容存储容器
        this.bNumOrder = bNumOrder;// 数字
        // Any shuffling is done by ShaHaiSoftkeyTwo; this class only keeps the resulting
        // characters as a String.
        this.numPage = new String(ShaHaiSoftkeyTwo.makeDigitPage(bNumOrder));// 数字

        if (DEBUG) {
            System.out.println("----Page()---begin-----");
            System.out.println(this.numPage);
            System.out.println("----Page()---end-----");
        }
    }

    /**
     * 关闭debug
     */
    public static void closeDebug() {
        PageTwo.DEBUG = false;
    }

    /**
     * 打开debug
     */
    public static void openDebug() {
        PageTwo.DEBUG = true;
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
                    // Subtracting 32 turns 'a'..'z' into 'A'..'Z'. A non-letter anywhere makes the
                    // method return null.
                    tem += -32;
                    sb.append(tem);
                } else {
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
        String letters = null;
        // Only FLAG_PAGE_NUM (4) yields the digit layout. Every other value returns null,
        // including Page's letter and punctuation flags.
        switch (flag_page) {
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
        // The count comes from SpecCache, not from the length of getInnerCacheContent.
        int ilength = cache.getOriLength();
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
        return cache.getCacheContent();

    }

    /**
     * 获取生产的32位摘要算法后的字符串
     *
     * @return
     */
    public String getMD5() {

        // Gives null when the buffer content is null or empty, because Md5.EncoderByMd5 skips
        // hashing then.
        return Md5.EncoderByMd5(this.getSHcontent());
    }

    /**
     * 刷新每一个字符串盘
     */
    public void refresh() {

        // Uses the constructor's order flag again. The buffered input is left unchanged.
        this.numPage = new String(ShaHaiSoftkeyTwo.makeDigitPage(bNumOrder));// 数字
    }

	/**
	 * 未实现，始终返回 false
	 * @param flag_page // 类型
	 * @param index		// 索引
	 * @return
	 */
	public boolean addLetterToInnerCache(int flag_page, int index) {
        return false;
	}

}
