/*
 * Mutable holder for a TUSN support flag and its plain and encrypted strings, with plain accessors
 * that do no checking. The flag defaults to false and both strings to null.
 */
package com.landicorp.mpos.reader.model;

public class MPosTusnInfo {
    private boolean isSupportTusn;
    private String tusn;
    private String tusnEnc;

    public boolean isSupportTusn() {
        return isSupportTusn;
    }

    public void setSupportTusn(boolean supportTusn) {
        isSupportTusn = supportTusn;
    }

    public String getTusn() {
        return tusn;
    }

    public void setTusn(String tusn) {
        this.tusn = tusn;
    }

    public String getTusnEnc() {
        return tusnEnc;
    }

    public void setTusnEnc(String tusnEnc) {
        this.tusnEnc = tusnEnc;
    }
}
