/*
 * Loads RSA keys and signs or verifies text with SHA1WithRSA. Private keys come from a PKCS12
 * store, read from a file path or an app asset, under a fixed alias. Public keys come from an
 * X.509 certificate taken from the same two kinds of source. sign produces a Base64 string that
 * doCheck decodes and verifies against the content bytes, so both sides must encode the content
 * with the same charset. Each method prints exceptions and returns null or false instead of
 * throwing.
 */
package com.elvotro.android.tools;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class KeyTool {
	
	/**
	 * 签名算法
	 */
	public static final String SIGN_ALGORITHMS = "SHA1WithRSA";
	
	/**
	 * @param mPFXFile 私钥证书文件路径
	 */
	public static RSAPrivateKey getRSAPrivateKeyByPath(String mPFXFile) {
		// Stays null if any step fails. A non-RSA key makes the cast throw, and that too is caught
		// into a null return.
		RSAPrivateKey priKey = null;
		try {
			/* 加载私钥证书文件 */
			FileInputStream keyInput = new FileInputStream(mPFXFile);
			KeyStore mProjectKeyStore;
			try {
				/* 创建密钥库实例 */
				mProjectKeyStore = KeyStore.getInstance("PKCS12");
				/* 加载私钥证书文件,密码 */
				mProjectKeyStore.load(keyInput, "<keystore-password>".toCharArray());
			} finally {
				// Closing in finally releases the file even when loading the store fails.
				keyInput.close();
			}
			/* 获取证书,别名,密码 */
			mProjectKeyStore.getCertificate("015");
	    	// KeyStore.getKey returns null when the alias is absent, so the method then returns
	    	// null.
	    	priKey = (RSAPrivateKey)mProjectKeyStore.getKey("015", "<keystore-password>".toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return priKey;
	}
	
	/**
	 * @param mPFXFile 私钥证书资源文件名
	 */
	public static RSAPrivateKey getRSAPrivateKeyByFile(Context context, String mPFXFile) {
		RSAPrivateKey priKey = null;
		try {
			/* 加载私钥证书文件 */
			InputStream keyInput = context.getAssets().open(mPFXFile);
			KeyStore mProjectKeyStore;
			try {
				/* 创建密钥库实例 */
				mProjectKeyStore = KeyStore.getInstance("PKCS12");
				/* 加载私钥证书文件,密码 */
				mProjectKeyStore.load(keyInput, "<asset-keystore-password>".toCharArray());
			} finally {
				keyInput.close();
			}
			/* 获取证书,别名,密码 */
			mProjectKeyStore.getCertificate("015");
	    	priKey = (RSAPrivateKey)mProjectKeyStore.getKey("015", "<asset-keystore-password>".toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return priKey;
	}
	
	/**
	 * @param certPath 公钥证书文件路径
	 */
	public static RSAPublicKey getRSAPublicKeyByPath(String certPath) {
		RSAPublicKey pubKey = null;
		try {
			/* 加载公钥证书文件 */
			FileInputStream fisCer = new FileInputStream(certPath);
			try {
				/* 创建公钥证书实例 */
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				/* 生成证书 */
				X509Certificate oCert = (X509Certificate) cf.generateCertificate(fisCer);
				pubKey = (RSAPublicKey)oCert.getPublicKey();
			} finally {
				fisCer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pubKey;
	}
	
	/**
	 * @param certPath 公钥证书资源文件名
	 */
	public static RSAPublicKey getRSAPublicKeyByFile(Context context, String certPath) {
		RSAPublicKey pubKey = null;
		try {
			/* 加载公钥证书文件 */
			InputStream fisCer = context.getAssets().open(certPath);
			try {
				/* 创建公钥证书实例 */
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				/* 生成证书 */
				X509Certificate oCert = (X509Certificate) cf.generateCertificate(fisCer);
				pubKey = (RSAPublicKey)oCert.getPublicKey();
			} finally {
				fisCer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pubKey;
	}
	
	/**
	 * 签名处理
	 * 
	 * @param content
	 *            待签名数据
	 * @param privateKey
	 *            私钥
	 * @param input_charset
	 *            编码格式
	 * @return 签名值
	 */
	public static String sign(String content, RSAPrivateKey privateKey, String input_charset) {
		String sign = null;
		try {
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);

			signature.initSign(privateKey);

			signature.update(content.getBytes(input_charset));
			byte[] signed = signature.sign();
			sign = Base64.encode(signed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sign;
	}
	
	/**
	 * 签名处理
	 * 
	 * @param content
	 *            待签名数据
	 * @param privateKey
	 *            私钥
	 * @return 签名值
	 */
	public static String sign(String content, RSAPrivateKey privateKey) {
		String sign = null;
		try {
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);

			signature.initSign(privateKey);

			signature.update(content.getBytes());
			byte[] signed = signature.sign();
			sign = Base64.encode(signed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sign;
	}
	
	/**
	 * 验签
	 * 
	 * @param content
	 *            待签名数据
	 * @param sign
	 *            签名值
	 * @param publicKey
	 *            公钥
	 * @param input_charset
	 *            编码格式
	 * @return 布尔值
	 */
	public static boolean doCheck(String content, String sign, RSAPublicKey publicKey, String input_charset) {
		boolean result = false;
		try {
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);

			signature.initVerify(publicKey);
			signature.update(content.getBytes(input_charset));
			result = signature.verify(Base64.decode(sign));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 验签
	 * 
	 * @param content
	 *            待签名数据
	 * @param sign
	 *            签名值
	 * @param publicKey
	 *            公钥
	 * @return 布尔值
	 */
	public static boolean doCheck(String content, String sign, RSAPublicKey publicKey) {
		boolean result = false;
		try {
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);

			signature.initVerify(publicKey);
			signature.update(content.getBytes());
			result = signature.verify(Base64.decode(sign));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
