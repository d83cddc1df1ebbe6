package com.norlemex.device;

import static com.norlemex.device.ReaderFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cylalix.driver.TyTestReader;
import com.cylalix.tymposapi.PosServiceTest;
import com.norlemex.config.DevConfig;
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
import org.robolectric.annotation.Config;

/**
 * The older reader stack (manager.DeviceManager, statemachine.StateMachine, DevFactory) driving
 * the type-2 driver Elvotro15_9DeviceImpl down to the stand-in reader at the other end of its
 * Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OldStackReaderTest {

    private final List<String> events = new ArrayList<String>();
    private final List<Object> data = new ArrayList<Object>();
    private StandInReader reader;
    private IDeviceManager manager;
    private final SimpleNotifyListener listener = new SimpleNotifyListener() {
        @Override public void onConnectDevSuccess(DevInfo info) { add("connected", info); }
        @Override public void onConnectDevFail(DevInfo info) { add("connectFailed", info); }
        @Override public void onWriteWorkKeySuccess(String msg) { add("workKeyLoaded", msg); }
        @Override public void onWriteAidRidSuccess(DevInfo info) { add("aidRidWritten", info); }
        @Override public void onWaitingCardSuccess(int type) { add("cardDetected", type); }
        @Override public void onReadIcDataSuccess(CardInfo card) { add("icRead", card); }
        @Override public void onErrorMsg(String msg) { add("error", msg); }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        reader = new StandInReader("AC000201", KSN, TMK);
        StandInReader.register(MAC, reader);
        manager = DeviceManager.createInstance(app);
        manager.register(listener);
    }

    @After
    public void tearDown() {
        manager.disconnect();
        awaitState(1);
        manager.unRegister(listener);
        StandInReader.unregister(MAC);
    }

    @Test
    public void connectsThenReadsAnIcCardWithItsPin() {
        connect(KSN);
        DevInfo info = (DevInfo) await("connected");
        assertEquals(KSN, info.getKsn());
        assertEquals("写工作密钥成功!", await("workKeyLoaded"));
        await("aidRidWritten");
        assertEquals(3, reader.getParameterCount());
        assertTrue(awaitState(8));
        assertEquals(KSN, manager.getCurrKsn());

        reader.presentCard(StandInReader.Card.ic(PAN, "2512", PIN, "01"));
        manager.startTrade(10000, "100");
        assertEquals(0, await("cardDetected"));
        CardInfo card = (CardInfo) await("icRead");
        assertEquals(PAN, card.getCardNo());
        assertEquals("01", card.getCardSerial());
        assertTrue(card.getIcData().toUpperCase().contains("9F0206000000000100"));
        // the PIN block under the PIN key, format 0 over the card number
        byte[] block = tdes(PIK, hex(card.getPass().toUpperCase()), false);
        byte[] pan = hex("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
        for (int i = 0; i < 8; i++) {
            block[i] ^= pan[i];
        }
        assertEquals("06" + PIN + "FFFFFFFF", bin(block));
        assertTrue(awaitState(8));
    }

    @Test
    public void readerOfAnotherKsnIsRefused() {
        connect("7000000000009999");
        assertEquals("已连接设备与目标设备ksn不匹配", await("error"));
        await("connectFailed");
        assertTrue(awaitState(1));
        assertFalse(events.contains("connected"));
    }

    @Test
    public void type9ReaderThroughTheCylalixDriverReadsAnIcCard() {
        String mac = "00:11:22:33:44:55";
        TyTestReader ty = TyTestReader.install(mac, TyTestReader.MODEL_71249);
        String ksn = "8700" + ty.getSn().substring(ty.getSn().length() - 12);
        manager.changeDevType(9);
        DevConfig config = DevConfig.getConfigByType(9);
        config.setTargetKsn(ksn);
        config.setWorkKey(PosServiceTest.workKey("22223333444455556666777788889999"));
        DevInfo info = new DevInfo();
        info.setMacAddress(mac);
        manager.connectDevice(info);
        assertEquals(ksn, ((DevInfo) await("connected")).getKsn());
        assertTrue(ty.hasWorkKeys());

        ty.present(TyTestReader.Card.IC);
        manager.startTrade(60000, "100");
        assertEquals(0, await("cardDetected"));
        CardInfo card = (CardInfo) await("icRead");
        assertEquals(TyTestReader.PAN, card.getCardNo());
        assertTrue(card.getIcData().contains("9F0206000000000100"));
        assertEquals(16, card.getPass().length());
    }

    /** Keys, AIDs and RIDs as sign-in leaves them for type 2, then select and connect the reader. */
    private void connect(String targetKsn) {
        manager.changeDevType(2);
        // the type's settings exist once createInstance has run
        DevConfig config = DevConfig.getConfigByType(2);
        config.setTargetKsn(targetKsn);
        config.setWorkKey(bin(workKeys()));
        config.setAids(new String[] {"9F0607A0000003330101", "9F0608A000000333010102"});
        config.setRids(new String[] {"9F0605A0000003339F220101"});
        DevInfo info = new DevInfo();
        info.setName("AC000201");
        info.setMacAddress(MAC);
        manager.connectDevice(info);
    }

    private void add(String event, Object value) {
        events.add(event);
        data.add(value);
    }

    private Object await(String event) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int i = events.indexOf(event);
            if (i >= 0) {
                return data.get(i);
            }
            sleep();
        }
        fail("no " + event + " among " + events + " " + data);
        return null;
    }

    private boolean awaitState(int mask) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (manager.isCurrentStateOf(mask)) {
                return true;
            }
            sleep();
        }
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
