/*
 * Runs the bank-account step of an identity check. It prefills the name and a masked ID number
 * from the session, can fetch a previously submitted account from the server, restores its stored
 * card photo, and validates input before building the multipart submit request. onCreateView wires
 * the views, the validator and the listeners, then loadAccountStatus uses the session's
 * accountStatus to decide whether to query the server and whether to lock the form. The server
 * reply fills the fields and unionBankNo; after storage permission is granted, the photo is
 * downloaded to a fixed path and slot 0 is marked uploaded. The bank comes from a picker callback
 * and the card number can come from an OCR scan, while buildRequest sends whatever values
 * validateInputs last stored in the fields.
 */
package com.norlemex.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.util.AesCipher;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.FileUtils;
import com.norlemex.android.util.IdCardUtils;
import com.norlemex.android.util.ImageUtils;
import com.norlemex.android.util.MaskUtils;
import com.norlemex.android.util.PermissionDialogs;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.util.TextInputValidator;
import com.norlemex.android.views.AmountEditText;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.ocr.OcrLauncher;
import com.network.http.client.HttpClient;
import com.idcard.CardInfo;
import com.idcard.TFieldID;
import com.idcard.TengineID;
import com.turui.bank.ocr.CaptureActivity;

import java.io.File;

/**
 * Also serves as the bank picker's callback target, so the bank name and union bank number come
 * back through onBankSelected.
 */
public class T1AuthAccountFragment extends AuthBaseFragment implements View.OnClickListener, BaseActivity.BankSelectCallback {


    private EditText nameEdit, idCardEdit;
    private EditText bankCardEdit;
    private AmountEditText bankNameEdit;
    private ImageView ocrScanImage;


    private LoadingDialog loadingDialog;

    private RelativeLayout failureInfoLayout;
    private TextView failureReasonView;


    /**
     * These are the values buildRequest sends. identityCard is set only from the session and is
     * never read back from the masked ID edit, and the other three are overwritten from the edits
     * by validateInputs.
     */
    private String name, identityCard, accountNo, bankName;
    /**
     * Starts empty, so the first bank click opens the picker without the confirm dialog. It is
     * filled by the server reply or by the picker.
     */
    private String unionBankNo = "";

    private Button submitButton;
    /**
     * The photo slot arrays run in parallel and each has a single slot, index 0. Both submit
     * checks require every photoUploaded entry to be true.
     */
    private ImageView[] photoViews;
    private boolean[] photoUploaded;
    private TextInputValidator validator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(R.layout.fragment_auth_account, container, savedInstanceState);
        activity.setTitleText("\u8d26\u6237\u8ba4\u8bc1");
        initViews(view);
        initValidator();
        bindClickListeners();

        loadAccountStatus();

        return view;

    }

    private void initViews(View root) {
        failureInfoLayout = (RelativeLayout) root.findViewById(R.id.ll_failure_info);
        failureReasonView = (TextView) root.findViewById(R.id.tv_failure_reason);

        nameEdit = (EditText) root.findViewById(R.id.aphoto_name);
        idCardEdit = (EditText) root.findViewById(R.id.id_auth_edt);
        bankCardEdit = (EditText) root.findViewById(R.id.aphoto_card);
        bankNameEdit = (AmountEditText) root.findViewById(R.id.aphoto_bank);
        ocrScanImage = (ImageView) root.findViewById(R.id.ocr_scan_band_img);

        photoViews = new ImageView[1];
        photoViews[0] = (ImageView) root.findViewById(R.id.photo_auth);
        photoUploaded = new boolean[1];

        loadingDialog = new LoadingDialog(getActivity());
    }

    private void initValidator() {
        // Adds a photo check ahead of the text checks: any slot not yet uploaded makes the form
        // invalid before the bound inputs are even examined.
        validator = new TextInputValidator() {
            @Override
            public boolean isValid() {
                for (int i = 0; i < (photoUploaded.length); i++) {
                    if (!photoUploaded[i]) {
                        return false;
                    }
                }
                return super.isValid();
            }
        };
        // Binds the same four edits that updateSubmitButton checks. submitButton is whatever
        // bindSubmitButton stored before this runs, and it may still be null.
        validator.bindInput(nameEdit).bindInput(idCardEdit).bindInput(bankCardEdit)
                .bindInput(bankNameEdit)
                .setSubmitButton(submitButton);
    }

    private void bindClickListeners() {
        if (bankNameEdit != null) {
            bankNameEdit.setOnClickListener(this);
        }
        if (ocrScanImage != null) {
            ocrScanImage.setOnClickListener(this);
        }

    }

    private void loadAccountStatus() {
        // Re-enables scanning first, because the locking branch below may turn it off again.
        ocrScanImage.setEnabled(true);
        Session2 session = activity.getSession();
        // Without a session the user is sent to login and none of the form setup below runs.
        if (session == null){
            activity.gotoLogin();
        }else {

            SessionHelper.AuthStatus status = (SessionHelper.AuthStatus) session.getAttribute("accountStatus");

            // A missing status is treated as UNSUBMIT, which also skips the server fetch below.
            if (status == null) {
                status = SessionHelper.AuthStatus.UNSUBMIT;
            }
            if (status == SessionHelper.AuthStatus.INVALID) {
                String reason = session.getString("accountReason");
                if (!TextUtils.isEmpty(reason)) {
                    failureInfoLayout.setVisibility(View.VISIBLE);
                    failureReasonView.setText(reason);
                }
            }
            name = session.getString("name");
            if (!TextUtils.isEmpty(name)) {
                nameEdit.setText(name);
                nameEdit.setEnabled(false);
            }
            identityCard = session.getString("identityCard");
            if (!TextUtils.isEmpty(identityCard)) {
                // Only the masked form is shown. The real number stays in identityCard for
                // encryption in buildRequest.
                idCardEdit.setText(MaskUtils.maskCenter(identityCard));
                idCardEdit.setEnabled(false);
            }
            // Any status other than UNSUBMIT means an account exists on the server, so its details
            // and photo are fetched.
            if (status != SessionHelper.AuthStatus.UNSUBMIT) {
                loadAccountStatusFromServer();
            }

            // && binds tighter than ||, so VERIFIED always locks the form, while SUBMITTED locks
            // it only when enabled is false.
            if (!enabled && status == SessionHelper.AuthStatus.SUBMITTED || status == SessionHelper.AuthStatus.VERIFIED) {
                nameEdit.setEnabled(false);
                bankCardEdit.setEnabled(false);
                bankNameEdit.setEnabled(false);
                if (submitButton != null) {
                    submitButton.setEnabled(false);
                }
                ocrScanImage.setEnabled(false);
            }
            // Hands the photo views, the status and the button to the base class's image handling
            // under the "account" key.
            submitImages("account",  2, submitButton, status,photoViews);
        }
    }

    /**
     * Applies the same rule as the validator: all four edits must be non-blank after trimming and
     * every photo slot must be uploaded. submitButton must already be bound, because it is used
     * here without a null check.
     */
    private void updateSubmitButton() {
        if (TextUtils.isEmpty(nameEdit.getText().toString().trim())
                || TextUtils.isEmpty(idCardEdit.getText().toString().trim())
                || TextUtils.isEmpty(bankCardEdit.getText().toString().trim())
                || TextUtils.isEmpty(bankNameEdit.getText().toString().trim())) {
            submitButton.setEnabled(false);
            return;
        } else {
            for (int i = 0; i < (photoUploaded.length); i++) {
                if (!photoUploaded[i]) {
                    submitButton.setEnabled(false);
                    return;
                }
            }
            submitButton.setEnabled(true);
        }
    }

    @Override
    public void onUploadStateChanged(int index, boolean uploaded) {
        if (uploaded) {
            photoUploaded[index] = true;
        } else {
            photoUploaded[index] = false;
        }
        updateSubmitButton();
    }

    private void loadAccountStatusFromServer() {

        // When the network is unavailable nothing is fetched, so the fields stay as the session
        // left them.
        if (!activity.isNetworkUnavailable()) {
            // Deletes the local account photo directory before fetching, so the download below
            // writes a fresh copy. A failed delete is only logged.
            String dir = activity.getSdcardPath() + File.separator + "norlemex/auth" + File.separator
                    + "account";
            try {
                FileUtils.deleteDir(new File(dir));
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog.showLoading();
            HttpRequest request = new HttpRequest("/accountAuthStatus.action", true, true);
            request.setCancelable2(false);
            request.addCommonParams(getHostContext());
            request.execute(new HttpClient.ResponseCallback<ApiResponse>() {

                @Override
                public void onSuccess(int statusCode, ApiResponse response, Object... args) {
                    loadingDialog.dismissLoading();
                    if (response.success){

                        // The edit receives the masked card number. validateInputs rejects any
                        // value containing '*', so the user must retype the number before
                        // resubmitting.
                        accountNo = AesCipher.decrypt(response.data.getString("accountNo"));
                        bankCardEdit.setText(MaskUtils.maskBankCard(AesCipher.decrypt(response.data.getString("accountNo"))));
                        bankNameEdit.setText(response.data.getString("bankName"));

                        SessionHelper.AuthStatus status = (SessionHelper.AuthStatus) activity.getSession().getAttribute("accountStatus");
                        unionBankNo = response.data.getString("unionBankNo");
                        // The photo download waits for storage permission. On denial nothing
                        // happens and slot 0 stays not uploaded.
                        checkPermissionThenLoadPhoto(response);
                    }else {
                        activity.showToast(response.respMsg);
                    }

                }

                @Override
                public void onFailure(int statusCode, String message, int errorCode, Object... args) {
                    loadingDialog.dismissLoading();
                    activity.showToast(message);
                }
            });

        }
    }
    private void checkPermissionThenLoadPhoto(final ApiResponse response) {
        PermissionUtils.requestPermissionsWithNotice(getActivity(), PermissionUtils.STORAGE_PERMISSIONS,
                new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        downloadAccountPhoto(response);
                    }

                    @Override
                    public void onDenied(String[] deniedPermissions, boolean alwaysDenied) {
                    }
                });
    }
    /**
     * 加载信息照片
     * @param response 认证状态响应
     */
    private void downloadAccountPhoto(ApiResponse response) {

        // The comparison is against the literal text "null", so only that exact value skips the
        // download.
        if (!response.data.getString("card").equals("null")){
            HttpRequest request = new HttpRequest("/downloadImg.action", true, true);
            request.setCancelable2(false);
            request.addParam("fileName",response.data.getString("card"));
            request.addCommonParams(getHostContext());
            request.loadBitmap(new HttpClient.BitmapCallback() {
                @Override
                public void onBitmap(int statusCode, final Bitmap bitmap) {
                    // This path lies inside the directory cleared in loadAccountStatusFromServer,
                    // so each fetch writes the file anew.
                    final String path = activity.getSdcardPath() + File.separator
                            + "norlemex/auth" + File.separator + "account" + File.separator
                            + "account" + "-0_grep.jpg";
                    // The bitmap is saved on a background thread, and onPostExecute shows it on
                    // the UI thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (activity.getSdcardPath() != null) {
                                // When storage is reported low, the save is skipped and slot 0
                                // stays not uploaded.
                                if (PermissionDialogs.isLowStorage(getActivity(), 10240L)) {
                                    return null;
                                }

                                ImageUtils.saveBitmap(bitmap, path, 100, true);

                                // Marks the restored photo as uploaded directly; onPostExecute
                                // refreshes the submit button.
                                photoUploaded[0] = true;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            super.onPostExecute(v);
                            // Decodes the saved file scaled to the photo view's measured size.
                            photoViews[0].setImageBitmap(ImageUtils.decodeScaled(
                                    path, photoViews[0].getMeasuredHeight(),
                                    photoViews[0].getMeasuredWidth()));
                            // The button is refreshed only while the form is editable. When
                            // locked, the card edit is disabled and the button keeps the state the
                            // locking set.
                            if (bankCardEdit.isEnabled()) {
                                updateSubmitButton();
                            }
                        }
                    }.execute();

                }

                @Override
                public void onBitmapError(int statusCode, String message, int errorCode) {
                    NorlemexLog.error("account", message);
                    activity.showToast(message);
                }
            }, null);
        }

    }

    @Override
    public HttpRequest buildRequest(File[] files, boolean stripInfo) {
        // Builds the multipart request. The account and ID numbers are encrypted, the card photo
        // comes from files slot 0, and the timeout is 30 seconds.
        HttpRequest request = new HttpRequest("/accountAuth.action", true);
        request.setCancelable2(false);
        request.addParam("name", name);
        request.addParam("bankName", bankName);
        request.addParam("unionBankNo", unionBankNo);
        request.addParam("accountNo", AesCipher.encrypt(accountNo));
        request.addParam("identityCard", AesCipher.encrypt(identityCard));
        request.addFile("card", files[0]);
        request.setTimeout(30000L);

        return request;
    }

    @Override
    public boolean isSubmittable() {
        return validateInputs(false);
    }

    /**
     * Copies the edits into name, bankName and accountNo, then checks them in order. The first
     * failure shows a toast and returns false, and the method returns true only when every check
     * passes.
     */
    private boolean validateInputs(boolean checkTelCode) {
        boolean match = true;
        accountNo = bankCardEdit.getText().toString().trim();

        // a masked card number loaded from the server must be re-entered
        if (accountNo.contains("*")){
            activity.showToast(R.string.match_fail_bank_card_no);
            return false;
        }

        name = nameEdit.getText().toString().trim();
        bankName = bankNameEdit.getText().toString().trim();


        // identityCard is included even though it has no edit, so a session without an ID number
        // always fails here.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(identityCard)
                || TextUtils.isEmpty(accountNo) || TextUtils.isEmpty(bankName)
                ) {
            activity.showToast(R.string.input_msg_not_complete);
            return false;
        }

        // One or more letters or CJK characters, an optional single "·" or "•", then one or more
        // letters, digits or CJK characters. For example "Ann·Lee" passes, "A" fails because at
        // least two characters are needed, and "Ann··Lee" fails.
        String pattern = "^[a-zA-Z\\u4e00-\\u9fa5]+[·•]?[a-zA-Z0-9\\u4e00-\\u9fa5]+$";
        if (!name.matches(pattern)){
            match = false;
            activity.showToast(R.string.match_fail_name);
        }else if (!IdCardUtils.isValidIdCard(identityCard)){
            match =  false;
            activity.showToast(R.string.match_fail_id);
        }else if (!accountNo.matches("^[0-9]{12,24}$")){
            match =  false;
            activity.showToast(R.string.match_fail_bank_card_no);
        }else  {
            match =  true;
        }

        return match;
    }

    @Override
    public void bindSubmitButton(Button button) {
        // Stored for initValidator, loadAccountStatus and updateSubmitButton, all of which read
        // the field when they run.
        submitButton = button;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ocr_scan_band_img:
                scanBankCard();
                break;

            case R.id.aphoto_bank:
                // When a union bank number is already set, a dialog shows the bank name and that
                // number and asks before reopening the picker. Cancel keeps the current bank.
                if (unionBankNo != null && unionBankNo.length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("\u5f00\u6237\u94f6\u884c\u4fe1\u606f")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(bankNameEdit.getText().toString()
                                    + "\n\u8054\u884c\u53f7\uff1a" + unionBankNo + "\n\n\u662f\u5426\u4fee\u6539\uff1f")
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    activity.openBankSelect(T1AuthAccountFragment.this);
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    activity.openBankSelect(this);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 银行卡选择回调
     * @param name 银行名称
     * @param branchCode 银行编号
     */
    @Override
    public void onBankSelected(String name, String branchCode) {
        NorlemexLog.info("account", "onCNAPSResult");
        // A null name leaves both the bank name and unionBankNo unchanged.
        if (name != null) {
            bankNameEdit.setText(name);
            unionBankNo = branchCode;
        }
    }

    private void scanBankCard() {

        PermissionUtils.requestPermissionsWithNotice(getActivity(), PermissionUtils.CAMERA_STORAGE_PERMISSIONS,
                new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        NorlemexLog.info("XPermissionUtils", "\u83b7\u53d6\u76f8\u673a SD\u5361\u6743\u9650\u6210\u529f");
                        // Request code 101 is the one onActivityResult matches to read the scan
                        // result.
                        OcrLauncher.startScan(getActivity(), TengineID.TIDBANK, 101);
                    }

                    @Override
                    public void onDenied(String[] deniedPermissions, boolean alwaysDenied) {
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                // Only a successful bank scan with a non-empty number is used. Trimming and
                // removing spaces turns "6222 0000 1111 2222" into "6222000011112222".
                if (resultCode == CaptureActivity.RESULT_SCAN_BANK_OK) {
                    if (data != null) {
                        CardInfo mBankInfo = (CardInfo) data.getSerializableExtra("cardinfo");
                        if (mBankInfo != null) {
                            String banknum = mBankInfo
                                    .getFieldString(TFieldID.TBANK_NUM);
                            if (!TextUtils.isEmpty(banknum)) {
                                bankCardEdit.setText(banknum.trim().replace(" ", ""));
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
