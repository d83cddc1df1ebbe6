package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.mpos.reader.OnErrorListener;

/**
 * PBOC联机数据处理监听
 */
public interface PBOCOnlineDataProcessListener extends OnErrorListener {
    void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult);
}
