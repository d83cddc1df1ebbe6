/*
 * Base of the link writers. Subclasses supply write, and the three maintenance helpers use
 * PackageUtils to wrap their instruction and parameters into a request frame, then pass it
 * straight to write.
 */
package com.melvelia.oaf.datahub.aio;

import com.melvelia.oaf.datahub.protocol.PackageUtils;

import java.io.IOException;

/**
 * 最底层写: 把字节交给链路 (SPP 输出流或 BLE 特征值)。复位、清密钥、清 SN 三条维护指令不经 Session,
 * 直接按 M2 帧格式写出 (pid 0)。
 */
public abstract class WriteL0 {

    private final PackageUtils packageUtils = new PackageUtils();

    public abstract void write(byte[] data) throws IOException;

    /**
     * Failures are only printed, so callers of the helpers get no sign that a frame was not sent.
     */
    private void writeDirect(byte[] ins, byte[] params) {
        try {
            write(packageUtils.genRequestData((byte) 0, ins, params));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 硬件复位, 参数为设备蓝牙地址 */
    public void resetMpos(byte[] macaddress) {
        writeDirect(PackageUtils.CMD_MANAGE_MPOSRESET, macaddress);
    }

    /** 以全零主密钥覆盖 (清除密钥) */
    public void clearKey() {
        // 18 bytes, with byte 1 set to 1 and all other bytes left zero.
        byte[] params = new byte[2 + 16];
        params[1] = 0x01;
        writeDirect(PackageUtils.CMD_PCIKEYMANAGE_LOADTMK, params);
    }

    /** 写入空 SN */
    public void clearSN() {
        writeDirect(PackageUtils.CMD_MANAGE_SETSN, new byte[0]);
    }
}
