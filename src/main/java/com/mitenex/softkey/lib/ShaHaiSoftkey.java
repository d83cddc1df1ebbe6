/*
 * Static helpers that build soft-keyboard layouts from fixed tables: 10 digits, 26 lowercase
 * letters in keyboard row order and 36 punctuation characters. Each table is returned as is when
 * its order flag is true, or shuffled with a shared SecureRandom when it is false. Other helpers
 * set FLAG_SECURE on an Activity, read the CPU's maximum frequency, make a 14-digit random string,
 * derive an 8-character code from an MD5 hash, and format the GMT time as a 14-digit stamp. The
 * ordered variants hand out the static tables themselves, so callers must not modify the returned
 * arrays.
 */
package com.mitenex.softkey.lib;

import android.app.Activity;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class ShaHaiSoftkey {

    /**
     * One SecureRandom serves every shuffle and Randomtext.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Digits in keyboard row order, 1 through 9 then 0. Shuffling works on copies or a clone, so
     * this table keeps its order.
     */
    private static final char[] cDigit = {'1', '2', '3', '4', '5', '6', '7',
            '8', '9', '0'};
    /**
     * Letters in the three QWERTY rows, read left to right and top to bottom.
     */
    private static final char[] cLowLetter = {'q', 'w', 'e', 'r', 't', 'y',
            'u', 'i', 'o', 'p', 'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l',
            'z', 'x', 'c', 'v', 'b', 'n', 'm'};
    /**
     * 36 entries with a space last; the one-argument makeLetter keeps that last entry in place
     * when it shuffles.
     */
    private static final char[] cPunc = {'*', '€', ')', '%', '[', ']', '<',
            '>', '+', '&', '!', '~', ';', '{', '}', '.', ':', '￡', '#', '-',
            '_', ',', '`', '$', '?', '@', '^', '=', '-', '(', '.', '￥', '|',
            '+', '/', ' '};

    /**
     * 为activity设置禁止截屏（FLAG_SECURE）
     */
    public static void setNotCutScreen(Activity act) {
        // A null activity is reported on stderr and otherwise ignored.
        if (act == null) {
            System.err.println("act is null, method setNotCutScreen()");
        } else {
            pSetNotCutScreen(act);
        }
    }

    /**
     * 将英文字符全部转成大写的方法
     *
     * @param str
     * @return
     */
    public static String CapAllString(String str) {
        return SoftKeyTool.CapAllString(str);
    }

    /**
     * 为当前页面设置禁止截屏，不论 CPU 最高频率高低或能否读取
     */
    private static void pSetNotCutScreen(Activity act) {
        // Passing FLAG_SECURE as both value and mask changes only that window flag bit.
        act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * 读取 CPU 最高频率，失败时返回 N/A
     *
     * @return
     */
    private static String getMaxCpuFreq() {
        String result = "";
        ProcessBuilder cmd;
        InputStream in = null;
        Process process = null;
        try {
            String[] args = { "/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
            cmd = new ProcessBuilder(args);
            process = cmd.start();
            in = process.getInputStream();
            // Each read turns the whole 24-byte buffer into text. For a reply like "1800000\n",
            // the unused zero bytes and newline fall away at the final trim.
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Any IOException makes the result "N/A" instead of a partial value.
            result = "N/A";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Destroying the child process ends it even when reading failed.
            if (process != null) {
                process.destroy();
            }
        }
        return result.trim();
    }

    /**
     * 拼一个特殊的数字页，前九个数字后面是.和最后一个数字
     *
     * @param bNumOrder
     * @return
     */
    static char[] makeSpecDigitPage(boolean bNumOrder) {
        char[] digitPage = null;
        if (bNumOrder) {
            digitPage = cDigit;
        } else {
            digitPage = makeLetter(cDigit, null);
        }
        // The result is one longer than the digit array: nine digits, then '.', then the last
        // digit. In order this gives "123456789.0".
        char[] otherPage = new char[digitPage.length + 1];
        for (int i = 0; i < digitPage.length - 1; i++) {
            otherPage[i] = digitPage[i];
        }
        otherPage[otherPage.length - 2] = '.';
        otherPage[otherPage.length - 1] = digitPage[digitPage.length - 1];
        return otherPage;

    }

    /**
     * 判断是否打乱 并取相应的数字
     *
     * @param bNumOrder
     * @return
     */
    static char[] makeDigitPage(boolean bNumOrder) {
        // The ordered case returns cDigit itself, not a copy.
        return (bNumOrder) ? cDigit : makeLetter(cDigit, null);
    }

    /**
     * 判断是否要打乱 list
     *
     * @param bCharOrder
     * @return
     */
    public static char[] makeLowLetterPage(boolean bCharOrder) {
        return (bCharOrder) ? cLowLetter : makeLetter(cLowLetter, null);
    }

    /**
     * 判断是否要打乱 list
     *
     * @param bPunOrder
     * @return
     */
    public static char[] makePunctuationPage(boolean bPunOrder) {
        // Punctuation uses the one-argument shuffle, which keeps the trailing space at the last
        // index.
        return (bPunOrder) ? cPunc : makeLetter(cPunc);
    }

    /**
     * 判断是否要打乱 list
     *
     * @param bNumOrder
     * @return
     */
    public static char[] makeNumPage(boolean bNumOrder) {
        // Cloning is needed because NummakeLetter shuffles its argument in place; without it
        // cDigit itself would be reordered.
        return (bNumOrder) ? cDigit : NummakeLetter(cDigit.clone());
    }

    /**
     * 数据元素清洗 洗牌一次（直接打乱传入的数组）
     *
     * @param letters
     * @return
     */
    private static char[] NummakeLetter(char[] letters) {
        if (letters == null) {
            System.err.println("parameter is null");
            letters = null;
        } else {
            randomSwap(letters);
        }
        return letters;
    }

    /**
     * 数据元素清洗 洗牌方法
     *
     * @param letters
     * @return
     */
    private static char[] makeLetter(char[] letters) {
        char[] tem = null;
        if (letters == null) {
            System.err.println("parameter is null");
            tem = null;
        } else {
            tem = new char[letters.length];
            // Only the first length−1 characters are shuffled, and the last is copied across
            // unchanged. The array must have at least one element.
            char[] temLetters = new char[letters.length - 1];
            tem[letters.length - 1] = letters[letters.length - 1];// 最后一个字符串保持不变
            System.arraycopy(letters, 0, temLetters, 0, letters.length - 1);
            /**
             * letters数据提取洗牌
             */
            int popSize = temLetters.length;// 向量的长度
            int[] index = new int[popSize];// 临时数组—索引
            for (int q = 0; q < popSize; q++) {// 创建一个数组
                // Positions are drawn independently, so this index table may repeat values. Swaps
                // pick their targets through it.
                index[q] = RANDOM.nextInt(popSize);// 随机抽取随机数
            }
            int mIndex = 0;
            for (int q = 0; q < popSize; q++) {// 随机交换
                // Both picks use nextInt(popSize - 1), so the table's last entry is never used.
                // Because only swaps occur, the output always holds the same characters as the
                // input.
                mIndex = RANDOM.nextInt(popSize - 1);// 随机抽取随机数
                SoftKeyTool.swap(temLetters, index[RANDOM
                        .nextInt(popSize - 1)], index[mIndex]);
            }
            System.arraycopy(temLetters, 0, tem, 0, temLetters.length);
        }
        return tem;
    }

    public static String Randomtext()
    {
        // Each of the 14 characters is a decimal digit 0–9, so leading zeros are possible.
        Random random = RANDOM;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < 14; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    public static String Codes(String t,String b)
    {
        System.out.println("random="+b);
        System.out.println("t="+t);
        // Hashes b, then t, then a fixed suffix, and keeps hex characters 16 through 23. The
        // result is 8 characters long.
        return Md5.EncoderByMd5(b+t+"SALT_PLACEHOLDER").substring(16,24);
    }

    /**
     * 数据元素清洗 洗牌方法
     *
     * @param letters
     * @return
     */
    private static char[] makeLetter(char[] letters, char[] temp) {
        char[] tem = null;
        if (letters == null) {
            System.err.println("parameter is null");
        } else {
            // Each group is copied and shuffled on its own, then the groups are joined with
            // letters first, so no element crosses from one group to the other.
            if (temp == null) {// 只一组数字
                tem = new char[letters.length];
            } else {// 两组数字
                tem = new char[letters.length + temp.length];
            }
            char[] temLetters = new char[letters.length];
            char[] tempTemp = null;
            if (temp != null) {
                tempTemp = new char[temp.length];
            }
            System.arraycopy(letters, 0, temLetters, 0, letters.length);
            if (temp != null)
                System.arraycopy(temp, 0, tempTemp, 0, temp.length);
            /**
             * letters 洗牌
             */
            randomSwap(temLetters);
            /**
             * temp 洗牌
             */
            if (temp != null)
                randomSwap(tempTemp);

            if (temp != null) {// 有两组
                System.arraycopy(temLetters, 0, tem, 0, temLetters.length);
                System.arraycopy(tempTemp, 0, tem, temLetters.length,
                        tempTemp.length);
            } else {// 只有一组
                System.arraycopy(temLetters, 0, tem, 0, temLetters.length);
            }

        }
        return tem;
    }

    /**
     * 传入数组，数组内元素随机交换位置
     *
     * @param piece
     */
    private static void randomSwap(char[] piece) {

        int popSize = piece.length;// 向量的长度
        // SoftKeyTool.makeRandomArray supplies the position table. It makes popSize swaps in
        // place, and a pick of the same position twice leaves the array unchanged.
        int[] index = SoftKeyTool.makeRandomArray(popSize);
        int length = index.length;
        for (int q = 0; q < popSize; q++) {// 随机交换
            SoftKeyTool.swap(piece, index[RANDOM.nextInt(length)], index[RANDOM
                    .nextInt(length)]);
        }

    }

    /**
     * 获取日期
     *
     * @return
     */
    public static String getNowTimeGMT() {
        StringBuffer date = new StringBuffer();
        // Uses GMT rather than the device zone, so the stamp does not depend on local time
        // settings.
        Calendar calendar =Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        /** 格式化当前系统日期 */
        date.append(calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so values 0–8 (January–September) get a leading zero after
        // adding 1. MONTH 8 gives "09" and MONTH 9 gives "10".
        if (calendar.get(Calendar.MONTH) < 9) {
            date.append("0" + (calendar.get(Calendar.MONTH) + 1));
        } else {
            date.append(calendar.get(Calendar.MONTH) + 1);
        }
        if (calendar.get(Calendar.DATE) < 10) {
            date.append("0" + calendar.get(Calendar.DATE));
        } else {
            date.append(calendar.get(Calendar.DATE));
        }
        if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
            date.append("0" + (calendar.get(Calendar.HOUR_OF_DAY)));
        } else {
            date.append((calendar.get(Calendar.HOUR_OF_DAY)));
        }
        if (calendar.get(Calendar.MINUTE) < 10) {
            date.append("0" + calendar.get(Calendar.MINUTE));
        } else {
            date.append((calendar.get(Calendar.MINUTE)));
        }
        if (calendar.get(Calendar.SECOND) < 10) {
            date.append("0" + calendar.get(Calendar.SECOND));
        } else {
            date.append((calendar.get(Calendar.SECOND)));
        }
        // The result has the form yyyyMMddHHmmss, 14 digits for a four-digit year.
        return date.toString();
    }
}
