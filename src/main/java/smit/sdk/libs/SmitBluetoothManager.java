/*
 * Routes scanning, connecting, writing and event reporting between a classic Bluetooth transport
 * and a BLE manager behind one singleton. mode decides which radios are used for scans and
 * connects. connect records the radio it chose in transportType, which then steers writes and
 * disconnects and decides which callbacks reach the listener. connecting is set by connected
 * events and cleared by disconnect events: while it is true, connect does nothing and writes are
 * allowed. init must run before the other methods, because transport, bleManager and context are
 * set only there.
 */
package smit.sdk.libs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import smit.manager.common.DeviceMac;

public class SmitBluetoothManager
{
    private final String tag = "SmitBlueToothManager";
    private static SmitBluetoothManager instance = null;
    private BluetoothTransport transport;
    private BluetoothLeManager bleManager;
    /**
     * Copied from the active transport's lost-connection flag on each disconnect event, and reset
     * to false at the start of each connect attempt.
     */
    public boolean reconnect = false;
    private int mode = 0; // 0: dual 1: classic 2: ble
    /**
     * Set by connect to the transport actually used. Data, connect and disconnect callbacks from
     * the other transport are ignored while it holds.
     */
    private int transportType = 1; // 1: classic 2: ble
    private BleDeviceListener listener;
    private List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Built with the default constructor, so it is bound to the looper of the thread that first
     * calls getInstance. That thread must have a looper, and the delayed scan tasks run on it.
     */
    private Handler handler = new Handler();
    /**
     * Last timeout passed to startScanWithTimeout. restartTask reads it when it runs, not when it
     * is posted.
     */
    private long timeout = 10000;

    private boolean connecting = false;

    private Context context;

    private SmitBluetoothManager()
    {
    }

    public static SmitBluetoothManager getInstance()
    {
        if (instance == null)
        {
            instance = new SmitBluetoothManager();
        }

        return instance;
    }

    /**
     * Null arguments leave the earlier listener or context in place. Each call with a non-null
     * context creates a new classic transport and initialises the BLE manager again.
     */
    public void init(Context context, BleDeviceListener listener)
    {
        if (null != listener)
        {
            this.listener = listener;
        }
        if (null != context)
        {
            this.context = context;

            transport = new ClassicBluetoothTransport(context);
            transport.setCallback(transportCallback);
            transport.init(null, null, null, null);

            bleManager = BluetoothLeManager.getInstance();
            bleManager.initialize(context, bleCallback);
        }
    }

    public void startScan()
    {
        this.devices.clear();
        switch (this.mode)
        {
            case 0:
                // JELLY_BEAN_MR2 is API 18, so the BLE branch needs API 19 or later plus the BLE
                // system feature. Otherwise only the classic branch runs.
                if (!this.supportsBle() || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    if (transport != null && transport.isConnected())
                    {
                        transport.disconnect();
                    }
                }
                else
                {
                    if (this.bleManager != null && this.bleManager.isBluetoothEnabled())
                    {
                        this.bleManager.scanDevices();
                    }
                    // The classic step runs 2 s after the BLE scan starts, on the handler's
                    // thread, and does the same as the classic-only branch above.
                    handler.postDelayed(classicScanTask, 2000);
                }
                break;
            case 1:
                if (transport != null && transport.isConnected())
                {
                    transport.disconnect();
                }
                break;
            case 2:

                if (this.supportsBle() && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    if (this.bleManager != null && this.bleManager.isBluetoothEnabled())
                    {
                        this.bleManager.scanDevices();
                    }
                }
                break;
        }
    }

    public void startScanWithTimeout(long timeout)
    {
        this.devices.clear();
        this.timeout = timeout;
        switch (this.mode)
        {
            case 0:
                if (!this.supportsBle() || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    if (transport != null && transport.isConnected())
                    {
                        // The classic timed scan starts only while the transport reports itself
                        // connected.
                        transport.startScanWithTimeout(timeout);
                    }
                }
                else
                {
                    if (this.bleManager != null && this.bleManager.isBluetoothEnabled())
                    {
                        this.bleManager.scanWithTimeout(timeout);
                    }
                    // Runs the classic timed scan 2 s after the BLE one. If this method is called
                    // again within that window, every posted task uses the newer timeout.
                    handler.postDelayed(this.restartTask, 2000);
                }

                break;
            case 1:
                if (transport != null && transport.isConnected())
                {
                    transport.startScanWithTimeout(timeout);
                }
                break;
            case 2:
                if (this.supportsBle() && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    if (this.bleManager != null && this.bleManager.isBluetoothEnabled())
                    {
                        this.bleManager.scanWithTimeout(timeout);
                    }
                }
                break;
        }
    }

    /**
     * Closes the classic transport and stops BLE scanning; connect calls this before each attempt.
     */
    public void stopAll()
    {
        if (null != this.transport)
        {
            this.transport.close();
        }
        if (this.bleManager != null)
        {
            this.bleManager.stopScanning();
        }
    }

    public void connect(BluetoothDevice device, boolean autoConnect)
    {
        // enable() is asynchronous and returns before the adapter is on.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            BluetoothAdapter.getDefaultAdapter().enable();
        }

        // The whole body is skipped while a link is up, so a disconnect event must arrive before
        // another device can be connected.
        if (!this.connecting)
        {
            stopAll();
            reconnect = false;
            switch (this.mode)
            {
                case 0:
                    // In dual mode the device type picks the transport. Unknown and dual-mode
                    // devices use classic when DeviceMac.getMac accepts the address and BLE
                    // otherwise, classic devices use classic, and LE devices use BLE only if the
                    // feature exists.
                    switch (device.getType())
                    {
                        case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                            if (DeviceMac.getMac(device.getAddress()))
                            {
                                transport.connect(device);
                                transportType = 1;
                            }
                            else
                            {
                                bleManager.connect(device, autoConnect);
                                transportType = 2;
                            }
                            break;
                        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                            transport.connect(device);
                            transportType = 1;
                            break;
                        case BluetoothDevice.DEVICE_TYPE_DUAL:
                            if (DeviceMac.getMac(device.getAddress()))
                            {
                                transport.connect(device);
                                transportType = 1;
                            }
                            else
                            {
                                bleManager.connect(device, autoConnect);
                                transportType = 2;
                            }
                            break;
                        case BluetoothDevice.DEVICE_TYPE_LE:
                            if (this.supportsBle())
                            {
                                bleManager.connect(device, autoConnect);
                                transportType = 2;
                            }
                            break;
                    }

                    break;
                case 1:
                    // Classic mode tries every device that is not LE-only, including unknown and
                    // dual types.
                    if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE)
                    {
                        transport.connect(device);
                        transportType = 1;
                    }
                    break;
                case 2:
                    // A device of another type, or a phone without BLE, leaves transportType
                    // unchanged and starts no connection.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE && this.supportsBle())
                    {
                        bleManager.connect(device, autoConnect);
                        transportType = 2;
                    }
                    break;
            }
        }
    }

    /**
     * On a classic link, data is written through transport.write and nothing is closed here. On
     * BLE, bleManager.disconnect() is called and data is not used.
     */
    public void disconnect(String data)
    {
        switch (transportType)
        {
            case 1:
                transport.write(data);
                break;
            case 2:
                bleManager.disconnect();
                break;
        }
    }

    public void writeBytes(byte[] data, String formatParam)
    {
        // Writes are dropped silently until a connected event sets connecting. formatParam is used
        // only by the classic transport.
        if (this.connecting)
        {
            switch (transportType)
            {
                case 1:
                    transport.writeBytes(data, formatParam);
                    break;
                case 2:
                    bleManager.sendData(data);
                    break;
            }
        }
    }

    public boolean isBluetoothEnabled()
    {
        // The answer differs by transport: classic reports whether its link is connected, BLE
        // whether the adapter is enabled.
        return transportType == 1 ? transport.isConnected() : this.bleManager.isBluetoothEnabled();
    }

    /**
     * Forwards classic events to listener. Scan events are passed on without a null check, so
     * listener must be set through init before any scan.
     */
    private BluetoothTransport.TransportCallback transportCallback = new BluetoothTransport.TransportCallback()
    {
        @Override
        public void onAdvertisementFound(List<BluetoothDevice> devices, BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            listener.onAdvertisementFound(devices, device, rssi, scanRecord);
        }

        @Override
        public void onDevicesListed(List<BluetoothDevice> devices)
        {
            listener.onDevicesListed(devices);
        }

        @Override
        public void onDataFromDevice(byte[] data, BluetoothDevice device)
        {
            if (transportType == 1)
            {
                listener.onDataFromDevice(data, device);
            }
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device)
        {
            if (transportType == 1)
            {
                // connecting is set even when device is null; that case is reported as error -1
                // instead of as a connection.
                connecting = true;
                if (device != null)
                {
                    if (null != listener)
                    {
                        listener.onDeviceConnected(device);
                    }

                }
                else
                {
                    if (null != listener)
                    {
                        listener.onCommandResult(-1, "socket exception");
                    }
                }
            }
        }

        @Override
        public void onDisconnected(BluetoothDevice device)
        {
            if (transportType == 1)
            {
                connecting = false;
                // The static flag is read once and then cleared, so each time the transport sets
                // it, it is reported through reconnect for one disconnect only.
                reconnect = ClassicBluetoothTransport.reconnectFlag;
                ClassicBluetoothTransport.reconnectFlag = false;
                if (listener != null)
                {
                    listener.onDeviceLost(device);
                }
            }
        }

        @Override
        public void onConnectionInfo(int state, boolean connecting, boolean reconnect, List<BluetoothDevice> devices)
        {
            if (listener != null)
            {
                listener.onConnectionInfo(state, connecting, reconnect, devices);
            }
        }

        @Override
        public void onDeviceRssi(BluetoothDevice device, short rssi)
        {
            if (null != listener)
            {
                listener.onDeviceRssi(device, rssi);
            }
        }

        @Override
        public void onTransportError()
        {
            if (null != listener)
            {
                listener.onCommandResult(-1, "socket exception");
            }
        }
    };

    private boolean supportsBle()
    {
        // Reads context, so any BLE-checking method called before init with a non-null context
        // throws.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public int getTransportType()
    {
        return this.transportType;
    }

    public void close()
    {
        // Both fields are set only by init, so this needs init to have run with a context.
        this.transport.stopScan();
        this.bleManager.release();
    }

    public int getRssi()
    {
        // BLE links report 0; only the classic transport's static rssi value is read here.
        return this.transportType == 1 ? ClassicBluetoothTransport.rssi : 0;
    }

    private BleEventListener bleCallback = new BleEventListener()
    {
        @Override
        public void onDeviceFound(List<BluetoothDevice> devices, BluetoothDevice device, int rssi)
        {
            if (null != listener)
            {
                // A BLE scan hit is reported as an advertisement with no scan record, then again
                // as an RSSI update for the same device.
                listener.onAdvertisementFound(devices, device, rssi, null);
                listener.onDeviceRssi(device, (short) rssi);
            }
        }

        @Override
        public void onScanStopped(List<BluetoothDevice> devices)
        {
            if (null != listener)
            {
                listener.onDevicesListed(devices);
            }
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device)
        {
            if (transportType == 2)
            {
                if (null != device)
                {
                    // A null device marks a failed BLE connect: connecting is cleared and error -1
                    // is reported instead of a connection.
                    connecting = true;
                    if (listener != null)
                    {
                        listener.onDeviceConnected(device);
                    }
                }
                else
                {
                    connecting = false;
                    if (listener != null)
                    {
                        listener.onCommandResult(-1, "连接失败");
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(boolean status)
        {
        }

        @Override
        public void onWriteResult(String status)
        {
            Logger2.debug(tag, "onWriteRespond: " + status);
            // A status equal to the empty string is reported as write error -2. Any other status
            // is only logged.
            if (status.equals(""))
            {
                if (null != listener)
                {
                    listener.onCommandResult(-2, "写入失败");
                }
            }
        }

        @Override
        public void onDataReceived(String hex, BluetoothDevice device)
        {
            if (transportType == 2)
            {
                if (null != listener)
                {
                    // BLE data arrives as a hex string and goes through ByteCodec.decode, so the
                    // listener receives byte[] as it does for classic data.
                    listener.onDataFromDevice(ByteCodec.decode(hex), device);
                }
            }
        }

        @Override
        public void onRssiRead(BluetoothDevice device, int rssi)
        {
            if (null != listener)
            {
                listener.onDeviceRssi(device, (short) rssi);
            }
        }

        @Override
        public void onDisconnected(BluetoothDevice device)
        {
            if (transportType == 2)
            {
                connecting = false;
                // Same one-time handoff as on the classic side, using the BLE manager's
                // connectionLost flag, which is cleared after it is read.
                reconnect = bleManager.connectionLost;
                bleManager.connectionLost = false;
                if (listener != null)
                {
                    listener.onDeviceLost(device);
                }
            }
        }
    };

    /**
     * Posted by startScan in dual mode; it runs the classic-side step 2 s after BLE scanning
     * starts.
     */
    private Runnable classicScanTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (transport != null && transport.isConnected())
            {
                transport.disconnect();
            }
        }
    };

    /**
     * Posted by startScanWithTimeout in dual mode; it reads timeout when it runs.
     */
    private Runnable restartTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (transport != null && transport.isConnected())
            {
                transport.startScanWithTimeout(timeout);
            }
        }
    };
}
