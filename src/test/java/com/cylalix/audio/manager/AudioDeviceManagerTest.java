/*
 * Covers two paths of the headset-jack reader stack under Robolectric. The first test reads a
 * magnetic card through PosService. It clears the static singletons first, then installs a test
 * reader on the AUDIO link and connects with the "AudioDevice" type. It then loads one work key
 * into all three slots. The second test gives AudioDeviceManager a truncated configuration
 * document and checks that the stored configuration object stays in place.
 */
package com.cylalix.audio.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cylalix.audio.manager.util.ConfigStorage;
import com.cylalix.driver.TyTestReader;
import com.cylalix.tymposapi.PosService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashMap;

/** A reader in the headset jack, found through the audio SDK and read through PosService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioDeviceManagerTest {

    @Test
    public void audioReaderReadsMagneticCard() throws Exception {
        // Both statics are nulled so PosService builds new managers for the reader installed
        // below, instead of reusing ones an earlier test left in the same JVM.
        for (String name : new String[] { "instance", "sdkInstance" }) {
            Field f = com.cylalix.tymposapi.DeviceManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        TyTestReader reader = TyTestReader.install("AUDIO", TyTestReader.MODEL_63250);
        reader.present(TyTestReader.Card.MAGNETIC);
        PosService pos = new PosService(RuntimeEnvironment.getApplication());
        assertTrue(pos.connectDevice("AudioDevice"));
        String key = com.cylalix.tymposapi.PosServiceTest.workKey("22223333444455556666777788889999");
        assertTrue(pos.checkStatus(key, key, key)[2]);
        HashMap<String, String> card = pos.executeTransaction("100", "261217120000", (byte) 0x00, (byte) 60);
        assertEquals("9000", card.get("errorCode"));
        assertEquals("00", card.get("cardType"));
        assertEquals(TyTestReader.PAN, card.get("cardNumber"));
    }

    @Test
    public void unreadableDownloadedConfigKeepsTheSavedList() {
        AudioDeviceManager<Object, Object, Object> manager = new AudioDeviceManager<Object, Object, Object>();
        manager.initialize(RuntimeEnvironment.getApplication());
        Object saved = ConfigStorage.a(RuntimeEnvironment.getApplication(), "mobileConfigs");
        // The XML stops inside an unclosed element, so the update returns false. assertSame then
        // checks by identity that the object stored under "mobileConfigs" was not replaced.
        assertFalse(manager.updateConfigFromNetwork("<config><deviceType>D100"));
        assertSame(saved, ConfigStorage.a(RuntimeEnvironment.getApplication(), "mobileConfigs"));
    }
}
