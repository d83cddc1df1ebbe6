package com.soldania.cswiper4;

 public  enum DecodeResult
  {
    /* 交易成功 */
    DECODE_SUCCESS,
    /* 刷卡失败 */
    DECODE_SWIPE_FAIL,
    /* CRC校验错误*/
    DECODE_CRC_ERROR,
    /* 通讯错误*/
    DECODE_COMM_ERROR,
    /* 未知错误 */
    DECODE_UNKNOWN_ERROR,
    /* 数据错误 */
    DATA_ERROR,
    /* 数据加密失败 */
    ENCRYPTION_FAILURE_ERROR
  }
