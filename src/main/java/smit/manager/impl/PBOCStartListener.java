package smit.manager.impl;

import smit.manager.common.StartPBOCResult;

public interface PBOCStartListener {
    void onPBOCStartSucess(StartPBOCResult result);

    void onError(int errCode, String errMsg);
}
