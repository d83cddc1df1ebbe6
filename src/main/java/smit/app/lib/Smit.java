/*
 * Drives a card-reader device over Bluetooth or a serial port and turns its replies into listener
 * callbacks. A JSON config picks the transport and a customer id, and start() then sets up a
 * script bridge and the chosen channel. Commands pass from exec or execSync through checkParams
 * and CommandBuilder to the bridge's "Exec" function. Anything the bridge emits that is not a
 * result is written to the device, and data from the device goes back to the bridge as
 * "MsgFromJava". Results come back through jsListener, which sets lastResponse for execSync's
 * polling loop and reports on the main thread under the shared static task, so each reply is
 * labelled with whatever command was sent last.
 */
package smit.app.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smit.sdk.libs.ByteCodec;
import smit.sdk.libs.ResponseParser;
import smit.sdk.libs.CommandBuilder;
import smit.sdk.libs.FirmwareChecker;
import smit.sdk.libs.StatusReceiver;
import smit.sdk.libs.BleDeviceListener;
import smit.sdk.libs.SmitBluetoothManager;
import smit.sdk.libs.FrameBuffer;
import smit.sdk.libs.JsBridge;
import smit.sdk.libs.UartClient;


/**
 * Connection state is kept per instance, but listener and task are static, so every instance
 * shares them and the last setOnSmitListener call wins.
 */
public class Smit {
    /**
     * Result codes. The two-digit status strings built in this class match them by number: "03"
     * time out is SMIT_TIMEOUT, "07" param error is SMIT_ERROR_PARAM and "08" not connected is
     * SMIT_ERROR_CONNECT.
     */
    public static final int SMIT_SUCCESS = 1;
    public static final int SMIT_FAIL = 2;
    public static final int SMIT_TIMEOUT = 3;
    public static final int SMIT_CANCELED = 4;
    public static final int SMIT_NOT_CONNECTED = 5;
    public static final int SMIT_NO_ERROR = 6;
    public static final int SMIT_ERROR_PARAM = 7;
    public static final int SMIT_ERROR_CONNECT = 8;
    public static final int SMIT_ERROR_READ_CARD_DATA = 9;
    public static final int SMIT_ERROR_READ_PIN = 10;
    public static final int SMIT_ERROR_AUDIO_HEADSET_JACK_OFF = 11;
    public static final int SMIT_CONNECT_FAILED = 12;
    public static final int SMIT_COMMUNICATION_TIMEOUT = 13;

    /**
     * Command ids passed as tType to exec and execSync. checkParams accepts only the ids it has a
     * case for, plus the bare value 2561, and rejects every other id as a param error.
     */
    public static final int SMIT_MPOS_UPDATE_DEVICE = 0x9998;
    public static final int MSG_TYPE_MPOS_GET_RAND = 0x2000;
    public static final int MSG_TYPE_MPOS_EXTERNAL_AUTH = 0x2001;
    public static final int MSG_TYPE_MPOS_DEVICE_AUTH = 0x2004;
    public static final int MSG_TYPE_MPOS_DEVICE_INFO = 0x2002;
    public static final int MSG_TYPE_MPOS_FIRMWARE_INFO = 0x2003;
    public static final int MSG_TYPE_XLCARD_READ_GAS_CARD = 0x6003;
    public static final int MSG_TYPE_XLCARD_WRITE_GAS_CARD = 0x6004;
    public static final int MSG_TYPE_XLCARD_VERIFY_GAS_CARD = 0x6005;
    public static final int MSG_TYPE_XLCARD_DETECT_GAS_CARD = 0x6006;
    public static final int MSG_TYPE_XLCARD_OPEN_GAS_CARD = 0x6007;
    public static final int MSG_TYPE_XLBUSCARD_INIT = 0x6009;
    public static final int MSG_TYPE_XLBUSCARD_RECORD_QUERY = 0x600a;
    public static final int MSG_TYPE_XLBUSCARD_CHECK = 0x600b;
    public static final int MSG_TYPE_XLBUSCARD_RECHARGE_REQUEST = 0x600c;
    public static final int MSG_TYPE_XLBUSCARD_RECHARGE = 0x600d;
    public static final int MSG_TYPE_XLBUSCARD_SET_COMMUNICATION_TYPE = 0x600e;
    /**
     * Not sent through exec, since checkParams has no case for it. jsstart sets task to this
     * value, and jsListener then treats the next result as the handshake outcome.
     */
    public static final int MSG_TYPE_EX_SR_START = 0x0001;
    public static final int MSG_TYPE_EX_SR_GET_RANDOM = 0x222c;
    public static final int MSG_TYPE_EX_SR_DEVICE_AUTH = 0x222d;
    public static final int MSG_TYPE_EX_SR_EXTERNAL_AUTH = 0x222f;
    public static final int MSG_TYPE_EX_SR_READ_DEVICE_INFO = 0x222b;
    public static final int MSG_TYPE_EX_IC_SET_TYPE = 0x2222;
    public static final int MSG_TYPE_EX_IC_CHECK = 0x2223;
    public static final int MSG_TYPE_EX_IC_POWER_ON = 0x2224;
    public static final int MSG_TYPE_EX_IC_POWER_OFF = 0x2225;
    public static final int MSG_TYPE_EX_IC_COMMUNICATION = 0x2226;
    public static final int MSG_TYPE_EX_NFC_SET_TYPE = 0x2227;
    public static final int MSG_TYPE_EX_NFC_POWER_ON = 0x2228;
    public static final int MSG_TYPE_EX_NFC_POWER_OFF = 0x2229;
    public static final int MSG_TYPE_EX_NFC_COMMUNICATION = 0x222a;
    public static final int MSG_TYPE_EX_ENCRYPT_PIN_WITH_PAN = 0x2256;
    public static final int MSG_TYPE_EX_PW_INPUT_SYMMETRIC = 0x2234;
    public static final int MSG_TYPE_EX_PW_CALCULATE_MAC = 0x2237;
    public static final int MSG_TYPE_EX_PW_LOAD_WORK_KEY = 0x2238;
    public static final int MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY = 0x2243;
    public static final int MSG_TYPE_EX_PBOC_SET_AID = 0x2244;
    public static final int MSG_TYPE_EX_PBOC_SET_SIMPLE_PROCESS = 0x2246;
    public static final int MSG_TYPE_EX_PBOC_SET_SECOND_AUTH = 0x2248;
    public static final int MSG_TYPE_DOWNLOAD_SN_KEY = 0x5011;
    public static final int MSG_TYPE_GET_ENCRYPTED_SN = 0x5012;
    public static final int MSG_TYPE_DATA_CRYPT = 0x5013;
    public static final int MSG_TYPE_EX_TM_SET_PARAMETER = 0x4015;
    public static final int MSG_TYPE_EX_TM_GET_PARAMETER = 0x4016;
    public static final int MSG_TYPE_EX_TM_CANCEL_RESET = 0x2252;
    public static final int MSG_TYPE_EX_TM_GET_FIRMWARE_INFO = 0x2253;
    public static final int MSG_TYPE_GET_TSK = 0x2266;
    public static final int MSG_TYPE_READ_ALL_CARD = 0x2263;
    public static final int MSG_TYPE_UPDATE_MAIN_KEY = 0x2267;
    public static final int MSG_TYPE_UPDATE_FIRMWARE = 0x4010;
    /**
     * Used as the task id when firmware progress is reported to the listener, in place of the task
     * that started the update.
     */
    public static final int MSG_TYPE_UPDATE_SCHEDULE = 0x4011;

    /**
     * Transport selectors read from the config. Only BLUETOOTH and SERIAL_PORT set up a channel in
     * start and stop; any other value leaves the instance without one.
     */
    public static final int COMMUNICATION_MODE_BLUETOOTH = 0;
    public static final int COMMUNICATION_MODE_AUDIO = 1;
    public static final int COMMUNICATION_MODE_SERIAL_PORT = 2;
    public static final int COMMUNICATION_MODE_USB = 3;
    public static final int COMMUNICATION_MODE_USB_TO_SERIAL = 4;
    public static final int COMMUNICATION_MODE_NONE = -1;

    /**
     * Set it before start or exec. Several paths, such as the not-connected branch of exec and the
     * handshake result, call it with no null check.
     */
    private static OnSmitListener listener;
    private OnSmitExListener exListener;


    /**
     * Written by exec (only while connected), execSync, jsstart and sendMsgTest. Read when a reply
     * arrives, so a reply is reported under the latest command id, not under the command that
     * caused it.
     */
    public static int task = 0;
    private Context context;
    private String sdkVersion = "2.0.13";
    private String tag = "Smit";
    /**
     * Kept in a field so the Runnable that execSync posts can read the command it built.
     */
    private String execResult = "";
    /**
     * Latest raw string from the bridge or the serial port. jsListener reads it to drive the
     * working-key chain.
     */
    private String lastMessage = "";
    /**
     * Guards MSG_TYPE_READ_ALL_CARD in exec so that only one such command is outstanding at a
     * time.
     */
    private boolean commandPending = false;
    /**
     * The value execSync returns. It is set by the reply handlers or by the execSync timeout.
     */
    private String lastResponse = "";
    /**
     * Set by checkParams to FirmwareChecker's nonzero code when a firmware update is refused. exec
     * turns 1 and 2 into specific messages and resets only those two values.
     */
    private int paramError = 0;
    private StatusReceiver receiver;
    private BluetoothDevice connectedDevice = null;
    /**
     * Stays at NONE, and customerId at -1, until applyConfig sets them.
     */
    private int commMode = COMMUNICATION_MODE_NONE;
    private int customerId = -1;
    private String workingKeyPin = "";
    private String workingKeyEncrypt = "";
    /**
     * Default execSync wait in milliseconds, used for every type except read-all-card and
     * symmetric PIN input.
     */
    private int timeoutMs = 10000;
    /**
     * This class only reads this gate. exec and execSync log and return when it is false.
     */
    private boolean uartOpen = true;
    /**
     * execSync polls this flag. Reply handlers set it on the main thread, and the execSync timeout
     * also sets it.
     */
    private boolean responseReceived = false;
    /**
     * Bridge calls from execSync and all reply reporting run on the main looper through this
     * handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private String lastHexResponse = "";
    /**
     * Holds the latest firmware schedule result. It starts at schedule 0 when an update passes the
     * check, and each "[updateFirmwareLoading]" progress line replays it.
     */
    private String updateFirmwareResult = "";
    /**
     * Filled by parseFirmwareVersion from the update request, or by parseAppVersion from a
     * firmware-info reply, and passed to FirmwareChecker.check.
     */
    private String appVersion = "";
    private String hwVersion = "";
    /**
     * Set once the handshake returns status 0. It is also set right away in serial mode, or when
     * the Bluetooth path skips the handshake. It is cleared when the device is lost.
     */
    private boolean connected = false;
    /**
     * jsListener writes bridge output to the device only while this is true. It is set when serial
     * starts or a Bluetooth device connects, before the handshake finishes.
     */
    private boolean deviceReady = false;
    /**
     * Set only by sendMsgTest and cleared by the other public operations. While it is true,
     * incoming data goes raw to the listener and bypasses the bridge.
     */
    private boolean testMode = false;
    /**
     * Holds the controller's reconnect flag at the moment the device was lost. connect clears it.
     */
    public boolean isLost = false;
    /**
     * Set when the handshake fails, so the disconnect that follows is not also reported through
     * onDeviceDisconnect. Only a successful handshake clears it.
     */
    private boolean authFailed = false;


    /**
     * Set on each connection and never cleared. connectedDevice, by contrast, is cleared on loss
     * and supplies the address for Bluetooth writes.
     */
    private BluetoothDevice device;
    private SmitBluetoothManager bluetoothController;
    private JsBridge jsBridge;
    private FrameBuffer serialChannel;
    private UartClient serialCommunicator;

    /**
     * Gets the Application through reflection on android.app.AppGlobals.getInitialApplication and
     * applies the empty config: Bluetooth with customer id 3. If the reflection fails, context
     * stays null and commMode stays NONE, so start sets up no channel.
     */
    public Smit() {

        try {
            Class<?> activityThreadClass = Class.forName("android.app.AppGlobals");
            Method method = activityThreadClass.getMethod("getInitialApplication");
            Application context = (Application) method.invoke(null, (Object[]) null);
            applyConfig(context, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context argument is not used; the Application comes from the same reflection call.
     * config is a JSON string that may hold communication_mode and customer_id.
     */
    public Smit(Context context, String config) {

        try {
            Class<?> activityThreadClass = Class.forName("android.app.AppGlobals");
            Method method = activityThreadClass.getMethod("getInitialApplication");
            Application context_ = (Application) method.invoke(null, (Object[]) null);

            applyConfig(context_, config);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setOnSmitExListener(OnSmitExListener tListener) {
        exListener = tListener;
    }

    public void setOnSmitListener(OnSmitListener tListener) {
        listener = tListener;
    }

    /**
     * An empty string chooses Bluetooth with customer id 3. Otherwise only the keys present
     * override the defaults: for example {"communication_mode":2} gives serial with customerId
     * still -1. A parse error keeps any value already assigned.
     */
    private void applyConfig(Context context, String configJson) {
        this.context = context;

        if (configJson.length() == 0) {
            commMode = COMMUNICATION_MODE_BLUETOOTH;
            customerId = 3;
        } else {
            try {
                JSONObject config = new JSONObject(configJson);
                if (config.has("communication_mode"))
                    commMode = config.getInt("communication_mode");
                if (config.has("customer_id"))
                    customerId = config.getInt("customer_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Call after setting the listener. It creates the bridge and registers "MsgToJava" and "LOG".
     * Bluetooth mode then waits for a device connection before the handshake, while serial mode
     * marks itself connected and starts the handshake at once.
     */
    public void start() {
        testMode = false;

        jsBridge = new JsBridge();
        if (commMode == COMMUNICATION_MODE_BLUETOOTH || commMode == COMMUNICATION_MODE_SERIAL_PORT) {
            jsBridge.setCallback(jsListener);
            context.getApplicationContext();
            receiver = new StatusReceiver(context);
            jsBridge.init(receiver, context);
            jsBridge.registerFunction("MsgToJava");
            jsBridge.registerFunction("LOG");
            // Customer id 4 also exposes the "Buzzer" and "SM41LED" functions to the script.
            // jsListener gives Buzzer output special handling on serial.
            if (customerId == 4) {

                Log.e(tag, "start: \u8702\u9e23\u5668");
                jsBridge.registerFunction("Buzzer");
                jsBridge.registerFunction("SM41LED");
            }
            if (commMode == COMMUNICATION_MODE_BLUETOOTH) {
                initBluetooth();
                // Raw Bluetooth bytes are enqueued into this shared FrameBuffer instance, which
                // hands data back through serialDataListener.onFrame.
                serialChannel = FrameBuffer.getInstance();
                serialChannel.setListener(serialDataListener);
            } else if (commMode == COMMUNICATION_MODE_SERIAL_PORT) {
                Log.d(tag, "\u4e32\u53e3\u901a\u4fe1");
                // Serial has no link step, so it counts as connected and ready right away and the
                // handshake starts now. Bluetooth starts the handshake in onDeviceConnected.
                connected = true;
                deviceReady = true;
                serialCommunicator = new UartClient();
                serialCommunicator.bind(context);
                serialCommunicator.setCallback(serialMessageListener);
                jsstart();
            }
        }
    }

    /**
     * Call only after start in the same mode, since it uses the controller or UART client that
     * start created.
     */
    public void stop() {
        if (commMode == COMMUNICATION_MODE_BLUETOOTH) {
            bluetoothController.close();
        } else if (commMode == COMMUNICATION_MODE_SERIAL_PORT) {
            serialCommunicator.unbind();
        }
    }

    /**
     * Asynchronous. The outcome arrives through listener.onResponse. The checks run in this order:
     * uartOpen, connected, checkParams, then the bridge call.
     */
    public void exec(int tType, String tData) {
        String funName = "Exec";
        testMode = false;
        if (connected) {
            // Because task changes only while connected, the "not connected" reply below is
            // reported under the previous command id.
            task = tType;
        }

        if (uartOpen) {
            if (connected) {
                // A firmware update refused by FirmwareChecker leaves its code in paramError,
                // which picks a more specific status 07 message. Any other code keeps the generic
                // "param error" text and is not reset.
                if (!checkParams(tType, tData)) {
                    String defaultMsg = "{\"status\":\"07\",\"msg\":\"param error\"}";
                    if (paramError == 2) {
                        defaultMsg = "{\"status\":\"07\",\"msg\":\"file data error\"}";
                        paramError = 0;
                    } else if (paramError == 1) {
                        defaultMsg = "{\"status\":\"07\",\"msg\":\"appversion or hwversion no exist in the list\"}";
                        paramError = 0;
                    }
                    try {

                        listener.onResponse(task, defaultMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The built command string is handed to the bridge's "Exec" function. A bridge
                    // failure is only logged, and no response reaches the listener.
                    String command = new CommandBuilder().buildCommand(tType, tData);
                    // Only one read-all-card command may be in flight. A repeat while
                    // commandPending is set is dropped with no response. The flag is cleared when
                    // a result, a serial "timeout" or a serial "0" reply is handled, when the
                    // Bluetooth link is lost, or when the bridge call fails.
                    if (tType == MSG_TYPE_READ_ALL_CARD) {
                        try {
                            if (commandPending) {
                                return;
                            }
                            commandPending = true;
                            jsBridge.callFunction(funName, command);
                        } catch (Exception e) {
                            commandPending = false;
                            Log.w(tag, "\u8bf7\u5148\u521d\u59cb\u5316");
                        }
                    } else {
                        try {
                            jsBridge.callFunction(funName, command);

                        } catch (Exception e) {
                            Log.w(tag, "\u8bf7\u5148\u521d\u59cb\u5316");
                        }
                    }
                }
            } else {
                // Reached after a connection loss, or before the handshake succeeds in Bluetooth
                // mode.
                listener.onResponse(task, "{\"status\":\"08\",\"msg\":\"bluetooth not connect!\"}");
            }
        } else {
            Log.w("TAG", "open uart error1");
        }
    }

    /**
     * Sends a command and blocks the calling thread until a reply or a timeout, then returns the
     * JSON string. Unlike exec it does not check connected or commandPending, though a reply still
     * clears commandPending.
     */
    public String execSync(int tType, String tData) {
        final String funName = "Exec";
        testMode = false;
        task = tType;


        if (uartOpen) {

            if (checkParams(tType, tData)) {
                // checkParams runs first, so an invalid request never reaches the bridge.
                execResult = new CommandBuilder().buildCommand(tType, tData);
                try {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            jsBridge.callFunction(funName, execResult);
                        }
                    });
                } catch (Exception e) {
                    Log.w(tag, "\u8bf7\u5148\u521d\u59cb\u5316");
                }
                // Read-all-card and PIN input wait for the request's own "timeout" seconds plus 5.
                // For example, {"timeout":30} waits 35000 ms; a missing timeout gives 5000 ms.
                int waitMs = timeoutMs;
                if (tType == MSG_TYPE_READ_ALL_CARD || tType == MSG_TYPE_EX_PW_INPUT_SYMMETRIC) {
                    waitMs = getTimeoutMs(tData);
                }
                // Cleared before polling so that a flag left from an earlier reply does not end
                // this wait at once.
                responseReceived = false;
                long startTime = System.currentTimeMillis();
                // poll until a response arrives on the main thread or the wait expires
                while (!responseReceived) {
                    // On expiry it puts a status 03 reply in lastResponse and ends the loop. No
                    // listener callback is made for this timeout.
                    if (System.currentTimeMillis() - startTime > waitMs) {
                        responseReceived = true;
                        lastResponse = "{\"status\":\"03\",\"msg\":\"time out\"}";
                    }
                    try {
                        // Polling in 50 ms steps, so the real wait can exceed waitMs by up to one
                        // step.
                        Thread.sleep(50L);
                    } catch (Exception ignored) {
                    }
                }
            } else {

                try {
                    // A param error returns at once with status 07 and also notifies the listener
                    // under the new task.
                    responseReceived = true;
                    lastResponse = "{\"status\":\"07\",\"msg\":\"param error\"}";

                    listener.onResponse(task, "{\"status\":\"07\",\"msg\":\"param error\"}");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.w("TAG", "open uart error1");
        }


        // When uartOpen is false nothing is sent, and the previous lastResponse is returned.
        return lastResponse;
    }

    /**
     * Sets task to MSG_TYPE_EX_SR_START so that the handshake reply is recognised in jsListener.
     */
    public void jsstart() {
        String funName = "Start";
        task = MSG_TYPE_EX_SR_START;
        testMode = false;
        String response = new CommandBuilder().buildStartCommand(2, customerId, 0);
        // Called by start in serial mode and by onDeviceConnected in Bluetooth mode. The reply is
        // matched by task in jsListener.
        jsBridge.callFunction(funName, response);

    }

    /**
     * Maps controller events to listener callbacks. Most handlers do nothing while the static
     * listener is null; the RSSI callback uses the per-instance exListener instead.
     */
    private void initBluetooth() {
        bluetoothController = SmitBluetoothManager.getInstance();
        bluetoothController.init(context, new BleDeviceListener() {
            @Override
            public void onAdvertisementFound(List<BluetoothDevice> deviceList, BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (Smit.listener != null) {
                    Smit.listener.onFoundDevice(deviceList, device);
                }
            }

            @Override
            public void onDevicesListed(List<BluetoothDevice> deviceList) {
                if (Smit.listener != null) {
                    Smit.listener.onScanFinished(deviceList);
                }
            }

            @Override
            public void onConnectionInfo(int value, boolean firstFlag, boolean secondFlag, List<BluetoothDevice> devices) {

            }

            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                if (Smit.listener != null) {
                    deviceReady = true;
                    Smit.this.device = device;
                    connectedDevice = device;

                    if (commMode == COMMUNICATION_MODE_BLUETOOTH) {
                        try {
                            int i = bluetoothController.getRssi();
                            if (i != -1) {
                                jsstart();
                            } else {
                                if (customerId == 10) {
                                    jsstart();
                                } else {
                                    connected = true;
                                    Smit.listener.onDeviceConnected(device);
                                }
                            }
                        } catch (Exception e) {
                            connected = true;
                            Smit.listener.onDeviceConnected(device);
                        }
                    }
                }
            }

            @Override
            public void onDeviceLost(BluetoothDevice device) {
                if (Smit.listener != null) {

                    connected = false;
                    deviceReady = false;
                    commandPending = false;
                    isLost = bluetoothController.reconnect;
                    bluetoothController.reconnect = false;
                    connectedDevice = null;
                    if (!authFailed) {
                        Smit.listener.onDeviceDisconnect(device);
                    }
                }
            }

            @Override
            public void onDataFromDevice(byte[] scanRecord, BluetoothDevice device) {
                String inData = ByteCodec.toHex(scanRecord);
                Log.w(tag, "get data :         " + inData);
                serialChannel.enqueue(scanRecord, null);
            }

            @Override
            public void onCommandResult(int code, String message) {
                if (Smit.listener != null) {
                    Smit.listener.onError(code, message);
                }
            }

            @Override
            public void onDeviceRssi(BluetoothDevice device, short rssi) {
                if (exListener != null) {
                    exListener.onUpdateDeviceRssi(device, rssi);
                }
            }
        });
    }

    /**
     * For each type, named keys must be present and not JSON null, using isNull. Types checked
     * with tData == null accept only a null argument, so "" or "{}" fail. For example, IC power-on
     * passes with {"card_type":1} and fails with {}. Unparsable JSON falls into the catch and is
     * rejected.
     */
    private boolean checkParams(int tType, String tData) {

        JSONObject param;
        boolean result = false;
        try {
            switch (tType) {
                // Accepted only with null data. This id has no named constant.
                case 2561:
                    result = tData == null;
                    break;
                case MSG_TYPE_MPOS_GET_RAND:
                    param = new JSONObject(tData);
                    result = !param.isNull("num");
                    break;
                case MSG_TYPE_MPOS_EXTERNAL_AUTH:
                    param = new JSONObject(tData);
                    result = !param.isNull("encrypt_data");
                    break;
                case MSG_TYPE_MPOS_DEVICE_AUTH:
                    param = new JSONObject(tData);
                    result = !param.isNull("random");
                    break;
                case MSG_TYPE_MPOS_DEVICE_INFO:
                    result = tData == null;
                    break;
                case MSG_TYPE_XLCARD_READ_GAS_CARD:
                    param = new JSONObject(tData);
                    result = !param.isNull("data");
                    break;
                case MSG_TYPE_XLCARD_WRITE_GAS_CARD:
                    param = new JSONObject(tData);
                    result = !param.isNull("data");
                    break;
                case MSG_TYPE_XLCARD_VERIFY_GAS_CARD:
                    param = new JSONObject(tData);
                    result = !param.isNull("data");
                    break;
                case MSG_TYPE_XLCARD_DETECT_GAS_CARD:
                    result = tData == null;
                    break;
                case MSG_TYPE_XLCARD_OPEN_GAS_CARD:
                    param = new JSONObject(tData);
                    result = !param.isNull("timeout");
                    break;
                case MSG_TYPE_XLBUSCARD_INIT:
                    param = new JSONObject(tData);
                    result = !param.isNull("bus_card_tn_len") && !param.isNull("bus_card_tn") && !param.isNull("bus_card_key_index") && !param.isNull("bus_card_psam_sn");
                    break;
                case MSG_TYPE_XLBUSCARD_RECORD_QUERY:
                    param = new JSONObject(tData);
                    result = !param.isNull("op_type") && !param.isNull("record_type");
                    break;
                case MSG_TYPE_XLBUSCARD_CHECK:
                    param = new JSONObject(tData);
                    result = !param.isNull("op_type") && !param.isNull("terminal_time");
                    break;
                case MSG_TYPE_XLBUSCARD_RECHARGE_REQUEST:
                    param = new JSONObject(tData);
                    result = !param.isNull("op_type") && !param.isNull("value");
                    break;
                case MSG_TYPE_XLBUSCARD_RECHARGE:
                    param = new JSONObject(tData);
                    result = !param.isNull("op_type") && !param.isNull("in_data");
                    break;
                case MSG_TYPE_XLBUSCARD_SET_COMMUNICATION_TYPE:
                    param = new JSONObject(tData);
                    result = !param.isNull("type");

                    break;
                case MSG_TYPE_EX_SR_GET_RANDOM:
                    param = new JSONObject(tData);
                    result = !param.isNull("num");
                    break;
                case MSG_TYPE_EX_SR_DEVICE_AUTH:
                    param = new JSONObject(tData);
                    result = !param.isNull("random");
                    break;
                case MSG_TYPE_EX_SR_EXTERNAL_AUTH:
                    result = tData == null;
                    break;
                case MSG_TYPE_EX_SR_READ_DEVICE_INFO:
                    result = tData == null;
                    break;
                case MSG_TYPE_EX_IC_SET_TYPE:
                    param = new JSONObject(tData);
                    result = !param.isNull("card_type");
                    break;
                case MSG_TYPE_EX_IC_CHECK:
                    result = tData == null;
                    break;
                case MSG_TYPE_EX_IC_POWER_ON:
                    param = new JSONObject(tData);
                    result = !param.isNull("card_type");
                    break;
                case MSG_TYPE_EX_IC_POWER_OFF:
                    param = new JSONObject(tData);
                    result = !param.isNull("card_type");
                    break;
                case MSG_TYPE_EX_IC_COMMUNICATION:
                    param = new JSONObject(tData);
                    result = !param.isNull("data");
                    break;
                case MSG_TYPE_EX_NFC_SET_TYPE:
                    param = new JSONObject(tData);
                    result = !param.isNull("card_type");
                    break;
                case MSG_TYPE_EX_NFC_POWER_ON:
                    param = new JSONObject(tData);
                    result = !param.isNull("card_type");
                    break;
                case MSG_TYPE_EX_NFC_POWER_OFF:
                    result = tData == null;
                    break;
                case MSG_TYPE_EX_NFC_COMMUNICATION:
                    param = new JSONObject(tData);
                    result = !(param.isNull("card_type") || param.isNull("data"));
                    break;
                case MSG_TYPE_EX_ENCRYPT_PIN_WITH_PAN:
                    param = new JSONObject(tData);
                    result = !(param.isNull("PAN") || param.isNull("pin"));
                    break;
                case MSG_TYPE_EX_PW_INPUT_SYMMETRIC:
                    param = new JSONObject(tData);
                    result = !(param.isNull("pan") || param.isNull("timeout"));
                    break;
                case MSG_TYPE_EX_PW_CALCULATE_MAC: {
                    param = new JSONObject(tData);

                    // Besides both keys, block_data must be shorter than 1024 characters.
                    result = !(param.isNull("block_data") || param.isNull("mac_mode")) && isBlockDataValid(tData);
                }
                break;
                case MSG_TYPE_EX_PW_LOAD_WORK_KEY: {
                    param = new JSONObject(tData);
                    // tmk_index must also be an integer from 0 to 9.
                    result = !(param.isNull("tmk_index") || param.isNull("wkey") || param.isNull("wkey_checksum") || param.isNull("key_type")) && isValidTmkIndex(tData, true);
                }
                break;
                case MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY:
                    param = new JSONObject(tData);
                    result = !(param.isNull("pubkey_data") || param.isNull("operate"));
                    break;
                case MSG_TYPE_EX_PBOC_SET_AID:
                    param = new JSONObject(tData);
                    result = !(param.isNull("aid_data") || param.isNull("operate"));
                    break;
                case MSG_TYPE_EX_PBOC_SET_SIMPLE_PROCESS:
                    result = tData == null;
                    break;
                case MSG_TYPE_EX_PBOC_SET_SECOND_AUTH:
                    param = new JSONObject(tData);
                    result = !(param.isNull("trade_status") || param.isNull("tc_flag") || param.isNull("data"));
                    break;
                case MSG_TYPE_DOWNLOAD_SN_KEY:
                    param = new JSONObject(tData);
                    result = !param.isNull("key");
                    break;
                case MSG_TYPE_GET_ENCRYPTED_SN:
                    result = tData == null;
                    break;
                case MSG_TYPE_DATA_CRYPT:
                    param = new JSONObject(tData);
                    result = !(param.isNull("keyIndex") || param.isNull("enOrDec") || param.isNull("cryptData"));
                    break;
                // Set and get parameter accept any data, including null.
                case MSG_TYPE_EX_TM_SET_PARAMETER:
                    result = true;
                    break;
                case MSG_TYPE_EX_TM_GET_PARAMETER:
                    result = true;
                    break;
                case MSG_TYPE_EX_TM_CANCEL_RESET:
                    result = tData == null;
                    break;
                case MSG_TYPE_EX_TM_GET_FIRMWARE_INFO:
                    result = tData == null;
                    break;
                case MSG_TYPE_GET_TSK:
                    param = new JSONObject(tData);
                    result = !param.isNull("pub_key");
                    break;
                case MSG_TYPE_READ_ALL_CARD:
                    param = new JSONObject(tData);

                    result = !(param.isNull("trade_id") || param.isNull("trade_time") || param.isNull("amount") || param.isNull("timeout") || param.isNull("trade_type"));

                    break;
                case MSG_TYPE_UPDATE_MAIN_KEY:
                    param = new JSONObject(tData);
                    // index must also be from 0 to 9.
                    result = !(param.isNull("index") || param.isNull("mainKey")) && isValidIndex(tData);
                    break;
                // Needs file_name, file and fw_devicename. The versions come from fw_swversion and
                // fw_hwversion; if those are missing, the earlier values stay. FirmwareChecker
                // returns 0 to accept, and customer id 9 always accepts. On acceptance the
                // progress result is reset to schedule 0.
                case MSG_TYPE_UPDATE_FIRMWARE: {
                    param = new JSONObject(tData);
                    if (param.isNull("file_name") || param.isNull("file") || param.isNull("fw_devicename"))
                        break;
                    parseFirmwareVersion(tData);
                    Log.i(tag, "app_version  : " + appVersion + "  hw_version  " + hwVersion);
                    int fwRetValue = FirmwareChecker.check(param.getString("file"), appVersion, hwVersion);
                    if (customerId == 9) {
                        fwRetValue = 0;
                    }
                    if (fwRetValue == 0) {
                        result = true;
                    } else {
                        paramError = fwRetValue;
                    }
                    if (result) updateFirmwareResult = "{\"schedule\":0,\"status\":0}";

                }
                break;
                case SMIT_MPOS_UPDATE_DEVICE:
                    param = new JSONObject(tData);
                    result = !param.isNull("data");
                    break;
                default:
                    result = false;
                    break;
            }
        } catch (Exception e) {
            // unparsable parameters are rejected
            result = false;
        }
        return result;
    }

    /**
     * Converts the request's "timeout" in seconds to milliseconds, adding 5 seconds. For example,
     * 10 gives 15000, and a missing or unparsable value counts as 0 and gives 5000.
     */
    private int getTimeoutMs(String data) {
        int timeoutMs = 0;
        try {
            timeoutMs = new JSONObject(data).getInt("timeout");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (timeoutMs + 5) * 1000;
    }


    /**
     * Returns a JSON string with an app_lib object (sdkVersion, type "android" and an empty
     * build_time) and a bussiness_lib object holding a fixed version.
     */
    public String getVersion() {
        testMode = false;
        JSONObject jsonObject = new JSONObject();
        JSONObject appLibInfo = new JSONObject();
        JSONObject bussinessLibInfo = new JSONObject();


        try {

            appLibInfo.put("version", sdkVersion);
            appLibInfo.put("type", "android");
            appLibInfo.put("build_time", "");

            bussinessLibInfo.put("version", "2.0.8");

            jsonObject.put("app_lib", appLibInfo);
            jsonObject.put("bussiness_lib", bussinessLibInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Returns false when there is no controller (not Bluetooth mode, or before start) or the
     * adapter is off. True only means the scan was requested; devices arrive through onFoundDevice
     * and onScanFinished.
     */
    public boolean scan(long timeout) {
        boolean result;
        if (bluetoothController == null) {
            result = false;
        } else if (!bluetoothController.isBluetoothEnabled()) {
            result = false;
        } else {
            bluetoothController.startScanWithTimeout(timeout);
            result = true;
        }
        return result;
    }

    /**
     * Same as scan(long), but the controller decides how long to scan.
     */
    public boolean scan() {
        boolean result;
        if (bluetoothController == null) {
            result = false;
        } else if (!bluetoothController.isBluetoothEnabled()) {
            result = false;
        } else {
            bluetoothController.startScan();
            result = true;
        }
        return result;
    }

    /**
     * stopAll is the controller's own stop call. Without a controller this does nothing.
     */
    public void cancelScan() {
        if (bluetoothController != null) {
            bluetoothController.stopAll();
        }
    }

    /**
     * When the device has no name, the bonded device with the same address replaces it. With no
     * controller nothing happens, and only isLost is cleared.
     */
    public void connect(BluetoothDevice device) {
        isLost = false;
        if (device.getName() == null) {
            for (BluetoothDevice tmp : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                if (tmp.getAddress().equals(device.getAddress())) {
                    device = tmp;
                    break;
                }
            }
        }
        if (bluetoothController != null) {
            bluetoothController.connect(device, false);
        }
    }

    /**
     * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public void connect(String address) {
        connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    /**
     * Passes lastmsg straight to the controller. The no-argument form passes null, and a failed
     * handshake passes "".
     */
    public void disconnect(String lastmsg) {
        if (bluetoothController != null) {

            bluetoothController.disconnect(lastmsg);
        }
    }

    public void disconnect() {
        disconnect(null);
    }


    /**
     * Requests coarse location, which Android needs for Bluetooth scanning. The toast with info
     * appears only when the system says a rationale should be shown. Nothing happens if the
     * permission is already granted.
     */
    public void requestBtPermission(Activity activity, int requestTag, String info) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestTag);
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requested together by verifyStoragePermissions.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks only write access, but requests both storage permissions with request code 1.
     */
    public void verifyStoragePermissions(Activity activity) {

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity, storagePermissions, 1);

        }
    }

    /**
     * Only customer id 9 with three 40-character keys is accepted. The MAC key loads first as type
     * 17, and jsListener then runs continueWorkingKeyUpdate, loading the encrypt key as 18 and the
     * PIN key as 19. Anything else reports status 07.
     */
    public void updateWorkingKey(String pinKey, String macKey, String encryptKey) {
        testMode = false;
        boolean valid = customerId == 9 && pinKey.length() == 40 && macKey.length() == 40 && encryptKey.length() == 40;

        if (valid) {
            exec(MSG_TYPE_EX_PW_LOAD_WORK_KEY, buildWorkingKeyJson(macKey, 17));
            workingKeyPin = pinKey;
            workingKeyEncrypt = encryptKey;
        } else {
            listener.onResponse(task, "{\"status\":\"07\",\"msg\":\"param error\"}");
        }
    }

    /**
     * Chooses the next load from the key_type in the reply: after 17 it loads the encrypt key as
     * 18, and after 18 it loads the PIN key as 19. Type 19 or any other type ends the chain.
     */
    private void continueWorkingKeyUpdate(String lastMessage) {

        testMode = false;
        if (getKeyType(lastMessage) == 17) {
            Log.d(tag, "\u66f4\u65b0Encrypt\u5bc6\u94a5\u6210\u529f");
            exec(MSG_TYPE_EX_PW_LOAD_WORK_KEY, buildWorkingKeyJson(workingKeyEncrypt, 18));

        } else if (getKeyType(lastMessage) == 18) {
            Log.d(tag, "\u66f4\u65b0Pin\u5bc6\u94a5\u6210\u529f");
            exec(MSG_TYPE_EX_PW_LOAD_WORK_KEY, buildWorkingKeyJson(workingKeyPin, 19));

        }
    }

    /**
     * Splits a 40-character key: characters 0 to 31 become wkey, 32 to 39 become wkey_checksum,
     * and tmk_index is fixed at 0. A shorter key throws StringIndexOutOfBoundsException, which is
     * not caught here, so callers must pass 40 characters.
     */
    private String buildWorkingKeyJson(String key, int keyType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tmk_index", 0);
            String checkValue = key.substring(32, 40);
            jsonObject.put("wkey_checksum", checkValue);
            String workingKey = key.substring(0, 32);
            jsonObject.put("wkey", workingKey);
            jsonObject.put("key_type", keyType);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Returns -1 when status is missing or unparsable. org.json's getInt also reads numeric
     * strings, so "00" gives 0.
     */
    private int getStatus(String response) {
        int statuBu = -1;
        try {
            statuBu = new JSONObject(response).getInt("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return statuBu;
    }

    /**
     * Returns -1 when key_type is missing or unparsable. Working-key results carry it, and the
     * load chain uses it.
     */
    private int getKeyType(String response) {
        int keyType = -1;
        try {
            keyType = new JSONObject(response).getInt("key_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyType;

    }

    /**
     * Reads app_version and hw_version from a firmware-info reply. If a key is missing, its field
     * keeps the earlier value.
     */
    private void parseAppVersion(String data) {

        try {
            JSONObject jsonObject = new JSONObject(data);
            appVersion = jsonObject.getString("app_version");
            hwVersion = jsonObject.getString("hw_version");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the versions from a firmware-update request, which uses the keys fw_swversion and
     * fw_hwversion.
     */
    private void parseFirmwareVersion(String data) {

        try {
            JSONObject jsonObject = new JSONObject(data);
            appVersion = jsonObject.getString("fw_swversion");
            hwVersion = jsonObject.getString("fw_hwversion");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * True only for an integer index from 0 to 9. A missing or non-numeric index gives false.
     */
    private boolean isValidIndex(String data) {
        boolean validIndex = false;
        try {
            JSONObject jsonObject = new JSONObject(data);
            int index = jsonObject.getInt("index");
            if ((index > -1) && (index < 10)) {
                validIndex = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validIndex;
    }

    /**
     * Same 0 to 9 range check as isValidIndex, applied to tmk_index.
     */
    private boolean isValidTmkIndex(String data, boolean TMK) {
        boolean validIndex = false;
        try {
            JSONObject jsonObject = new JSONObject(data);
            int index = jsonObject.getInt("tmk_index");
            if ((index > -1) && (index < 10)) {
                validIndex = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validIndex;
    }

    /**
     * block_data must be shorter than 1024 characters: 1023 passes and 1024 fails. A missing key
     * gives false.
     */
    private boolean isBlockDataValid(String data) {
        boolean validIndex = false;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String index = jsonObject.getString("block_data");
            if ((index.length() < 1024)) {
                validIndex = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validIndex;
    }

    /**
     * Same as isConnected. Both log the flag and return it.
     */
    public boolean getConnect() {
        Log.e(tag, "getConnect = " + connected);
        return connected;
    }

    public boolean isConnected() {
        Log.e(tag, "getConnect = " + connected);
        return connected;
    }

    /**
     * Sorts each bridge output into one of three kinds: firmware progress markers, output to send
     * to the device, and command results. Results are reported on the main thread. The working-key
     * chain continues on the calling thread.
     */
    private JsBridge.JsCallback jsListener = new JsBridge.JsCallback() {

        @Override
        public void onResult(String result) {
            CommandBuilder builder = new CommandBuilder();
            lastMessage = result;
            // Progress lines carry no data of their own, so the last stored schedule result is
            // reported again.
            if (result.contains("[updateFirmwareLoading]") && result.contains("count")) {
                listener.onResponse(MSG_TYPE_UPDATE_SCHEDULE, ResponseParser.parse(updateFirmwareResult));
            } else if (!builder.isResult(lastMessage)) {
                // not a command result: forward the script's output to the device
                if (result.contains("Buzzer") && customerId == 4 && commMode == COMMUNICATION_MODE_SERIAL_PORT) {
                    // On serial with customer id 4, Buzzer output is sent three times in a row:
                    // "X" becomes "XXX".
                    final String buzzerMsg = result + result + result;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            serialCommunicator.send(buzzerMsg);
                        }
                    });


                } else {

                    // Output is dropped while deviceReady is false. Bluetooth decodes the string
                    // from hex and writes it to connectedDevice's address, while serial sends the
                    // string unchanged.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deviceReady) {
                                if (commMode == COMMUNICATION_MODE_BLUETOOTH) {
                                    bluetoothController.writeBytes(ByteCodec.fromHex(result), connectedDevice.getAddress());

                                } else {

                                    serialCommunicator.send(result);
                                }
                            }

                        }
                    });
                }
            } else {
                // Kept so that later progress markers can replay the latest schedule.
                if (builder.isUpdateSchedule(result)) {
                    updateFirmwareResult = result;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The flags are set before the listener is called, so execSync sees
                            // the reply and a new read-all-card can be sent.
                            responseReceived = true;
                            lastResponse = result;
                            commandPending = false;
                            // The start task is the handshake sent by jsstart. Status 0 completes
                            // the connection. Any other status sets authFailed, calls disconnect("")
                            // on the Bluetooth controller (Bluetooth mode only) and reports error -3.
                            // authFailed later stops onDeviceLost from also reporting a disconnect.
                            if (task == MSG_TYPE_EX_SR_START) {
                                if (getStatus(result) == 0) {
                                    authFailed = false;
                                    connected = true;
                                    listener.onDeviceConnected(connectedDevice);
                                } else {
                                    authFailed = true;
                                    if (commMode == COMMUNICATION_MODE_BLUETOOTH) {
                                        bluetoothController.disconnect("");
                                    }
                                    listener.onError(-3, "\u8ba4\u8bc1\u5931\u8d25");
                                }
                            } else if (task != MSG_TYPE_EX_PW_LOAD_WORK_KEY || getStatus(result) != 0 || getKeyType(result) == 19 || customerId != 9) {

                                CommandBuilder responseBuilder = new CommandBuilder();
                                if (responseBuilder.isResult(result)) {
                                    // Caches the device's versions from the firmware-info reply.
                                    if (task == MSG_TYPE_EX_TM_GET_FIRMWARE_INFO) {

                                        parseAppVersion(result);
                                    }
                                    // Schedule results are reported under MSG_TYPE_UPDATE_SCHEDULE
                                    // instead of the current task.
                                    if (responseBuilder.isUpdateSchedule(result)) {
                                        listener.onResponse(MSG_TYPE_UPDATE_SCHEDULE, ResponseParser.parse(result));

                                    } else {
                                        listener.onResponse(task, ResponseParser.parse(result));

                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // intermediate working-key steps load the next key instead of reporting
                if (task == MSG_TYPE_EX_PW_LOAD_WORK_KEY && getStatus(lastMessage) == 0 && getKeyType(lastMessage) != 19 && customerId == 9) {
                    continueWorkingKeyUpdate(lastMessage);
                }
            }
        }
    };

    /**
     * Receives Bluetooth data from the FrameBuffer as hex. In test mode the hex goes straight to
     * the listener; otherwise it is passed to the bridge's "MsgFromJava" for decoding.
     */
    private FrameBuffer.FrameListener serialDataListener = new FrameBuffer.FrameListener() {
        @Override
        public void onFrame(byte[] data, Object frameDetector) {

            String hex = TypeConvert.bytesToHexString(data);
            lastHexResponse = hex;

            if (testMode) {
                listener.onResponse(task, lastHexResponse);

            } else {
                jsBridge.callFunction("MsgFromJava", lastHexResponse);
            }
        }
    };

    /**
     * Handles strings from the UART client. "timeout" and "0" are turned into status 03 and 00
     * replies that also end any execSync wait. Other strings go to the bridge on the main thread.
     */
    private UartClient.UartCallback serialMessageListener = new UartClient.UartCallback() {

        @Override
        public void onData(String request) {
            Log.i(tag, "to MsgFromJava\uff1a " + request);
            lastMessage = request;


            if (testMode) {
                listener.onResponse(task, lastMessage);

            } else {
                if (request.equals("timeout")) {
                    try {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    responseReceived = true;
                                    lastResponse = "{\"status\":\"03\",\"msg\":\"time out\"}";
                                    commandPending = false;
                                    listener.onResponse(task, "{\"status\":\"03\",\"msg\":\"time out\"}");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (request.equals("0")) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                responseReceived = true;
                                lastResponse = "{\"status\":\"00\"}";
                                commandPending = false;
                                listener.onResponse(task, "{\"status\":\"00\"}");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            jsBridge.callFunction("MsgFromJava", request);

                        }
                    });
                }
            }
        }
    };

    /**
     * Checks a yyyyMMddHHmmss string with lenient parsing off, so out-of-range fields such as
     * month 13 or minute 60 fail.
     */
    public static boolean isValidDate(String date) {
        boolean convertSuccess = true;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            format.setLenient(false);
            format.parse(date);
        } catch (ParseException e) {
            convertSuccess = false;
        }
        return convertSuccess;
    }

    /**
     * Bypasses the bridge and command building. Bluetooth decodes tData from hex and serial sends
     * it unchanged. testMode then routes the raw reply to the listener under msgtype, until
     * another public call clears it.
     */
    public void sendMsgTest(int msgtype, String tData) {
        task = msgtype;
        testMode = true;

        if (commMode == COMMUNICATION_MODE_BLUETOOTH) {
            bluetoothController.writeBytes(ByteCodec.fromHex(tData), connectedDevice.getAddress());

        } else if (commMode == COMMUNICATION_MODE_SERIAL_PORT) {

            serialCommunicator.send(tData);
        }
    }

    /**
     * Needs the Bluetooth controller, so it works only in Bluetooth mode after start.
     */
    public int getBlueToothConnType() {
        return bluetoothController.getTransportType();

    }

    /**
     * Set per instance through setOnSmitExListener. It receives RSSI updates from the Bluetooth
     * controller.
     */
    public interface OnSmitExListener {
        void onUpdateDeviceRssi(BluetoothDevice device, short rssi);
    }


    /**
     * onResponse receives the current task with either a ResponseParser.parse result or a raw JSON
     * or hex string. onError receives controller codes, or -3 when the handshake fails.
     */
    public interface OnSmitListener {

        void onResponse(int task, Object response);

        void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device);

        void onScanFinished(List<BluetoothDevice> devices);

        void onDeviceConnected(BluetoothDevice device);

        void onDeviceDisconnect(BluetoothDevice device);

        void onError(int errorCode, String errorMsg);
    }
}
