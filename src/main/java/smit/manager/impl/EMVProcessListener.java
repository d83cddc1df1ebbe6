package smit.manager.impl;

import smit.manager.common.MPosEMVProcessResult;

public interface EMVProcessListener {
    void onEMVProcessSucc(MPosEMVProcessResult result);

    void onError(int errCode, String errMsg);
}
