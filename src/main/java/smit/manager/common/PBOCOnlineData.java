package smit.manager.common;

public class PBOCOnlineData {
    private byte[] onlineData;
    private byte[] authRespCode;

    public byte[] getOnlineData() {
        return onlineData;
    }

    public void setOnlineData(byte[] onlineData) {
        this.onlineData = onlineData;
    }

    public byte[] getAuthRespCode() {
        return authRespCode;
    }

    public void setAuthRespCode(byte[] authRespCode) {
        this.authRespCode = authRespCode;
    }
}
