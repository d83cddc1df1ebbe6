/*
 * Runs the connect dialog end to end under Robolectric. A test reader is installed at a fixed MAC,
 * a classic-Bluetooth DeviceManager is opened on a real activity, and the dialog is shown with
 * that one found device. Clicking the first item and then the negative button starts the
 * connection. Progress arrives on a main-looper handler, which records each message as a what:obj
 * string. The test waits for the success message, then checks that the link is up and that
 * BluetoothState holds the MAC, and finally unregisters the dialog's receiver.
 */
package com.cylalix.bluetooth.manage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.bluetooth.manage.BluetoothManager;
import com.cylalix.driver.TyTestReader;
import com.cylalix.transport.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The reader picked in the connect dialog is connected over classic Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BtConnectDialogTest {

    static final String MAC = "00:11:22:33:44:88";

    @Test
    public void pickedReaderConnects() throws Exception {
        TyTestReader.install(MAC, TyTestReader.MODEL_71249);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> messages = new ArrayList<Object>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message is flattened to what:obj so the wait below can match one string.
                messages.add(msg.what + ":" + msg.obj);
            }
        };
        DeviceManager<Object, Object, Object> transport = new DeviceManager<Object, Object, Object>();
        transport.open(activity, "BlueToothDevice");
        BtConnectDialog dialog = new BtConnectDialog((BluetoothManager) transport.getDevice(), activity, handler);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("TY71249");
        Map<String, BluetoothDevice> found = new LinkedHashMap<String, BluetoothDevice>();
        found.put(MAC, device);
        BluetoothState.setMode(1);
        dialog.showDevices(activity, found, handler);

        // showDevices leaves the shown dialog in a static field, which is read here to drive it.
        AlertDialog shown = (AlertDialog) BtConnectDialog.alertDialog;
        assertTrue(shown.isShowing());
        shadowOf(shown).clickOnItem(0);
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The loop runs at most 500 rounds of idle plus a 10 ms sleep, about five seconds. If the
        // message never comes, the assert below prints every message received.
        for (int i = 0; i < 500 && !messages.contains("2:蓝牙连接成功"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(messages.toString(), messages.contains("2:蓝牙连接成功"));
        assertTrue(transport.isConnected());
        assertEquals(MAC, BluetoothState.currentAddress);
        dialog.unregisterReceiver();
    }
}
