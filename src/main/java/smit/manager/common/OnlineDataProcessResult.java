package smit.manager.common;

public class OnlineDataProcessResult {
    private OnlineDataProcessOption option;
    private byte[] result_auth;

    public OnlineDataProcessOption getOnlineDataProcessOption() {
        return option;
    }

    public void setOnlineDataProcessOption(OnlineDataProcessOption option) {
        this.option = option;
    }

    public byte[] getResult_auth() {
        return result_auth;
    }

    public void setResult_auth(byte[] result_auth) {
        this.result_auth = result_auth;
    }
}
