package com.norlemex.android.utils.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.norlemex.config.DevConfig;
import com.norlemex.device.DevInfo;
import com.norlemex.device.ScannerFactory;
import com.norlemex.manager.DeviceManager;
import com.norlemex.manager.IDeviceManager;
import com.norlemex.manager.SimpleNotifyListener;
import com.soldania.android.bluetooth.StandInReader;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The old background connection (BackgroudConnectFactory / BTConnHandlerImpl) over the older
 * reader stack: it searches until the reader the sign-in named (by MAC) is in range, then
 * connects it, here the type-2 stand-in reader.
 */
@RunWith(RobolectricTestRunner.class)
public class BTConnHandlerImplTest {

    private static final String MAC = "8C:DE:52:00:02:01";
    private static final String KSN = "7000000000000201";

    private final List<String> events = new ArrayList<String>();
    private final List<Object> data = new ArrayList<Object>();
    private Application app;
    private IDeviceManager manager;
    private final SimpleNotifyListener listener = new SimpleNotifyListener() {
        @Override public void onConnectDevSuccess(DevInfo info) { add("connected", info); }
        @Override public void onWriteAidRidSuccess(DevInfo info) { add("aidRidWritten", info); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInReader.register(MAC, new StandInReader("AC000201", KSN, new byte[16]));
        manager = DeviceManager.createInstance(app);
        manager.register(listener);
        // the machine's first state (unconnected) reaches the main thread
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        BackgroudConnectFactory.destory();
        manager.unRegister(listener);
        manager.disconnect();
        StandInReader.unregister(MAC);
    }

    @Test
    public void searchConnectsOnlyTheSignedInReader() throws InterruptedException {
        BluetoothAdapter adapter = ReflectionHelpers.getField(ScannerFactory.create(app), "adapter");
        shadowOf(adapter).setEnabled(true);
        DevConfig config = DevConfig.getConfigByType(2);
        config.setTargetKsn(KSN);
        config.setAids(new String[] {"9F0607A0000003330101"});
        config.setRids(new String[] {"9F0605A0000003339F220101"});
        BackgroudConnectFactory.createInstance(true, MAC, KSN, 2, app, false);
        BackgroudConnectFactory.startNow();
        BluetoothAdapter.LeScanCallback scan = null;
        for (long end = System.currentTimeMillis() + 20000; scan == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            scan = shadowOf(adapter).getLeScanCallbacks().isEmpty() ? null : shadowOf(adapter).getSingleLeScanCallback();
            Thread.sleep(10);
        }
        BluetoothDevice other = adapter.getRemoteDevice("8C:DE:52:00:09:99");
        shadowOf(other).setName("AC000999");
        scan.onLeScan(other, -70, new byte[0]);
        idle(300);
        assertTrue(manager.isCurrentStateOf(2));
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("AC000201");
        scan.onLeScan(device, -60, new byte[0]);

        DevInfo info = (DevInfo) await("aidRidWritten");
        assertEquals(MAC, info.getMacAddress());
        assertEquals(KSN, info.getKsn());
        assertEquals(info, await("connected"));
    }

    private void add(String event, Object value) {
        events.add(event);
        data.add(value);
    }

    private void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Object await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int i = events.indexOf(event);
            if (i >= 0) {
                return data.get(i);
            }
            Thread.sleep(10);
        }
        fail("no " + event + " among " + events + " " + data);
        return null;
    }
}
