package smit.manager.common;

public class MPosDeviceInfo {
    private String sn;
    private String device_sn;
    private String keyPad;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public void setKeyPad(String keyPad) {
        this.keyPad = keyPad;
    }
}
