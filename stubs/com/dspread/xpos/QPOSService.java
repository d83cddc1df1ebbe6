// Stand-in for the dspread QPOS SDK (com.dspread.xpos.QPOSService, a closed jar that talks to the DH-A19
// reader over classic Bluetooth): the members the app's QPOS drivers call, driving the test reader at
// the given address (standin.reader.TestReader) the way the QPOS SDK drives its reader. Every command runs
// on a worker thread; callbacks go to the listener set last, through the Handler given to initListener
// when there is one. A trade asks the app for the amount, waits for a card, then for a stripe reports
// MCR with the enciphered tracks, and for a chip runs the EMV steps (time, final confirm, PIN, server
// check) to the online request, then waits for the host's answer and ends with the batch data and the
// transaction result. Card wait running out gives Error.TIMEOUT, the cancel key or resetPosStatus a
// CANCEL result, a dropped link onRequestQposDisconnected and Error.CMD_TIMEOUT for the pending command.
package com.dspread.xpos;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.reader.TestReader;

/**
 * Each trade step is a handshake on this object's monitor. The worker posts a request callback,
 * then blocks in await on one key of the answers map. The matching app call (setAmount, doEmvApp,
 * sendTime, finalConfirm, sendPin, isServerConnected, sendOnlineProcessResult) stores its value
 * under that key and calls notifyAll. doTrade clears the map and the aborted flag before it
 * starts, so answers left over from an earlier trade are dropped. await throws Aborted when abort
 * was called, when the reader is cleared or when its wait runs out; the wait is at least one
 * second, and the host gets a fixed 60. command then turns Aborted into CMD_TIMEOUT if the reader
 * is gone, otherwise CANCEL if aborted, otherwise TIMEOUT. Without a Handler, callbacks run on the
 * worker thread itself.
 */
public class QPOSService {

    public enum CommunicationMode {
        BLUETOOTH_2Mode
    }

    public enum DoTradeResult {
        NONE, ICC, NOT_ICC, MCR
    }

    public enum EmvOption {
        START
    }

    public enum Error {
        /** the cardholder did not present a card in time */
        TIMEOUT,
        /** no answer to the command (no link, or the link dropped) */
        CMD_TIMEOUT,
        /** a parameter the reader cannot take */
        INPUT_INVALID
    }

    public enum Display {
        REMOVE_CARD
    }

    public enum TransactionResult {
        APPROVED, DECLINED, CANCEL
    }

    public enum TransactionType {
        GOODS, INQUIRY
    }

    public enum UpdateInformationResult {
        UPDATE_SUCCESS, UPDATE_FAIL
    }

    public interface QPOSServiceListener {
        void onRequestWaitingUser();
        void onQposInfoResult(Hashtable<String, String> posInfoData);
        void onQposIdResult(Hashtable<String, String> posIdTable);
        void onError(QPOSService.Error errorState);
        void onRequestDisplay(QPOSService.Display displayMsg);
        void onRequestNoQposDetected();
        void onRequestSelectEmvApp(ArrayList<String> appList);
        void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData);
        void onConfirmAmountResult(boolean confirmed);
        void onRequestFinalConfirm();
        void onGetCardNoResult(String cardNo);
        void onRequestOnlineProcess(String tlv);
        void onReturnCustomConfigResult(boolean isSuccess, String config);
        void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> returnParams);
        void onBluetoothBondFailed();
        void onBluetoothBonding();
        void onBluetoothBonded();
        void onBluetoothBondTimeout();
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onReturnApduResult(boolean isSuccess, String apdu, int apduLen);
        void onReturnSetSleepTimeResult(boolean isSuccess);
        void onReturnGetPinResult(Hashtable<String, String> result);
        void onGetInputAmountResult(boolean isSuccess, String amount);
        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchSendAPDUResponse);
        void onRequestCalculateMac(String calMac);
        void onCbcMacResult(String result);
        void onGetPosComm(int mod, String amount, String posid);
        void onPinKey_TDES_Result(String pinBlock);
        void onRequestTransactionResult(QPOSService.TransactionResult transactionResult);
        void onRequestTransactionLog(String tlv);
        void onRequestBatchData(String tlv);
        void onRequestQposConnected();
        void onRequestQposDisconnected();
        void onReturnDownloadRsaPublicKey(HashMap<String, String> map);
        void onRequestSignatureResult(byte[] arg0);
        void onRequestIsServerConnected();
        void onReturnNFCApduResult(boolean arg0, String arg1, int arg2);
        void onReturnPowerOffNFCResult(boolean arg0);
        void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3);
        void onRequestTime();
        void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult);
        void onRequestSetAmount();
        void onRequestSetPin();
        void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result);
        void onLcdShowCustomDisplay(boolean arg0);
        void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1);
        void onEmvICCExceptionData(String arg0);
        void onReadBusinessCardResult(boolean arg0, String arg1);
        void onWriteBusinessCardResult(boolean arg0);
        void onReturnReversalData(String arg0);
        void onReturniccCashBack(Hashtable<String, String> arg0);
        void onReturnSetMasterKeyResult(boolean isSuccess);
    }

    private interface Call {
        void on(QPOSServiceListener l);
    }

    /** The app did not answer, the trade was reset or the link dropped. */
    private static class Aborted extends Exception {
    }

    private Context context;
    private volatile Handler handler;
    private volatile QPOSServiceListener listener;
    private volatile TestReader reader;
    private final Map<String, Object> answers = new HashMap<>();
    private boolean aborted;

    public static QPOSService getInstance(CommunicationMode mode) {
        return new QPOSService();
    }

    public void setConext(Context context) {
        this.context = context;
    }

    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void initListener(QPOSServiceListener listener) {
        this.listener = listener;
    }

    // ---------------------------------------------------------------- link

    public void connectBluetoothDevice(boolean auto, int timeoutSeconds, final String address) {
        run(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                final TestReader r = address == null || !BluetoothAdapter.checkBluetoothAddress(address)
                        ? null : TestReader.of(address);
                if (adapter != null && adapter.isEnabled() && r != null && r.connect(new Runnable() {
                    @Override
                    public void run() {
                        linkLost(r);
                    }
                })) {
                    reader = r;
                    post(new Call() {
                        @Override
                        public void on(QPOSServiceListener l) {
                            l.onRequestQposConnected();
                        }
                    });
                } else {
                    post(new Call() {
                        @Override
                        public void on(QPOSServiceListener l) {
                            l.onRequestNoQposDetected();
                        }
                    });
                }
            }
        });
    }

    public void disconnectBT() {
        TestReader r = reader;
        reader = null;
        abort();
        if (r != null) {
            r.disconnect();
        }
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onRequestQposDisconnected();
            }
        });
    }

    public void onDestroy() {
        TestReader r = reader;
        reader = null;
        abort();
        if (r != null) {
            r.disconnect();
        }
        listener = null;
        handler = null;
    }

    /** Ends what the reader is doing (a card or PIN prompt, a trade waiting for the app). */
    public void resetPosStatus() {
        TestReader r = reader;
        if (r != null) {
            r.cancelFromApp();
        }
        abort();
    }

    private void linkLost(TestReader r) {
        if (reader != r) {
            return;
        }
        reader = null;
        abort();
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onRequestQposDisconnected();
            }
        });
    }

    // ---------------------------------------------------------------- device

    public void getQposId() {
        command(new Task() {
            @Override
            public void run(TestReader r) {
                final Hashtable<String, String> id = new Hashtable<>();
                id.put("posId", "A1900000" + r.serial);
                post(new Call() {
                    @Override
                    public void on(QPOSServiceListener l) {
                        l.onQposIdResult(id);
                    }
                });
            }
        });
    }

    /** Work keys enciphered under the master key, each with its check value (first 4 bytes compared). */
    public void udpateWorkKey(final String pinKey, final String pinCheck, final String trackKey, final String trackCheck,
                              final String macKey, final String macCheck, final String dataKey, final String dataCheck,
                              int keyIndex, int timeoutSeconds) {
        command(new Task() {
            @Override
            public void run(TestReader r) {
                byte[] pin = checked(r, pinKey, pinCheck);
                byte[] track = checked(r, trackKey, trackCheck);
                byte[] mac = checked(r, macKey, macCheck);
                byte[] data = checked(r, dataKey, dataCheck);
                final boolean ok = pin != null && track != null && mac != null && data != null;
                if (ok) {
                    r.pinKey = pin;
                    r.trackKey = track;
                    r.macKey = mac;
                }
                post(new Call() {
                    @Override
                    public void on(QPOSServiceListener l) {
                        l.onRequestUpdateWorkKeyResult(ok ? UpdateInformationResult.UPDATE_SUCCESS
                                : UpdateInformationResult.UPDATE_FAIL);
                    }
                });
            }
        });
    }

    private static byte[] checked(TestReader r, String cipherHex, String checkHex) {
        try {
            byte[] key = r.unwrap(TestReader.hex(cipherHex));
            if (key == null || checkHex == null || checkHex.length() < 8) {
                return null;
            }
            String kcv = TestReader.toHex(TestReader.kcv(key)).substring(0, 8);
            return kcv.equalsIgnoreCase(checkHex.substring(0, 8)) ? key : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** ANSI X9.19 MAC of the hex data under the MAC key; an empty result when it cannot be made. */
    public void MacKeyEncryptAll(final String dataHex, int timeoutSeconds) {
        command(new Task() {
            @Override
            public void run(TestReader r) {
                byte[] mac = null;
                if (dataHex != null && dataHex.matches("([0-9A-Fa-f]{2})+")) {
                    mac = r.mac(TestReader.hex(dataHex));
                }
                final String result = mac == null ? "" : TestReader.toHex(mac);
                post(new Call() {
                    @Override
                    public void on(QPOSServiceListener l) {
                        l.onRequestCalculateMac(result);
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------- trade

    public void doTrade(final int timeoutSeconds) {
        synchronized (this) {
            answers.clear();
            aborted = false;
        }
        command(new Task() {
            @Override
            public void run(TestReader r) throws Aborted {
                trade(r, timeoutSeconds);
            }
        });
    }

    /** amount in fen without leading zeros ("" for none), cashback, currency code. */
    public void setAmount(String amount, String cashback, String currency, TransactionType type) {
        answer("amount", new Object[]{amount, type});
    }

    public void doEmvApp(EmvOption option) {
        answer("emv", option);
    }

    public void sendTime(String terminalTime) {
        answer("time", terminalTime);
    }

    public void selectEmvApp(int index) {
        answer("app", index);
    }

    public void finalConfirm(boolean confirmed) {
        answer("confirm", confirmed);
    }

    public void sendPin(String pin) {
        answer("pin", pin == null ? "" : pin);
    }

    public void isServerConnected(boolean connected) {
        answer("server", connected);
    }

    /** The host's answer: tag 8A (answer code) and any issuer data. */
    public void sendOnlineProcessResult(String tlv) {
        answer("online", tlv == null ? "" : tlv);
    }

    /** The online request's fields: iccdata (field 55), cardSquNo, maskedPAN, encTrack2, pinBlock, trackksn. */
    public Hashtable<String, String> anlysEmvIccData(String tlv) {
        Map<String, String> tags = TestReader.parseTlv(tlv);
        Hashtable<String, String> out = new Hashtable<>();
        StringBuilder icc = new StringBuilder();
        for (Map.Entry<String, String> e : tags.entrySet()) {
            String t = e.getKey();
            if (t.equals("5A")) {
                out.put("maskedPAN", mask(e.getValue().replace("F", "")));
            } else if (t.equals("5F34")) {
                out.put("cardSquNo", e.getValue());
            } else if (t.equals("C2")) {
                out.put("encTrack2", e.getValue());
            } else if (t.equals("C7")) {
                out.put("pinBlock", e.getValue());
            } else if (t.equals("C0")) {
                out.put("trackksn", e.getValue());
            } else {
                icc.append(TestReader.tlv(t, e.getValue()));
            }
        }
        out.put("iccdata", icc.toString());
        return out;
    }

    private void trade(TestReader r, int timeoutSeconds) throws Aborted {
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onRequestSetAmount();
            }
        });
        Object[] amount = (Object[]) await("amount", timeoutSeconds);
        String fen = amount[0] == null || ((String) amount[0]).isEmpty() ? "0" : (String) amount[0];
        String amount12 = String.format("%012d", Long.parseLong(fen));
        String type = amount[1] == TransactionType.INQUIRY ? "31" : "00";
        r.show(type.equals("31") ? "查询余额 请刷卡或插卡" : "消费 " + fen + " 请刷卡或插卡");

        TestReader.Outcome o = r.await(false, 1 | 2, timeoutSeconds);
        if (o != TestReader.Outcome.CARD) {
            failed(o);
            return;
        }
        String ksn = "FFFF8500" + r.serial + "0001";
        if (r.currentCard() != TestReader.Card.IC) {
            final Hashtable<String, String> card = new Hashtable<>();
            card.put("maskedPAN", mask(r.pan()));
            card.put("encTrack1", "");
            card.put("encTrack2", r.trackOut(r.track2()));
            String t3 = r.trackOut(r.track3());
            card.put("encTrack3", t3 == null ? "" : t3);
            card.put("expiryDate", TestReader.EXPIRY);
            card.put("serviceCode", r.isChipCard() ? "201" : "101");
            card.put("trackksn", ksn);
            post(new Call() {
                @Override
                public void on(QPOSServiceListener l) {
                    l.onDoTradeResult(DoTradeResult.MCR, card);
                }
            });
            return;
        }

        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onDoTradeResult(DoTradeResult.ICC, new Hashtable<String, String>());
            }
        });
        await("emv", timeoutSeconds);
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onRequestTime();
            }
        });
        r.clock = (String) await("time", timeoutSeconds);
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onRequestFinalConfirm();
            }
        });
        if (!(Boolean) await("confirm", timeoutSeconds)) {
            result(TransactionResult.CANCEL);
            return;
        }
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onRequestSetPin();
            }
        });
        String pin = (String) await("pin", timeoutSeconds);
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onRequestIsServerConnected();
            }
        });
        if (!(Boolean) await("server", timeoutSeconds)) {
            r.endCard();
            result(TransactionResult.DECLINED);
            return;
        }

        StringBuilder online = new StringBuilder();
        online.append(TestReader.tlv("5A", r.pan().length() % 2 == 0 ? r.pan() : r.pan() + "F"));
        online.append(TestReader.tlv("5F34", "01"));
        for (Map.Entry<String, String> e : r.firstGac(amount12, type).entrySet()) {
            online.append(TestReader.tlv(e.getKey(), e.getValue()));
        }
        online.append(TestReader.tlv("C0", ksn));
        online.append(TestReader.tlv("C2", r.trackOut(r.track2())));
        String block = pin.isEmpty() ? null : r.pinBlock(pin, r.pan());
        if (block != null) {
            online.append(TestReader.tlv("C7", block));
        }
        final String request = online.toString();
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onRequestOnlineProcess(request);
            }
        });

        // the host may take its time: the answer is waited for up to a minute
        String host = (String) await("online", 60);
        Map<String, String> gac = r.secondGac(TestReader.parseTlv(host).get("8A"));
        final boolean approved = "1".equals(gac.remove("approved"));
        StringBuilder batch = new StringBuilder();
        for (Map.Entry<String, String> e : gac.entrySet()) {
            batch.append(TestReader.tlv(e.getKey(), e.getValue()));
        }
        final String batchData = batch.toString();
        r.endCard();
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onRequestBatchData(batchData);
            }
        });
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onRequestDisplay(Display.REMOVE_CARD);
            }
        });
        result(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
    }

    private void failed(TestReader.Outcome o) {
        switch (o) {
            case TIMEOUT:
                error(Error.TIMEOUT);
                break;
            case LINK_LOST:
                error(Error.CMD_TIMEOUT);
                break;
            default:
                result(TransactionResult.CANCEL);
                break;
        }
    }

    private void result(final TransactionResult result) {
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onRequestTransactionResult(result);
            }
        });
    }

    private void error(final Error error) {
        post(new Call() {
            @Override
            public void on(QPOSServiceListener l) {
                l.onError(error);
            }
        });
    }

    private static String mask(String pan) {
        return pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
    }

    // ---------------------------------------------------------------- plumbing

    private interface Task {
        void run(TestReader r) throws Aborted;
    }

    /** Runs a reader command on a worker; with no link, or when the link drops, Error.CMD_TIMEOUT. */
    private void command(final Task task) {
        run(new Runnable() {
            @Override
            public void run() {
                TestReader r = reader;
                if (r == null || !r.isConnected()) {
                    error(Error.CMD_TIMEOUT);
                    return;
                }
                try {
                    task.run(r);
                } catch (Aborted e) {
                    if (reader == null) {
                        error(Error.CMD_TIMEOUT);
                    } else if (isAborted()) {
                        result(TransactionResult.CANCEL);
                    } else {
                        error(Error.TIMEOUT);
                    }
                }
            }
        });
    }

    private static void run(Runnable r) {
        Thread t = new Thread(r, "qpos");
        t.setDaemon(true);
        t.start();
    }

    private void post(final Call call) {
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                QPOSServiceListener l = listener;
                if (l != null) {
                    call.on(l);
                }
            }
        };
        Handler h = handler;
        if (h != null) {
            h.post(deliver);
        } else {
            deliver.run();
        }
    }

    private synchronized void answer(String key, Object value) {
        answers.put(key, value);
        notifyAll();
    }

    private synchronized void abort() {
        aborted = true;
        notifyAll();
    }

    private synchronized boolean isAborted() {
        return aborted;
    }

    private synchronized Object await(String key, int seconds) throws Aborted {
        long deadline = System.currentTimeMillis() + Math.max(1, seconds) * 1000L;
        while (!answers.containsKey(key)) {
            long left = deadline - System.currentTimeMillis();
            if (aborted || reader == null || left <= 0) {
                throw new Aborted();
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new Aborted();
            }
        }
        return answers.remove(key);
    }
}
