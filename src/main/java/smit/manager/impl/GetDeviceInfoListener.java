package smit.manager.impl;

import smit.manager.common.MPosDeviceInfo;

public interface GetDeviceInfoListener {
    void OnGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);

    void onError(int errCode, String errMsg);
}
