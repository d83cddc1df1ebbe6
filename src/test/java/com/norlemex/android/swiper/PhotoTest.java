package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlemex.android.util.ImageUtils;
import com.norlemex.android.util.SessionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A qualification step with a photo not taken cannot be submitted, one lost before the upload is
 * refused with nothing sent and is taken again; a stored photo is viewed and retaken in the viewer,
 * and the new one is uploaded. A file that is no picture is neither stamped nor saved, in the
 * upload's conversion or in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Test
    public void missingPhotoRefusedThenStoredPhotoViewedAndRetaken() throws Exception {
        final Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        Activity list = AppTestSupport.t1StatusList();
        ListView rows = (ListView) list.findViewById(R.id.auth_main_list);

        Activity step = AppTestSupport.openStep(list, rows, 0);
        ((TextView) step.findViewById(R.id.real_name_edt)).setText("张三");
        ((TextView) step.findViewById(R.id.real_name_id_edt)).setText("310101199001011234");
        AppTestSupport.takePhoto(step, step.findViewById(R.id.id_pic_front_lay));
        AppTestSupport.takePhoto(step, step.findViewById(R.id.id_pic_back_lay));
        // the camera is left without a picture: the step cannot be submitted
        step.findViewById(R.id.id_pic_hold_id_lay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = AppTestSupport.startedForResult(step, MediaStore.ACTION_IMAGE_CAPTURE);
        shadowOf(step).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(step.findViewById(R.id.primary_submit).isEnabled());
        // taken, then lost from the phone's storage before the upload: refused, nothing sent
        AppTestSupport.takePhoto(step, step.findViewById(R.id.id_pic_hold_id_lay));
        File hold = new File(Environment.getExternalStorageDirectory(), "norlemex/auth/realName/realName-2.jpg");
        assertTrue(hold.delete());
        step.findViewById(R.id.primary_submit).performClick();
        AppTestSupport.waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "第3张图片已损坏，请重新上传".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("0000", user.t1Status);
        assertFalse(user.files.containsKey(AppTestSupport.LOGIN_NAME + "_personal.jpg"));

        AppTestSupport.takePhoto(step, step.findViewById(R.id.id_pic_hold_id_lay));
        AppTestSupport.upload(step, R.id.primary_submit);
        byte[] firstFront = user.files.get(AppTestSupport.LOGIN_NAME + "_personal.jpg");

        // the step again: its stored photos come down from the server, the front one is viewed
        step = AppTestSupport.openStep(list, rows, 0);
        final File stored = new File(Environment.getExternalStorageDirectory(), "norlemex/auth/realName/realName-0_grep.jpg");
        AppTestSupport.waitFor("the stored front photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored.exists();
            }
        });
        step.findViewById(R.id.id_pic_front_lay).performClick();
        ShadowActivity.IntentForResult browse = AppTestSupport.startedForResult(step, PhotoBrowseActivity.class.getName());
        Activity viewer = Robolectric.buildActivity(PhotoBrowseActivity.class, browse.intent).setup().get();
        View retake = viewer.findViewById(R.id.photo_browse_re_photo);
        assertEquals(View.VISIBLE, retake.getVisibility());
        AppTestSupport.takePhoto(viewer, retake);
        viewer.findViewById(R.id.photo_browse_sure).performClick();
        shadowOf(step).receiveResult(browse.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.upload(step, R.id.primary_submit);
        assertFalse(Arrays.equals(firstFront, user.files.get(AppTestSupport.LOGIN_NAME + "_personal.jpg")));
        assertEquals("3000", user.t1Status);
    }

    @Test
    public void anUploadWithoutNetworkEndsAndSubmitComesBack() throws Exception {
        Activity list = AppTestSupport.t1StatusList();
        final Activity step = AppTestSupport.openStep(list, (ListView) list.findViewById(R.id.auth_main_list), 0);
        ((TextView) step.findViewById(R.id.real_name_edt)).setText("张三");
        ((TextView) step.findViewById(R.id.real_name_id_edt)).setText("310101199001011234");
        AppTestSupport.takePhoto(step, step.findViewById(R.id.id_pic_front_lay));
        AppTestSupport.takePhoto(step, step.findViewById(R.id.id_pic_back_lay));
        AppTestSupport.takePhoto(step, step.findViewById(R.id.id_pic_hold_id_lay));
        shadowOf((ConnectivityManager) step.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        step.findViewById(R.id.primary_submit).performClick();
        AppTestSupport.waitFor("submit back after the cancelled upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return step.findViewById(R.id.primary_submit).isEnabled();
            }
        });
        assertEquals("上传已取消", ShadowToast.getTextOfLatestToast());
    }

    /** A file the phone cannot read as a picture, where a camera or the album hands one back. */
    private static File damaged(File f) throws Exception {
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), "not a picture".getBytes("UTF-8"));
        return f;
    }

    @Test
    public void aPictureThatCannotBeReadIsNotStamped() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no picture decoded from it
        AppTestSupport.photosReady();
        File auth = new File(Environment.getExternalStorageDirectory(), "norlemex/auth/realName");
        // the upload's conversion of the hand-held photo (slot 2 stamps the app version)
        File out = new File(auth, "realName-2_grep.jpg");
        ImageUtils.processUploadImage(damaged(new File(auth, "realName-2.jpg")).getAbsolutePath(), out.getAbsolutePath(),
                800, 800, true, RuntimeEnvironment.getApplication());
        assertFalse(out.exists());

        // the viewer of the hand-held photo, retaken: the camera hands back a file that is no picture
        Bundle bundle = new Bundle();
        bundle.putString("path", out.getAbsolutePath());
        bundle.putSerializable("state", SessionHelper.AuthStatus.UNSUBMIT);
        bundle.putString("preName", "realName");
        bundle.putInt("index", 2);
        Activity viewer = Robolectric.buildActivity(PhotoBrowseActivity.class, new Intent().putExtra("browse", bundle)).setup().get();
        viewer.findViewById(R.id.photo_browse_re_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = AppTestSupport.startedForResult(viewer, MediaStore.ACTION_IMAGE_CAPTURE);
        android.net.Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String path = "content".equals(target.getScheme()) ? AppTestSupport.MediaScanner.FILES.get(target) : target.getPath();
        damaged(new File(path));
        shadowOf(viewer).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(out.exists());
    }
}
