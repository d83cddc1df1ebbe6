/*
 * Groups the write-side events: a frame queued with its data or ACK type, the done or failed
 * report for that type, and a cancel once the peer's ACK has arrived.
 */
package com.melvelia.org.scf4a;

/**
 * 写链路的事件
 */
public class EventWrite {

    /**
     * Lets done and fail events say whether a data frame or an ACK was the one that finished.
     */
    public enum TYPE {
        Data, Ack
    }

    /** 待写出的一帧 */
    public static class Data2Write {
        private final byte[] data;
        private final TYPE type;

        public Data2Write(byte[] data, TYPE type) {
            this.data = data;
            this.type = type;
        }

        public byte[] getData() {
            return data;
        }

        public TYPE getType() {
            return type;
        }
    }

    /** 一帧已完整写出 */
    public static class L2WriteDone {
        public final TYPE type;

        public L2WriteDone(TYPE type) {
            this.type = type;
        }
    }

    /** 写出失败 */
    public static class L2WriteFail {
        public final TYPE type;

        public L2WriteFail(TYPE type) {
            this.type = type;
        }
    }

    /** 已收到对方 ACK, 放弃尚未写完的数据帧 */
    public static class CancelWrite {
    }
}
