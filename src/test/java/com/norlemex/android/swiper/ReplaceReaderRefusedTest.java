package com.norlemex.android.swiper;

import static com.norlemex.android.swiper.ReplaceReaderTest.NEW_KSN;
import static com.norlemex.android.swiper.ReplaceReaderTest.NEW_MAC;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Replacing the reader (its own class: the reader layer's listeners live in statics for the process):
 * the server refuses a replacement reader that another merchant has bound; the old one stays.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplaceReaderRefusedTest {

    @Test
    public void aReaderBoundByAnotherMerchantIsRefused() throws Exception {
        AppTestSupport.server().registerUser("13900000000", "abc12345", "李四", "310101199001015678");
        AppTestSupport.server().bindReader("13900000000", "AI15-9", NEW_KSN, NEW_MAC);
        try {
            Activity select = ReplaceReaderTest.replaceWithNewReader();

            AppTestSupport.waitFor("the refusal", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "该设备已被其他商户绑定".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            assertEquals("7000000000000201",
                    AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).reader.ksnNo);
            assertEquals(null, shadowOf(select).getNextStartedActivity());
        } finally {
            AppTestSupport.server().store().users.get("13900000000").reader = null;
        }
    }

}
