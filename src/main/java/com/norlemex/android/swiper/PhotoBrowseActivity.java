/*
 * Shows an authentication photo full screen and lets the user replace it with a new camera shot
 * or, when preName is "merchant", with a choice between camera and gallery. The "browse" bundle
 * supplies the image path to show, the auth state, preName and index, and the last two also build
 * the camera target path and the compressed output path. A new image is scaled to configured
 * dimensions, stamped with the app version text when index is 2, saved as a _grep.jpg file and
 * displayed. The confirm button returns filePath with result code 100 only after a new image was
 * processed; otherwise it just finishes.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.ImageUtils;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.ui.UIBaseActivity;
import com.network.http.client.ConfigUtils;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/**
 * ================================================
 *
 * @Description 查看图片页面
 * <p/>
 * ================================================
 */
public class PhotoBrowseActivity extends UIBaseActivity implements View.OnClickListener {


    private AlertDialog chooseDialog;

    /**
     * Path handed back on confirm: either the camera target built in onCreate or the gallery file
     * path set by resolveImageFile.
     */
    private String filePath;
    /**
     * Image displayed on open, taken from the bundle's "path" entry.
     */
    private String path;

    /**
     * Index 2 selects the hold-size config keys and the version watermark in onActivityResult.
     */
    private int index;

    private TextView rePhotoButton;
    private TextView sureButton;

    /**
     * Item order matters, because position 0 opens the camera and position 1 the gallery in
     * openImageSource.
     */
    private String[] chooseItems = {"拍摄新照片", "从照片库中挑选"};//商户上传时的选择项

    private SessionHelper.AuthStatus browseState;

    private PhotoView photoView;
    private boolean hasUnSubmitState;
    private String preName;
    private Uri photoUri;

    /**
     * 拍摄的图像来源
     */
    private int pickSource = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_photo_browse);

        Bundle bundle = getIntent().getBundleExtra("browse");
        path = bundle.getString("path");
        browseState = (SessionHelper.AuthStatus) bundle.getSerializable("state");
        hasUnSubmitState = bundle.getBoolean("hasUnSubmitState");
        preName = bundle.getString("preName");
        index = bundle.getInt("index");

        photoView = (PhotoView) findViewById(R.id.photo_browse_photoView);

        rePhotoButton = (TextView) findViewById(R.id.photo_browse_re_photo);
        sureButton = (TextView) findViewById(R.id.photo_browse_sure);

        rePhotoButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);

        // && binds tighter than ||, so the retake button is hidden when the state is SUBMITTED
        // with no unsubmitted changes, and whenever the state is VERIFIED.
        if (!hasUnSubmitState && browseState == SessionHelper.AuthStatus.SUBMITTED || browseState == SessionHelper.AuthStatus.VERIFIED) {
            rePhotoButton.setVisibility(View.INVISIBLE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_choose_method).setItems(chooseItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position of the tapped entry in chooseItems.
                openImageSource(which, photoUri);
            }
        }).setNegativeButton(android.R.string.cancel, null);
        chooseDialog = builder.create();

        // Camera target, e.g. preName "merchant" and index 2 give <external
        // storage>/norlemex/auth/merchant/merchant-2.jpg.
        filePath = Environment.getExternalStorageDirectory() + File.separator + "norlemex/auth" + File.separator + preName + File.separator + preName + "-" + index + ".jpg";
        photoUri = Uri.fromFile(new File(filePath));

        // The initial image is loaded 500 ms after creation rather than immediately.
        photoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                photoView.setImageURI(Uri.fromFile(new File(path)));
            }
        }, 500);
    }

    /**
     * Request code 4 means camera and 3 means gallery; onActivityResult branches on these codes.
     */
    private void openImageSource(int which, Uri uri) {
        switch (which) {
            case 0:
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image to uri, the photoUri file, so onActivityResult
                // reads that file rather than the returned data.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, 4);
                break;
            case 1:
                Intent intentPic;
                // Below API 19 a generic image content picker is used; from API 19 on, the media
                // store picker over external images is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intentPic = new Intent(Intent.ACTION_GET_CONTENT);
                    intentPic.setType("image/*");

                } else {
                    intentPic = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                startActivityForResult(intentPic, 3);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_browse_re_photo:

                NorlemexLog.info("XPermissionUtils","开始获取相机 SD卡权限");
                PermissionUtils.requestPermissionsWithNotice(this, PermissionUtils.CAMERA_STORAGE_PERMISSIONS,
                        new PermissionUtils.PermissionCallback() {

                            @Override
                            public void onGranted() {
                                NorlemexLog.info("XPermissionUtils","获取相机 SD卡权限成功");
                                // Only merchant photos offer the gallery; every other kind goes
                                // straight to the camera.
                                if (preName.equals("merchant")) {
                                    chooseDialog.show();
                                } else {
                                    openImageSource(0, photoUri);
                                }

                            }

                            @Override
                            public void onDenied(String[] deniedPermissions, boolean alwaysDenied) {
                            }
                        });


                break;
            case R.id.photo_browse_sure:
                // pickSource stays -1 until a picked or taken image has been processed, so
                // confirming without one finishes with no result set.
                if (pickSource != -1) {
                    Intent intent = new Intent();
                    intent.putExtra("path", filePath);
                    setResult(100, intent);
                }
                finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3:
            case 4:
                // A cancelled pick or shot leaves pickSource, filePath and the displayed image
                // unchanged.
                if (resultCode != Activity.RESULT_OK)
                    break;
                Uri sourceUri = photoUri;

                // A gallery pick must first be mapped to a file path; if the mapping fails, a
                // toast has already been shown and processing stops.
                if (requestCode == 3) {
                    if (data == null || data.getData() == null) {
                        Toast.makeText(PhotoBrowseActivity.this, R.string.can_not_find_picture, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    /**
                     * 需要处理 从content  转化到文件
                     */
                    sourceUri = resolveImageFile(data.getData());
                    if (sourceUri == null)
                        break;
                    pickSource = 3;
                } else {
                    pickSource = 4;
                    // Points filePath back at the camera target, in case an earlier gallery pick
                    // changed it.
                    filePath = photoUri.getPath();
                }
                int height = 0, width = 0;
                int mode;
                // For example, index 2 reads upload_hold_height and upload_hold_width and sets
                // mode 1 for the watermark; any other index reads upload_height and upload_width
                // with mode 0.
                if (index == 2) {
                    height = ConfigUtils.getInt("upload_hold_height", this);
                    width = ConfigUtils.getInt("upload_hold_width", this);
                    mode = 1;
                } else {
                    height = ConfigUtils.getInt("upload_height", this);
                    width = ConfigUtils.getInt("upload_width", this);
                    mode = 0;
                }

                NorlemexLog.info("wjl", "压缩图片的 高：" + height + "  宽--：" + width);
                // After a camera shot sourceUri is photoUri, the file URI from onCreate, so this is the
                // camera target path.
                String inputPath = sourceUri.getPath();
                // The scaled copy goes beside the camera target with a _grep suffix, for example
                // merchant/merchant-2_grep.jpg; filePath, which confirm returns, still names the
                // unscaled input.
                String outPath = Environment.getExternalStorageDirectory() + File.separator + "norlemex/auth" + File.separator + preName + File.separator + preName + "-" + index + "_grep.jpg";
                Bitmap bitmap = null;
                if (mode != 0) {
                    String versionText = "Android:" + AppUtils.getVersionName(PhotoBrowseActivity.this);
                    Bitmap os = ImageUtils.decodeScaled(inputPath, height, width);
                    // Passes the version text with 60, white at 0x80 alpha, 0.0F and the decoded
                    // bitmap's height, using 0 when decoding returned null.
                    bitmap = ImageUtils.drawText(os, versionText, 60, Color.parseColor("#80FFFFFF"), 0.0F, os == null ? 0 : os.getHeight(), true);
                } else {
                    bitmap = ImageUtils.decodeScaled(inputPath, height, width);
                }
                ImageUtils.saveBitmap(bitmap, outPath, 55, false);
                if (photoView != null){
                    photoView.setImageBitmap(bitmap);
                }
                break;
        }
    }

    private Uri resolveImageFile(Uri contentUri) {
        // Queries the media store DATA column, which holds the file path behind the content URI.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri,
                proj, null, null, null);
        String path = null;
        // A null cursor means the URI's own path is used, and only if a file exists at that path.
        if (cursor == null) {
            path = contentUri.getPath();
            File file = new File(path);
            NorlemexLog.error("PhotoBrowseActivity", "contentUri.getPath(): " + contentUri.getPath());
            if (!file.exists()) {
                Toast.makeText(PhotoBrowseActivity.this, R.string.can_not_find_picture, Toast.LENGTH_SHORT).show();
                return null;
            }
            filePath = path;
        } else {
            String columnName = proj[0];
            int columnIndex = cursor.getColumnIndex(columnName);
            // Only the first row is read; an empty result or a missing column leaves path null.
            if (cursor.moveToFirst() && columnIndex != -1) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
            NorlemexLog.error("PhotoBrowseActivity", "processPickedFile: " + path);
            // The literal text "null" is rejected as well as a real null.
            if (path == null || path.equals("null")) {
                Toast.makeText(PhotoBrowseActivity.this, R.string.can_not_find_picture, Toast.LENGTH_SHORT).show();
                return null;
            }
            filePath = path;
            // The picked original is shown at once; onActivityResult then replaces it with the
            // scaled bitmap.
            photoView.setImageURI(Uri.fromFile(new File(path)));
        }
        return Uri.fromFile(new File(path));
    }
}
