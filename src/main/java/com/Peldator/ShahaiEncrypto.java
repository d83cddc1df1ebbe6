/*
 * Exposes the native ShahaiEncrypto library's context setup, encryption and teardown as static
 * native methods, with instance methods that only forward to them.
 */
package com.Peldator;

public final class ShahaiEncrypto 
{
	public static native  int InitCtx(byte[] pEncryptContext);   

	public static native  int Encrypt(byte[] SrcStr,int nLenBlock,byte[] pOutStr, int nOutStrSize, byte[] pOutHZH, byte[] pcPubRandom, byte[] pcPubAdditive); 	

	public static native  int Destroy();

	static {
		// Loading in the static initialiser makes a missing native library fail class
		// initialisation before any method can run.
		System.loadLibrary("ShahaiEncrypto");
	}

	public int initctx_re(byte[] timestr)
	{
		return this.InitCtx(timestr);
	}
	public int encrypt_re(byte[] SrcStr,int nLenBlock,byte[] pOut, int pOutLen, byte[] pOutHZH, byte[] pcPubRandom, byte[] pcPubAdditive)
	{
		return this.Encrypt(SrcStr, nLenBlock, pOut, pOutLen, pOutHZH, pcPubRandom, pcPubAdditive);
	}
	public int destroy_re() 
	{
		return this.Destroy();
	}
}
