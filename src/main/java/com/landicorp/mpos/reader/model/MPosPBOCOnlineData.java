/*
 * Carries the issuer's online answer as raw byte arrays, one per EMV tag, kept and returned
 * unchanged; nothing is required, so any field left unset stays null.
 */
package com.landicorp.mpos.reader.model;

/**
 * 联机响应数据 for EMVComplete: 91, 8A, 71 and 72 from the issuer's answer.
 */
public class MPosPBOCOnlineData {
    private byte[] issuerAuthentication; //91
    private byte[] authorizationRespCode; //8A
    /**
     * In EMV, tag 71 scripts run before the second GENERATE AC and tag 72 scripts run after it, so
     * the two are kept apart.
     */
    private byte[] script71; //71
    private byte[] script72; //72

    public byte[] getIssuerAuthentication() {
        return issuerAuthentication;
    }

    public void setIssuerAuthentication(byte[] issuerAuthentication) {
        this.issuerAuthentication = issuerAuthentication;
    }

    public byte[] getAuthorizationRespCode() {
        return authorizationRespCode;
    }

    public void setAuthorizationRespCode(byte[] authorizationRespCode) {
        this.authorizationRespCode = authorizationRespCode;
    }

    public byte[] getScript71() {
        return script71;
    }

    public void setScript71(byte[] script71) {
        this.script71 = script71;
    }

    public byte[] getScript72() {
        return script72;
    }

    public void setScript72(byte[] script72) {
        this.script72 = script72;
    }
}
