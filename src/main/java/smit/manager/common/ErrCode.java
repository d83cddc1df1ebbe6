package smit.manager.common;

/**
 * Texts for the error codes SmitManager reports: its own negative codes and the reader's status
 * bytes (as numbers, e.g. 0x92).
 */
public class ErrCode {

    public static String getErrDes(int errCode) {
        switch (errCode) {
            case -1:
                return "交易已取消";
            case -2:
                return "卡类型错误";
            case 9:
                return "数据解析错误";
            case 0x8e:
                return "读卡失败";
            case 0x92:
                return "刷卡超时";
            default:
                return "未知错误(" + Integer.toHexString(errCode) + ")";
        }
    }
}
