/*
 * Queues each Data2Write on one writer thread, so frames go out in the order they arrive. SPP
 * links get the whole frame in one call. BLE links get it in 20-byte pieces with a 20 ms pause
 * after each. A CancelWrite raises a counter, and before each BLE piece a frame of type Data
 * compares that counter with the count taken when the frame was queued. SPP frames are never
 * cancelled.
 */
package com.melvelia.oaf.datahub.aio;

import com.melvelia.common.LogUtils;
import com.melvelia.org.scf4a.EventWrite;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按帧写出: 在自己的线程上依次写, BLE 按 20 字节分包。写完发 L2WriteDone, 出错发 L2WriteFail;
 * CancelWrite 让在它之前排队、尚未写完的分包数据帧停下。
 */
public class WriteL2 {
    private static final int BLE_PACKET = 20;
    private static final int BLE_PACKET_INTERVAL_MS = 20;

    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private WriteL1 l1;
    private boolean ble;
    /**
     * Counts CancelWrite events. It is only compared against snapshots and is never reset.
     */
    private volatile int cancels;

    public void setL1(WriteL1 l1) {
        this.l1 = l1;
    }

    public void setConnectionType(boolean ble) {
        this.ble = ble;
    }

    public void onEvent(final EventWrite.Data2Write data2Write) {
        // The snapshot is taken on the posting thread, so only cancels posted after this frame was
        // queued can stop it.
        final int cancelsBefore = cancels;
        writer.execute(new Runnable() {
            @Override
            public void run() {
                write(data2Write, cancelsBefore);
            }
        });
    }

    public void onEvent(EventWrite.CancelWrite cancelWrite) {
        cancels++;
    }

    private void write(EventWrite.Data2Write data2Write, int cancelsBefore) {
        byte[] data = data2Write.getData();
        try {
            if (!ble) {
                l1.write(data);
            } else {
                for (int off = 0; off < data.length; off += BLE_PACKET) {
                    // A cancelled Data frame returns here without posting Done or Fail. Other
                    // frame types always run to the end.
                    if (cancels != cancelsBefore && data2Write.getType() == EventWrite.TYPE.Data) {
                        return;
                    }
                    // Example: a 45-byte frame goes out as 20, 20 and 5 bytes, taking about 60 ms
                    // in pauses.
                    int len = Math.min(BLE_PACKET, data.length - off);
                    byte[] packet = new byte[len];
                    System.arraycopy(data, off, packet, 0, len);
                    l1.write(packet);
                    Thread.sleep(BLE_PACKET_INTERVAL_MS);
                }
            }
        } catch (IOException | InterruptedException e) {
            LogUtils.error("L2 write fail {}", e.toString());
            EventBus.getDefault().post(new EventWrite.L2WriteFail(data2Write.getType()));
            return;
        }
        EventBus.getDefault().post(new EventWrite.L2WriteDone(data2Write.getType()));
    }
}
