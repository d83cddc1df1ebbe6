package com.landicorp.mpos.reader.model;

/**
 * 用户数据: batch and trace numbers kept in the reader.
 */
public class UserData {
    private String batchNo; //FF2D
    private String traceNo; //FF02

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }
}
