/*
 * Singleton that scans for BLE peripherals, connects over GATT, finds the write and notify
 * characteristics by UUID, enables notifications, then writes payloads in packets with timed
 * resends and reports each step to a BleEventListener. Scan, GATT and timer callbacks post
 * Messages to one Handler, which updates notifyEnabled and calls the listener, so listener calls
 * arrive on that Handler's thread. The order it needs is initialize, then scan or connect; after
 * connect, service discovery and notification setup must succeed (MSG_NOTIFY true) before sendData
 * writes anything. Connection failures inside connectTimeout reconnect; later ones give up.
 */
package smit.sdk.libs;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import smit.app.lib.TypeConvert;

@RequiresApi(api = 18)
public class BluetoothLeManager extends BluetoothLeBase {
    private final String TAG = "BluetoothBle";
    /*-------------------------------Handler Msg------------------------------*/
    private final int MSG_NOTIFY = 1;
    /**
     * Message "what" codes dispatched by handler; they must stay distinct. MSG_NOTIFY and
     * MSG_SERVICES carry a Boolean in obj, MSG_WRITE_RESULT and MSG_CHANGED a hex String, MSG_RSSI
     * an Integer.
     */
    private final int MSG_WRITE_RESULT = 3;
    private final int MSG_SERVICES = 4;
    private final int MSG_SCAN_STOPPED = 5;
    private final int MSG_CHANGED = 7;
    private final int MSG_RSSI = 8;
    private final int MSG_DISCONNECTED = 9;

    /**
     * Carries the found device in obj and its rssi in arg1.
     */
    private final int MSG_DEVICE_FOUND = 6;


    /*-------------------------------Var------------------------------*/
    private long scanPeriod = 10000;
    /**
     * Milliseconds before connectTimeoutRunnable gives up on a connect; also the window after
     * connectStartTime in which failure statuses trigger a reconnect instead of giving up.
     */
    private long connectTimeout = 15000;
    /**
     * Milliseconds retryWriteRunnable waits for a notification before resending lastBytes.
     */
    private long writeRetryDelay = 2000;
    private boolean autoConnect = false;
    /**
     * Toggle state: starting a scan while this is true stops the scan instead.
     */
    private boolean scanning = false;
    private boolean supported = true;
    /**
     * Mirrors the last MSG_NOTIFY result; sendData writes only while it is true, and connect does
     * nothing while it is true.
     */
    private boolean notifyEnabled = false;
    /**
     * Volatile because onDescriptorWrite sets it on the GATT callback thread while the
     * enableNotification worker thread polls it.
     */
    private volatile boolean descriptorWriteConfirmed = false;
    /**
     * The standard Client Characteristic Configuration descriptor UUID, the only descriptor
     * enableNotification writes.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Start of the current connect attempt; disconnect() sets it to 0, so any later failure status
     * counts as past the timeout and gives up.
     */
    private long connectStartTime = 0;
    public BleEventListener listener = null;

    /*-------------------------------write bytes------------------------------*/
    private byte[] pendingBytes = null;
    /**
     * Whole payload from the last sendData call; retryWriteRunnable resends it, and a null here
     * stops further resends.
     */
    private byte[] lastBytes = null;
    private int retryCount = 0;
    /**
     * Maximum bytes per characteristic write; initialize lowers it to 20 when
     * DeviceModelUtil.isSupportedModel() is true, and nothing raises it again on the same
     * instance.
     */
    private int packetLength = 59;
    /**
     * True while pendingBytes holds a remainder that onCharacteristicWrite must send after the
     * current chunk succeeds.
     */
    private boolean partialWrite = false;


    /*-------------------------------devices------------------------------*/
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    /**
     * Both scan callbacks are created lazily and nulled at each scan start, so a fresh instance is
     * made per scan while the stop call, going through the getter, passes the same instance that
     * started it.
     */
    private ScanCallback scanCallback = null;



    /**
     * True after a disconnect the app did not request, or after status 19; false after a requested
     * one.
     */
    public boolean connectionLost = false;
    /**
     * Set by disconnect() and when reconnecting gives up; read and cleared on STATE_DISCONNECTED
     * to decide connectionLost.
     */
    private boolean disconnectRequested = false;
    /**
     * Makes onDisconnected fire once per connect attempt; connect() clears it.
     */
    private boolean disconnectNotified = false;
    /*-------------------------------Instance------------------------------*/
    private static BluetoothLeManager instance = null;

    /**
     * Lazily creates the single instance; release() clears it, so the next call builds a fresh
     * manager whose Handler binds to the Looper of the calling thread.
     */
    public static BluetoothLeManager getInstance() {
        if (instance == null)
            instance = new BluetoothLeManager();
        return instance;
    }

    private BluetoothLeManager(){

    }

    /**
     * init and set listener
     *
     * @param param_context current context
     * @return supported Supported or not
     */
    @RequiresApi(api = 18)
    public boolean initialize(Context param_context, BleEventListener param_listener) {
        // Only lowers the packet size; a later initialize with the check false leaves it at 20.
        if (DeviceModelUtil.isSupportedModel()) {
            Logger2.debug(TAG, "set packageLength to 20");
            packetLength = 20;
        }

        // Reuses the existing list, so lists handed to the listener earlier are emptied too,
        // because they are this same object.
        if (devices == null) {
            devices = new ArrayList<>();
        } else {
            devices.clear();
        }

        // A null listener keeps the previously set one.
        if (param_listener != null) {
            listener = param_listener;
        }

        // With a null context nothing below runs, so supported, context and the adapter keep their
        // previous values.
        if (param_context != null) {
            this.supported = param_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            this.context = param_context;
            // At API 18 and below the adapter comes from getDefaultAdapter; newer versions get it
            // from the BluetoothManager system service.
            if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            else
            {
                bluetoothManager = (BluetoothManager) param_context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

        }
        // False when the package manager lacks the BLE feature; the default true stands when no
        // context was given.
        return this.supported;
    }

    /**
     * Scan bluetooth devices
     */
    public void scanDevices() {
        // When Bluetooth is off it only launches the system enable request and does not scan; the
        // caller has to call again once Bluetooth is on.
        if (isBluetoothEnabled()) {
            // Goes through the singleton field, so after release() this does nothing even though
            // this object still exists.
            if (instance != null) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    instance.startLeScan();
                }else{
                    instance.startScan2();
                }
            }
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBtIntent);
        }
    }

    /**
     * Scan bluetooth devices with timeout
     */
    public void scanWithTimeout(long timeout){
        // The new period persists, so later scanDevices calls also stop after this timeout instead
        // of the default 10000 ms.
        scanPeriod = timeout;
        if (isBluetoothEnabled()) {
            if (instance != null) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    instance.startLeScan();
                }else{
                    instance.startScan2();
                }
            }
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBtIntent);
        }
    }
    /**
     * Stop scan
     */
    public void stopScanning() {
        // Only acts while scanning, so calling it when idle sends no MSG_SCAN_STOPPED.
        if (instance != null && this.scanning) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                instance.stopLeScan();
            }else{
                instance.stopScan2();
            }
        }
    }


    /**
     * Start scan, this method is deprecated
     */
    @TargetApi(18)
    public void startLeScan() {
        // A second start while scanning stops the scan, so repeated calls alternate between
        // starting and stopping.
        if (!this.scanning) {
            this.scanCallback = null;
            this.leScanCallback = null;
            if (devices != null) {
                devices.clear();
            }
            // Removing first leaves a single pending auto-stop; with the default scanPeriod of
            // 10000 the scan ends 10 s after this call.
            handler.removeCallbacks(stopLeScanRunnable);
            handler.postDelayed(stopLeScanRunnable, this.scanPeriod);
            bluetoothAdapter.startLeScan(getLeScanCallback());
            this.scanning = true;
        } else {
            stopLeScan();
        }
    }

    /**
     * Stop scan, this method is deprecated
     */
    @TargetApi(18)
    public void stopLeScan() {
        // Runs both from the auto-stop timer and on demand; every call posts MSG_SCAN_STOPPED, so
        // the listener gets onScanStopped with the collected devices list.
        bluetoothAdapter.stopLeScan(getLeScanCallback());
        handler.removeCallbacks(stopLeScanRunnable);
        this.scanning = false;
        Message message = handler.obtainMessage();
        message.what = MSG_SCAN_STOPPED;
        handler.sendMessage(message);
    }

    /**
     * Start scan, this method is recommended
     */
    @TargetApi(21)
    public void startScan2() {
        // Same flow as startLeScan, using the BluetoothLeScanner API and its own auto-stop
        // runnable.
        if (!this.scanning) {
            this.scanCallback = null;
            this.leScanCallback = null;
            if (devices != null) {
                devices.clear();
            }
            handler.removeCallbacks(stopScanRunnable);
            handler.postDelayed(stopScanRunnable, this.scanPeriod);
            // The scanner is null when Bluetooth is off; scanning is still marked true and the
            // timer still runs, so onScanStopped still arrives after scanPeriod.
            if (bluetoothAdapter.getBluetoothLeScanner()!= null)
            {
                bluetoothAdapter.getBluetoothLeScanner().startScan(getScanCallback());
            }
            this.scanning = true;
        } else {
            stopScan2();
        }
    }

    /**
     * Stop scan, this method is recommended
     */
    @TargetApi(21)
    public void stopScan2() {
        // Skips the scanner call when it is null but still resets state and reports the stop.
        if (bluetoothAdapter.getBluetoothLeScanner()!=null)
        {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(getScanCallback());
        }
        handler.removeCallbacks(stopScanRunnable);
        this.scanning = false;
        Message message = handler.obtainMessage();
        message.what = MSG_SCAN_STOPPED;
        handler.sendMessage(message);
    }

    /**
     * Auto-stop timers posted by the start methods; each one matches its API so the stop passes
     * the callback that started the scan.
     */
    private Runnable stopLeScanRunnable = new Runnable() {
        public void run() {
            stopLeScan();
        }
    };
    private Runnable stopScanRunnable = new Runnable() {
        public void run() {
            stopScan2();
        }
    };

    /**
     * Connect peripheral
     *
     * @param target    target bluetooth device
     * @param autoConn Connect automatically or not
     * @return the GATT connection, or null if notifications are already enabled
     */
    @TargetApi(18)
    public BluetoothGatt connect(BluetoothDevice target, boolean autoConn) {
        // Already connected with notifications on: returns null and changes nothing.
        if (notifyEnabled) {
            return null;
        } else {
            // Reset so the disconnect that ends this attempt is reported.
            disconnectNotified = false;
            stopScanning();
            // Marks the start of the reconnect window used by gattCallback's failure branches.
            this.connectStartTime = System.currentTimeMillis();
            this.device = target;
            this.autoConnect = autoConn;
            // A GATT opened for a different device is closed; one for the same device is reused
            // with gatt.connect() below.
            if (gatt != null && !target.equals(gatt.getDevice())) {
                gatt.close();
                gatt = null;
            }
            if (gatt == null) {
                gatt = this.device.connectGatt(context, autoConnect, gattCallback);
            } else {
                gatt.connect();
            }
            // Fifteen seconds from now connectTimeoutRunnable tears down and reports failure,
            // unless onConnectionStateChange fires first and cancels it.
            handler.removeCallbacks(connectTimeoutRunnable);
            handler.postDelayed(connectTimeoutRunnable, this.connectTimeout);
            return gatt;
        }
    }

    /**
     * Send data to device
     *
     * @param byteAll data
     */
    public synchronized void sendData(byte[] byteAll) {
        // Synchronized with writeBytes so that lastBytes and the retry timer are set by one caller
        // at a time.
        Logger2.debug(TAG, "send:" + TypeConvert.bytesToHexString(byteAll));
        // Without notifications nothing is written and an empty string is reported; the empty
        // string is also what a run of resends ends with.
        if (!notifyEnabled) {
            listener.onWriteResult("");
        } else {
            // Stored before the null check, so a null payload also stops any pending resend chain.
            lastBytes = byteAll;
            if (lastBytes == null) {
                Logger2.debug(TAG, "byteAll is null");
            } else {
                // Only payloads accepted by DeviceModelUtil.passesCodeFilter get a resend timer;
                // others are written once.
                if (DeviceModelUtil.passesCodeFilter(byteAll)) {
                    Logger2.debug(TAG, "start writeRun");
                    // Cancelled by any notification in onCharacteristicChanged or by
                    // MSG_DISCONNECTED; each resend through sendData posts the next timer.
                    handler.postDelayed(retryWriteRunnable, writeRetryDelay);
                }
                writeBytes(byteAll);
            }
        }
    }

    /**
     * Resend chain for a payload the filter accepts each time, with writeRetryDelay 2000 and no
     * notification: written at 0 s, resent at 2, 4 and 6 s (retryCount 1 to 3), then at 8 s
     * retryCount reaches 4, is reset, and an empty write result is reported.
     */
    private Runnable retryWriteRunnable = new Runnable() {
        public void run() {
            retryCount++;
            //retry times
            if (retryCount < 4 && lastBytes != null) {
                Logger2.debug(TAG, "-------reSend:" + retryCount + "------writeRun:" + TypeConvert.bytesToHexString(lastBytes));
                sendData(lastBytes);
            } else {
                retryCount = 0;
                Message message = handler.obtainMessage();
                message.what = MSG_WRITE_RESULT;
                message.obj = "";
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Write characteristic
     *
     * @param bytes data
     */
    @TargetApi(18)
    synchronized public void writeBytes(byte[] bytes) {
        // With no GATT the bytes are dropped and no result is reported.
        if (gatt != null) {
            // Captured so the busy-retry thread keeps writing to the connection that was current
            // when the write began.
            final BluetoothGatt currentGatt = gatt;
            // Example with packetLength 20 and 45 bytes: the else branch writes 20 and keeps 25;
            // onCharacteristicWrite calls back with those 25, which again writes 20 and keeps 5;
            // the last 5 fit and end the chain.
            if (bytes.length <= packetLength) {
                partialWrite = false;
                writeCharacteristic.setValue(bytes);
                // writeCharacteristic returns false while the stack is busy; a thread then retries
                // every 50 ms for up to 500 ms and gives up without reporting anything.
                if (!gatt.writeCharacteristic(writeCharacteristic)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            while (!currentGatt.writeCharacteristic(writeCharacteristic)) {
                                if (System.currentTimeMillis() - start < 500) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }).start();
                }
            } else {
                // Set before writing so the success callback knows a remainder follows.
                partialWrite = true;
                byte[] ALL1;
                // The first packetLength bytes go out now; the rest waits in pendingBytes.
                ALL1 = Arrays.copyOf(bytes, packetLength);
                pendingBytes = Arrays.copyOfRange(bytes, packetLength, bytes.length);
                writeCharacteristic.setValue(ALL1);
                // Same busy-retry as the single-packet path, for the first chunk.
                if (!gatt.writeCharacteristic(writeCharacteristic)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            while (!currentGatt.writeCharacteristic(writeCharacteristic)) {
                                if (System.currentTimeMillis() - start < 500) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Enable notification
     */
    @TargetApi(18)
    public void enableNotification() {
        // setCharacteristicNotification only enables local delivery. Writing
        // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor tells the peripheral. Runs on a worker
        // thread because each descriptor write is retried every 20 ms for up to 1 s.
        if (gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
            // The worker thread lets the 20 ms sleeps below run without holding up the calling
            // GATT callback thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Success needs a configuration descriptor on the characteristic; an empty or
                    // null list reports failure.
                    List<BluetoothGattDescriptor> descriptorList = notifyCharacteristic.getDescriptors();
                    boolean success = false;
                    if (descriptorList != null && descriptorList.size() > 0) {
                        for (BluetoothGattDescriptor descriptor : descriptorList) {
                            if (!CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                                continue;
                            }
                            // Cleared before each write so an earlier confirmation cannot count
                            // for this one.
                            descriptorWriteConfirmed = false;
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            long writeTime = System.currentTimeMillis();
                            // Loops until the stack accepts the write or 1 s has passed.
                            while (!gatt.writeDescriptor(descriptor) && System.currentTimeMillis() - writeTime < 1000) {
                                Logger2.debug(TAG, "write descriptor busy");
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Under 1 s means the write was accepted; it then waits up to another
                            // 1 s for onDescriptorWrite to confirm it.
                            if (System.currentTimeMillis() - writeTime < 1000) {
                                Logger2.debug(TAG, "write descriptor success");
                                long beginTime = System.currentTimeMillis();
                                while (System.currentTimeMillis() - beginTime < 1000) {
                                    if (descriptorWriteConfirmed) {
                                        success = true;
                                        onNotificationSet(true);
                                        break;
                                    } else {
                                        try {
                                            Thread.sleep(20);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        // Reached when no descriptor matched CLIENT_CONFIG_UUID or no confirmation
                        // arrived in time; the failure path closes the GATT.
                        if (!success) {
                            onNotificationSet(false);
                        }
                    } else {
                        onNotificationSet(false);
                    }
                }
            }).start();
        } else {
            onNotificationSet(false);
        }
    }


    /**
     * Runs on a Bluetooth binder thread; it changes gatt and the flags directly but reaches the
     * listener only through handler messages.
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger2.debug(TAG, "onConnectionStateChange: status----" + status);

            // Every state change cancels the connect timeout, including failures that reconnect
            // below; those retries are bounded by the connectStartTime check instead.
            handler.removeCallbacks(connectTimeoutRunnable);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Once connected on API 21 and above, high connection priority is
                        // requested 5 s later.
                        handler.postDelayed(requestPriorityRunnable, 5000);
                    }
                    Logger2.debug(TAG, "onConnectionStateChange: STATE_CONNECTED");
                    // Continues in onServicesDiscovered, which finds the characteristics and
                    // enables notifications.
                    gatt.discoverServices();
                    Logger2.debug(TAG, "onConnectionStateChange: Connected to GATT server.");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect the app requested leaves connectionLost false; any other
                    // disconnect sets it true.
                    BluetoothLeManager.this.gatt.close();
                    BluetoothLeManager.this.gatt = null;
                    connectionLost = !disconnectRequested;
                    disconnectRequested = false;
                    Logger2.debug(TAG, "onConnectionStateChange: STATE_DISCONNECTED");
                    Message message2 = handler.obtainMessage();
                    message2.what = MSG_DISCONNECTED;
                    // The handler ignores obj for MSG_DISCONNECTED.
                    message2.obj = false;
                    handler.sendMessage(message2);
                }
            } else if (status == 19) {
                // Status 19 forces connectionLost true whatever disconnectRequested holds, and
                // leaves that flag as it is.
                Logger2.debug(TAG, "onConnectionStateChange: STATE_LOST");
                connectionLost = true;
                BluetoothLeManager.this.gatt.disconnect();
                BluetoothLeManager.this.gatt.close();
                BluetoothLeManager.this.gatt = null;
                handler.sendEmptyMessage(MSG_DISCONNECTED);
            } else if (status == 133 || status == 131) {
                Logger2.debug(TAG, "onConnectionStateChange: " + status);
                BluetoothLeManager.this.gatt.disconnect();
                BluetoothLeManager.this.gatt.close();
                BluetoothLeManager.this.gatt = null;
                // Example: a failure 4 s after connect reconnects with a fresh connectGatt; one at
                // 16 s exceeds the 15000 ms window and reports onDeviceConnected(null) instead.
                if (System.currentTimeMillis() - connectStartTime > connectTimeout) {
                    // Marks the teardown as requested so a later STATE_DISCONNECTED does not set
                    // connectionLost.
                    disconnectRequested = true;
                    Message message3 = handler.obtainMessage();
                    message3.what = MSG_NOTIFY;
                    message3.obj = false;
                    handler.sendMessage(message3);
                } else {
                    // Reconnects with the device and autoConnect from connect(); no new timeout is
                    // posted.
                    BluetoothLeManager.this.gatt = device.connectGatt(context, autoConnect, gattCallback);
                }
            } else if (status == 8) {
                BluetoothLeManager.this.gatt.disconnect();
                BluetoothLeManager.this.gatt.close();
                BluetoothLeManager.this.gatt = null;
                handler.sendEmptyMessage(MSG_DISCONNECTED);
            } else if (status == 12) {
                BluetoothLeManager.this.gatt.disconnect();
                BluetoothLeManager.this.gatt.close();
                BluetoothLeManager.this.gatt = null;
                handler.sendEmptyMessage(MSG_DISCONNECTED);
            } else {
                // Any other failure status is handled like 133 and 131: reconnect within the
                // window, give up after it.
                BluetoothLeManager.this.gatt.disconnect();
                BluetoothLeManager.this.gatt.close();
                BluetoothLeManager.this.gatt = null;
                if (System.currentTimeMillis() - connectStartTime > connectTimeout) {
                    disconnectRequested = true;
                    Message message4 = handler.obtainMessage();
                    message4.what = MSG_NOTIFY;
                    message4.obj = false;
                    handler.sendMessage(message4);
                } else {
                    BluetoothLeManager.this.gatt = device.connectGatt(context, autoConnect, gattCallback);
                }
            }

            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger2.debug(TAG, "onServicesDiscovered:status-----" + status);
            // MSG_SERVICES true goes out before the characteristic search, so
            // onServicesDiscovered(true) arrives even if neither UUID is found.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger2.info(TAG, "onServicesDiscovered:GATT_SUCCESS");
                Message messageA = handler.obtainMessage();
                messageA.what = MSG_SERVICES;
                messageA.obj = true;
                handler.sendMessage(messageA);
                // Searches every service; the string comparison works because UUID.toString() is
                // lower case, like the constants.
                services = gatt.getServices();
                for (int i = 0; i < services.size(); i++)
                {
                    BluetoothGattService gattService = services.get(i);
                    characteristics = gattService.getCharacteristics();
                    for (int j = 0; j < characteristics.size(); j++)
                    {
                        String uuid = (characteristics.get(j)).getUuid().toString();
                        if (uuid.equals(WRITE_UUID)) {
                            writeCharacteristic = characteristics.get(j);
                            // Writes go out without response; each chunk still waits for
                            // onCharacteristicWrite before the next is sent.
                            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        } else if (uuid.equals(NOTIFY_UUID)) {
                            notifyCharacteristic = characteristics.get(j);
                            // Notification setup starts only when the notify characteristic is
                            // found; without it no MSG_NOTIFY follows and sendData keeps reporting
                            // empty results.
                            enableNotification();
                        }
                    }
                }
            } else {
                Logger2.debug(TAG, "onServicesDiscovered:GATT_FAILED");

                Message messageB = handler.obtainMessage();
                messageB.what = MSG_SERVICES;
                messageB.obj = false;
                handler.sendMessage(messageB);
                // Gives up on this connection; the resulting STATE_DISCONNECTED sees
                // disconnectRequested and leaves connectionLost false.
                disconnect();
            }

            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Logger2.debug(TAG, "onCharacteristicRead: status-----" + status);
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Each successful chunk is reported separately, so a payload split into three chunks
            // gives three onWriteResult calls carrying hex strings.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger2.debug(TAG, "onCharacteristicWrite：SUCCESS");
                Message messageA = handler.obtainMessage();
                messageA.what = MSG_WRITE_RESULT;
                messageA.obj = TypeConvert.bytesToHexString(characteristic.getValue());
                handler.sendMessage(messageA);
                // Continues the split write chain started in writeBytes.
                if (partialWrite) {
                    writeBytes(pendingBytes);
                }
            } else {
                // A failed chunk is only logged; the remainder is not sent and partialWrite stays
                // set.
                Logger2.debug(TAG, "onCharacteristicWrite:FAILED");
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Logger2.debug(TAG, "onCharacteristicChanged: change");
            // Any notification counts as the reply to the last payload, ending its resend chain.
            retryCount = 0;
            handler.removeCallbacks(retryWriteRunnable);
            Message messageA = handler.obtainMessage();
            messageA.what = MSG_CHANGED;
            // Hex-encoded here, so the listener receives a String rather than bytes.
            messageA.obj = TypeConvert.bytesToHexString(characteristic.getValue());
            handler.sendMessage(messageA);
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            Logger2.debug(TAG, "onDescriptorRead: status----" + status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            Logger2.debug(TAG, "onDescriptorWrite: status-----" + status);
            // A failed status leaves the flag false, so the enableNotification worker fails after
            // its 1 s wait.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                descriptorWriteConfirmed = true;
            }
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The rssi is boxed into obj; the status is not checked.
            Message messageA = handler.obtainMessage();
            messageA.what = MSG_RSSI;
            messageA.obj = rssi;
            handler.sendMessage(messageA);

            super.onReadRemoteRssi(gatt, rssi, status);
        }

    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private Runnable requestPriorityRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked because the connection may be gone by the time the 5 s delay ends.
            if (gatt != null) {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }
    };

    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Closes any half-open GATT, then MSG_NOTIFY false reports onDeviceConnected(null) and
            // clears notifyEnabled; onDisconnected is not called.
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
            Message message2 = handler.obtainMessage();
            message2.what = MSG_NOTIFY;
            message2.obj = false;
            handler.sendMessage(message2);
        }
    };

    /**
     * Disconnect peripheral
     */
    public void disconnect() {
        // Set first so the STATE_DISCONNECTED callback records this as requested; the GATT is
        // closed and cleared there, not here.
        disconnectRequested = true;
        if (gatt != null) {
            gatt.disconnect();
            // Zero puts any later failure status past connectTimeout, so it gives up instead of
            // reconnecting.
            connectStartTime = 0;
        }
    }

    /**
     * Called from the enableNotification worker thread; the result reaches the handler as
     * MSG_NOTIFY, which sets notifyEnabled and calls onDeviceConnected.
     */
    public void onNotificationSet(boolean success) {
        if (success) {
            Logger2.debug(TAG, "setNotification: success");
            Message message = handler.obtainMessage();
            message.what = MSG_NOTIFY;
            message.obj = success;
            handler.sendMessage(message);
        } else {
            // On failure the connection is closed right away and the listener gets
            // onDeviceConnected(null).
            gatt.close();
            gatt = null;
            Logger2.debug(TAG, "setNotification: error");
            Message message = handler.obtainMessage();
            message.what = MSG_NOTIFY;
            message.obj = success;
            handler.sendMessage(message);
        }
    }


    /**
     * Needs the adapter that initialize sets.
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Built with no Looper argument, so it binds to the thread that constructs the manager and
     * every listener call runs there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With no listener every message is dropped, including the notifyEnabled updates in
            // MSG_NOTIFY and MSG_DISCONNECTED.
            if (listener != null) {
                switch (msg.what) {
                    case MSG_NOTIFY:
                        // notifyEnabled follows the reported result, so a failure also blocks
                        // later sendData calls.
                        boolean isNotiEnabled = (boolean) msg.obj;
                        notifyEnabled = isNotiEnabled;
                        listener.onDeviceConnected(isNotiEnabled ? device : null);
                        break;
                    case MSG_WRITE_RESULT:
                        String msgResult = (String) msg.obj;
                        listener.onWriteResult(msgResult);
                        break;
                    case MSG_SERVICES:
                        boolean isServicesDiscovered = (boolean) msg.obj;
                        listener.onServicesDiscovered(isServicesDiscovered);
                        break;
                    case MSG_SCAN_STOPPED:
                        listener.onScanStopped(devices);
                        break;
                    // BluetoothDevice.equals compares addresses, so each device is listed once,
                    // yet onDeviceFound fires for every advertisement with its latest rssi.
                    case MSG_DEVICE_FOUND:
                        BluetoothDevice device1 = (BluetoothDevice) msg.obj;
                        int rssi = msg.arg1;
                        if (!devices.contains(device1)) {
                            devices.add(device1);
                        }
                        listener.onDeviceFound(devices, device1, rssi);
                        break;
                    case MSG_CHANGED:
                        String msgChanged = (String) msg.obj;
                        listener.onDataReceived(msgChanged, device);
                        break;
                    case MSG_RSSI:
                        int rssi1 = (Integer) msg.obj;
                        listener.onRssiRead(device, rssi1);
                        break;
                    case MSG_DISCONNECTED:
                        // Clears the write gate and cancels pending resends; onDisconnected fires
                        // only once until connect() resets disconnectNotified.
                        notifyEnabled = false;
                        handler.removeCallbacks(retryWriteRunnable);
                        if (!disconnectNotified) {
                            disconnectNotified = true;
                            listener.onDisconnected(device);
                        }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Each scan result is posted as MSG_DEVICE_FOUND, so the devices list is changed only on the
     * handler thread.
     */
    public BluetoothAdapter.LeScanCallback getLeScanCallback() {
        if (leScanCallback == null) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Message message = handler.obtainMessage();
                    message.what = MSG_DEVICE_FOUND;
                    message.obj = device;
                    message.arg1 = rssi;
                    handler.sendMessage(message);
                }
            };
        }
        return leScanCallback;
    }

    /**
     * Lazily created so stopScan2 passes the same instance that startScan2 registered.
     */
    @TargetApi(21)
    public ScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
            };
        }
        return scanCallback;
    }

    /**
     * Release BluetoothLeManager
     */
    public void release() {
        // Requests a disconnect, then closes the GATT at once and drops the singleton; the next
        // getInstance builds a manager with default fields, so initialize must run again.
        disconnect();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        instance = null;
    }

}
