/*
 * Abstract base activity that lets a subclass collect a fixed set of document photos, one per
 * image slot, and upload them. setupImages must be called first: it sizes the per-slot arrays,
 * tags each image's parent view with its slot index and wires the shared click listener. Tapping a
 * slot builds paths under <sdcard>/norlemex/auth/<category>, then starts the camera or gallery,
 * opens the browser for an existing processed copy, or reports the slot's key. Picked, shot,
 * scanned and browsed images come back through onActivityResult and are drawn on the UI thread by
 * ShowImageTask. Submitting runs transformImages and doUpload on a background thread, which report
 * back only through uiHandler messages. Closing the success dialog then updates the session status
 * and, when a session exists, deletes the category folder.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.ui.UIBaseFragmentActivity;
import com.norlemex.android.util.AppLog;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.FileUtils;
import com.norlemex.android.util.ImageUtils;
import com.norlemex.android.util.ImageValidator;
import com.norlemex.android.util.PermissionDialogs;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.util.SessionHelper.AuthStatus;
import com.norlemex.android.util.Session2;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.ConfigUtils;
import com.network.http.client.HttpClient;
import com.turui.bank.ocr.CaptureActivity;

import java.io.File;

/**
 * 图片上传activity
 * <pre>
 * 该类是提供了关于图片上传的服务
 *
 * 步骤：1. 通过setupImages初始化图片信息；
 *       2. 调用onCancel回调函数，中断上传
 *       3. 重写checkDataValid，检查输入是否有效
 *       4. 重写createUploadRequest，提供上传请求
 *       5. 重写 getImageKey 提供照片名称
 * </pre>
 */
public abstract class PhotoUploadActivity extends UIBaseFragmentActivity implements DialogInterface.OnCancelListener {

    private final static String TAG = "PhotoUploadActivity";

    /** 照片选择请求码 */
    private static final int PHOTO_REQUEST_GALLERY = 3;
    /** 拍摄照片请求码 */
    private static final int PHOTO_REQUEST_CAMERA = 4;

    /** SD卡根路径 */
    private String sdcardPath = null;
    /** 选择类型对话框内容 */
    String[] chooseItems;

    private LoadingDialog loadingDialog; // 上传过程中的进度对话框。
    protected boolean uploading;

    /**
     * Called on the upload thread by doUpload with uploadFiles and the deal flag. The returned
     * request gets the common params added and is executed, and its response decides which
     * uiHandler message is sent.
     */
    protected abstract HttpRequest createUploadRequest(File[] imgs, boolean dealFlag);

    /**
     * 上传完成后的一些处理。
     */
    public void onUploadFinished() {
    }

    /**
     * Hook that gets a slot index and a flag. showImage passes true after drawing a picture, while
     * the click listener and transformImages pass false when a slot has to be taken again, so true
     * means the slot holds an image.
     */
    public void onImageStateChanged(int type, boolean empty) {
    }

    /**
     * 图片数量
     */
    private int imageCount = 0;
    /**
     * 图片 View
     */
    private ImageView[] imageViews;
    /**
     * 图片显示标记
     */
    private boolean[] imageLoaded;
    /**
     * 展示的图片路径
     */
    private File[] sourceFiles;
    /**
     * Category folder set by prepareImageFile. showImage resolves the processed file against it,
     * and cleanupAfterUpload rebuilds it when it is null before deleting it.
     */
    private File authDir;
    /**
     * 上传的图片，有的进行水印，有的不进行
     */
    private File[] uploadFiles;
    /**
     * 转换图片线程
     */
    private Thread uploadThread;
    /**
     * 上传图片请求
     */
    private HttpRequest uploadRequest;
    /**
     * 是否可以重新提交
     */
    private boolean canResubmit;
    /**
     * 是否老客户
     */
    private boolean isOldCard;
    /**
     * 材料类型
     */
    private int docType;
    /**
     * Folder and file-name prefix; the values "merchant" and "realName" also change the click and
     * pick behaviour.
     */
    private String category;
    private View submitButton;
    private View dealButton;
    /**
     * Slot last tapped. Camera, gallery and browse results are drawn into it because those intents
     * carry no index.
     */
    private int currentIndex;
    /**
     * 状态
     */
    private SessionHelper.AuthStatus state;
    /**
     * 非提交状态
     */
    private boolean hasUnSubmitState;

    /**
     * UI线程 Handler
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 0 is a plain success, 1 is a finished upload whose arg2 picks the dialog, and 2
            // is an error text in obj. After any of them the loading dialog is closed and submit
            // is enabled again, which is how the button disabled in startUploadThread comes back.
            switch (msg.what) {
                case 0:
                    // 提示等待审核
                    showWaitForCheckDialog();
                    break;
                case 1:
                    showUploadResult(msg);
                    break;
                case 2:
                    // 异常消息
                    layer.showMessage(String.valueOf(msg.obj));
                    break;
                default:
                    break;
            }

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            submitButton.setEnabled(true);
        }
    };

    private void showUploadResult(Message msg) {
        // arg2 carries doUpload's errorType. 1 means the server answered AUTH_CHECKING and is
        // still shown as submitted. 0 shows the server or transport text, and a null obj, as sent
        // when the network is down, shows the cancelled toast. Other values show nothing.
        if (msg.arg2 == 1) {
            showSuccessDialog(R.string.finish_upload_option);
        } else if (msg.arg2 == 0) {
            if (msg.obj != null) {
                layer.showMessage("上传失败\n" + msg.obj);
            } else {
                layer.showToast(R.string.upload_has_been_cancel);
            }
        }
    }

    private void showWaitForCheckDialog() {
        showSuccessDialog(R.string.file_has_been_uploaded_wait_for_check);
    }

    private boolean checkStorageAvailable() {
        // Returns true only if a storage path was found (or there are no slots) and
        // PermissionDialogs does not report low space; the low-space case only logs here.
        if (sdcardPath == null && imageCount > 0) {
            // 如果没采到sdcard，则不让用户选择
            layer.showToast(R.string.can_not_take_pic_without_sdcard);
            AppLog.error(TAG, "can't found sdcard, stop now");
        } else if (PermissionDialogs.isStorageInsufficient(PhotoUploadActivity.this, 10 * 1024L)) {

            AppLog.error(TAG, "SD available space less 10M , show Dialog");
        } else {
            return true;
        }
        return false;
    }


    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Submit checks storage and then uploads with validation; deal uploads at once, with
            // no storage check and no checkDataValid.
            if (v == submitButton) {
                if (checkStorageAvailable()) {
                    startUploadThread(false);
                }
            } else if (v == dealButton) {
                startUploadThread(true);
            } else {
                if (checkStorageAvailable()) {

                    // Image slots carry their Integer index on the parent view, set in
                    // setupImages. prepareImageFile runs before any pick so that
                    // sourceFiles[index] holds the camera output target.
                    int index = (Integer) v.getTag();
                    prepareImageFile(index);
                    currentIndex = index;

                    // Outside the UNSUBMIT state a slot is retaken only in the cases below.
                    // Otherwise an existing processed copy is opened for browsing, and with none
                    // the slot's key is shown as a message.
                    if (state != AuthStatus.UNSUBMIT) {
                        if (checkStorageAvailable()) {
                            // Merchant slots may be retaken when rejected with resubmission
                            // allowed, or when submitted, resubmittable and flagged as not
                            // submitted.
                            if (category.equals("merchant") && state == AuthStatus.INVALID && canResubmit) {
                                requestCameraPermission(v);
                                return;
                            }

                            if (category.equals("merchant") && state == AuthStatus.SUBMITTED && canResubmit && hasUnSubmitState) {
                                requestCameraPermission(v);
                                return;
                            }

                            // Same path getGrepFile builds, e.g.
                            // <sdcard>/norlemex/auth/merchant/merchant-1_grep.jpg for slot 1.
                            String filePath = sdcardPath + File.separator + "norlemex/auth"
                                    + File.separator + category + File.separator
                                    + category + "-" + index;
                            String grep = filePath + "_grep.jpg";
                            File file = new File(grep);

                            if (file.exists()) { // 也只能进入浏览
                                // 直接进入图像浏览
                                openBrowse(grep, index);
                                return;
                            }

                            // Only the third realName slot (index 2) can be retaken after a
                            // rejection.
                            if (category.equals("realName") && index == 2 && state == AuthStatus.INVALID) { // 手持
                                requestCameraPermission(v);

                            } else {

                                // Message 2 goes through handleMessage, which shows the key and
                                // also re-enables submit.
                                Message message = uiHandler.obtainMessage(2);
                                message.obj = getImageKey(index);
                                uiHandler.sendMessage(message);

                            }

                            // Reached after both the camera request and the message, so the slot
                            // is marked empty before any new photo arrives.
                            imageLoaded[index] = false;
                            onImageStateChanged(index, imageLoaded[index]);

                        }
                    } else {
                        requestCameraPermission(v);
                    }
                }

            }

        }
    };

    // 打开预览图片
    private void openBrowse(String path, int index) {
        // Request code 5 returns to onActivityResult, which redraws currentIndex from the returned
        // path as an already processed image.
        Intent intent = new Intent(this, PhotoBrowseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putSerializable("state", state);
        bundle.putBoolean("hasUnSubmitState", hasUnSubmitState);
        bundle.putString("preName", category);
        bundle.putInt("index", index);
        intent.putExtra("browse", bundle);
        layer.launchForResult(intent, 5);
    }

    /**
     * 通知系统，去打开选择图片的意图，可以选择使用相机拍摄，或直接从相册中获取图片。
     *
     * @param v 调起picIntent的按钮，用来标记点击的是哪一个imageView。
     */
    private void showPickDialog(View v) {
        // sourceFiles[index] must already be set by prepareImageFile; the camera writes its output
        // to this URI.
        int index = (Integer) v.getTag();
        final Uri imageUri = Uri.fromFile(sourceFiles[index]);
        // The dialog item position doubles as the startImageIntent flag, 0 camera and 1 gallery;
        // other categories go straight to the camera.
        if (category.equals("merchant")) {
            chooseItems = new String[]{"拍摄新照片", "从照片库中挑选"};
            new AlertDialog.Builder(PhotoUploadActivity.this).setTitle(
                    R.string.select_choose_method).setItems(chooseItems,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startImageIntent(which, imageUri);
                        }
                    }).setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else { // 只能拍照
            startImageIntent(0, imageUri);
        }
    }

    private void requestCameraPermission(final View v) {
        // On grant the pick dialog opens for the same view; a denial leaves the slot as it is.
        PermissionUtils.requestPermissionsWithNotice(PhotoUploadActivity.this,
                PermissionUtils.CAMERA_STORAGE_PERMISSIONS, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        AppLog.info("XPermissionUtils", "获取相机 SD卡权限成功");
                        showPickDialog(v);
                    }

                    @Override
                    public void onDenied(String[] permissions, boolean hasAlwaysDeny) {

                    }
                });
    }


    // ---------------- the layer calls the auth fragments make on their host activity

    public Session2 getSession() {
        // Each of these delegates forwards to layer unchanged, so auth fragments can reach it
        // through the activity.
        return layer.getSession();
    }

    public void showToast(String content) {
        layer.showToast(content);
    }

    public void showToast(int resId) {
        layer.showToast(resId);
    }

    public void gotoLogin() {
        layer.gotoLogin();
    }

    public boolean isNetworkUnavailable() {
        return layer.isNetworkUnavailable();
    }

    public String getSdcardPath() {
        return layer.getSdcardPath();
    }

    public void setTitleText(String title) {
        layer.setTitleText(title);
    }

    public void openBankSelect(BaseActivity.BankSelectCallback callback) {
        layer.openBankSelect(callback);
    }

    public void launchForResult(Intent intent, int requestCode) {
        layer.launchForResult(intent, requestCode);
    }

    public Button getNextButton() {
        // Returns the layer's action button under the name getNextButton.
        return layer.getActionButton();
    }

    public void setDocType(int type) {
        // docType indexes SessionHelper.STATUS_KEYS in fillUploadParams, so it must be a valid
        // index there.
        docType = type;
    }

    /**
     * 初始化图片信息。
     */
    public void setupImages(String preName, int type, View submitButton, View dealButton, AuthStatus
            authStatus, boolean isNotSubmit, boolean again, ImageView... imageViews) {
        // Every per-slot array takes its length from the image views passed, so slot indexes run
        // from 0 to imageViews.length - 1.
        this.imageCount = imageViews.length;
        this.imageViews = new ImageView[imageCount];
        imageLoaded = new boolean[imageCount];
        sourceFiles = new File[imageCount];
        uploadFiles = new File[imageCount];
        state = authStatus;
        hasUnSubmitState = isNotSubmit;
        canResubmit = again;
        docType = type;
        category = preName;
        this.submitButton = submitButton;
        // submitButton is used without a null check and so must be given; dealButton may be null.
        this.submitButton.setOnClickListener(clickListener);
        this.imageViews = imageViews;
        // Read once here; a null path blocks picking through checkStorageAvailable.
        sdcardPath = layer.getSdcardPath();

        if (dealButton != null) {
            this.dealButton = dealButton;
            this.dealButton.setOnClickListener(clickListener);
        }

        for (int j = 0; j < imageCount; j++) {
            // The listener sits on each image's parent, not on the ImageView, and its tag is the
            // Integer read back in onClick.
            View v = (View) (this.imageViews[j].getParent());
            v.setTag(j);
            v.setOnClickListener(clickListener);
        }

    }

    /**
     * Source is <sdcard>/norlemex/auth/<category>/<category>-<index>.jpg and the upload file is the
     * same name with _grep. Example: category realName, index 2 gives realName-2.jpg and
     * realName-2_grep.jpg.
     */
    public void prepareImageFile(int index) {
        // The folder is created first so the camera and saveBitmap have somewhere to write.
        authDir = new File(sdcardPath + File.separator + "norlemex/auth"
                + File.separator + category);
        FileUtils.makeDirs(authDir);
        File file = new File(authDir, category + "-" + index + ".jpg");
        File grepFile = getGrepFile(file);
        uploadFiles[index] = grepFile;
        sourceFiles[index] = file;
    }

    /**
     * 完成上传后，所有的回调处理方法都是从这里进入的。
     */
    private void cleanupAfterUpload() {
        // Without a session the status update and the folder deletion are skipped and the layer
        // handles the expiry.
        Session2 session = layer.getSession();
        if (session == null) {
            layer.handleSessionExpired();
            return;
        }
        fillUploadParams(session);
        // authDir is still null when prepareImageFile never ran in this instance.
        if (authDir == null) {
            authDir = new File(sdcardPath + File.separator + "norlemex/auth"
                    + File.separator + category);
        }
        if (authDir.exists()) {
            AppLog.error(TAG, authDir.getAbsolutePath());
        }
        try {
            // 删除图片文件夹
            AppLog.info("jdoe", "图片上传成功--删除图片文件夹：" + authDir.getAbsolutePath());
            // Removes every source and _grep file of this category, so the next visit starts
            // empty; failures are only printed.
            FileUtils.deleteDir(authDir.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        onUploadFinished();

    }

    public void fillUploadParams(Session2 session) {
        // docType picks the status key. For example, if STATUS_KEYS[docType] is
        // merchantTradeStatus and the server flagged isOldCard, accountD0Status is set to VERIFIED
        // as well.
        final String updateKey = SessionHelper.STATUS_KEYS[docType];
        // 刚上传完，将状态置成'提交待审核'状态
        session.setAttribute(updateKey, AuthStatus.SUBMITTED);
        // 老客户同时将 D0 账户状态置为已验证
        if ("merchantTradeStatus".equals(updateKey) && isOldCard) {
            session.setAttribute("accountD0Status", AuthStatus.VERIFIED);
        }
        final String name = getUserName();
        if (name != null) {
            session.put("name", name);
        }
        // A docType of 4 or above passes 2 and lower values pass 4, e.g. docType 1 gives 4.
        SessionHelper.refreshOverallState(docType >= 4 ? 2 : 4, layer);
    }

    /**
     * 返回上传请求的用户名， 默认是空
     */
    protected String getUserName() {
        // Subclasses override this to store a name in the session after upload; null leaves the
        // name unset.
        return null;
    }

    /**
     * 显示对话框。
     */
    private void showSuccessDialog(int message) {
        // Both OK and cancel (back key) run cleanupAfterUpload, so the session update happens
        // however the dialog is closed.
        new AlertDialog.Builder(this)
                .setTitle(R.string.upload_success)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cleanupAfterUpload();
                    }
                })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cleanupAfterUpload();
                            }
                        }).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadingDialog != null) {
            // Hidden, not dismissed, here; onDestroy dismisses it.
            loadingDialog.hide();
        }
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // onCancel(null) cancels any request and interrupts the upload thread. Removing queued
        // messages keeps handleMessage from touching views after destroy.
        onCancel(null);
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * @see UIBaseFragmentActivity#onActivityResult(int, int, Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnIntent) {
        switch (requestCode) {
            case PHOTO_REQUEST_CAMERA:
            case PHOTO_REQUEST_GALLERY:
                // Cancelled camera or gallery results are ignored.
                if (resultCode == RESULT_OK) {
                    if (requestCode == PHOTO_REQUEST_GALLERY) {
                        // 从相册返回的数据
                        if (imageReturnIntent != null && imageReturnIntent.getData() != null) {
                            loadImageFromUri(imageReturnIntent.getData());
                        } else {
                            layer.showToast(R.string.can_not_find_picture);
                        }
                    } else if (requestCode == PHOTO_REQUEST_CAMERA) {
                        try {
                            // The camera wrote to sourceFiles[currentIndex] through EXTRA_OUTPUT,
                            // so nothing is read from the intent.
                            File f = sourceFiles[currentIndex];
                            uiHandler.post(new ShowImageTask(f.getAbsolutePath()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 5:
                try {
                    // Back from the browser, grep true keeps the processed file. A null intent
                    // throws here, which is caught and printed, so nothing is drawn.
                    uiHandler.post(new ShowImageTask(imageReturnIntent.getStringExtra("path"), true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 100:// 商户身份证扫描 取照片
            case 101:// 银行卡扫描 取照片
                AppLog.error(TAG, "拍摄照片");
                final int tempRequestCode = requestCode;
                final int tempResultCode = resultCode;
                // Scan results carry the picture in CaptureActivity.TakeBitmap, not in the intent;
                // the extras check only gates the work.
                if (imageReturnIntent != null && imageReturnIntent.getExtras() != null) {
                    new Thread() {
                        // These field initialisers run on the calling thread when the Thread
                        // object is built, before start.
                        int uploadHeight = ConfigUtils.getInt("upload_height", PhotoUploadActivity.this);
                        int uploadWidth = ConfigUtils.getInt("upload_width", PhotoUploadActivity.this);

                        @Override
                        public void run() {
                            // Scans always fill slot 0.
                            prepareImageFile(0);
                            if (tempRequestCode == 100) {
                                if (tempResultCode == CaptureActivity.RESULT_SCAN_IDCAD_OK) {
                                    if (CaptureActivity.TakeBitmap != null) {
                                        // 保留原图
                                        ImageUtils.saveBitmap(CaptureActivity.TakeBitmap, sourceFiles[0].getAbsolutePath());
                                        // If a processed copy already exists, it is rebuilt from
                                        // the new source and shown with grep true so showImage
                                        // keeps it. Otherwise the image is shown with grep false
                                        // and transformImages builds the copy at submit time.
                                        if (uploadFiles[0].exists()) {
                                            ImageUtils.processUploadImage(sourceFiles[0].getAbsolutePath(), uploadFiles[0].getAbsolutePath(),
                                                    uploadHeight, uploadWidth, false, PhotoUploadActivity.this);
                                            uiHandler.post(new ShowImageTask(sourceFiles[0].getAbsolutePath(), 0, true));
                                        } else {
                                            uiHandler.post(new ShowImageTask(sourceFiles[0].getAbsolutePath(), 0));
                                        }

                                    } else {
                                        // Toasts have to run on the main thread, so the message is
                                        // handed to runOnMainThread.
                                        AppUtils.runOnMainThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                layer.showToast(R.string.scan_failed_retry_again);
                                            }
                                        });
                                    }
                                }
                            } else if (tempRequestCode == 101) {
                                // Same flow as the ID scan, under the bank result code; any other
                                // result code does nothing.
                                if (tempResultCode == CaptureActivity.RESULT_SCAN_BANK_OK) {
                                    if (CaptureActivity.TakeBitmap != null) {
                                        // 保存原图
                                        ImageUtils.saveBitmap(CaptureActivity.TakeBitmap, sourceFiles[0].getAbsolutePath());
                                        if (uploadFiles[0].exists()) {
                                            ImageUtils.processUploadImage(sourceFiles[0].getAbsolutePath(), uploadFiles[0].getAbsolutePath(),
                                                    uploadHeight, uploadWidth, false, PhotoUploadActivity.this);
                                            uiHandler.post(new ShowImageTask(sourceFiles[0].getAbsolutePath(), 0, true));
                                        } else {
                                            uiHandler.post(new ShowImageTask(sourceFiles[0].getAbsolutePath(), 0));
                                        }
                                    } else {
                                        AppUtils.runOnMainThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                layer.showToast(R.string.scan_failed_retry_again);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }.start();
                }
                break;
            default:
                // other results (the bank picker's) go through the layer
                super.onActivityResult(requestCode, resultCode, imageReturnIntent);
                break;
        }
    }

    // 从相册获取图片的路径
    @SuppressWarnings("deprecation")
    private void loadImageFromUri(Uri data) {
        // Resolves the picked item's file path from the DATA column. A null cursor makes the URI's
        // own path be used as the file path.
        Cursor cursor = getContentResolver().query(data, new String[]{MediaStore.Images.Media.DATA},
                null, null, null);

        if (cursor != null) {
            final String imagePath = cursor.moveToFirst()
                    ? cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)) : null;
            cursor.close();
            // The text "null" is treated like a missing path.
            if (imagePath == null || imagePath.equals("null")) {
                layer.showToast(R.string.can_not_find_picture);
            } else {
                // Drawn into currentIndex as a new, unprocessed source.
                uiHandler.post(new ShowImageTask(imagePath));
            }
        } else {
            final File file = new File(data.getPath());
            if (!file.exists()) {
                layer.showToast(R.string.can_not_find_picture);
            } else {
                uiHandler.post(new ShowImageTask(file.getAbsolutePath()));
            }
        }
    }

    private void showImage(String path, int index, boolean grep) {
        // A new source makes the slot's old _grep copy stale, and deleting it lets transformImages
        // rebuild it. authDir must already be set by prepareImageFile.
        if (!grep) {
            File imageFile = new File(authDir, category + "-" + index + "_grep.jpg");
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
        ImageView imageView = imageViews[index];
        File file = new File(path);
        int width = imageView.getMeasuredWidth();
        int height = imageView.getMeasuredHeight();
        // 把图片压缩在指定区域，可以防止手机内存不足，内存溢出的情况
        Bitmap bitmap = ImageUtils.decodeScaled(file.getAbsolutePath(), height, width);
        // The old bitmap is detached and recycled before the new one is set, to free its memory;
        // drawables with no height are skipped.
        Drawable oldImg = imageView.getDrawable();
        if (oldImg != null && oldImg.getIntrinsicHeight() > 0) {
            imageView.setImageResource(0);
            oldImg.setCallback(null);
            if (oldImg instanceof BitmapDrawable) {
                ((BitmapDrawable) oldImg).getBitmap().recycle();
            }
        }
        imageView.setImageBitmap(bitmap);
        imageLoaded[index] = true;
        // The tag is the file transformImages uses as this slot's source, which for gallery picks
        // may lie outside the auth folder.
        imageView.setTag(file);
        AppLog.error(TAG, path + " was showed successfully , which width: " + width + " height: " + height);
        onImageStateChanged(index, true);

    }

    /**
     * Runnable posted to uiHandler so drawing happens on the UI thread. The one- and two-argument
     * constructors take currentIndex when the task is built, not when it runs.
     */
    class ShowImageTask implements Runnable {

        private String path;
        private int index;
        private boolean grep;

        public ShowImageTask(String path) {
            this(path, currentIndex, false);
        }

        public ShowImageTask(String path, boolean grep) {
            this(path, currentIndex, grep);
        }

        public ShowImageTask(String path, int index) {
            this.path = path;
            this.index = index;
            this.grep = false;
        }

        public ShowImageTask(String path, int index, boolean grep) {
            this.path = path;
            this.index = index;
            this.grep = grep;
        }

        @Override
        public void run() {
            showImage(path, index, grep);
        }

    }

    /**
     * 打开照片选择的Intent
     */
    private void startImageIntent(int flag, Uri imageUri) {
        Intent intent;
        // flag 0 starts the camera with its output sent to imageUri. flag 1 picks from the
        // gallery, with ACTION_GET_CONTENT below KitKat and ACTION_PICK on media images otherwise.
        // Any other flag starts nothing.
        switch (flag) {
            case 0: // 调用摄像头
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
                break;

            case 1: // 调用相册
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                } else {
                    intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
                break;
        }

    }


    /**
     * Runs on the upload thread. The first pass checks each slot that has no _grep file and stops
     * at the first missing or invalid source, sending message 2 with that slot's key and returning
     * false. The second pass builds the missing _grep files into uploadFiles.
     */
    private synchronized boolean transformImages() {

        int uploadHeight = ConfigUtils.getInt("upload_height", this);
        int uploadWidth = ConfigUtils.getInt("upload_width", this);
        // Prefix ends in '-', e.g. .../auth/realName/realName-; appending i and "_grep.jpg" gives
        // realName-0_grep.jpg.
        String filePath = sdcardPath + File.separator + "norlemex/auth" + File.separator + category
                + File.separator + category + "-";

        // 检查所有的材料都在
        for (int i = 0; i < imageCount; i++) {
            String grepPath = filePath + i + "_grep.jpg";

            if (FileUtils.exists(grepPath)) { // 已经生成过，跳过
                continue;
            }
            // Prefers the file last drawn in the slot, otherwise the default camera path.
            File f = (File) imageViews[i].getTag();
            if (f == null) {
                f = new File(filePath + i + ".jpg");
            }
            if (f == null || !f.exists() || !ImageValidator.isValidImage(f.getAbsolutePath())) {
                Message message = uiHandler.obtainMessage(2);
                message.obj = getImageKey(i);
                uiHandler.sendMessage(message);
                // Only files inside the auth folder are deleted; a gallery original stored
                // elsewhere is kept.
                if (f.exists() && f.getAbsolutePath().startsWith(filePath)) {
                    f.delete();
                }
                imageLoaded[i] = false;
                onImageStateChanged(i, imageLoaded[i]);
                return false; // 检查失败，发送异常消息
            }
        }

        // Each slot converted here writes to its _grep path in the auth folder.
        for (int i = 0; i < imageCount; i++) {
            File f = null;
            if (FileUtils.exists(filePath + i + "_grep.jpg")) { // 已经生成过，直接使用
                // uploadFiles is filled for every slot, reused or new, so createUploadRequest gets
                // a complete array.
                uploadFiles[i] = new File(filePath + i + "_grep.jpg");
                continue;
            }
            f = (File) imageViews[i].getTag();
            if (f == null) {
                f = new File(filePath + i + ".jpg");
            }

            uploadFiles[i] = new File(filePath + i + "_grep.jpg");

            boolean hasIdentityFlag = false;
            // Slot 2 uses the hold size keys and the identity flag; every other slot uses the
            // common upload size.
            if (i == 2) {
                // 手持身份证照片使用单独的尺寸
                int holdHeight = ConfigUtils.getInt("upload_hold_height", this);
                int holdWidth = ConfigUtils.getInt("upload_hold_width", this);
                hasIdentityFlag = true;
                ImageUtils.processUploadImage(f.getAbsolutePath(), uploadFiles[i].getAbsolutePath(),
                        holdHeight, holdWidth, hasIdentityFlag, PhotoUploadActivity.this);
            } else {
                ImageUtils.processUploadImage(f.getAbsolutePath(), uploadFiles[i].getAbsolutePath(),
                        uploadHeight, uploadWidth, hasIdentityFlag, PhotoUploadActivity.this);
            }
        }
        return true;
    }

    private File getGrepFile(File file) {
        String str = file.getAbsolutePath();
        // Drops a four-character extension, so /a/realName-2.jpg becomes /a/realName-2_grep.jpg.
        String grepPath = str.substring(0, str.length() - 4) + "_grep.jpg";
        return new File(grepPath);
    }

    private void startUploadThread(final boolean isDealNow) {
        // 先检查数据
        if (!isDealNow && !checkDataValid()) {
            AppLog.error(TAG, "data isn't right,check again");
            return;
        }

        // Stays disabled until handleMessage runs. Each failure exit of transformImages and
        // doUpload sends a message.
        submitButton.setEnabled(false);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(isDealNow ? R.string.deal_data_now : R.string.uploading_data_now);
        // The user cannot close it, so it stays until handleMessage dismisses it.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        uploadThread = new Thread(TAG) {
            @Override
            public void run() {

                if (!isDealNow) {// 不是立即处理
                    if (transformImages()) { // 图片转换成功
                        if (loadingDialog != null) {
                            loadingDialog.updateMessage(getString(R.string.picture_has_been_transform_success));
                        }
                        doUpload(false);
                    }
                } else {
                    doUpload(true);
                }

            }
        };

        uploadThread.start();

    }

    /**
     * 创建上传任务并执行。
     */
    private void doUpload(final boolean isDealNow) {
        AppLog.info(TAG, "startTime upload thread");

        // Reports a cancelled upload to uiHandler and returns.
        if (layer.isNetworkUnavailable()) {
            uiHandler.obtainMessage(1, 0, 0, null).sendToTarget();
            return;
        }
        // Runs on the upload thread; createUploadRequest gets the same array transformImages
        // filled.
        uploadRequest = createUploadRequest(uploadFiles, isDealNow);
        uploadRequest.addCommonParams(this);
        uploadRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            // Set to 1 on AUTH_CHECKING and sent as arg2, which showUploadResult treats as a
            // success.
            int errorType = 0; // 0是普通的，1是待审核的

            @Override
            public void onSuccess(int tag, ApiResponse responseResult, Object... paras) {
                if (responseResult.success) {
                    // 添加是否老客户
                    isOldCard = responseResult.data.getBoolean("isOldCard");
                    AppLog.info("rroe", "isOldCard：" + isOldCard);
                    AppLog.error(TAG, "upload data success !!!");
                    uiHandler.obtainMessage(0, null).sendToTarget();
                } else {
                    if ("AUTH_CHECKING".equals(responseResult.respCode)) {
                        errorType = 1;
                        AppLog.error(TAG, "makeUploadThread exception: AUTH_CHECKING");
                    }
                    uiHandler.obtainMessage(1, 0, errorType, responseResult.respMsg)
                            .sendToTarget();
                }
            }

            @Override
            public void onFailure(int tag, String responseText, int responseCode, Object... paras) {
                uiHandler.obtainMessage(1, 0, errorType, responseText).sendToTarget();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Also called by onDestroy with a null dialog; it stops the HTTP request and interrupts
        // the worker thread.
        if (uploadRequest != null) {
            uploadRequest.cancel();
        }
        if (uploadThread != null && uploadThread.isAlive() && !uploadThread.isInterrupted()) {
            uploadThread.interrupt();
        }
    }

    /**
     * 检查输入是否为空
     */
    protected abstract boolean checkDataValid();

    /**
     * 提供图片名
     */
    protected abstract String getImageKey(int index);

}
