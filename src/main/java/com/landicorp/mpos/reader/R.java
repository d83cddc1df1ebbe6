package com.landicorp.mpos.reader;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static int Landi_DEVICE_CLOSED = 0x7f020004;
        public static int Landi_ERROR_PARAM = 0x7f020001;
        public static int Landi_IC_TRADE_FAILED = 0x7f020008;
        public static int Landi_MPOS_EMVL2_AID_EMPTY = 0x7f020028;
        public static int Landi_MPOS_EMVL2_APP_LOCK = 0x7f02002a;
        public static int Landi_MPOS_EMVL2_CARD_LOCK = 0x7f02002b;
        public static int Landi_MPOS_EMVL2_DOL_NOEXIST = 0x7f020029;
        public static int Landi_MPOS_EMVL2_NEED_DATE_LOST = 0x7f020026;
        public static int Landi_MPOS_EMVL2_STORE_FULL = 0x7f020027;
        public static int Landi_MPOS_EMVL2_TLV_DATA_ERR = 0x7f02002c;
        public static int Landi_MPOS_PACK_ENC_ERROR = 0x7f020024;
        public static int Landi_MPOS_PACK_MAC_CHECK_ERROR = 0x7f020023;
        public static int Landi_MPOS_PACK_MAC_COMPUTE_ERROR = 0x7f020025;
        public static int Landi_MPOS_RET_CARD_NOT_POWER = 0x7f02001c;
        public static int Landi_MPOS_RET_CARD_NOT_PRESENT = 0x7f02001b;
        public static int Landi_MPOS_RET_CARD_POWER_ERROR = 0x7f02001d;
        public static int Landi_MPOS_RET_CARD_UNPOWER_ERROR = 0x7f02001e;
        public static int Landi_MPOS_RET_CMD_CANCELED = 0x7f020013;
        public static int Landi_MPOS_RET_CMD_UNSUPPORT = 0x7f020014;
        public static int Landi_MPOS_RET_ERROR = 0x7f02000a;
        public static int Landi_MPOS_RET_FILESYS_ERROR = 0x7f020015;
        public static int Landi_MPOS_RET_FILESYS_NOEXIST = 0x7f020017;
        public static int Landi_MPOS_RET_FILESYS_RECORD_OVERRUN = 0x7f020016;
        public static int Landi_MPOS_RET_INVALID_CMD = 0x7f02000d;
        public static int Landi_MPOS_RET_INVALID_CMD_LEN = 0x7f02000b;
        public static int Landi_MPOS_RET_INVALID_DATA_LEN = 0x7f02000c;
        public static int Landi_MPOS_RET_INVALID_LE = 0x7f020010;
        public static int Landi_MPOS_RET_INVALID_PARAMETERS = 0x7f02000e;
        public static int Landi_MPOS_RET_INVALID_TRACK_DATA = 0x7f02001a;
        public static int Landi_MPOS_RET_INVALID_TRANS_DATA = 0x7f02000f;
        public static int Landi_MPOS_RET_PINPAD_CHECK_KEY_ERROR = 0x7f020020;
        public static int Landi_MPOS_RET_PINPAD_ERROR = 0x7f02001f;
        public static int Landi_MPOS_RET_PINPAD_LOADKEY_ERROR = 0x7f020021;
        public static int Landi_MPOS_RET_PINPAD_SELECT_KEY_ERROR = 0x7f020022;
        public static int Landi_MPOS_RET_PRINT_ERROR = 0x7f020018;
        public static int Landi_MPOS_RET_PRINT_PAPER_OUT = 0x7f020019;
        public static int Landi_MPOS_RET_TIMEOUT = 0x7f020011;
        public static int Landi_MPOS_RET_USER_CANCEL = 0x7f020012;
        public static int Landi_NOT_SUPPORT = 0x7f020002;
        public static int Landi_OPEN_DEVICE_FAIL = 0x7f020005;
        public static int Landi_OTHER_ERROR = 0x7f020009;
        public static int Landi_PARSE_TERMINAL_RESPONSE_FAIL = 0x7f020007;
        public static int Landi_SEND_DATA_FAIL = 0x7f020006;
        public static int Landi_SUCC = 0x7f020000;
        public static int Landi_TIMEOUT = 0x7f020003;
        public static int Landi_UNKNOWN_ERROR = 0x7f02002d;
    }
}
