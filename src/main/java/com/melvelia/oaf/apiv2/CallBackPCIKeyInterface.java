/*
 * Receives key management results: working and manage key updates as PCIKEYResult, and check
 * values and encrypted data as a state plus bytes.
 */
package com.melvelia.oaf.apiv2;

import com.melvelia.oaf.key.PCIKEYResult;

/**
 * 密钥管理类应答
 */
public interface CallBackPCIKeyInterface {
    void onReceiveUpdateWorkingKey(PCIKEYResult result);

    void onReceiveUpdatemanageKey(PCIKEYResult result);

    void onReceiveGetKeyCheckValue(int state, byte[] value);

    void onReceiveEncryptedData(int state, int length, byte[] data);
}
