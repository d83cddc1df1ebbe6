/*
 * Drives BluetoothConnector.connectBluetoothDevice against a test reader and a local configuration
 * server stub. It checks which connection modes are reported as failing for this phone model and
 * which mode is saved per MAC address. A static block reserves a free port before any test runs.
 * tearDown stops the stub and clears the forced failing modes, so the next test starts clean. The
 * connect helper runs the blocking call on a worker thread while this thread keeps idling the main
 * looper.
 */
package com.cylalix.bluetooth.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.cylalix.bluetooth.manage.BluetoothManager;
import com.cylalix.bluetooth.manage.util.BtConnectDialog;
import com.cylalix.driver.TyTestReader;
import com.cylalix.transport.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

/** Classic-Bluetooth connection modes tried per phone, learnt with the configuration server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BluetoothConnectorTest {

    static {
        // Binding port 0 lets the OS pick a free port. The socket closes at once, and only the
        // number is kept in the cylalix.config.port system property.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("cylalix.config.port", String.valueOf(s.getLocalPort()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static final String MAC = "00:11:22:33:44:77";
    final ConfigServerStub server = new ConfigServerStub();

    @After
    public void tearDown() {
        server.stop();
        BluetoothManager.failingModes.clear();
    }

    boolean connect(final DeviceManager<?, ?, ?> transport, final Context context) throws Exception {
        // A one-element array lets the anonymous thread hand back its result, because a captured
        // local must be final.
        final boolean[] result = new boolean[1];
        Thread t = new Thread() {
            public void run() {
                result[0] = BluetoothConnector.connectBluetoothDevice(transport, MAC, context);
            }
        };
        t.start();
        // Idling the main looper between 10 ms sleeps means messages the worker posts there are
        // handled while it is still running.
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void triesModesThenAsksTheServer() throws Exception {
        server.start();
        TyTestReader.install(MAC, TyTestReader.MODEL_71249);
        Context context = RuntimeEnvironment.getApplication();
        new BtConnectDialog(null, context, new Handler(Looper.getMainLooper()));
        DeviceManager<Object, Object, Object> transport = new DeviceManager<Object, Object, Object>();
        transport.open(context, "BlueToothDevice");

        // mode 81 fails on this phone: reported, then 82 works and is kept
        BluetoothManager.failingModes.add(81);
        assertTrue(connect(transport, context));
        // Failures are grouped by Build.MODEL, so after the first connect the stub holds exactly
        // {81} for this phone.
        assertEquals(new HashSet<Integer>(Arrays.asList(81)), server.failedModes(Build.MODEL));
        assertEquals(82, context.getSharedPreferences("newBluetoothConfig", Context.MODE_PRIVATE).getInt(MAC, -1));
        assertTrue(transport.isConnected());

        // neither 81 nor 82 works any more: the server's recommendation (0x22) connects
        BluetoothManager.failingModes.add(82);
        // Closing the link makes the second call connect again, now with 82 failing as well.
        transport.close();
        assertTrue(connect(transport, context));
        // Both forced modes were tried and reported before the server's suggested mode was used.
        // That mode then replaces 82 as the saved value for the MAC.
        assertEquals(new HashSet<Integer>(Arrays.asList(81, 82)), server.failedModes(Build.MODEL));
        assertEquals(0x22, context.getSharedPreferences("newBluetoothConfig", Context.MODE_PRIVATE).getInt(MAC, -1));
    }
}
