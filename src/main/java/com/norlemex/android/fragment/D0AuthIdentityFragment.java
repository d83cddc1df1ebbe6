/*
 * Handles one identity-photo authentication step with a single image slot and no text fields.
 * onCreateView checks the session, then refreshAuthState reads the merchantTradeStatus attribute
 * to show a rejection reason, fetch and show the earlier photo, and, unless the step is submitted
 * or verified, open the slot through submitImages. Upload callbacks keep idPhotoUploaded and the
 * submit button in step, and buildRequest sends only that photo.
 */
package com.norlemex.android.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.R;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.io.File;

public class D0AuthIdentityFragment extends AuthBaseFragment {
    private static final String TAG = "D0AuthIdentityFragment";
    private boolean idPhotoUploaded = false;
    private ImageView idImage;
    private Button submitButton;
    private LoadingDialog loadingDialog;
    private ImageView[] imageViews;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = createView(R.layout.fragment_jishifu_auth_id, container, savedInstanceState);
        Session2 session = uiLayer.getSession();
        if (session == null) {
        	uiLayer.redirectToLogin();
        	return null;
        }
        loadingDialog = new LoadingDialog(getActivity());

		// submitButton comes from bindSubmitButton, which must be called before this view is
		// created.
		submitButton.setText("下一步");
        submitButton.setEnabled(false);
        imageViews = new ImageView[1];
        idImage = (ImageView) view.findViewById(R.id.jishifu_sfz_img);
        imageViews[0]=idImage;
        refreshAuthState(view);
        return view;
    }

	private void refreshAuthState(View v) {
		Session2 session = uiLayer.getSession();
		if (session == null) {
			uiLayer.redirectToLogin();
			return;
		}
		
		// A missing attribute is treated as not yet submitted.
		SessionHelper.AuthStatus aliUpStatus = (SessionHelper.AuthStatus) session.getAttribute("merchantTradeStatus");
		if (aliUpStatus == null) {
			aliUpStatus = SessionHelper.AuthStatus.UNSUBMIT;
		}
		
		if (aliUpStatus == SessionHelper.AuthStatus.INVALID) {
			String failureReason = session.getString("handIdCardReason");
			if (!TextUtils.isEmpty(failureReason)) {
				RelativeLayout llFailureInfo = (RelativeLayout) v.findViewById(R.id.ll_failure_info);
				TextView tvFailureReason = (TextView) v.findViewById(R.id.tv_failure_reason);
				llFailureInfo.setVisibility(View.VISIBLE);
				tvFailureReason.setText(failureReason);
			}
		}
		
		// Any status other than UNSUBMIT fetches the earlier photo.
		if(aliUpStatus != SessionHelper.AuthStatus.UNSUBMIT){
			requestAuthStatus();
		}

		// There are no inputs to lock; a submitted or verified status just leaves the photo slot
		// without setup.
		if (aliUpStatus != SessionHelper.AuthStatus.SUBMITTED && aliUpStatus != SessionHelper.AuthStatus.VERIFIED) {
			submitImages("idPhoto", 4, submitButton, aliUpStatus, imageViews);
		}
	}
	
	private void requestAuthStatus() {
		NorlemexLog.info(TAG, "doRequestForEcho");
		// With an expired session nothing is fetched and the loading dialog is never shown.
		if(uiLayer.isSessionExpired()){
			return;
		}
		this.loadingDialog.show();
		HttpRequest request = new HttpRequest(
				"/handIdCardAuthStatus.action",true, true);
		request.setCancelable2(false);
		request.addCommonParams(getLayerActivity());

		request.execute(new HttpClient.ResponseCallback<ApiResponse>(){

			@Override
			public void onSuccess(int type, ApiResponse data,Object... params)
			{
				
				loadingDialog.dismiss();
				if(data.success){
					// Only the photo is fetched back; its file name comes from the idCard field.
					loadIdImage(data);
				}else{
					uiLayer.showError(data.respMsg);
				}
				
			}

			@Override
			public void onFailure(int type, String message, int code,Object... params)
			{
				loadingDialog.dismiss();
				uiLayer.showError(message);

			}});
	}

	private void loadIdImage(ApiResponse data) {
		HttpRequest request = new HttpRequest("/downloadImg.action",true, true);
		request.setCancelable2(false);
		request.addParam("fileName", data.data.getString("idCard"));
		request.addCommonParams(getLayerActivity());
		request.loadBitmap(new HttpClient.BitmapCallback(){

			@Override
			public void onSuccess(int requestId, Bitmap data) {
				imageViews[0].setImageBitmap(data);
			}

			@Override
			public void onFailure(int requestId, String reason, int errorCode) {
				NorlemexLog.error(TAG, reason);
				uiLayer.showError(reason);
			}}, imageViews[0]);
	}

	@Override
	public void onUploadStateChanged(int sequenceNumber, boolean isUploaded) {
		if (isUploaded) {
			idPhotoUploaded = true;
		}else{
			idPhotoUploaded = false;
		}
		// Follows the upload state on every change, including removal, matching isSubmittable.
		submitButton.setEnabled(idPhotoUploaded);
	}

	@Override
	public HttpRequest buildRequest(File[] pictureFiles, boolean isFrontPhoto) {
		HttpRequest request = new HttpRequest("/handIdCardAuth.action", true);
		// Only the first file is sent; an empty array throws.
		request.addFile("idCard", pictureFiles[0]);
		request.setTimeout(50000L);
		request.setCancelable2(false);
        return request;
	}

	@Override
	public boolean isSubmittable() {
		// Only the photo decides, since there are no fields.
		return idPhotoUploaded;
	}

	@Override
	public String getDestroyedPictureHint(int sequenceNumber) {
		// Returns no hint instead of the base class's numbered message.
		return null;
	}

	@Override
	public void bindSubmitButton(Button button) {
		this.submitButton = button;
	}
}
