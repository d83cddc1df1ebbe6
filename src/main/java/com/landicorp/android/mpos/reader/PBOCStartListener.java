package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.OnErrorListener;

/**
 * 启动PBOC监听: the end of the startPBOC / qpbocStartTrade chains.
 */
public interface PBOCStartListener extends OnErrorListener {
    void onPBOCStartSuccess(StartPBOCResult startPBOCResult);
}
