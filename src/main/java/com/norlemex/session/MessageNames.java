/*
 * Maps message codes to readable names for the log line that StateMachine writes before each
 * message is handled. StateMachine uses it only for that line, so a missing entry changes only the
 * log text. The table is filled once in a static block and only read afterwards, through nameOf.
 * Keys fall in three ranges by prefix: 1 to 16 for ACTION names, 101 to 169 for EVENT names, and
 * 500 to 532 for NOTIFY names.
 */
package com.norlemex.session;

import android.util.SparseArray;

public class MessageNames {

    /**
     * SparseArray keeps its int keys sorted and finds them by binary search, so the order of the
     * put calls below does not matter, and codes are not boxed. Each key is put once, so no name
     * replaces another.
     */
    private static final SparseArray<String> messageNames = new SparseArray<String>();

    static {
        // Code 2 has no entry, so a message with what 2 logs as null.
        messageNames.put(1, "ACTION_CONNECT_DEVICE");
        messageNames.put(3, "ACTION_DISCONNECT");
        messageNames.put(4, "ACTION_START_TRADE");
        messageNames.put(5, "ACTION_INTERRUPT_TRADE");
        messageNames.put(6, "ACTION_SEARCH_DEV");
        messageNames.put(7, "ACTION_INTERRUPT");
        messageNames.put(8, "ACTION_STOP_SEARCH");
        messageNames.put(9, "ACTION_CHANGE_DEV");
        messageNames.put(10, "ACTION_CALCULATEMAC");
        messageNames.put(11, "ACTION_ONLINE_IC_PROCESS");
        messageNames.put(12, "ACTION_DISPLAY");
        messageNames.put(13, "ACTION_FINAL_PBOC");
        messageNames.put(14, "ACTION_RESIGN_IN");
        messageNames.put(15, "ACTION_APP_LAYER_PIN_SUCCESS");
        messageNames.put(16, "ACTION_APP_LAYER_PIN_FAIL");

        // Event names start at 101. Gaps such as 142, 156, 160, 161 and 163 have no name.
        messageNames.put(101, "EVENT_CONNECT_DEVICE");
        messageNames.put(102, "EVENT_CONNECT_SUCCESS");
        messageNames.put(103, "EVENT_CONNECT_FAIL");
        messageNames.put(104, "EVENT_DISCONNECT_SUCCESS");
        messageNames.put(105, "EVENT_SEARCH_DEV");
        messageNames.put(106, "EVENT_START_WAITING_CARD");
        messageNames.put(107, "EVENT_WAITING_CARD_SUCCESS");
        messageNames.put(108, "EVENT_FETCH_DEV_INFO");
        messageNames.put(109, "EVENT_FETCH_DEV_INFO_SUCCESS");
        messageNames.put(110, "EVENT_WRITE_AID_RID");
        messageNames.put(111, "EVENT_WRITE_AID_RID_SUCCESS");
        messageNames.put(112, "EVENT_TRANS_STANDBY_STATE");
        messageNames.put(113, "EVENT_WRITE_WORK_KEY");
        messageNames.put(114, "EVENT_WRITE_WORK_KEY_SUCCESS");
        messageNames.put(115, "EVENT_READ_IC_DATA");
        messageNames.put(116, "EVENT_INPUT_PIN_IC");
        messageNames.put(117, "EVENT_READ_IC_DATA_DONE");
        messageNames.put(118, "EVENT_INPUT_PIN_IC_SUCCESS");
        messageNames.put(119, "EVENT_READ_CIPHER_DATA");
        messageNames.put(120, "EVENT_INPUT_PIN");
        messageNames.put(121, "EVENT_INPUT_PIN_SUCCESS");
        messageNames.put(122, "EVENT_READ_CIPHER_DATA_SUCCESS");
        messageNames.put(123, "EVENT_SEARCH_FINISHED");
        messageNames.put(124, "EVENT_AID_RID_NULL");
        messageNames.put(125, "EVENT_LOSE_CONNECT");
        messageNames.put(126, "EVENT_WORK_KEY_NULL");
        messageNames.put(127, "EVENT_INPUT_PIN_FAIL");
        messageNames.put(128, "EVENT_INPUT_PIN_IC_FAIL");
        messageNames.put(129, "EVENT_CANCEL_SUCCESS");
        messageNames.put(130, "EVENT_WRITE_AID_RID_INTERRUPT");
        messageNames.put(131, "EVENT_TRADE_TIMEOUT");
        messageNames.put(132, "EVENT_DISCONNECT");
        messageNames.put(134, "EVENT_WRITE_WORK_KEY_FAIL");
        messageNames.put(135, "EVENT_WAITING_CARD_FAIL");
        // Put out of order after 135; the sorted storage places it between 132 and 134.
        messageNames.put(133, "EVENT_READ_IC_DATA_USER_CONFIRM");
        messageNames.put(136, "EVENT_FETCH_DEV_INFO_FAIL");
        messageNames.put(137, "EVENT_WRITE_AID_RID_FAIL");
        messageNames.put(138, "EVENT_CLOSED_BTOOTH");
        messageNames.put(139, "EVENT_IC_TRADE_FAIL");
        messageNames.put(140, "EVENT_WRITE_AID_SUCCESS");
        messageNames.put(141, "EVENT_PENDING_CONNECT");
        messageNames.put(143, "EVENT_CALCULATEMAC_SUCCESS");
        messageNames.put(144, "EVENT_CALCULATEMAC_FAIL");
        messageNames.put(145, "EVENT_INTERRUPT");
        messageNames.put(146, "EVENT_ONLINE_IC_PROCESS");
        messageNames.put(147, "EVENT_PBOC_DATA_SUCCESS");
        messageNames.put(148, "EVENT_PBOC_DATA_FAIL");
        messageNames.put(149, "EVENT_DISPLAY");
        messageNames.put(150, "EVENT_TEXT_DISPLAY_RESULT");
        messageNames.put(151, "EVENT_FINAL_PBOC");
        messageNames.put(152, "EVENT_FINAL_PBOC_RESULT");
        messageNames.put(153, "EVENT_RESIGN_IN");
        messageNames.put(154, "EVENT_DEV_PLUGGED");
        messageNames.put(155, "EVENT_ELVOTRO_V1_CARD_IC");
        messageNames.put(157, "EVENT_READING_IC_CARD_FOR_V1");
        messageNames.put(158, "EVENT_APP_LAYER_INPUT_PIN");
        messageNames.put(159, "EVENT_APP_LAYER_INPUT_PIN_TIMEOUT");
        // 168, 162, 165 and 164 are also put out of numeric order, which SparseArray sorts.
        messageNames.put(168, "EVENT_NFC_TRADE_FAIL");
        messageNames.put(162, "EVENT_READ_NFC_DATA");
        messageNames.put(165, "EVENT_READ_NFC_DATA_USER_CONFIRM");
        messageNames.put(164, "EVENT_READ_NFC_DATA_DONE");
        messageNames.put(166, "EVENT_INPUT_PIN_NFC");
        messageNames.put(167, "EVENT_INPUT_PIN_NFC_SUCCESS");
        messageNames.put(169, "EVENT_CIPHER_TRADE_FAIL");

        // Notify names start at 500; 513, 519 and 531 have no entry.
        messageNames.put(500, "NOTIFY_FIND_DEVICE");
        messageNames.put(501, "NOTIFY_WRITE_AID_RID_SUCCESS");
        messageNames.put(502, "NOTIFY_CONNECT_DEV_SUCCESS");
        messageNames.put(503, "NOTIFY_DISCONNECT_SUCCESS");
        messageNames.put(504, "NOTIFY_WAITING_CARD_SUCCESS");
        messageNames.put(505, "NOTIFY_READ_IC_DATA_SUCCESS");
        messageNames.put(506, "NOTIFY_CANCEL_SUCCESS");
        messageNames.put(507, "NOTIFY_READ_CIPHER_DATA_SUCCESS");
        messageNames.put(508, "Notify_BYPASSED");
        messageNames.put(509, "NOTIFY_CONNECT_DEV_FAIL");
        messageNames.put(510, "NOTIFY_SEARCH_TIMEOUT");
        messageNames.put(511, "NOTIFY_WRITER_AID_RID_INTERRUPT");
        messageNames.put(512, "NOTIFY_TRADE_TIMEOUT");
        messageNames.put(516, "NOTIFY_LOSE_CONNECT");
        messageNames.put(517, "NOTIFY_WRITE_AID_RID_FAIL");
        messageNames.put(518, "NOTIFY_CLOESED_BTOOTH");
        messageNames.put(520, "NOTIFY_CONNECTING");
        messageNames.put(521, "NOTIFY_MAC_FAIL");
        messageNames.put(522, "NOTIFY_PBOC_DATA_SUCCESS");
        messageNames.put(523, "NOTIFY_PBOC_DATA_FAIL");
        messageNames.put(524, "NOTIFY_SEARCH_START_FAILURE");
        messageNames.put(525, "NOTIFY_TRADE_FAIL");
        // 515 and 514 are put after 525 and are stored in key order like the rest.
        messageNames.put(515, "NOTIFY_UNSELECTED_DEV");
        messageNames.put(514, "NOTIFY_WAITING_CARD_FAIL");
        messageNames.put(526, "NOTIFY_DEV_PLUGGED");
        messageNames.put(527, "NOTIFY_READING_IC_CARD_FOR_V1");
        messageNames.put(528, "NOTIFY_APP_LAYER_INPUT_PIN");
        messageNames.put(529, "NOTIFY_APP_LAYER_INPUT_PIN_TIMEOUT");
        messageNames.put(530, "NOTIFY_ERROR_MSG");
        // The last notify entry; codes above 532 have no name.
        messageNames.put(532, "NOTIFY_READ_NFC_DATA_SUCCESS");
    }

    /**
     * Returns null for any code without an entry, such as 2 or 142, and the log line then shows
     * what = null.
     */
    public static String nameOf(int what) {
        return messageNames.get(what);
    }
}
