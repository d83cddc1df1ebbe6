/*
 * Groups the read-side events: raw byte chunks from the link, a whole frame assembled by its
 * length field, and a cancelled read; each event keeps its array by reference.
 */
package com.melvelia.org.scf4a;

/**
 * 读链路的事件
 */
public class EventRead {

    /** 链路上读到的一段原始字节 */
    public static class L0ReadDone {
        private final byte[] data;

        public L0ReadDone(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }

    /** 按长度字段拼好的一整帧 */
    public static class L1ReadDone {
        private final byte[] data;

        public L1ReadDone(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }

    /** 读取被放弃 */
    public static class L1ReadCancel {
    }
}
