package com.ixvazo.mpossdk;

/**
 * MPOS 销貨终端接口
 */
public interface MposSdkApi {

}
