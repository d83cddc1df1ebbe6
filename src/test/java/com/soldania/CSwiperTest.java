package com.soldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.soldania.android.audio.StandInAudioReader;
import com.soldania.cswiper4.CSwiper;
import com.soldania.cswiper4.CSwiperStateChangedListener;
import com.soldania.cswiper4.DecodeResult;
import com.soldania.protol.android.CommandReturn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * Reader type 4 (i21 on the audio jack): the soldania CSwiper and CommandControl over the stand-in
 * audio link to the reader plugged into the jack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CSwiperTest {
    private final StandInAudioReader reader = new StandInAudioReader("000000000401".getBytes(), "V1.0.01");
    private final SoldaniaFixture f = new SoldaniaFixture();
    private CSwiper swiper;

    @Before
    public void setUp() {
        StandInAudioReader.plugIn(reader);
        CSwiperStateChangedListener listener = (CSwiperStateChangedListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {CSwiperStateChangedListener.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        f.add(method.getName(), args == null ? null : args[0]);
                        return null;
                    }
                });
        swiper = CSwiper.GetInstance(RuntimeEnvironment.getApplication(), listener);
    }

    @After
    public void tearDown() {
        swiper.deleteCSwiper();
        StandInAudioReader.pullOut();
    }

    @Test
    public void readerOnTheJackGivesItsTypeAndKsn() {
        CommandReturn type = swiper.getTerminalType();
        assertEquals(0, type.Return_Result);
        assertEquals(4, type.deviceType);
        assertEquals("000000000401", new String(type.ksn));
        assertEquals("000000000401", new String(SoldaniaFixture.hex(swiper.getKSN())));
    }

    @Test
    public void silentReaderTimesOutAndMissingReaderInterrupts() {
        reader.setPowered(false);
        assertEquals("", swiper.getKSN());
        f.await("onTimeout");

        StandInAudioReader.pullOut();
        swiper.deleteCSwiper();
        assertTrue(swiper.getTerminalType().deviceType != 4);
    }

    /** The app registers the receiver again (ElvotroDevice, ITCommunicationManager): each event still comes once. */
    @Test
    public void receiverRegisteredAgainReportsAnEventOnce() {
        swiper.registerServiceReceiver();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        f.await("onDeviceUnplugged");
        assertEquals(1, Collections.frequency(f.events, "onDeviceUnplugged"));
    }
}
