/*
 * Reads an upgrade file for sending in fixed-size packets: getFileSizes gives the total, and
 * readFileByRandomAccess fetches one packet at a time by its number.
 */
package com.melvelia.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 升级文件的读取
 */
public class FileOperation {

    private FileOperation() {
    }

    public static int getFileSizes(File file) throws Exception {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        return (int) file.length();
    }

    /**
     * 读第 packetNo 包 (从 1 起) 的 len 字节, 包起点为 (packetNo - 1) * maxLen
     */
    public static byte[] readFileByRandomAccess(FileBean fileBean, int packetNo, int len, int maxLen) {
        byte[] out = new byte[len];
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(fileBean.getFilePath(), "r");
            // Packets are numbered from 1: packetNo 3 with maxLen 1024 starts at byte 2048; the
            // long cast keeps large offsets from overflowing int.
            raf.seek((long) (packetNo - 1) * maxLen);
            // Fills out completely or throws, so the last, shorter packet needs its real length as
            // len, and a failure returns null.
            raf.readFully(out);
        } catch (IOException e) {
            LogUtils.error("read {} failed: {}", fileBean.getFilePath(), e.toString());
            out = null;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
        }
        return out;
    }
}
