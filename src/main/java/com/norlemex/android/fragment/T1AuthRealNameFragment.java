/*
 * Drives the real-name step of an authentication flow: the user enters a Chinese name and ID
 * number, or fills them by ID-card OCR, and supplies front, back and hand-held ID photos.
 * onCreateView builds the views and then refreshStatus reads the auth status from the session,
 * locks the inputs when changes are not allowed, and reloads earlier data from the server. Three
 * parallel slots (index 0 front, 1 back, 2 hand-held) are shared by picImages, picLoaded, the
 * download parameters and the files in buildRequest. The submit button is enabled only when both
 * text fields are non-empty and all three picLoaded flags are true; isSubmittable then checks the
 * values again before buildRequest sends them.
 */
package com.norlemex.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.swiper.R;
import com.norlemex.android.util.AesCipher;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.FileUtils;
import com.norlemex.android.util.ImageUtils;
import com.norlemex.android.util.MaskUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.StorageUtils;
import com.norlemex.android.util.TextInputValidator;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.android.views.MyRelativeLayout;
import com.norlemex.ocr.OcrLauncher;
import com.network.http.client.HttpClient;
import com.idcard.CardInfo;
import com.idcard.TFieldID;
import com.idcard.TengineID;
import com.turui.bank.ocr.CaptureActivity;

import java.io.File;

/**
 * T1实名认证
 */
public class T1AuthRealNameFragment extends AuthBaseFragment implements View.OnClickListener {

    private EditText nameEdit;

    /**
     * May display a masked number containing '*'; the full number is kept in idNumber.
     */
    private EditText idEdit;

    private MyRelativeLayout nameLayout, idLayout;

    private LoadingDialog progressDialog;

    private String realName;                // 真实姓名
    /**
     * Full ID number; isSubmittable does not overwrite it with a masked value read back from
     * idEdit.
     */
    private String idNumber;                // 身份证号码

    // 图片
    private FrameLayout frontPicLayout;
    private FrameLayout backPicLayout;
    private FrameLayout holdPicLayout;
    /**
     * Index 0 front, 1 back, 2 hand-held, matching picLoaded and the file order in buildRequest.
     */
    private ImageView[] picImages;

    /**
     * Set by onUploadStateChanged or by a successful image download; all three must be true before
     * submission is allowed.
     */
    private boolean[] picLoaded;            // 图片是否加载

    private TextInputValidator uploadChecker;

    private Button submitButton;

    private RelativeLayout failureLayout;
    private TextView failureReason;

    private ImageView ocrScanImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // submitButton must already have been set through bindSubmitButton: refreshStatus and
        // initChecker use it during this call.
        View view = createView(R.layout.fragment_auth_real_name, container, savedInstanceState);
        uiLayer.setTitle("实名认证");
        initViews(view);
        initChecker();
        initListeners();
        refreshStatus();
        return view;
    }

    private void initViews(View view) {
        failureLayout = (RelativeLayout) view.findViewById(R.id.ll_failure_info);
        failureReason = (TextView) view.findViewById(R.id.tv_failure_reason);
        nameLayout = (MyRelativeLayout) view.findViewById(R.id.real_name_name_lay);
        idLayout = (MyRelativeLayout) view.findViewById(R.id.real_name_id_lay);
        nameEdit = (EditText) view.findViewById(R.id.real_name_edt);
        idEdit = (EditText) view.findViewById(R.id.real_name_id_edt);
        ocrScanImage = (ImageView) view.findViewById(R.id.ocr_scan_img);

        frontPicLayout = (FrameLayout) view.findViewById(R.id.id_pic_front_lay);
        backPicLayout =  (FrameLayout) view.findViewById(R.id.id_pic_back_lay);
        holdPicLayout =  (FrameLayout) view.findViewById(R.id.id_pic_hold_id_lay);

        picImages = new ImageView[3];
        picImages[0] = (ImageView) view.findViewById(R.id.id_pic_front_img);
        picImages[1] = (ImageView) view.findViewById(R.id.id_pic_back_img);
        picImages[2] = (ImageView) view.findViewById(R.id.id_pic_hold_id_img);

        picLoaded = new boolean[3];

        progressDialog = new LoadingDialog(getActivity());
    }

    // 初始化提交检测
    private void initChecker() {
        // Adds a photo condition to the text checks: isValid fails while any of the three
        // picLoaded flags is false.
        uploadChecker = new TextInputValidator() {
            @Override
            public boolean isValid() {
                for (int i = 0; i < picLoaded.length; i++) {
                    if (!picLoaded[i]) {
                        return false;
                    }
                }
                return true;
            }
        };

        // Passes the submitButton field as it stands at this point, so the button must be bound
        // before onCreateView.
        uploadChecker.bindInput(nameEdit).bindInput(idEdit).setSubmitButton(submitButton);
    }

    private void initListeners() {
        // The name and ID layouts get this listener only in lockInputs.
        ocrScanImage.setOnClickListener(this);
    }

    @Override
    public void onSelected() {

    }

    @Override
    public HttpRequest buildRequest(File[] files, boolean isAuth) {
        NorlemexLog.error("realName", "name:" + realName);
        // files is indexed in slot order: files[0] is sent as personal, files[1] as personalBack,
        // files[2] as hPersonal.
        HttpRequest request = new HttpRequest("/realNameAuth.action", true);
        request.setCancelable(false);
        request.addParam("name", realName);
        // The name is sent as entered and only the ID number is encrypted; the field names mirror
        // what loadAuthStatus reads back.
        request.addParam("idNumber", AesCipher.encrypt(idNumber));
        request.addFile("personal", files[0]);
        request.addFile("personalBack", files[1]);
        request.addFile("hPersonal", files[2]);
        request.setTimeout(30000L);
        return request;
    }

    // 显示错误和提示
    private void showError(View errorEdit, String message) {
        // A null view skips focusing and still shows the toast.
        if (errorEdit != null) {
            errorEdit.requestFocus();
        }
        // Android's postDelayed takes milliseconds, so the button is enabled again one second
        // after the error.
        submitButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(true);
            }
        }, 1000L);
        uiLayer.showToast(message);
    }

    // 需要进行额外合法性检测
    @Override
    public boolean isSubmittable() {
        // realName is refreshed on every check, so getFragmentName returns null until this has run
        // once.
        realName = nameEdit.getText().toString().trim();
        final String id = idEdit.getText().toString().trim();

        // 带*号的为掩码显示，不覆盖已有号码
        if (!TextUtils.isEmpty(id) && !id.contains("*")) {
            idNumber = id;
        }

        if (realName.length() == 0) {
            showError(nameEdit, "需要输入您的真实姓名");
            return false;
        } else if (realName.length() > 15) {                        // 姓名最长为15位
            showError(nameEdit, "姓名输入不能超过15位");
            return false;
        } else if (!AppUtils.isChineseName(realName) || realName.contains("¥")) {
            showError(nameEdit, "请输入中文姓名");
            return false;
        }

        //需要通过验证的身份证
        switch (AppUtils.getIdCardError(idNumber)) {
            case 1:
                showError(idEdit, "非法身份证号码，请检查您的输入");
                return false;
            case 2:
            case 3:
                showError(idEdit, "身份证号码长度应该是15位或者18位");
                return false;
            case 4:
                showError(idEdit, "您尚未满18周岁");
                return false;
        }

        return true;
    }

    private void updateSubmitState() {
        // Example: both fields filled but picLoaded is {true, false, true}, so the loop hits index
        // 1 and disables the button.
        if (!TextUtils.isEmpty(nameEdit.getText()) && !TextUtils.isEmpty(idEdit.getText())) {
            for (int i = 0; i < picLoaded.length; i++) {
                if (!picLoaded[i]) {
                    submitButton.setEnabled(false);
                    return;
                }
            }
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onUploadStateChanged(int picIndex, boolean good) {
        if (good) {
            // A failed upload clears the flag, so a replaced photo that fails disables submission
            // again.
            picLoaded[picIndex] = true;
        } else {
            picLoaded[picIndex] = false;
        }
        updateSubmitState();
    }

    @Override
    public void bindSubmitButton(Button submitButton) {
        this.submitButton = submitButton;
    }
    // 进行必要初始化
    private void refreshStatus() {
        Session2 session = uiLayer.getSession();
        if (session == null) {
            uiLayer.handleNoSession();
        } else {
            // 判断审核不通过或审核通过
            SessionHelper.AuthStatus realNameStatus = (SessionHelper.AuthStatus) session.get("realStatus");
            // A session with no stored status is treated as never submitted.
            if (realNameStatus == null) {
                realNameStatus = SessionHelper.AuthStatus.UNSUBMIT;
            }

            if (realNameStatus == SessionHelper.AuthStatus.INVALID) {
                final String result = session.getString("realReason");
                if (!TextUtils.isEmpty(result)) {
                    failureLayout.setVisibility(View.VISIBLE);
                    failureReason.setText(result);
                }
            }

            if (realNameStatus != SessionHelper.AuthStatus.UNSUBMIT) {
                // Locks when the status is VERIFIED, or when it is SUBMITTED and the inherited
                // enabled flag is false; an INVALID status stays editable unless the first-pass
                // check below applies.
                if ((!enabled && realNameStatus == SessionHelper.AuthStatus.SUBMITTED)
                    || (realNameStatus == SessionHelper.AuthStatus.VERIFIED)) {
                    // 禁止修改信息
                    lockInputs();
                    submitButton.setEnabled(false);
                }

                if (session.getInt("T1AuthFirstPass", -1) == 1 && realNameStatus == SessionHelper.AuthStatus.INVALID) {
                    lockInputs();
                }

                // Mode 0 reloads the previously submitted name, number and photos.
                loadAuthStatus(0);
            } else {
                // Even with nothing submitted here, posStatus 3 makes loadAuthStatus fill the
                // fields in mode 3, with no photo download, and keeps them locked.
                if (session.getInt("posStatus", 0) == 3) {
                    lockInputs();
                    loadAuthStatus(3);
                }
            }

            submitImages("realName", 0, submitButton, realNameStatus, picImages);
        }
    }

    // 禁止输入
    private void lockInputs() {
        nameLayout.setIntercept(true);
        idLayout.setIntercept(true);

        // These clicks reach onClick, which shows a toast saying the field cannot be changed.
        nameLayout.setOnClickListener(this);
        idLayout.setOnClickListener(this);

        nameEdit.setEnabled(false);
        idEdit.setEnabled(false);
    }

    private void loadAuthStatus(final int authType) {
        // Skips all work, including the cache clearing, once the UI layer reports it is closed.
        if (uiLayer.isClosed()) {
            return;
        }

        final String realNamePath = uiLayer.getStoragePath() + File.separator
                + "norlemex/auth" + File.separator + "realName";
        // 清理缓存目录
        try {
            // Empties the folder that loadImage writes into, so photos from an earlier session are
            // not reused; a failure is only printed.
            FileUtils.clearDirectory(new File(realNamePath));
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressDialog.showLoading();
        HttpRequest request = new HttpRequest("/realNameAuthStatus.action", true, true);
        request.setCancelable(false);
        request.setTag(getLayerActivity());
        request.send(new HttpClient.ResponseCallback<ApiResponse>() {

            @Override
            public void onSuccess(int requestId, ApiResponse response, Object... params) {
                progressDialog.hideLoading();
                if (response.success) {
                    // Mode 3 reads a plain idCard field; mode 0 reads an encrypted idNumber and
                    // decrypts it. Either way the full number is stored while the edit shows a
                    // masked form.
                    idNumber = authType == 3 ? response.data.getString("idCard")
                            : AesCipher.decrypt(response.data.getString("idNumber"));
                    if (authType == 3) {
                        nameEdit.setText(response.data.getString("realName"));
                        idEdit.setText(MaskUtils.maskCenter(response.data.getString("idCard")));
                    } else {
                        String name = response.data.getString("name");
                        nameEdit.setText(name);
                        idEdit.setText(MaskUtils.maskCenter(AesCipher.decrypt(response.data.getString("idNumber"))));
                        // Puts the cursor after the loaded name.
                        nameEdit.setSelection(name.length());
                        // Only mode 0 fetches the three photos.
                        downloadImages(response);
                    }
                } else {
                    uiLayer.showToast(response.respMsg);
                }
            }

            @Override
            public void onFailure(int i, String s, int i2, Object... objects) {
                progressDialog.hideLoading();
                uiLayer.showToast(s);
            }
        });
    }

    private void downloadImages(final ApiResponse response) {
        // Photos are fetched only after storage permission is granted; on denial nothing loads and
        // the picLoaded flags stay false.
        PermissionUtils.requestPermissionsWithNotice(getActivity(), PermissionUtils.STORAGE_PERMISSIONS, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                // The keys and indexes follow the slot order used in buildRequest.
                loadImage(response.data.getString("personal"),
                        picImages[0], frontPicLayout, 0);
                loadImage(response.data.getString("personalBack"),
                        picImages[1], backPicLayout, 1);
                loadImage(response.data.getString("hPersonal"),
                        picImages[2], holdPicLayout, 2);
            }

            @Override
            public void onDenied(String[] permissions, boolean alwaysDenied) {

            }
        });
    }

    // 拉取并显示身份证照片
    private void loadImage(String fileName, final ImageView imageView, final FrameLayout imageLayout,final int index) {
        // Alpha 0, so setting it removes the placeholder background once the photo is shown.
        final int transparent = Color.argb(0, 255, 255, 255);

        HttpRequest request = new HttpRequest("/downloadImg.action", true, true);
        request.setCancelable(false);
        request.setShowLoading(false);
        request.addParam("fileName", fileName);
        request.setTag(getLayerActivity());
        request.sendForBitmap(new HttpClient.BitmapCallback() {

            @Override
            public void onSuccess(int arg0, final Bitmap mmBitmap) {
                // Each slot has its own file name, inside the folder that loadAuthStatus cleared.
                final String imagePath = uiLayer.getStoragePath() + File.separator
                        + "norlemex/auth" + File.separator + "realName" + File.separator + "realName-" + (index) + "_grep" + ".jpg";
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // Saving is skipped when no storage path exists or StorageUtils reports
                        // low storage; in that case picLoaded[index] stays unchanged.
                        if (uiLayer.getStoragePath() != null) {                        // 判断用户内存空间
                            if (!StorageUtils.isStorageLow(getActivity(), 10 * 1024)) {
                                ImageUtils.saveBitmap(mmBitmap, imagePath, 100, true);
                                // The flag is set on the background thread; onPostExecute runs
                                // after doInBackground, so updateSubmitState sees the new value.
                                picLoaded[index] = true;
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Decodes from the saved file at the view's measured size, which needs the
                        // view to have been laid out.
                        imageView.setImageBitmap(ImageUtils.decodeScaled(imagePath, imageView.getMeasuredHeight(),
                                imageView.getMeasuredWidth()));
                        imageLayout.setBackgroundColor(transparent);
                        // A disabled name field means lockInputs ran, so the button state set by
                        // refreshStatus is left as it is.
                        if (nameEdit.isEnabled()) {
                            updateSubmitState();
                        }
                    }
                }.execute();
            }

            @Override
            public void onFailure(int errCode, String msg, int arg2) {
                // A failed download leaves the slot's flag false, which keeps submission blocked.
                NorlemexLog.error("realName", msg);
                uiLayer.showToast(msg);
            }
        }, null);
    }

    @Override
    public String getFragmentName() {
        return realName;
    }

    @Override
    public void saveSubmitState() {
        Session2 session = uiLayer.getSession();
        if (session != null) {
            // Stores the values last checked by isSubmittable and marks the status SUBMITTED, so a
            // later refreshStatus treats the step as submitted.
            session.put("name", realName);
            session.put("identityCard", idNumber);
            session.put(SessionHelper.STATUS_KEYS[0], SessionHelper.AuthStatus.SUBMITTED);
        }
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.real_name_name_lay:
                uiLayer.showToastRes(R.string.et_auth_cannot_change_username_toast);
                break;
            case R.id.real_name_id_lay:
                uiLayer.showToastRes(R.string.et_auth_cannot_change_userid_toast);
                break;
            case R.id.ocr_scan_img:
                startOcrScan();
                break;
            default:
                break;
        }
    }

    private void startOcrScan() {
        PermissionUtils.requestPermissionsWithNotice(getActivity(), PermissionUtils.CAMERA_STORAGE_PERMISSIONS, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                NorlemexLog.info("XPermissionUtils", "获取相机 SD卡权限成功");
                // Request code 100 is the value onActivityResult checks for.
                OcrLauncher.startScan(getActivity(),
                        TengineID.TIDCARD2, 100);
            }

            @Override
            public void onDenied(String[] permissions, boolean alwaysDenied) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100:
                // Other result codes, such as a cancelled scan, leave both fields unchanged.
                if (resultCode == CaptureActivity.RESULT_SCAN_IDCAD_OK) {
                    if (data == null) {
                        return;
                    }

                    CardInfo infos = (CardInfo) data
                            .getSerializableExtra("cardinfo");
                    if (infos != null) {
                        // 获取识别出来的姓名。
                        final String name = infos.getFieldString(TFieldID.NAME);
                        if (!TextUtils.isEmpty(name)) {
                            // Each recognised field is copied only when non-empty, so a partial
                            // scan keeps the other field's current text.
                            nameEdit.setText(name);
                            nameEdit.setSelection(name.length());
                        }

                        // 获取识别出来的身份证号码。
                        final String num = infos.getFieldString(TFieldID.NUM);
                        if (!TextUtils.isEmpty(num)) {
                            // The scanned number has no '*', so the next isSubmittable call uses
                            // it as idNumber in place of any number loaded earlier.
                            idEdit.setText(num);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }
}
