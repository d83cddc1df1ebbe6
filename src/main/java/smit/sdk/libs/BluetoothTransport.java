package smit.sdk.libs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

/**
 * The classic Bluetooth link of the SDK. Several members are named apart from what they do;
 * SmitBluetoothManager calls them for the meaning written on each.
 */
public abstract class BluetoothTransport {

    public interface TransportCallback {
        void onAdvertisementFound(List<BluetoothDevice> devices, BluetoothDevice device, int rssi, byte[] scanRecord);

        void onDevicesListed(List<BluetoothDevice> devices);

        void onDataFromDevice(byte[] data, BluetoothDevice device);

        /**
         * A null device means the link could not be opened.
         */
        void onDeviceConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);

        void onConnectionInfo(int state, boolean connecting, boolean reconnect, List<BluetoothDevice> devices);

        void onDeviceRssi(BluetoothDevice device, short rssi);

        void onTransportError();
    }

    protected TransportCallback callback;

    public void setCallback(TransportCallback callback) {
        this.callback = callback;
    }

    /**
     * Null arguments take the defaults: the serial port profile, the default adapter and the main
     * looper.
     */
    public abstract void init(UUID serviceUuid, String serviceName, BluetoothAdapter adapter, Looper looper);

    /**
     * True when the adapter is ready for discovery and links.
     */
    public abstract boolean isConnected();

    /**
     * Starts discovery.
     */
    public abstract void disconnect();

    public abstract void startScanWithTimeout(long timeout);

    /**
     * Stops discovery.
     */
    public abstract void close();

    /**
     * Releases the transport.
     */
    public abstract void stopScan();

    public abstract void connect(BluetoothDevice device);

    /**
     * Closes the link; lastMessage is the last text sent over it, or null.
     */
    public abstract void write(String lastMessage);

    public abstract void writeBytes(byte[] data, String address);
}
