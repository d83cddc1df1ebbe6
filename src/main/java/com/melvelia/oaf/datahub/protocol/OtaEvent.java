/*
 * Plain holders for OTA results. An OtaResult pairs a ResultCode with a ProgressInfo of percent,
 * speed and time, all fixed at construction.
 */
package com.melvelia.oaf.datahub.protocol;

/**
 * D101 蓝牙 OTA 升级的结果和进度事件
 */
public class OtaEvent {

    /**
     * Outcomes: success, still in progress, and four error cases.
     */
    public enum ResultCode {
        RESULT_SUCCESS, RESULT_UPDATING, ERR_FILE_NOT_EXIST, ERR_NOT_CONNECT, ERR_NOT_SUPPORT_OTA, ERR_OTHER
    }

    /**
     * Immutable progress snapshot. The getters return the constructor values unchanged.
     */
    public static class ProgressInfo {
        private final double persent;
        private final double speed;
        private final long time;

        public ProgressInfo(double persent, double speed, long time) {
            this.persent = persent;
            this.speed = speed;
            this.time = time;
        }

        public double getPersent() {
            return persent;
        }

        public double getSpeed() {
            return speed;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * Immutable pair. info is whatever the creator passed, null included.
     */
    public static class OtaResult {
        private final ResultCode resultcode;
        private final ProgressInfo info;

        public OtaResult(ResultCode resultcode, ProgressInfo info) {
            this.resultcode = resultcode;
            this.info = info;
        }

        public ResultCode getResultcode() {
            return resultcode;
        }

        public ProgressInfo getInfo() {
            return info;
        }
    }
}
