/*
 * Turns each reader operation into one request-answer exchange over a shared link: init must run
 * once to obtain the communication manager, and openDevice must succeed before any command,
 * because exchange refuses to send while the opened flag is false. Each public command packs its
 * inputs into a TLV list and hands it, a wait in milliseconds and an Answer to exchange. Exchange
 * frames and sends the command, checks the status word, and passes the parsed tag table to the
 * Answer, which picks tags out into the listener's result. Text going out and coming back uses the
 * one static charset, and firmware update chains exchanges, each block's answer sending the next.
 */
package com.landicorp.mpos.reader;

import android.content.Context;
import android.util.Log;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCapability;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The reader API of the Landi M-series mPOS readers (M35, M18). Every call is one command to the
 * reader: a two-byte command code followed by the parameters as BER-TLVs (the FFxx tags of
 * MPosTag and EMV tags). The reader answers with a two-byte status word (9000 = success, else the
 * reader's error code, e.g. 8E10 timeout, 8E11 user cancel, 8E12 cancelled) and its data as
 * TLVs. Link errors are reported with the library's own codes (16 device not open, 18 send
 * failed, 20 link lost, 15 no answer in time). Results and errors reach the listener on the
 * link's thread.
 */
public class BasicReader {
    private static final String TAG = "BasicReader";
    private static final String LIB_VERSION = "landi_mpos_basic_reader_V1.0.9";
    /**
     * Lazily created by getInstance and shared by every caller, so the link, the opened flag and
     * the log switch are process-wide.
     */
    private static BasicReader instance;
    /**
     * Static, so setCharset changes how every caller's display and cue text is encoded and how
     * text fields of answers are decoded; GBK until changed.
     */
    private static String charset = "GBK";

    // 库错误码
    public static final int ERROR_PARAM = 13;
    /**
     * Library codes, from ERROR_PARAM to IC_TRADE_FAILED, run 13 to 21, while reader status words
     * start at 0x8E00, so an onError receiver can tell the source by value alone.
     */
    public static final int NOT_SUPPORT = 14;
    public static final int TIMEOUT = 15;
    public static final int DEVICE_CLOSED = 16;
    public static final int OPEN_DEVICE_FAIL = 17;
    public static final int SEND_DATA_FAIL = 18;
    public static final int PARSE_TERMINAL_RESPONSE_FAIL = 19;
    public static final int DEVICE_DISCONNECTED = 20;
    public static final int IC_TRADE_FAILED = 21;

    // 读卡器返回码
    public static final int MPOS_RET_SUCC = 0x9000;
    /**
     * Exchange passes any status word other than MPOS_RET_SUCC straight to onError as the error
     * code, so these values reach listeners unchanged.
     */
    public static final int MPOS_RET_ERROR = 0x8E00;
    public static final int MPOS_RET_NO_PIN = 0x8E03;
    public static final int MPOS_RET_INVALID_PARAMETERS = 0x8E04;
    public static final int MPOS_RET_INVALID_TRANS_DATA = 0x8E05;
    public static final int MPOS_RET_INVALID_CMD = 0x8E06;
    public static final int MPOS_RET_TIMEOUT = 0x8E10;
    public static final int MPOS_RET_USER_CANCEL = 0x8E11;
    public static final int MPOS_RET_CMD_CANCELED = 0x8E12;
    public static final int MPOS_RET_CMD_UNSUPPORT = 0x8E13;
    public static final int MPOS_RET_INVALID_TRACK_DATA = 0x8E40;
    public static final int MPOS_RET_CARD_NOT_PRESENT = 0x8E41;
    public static final int MPOS_RET_PINPAD_CHECK_KEY_ERROR = 0x8E51;
    public static final int MPOS_RET_PINPAD_SELECT_KEY_ERROR = 0x8E53;
    public static final int MPOS_EMVL2_STORE_FULL = 0xC101;
    public static final int MPOS_EMVL2_AID_EMPTY = 0xC102;
    public static final int MPOS_EMVL2_DOL_NOEXIST = 0xC103;

    // 指令码
    public static final int CMD_GET_DEVICE_INFO = 0xE101;
    /**
     * Each code goes out as the first two bytes of the command, high byte first, so 0xE102 is sent
     * as E1 02.
     */
    public static final int CMD_GET_DATE_TIME = 0xE102;
    public static final int CMD_GET_ELECTRICITY = 0xE103;
    public static final int CMD_DISPLAY_LINES = 0xE110;
    public static final int CMD_PRINT = 0xE111;
    public static final int CMD_LOAD_MASTER_KEY = 0xE120;
    public static final int CMD_LOAD_WORK_KEY = 0xE121;
    public static final int CMD_QUERY_KEY_INFO = 0xE122;
    public static final int CMD_WAITING_CARD = 0xE130;
    public static final int CMD_GET_PAN = 0xE131;
    public static final int CMD_GET_TRACK = 0xE132;
    public static final int CMD_INPUT_PIN = 0xE140;
    public static final int CMD_CALC_MAC = 0xE141;
    public static final int CMD_CONFIG_DOL = 0xE150;
    public static final int CMD_START_EMV = 0xE151;
    public static final int CMD_EMV_PROCESS = 0xE152;
    public static final int CMD_EMV_CONTINUE = 0xE153;
    public static final int CMD_EMV_COMPLETE = 0xE154;
    public static final int CMD_EMV_STOP = 0xE155;
    public static final int CMD_QPBOC_START = 0xE156;
    public static final int CMD_ADD_AID = 0xE160;
    public static final int CMD_CLEAR_AIDS = 0xE161;
    public static final int CMD_ADD_PUBKEY = 0xE162;
    public static final int CMD_CLEAR_PUBKEY = 0xE163;
    public static final int CMD_SET_USER_DATA = 0xE170;
    public static final int CMD_GET_USER_DATA = 0xE171;
    public static final int CMD_POWER_UP = 0xE180;
    public static final int CMD_POWER_DOWN = 0xE181;
    public static final int CMD_ENTER_FW_UPDATE = 0xE190;
    public static final int CMD_FW_BLOCK = 0xE191;

    /** Key types sent with CMD_LOAD_WORK_KEY (FF7B). */
    public static final byte KEY_PIN = 1, KEY_MAC = 2, KEY_TRACK = 3, KEY_SESSION = 4;

    /** How long the library waits for an answer beyond the time the reader itself may take. */
    private static final long ANSWER_MARGIN_MS = 5000;
    /**
     * Wait used for commands whose answer does not depend on a reader-side timeout given by the
     * caller.
     */
    private static final long DEFAULT_ANSWER_MS = 10000;
    /**
     * Firmware is cut into blocks of this many bytes; the block number sent with each is offset /
     * FIRMWARE_BLOCK.
     */
    private static final int FIRMWARE_BLOCK = 1024;

    private Context context;
    /**
     * Obtained once by init; while it is null, every exchange fails with DEVICE_CLOSED.
     */
    private CommunicationManagerBase comm;
    /**
     * When set, every frame sent and received is logged in hex.
     */
    private boolean showLog;
    /**
     * Written on the open thread and in closeDevice, and read by exchange on the caller's thread,
     * hence volatile; it is true only after openDevice got 0 and until closeDevice runs.
     */
    private volatile boolean opened;

    /**
     * Private, so instances come only from getInstance.
     */
    private BasicReader() {
    }

    /**
     * Synchronized so that two first callers cannot each create an instance.
     */
    public static synchronized BasicReader getInstance() {
        if (instance == null) {
            instance = new BasicReader();
        }
        return instance;
    }

    /**
     * Must run before startSearchDev, openDevice and the other link methods, which call comm
     * directly; only exchange answers DEVICE_CLOSED when comm is null. Later calls keep the first
     * manager and only replace the context.
     */
    public void init(Context context) {
        this.context = context;
        if (comm == null) {
            comm = CommunicationManagerBase.getInstance(context);
        }
    }

    public void setShowLog(boolean showLog) {
        this.showLog = showLog;
    }

    /**
     * Takes effect from the next encode or decode, including answers to commands already sent,
     * since text reads the static field only when the answer arrives.
     */
    public static void setCharset(String name) {
        charset = name;
    }

    public static String getLibVersion() {
        return LIB_VERSION;
    }

    // ------------------------------------------------------------------ link

    public void startSearchDev(CommunicationManagerBase.DeviceSearchListener listener, boolean isDoubleMode, boolean is2C, long k21BluetoothDelayTime) {
        // Passes straight to the manager; search results reach listener without going through this
        // class.
        comm.startSearchDev(listener, isDoubleMode, is2C, k21BluetoothDelayTime);
    }

    public void stopSearchDev() {
        comm.stopSearchDev();
    }

    /**
     * Duplex mode is the default.
     */
    public void openDevice(DeviceInfo deviceInfo, BasicReaderListeners.OpenDeviceListener listener) {
        openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, deviceInfo, listener);
    }

    /**
     * Opens the link on a thread of its own; breakOpenProcess makes it fail with openFail.
     */
    public void openDevice(final CommunicationManagerBase.CommunicationMode mode, final DeviceInfo deviceInfo, final BasicReaderListeners.OpenDeviceListener listener) {
        // comm.openDevice returns only with its result, so it runs off the caller's thread;
        // openSucc or openFail is called on this new thread.
        new Thread("landi-open") {
            @Override
            public void run() {
                int ret = comm.openDevice(deviceInfo, mode);
                log("openDevice " + deviceInfo.getIdentifier() + " ret=" + ret);
                // Set before the listener runs, so a command issued from openSucc already passes
                // exchange's opened check; any nonzero result counts as failure.
                opened = ret == 0;
                if (opened) {
                    listener.openSucc();
                } else {
                    listener.openFail();
                }
            }
        }.start();
    }

    public void breakOpenProcess() {
        comm.breakOpenProcess();
    }

    public void closeDevice(BasicReaderListeners.CloseDeviceListener listener) {
        // Cleared first so exchange refuses new commands while and after resources are released;
        // closeSucc is then called at once on the caller's thread.
        opened = false;
        comm.closeResource();
        listener.closeSucc();
    }

    public boolean isConnected() {
        // Both must hold: the flag says openDevice succeeded and closeDevice has not run, and the
        // manager says the link is still up.
        return opened && comm.isConnected();
    }

    /**
     * Makes the reader give up the command it is working on; that command ends with 8E12.
     */
    public void cancelExchange() {
        // Nothing is reported here; the outcome arrives on the pending command's own listener.
        comm.cancelExchange();
    }

    // ------------------------------------------------------------------ device

    public void getDeviceInfo(final BasicReaderListeners.GetDeviceInfoListener listener, byte type) {
        // type goes in FF09; the answer's FF76, FF21 and FF26 are decoded as text, and any missing
        // tag leaves its field null.
        exchange(CMD_GET_DEVICE_INFO, tlvs("FF09", new byte[]{type}), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                MPosDeviceInfo info = new MPosDeviceInfo();
                info.clientSN = text(data, "FF76");
                info.deviceSN = text(data, "FF21");
                info.userSoftVer = text(data, "FF26");
                info.capability = capability(data);
                listener.onGetDeviceInfoSucc(info);
            }
        });
    }

    public void getDeviceCapability(final BasicReaderListeners.GetDeviceCapabilityListener listener) {
        // Same command as getDeviceInfo with type 2; only the capability bits are read from the
        // answer.
        exchange(CMD_GET_DEVICE_INFO, tlvs("FF09", new byte[]{0x02}), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onGetDeviceCapabilitySucc(capability(data));
            }
        });
    }

    public void getDateTime(final BasicReaderListeners.GetDateTimeListener listener) {
        exchange(CMD_GET_DATE_TIME, null, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                // FF50 comes back as text in the library charset, or null if the reader omits it.
                listener.onGetDateTimeSucc(text(data, "FF50"));
            }
        });
    }

    public void getDeviceElectricity(final BasicReaderListeners.GetDeviceElectricityListener listener) {
        exchange(CMD_GET_ELECTRICITY, null, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                // FF54's first byte indexes DeviceElectricity.values(), so the reader's level
                // codes must follow the enum's order and stay below its size; a missing tag gives
                // the first constant, since firstByte returns 0.
                listener.onGetDeviceElectricitySucc(BasicReaderListeners.DeviceElectricity.values()[firstByte(data, "FF54")]);
            }
        });
    }

    /**
     * Shows content at row/col (FF13: row, col, asc flag, text in the library charset) for
     * waitTimes seconds (FF16).
     */
    public void displayLines(int row, int col, String content, boolean asc, int waitTimes, final BasicReaderListeners.DisplayLinesListener listener) {
        // Encoded in the library charset, so the byte count, not the character count, sets the TLV
        // length; a Chinese character in GBK takes two bytes.
        byte[] text = content.getBytes(Charset.forName(charset));
        // For example, row 1, col 0, asc true and "AB" give 01 00 01 41 42; row and col keep only
        // their low byte.
        byte[] value = new byte[3 + text.length];
        value[0] = (byte) row;
        value[1] = (byte) col;
        value[2] = (byte) (asc ? 1 : 0);
        System.arraycopy(text, 0, value, 3, text.length);
        List<BERTLV> body = tlvs("FF13", value);
        // waitTimes is cut to one byte, so values above 255 wrap.
        body.add(new BERTLV("FF16", new byte[]{(byte) waitTimes}));
        exchange(CMD_DISPLAY_LINES, body, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onDisplayLinesSucc();
            }
        });
    }

    public void print(int margin, ArrayList<MPosPrintLine> slip, int timeout, final BasicReaderListeners.PrintListener listener) {
        // FF11 carries the number of lines in slip, cut to one byte, and FF12 carries the margin.
        List<BERTLV> body = tlvs("FF11", new byte[]{(byte) slip.size()});
        body.add(new BERTLV("FF12", new byte[]{(byte) margin}));
        // The wait is timeout seconds plus ANSWER_MARGIN_MS; for example, a timeout of 30 waits
        // 35000 ms.
        exchange(CMD_PRINT, body, timeout * 1000L + ANSWER_MARGIN_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onPrintSucc();
            }
        });
    }

    public void setTraceNO(UserData userData, final BasicReaderListeners.SetUserDataListener listener, int waitTimes) {
        // Only the fields that are set are sent, FF2D for the batch number and FF02 for the trace
        // number, each as ASCII bytes; with both null the command goes with an empty body.
        List<BERTLV> body = new ArrayList<>();
        if (userData.getBatchNo() != null) {
            body.add(new BERTLV("FF2D", userData.getBatchNo().getBytes(Charset.forName("US-ASCII"))));
        }
        if (userData.getTraceNo() != null) {
            body.add(new BERTLV("FF02", userData.getTraceNo().getBytes(Charset.forName("US-ASCII"))));
        }
        exchange(CMD_SET_USER_DATA, body, waitTimes * 1000L + ANSWER_MARGIN_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onSetUserDataSucc();
            }
        });
    }

    public void getTraceNO(int type, final BasicReaderListeners.GetUserDataListener listener, int waitTimes) {
        // type in FF09 picks the value the reader returns in FF31; the wait is waitTimes seconds
        // plus ANSWER_MARGIN_MS.
        exchange(CMD_GET_USER_DATA, tlvs("FF09", new byte[]{(byte) type}), waitTimes * 1000L + ANSWER_MARGIN_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onGetUserDataSucc(text(data, "FF31"));
            }
        });
    }

    public void powerUpICCard(byte slot, final BasicReaderListeners.PowerUpICCardListener listener) {
        // slot goes in FF09; the answer's FF4F is passed on as hex.
        exchange(CMD_POWER_UP, tlvs("FF09", new byte[]{slot}), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onPowerUpICCardSucc(hex(data, "FF4F"));
            }
        });
    }

    public void powerDownICCard(byte slot, final BasicReaderListeners.PowerDownICCardListener listener) {
        exchange(CMD_POWER_DOWN, tlvs("FF09", new byte[]{slot}), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onPowerDownICCardSucc();
            }
        });
    }

    public void enterFirmwareUpdateMode(final BasicReaderListeners.EnterFirmwareUpdateModeListener listener) {
        exchange(CMD_ENTER_FW_UPDATE, null, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onEnterFirmwareUpdateModeSucc();
            }
        });
    }

    /**
     * Sends the file in blocks of 1024 bytes (DF23 block number, DF22 content), one after the
     * other; any failure ends the download through onDownloadError.
     */
    public void updateFirmware(String filePath, final DownloadCallback callback) {
        // Read whole into memory, because every block's answer needs file to send the next block
        // and to report progress.
        final byte[] file;
        try {
            file = readFile(new File(filePath));
        } catch (IOException e) {
            // Any read failure, a missing file included, is reported as ERROR_PARAM before
            // anything is sent.
            callback.onDownloadError(ERROR_PARAM, message(ERROR_PARAM));
            return;
        }
        sendFirmwareBlock(file, 0, callback);
    }

    private void sendFirmwareBlock(final byte[] file, final int offset, final DownloadCallback callback) {
        // Also ends an empty file at once: onDownloadComplete is called without any command being
        // sent.
        if (offset >= file.length) {
            callback.onDownloadComplete();
            return;
        }
        // The last block may be short; a 2500-byte file goes as 1024, 1024 and 452 bytes in blocks
        // 0, 1 and 2.
        int len = Math.min(FIRMWARE_BLOCK, file.length - offset);
        // The block number goes as two bytes, high first: offset 2048 is block 2, sent as 00 02.
        // Only the low 16 bits survive the casts.
        List<BERTLV> body = tlvs("DF23", new byte[]{(byte) (offset / FIRMWARE_BLOCK >> 8), (byte) (offset / FIRMWARE_BLOCK)});
        body.add(new BERTLV("DF22", Arrays.copyOfRange(file, offset, offset + len)));
        // Captured for the answer, so progress and the next call use the offset after this block.
        final int next = offset + len;
        // A one-off listener turns any exchange error into onDownloadError, which ends the chain
        // because no further block is sent.
        exchange(CMD_FW_BLOCK, body, DEFAULT_ANSWER_MS, new OnErrorListener() {
            @Override
            public void onError(int errorCode, String message) {
                callback.onDownloadError(errorCode, message);
            }
        }, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                // Progress is given in bytes sent so far against the total, before the next block
                // goes out; each block waits for the previous answer, so at most one is in flight.
                callback.onDownloadProgress(next, file.length);
                sendFirmwareBlock(file, next, callback);
            }
        });
    }

    // ------------------------------------------------------------------ keys

    /**
     * newKey: the master key in clear, optionally followed by its 4-byte check value.
     */
    public void loadMasterKey(Byte keyIndex, byte[] newKey, final BasicReaderListeners.LoadMasterKeyListener listener) {
        // keyIndex is unboxed into FF41, so a null index throws NullPointerException instead of
        // reaching onError; FF72 carries newKey as given.
        List<BERTLV> body = tlvs("FF41", new byte[]{keyIndex});
        body.add(new BERTLV("FF72", newKey));
        exchange(CMD_LOAD_MASTER_KEY, body, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onLoadMasterKeySucc();
            }
        });
    }

    public void loadPinKey(LoadKeyParameter parameter, final BasicReaderListeners.LoadPinKeyListener listener) {
        // The four load methods differ only in the key type byte they pass and in which success
        // callback their Answer calls.
        loadWorkKey(KEY_PIN, parameter, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onLoadPinKeySucc();
            }
        });
    }

    public void loadMacKey(LoadKeyParameter parameter, final BasicReaderListeners.LoadMacKeyListener listener) {
        loadWorkKey(KEY_MAC, parameter, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onLoadMacKeySucc();
            }
        });
    }

    public void loadTrackKey(LoadKeyParameter parameter, final BasicReaderListeners.LoadTrackKeyListener listener) {
        loadWorkKey(KEY_TRACK, parameter, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onLoadTrackKeySucc();
            }
        });
    }

    public void loadSessionKey(LoadKeyParameter parameter, final BasicReaderListeners.LoadSessionKeyListener listener) {
        loadWorkKey(KEY_SESSION, parameter, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onLoadSessionKeySucc();
            }
        });
    }

    /**
     * The key goes as a cipher under the master key at masterKeyIndex (FF41), optionally
     * followed by its 4-byte check value.
     */
    private void loadWorkKey(byte keyType, LoadKeyParameter parameter, OnErrorListener listener, Answer answer) {
        // Checked before anything is sent; either field null ends at onError with ERROR_PARAM.
        if (parameter.getKey() == null || parameter.getMasterKeyIndex() == null) {
            listener.onError(ERROR_PARAM, message(ERROR_PARAM));
            return;
        }
        List<BERTLV> body = tlvs("FF41", new byte[]{parameter.getMasterKeyIndex()});
        // DF24 carries the key ID and FF7B the key type, KEY_PIN to KEY_SESSION, that is 1 to 4.
        body.add(new BERTLV("DF24", new byte[]{parameter.getKeyID()}));
        body.add(new BERTLV("FF7B", new byte[]{keyType}));
        body.add(new BERTLV("FF72", parameter.getKey()));
        exchange(CMD_LOAD_WORK_KEY, body, DEFAULT_ANSWER_MS, listener, answer);
    }

    public void querryKeyInfo(final BasicReaderListeners.QuerryKeyInfoListener listener) {
        exchange(CMD_QUERY_KEY_INFO, null, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                // Any nonzero FF79 byte means a master key is present, and the raw byte is passed
                // along too; a missing tag reads as 0, giving NO_MASTERKEY.
                byte info = (byte) firstByte(data, "FF79");
                listener.onQuerryKeyInfoSucc(info != 0 ? BasicReaderListeners.QuerryMasterKeyResult.HAS_MATERKEY
                        : BasicReaderListeners.QuerryMasterKeyResult.NO_MASTERKEY, info);
            }
        });
    }

    // ------------------------------------------------------------------ cards

    /**
     * Waits up to timeout milliseconds (sent to the reader in whole seconds, 1 to 255) for a card
     * of the given kinds; zyArea and otherCue are shown on the reader.
     */
    public void waitingCard(BasicReaderListeners.WaitCardType cardType, String zyArea, String otherCue, int timeout, final BasicReaderListeners.WaitingCardListener listener) {
        // Clamped to one byte with a floor of 1: 30000 ms gives 30, 500 gives 1 rather than 0, and
        // 300000 gives 255.
        int seconds = Math.max(1, Math.min(255, timeout / 1000));
        // The enum's ordinal is the wire code, so reordering WaitCardType changes what the reader
        // is asked for.
        List<BERTLV> body = tlvs("FF32", new byte[]{(byte) cardType.ordinal()});
        body.add(new BERTLV("FF06", new byte[]{(byte) seconds}));
        // Both parts are always sent, separated by a newline, with a null part becoming empty.
        String cue = (zyArea == null ? "" : zyArea) + "\n" + (otherCue == null ? "" : otherCue);
        body.add(new BERTLV("FF15", cue.getBytes(Charset.forName(charset))));
        // Reported before exchange, so the listener sees the cue even when the command then fails
        // with DEVICE_CLOSED.
        listener.onProgressMsg(cue);
        // The wait uses the clamped seconds, not the raw timeout: 30000 ms waits 35000 ms.
        exchange(CMD_WAITING_CARD, body, seconds * 1000L + ANSWER_MARGIN_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                // FF4E's first byte indexes CardType.values(); a missing tag gives the first
                // constant.
                listener.onWaitingCardSucc(BasicReaderListeners.CardType.values()[firstByte(data, "FF4E")]);
            }
        });
    }

    public void getPANPlain(PANParameter parameter, final BasicReaderListeners.GetPANListener listener) {
        // Plain and cipher requests share panBody and differ only in the FF7B flag, 0 or 1, and in
        // the answer tag read: FF03 as text against FF0F as hex.
        exchange(CMD_GET_PAN, panBody(parameter, (byte) 0), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onGetPANSucc(text(data, "FF03"));
            }
        });
    }

    public void getPANCipher(PANParameter parameter, final BasicReaderListeners.GetPANCipherListener listener) {
        exchange(CMD_GET_PAN, panBody(parameter, (byte) 1), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onGetPANCipherSucc(hex(data, "FF0F"));
            }
        });
    }

    private List<BERTLV> panBody(PANParameter parameter, byte cipher) {
        // FF1C manufacturer code, FF1A force-swipe flag and FF45 data key index, each one byte and
        // each always sent.
        List<BERTLV> body = tlvs("FF1C", new byte[]{parameter.getManufacturerCode()});
        body.add(new BERTLV("FF1A", new byte[]{parameter.getForceSwipe()}));
        body.add(new BERTLV("FF45", new byte[]{parameter.getDataKeyIndex()}));
        body.add(new BERTLV("FF7B", new byte[]{cipher}));
        return body;
    }

    /**
     * Answers (track1, track2, expiry date yyMM, track3), each track as hex of its cipher under
     * the track key; a track the card lacks is null. This is the order the app's drivers read.
     */
    public void getTrackDataCipher(MPosTrackParameter parameter, final BasicReaderListeners.GetTrackDataCipherListener listener) {
        // The wait follows the parameter's timeout byte; see trackWait.
        exchange(CMD_GET_TRACK, trackBody(parameter, (byte) 1), trackWait(parameter), listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                // Expiry comes from 5F24 decoded as text while the tracks are hex; a missing tag
                // yields null in its place.
                listener.onGetTrackDataCipherSucc(hex(data, "FF23"), hex(data, "FF24"), text(data, "5F24"), hex(data, "FF25"));
            }
        });
    }

    public void getTrackDataPlain(MPosTrackParameter parameter, final BasicReaderListeners.GetTrackDataPlainListener listener) {
        exchange(CMD_GET_TRACK, trackBody(parameter, (byte) 0), trackWait(parameter), listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                // Plain tracks come as text from FF0B, FF0C and FF0D, null where absent; no expiry
                // is returned here.
                listener.onGetTrackDataPlainSucc(text(data, "FF0B"), text(data, "FF0C"), text(data, "FF0D"));
            }
        });
    }

    private List<BERTLV> trackBody(MPosTrackParameter parameter, byte cipher) {
        List<BERTLV> body = tlvs("FF44", new byte[]{parameter.getTrackKeyIndex()});
        body.add(new BERTLV("FF06", new byte[]{parameter.getTimeout()}));
        body.add(new BERTLV("FF1B", new byte[]{parameter.getPanCache()}));
        // The manufacturer code is boxed and optional: FF1C is left out when it is null.
        if (parameter.getManufacturerCode() != null) {
            body.add(new BERTLV("FF1C", new byte[]{parameter.getManufacturerCode()}));
        }
        body.add(new BERTLV("FF7B", new byte[]{cipher}));
        return body;
    }

    private long trackWait(MPosTrackParameter parameter) {
        // The timeout byte is read unsigned, so 200 means 200 seconds, not -56; 60 waits 65000 ms.
        return (parameter.getTimeout() & 0xFF) * 1000L + ANSWER_MARGIN_MS;
    }

    /**
     * The cardholder enters the PIN on the reader; the answer is the PIN block under the PIN key
     * (FF07). The reader may take the timeout in dataIn (seconds) before it answers.
     */
    public void inputPin(MPosInputPinDataIn dataIn, final BasicReaderListeners.InputPinListener listener) {
        // Without a timeout in dataIn the wait assumes 60 seconds, giving 65000 ms, and a timeout
        // of 30 waits 35000 ms; the byte is read unsigned.
        long wait = (dataIn.getTimeout() == null ? 60 : dataIn.getTimeout() & 0xFF) * 1000L + ANSWER_MARGIN_MS;
        exchange(CMD_INPUT_PIN, dataIn.toTLVs(), wait, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                // A missing FF07 gives null to onInputPinSucc.
                listener.onInputPinSucc(bytes(data, "FF07"));
            }
        });
    }

    public void calculateMac(MPocCalculateMacDataIn dataIn, final BasicReaderListeners.CalcMacListener listener) {
        // Only the MAC data is checked; the key index and manufacturer code go as one byte each,
        // in FF43 and FF1C.
        if (dataIn.getMacDataIn() == null) {
            listener.onError(ERROR_PARAM, message(ERROR_PARAM));
            return;
        }
        List<BERTLV> body = tlvs("FF43", new byte[]{dataIn.getMacKeyIndex()});
        body.add(new BERTLV("FF1C", new byte[]{dataIn.getManufacturerCode()}));
        body.add(new BERTLV("FF10", dataIn.getMacDataIn()));
        exchange(CMD_CALC_MAC, body, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onCalcMacSucc(bytes(data, "FF0E"));
            }
        });
    }

    // ------------------------------------------------------------------ EMV parameters

    public void AddAid(MPosAID aid, final BasicReaderListeners.AddAidListener listener) {
        // The AID's own TLVs form the body unchanged; parseAid in MposLibUtils builds them with
        // the reader's FFxx tags and the FF69 version.
        exchange(CMD_ADD_AID, aid.toTLVs(), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onAddAidSucc();
            }
        });
    }

    public void clearAids(final BasicReaderListeners.ClearAidsListener listener) {
        exchange(CMD_CLEAR_AIDS, null, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onClearAidsSucc();
            }
        });
    }

    public void addPubKey(MPosAddPublicKeyParameter parameter, final BasicReaderListeners.AddPubKeyListener listener) {
        // parsePublicKey in MposLibUtils is one way to fill parameter from terminal TLVs.
        exchange(CMD_ADD_PUBKEY, parameter.toTLVs(), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onAddPubKeySucc();
            }
        });
    }

    public void clearPubKey(byte pubKeyID, final BasicReaderListeners.ClearPubKeysListener listener) {
        exchange(CMD_CLEAR_PUBKEY, tlvs("FF57", new byte[]{pubKeyID}), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onClearPubKeysSucc();
            }
        });
    }

    /**
     * Sets which tags the reader returns as the online (field 55) or response DOL data: FF55 the
     * list type, FF56 the tags one after the other.
     */
    public void configDOL(DOLType type, List<String> tags, final BasicReaderListeners.ConfigDolListener listener) {
        // Tags are hex strings joined end to end: ["9F26", "9F27"] becomes 9F269F27 and is sent as
        // the four bytes 9F 26 9F 27, so each tag must be whole hex digit pairs.
        StringBuilder all = new StringBuilder();
        for (String tag : tags) {
            all.append(tag);
        }
        // The DOLType ordinal is the wire code in FF55.
        List<BERTLV> body = tlvs("FF55", new byte[]{(byte) type.ordinal()});
        body.add(new BERTLV("FF56", StringUtil.hexStringToBytes(all.toString())));
        exchange(CMD_CONFIG_DOL, body, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onConfigDolSucc();
            }
        });
    }

    // ------------------------------------------------------------------ EMV trade

    public void startEMVTrade(MPosEMVStartParameter parameter, final BasicReaderListeners.StartEmvTradeListener listener) {
        exchange(CMD_START_EMV, parameter.toTLVs(), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                // The answer's data is not read; an empty selection result is passed on.
                listener.onStartEmvTradeSucc(new MPosSelectApplicationResult());
            }
        });
    }

    /**
     * Reads the card's application data. extra: further parameters for the reader, or null.
     */
    public void EMVProcess(MPosPackTLVInterface extra, final BasicReaderListeners.EMVProcessListener listener) {
        // With extra null the command goes with no parameters.
        exchange(CMD_EMV_PROCESS, extra == null ? null : extra.toTLVs(), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                MPosEMVProcessResult result = new MPosEMVProcessResult();
                // PAN (5A) and track 2 (57) lose their trailing F padding; the other fields pass
                // as hex or text, null where absent.
                result.setPan(trimF(hex(data, "5A")));
                result.setTrack2(trimF(hex(data, "57")));
                result.setPanSerial(hex(data, "5F34"));
                result.setExpireData(hex(data, "5F24"));
                result.setCardHolderName(text(data, "5F20"));
                result.setCredentialType(text(data, "FF6D"));
                result.setCredentialNo(text(data, "FF6E"));
                result.setICCardData(bytes(data, "FF56"));
                // FF6C holds the cardholder verification way; the loop keeps the last constant
                // whose value matches, and when none matches, authentication stays unset.
                int way = firstByte(data, "FF6C");
                for (MPosEMVProcessResult.CardHolderAuthentication auth : MPosEMVProcessResult.CardHolderAuthentication.values()) {
                    if (auth.value() == way) {
                        result.setAuthentication(auth);
                    }
                }
                listener.onEMVProcessSucc(result);
            }
        });
    }

    public void EMVContinueTrade(MPosCardHolderValidResult validResult, final BasicReaderListeners.EMVContinueTradeListener listener) {
        // The step goes as its enum ordinal and the way as its own value(), the same coding FF6C
        // has in EMVProcess's answer.
        List<BERTLV> body = tlvs("FF6F", new byte[]{(byte) validResult.getStep().ordinal()});
        body.add(new BERTLV("FF6C", new byte[]{validResult.getWay().value()}));
        exchange(CMD_EMV_CONTINUE, body, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                MPosEMVContinueTradeResult result = new MPosEMVContinueTradeResult();
                // FF71's first byte indexes EMVContinueTradeOption.values(); a missing FF71 gives
                // the first constant.
                result.setOption(MPosEMVContinueTradeResult.EMVContinueTradeOption.values()[firstByte(data, "FF71")]);
                result.setDol(bytes(data, "FF56"));
                listener.onEMVContinueTradeSucc(result);
            }
        });
    }

    public void EMVComplete(MPosPBOCOnlineData onlineData, final BasicReaderListeners.EMVCompleteListener listener) {
        // Only the issuer data that is present is sent: 8A response code, 91 issuer authentication
        // data, and the 71 and 72 scripts; all null gives an empty body.
        List<BERTLV> body = new ArrayList<>();
        if (onlineData.getAuthorizationRespCode() != null) {
            body.add(new BERTLV("8A", onlineData.getAuthorizationRespCode()));
        }
        if (onlineData.getIssuerAuthentication() != null) {
            body.add(new BERTLV("91", onlineData.getIssuerAuthentication()));
        }
        if (onlineData.getScript71() != null) {
            body.add(new BERTLV("71", onlineData.getScript71()));
        }
        if (onlineData.getScript72() != null) {
            body.add(new BERTLV("72", onlineData.getScript72()));
        }
        exchange(CMD_EMV_COMPLETE, body, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                MPosEMVCompleteResult result = new MPosEMVCompleteResult();
                // Same FF71 coding as in EMVContinueTrade, here read as AC; FF56 carries the
                // response DOL data whose tags configDOL sets.
                result.setAc(MPosEMVCompleteResult.AC.values()[firstByte(data, "FF71")]);
                result.setResponDOL(bytes(data, "FF56"));
                listener.onEMVCompleteSucc(result);
            }
        });
    }

    public void EMVStop(final BasicReaderListeners.EMVStopListener listener) {
        exchange(CMD_EMV_STOP, null, DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                listener.onEMVStopSucc();
            }
        });
    }

    /**
     * Contactless trade. Answers (result, field 55 data as hex, PAN, track 2 equivalent data,
     * PAN sequence number, expiry date, track 2 cipher as hex).
     */
    public void qpbocStartTrade(MPosQPBOCStartTradeParameter parameter, final BasicReaderListeners.QpbocStartListener listener) {
        exchange(CMD_QPBOC_START, parameter.toTLVs(), DEFAULT_ANSWER_MS, listener, new Answer() {
            @Override
            public void onAnswer(Hashtable<String, BERTLV> data) {
                // FF71 picks the QpbocStartTrade constant by index; PAN and track 2 lose their
                // trailing F as in EMVProcess, and the track 2 cipher comes from FF24.
                listener.onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade.values()[firstByte(data, "FF71")],
                        hex(data, "FF56"), trimF(hex(data, "5A")), trimF(hex(data, "57")), hex(data, "5F34"),
                        hex(data, "5F24"), hex(data, "FF24"));
            }
        });
    }

    // ------------------------------------------------------------------ exchange

    private interface Answer {
        /**
         * Called only on status 9000, with the answer's TLVs keyed by tag string.
         */
        void onAnswer(Hashtable<String, BERTLV> data);
    }

    /**
     * Sends one command and hands the reader's data to answer when the status word is 9000;
     * every other outcome goes to listener.onError.
     */
    private void exchange(final int cmd, List<BERTLV> body, long waitMs, final OnErrorListener listener, final Answer answer) {
        // Fails fast without sending when init has not run or the link is not open; this error is
        // delivered on the caller's thread, unlike answers.
        if (comm == null || !opened) {
            listener.onError(DEVICE_CLOSED, message(DEVICE_CLOSED));
            return;
        }
        // Frame: command code high byte, low byte, then the packed TLVs; getDeviceCapability sends
        // E1 01 followed by the FF09 TLV carrying 02.
        byte[] packed = TlvUtils.packTLVs(body);
        byte[] command = new byte[2 + packed.length];
        command[0] = (byte) (cmd >> 8);
        command[1] = (byte) cmd;
        System.arraycopy(packed, 0, command, 2, packed.length);
        log("send " + StringUtil.bytesToHexString(command));
        // waitMs bounds the wait for this answer; when it passes, onTimeout reports the library's
        // TIMEOUT, not the reader's 8E10.
        int ret = comm.exchangeData(command, waitMs, new CommunicationCallBack() {
            @Override
            public void onReceive(byte[] data) {
                log("recv " + StringUtil.bytesToHexString(data));
                // Fewer than two bytes cannot hold a status word.
                if (data == null || data.length < 2) {
                    listener.onError(PARSE_TERMINAL_RESPONSE_FAIL, message(PARSE_TERMINAL_RESPONSE_FAIL));
                    return;
                }
                // Big-endian: 8E 11 gives 0x8E11, user cancel, which becomes the onError code
                // unchanged.
                int status = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                if (status != MPOS_RET_SUCC) {
                    listener.onError(status, message(status));
                    return;
                }
                // The data after the status word becomes a tag table, which holds one entry per
                // tag string.
                answer.onAnswer(TlvUtils.parseTLV(Arrays.copyOfRange(data, 2, data.length)));
            }

            @Override
            public void onTimeout() {
                log("timeout, cmd " + Integer.toHexString(cmd));
                listener.onError(TIMEOUT, message(TIMEOUT));
            }

            @Override
            public void onError(int code, String msg) {
                log("link error " + code + " " + msg);
                // Only a lost link is told apart; every other link error is reported as
                // SEND_DATA_FAIL.
                int error = code == CommunicationCallBack.ERROR_LINK_LOST ? DEVICE_DISCONNECTED : SEND_DATA_FAIL;
                listener.onError(error, message(error));
            }
        });
        // A nonzero return means the command did not go out; it is reported as SEND_DATA_FAIL on
        // the caller's thread.
        if (ret != 0) {
            listener.onError(SEND_DATA_FAIL, message(SEND_DATA_FAIL));
        }
    }

    /**
     * 错误码对应的提示
     */
    public static String message(int code) {
        // Covers both library codes and reader status words; ERROR_PARAM and
        // MPOS_RET_INVALID_PARAMETERS share a text, and any code without a case falls to the
        // default.
        switch (code) {
            case ERROR_PARAM:
                return "参数错误";
            case NOT_SUPPORT:
                return "不支持该功能";
            case TIMEOUT:
                return "通讯超时";
            case DEVICE_CLOSED:
                return "设备未打开或已关闭";
            case OPEN_DEVICE_FAIL:
                return "打开设备失败";
            case SEND_DATA_FAIL:
                return "数据发送失败";
            case PARSE_TERMINAL_RESPONSE_FAIL:
                return "解析终端响应失败";
            case DEVICE_DISCONNECTED:
                return "与设备断开连接";
            case IC_TRADE_FAILED:
                return "IC卡交易失败";
            case MPOS_RET_ERROR:
                return "读卡器通用错误";
            case MPOS_RET_NO_PIN:
                return "持卡人未输入密码";
            case MPOS_RET_INVALID_PARAMETERS:
                return "参数错误";
            case MPOS_RET_INVALID_TRANS_DATA:
                return "Data域内容有误";
            case MPOS_RET_INVALID_CMD:
                return "无效指令";
            case MPOS_RET_TIMEOUT:
                return "用户操作超时";
            case MPOS_RET_USER_CANCEL:
                return "用户取消";
            case MPOS_RET_CMD_CANCELED:
                return "收到取消指令";
            case MPOS_RET_CMD_UNSUPPORT:
                return "不支持的指令";
            case MPOS_RET_INVALID_TRACK_DATA:
                return "磁条卡数据错误";
            case MPOS_RET_CARD_NOT_PRESENT:
                return "卡片不在位";
            case MPOS_RET_PINPAD_CHECK_KEY_ERROR:
                return "密钥校验错误";
            case MPOS_RET_PINPAD_SELECT_KEY_ERROR:
                return "密钥不存在";
            case MPOS_EMVL2_STORE_FULL:
                return "存储空间已满";
            case MPOS_EMVL2_AID_EMPTY:
                return "没有匹配的AID";
            case MPOS_EMVL2_DOL_NOEXIST:
                return "DOL未配置";
            default:
                return "未知错误";
        }
    }

    // ------------------------------------------------------------------ helpers

    private static List<BERTLV> tlvs(String tag, byte[] value) {
        // Returns a mutable list, so callers can append further TLVs.
        List<BERTLV> list = new ArrayList<>();
        list.add(new BERTLV(tag, value));
        return list;
    }

    private static byte[] bytes(Hashtable<String, BERTLV> data, String tag) {
        BERTLV tlv = data.get(tag);
        // Null when the tag is absent; hex, text and firstByte build on this.
        return tlv == null ? null : tlv.getValueBytes();
    }

    private static String hex(Hashtable<String, BERTLV> data, String tag) {
        return StringUtil.bytesToHexString(bytes(data, tag));
    }

    private static String text(Hashtable<String, BERTLV> data, String tag) {
        byte[] b = bytes(data, tag);
        // Decoded with the static charset as it stands when the answer arrives.
        return b == null ? null : new String(b, Charset.forName(charset));
    }

    private static int firstByte(Hashtable<String, BERTLV> data, String tag) {
        byte[] b = bytes(data, tag);
        // An absent or empty tag reads as 0, so enum lookups fall back to their first constant and
        // flags to false; the byte is read unsigned, 0 to 255.
        return b == null || b.length == 0 ? 0 : b[0] & 0xFF;
    }

    private static MPosCapability capability(Hashtable<String, BERTLV> data) {
        MPosCapability capability = new MPosCapability();
        // Bit 0 of FF2F flags contactless card support; no other bit is read.
        capability.isSupportRFCard = (firstByte(data, "FF2F") & 0x01) != 0;
        return capability;
    }

    /**
     * BCD data padded with F (5A, 57) without the padding.
     */
    private static String trimF(String hex) {
        // Only trailing uppercase F is removed: "6212345F" gives "6212345".
        if (hex == null) {
            return null;
        }
        int end = hex.length();
        while (end > 0 && hex.charAt(end - 1) == 'F') {
            end--;
        }
        return hex.substring(0, end);
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Stops at the first read that returns 0 or less, -1 at end of file.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed in finally, so a failed read still releases the file.
            in.close();
        }
    }

    private void log(String msg) {
        // Uses Android's debug log under TAG, and only after setShowLog(true).
        if (showLog) {
            Log.d(TAG, msg);
        }
    }
}
