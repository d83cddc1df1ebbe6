/*
 * Shows an agreement page in a WebView, collects a handwritten signature from a separate signature
 * activity, and uploads the signature image. onCreateView takes the host's next button as the
 * submit button, locks or prefills the form from the session's signatureStatus, then loads the
 * agreement page with a Date header. Ticking the checkbox launches the signature screen with
 * request 1, and only a returned signature path re-ticks the box and enables submit.
 * submitSignature posts the file, and on success or a PERMISSION_DENIED reply it reports the step
 * as submitted, refreshes the auth status and shows a dialog that either finishes the flow or goes
 * back. This class's own button listener handles submission, so the base hooks return null or
 * false.
 */
package com.norlemex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.http.ssl.PinnedWebViewClient;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.SiShenSignatureActivity;
import com.norlemex.android.swiper.T1AuthProcessActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class T1AuthAgreementSignFragment extends AuthBaseFragment implements DialogInterface.OnCancelListener, View.OnClickListener {

	private WebView webView;
	private ProgressBar progressBar;
	private CheckBox agreeCheckBox;
	private String signaturePath;
	private LoadingDialog loadingDialog;
	private Button submitButton;
	private HttpRequest signatureRequest;
	private EditText nameEdit;
	private RelativeLayout failureInfoLayout;
	private TextView failureReasonView;
	private String authUrl = HttpRequest.baseUrl + "/showHtml.action";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createView(R.layout.fragment_auth_agree_sign, container, savedInstanceState);
		loadingDialog = new LoadingDialog(getActivity());
		activity.setTitleText("\u534f\u8bae\u7b7e\u540d");
		loadingDialog.setLoadingMessage("\u6b63\u5728\u4e0a\u4f20\u7b7e\u540d..."); // 正在上传签名
		loadingDialog.setLoadingCancelable(false);
		loadingDialog.setLoadingCancelListener(this);
		webView = (WebView)view.findViewById(R.id.web_agreement_content);
		progressBar = (ProgressBar)view.findViewById(R.id.pb_agreement_sign_loading);
		agreeCheckBox = (CheckBox)view.findViewById(R.id.check_agreemengt_isagree);
		nameEdit = (EditText) view.findViewById(R.id.edit_agree_sign_name);
		// Uses the host activity's shared next button; it is retitled, disabled and given this
		// fragment as its click listener.
		submitButton = activity.getNextButton();

		failureInfoLayout = (RelativeLayout) view.findViewById(R.id.ll_failure_info);
		failureReasonView = (TextView) view.findViewById(R.id.tv_failure_reason);

		// The page URL carries the user agent as appVersion and names the page to show.
		String pageUrl = authUrl + "?appVersion=" + MainApp.getUserAgent() + "&html=agreement.html";

		submitButton.setText("\u786e\u8ba4\u63d0\u4ea4"); // 确认提交
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(this);
		agreeCheckBox.setOnClickListener(this);

		// Runs before the page loads, so a locked or prefilled state is applied at once.
		loadSignatureStatus();

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Any link the page navigates to opens in an external app through a chooser, and the
		// WebView never follows it itself.
		webView.setWebViewClient(new PinnedWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
													String url) {
				Uri uri = Uri.parse(url);  
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
				startActivity(Intent.createChooser(intent, "\u9009\u62e9\u6d4f\u89c8\u5668"));
				return true;
			}
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// On an SSL error the load is cancelled rather than continued.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				activity.showToast(description);
			}
		});
		// English day and month names in GMT give an RFC 822 style Date header whatever the device
		// locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
                "EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US); //RFC 822
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, String> headers = new HashMap<>();
        headers.put("Date", dateFormat.format(new Date()));
		NorlemexLog.info("T1AuthAgreementSignFragment","url:" + pageUrl);
		webView.loadUrl(pageUrl,headers);



		return view;




	}

	private void loadSignatureStatus() {
		Session2 session = activity.getSession();
		if (session == null){
			activity.showToast(R.string.login_timeout);
			activity.gotoLogin();
		}else {
			SessionHelper.AuthStatus status = (SessionHelper.AuthStatus) session.getAttribute("signatureStatus");

			if (status == null) {
				status = SessionHelper.AuthStatus.UNSUBMIT;
			}
			if (status == SessionHelper.AuthStatus.INVALID) {
				String reason = session.getString("signatureReason");
				if (!TextUtils.isEmpty(reason)) {
					failureInfoLayout.setVisibility(View.VISIBLE);
					failureReasonView.setText(reason);
				}
			}

			// For SUBMITTED or VERIFIED the box is shown ticked. Inside, && binds tighter than ||,
			// so VERIFIED always locks while SUBMITTED locks only when enabled is false.
			if (status == SessionHelper.AuthStatus.SUBMITTED || status == SessionHelper.AuthStatus.VERIFIED) {
				agreeCheckBox.setChecked(true);
				if (!enabled && status == SessionHelper.AuthStatus.SUBMITTED || status == SessionHelper.AuthStatus.VERIFIED) {
					agreeCheckBox.setEnabled(false);
					// Clearing the listener stops the button from triggering a submit even if
					// something enables it again.
					submitButton.setOnClickListener(null);
					submitButton.setEnabled(false);
				}
			}
			String name = session.getString("name");
			if (!TextUtils.isEmpty(name)) {
				nameEdit.setText(name);
				nameEdit.setEnabled(false);
			}
		}
	}

	/**
	 * These base hooks are inert here because submission goes through submitSignature instead.
	 */
	@Override
	public HttpRequest buildRequest(File[] attachments, boolean stripInfo) {
		return null;
	}

	@Override
	public String getDestroyedPictureHint(int index) {
		return null;
	}

	@Override
	public boolean isSubmittable() {
		return false;
	}

	@Override
	public void bindSubmitButton(Button button) {

	}

	private void submitSignature() {
		// When the network is unavailable, the click does nothing.
		if (!activity.isNetworkUnavailable()){
			if (!agreeCheckBox.isChecked()) {
				activity.showToast("\u8bf7\u9605\u8bfb\u5e76\u540c\u610f\u6b64\u534f\u8bae");
				return;
			}
			// signaturePath is set only by onActivityResult, so no signature means no upload.
			if (TextUtils.isEmpty(signaturePath)) {
				NorlemexLog.error("T1AuthAgreementSignFragment",
						"\u7b7e\u540d\u56fe\u7247\u8def\u5f84\u9519\u8bef");
				activity.showToast("\u7b7e\u540d\u9519\u8bef");
				return;
			}

			loadingDialog.showLoading();
			// The button is disabled during the upload to block a second submit; failure and
			// ordinary error replies turn it back on.
			submitButton.setEnabled(false);
			final File signatureFile = new File(signaturePath);
			signatureRequest = new HttpRequest("/signatureAuth.action",true);
			signatureRequest.addCommonParams(getHostContext());
			signatureRequest.setCancelable2(false);
			signatureRequest.addFile("signature", signatureFile);
			signatureRequest.setTimeout(30000L);
			signatureRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {
				@Override
				public void onSuccess(int statusCode, ApiResponse resp, Object... args) {

					loadingDialog.dismissLoading();
					submitButton.setEnabled(false);
					String message = resp.respMsg;
					// An error reply with PERMISSION_DENIED is treated like success, with a
					// different message. Any other error re-enables the button and shows the
					// server message.
					if (!resp.success && !"PERMISSION_DENIED".equals(resp.respCode)) {
						submitButton.setEnabled(true);
						activity.showToast(message);
					} else {
						if (!resp.success) {
							message = "您已完成上传操作，请耐心等待审核";
						} else {
							message = "您的签名已经上传成功，请耐心等待审核，审核可能需要1-3日";
						}
						((T1AuthProcessActivity) getActivity()).onStepSubmitted(3);
						// The session is read again after the step is reported, so the auth status
						// is refreshed from current data. Without a session the user goes to login
						// and no dialog is shown.
						Session2 session =  activity.getSession();
						if (session == null){
							activity.gotoLogin();
						}else {
							((T1AuthProcessActivity) getActivity()).updateAuthStatus(session);
							showResultDialog(message);
						}
					}
				}
				@Override
				public void onFailure(int statusCode, String message,
									  int errorCode, Object... args) {
					NorlemexLog.debug("T1AuthAgreementSignFragment",
							"\u767b\u9646\u5931\u8d25 \u9519\u8bef\u7801\uff1a" + errorCode
									+ "    \u9519\u8bef\u4fe1\u606f\uff1a" + message);
					activity.showToast(message + "  " + errorCode);
					submitButton.setEnabled(true);
					loadingDialog.dismissLoading();
				}
			});
		}
	}

	/**
	 * Shows nothing for a null or empty message. An empty cancel listener means dismissing the
	 * dialog does nothing.
	 */
	public void showResultDialog(String message ) {
		if (message != null && message.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("\u4e0a\u4f20\u6210\u529f").setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(message)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					})
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A next step of -1 ends the whole flow; otherwise the back action
							// returns from this step.
							if (((T1AuthProcessActivity)getActivity()).getNextStep() == -1) {
								((T1AuthProcessActivity) getActivity()).finishAuth();
							}else {
								getActivity().onBackPressed();
							}
						}
					});
			builder.show();
		}

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancels the upload that submitSignature started. Before any upload has started there is
		// nothing to cancel.
		if (signatureRequest != null) {
			signatureRequest.cancel();

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.primary_submit:
				submitSignature();
				break;
			case R.id.check_agreemengt_isagree:
				// The click has already toggled the box. A newly checked box is unticked and the
				// signature screen is opened, so only a returned signature can tick it. A newly
				// unchecked box disables submit.
				if (agreeCheckBox.isChecked()) {
					agreeCheckBox.setChecked(false);
					Intent intent = new Intent(getActivity(),
							SiShenSignatureActivity.class);
					intent.putExtra("isTrade", false);
					activity.launchForResult(intent, 1);
				}else {
					submitButton.setEnabled(false);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		NorlemexLog.info("T1AuthAgreementSignFragment","onActivityResult");
		// Request 1 is the signature screen. OK with a path ticks the box and enables submit;
		// every other outcome clears both. RESULT_CANCELED may carry a message to show.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				signaturePath = data.getStringExtra("sign_bitmap");
				NorlemexLog.info("T1AuthAgreementSignFragment","signPath:" + signaturePath);
				if (signaturePath != null ) {
					agreeCheckBox.setChecked(true);
					submitButton.setEnabled(true);
					return;
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (data != null && data.getStringExtra("msg") != null) {
					activity.showToast(data.getStringExtra("msg"));
				}
			}
			agreeCheckBox.setChecked(false);
			submitButton.setEnabled(false);
		}
		// The success path returns before this line, so super is only reached for other request
		// codes and outcomes.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
