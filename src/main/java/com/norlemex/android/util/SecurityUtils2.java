/*
 * Gathers runtime risk checks and signing-certificate checks. collectRiskFlags asks the detector
 * library about root, emulator, Xposed and debugging, optionally checks Wi-Fi, and joins the hits
 * into one comma-separated string. getSignatureSha1 hashes the first signing certificate into
 * colon-separated hex, which verifySignature compares with the stored debug or release value
 * chosen by the manifest's debuggable flag. disableHiddenApiWarning uses reflection on framework
 * internals.
 */
package com.norlemex.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.norlemex.android.http.network.NetworkUtil;
import com.shield.detect.EnvDetector;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Summary:将调用第三方加固application的检测环境集中于此
 */
public class SecurityUtils2 {


    private static String releaseSignatureSha1 = "D8:32:9C:5F:5F:50:80:46:7D:31:88:FE:B4" +
                    ":CD:9D:CB:15:CE:BB:A2";

    private static String debugSignatureSha1 = "C9:D1:4F:2D:C2:1A:64:51:A6:82:0A:9F:06:D6:53:CB" +
            ":C9:0C:71:98";

    /**
     * 收集当前app运行的安全风险
     * @param checkWifiSecure
     */
    public static String collectRiskFlags(boolean checkWifiSecure, Context context) {
        // Flags are appended in a fixed order, each followed by a comma that is trimmed off at the
        // end.
        StringBuffer buffer = new StringBuffer();



        if (isRooted()) {
            NorlemexLog.info("SafeUtils", " 手机root了");
            buffer.append("isRoot");
            buffer.append(",");
        }

        if (isEmulator(context)) {
            NorlemexLog.info("SafeUtils", "app 运行在模拟器上");
            buffer.append("isEmulator");
            buffer.append(",");
        }

        if (isXposedHooked()) {
            NorlemexLog.info("SafeUtils", "app 被Xposed框架挟持");
            buffer.append("isXposed");
            buffer.append(",");
        }

        if (isDebugMode()) {
            NorlemexLog.info("SafeUtils", "app 处于调式模式");
            buffer.append("isDebugapp");
            buffer.append(",");
        }

        // Wi-Fi is checked only on request, and the flag is added when isWifiSecure returns false.
        if (checkWifiSecure) {
            if(!isWifiSecure(context)) {
                NorlemexLog.info("SafeUtils", "当前wifi是不安全的");
                buffer.append("isNetworkinsecurity");
                buffer.append(",");
            }
        }

        String result = null;
        // Strips the trailing comma. Example: rooted and in debug mode gives "isRoot,isDebugapp";
        // with no risk found the result is an empty string.
        if(buffer.toString().trim().endsWith(",")) {
            result = buffer.toString().substring(0, buffer.toString().length()-1);
            NorlemexLog.info("SafeUtils 运行环境参数", result);
        } else {
            NorlemexLog.info("SafeUtils 运行环境参数", buffer.toString());
            result = buffer.toString();
        }

        return result;
    }

    public static boolean isRooted() {
        return EnvDetector.isRoot();
    }

    public static boolean isXposedHooked() {
        return EnvDetector.isXposed();
    }

    /**
     * Asks the detector library, unlike isDebuggable, which reads the manifest flag.
     */
    public static boolean isDebugMode() {
        return EnvDetector.isDebug();
    }

    public static boolean isEmulator(Context context) {
        return EnvDetector.isEmulator(context, null);
    }

    //从签名获取sha1值
    public static String getSignatureSha1(Context context)
    {
        String sign = null;

        // 包管理操作管理类
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        PackageInfo packageInfo = null;
        try
        {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // 签名数组
        final Signature[] signatures = packageInfo.signatures;
        // Only the first signature is hashed.
        final byte[] rawCert = signatures[0].toByteArray();

        InputStream certStream = new ByteArrayInputStream(rawCert);

        CertificateFactory certFactory = null;
        try {
            certFactory = CertificateFactory.getInstance("X509");
        } catch (Exception e) {
            e.printStackTrace();
        }

        X509Certificate x509Cert = null;
        try {
            x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);
        } catch (Exception e) {
            e.printStackTrace();
        }



        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            // SHA-1 is taken over the whole encoded certificate; the result is 20 bytes.
            byte[] publicKey = messageDigest.digest(x509Cert.getEncoded());
            sign = toHexColon(publicKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        // Null when the digest or encoding step fails.
        return sign;
    }

    // 把sha1值转成美化字符串
    private static String toHexColon(byte[] sha1) {
        StringBuilder buff = new StringBuilder(sha1.length * 2);
        for (int i = 0; i < sha1.length; i++) {
            // Integer.toHexString sign-extends negative bytes: -40 becomes "ffffffd8", so only the
            // last two characters are kept, giving "D8"; a single digit such as "a" is padded to
            // "0A".
            String s = Integer.toHexString(sha1[i]);
            int len = s.length();
            if (len == 1) {
                s = "0" + s;
            }
            if (len > 2) {
                s = s.substring(len - 2, len);
            }
            buff.append(s.toUpperCase());
            // Colons go only between bytes, so a 20-byte digest gives 59 characters.
            if (i < sha1.length - 1) {
                buff.append(':');
            }
        }
        return buff.toString();
    }

    // 一下的代码用于判断是否被篡改
    public static boolean verifySignature(Context context){
        String signatureSha1Str;
        // The expected value depends on the app's own debuggable flag, so debug and release builds
        // are each checked against their own certificate.
        if(isDebuggable(context)){
            signatureSha1Str = debugSignatureSha1;
        }else {
            signatureSha1Str = releaseSignatureSha1;
        }

        String sha1Str = getSignatureSha1(context);
        if(sha1Str == null){
            NorlemexLog.error("SafeUtils", "未给定真实的签名 SHA-1 值");
            NorlemexLog.error("SafeUtils", "签名证书错误，app被篡改");
            return false;
        }else {

            // Both sides are trimmed, so only the hex and colons have to match exactly.
            if (signatureSha1Str.trim().equals(sha1Str.trim())) {
                NorlemexLog.error("SafeUtils", "签名证书正常");
                return true;
            } else {
                NorlemexLog.error("SafeUtils", "签名证书错误，app被篡改");
                return false;
            }

        }

    }

    public static boolean isDebuggable(Context context){

        boolean debuggable = false;

        try{

            ApplicationInfo appinfo = context.getApplicationInfo();

            // Tests the FLAG_DEBUGGABLE bit; any exception leaves the result false.
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

        }catch(Exception e){



        }

        return debuggable;

    }

    public static boolean isWifiSecure(Context context) {
        return NetworkUtil.isWifiPasswordRequired(context);
    }

    /**
     * Each reflective step is best effort: a failure is printed and the next block still runs.
     */
    public static void disableHiddenApiWarning() {
        try {
            Class cls = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = cls.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            // Setting the current ActivityThread's mHiddenApiWarningShown to true marks the
            // framework's hidden-API warning as already shown.
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
