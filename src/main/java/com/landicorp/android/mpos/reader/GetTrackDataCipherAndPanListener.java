package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.MPosCardData;
import com.landicorp.mpos.reader.OnErrorListener;

/**
 * 获得密文磁道及密文卡号监听接口
 */
public interface GetTrackDataCipherAndPanListener extends OnErrorListener{

    /**
     * 获得密文磁道及密文卡号。
     * @param mPosCardData 包含密文磁道，密文卡号及随机数。
     */
    void onGetTrackDataCipherAndPanSuccess(MPosCardData mPosCardData);
}
