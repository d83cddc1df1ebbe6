// Stand-in for the SDK's classic Bluetooth (RFCOMM) transport, which is closed and absent, and
// Robolectric has no Bluetooth link: connect() opens a link to the stand-in reader Gwv206Reader
// (when it is switched on and the address is its own), written frames go to it, and its answers
// come back in 20-byte pieces as from a socket. Discovery finds that reader. All on the main looper.
package smit.sdk.libs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ClassicBluetoothTransport extends BluetoothTransport {
    /**
     * Set when the link was lost rather than closed; SmitBluetoothManager reads and clears it.
     */
    public static boolean reconnectFlag = false;
    public static int rssi = -1;

    private static final long CONNECT_MS = 300;
    private static final long CONNECT_TIMEOUT_MS = 5000;
    private static final long SCAN_MS = 12000;

    private Handler handler;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private Runnable opening;
    private Runnable scanEnd;
    private final List<BluetoothDevice> found = new ArrayList<>();

    public ClassicBluetoothTransport(Context context) {
    }

    @Override
    public void init(UUID serviceUuid, String serviceName, BluetoothAdapter adapter, Looper looper) {
        this.adapter = adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public boolean isConnected() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void disconnect() {
        startScanWithTimeout(SCAN_MS);
    }

    @Override
    public void startScanWithTimeout(long timeout) {
        close();
        found.clear();
        if (Gwv206Reader.getInstance().isPoweredOn()) {
            BluetoothDevice reader = adapter.getRemoteDevice(Gwv206Reader.ADDRESS);
            found.add(reader);
            callback.onAdvertisementFound(new ArrayList<>(found), reader, -60, null);
        }
        scanEnd = new Runnable() {
            @Override
            public void run() {
                close();
            }
        };
        handler.postDelayed(scanEnd, timeout);
    }

    @Override
    public void close() {
        if (scanEnd != null) {
            handler.removeCallbacks(scanEnd);
            scanEnd = null;
            callback.onDevicesListed(new ArrayList<>(found));
        }
    }

    @Override
    public void stopScan() {
        close();
        write(null);
    }

    @Override
    public void connect(final BluetoothDevice target) {
        final Gwv206Reader reader = Gwv206Reader.getInstance();
        final boolean reachable = reader.isPoweredOn() && Gwv206Reader.ADDRESS.equalsIgnoreCase(target.getAddress());
        opening = new Runnable() {
            @Override
            public void run() {
                opening = null;
                if (!reachable) {
                    callback.onTransportError();
                    return;
                }
                device = target;
                rssi = -60;
                reader.attach(new Gwv206Reader.Link() {
                    @Override
                    public void onFrame(byte[] frame) {
                        for (int i = 0; i < frame.length; i += 20) {
                            final byte[] piece = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onDataFromDevice(piece, target);
                                }
                            });
                        }
                    }

                    @Override
                    public void onLost() {
                        reconnectFlag = true;
                        closed();
                    }
                });
                callback.onDeviceConnected(target);
            }
        };
        handler.postDelayed(opening, reachable ? CONNECT_MS : CONNECT_TIMEOUT_MS);
    }

    @Override
    public void write(String lastMessage) {
        if (opening != null) {
            handler.removeCallbacks(opening);
            opening = null;
        }
        if (device != null) {
            Gwv206Reader.getInstance().detach();
            reconnectFlag = false;
            closed();
        }
    }

    @Override
    public void writeBytes(byte[] data, String address) {
        if (device != null && device.getAddress().equalsIgnoreCase(address)) {
            Gwv206Reader.getInstance().receive(data);
        }
    }

    private void closed() {
        final BluetoothDevice lost = device;
        device = null;
        rssi = -1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDisconnected(lost);
            }
        });
    }
}
