package com.landicorp.android.mpos.reader;

import com.landicorp.mpos.reader.OnErrorListener;

/**
 * PBOC停止监听
 */
public interface PBOCStopListener extends OnErrorListener {
    void onPBOCStopSuccess();
}
