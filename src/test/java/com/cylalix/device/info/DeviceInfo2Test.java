package com.cylalix.device.info;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylalix.transport.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The failure report after a card read, when the link is gone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceInfo2Test {

    @Test
    public void reportWithoutLinkOrResult() {
        DeviceInfo2 info = new DeviceInfo2(RuntimeEnvironment.getApplication(), new DeviceManager(), true);
        // no card result and no status (link lost before the read): nothing to report
        assertNull(info.reportCommandResult("V1.00.00.R6120", null, null));
        // a reader error with no status: reported without device details
        String report = info.reportCommandResult("V1.00.00.R6120", "8a01", null);
        assertTrue(report.startsWith("错误码：8a01"));
        assertTrue(report.contains("sdkVersion:V1.00.00.R6120"));
    }
}
