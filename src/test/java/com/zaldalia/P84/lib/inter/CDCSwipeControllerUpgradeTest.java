package com.zaldalia.P84.lib.inter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.zaldalia.P84.lib.WebAPI.UpgradeServer;
import com.zaldalia.P84.lib.util.SharedFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.reader.TestReader;

/** The P84 online firmware upgrade: the SDK's "HTTP" setting points its client at the loopback upgrade server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CDCSwipeControllerUpgradeTest {

    final List<String> events = new CopyOnWriteArrayList<>();
    UpgradeServer server;
    CDCSwipeController controller;
    Context context;

    @Before
    public void setUp() throws Exception {
        TestReader.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        context = RuntimeEnvironment.getApplication();
        server = new UpgradeServer(0);
        SharedFile.putStringData(context, "HTTP", server.url());
        controller = new CDCSwipeController(context);
        controller.setM_swiperControllerListener(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void checksDownloadsAndReportsAFirmwareUpgrade() {
        byte[] firmware = new byte[1500];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        server.publish(firmware, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "020100");
        controller.connectDevice("00:13:22:33:44:77", 1);
        awaitConnected();

        controller.checkRefresh(new Result("checked"));
        await("checked");
        assertEquals("020100", SharedFile.getStringData(context, "VERSION"));

        controller.sendData(new Result("sent"));
        await("progress:1500/1500");
        await("sent");
        long end = System.currentTimeMillis() + 5000;
        while (server.notices.isEmpty() && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals("1", server.notices.get(0).get("isEnc"));
        assertEquals("00", server.notices.get(0).get("result"));
        assertEquals("", SharedFile.getStringData(context, "UPGRADE"));
    }

    @Test
    public void noFirmwareOnTheServerFailsTheCheck() {
        controller.connectDevice("00:13:22:33:44:78", 1);
        awaitConnected();
        controller.checkRefresh(new Result("checked"));
        await("fail:没有可用的升级(10001)");
    }

    @Test
    public void aVerifiedKeyPassesCheck21() {
        controller.connectDevice("00:13:22:33:44:79", 1);
        awaitConnected();
        controller.check21(new Result("verified"));
        await("verified");
    }

    class Result extends IResult {
        final String name;

        Result(String name) {
            this.name = name;
        }

        @Override
        protected void onSuccess() {
            events.add(name);
        }

        @Override
        protected void onFail(String error) {
            events.add("fail:" + error);
        }

        @Override
        protected void onProgress(int progress, int max) {
            events.add("progress:" + progress + "/" + max);
        }
    }

    private void awaitConnected() {
        long end = System.currentTimeMillis() + 5000;
        while (!controller.isConnected() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(String event) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events.remove(event)) {
                return;
            }
            sleep(10);
        }
        throw new AssertionError("no " + event + " in " + events);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
