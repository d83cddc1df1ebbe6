/*
 * Defines the integer codes that move through the state machine: Action codes (1 to 16) and Event
 * codes (101 to 167) arrive as Message.what in the state handlers, and Notify codes (500 to 532)
 * are passed to notifyMessage. Two ErrCode values match the AsyncResult.code literals the handlers
 * test. The three message ranges don't overlap, so one SparseArray, filled once in the static
 * block, maps each registered Action, Event and Notify code back to its constant name through
 * toString. ErrCode values share numbers with Action codes and are not registered, and any code
 * without an entry makes toString return null.
 */
package com.norlemex.statemachine;

import android.util.SparseArray;

public class Constant {
    /**
     * Request codes handled by the states alongside events. For example, ACTION_CONNECT_DEVICE
     * carries the target device info in msg.obj, and DisconnectingState and FetchDevInfoState
     * forward that object inside EVENT_PENDING_CONNECT. Values count up from BASE + 1. A new
     * action must not reach 101, the first Event code, or it would share a key in int2Str with an
     * event.
     */
    public interface Action {
        public static final int BASE = 0;
        public static final int ACTION_CONNECT_DEVICE = BASE + 1;
        /**
         * BASE + 2 is left unassigned, so action numbering jumps from 1 to 3 and toString(2)
         * returns null.
         */
        public static final int ACTION_DISCONNECT = BASE + 3;
        public static final int ACTION_START_TRADE = BASE + 4;
        public static final int ACTION_INTERRUPT_TRADE = BASE + 5;
        public static final int ACTION_SEARCH_DEV = BASE + 6;
        public static final int ACTION_INTERRUPT = BASE + 7;
        public static final int ACTION_STOP_SEARCH = BASE + 8;
        public static final int ACTION_CHANGE_DEV = BASE + 9;
        public static final int ACTION_CALCULATEMAC = BASE + 10;
        public static final int ACTION_ONLINE_IC_PROCESS = BASE + 11;
        public static final int ACTION_DISPLAY = BASE + 12;
        public static final int ACTION_FINAL_PBOC = BASE + 13;
        public static final int ACTION_RESIGN_IN = BASE + 14;
        public static final int ACTION_APP_LAYER_PIN_SUCCESS = BASE + 15;
        public static final int ACTION_APP_LAYER_PIN_FAIL = BASE + 16;

    }

    /**
     * Events the states send through sm.sendEmptyMessage and sm.sendMessage, including the
     * outcomes of device callbacks. For example, EVENT_FETCH_DEV_INFO_SUCCESS carries the
     * FetchDevInfo2 result in msg.obj. Values run from 101 to 167, and a new event must stay below
     * 500 to keep clear of Notify codes in int2Str.
     */
    public interface Event {
        public static final int BASE = 100;
        public static final int EVENT_CONNECT_DEVICE = BASE + 1;
        public static final int EVENT_CONNECT_SUCCESS = BASE + 2;
        public static final int EVENT_CONNECT_FAIL = BASE + 3;
        public static final int EVENT_DISCONNECT_SUCCESS = BASE + 4;
        public static final int EVENT_SEARCH_DEV = BASE + 5;
        public static final int EVENT_START_WAITING_CARD = BASE + 6;
        public static final int EVENT_WAITING_CARD_SUCCESS = BASE + 7;
        public static final int EVENT_FETCH_DEV_INFO = BASE + 8;
        public static final int EVENT_FETCH_DEV_INFO_SUCCESS = BASE + 9;
        public static final int EVENT_WRITE_AID_RID = BASE + 10;
        public static final int EVENT_WRITE_AID_RID_SUCCESS = BASE + 11;
        public static final int EVENT_TRANS_STANDBY_STATE = BASE + 12;
        public static final int EVENT_WRITE_WORK_KEY = BASE + 13;
        public static final int EVENT_WRITE_WORK_KEY_SUCCESS = BASE + 14;
        public static final int EVENT_READ_IC_DATA = BASE + 15;
        public static final int EVENT_INPUT_PIN_IC = BASE + 16;
        public static final int EVENT_READ_IC_DATA_DONE = BASE + 17;
        public static final int EVENT_INPUT_PIN_IC_SUCCESS = BASE + 18;
        public static final int EVENT_READ_CIPHER_DATA = BASE + 19;
        public static final int EVENT_INPUT_PIN = BASE + 20;
        public static final int EVENT_INPUT_PIN_SUCCESS = BASE + 21;
        public static final int EVENT_READ_CIPHER_DATA_SUCCESS = BASE + 22;
        public static final int EVENT_SEARCH_FINISHED = BASE + 23;
        public static final int EVENT_AID_RID_NULL = BASE + 24;
        /**
         * FetchDevInfoState and FinalPBOCState send this when a device reply has AsyncResult.code
         * 1, equal to ErrCode.CODE_LOST_CONNECT. On receiving it, they set a new state and push
         * the message to the deferred queue instead of acting on it.
         */
        public static final int EVENT_LOSE_CONNECT = BASE + 25;
        public static final int EVENT_WORK_KEY_NULL = BASE + 26;
        public static final int EVENT_INPUT_PIN_FAIL = BASE + 27;
        public static final int EVENT_INPUT_PIN_IC_FAIL = BASE + 28;
        /**
         * FinalPBOCState sends this when the final step's reply has code 2, equal to
         * ErrCode.CODE_CANCEL_SUCCESS.
         */
        public static final int EVENT_CANCEL_SUCCESS = BASE + 29;
        public static final int EVENT_WRITE_AID_RID_INTERRUPT = BASE + 30;
        public static final int EVENT_TRADE_TIMEOUT = BASE + 31;
        public static final int EVENT_DISCONNECT = BASE + 32;
        public static final int EVENT_READ_IC_DATA_USER_CONFIRM = BASE + 33;
        public static final int EVENT_WRITE_WORK_KEY_FAIL = BASE + 34;
        public static final int EVENT_WAITING_CARD_FAIL = BASE + 35;
        public static final int EVENT_FETCH_DEV_INFO_FAIL = BASE + 36;
        public static final int EVENT_WRITE_AID_RID_FAIL = BASE + 37;
        public static final int EVENT_CLOSED_BTOOTH = BASE + 38;
        public static final int EVENT_IC_TRADE_FAIL = BASE + 39;
        public static final int EVENT_WRITE_AID_SUCCESS = BASE + 40;
        /**
         * Carries a new connection target in msg.obj while the current state is busy.
         * DisconnectingState keeps at most one in its deferred queue and drops the older one when
         * a newer one arrives.
         */
        public static final int EVENT_PENDING_CONNECT = BASE + 41;
        public static final int EVENT_CALCULATEMAC = BASE + 42;
        public static final int EVENT_CALCULATEMAC_SUCCESS = BASE + 43;
        public static final int EVENT_CALCULATEMAC_FAIL = BASE + 44;
        /**
         * FetchDevInfoState defers at most one copy of this event and calls interruptFetch only
         * for that first copy, and only when the config's isDefered() is false.
         */
        public static final int EVENT_INTERRUPT = BASE + 45;
        public static final int EVENT_ONLINE_IC_PROCESS = BASE + 46;
        public static final int EVENT_PBOC_DATA_SUCCESS = BASE + 47;
        public static final int EVENT_PBOC_DATA_FAIL = BASE + 48;
        public static final int EVENT_DISPLAY = BASE + 49;
        public static final int EVENT_TEXT_DISPLAY_RESULT = BASE + 50;
        public static final int EVENT_FINAL_PBOC = BASE + 51;
        /**
         * FinalPBOCState sends this with arg1 0 when the final step reports type 20. It sends arg1
         * 1 for any other reply that is neither a cancel (code 2) nor a lost connection (code 1).
         */
        public static final int EVENT_FINAL_PBOC_RESULT = BASE + 52;
        public static final int EVENT_RESIGN_IN = BASE + 53;
        public static final int EVENT_DEV_PLUGGED = BASE + 54;
        public static final int EVENT_ELVOTRO_V1_CARD_IC = BASE + 55;
        public static final int EVENT_WRITE_RID_SUCCESS = BASE + 56;
        public static final int EVENT_READING_IC_CARD_FOR_V1 = BASE + 57;
        public static final int EVENT_APP_LAYER_INPUT_PIN = BASE + 58;
        public static final int EVENT_APP_LAYER_INPUT_PIN_TIMEOUT = BASE + 59;
        public static final int EVENT_BURN_TMK_SUCC = BASE + 60;
        public static final int EVENT_BURN_TMK_FAIL = BASE + 61;
        public static final int EVENT_READ_NFC_DATA = BASE + 62;
        public static final int EVENT_READ_NFC_DATA_SUCCESS = BASE + 63;
        public static final int EVENT_READ_NFC_DATA_DONE = BASE + 64;
        public static final int EVENT_READ_NFC_DATA_USER_CONFIRM = BASE + 65;
        public static final int EVENT_INPUT_PIN_NFC = BASE + 66;
        public static final int EVENT_INPUT_PIN_NFC_SUCCESS = BASE + 67;
    }

    /**
     * Codes reported outward through sm.notifyMessage, sometimes with a text argument, as with
     * NOTIFY_ERROR_MSG. Unlike Action and Event, numbering starts at BASE itself, so the first
     * code is 500 rather than 501.
     */
    public interface Notify {
        public static final int BASE = 500;
        public static final int NOTIFY_FIND_DEVICE = BASE;
        public static final int NOTIFY_WRITE_AID_RID_SUCCESS = BASE + 1;
        public static final int NOTIFY_CONNECT_DEV_SUCCESS = BASE + 2;
        public static final int NOTIFY_DISCONNECT_SUCCESS = BASE + 3;
        public static final int NOTIFY_WAITING_CARD_SUCCESS = BASE + 4;
        public static final int NOTIFY_READ_IC_DATA_SUCCESS = BASE + 5;
        public static final int NOTIFY_CANCEL_SUCCESS = BASE + 6;
        public static final int NOTIFY_READ_CIPHER_DATA_SUCCESS = BASE + 7;
        public static final int NOTIFY_BYPASSED = BASE + 8;
        public static final int NOTIFY_CONNECT_DEV_FAIL = BASE + 9;
        public static final int NOTIFY_SEARCH_TIMEOUT = BASE + 10;
        public static final int NOTIFY_WRITER_AID_RID_INTERRUPT = BASE + 11;
        public static final int NOTIFY_TRADE_TIMEOUT = BASE + 12;
        public static final int NOTIFY_WRITE_WORK_KEY_FAIL = BASE + 13;
        public static final int NOTIFY_WAITING_CARD_FAIL = BASE + 14;
        public static final int NOTIFY_UNSELECTED_DEV = BASE + 15;
        public static final int NOTIFY_LOSE_CONNECT = BASE + 16;
        public static final int NOTIFY_WRITE_AID_RID_FAIL = BASE + 17;
        public static final int NOTIFY_CLOESED_BTOOTH = BASE + 18;
        public static final int NOTIFY_CALCULATEMAC_SUCCESS = BASE + 19;
        public static final int NOTIFY_CONNECTING = BASE + 20;
        public static final int NOTIFY_MAC_FAIL = BASE + 21;
        public static final int NOTIFY_PBOC_DATA_SUCCESS = BASE + 22;
        public static final int NOTIFY_PBOC_DATA_FAIL = BASE + 23;
        public static final int NOTIFY_SEARCH_START_FAILURE = BASE + 24;
        public static final int NOTIFY_TRADE_FAIL = BASE + 25;
        public static final int NOTIFY_DEV_PLUGGED = BASE + 26;
        public static final int NOTIFY_READING_IC_CARD_FOR_V1 = BASE + 27;
        public static final int NOTIFY_APP_LAYER_INPUT_PIN = BASE + 28;
        public static final int NOTIFY_APP_LAYER_INPUT_PIN_TIMEOUT = BASE + 29;
        public static final int NOTIFY_ERROR_MSG = BASE + 30;
        public static final int NOTIFY_WRITE_WORK_KEY_SUCCESS = BASE + 31;
        public static final int NOTIFY_READ_NFC_DATA_SUCCESS = BASE + 32;
    }

    /**
     * Result codes that are not registered in int2Str. Their values 1 to 6 coincide with Action
     * codes, so toString(4) returns "ACTION_INTERRUPT_TRADE" rather than a name from this
     * interface. The handlers compare AsyncResult.code against the literals 1 and 2, which equal
     * CODE_LOST_CONNECT and CODE_CANCEL_SUCCESS.
     */
    public interface ErrCode {
        public static final int CODE_LOST_CONNECT = 1;
        public static final int CODE_CANCEL_SUCCESS = 2;
        public static final int CODE_CANCEL_FAIL = 3;
        public static final int CODE_TIMEOUT = 4;
        public static final int CODE_IC_TRADE_FAIL = 5;
        public static final int CODE_APP_LAYER_INPUT_PIN = 6;
    }

    /**
     * Twelve '0' characters held as a String rather than a number, so the fixed width and leading
     * zeros are kept.
     */
    public final static String AMOUNT_BALANCE = "000000000000";

    /**
     * Reverse lookup from code to name, keyed by int without boxing. It is private, filled once in
     * the static initializer and afterwards only read by toString.
     */
    private static final SparseArray<String> int2Str = new SparseArray<String>();

    static {
        // Each put pairs a code with a name. A put on a key that is already present replaces the
        // earlier value, so overlapping code ranges would silently lose a name.
        int2Str.put(Action.ACTION_CONNECT_DEVICE, "ACTION_CONNECT_DEVICE");
        int2Str.put(Action.ACTION_DISCONNECT, "ACTION_DISCONNECT");
        int2Str.put(Action.ACTION_START_TRADE, "ACTION_START_TRADE");
        int2Str.put(Action.ACTION_INTERRUPT_TRADE, "ACTION_INTERRUPT_TRADE");
        int2Str.put(Action.ACTION_SEARCH_DEV, "ACTION_SEARCH_DEV");
        int2Str.put(Action.ACTION_INTERRUPT, "ACTION_INTERRUPT");
        int2Str.put(Action.ACTION_STOP_SEARCH, "ACTION_STOP_SEARCH");
        int2Str.put(Action.ACTION_CHANGE_DEV, "ACTION_CHANGE_DEV");
        int2Str.put(Action.ACTION_CALCULATEMAC, "ACTION_CALCULATEMAC");
        int2Str.put(Action.ACTION_ONLINE_IC_PROCESS, "ACTION_ONLINE_IC_PROCESS");
        int2Str.put(Action.ACTION_DISPLAY, "ACTION_DISPLAY");
        int2Str.put(Action.ACTION_FINAL_PBOC, "ACTION_FINAL_PBOC");
        int2Str.put(Action.ACTION_RESIGN_IN, "ACTION_RESIGN_IN");
        int2Str.put(Action.ACTION_APP_LAYER_PIN_SUCCESS, "ACTION_APP_LAYER_PIN_SUCCESS");
        int2Str.put(Action.ACTION_APP_LAYER_PIN_FAIL, "ACTION_APP_LAYER_PIN_FAIL");


        // Event names are registered after the action names. The order of puts has no effect on
        // lookup, because SparseArray keys by value.
        int2Str.put(Event.EVENT_CONNECT_DEVICE, "EVENT_CONNECT_DEVICE");
        int2Str.put(Event.EVENT_CONNECT_SUCCESS, "EVENT_CONNECT_SUCCESS");
        int2Str.put(Event.EVENT_CONNECT_FAIL, "EVENT_CONNECT_FAIL");
        int2Str.put(Event.EVENT_DISCONNECT_SUCCESS, "EVENT_DISCONNECT_SUCCESS");
        int2Str.put(Event.EVENT_SEARCH_DEV, "EVENT_SEARCH_DEV");
        int2Str.put(Event.EVENT_START_WAITING_CARD, "EVENT_START_WAITING_CARD");
        int2Str.put(Event.EVENT_WAITING_CARD_SUCCESS, "EVENT_WAITING_CARD_SUCCESS");
        int2Str.put(Event.EVENT_FETCH_DEV_INFO, "EVENT_FETCH_DEV_INFO");
        int2Str.put(Event.EVENT_FETCH_DEV_INFO_SUCCESS, "EVENT_FETCH_DEV_INFO_SUCCESS");
        int2Str.put(Event.EVENT_WRITE_AID_RID, "EVENT_WRITE_AID_RID");
        int2Str.put(Event.EVENT_WRITE_AID_RID_SUCCESS, "EVENT_WRITE_AID_RID_SUCCESS");
        int2Str.put(Event.EVENT_TRANS_STANDBY_STATE, "EVENT_TRANS_STANDBY_STATE");
        int2Str.put(Event.EVENT_WRITE_WORK_KEY, "EVENT_WRITE_WORK_KEY");
        int2Str.put(Event.EVENT_WRITE_WORK_KEY_SUCCESS, "EVENT_WRITE_WORK_KEY_SUCCESS");
        int2Str.put(Event.EVENT_READ_IC_DATA, "EVENT_READ_IC_DATA");
        int2Str.put(Event.EVENT_INPUT_PIN_IC, "EVENT_INPUT_PIN_IC");
        int2Str.put(Event.EVENT_READ_IC_DATA_DONE, "EVENT_READ_IC_DATA_DONE");
        int2Str.put(Event.EVENT_INPUT_PIN_IC_SUCCESS, "EVENT_INPUT_PIN_IC_SUCCESS");
        int2Str.put(Event.EVENT_READ_CIPHER_DATA, "EVENT_READ_CIPHER_DATA");
        int2Str.put(Event.EVENT_INPUT_PIN, "EVENT_INPUT_PIN");
        int2Str.put(Event.EVENT_INPUT_PIN_SUCCESS, "EVENT_INPUT_PIN_SUCCESS");
        int2Str.put(Event.EVENT_READ_CIPHER_DATA_SUCCESS, "EVENT_READ_CIPHER_DATA_SUCCESS");
        int2Str.put(Event.EVENT_SEARCH_FINISHED, "EVENT_SEARCH_FINISHED");
        int2Str.put(Event.EVENT_AID_RID_NULL, "EVENT_AID_RID_NULL");
        int2Str.put(Event.EVENT_LOSE_CONNECT, "EVENT_LOSE_CONNECT");
        int2Str.put(Event.EVENT_WORK_KEY_NULL, "EVENT_WORK_KEY_NULL");
        int2Str.put(Event.EVENT_INPUT_PIN_FAIL, "EVENT_INPUT_PIN_FAIL");
        int2Str.put(Event.EVENT_INPUT_PIN_IC_FAIL, "EVENT_INPUT_PIN_IC_FAIL");
        int2Str.put(Event.EVENT_CANCEL_SUCCESS, "EVENT_CANCEL_SUCCESS");
        int2Str.put(Event.EVENT_WRITE_AID_RID_INTERRUPT, "EVENT_WRITE_AID_RID_INTERRUPT");
        int2Str.put(Event.EVENT_TRADE_TIMEOUT, "EVENT_TRADE_TIMEOUT");
        int2Str.put(Event.EVENT_DISCONNECT, "EVENT_DISCONNECT");
        int2Str.put(Event.EVENT_READ_IC_DATA_USER_CONFIRM, "EVENT_READ_IC_DATA_USER_CONFIRM");
        int2Str.put(Event.EVENT_WRITE_WORK_KEY_FAIL, "EVENT_WRITE_WORK_KEY_FAIL");
        int2Str.put(Event.EVENT_WAITING_CARD_FAIL, "EVENT_WAITING_CARD_FAIL");
        int2Str.put(Event.EVENT_FETCH_DEV_INFO_FAIL, "EVENT_FETCH_DEV_INFO_FAIL");
        int2Str.put(Event.EVENT_WRITE_AID_RID_FAIL, "EVENT_WRITE_AID_RID_FAIL");
        int2Str.put(Event.EVENT_CLOSED_BTOOTH, "EVENT_CLOSED_BTOOTH");
        int2Str.put(Event.EVENT_IC_TRADE_FAIL, "EVENT_IC_TRADE_FAIL");
        int2Str.put(Event.EVENT_WRITE_AID_SUCCESS, "EVENT_WRITE_AID_SUCCESS");
        int2Str.put(Event.EVENT_PENDING_CONNECT, "EVENT_PENDING_CONNECT");
        int2Str.put(Event.EVENT_CALCULATEMAC_SUCCESS, "EVENT_CALCULATEMAC_SUCCESS");
        int2Str.put(Event.EVENT_CALCULATEMAC_FAIL, "EVENT_CALCULATEMAC_FAIL");
        int2Str.put(Event.EVENT_INTERRUPT, "EVENT_INTERRUPT");
        int2Str.put(Event.EVENT_ONLINE_IC_PROCESS, "EVENT_ONLINE_IC_PROCESS");
        int2Str.put(Event.EVENT_PBOC_DATA_SUCCESS, "EVENT_PBOC_DATA_SUCCESS");
        int2Str.put(Event.EVENT_PBOC_DATA_FAIL, "EVENT_PBOC_DATA_FAIL");
        int2Str.put(Event.EVENT_DISPLAY, "EVENT_DISPLAY");
        int2Str.put(Event.EVENT_TEXT_DISPLAY_RESULT, "EVENT_TEXT_DISPLAY_RESULT");
        int2Str.put(Event.EVENT_FINAL_PBOC, "EVENT_FINAL_PBOC");
        int2Str.put(Event.EVENT_FINAL_PBOC_RESULT, "EVENT_FINAL_PBOC_RESULT");
        int2Str.put(Event.EVENT_RESIGN_IN, "EVENT_RESIGN_IN");
        int2Str.put(Event.EVENT_DEV_PLUGGED, "EVENT_DEV_PLUGGED");
        int2Str.put(Event.EVENT_ELVOTRO_V1_CARD_IC, "EVENT_ELVOTRO_V1_CARD_IC");
        int2Str.put(Event.EVENT_READING_IC_CARD_FOR_V1, "EVENT_READING_IC_CARD_FOR_V1");
        int2Str.put(Event.EVENT_APP_LAYER_INPUT_PIN, "EVENT_APP_LAYER_INPUT_PIN");
        int2Str.put(Event.EVENT_APP_LAYER_INPUT_PIN_TIMEOUT, "EVENT_APP_LAYER_INPUT_PIN_TIMEOUT");


        // Notify entries are not put in numeric order, which does not matter because SparseArray
        // keeps its keys sorted on insert.
        int2Str.put(Notify.NOTIFY_FIND_DEVICE, "NOTIFY_FIND_DEVICE");
        int2Str.put(Notify.NOTIFY_WRITE_AID_RID_SUCCESS, "NOTIFY_WRITE_AID_RID_SUCCESS");
        int2Str.put(Notify.NOTIFY_CONNECT_DEV_SUCCESS, "NOTIFY_CONNECT_DEV_SUCCESS");
        int2Str.put(Notify.NOTIFY_DISCONNECT_SUCCESS, "NOTIFY_DISCONNECT_SUCCESS");
        int2Str.put(Notify.NOTIFY_WAITING_CARD_SUCCESS, "NOTIFY_WAITING_CARD_SUCCESS");
        int2Str.put(Notify.NOTIFY_READ_IC_DATA_SUCCESS, "NOTIFY_READ_IC_DATA_SUCCESS");
        int2Str.put(Notify.NOTIFY_CANCEL_SUCCESS, "NOTIFY_CANCEL_SUCCESS");
        int2Str.put(Notify.NOTIFY_READ_CIPHER_DATA_SUCCESS, "NOTIFY_READ_CIPHER_DATA_SUCCESS");
        int2Str.put(Notify.NOTIFY_BYPASSED, "Notify_BYPASSED");
        int2Str.put(Notify.NOTIFY_CONNECT_DEV_FAIL, "NOTIFY_CONNECT_DEV_FAIL");
        int2Str.put(Notify.NOTIFY_SEARCH_TIMEOUT, "NOTIFY_SEARCH_TIMEOUT");
        int2Str.put(Notify.NOTIFY_WRITER_AID_RID_INTERRUPT, "NOTIFY_WRITER_AID_RID_INTERRUPT");
        int2Str.put(Notify.NOTIFY_TRADE_TIMEOUT, "NOTIFY_TRADE_TIMEOUT");
        int2Str.put(Notify.NOTIFY_LOSE_CONNECT, "NOTIFY_LOSE_CONNECT");
        int2Str.put(Notify.NOTIFY_WRITE_AID_RID_FAIL, "NOTIFY_WRITE_AID_RID_FAIL");
        int2Str.put(Notify.NOTIFY_CLOESED_BTOOTH, "NOTIFY_CLOESED_BTOOTH");
        int2Str.put(Notify.NOTIFY_CONNECTING, "NOTIFY_CONNECTING");
        int2Str.put(Notify.NOTIFY_MAC_FAIL, "NOTIFY_MAC_FAIL");
        int2Str.put(Notify.NOTIFY_PBOC_DATA_SUCCESS, "NOTIFY_PBOC_DATA_SUCCESS");
        int2Str.put(Notify.NOTIFY_PBOC_DATA_FAIL, "NOTIFY_PBOC_DATA_FAIL");
        int2Str.put(Notify.NOTIFY_SEARCH_START_FAILURE, "NOTIFY_SEARCH_START_FAILURE");
        int2Str.put(Notify.NOTIFY_TRADE_FAIL, "NOTIFY_TRADE_FAIL");
        int2Str.put(Notify.NOTIFY_UNSELECTED_DEV, "NOTIFY_UNSELECTED_DEV");
        int2Str.put(Notify.NOTIFY_WAITING_CARD_FAIL, "NOTIFY_WAITING_CARD_FAIL");
        int2Str.put(Notify.NOTIFY_DEV_PLUGGED, "NOTIFY_DEV_PLUGGED");
        int2Str.put(Notify.NOTIFY_READING_IC_CARD_FOR_V1, "NOTIFY_READING_IC_CARD_FOR_V1");
        int2Str.put(Notify.NOTIFY_APP_LAYER_INPUT_PIN, "NOTIFY_APP_LAYER_INPUT_PIN");
        int2Str.put(Notify.NOTIFY_APP_LAYER_INPUT_PIN_TIMEOUT, "NOTIFY_APP_LAYER_INPUT_PIN_TIMEOUT");
        int2Str.put(Notify.NOTIFY_ERROR_MSG, "NOTIFY_ERROR_MSG");

    }

    /**
     * Returns the registered name for a message code, or null when the code has no entry, as
     * SparseArray.get does for an absent key. For example, toString(105) finds "EVENT_SEARCH_DEV"
     * (BASE 100 + 5), while toString(2) gives null because no Action uses BASE + 2. Callers should
     * be ready for a null result.
     */
    public static String toString(int what) {

        // SparseArray.get does a binary search over the sorted keys, so the cost grows with the
        // log of the number of registered codes.
        return int2Str.get(what);
    }

}
