/*
 * Drives the about screen's update check against the in-process merchant server in two tests. The
 * first logs in and gives the server a higher version and a random APK. It then follows the check
 * button through the update dialog and the download service's start intent. The service is built
 * by hand from that intent, and the test checks its progress callbacks, the downloaded bytes and
 * the install intent. The second gives the server this build's own version and expects only a
 * toast. Both poll with AppTestSupport.waitFor, because the server's answers arrive on other
 * threads and are handled on the main looper.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.norlemex.android.swiper.service.DownloadUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.MerchantServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * About and update: the version is shown; the server's version file names a newer version,
 * 立即更新 has the download service fetch the APK (a signed request: the user is logged in) with
 * progress, then the installer is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutUpdateTest {

    @Test
    public void newerVersionIsDownloadedWithProgressAndOfferedToTheInstaller() throws Exception {
        MerchantServer server = AppTestSupport.server();
        AppTestSupport.logIn(); // the about screen is reached from the user tab
        byte[] apk = new byte[300 * 1024];
        // A fixed seed makes the payload repeatable; its bytes are later compared with the file
        // the service writes.
        new java.util.Random(7).nextBytes(apk);
        // A version above this build's, so the check offers an update instead of the up-to-date
        // toast.
        server.store().latestVersion = "9.9.9";
        server.store().latestApk = apk;

        final Activity about = AppTestSupport.open("com.norlemex.android.swiper.AboutActivity", null);
        String version = ((TextView) about.findViewById(R.id.about_version)).getText().toString();
        // The label must carry the 版本号： prefix and the user agent reported by MainApp.
        assertTrue(version, version.startsWith("版本号：") && version.contains(MainApp.getUserAgent()));

        about.findViewById(R.id.primary_submit).performClick();
        // The check is an HTTP request, so the dialog appears only after the answer has been
        // handled on the main looper.
        AppTestSupport.waitFor("the update dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message joins the server's version with the release note on a second line.
        assertEquals("发现新版本 9.9.9\n修复已知问题", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Idling runs what the positive button posted, so the service start is recorded before it
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Robolectric records a started service without running it; the recorded intent is used to
        // build the service here.
        Intent start = shadowOf(about).getNextStartedService();
        assertEquals(DownloadUpdateService.class.getName(), start.getComponent().getClassName());
        ServiceController<DownloadUpdateService> controller = Robolectric.buildService(DownloadUpdateService.class, start).create();
        final List<Integer> progress = new ArrayList<>();
        final File[] done = new File[1];
        // The callback is set after create() and before startCommand(), so it is in place when the
        // download begins and every progress step reaches the list.
        controller.get().setCallback(new DownloadUpdateService.DownloadCallback2() {
            @Override
            public void onProgress(int percent, float sum, long total) {
                progress.add(percent);
            }

            @Override
            public void onFinished(File file) {
                done[0] = file;
            }
        });
        final DownloadUpdateService service = controller.startCommand(0, 1).get();
        final Intent[] install = new Intent[1];
        // The installer start and onFinished are both needed and may come in either order, so the
        // condition checks both.
        AppTestSupport.waitFor("the installer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The service, not the about screen, starts the installer, so its own shadow holds
                // the intent.
                install[0] = shadowOf(service).getNextStartedActivity();
                return install[0] != null && done[0] != null;
            }
        });

        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer is pointed at the very file the service reported as finished.
        assertEquals(done[0].getAbsolutePath(), install[0].getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(done[0].toPath()));
        // More than ten reports and a last value of exactly 100 show the progress ran through to
        // completion.
        assertTrue(progress.toString(), progress.size() > 10 && progress.get(progress.size() - 1) == 100);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service has posted a notification under id 10.
        Notification shown = shadowOf(nm).getNotification(10);
        assertNotNull(shown);
    }

    @Test
    public void sameVersionIsToldAsLatestAndNothingIsOffered() throws Exception {
        MerchantServer server = AppTestSupport.server();
        server.store().latestVersion = "1.0"; // the version this build carries
        final Activity about = AppTestSupport.open("com.norlemex.android.swiper.AboutActivity", null);
        about.findViewById(R.id.primary_submit).performClick();
        // No dialog is expected here, so the wait ends on the toast that carries the answer.
        AppTestSupport.waitFor("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("您已经使用的是最新版本", ShadowToast.getTextOfLatestToast());
        // An up-to-date answer must not open the update dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
