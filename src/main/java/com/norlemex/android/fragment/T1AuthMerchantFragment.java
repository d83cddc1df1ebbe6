/*
 * Runs a merchant verification form with three text fields and one license photo, on top of an
 * auth base class that handles image submission. On creation it binds the views, attaches a
 * validator that also needs every photo slot uploaded, and reads the stored merchant status from
 * the session. An unsubmitted status goes straight to image setup. Any other status first fetches
 * the saved record from the server, fills the fields, and, once storage permission is granted,
 * downloads the license image. isSubmittable must run before buildRequest, because it caches the
 * trimmed field values that the request sends.
 */
package com.norlemex.android.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.FileUtils;
import com.norlemex.android.util.ImageUtils;
import com.norlemex.android.util.PermissionDialogs;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.util.TextInputValidator;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.swiper.R;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.io.File;

public class T1AuthMerchantFragment extends AuthBaseFragment {
    private Button submitButton;
    private ImageView[] photoViews;
    /**
     * One flag per photo slot, the same length as photoViews. Upload callbacks, the license
     * download task and the submit-state check all read or write it.
     */
    private boolean[] photoUploaded;
    private EditText regPlaceEdit;
    /**
     * companyName, licenseNumber and regPlace hold trimmed field text cached by isSubmittable and
     * read by buildRequest; they stay null until isSubmittable first runs.
     */
    private String companyName;
    private EditText companyNameEdit;
    private String licenseNumber;
    private EditText businessLicenseEdit;
    private String regPlace;
    private LoadingDialog loadingDialog;
    private RelativeLayout failureInfoLayout;
    private TextView failureReasonText;
    private TextInputValidator formValidator;
    private TextView skipToNextText;
    /**
     * Set only when the echoed license number is the literal text "null"; it is then passed to
     * submitImages as the skip flag.
     */
    private boolean licenseSkipped;
    private SessionHelper.AuthStatus merchantStatus;

    // ==================== 生命周期 ====================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = createView(R.layout.fragment_auth_merchant, container, savedInstanceState);
        uiLayer.setTitle("商户认证");

        // bindViews must run first, because setupValidator binds the edit fields and
        // loadMerchantStatus writes to the views it finds.
        bindViews(rootView);
        setupValidator();
        loadMerchantStatus();

        return rootView;
    }

    // ==================== 初始化 ====================

    private void bindViews(View view) {
        companyNameEdit = (EditText) view.findViewById(R.id.mphoto_company_name);
        regPlaceEdit = (EditText) view.findViewById(R.id.mphoto_place);
        businessLicenseEdit = (EditText) view.findViewById(R.id.mphoto_business_license);
        failureInfoLayout = (RelativeLayout) view.findViewById(R.id.ll_failure_info);
        failureReasonText = (TextView) view.findViewById(R.id.tv_failure_reason);
        skipToNextText = (TextView) view.findViewById(R.id.merchant_skip_to_next);
        // The form has a single photo slot, so photoViews and photoUploaded both have length 1 and
        // only index 0 is used.
        photoViews = new ImageView[1];
        photoViews[0] = (ImageView) view.findViewById(R.id.mphoto_1);

        photoUploaded = new boolean[1];
        loadingDialog = new LoadingDialog(getActivity());
    }

    private void setupValidator() {
        formValidator = new TextInputValidator() {
            @Override
            public boolean isValid() {
                // Text checks in the base validator run only after every photo slot reports
                // uploaded, so one missing photo makes the form invalid whatever the fields hold.
                for (int i = 0; i < photoUploaded.length; i++) {
                    if (!photoUploaded[i]) {
                        return false;
                    }
                }
                return super.isValid();
            }
        };

        formValidator
                .bindInput(companyNameEdit)
                .bindInput(regPlaceEdit)
                .bindInput(businessLicenseEdit)
                .setSubmitButton(submitButton);
    }

    private void loadMerchantStatus() {
        Session2 session = uiLayer.getSession();
        // With no session the fragment redirects and returns early, so neither status loading nor
        // form locking happens.
        if (session == null) {
            uiLayer.redirectToLogin();
            return;
        }

        SessionHelper.AuthStatus status = (SessionHelper.AuthStatus) session.getAttribute("merchantStatus");
        // A missing status attribute is treated as not yet submitted.
        if (status == null) {
            status = SessionHelper.AuthStatus.UNSUBMIT;
        }

        if (status == SessionHelper.AuthStatus.INVALID) {
            String reason = session.getString("merchantReason");
            // The failure banner appears only for an INVALID status that has a non-empty reason.
            if (!TextUtils.isEmpty(reason)) {
                failureInfoLayout.setVisibility(View.VISIBLE);
                failureReasonText.setText(reason);
            }
        }

        merchantStatus = status;

        // For any submitted state, submitImages is deferred to the fetch callback so it receives
        // the license skip flag from the server data.
        if (status != SessionHelper.AuthStatus.UNSUBMIT) {
            fetchMerchantStatus();
        } else {
            submitImages("merchant", 1, submitButton, skipToNextText, status, false, photoViews);
        }

        // VERIFIED always locks the form; SUBMITTED only when enabled is false
        if (!enabled && status == SessionHelper.AuthStatus.SUBMITTED
                || status == SessionHelper.AuthStatus.VERIFIED) {
            // Locking happens right after the fetch is started, not after it returns.
            companyNameEdit.setEnabled(false);
            regPlaceEdit.setEnabled(false);
            businessLicenseEdit.setEnabled(false);
            submitButton.setEnabled(false);
            skipToNextText.setEnabled(false);
        }
    }

    // ==================== 表单逻辑 ====================

    private void updateSubmitState() {
        // Uses the same rule as the validator: all three fields non-empty and every photo slot
        // uploaded.
        if (TextUtils.isEmpty(companyNameEdit.getText())
                || TextUtils.isEmpty(regPlaceEdit.getText())
                || TextUtils.isEmpty(businessLicenseEdit.getText())) {
            submitButton.setEnabled(false);
            return;
        }

        for (int i = 0; i < photoUploaded.length; i++) {
            if (!photoUploaded[i]) {
                submitButton.setEnabled(false);
                return;
            }
        }

        submitButton.setEnabled(true);
    }

    @Override
    public void onUploadStateChanged(int index, boolean success) {
        // index must be a valid slot, which here means 0.
        if (success) {
            photoUploaded[index] = true;
        } else {
            photoUploaded[index] = false;
        }

        updateSubmitState();
    }

    // ==================== 状态回显与图片下载 ====================

    private void fetchMerchantStatus() {
        NorlemexLog.info("merchant", "doRequestForEcho");

        // While the UI is busy the method returns without clearing files or fetching, and
        // submitImages is not called on this path.
        if (uiLayer.isBusy()) {
            return;
        }

        // With a storage path of "/sdcard" this gives "/sdcard/norlemex/auth/merchant". The
        // directory is emptied so that an earlier download cannot show as the current photo.
        String storagePath = uiLayer.getStoragePath()
                + File.separator + "norlemex/auth"
                + File.separator + "merchant";

        try {
            FileUtils.deleteDirContents(new File(storagePath));
        } catch (Exception e) {
            // A failed cleanup is only printed, and the request still goes ahead.
            e.printStackTrace();
        }

        loadingDialog.showLoading();

        HttpRequest request = new HttpRequest("/merchantAuthStatus.action", true, true);
        request.setCancelable2(false);
        request.setTag(getLayerActivity());
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int code, ApiResponse response, Object... extra) {
                loadingDialog.hideLoading();
                if (response.success) {
                    companyNameEdit.setText(response.data.getString("companyName"));
                    String regPlace = response.data.getString("regPlace");
                    // The literal text "null" is shown as a single space. isSubmittable trims that
                    // space away, so a later submit fails the required-address check.
                    if (regPlace.equals("null")) {
                        regPlaceEdit.setText(" ");
                    } else {
                        regPlaceEdit.setText(regPlace);
                    }

                    String business = response.data.getString("businessLicense");
                    if (business.equals("null")) {
                        businessLicenseEdit.setText(" ");
                        licenseSkipped = true;
                    } else {
                        businessLicenseEdit.setText(business);
                    }

                    checkStoragePermission(response);
                } else {
                    uiLayer.showToast(response.respMsg);
                }

                // Runs for both successful and unsuccessful responses, always with the license
                // skip flag as it stands after this callback.
                submitImages("merchant", 1, submitButton, skipToNextText,
                        merchantStatus, licenseSkipped, photoViews);
            }

            @Override
            public void onFailure(int code, String errMsg, int flags, Object... extra) {
                // On a transport failure submitImages is not called, so image setup for this
                // status never happens.
                loadingDialog.hideLoading();
                uiLayer.showToast(errMsg);
            }
        });
    }

    private void checkStoragePermission(final ApiResponse response) {
        // The image is downloaded only after storage permission is granted. On denial nothing
        // happens and the photo slot stays empty.
        PermissionUtils.requestPermissionsWithNotice(
                getActivity(),
                PermissionUtils.STORAGE_PERMISSIONS,
                new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        downloadLicenseImage(response);
                    }

                    @Override
                    public void onDenied(String[] deniedPermissions, boolean neverAskAgain) {
                    }
                }
        );
    }

    private void downloadLicenseImage(ApiResponse response) {
        // Skips the download when the "business" value is the literal text "null".
        if (response.data.getString("business").equals("null")) {
            return;
        }

        NorlemexLog.error("merchant", response.data.getString("business"));
        HttpRequest httpRequest = new HttpRequest("/downloadImg.action", true, true);
        httpRequest.setCancelable2(false);
        String fileName = response.data.getString("business");
        httpRequest.addParam("fileName", fileName);
        httpRequest.setTag(getLayerActivity());
        httpRequest.download(new HttpClient.BitmapCallback() {

            @Override
            public void onSuccess(int code, final Bitmap bitmap) {
                // Uses a fixed file name in the directory that fetchMerchantStatus cleared, so
                // each download overwrites the previous copy.
                final String bitmapPath = uiLayer.getStoragePath()
                        + File.separator + "norlemex/auth"
                        + File.separator + "merchant"
                        + File.separator + "merchant-0_grep.jpg";

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // photoUploaded[0] becomes true only when the bitmap is saved on this
                        // branch.
                        if (uiLayer.getStoragePath() != null &&
                                !PermissionDialogs.hasEnoughStorage(getActivity(), 10240L)) {
                            ImageUtils.saveBitmap(bitmap, bitmapPath, 100, true);
                            photoUploaded[0] = true;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Decodes the saved file scaled to the view's measured height and width,
                        // in that argument order.
                        Bitmap rotateBmp = ImageUtils.decodeScaled(bitmapPath,
                                photoViews[0].getMeasuredHeight(), photoViews[0].getMeasuredWidth());

                        photoViews[0].setImageBitmap(rotateBmp);
                        // Refreshes the submit button only while the form is editable, so a locked
                        // form keeps its button disabled.
                        if (companyNameEdit.isEnabled()) {
                            updateSubmitState();
                        }
                    }

                }.execute((Void[]) null);
            }

            @Override
            public void onFailure(int code, String errMsg, int flags) {
                // A failed download leaves the photo slot unset, which keeps the submit button
                // disabled.
                NorlemexLog.error("merchant", errMsg);
                uiLayer.showToast(errMsg);
            }
        }, null);
    }

    // ==================== 网络请求 ====================

    @Override
    public HttpRequest buildRequest(File[] files, boolean skipped) {
        HttpRequest request = new HttpRequest("/merchantAuth.action", true);
        request.setCancelable2(false);

        NorlemexLog.error("merchant", skipped + "whether skip ?  ");
        // Sends "0" when skipped and "1" otherwise. Only the non-skipped request carries the
        // cached text fields and files[0], so files must then have at least one element.
        request.addParam("isCheckMerchantInfo", skipped ? "0" : "1");
        if (!skipped) {
            request.addParam("companyName", companyName);
            request.addParam("businessLicense", licenseNumber);
            request.addParam("regPlace", regPlace);
            request.addFile("business", files[0]);
        }

        // 30000 ms gives this multipart upload a 30-second timeout.
        request.setTimeout(30000L);
        return request;
    }

    @Override
    public boolean isSubmittable() {
        // Caches trimmed values for buildRequest. The checks below run in order, and the first
        // failure focuses its field and stops.
        companyName = companyNameEdit.getText().toString().trim();
        licenseNumber = businessLicenseEdit.getText().toString().trim();
        regPlace = regPlaceEdit.getText().toString().trim();

        String errMsg;

        if (TextUtils.isEmpty(companyName)) {
            errMsg = "请输入企业名称";
            showError(companyNameEdit, errMsg);
            return false;
        }

        if (companyName.length() > 64) {
            errMsg = "企业名称过长，名称不能超过64字";
            showError(companyNameEdit, errMsg);
            return false;
        }

        if (TextUtils.isEmpty(licenseNumber)) {
            errMsg = "需要提供营业执照号";
            showError(businessLicenseEdit, errMsg);
            return false;
        }

        // Accepts lengths 7 to 30, so a 7-character number passes this check but a 6-character one
        // does not.
        if (licenseNumber.length() < 7 || licenseNumber.length() > 30) {
            errMsg = "营业执照号输入有误，请提供证件上的真实信息";
            showError(businessLicenseEdit, errMsg);
            return false;
        }

        // An empty or null result means the number passed the format check; any other text is
        // shown as the error.
        String licenseError = AppUtils.getLicenseNumberError(licenseNumber);
        NorlemexLog.info("merchant", "matchLicense result:" + licenseError);

        if (!TextUtils.isEmpty(licenseError)) {
            errMsg = licenseError;
            showError(businessLicenseEdit, errMsg);
            return false;
        }

        if (TextUtils.isEmpty(regPlace)) {
            errMsg = "请输入企业的注册地址";
            showError(regPlaceEdit, errMsg);
            return false;
        }

        // The address must be at most 200 characters after trimming.
        if (regPlace == null || regPlace.length() > 200) {
            errMsg = "企业地址过长，地址不能超过200字";
            showError(regPlaceEdit, errMsg);
            return false;
        }

        return true;
    }

    private void showError(View view, String message) {
        if (view != null) {
            view.requestFocus();
        }

        // The button is enabled again after 1000 ms, so the user can retry after a validation
        // error.
        submitButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(true);
            }
        }, 1000L);

        uiLayer.showToast(message);
    }

    // ==================== 杂项 ====================

    @Override
    public void bindSubmitButton(Button submitButton) {
        // This reference is used for validator binding, form locking, submit-state updates and
        // error recovery.
        this.submitButton = submitButton;
    }

}
