/*
 * Opens the FTP and Bluetooth transfer test screens under Robolectric, then shows a DialogTest
 * over the FTP screen, checking that each has its views and click handlers. setup() runs each
 * activity through create, start and resume, so the checks see what those steps set up.
 */
package com.landicorp.fileload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.landicorp.bluetooth.test.BluetoothTransTest;
import com.landicorp.test.DialogTest;
import com.norlemex.android.swiper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Landi communication library's test screens open with their views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LandiTestScreensTest {

    @Test
    public void testScreensOpen() {
        FtpSimpleTestActivity ftp = Robolectric.buildActivity(FtpSimpleTestActivity.class).setup().get();
        assertNotNull(ftp.findViewById(R.id.et_ftp_simple_test_show));
        assertTrue(ftp.findViewById(R.id.btn_ftp_simple_test_connect).hasOnClickListeners());

        Activity bt = Robolectric.buildActivity(BluetoothTransTest.class).setup().get();
        // The Bluetooth screen's case list must hold exactly six entries, so adding or removing a
        // case there breaks this count.
        assertEquals(6, ((ListView) bt.findViewById(R.id.lv_test_castList)).getAdapter().getCount());

        // The dialog is built on the running FTP activity, and findViewById on it only finds views
        // once show() has inflated its layout.
        DialogTest dialog = new DialogTest(ftp);
        dialog.show();
        assertTrue(dialog.findViewById(R.id.enableBluetooth).hasOnClickListeners());
    }
}
