/*
 * Key management requests from APIProxy.getPCIKey; every method returns void, and results arrive
 * through the CallBackPCIKeyInterface given to it.
 */
package com.melvelia.oaf.apiv2;

/**
 * 密钥管理类请求
 */
public interface RequestPCIKeyInterface {
    void requestUpdateWorkingKey(int keybloodline, int keyIndex, int wokingKeyUsage, int wokingKeyVersion, int keyLength, byte[] keyData);

    void requestGetKeyCheckValue(int checkmode, int keybloodline);

    void requestEncryptedData(int encryptedmode, int keybloodline, int datalen, byte[] data);

    void requestUpdatemanageKey(int big, int keybloodline, int keyLength, byte[] keyData);
}
