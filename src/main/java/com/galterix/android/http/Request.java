/*
 * Sends one HTTP request through OkHttp, built from the params, headers and files collected on
 * this object, and turns the reply into a value of type T, a Bitmap or an error message. A GET
 * puts the params into the query string. Other verbs send a form body, or a multipart body once a
 * file has been added. synchRequest runs handleParams and then execute, which takes a clone of the
 * manager's client, lets HttpManager adjust the request and see the response, and records the call
 * so interrupt can cancel it. request, asyncRequest and asyncDownloadImage build on that path and
 * leave their outcome in shared fields (resp, errMsg, httpStatusCode, requestDone, isInterrupt).
 * asyncRequest and asyncDownloadImage post the result back through a Handler.
 */
package com.galterix.android.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * 同步请求 or 异步请求，该请求类为一次性对象
 */
public class Request<T> {

	public static final String TAG = "Request";

	/**
	 * The HTTP verb handed to OkHttp, such as "GET" or "POST", not the HttpManager key.
	 */
	private String method;

	private String url;

	/**
	 * True only when the verb is GET, ignoring case; params then go into the URL, and setFile
	 * throws.
	 */
	private boolean isNoBody;

	private T resp;

	/**
	 * Keys are unique, so setting a key again replaces its value; HashMap order is unspecified, so
	 * query and form fields do not follow insertion order.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * Starts empty rather than null, so asyncRequest still gets a non-null error and
	 * asyncDownloadImage can test it for emptiness.
	 */
	private String errMsg = "";

	private HttpManager httpManager;
	private com.squareup.okhttp.Request.Builder requestBuilder;
	private com.squareup.okhttp.Request okHttpRequest;
	/**
	 * Non-null only after setFile, and its presence alone switches the body from form encoding to
	 * multipart.
	 */
	private MultipartBuilder multipartBuilder;
	private Map<String, File> multipart = new HashMap<String, File>();
	private boolean isDebug;

	/**
	 * 请求是否已经完成
	 */
	private volatile boolean requestDone;
	/**
	 * 是否被中断
	 */
	private volatile boolean isInterrupt;
	private boolean isGet;
	/**
	 * Set in execute under the manager lock and read by interrupt to cancel the blocking call.
	 */
	private Call currentCall;

	/**
	 * 是否显示请求头信息
	 */
	private boolean isHeaderShow;

	public Request(final String method, String url, boolean isGet) {
		// Maps the flag to "GET" or "POST".
		this(method, url, isGet ? "GET" : "POST");
	}

	/**
	 * Here method is the HttpManager key, while httpMethod is the HTTP verb.
	 */
	public Request(final String method, final String url, String httpMethod) {
		this.method = httpMethod;
		this.url = url;

		if ("GET".equalsIgnoreCase(httpMethod)) {
			isNoBody = true;
		}
		init(method, url);
	}

	public Request(String url, boolean isGet) {
		this("default", url, isGet);
	}

	public Request(String url, String method) {
		this("default", url, method);
	}

	/**
	 * Fails fast with IllegalStateException when no manager is registered under the key;
	 * requestDone starts true, so isOnFetching is false until a call begins.
	 */
	private void init(final String managerMethod, final String url) {
		this.httpManager = HttpManager.getHttpManager(managerMethod);
		if (httpManager == null) {
			throw new IllegalStateException("HttpManager(" + managerMethod
					+ ") dose not exist");
		}

		this.requestBuilder = new com.squareup.okhttp.Request.Builder();
		this.requestDone = true;
	}

	/**
	 * 同步请求接口
	 */
	public Response synchRequest() {
		return synchRequest(null);
	}

	/**
	 * 同步请求接口
	 */
	public Response synchRequest(Options opt) {
		Log.i(TAG, "URL : " + url);
		Response response = null;
		// Returns null on any failure, with errMsg describing it; requestDone is reset in finally
		// on every path.
		requestDone = false;
		try {

			// Must run before execute, because it is the step that sets the URL and verb on the
			// builder.
			handleParams();
			response = execute(requestBuilder, opt);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			handleIOException(e);
		} catch (Exception e) {
			e.printStackTrace();
			errMsg = "客户端未知错误...";
		} finally {
			if (isDebug) {
				Log.i(TAG, "request done");
			}
			requestDone = true;
		}
		return response;
	}

	public void handleIOException(IOException e) {
		if (e != null) {
			errMsg = processIOExceptionCallback(e);
		}
	}

	/**
	 * Returns true only when parse produced a non-null resp; a 2xx reply with an empty body
	 * returns false with errMsg possibly still empty, and a ParseException from parse reaches the
	 * caller.
	 */
	public boolean request(Options opt) throws ParseException {
		Response response = synchRequest(opt);

		if (response != null) {
			if (response.isSuccessful()) {
				try {
					String content = response.body().string();
					if (!TextUtils.isEmpty(content)) {
						resp = parse(content);
					}
				} catch (IOException e) {
					e.printStackTrace();
					handleIOException(e);
				}

				if (isDebug) {
					Log.w(TAG, "Response Code = " + response.code() + "\nURL:"
							+ url);
					String respBody = String.valueOf(resp);
					Log.i(TAG, "Response Body = " + "\nURL:" + url);

					// 日志单条长度有限，分段输出
					int L = 3500;
					// With a 3500-character chunk limit, an 8000-character body logs as pieces
					// 0–3500, 3500–7000 and 7000–8000.
					int length = respBody.length();
					int i = 0;
					String sub = null;
					Log.i(TAG, "数据内容长度 length:" + length);

					while (i < length) {
						if (length <= i + L)
							sub = respBody.substring(i);
						else
							sub = respBody.substring(i, i + L);

						i += L;
						Log.i(TAG, sub);
					}
				}

			} else {
				// httpStatusCode is recorded here only for non-2xx replies, so it stays -1 after a
				// success.
				httpStatusCode = response.code();
				Log.e(TAG, "Response Code = " + httpStatusCode + "\nURL:" + url);
				errMsg = response.message();
				try {
					// Closes the unread body of the failed response.
					response.body().byteStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		requestDone = true;

		return resp != null;
	}

	private void handleParams() throws UnsupportedEncodingException {
		if (isNoBody) {
			StringBuilder sb = new StringBuilder();
			Set<Map.Entry<String, String>> set = params.entrySet();
			for (Map.Entry<String, String> entry : set) {
				sb.append(entry.getKey());
				if (entry.getValue() != null) {
					sb.append("=");
					sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
				sb.append("&");
			}

			// substring drops the trailing "&"; the result is appended to the url field itself, so
			// a second run appends the params again.
			if (url.indexOf("?") >= 0) {
				if (sb.length() > 0) {
					url += ("&" + sb.substring(0, sb.length() - 1));
				}
			} else {
				if (sb.length() > 0) {
					url += ("?" + sb.substring(0, sb.length() - 1));
				}
			}

			requestBuilder.url(url);

		} else {
			RequestBody body;
			if (multipartBuilder == null) {
				body = postParams();

				Log.i(TAG, "body:" + body.contentType());

			} else {
				body = multipartParams();
			}

			Log.i(TAG, "method:" + method);
			// Any verb other than GET gets a body, even when params is empty.
			requestBuilder.url(url).method(method, body);
		}
	}


	/**
	 * Snapshot of the manager's timeout taken in asyncRequest; it is used only in log lines.
	 */
	private long socketTimeoutBefore;
	private long socketTimeoutReal;
	/**
	 * Stays -1 until execute reads the read timeout of the cloned client.
	 */
	private int myOkHttpClientReadTimeout=-1;

	private Response execute(com.squareup.okhttp.Request.Builder builder, Options opt)
			throws IOException {

		// Each call works on a clone of the manager's client, and a per-request timeout is applied
		// together with this clone below.
		OkHttpClient myOkHttpClient = httpManager.getOKHttpClient()
				.clone();

		// The manager hook runs before build, so anything it adds to the builder ends up in the
		// built request.
		httpManager.requestCallback(builder, opt);

		okHttpRequest = builder.build();

		if (isHeaderShow) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Request Header = {" + "\nURL:" + url);

			Headers headers = okHttpRequest.headers();
			for (int i = 0; i < headers.size(); i++) {
				stringBuilder.append("\n    \"" + headers.name(i) + "\": \""
						+ headers.value(i) + "\",");
			}

			stringBuilder.append("\n}");
			Log.i(TAG, stringBuilder.toString());
		}

		if (isDebug) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Request Body = " + method + " {" + "\nURL:"
					+ url);

			Set<Map.Entry<String, String>> set = params.entrySet();
			for (Map.Entry<String, String> entry : set) {
				stringBuilder.append("\n    \"" + entry.getKey() + "\" : \""
						+ entry.getValue() + "\"");
			}

			Set<Map.Entry<String, File>> set2 = multipart.entrySet();
			for (Map.Entry<String, File> entry : set2) {
				stringBuilder.append("\n    \"" + entry.getKey() + "\" : \""
						+ entry.getValue().getName() + "\"");
			}

			stringBuilder.append("\n}");
			Log.i(TAG, stringBuilder.toString());
		}

		Call call;
		// Locking on the shared manager keeps the timeout adjustment, call creation and
		// httpManager.currCall update together across requests that share it.
		synchronized (httpManager) {
			// A positive per-request timeout wins; otherwise the manager's timeout is reset to its
			// positive default if it drifted, so an earlier request's custom value does not carry
			// over.
			if (socketTimeout > 0) {
				httpManager.setSocketTimeout(socketTimeout,myOkHttpClient);
			} else if (httpManager.SOCKET_TIMEOUT > 0
					&& httpManager.getSocketTimeout() != httpManager.SOCKET_TIMEOUT) {
				Log.e(TAG, "将超时时长置为默认值");
				httpManager.setSocketTimeout(httpManager.SOCKET_TIMEOUT);
			}
			myOkHttpClientReadTimeout = myOkHttpClient.getReadTimeout();
			socketTimeoutReal = httpManager.getSocketTimeout();
			Log.e(TAG, "url:" + url
					+ "   socketTimeoutBefore:" + socketTimeoutBefore
					+ "   socketTimeoutReal:" + socketTimeoutReal
					+ "   myOkHttpClientReadTimeout:"
					+ myOkHttpClientReadTimeout);

			call = myOkHttpClient.newCall(okHttpRequest);
			currentCall = call;
			httpManager.currCall = call;
		}

		// Checked after currentCall is published, so an interrupt that ran before the call existed
		// still stops the request, as an IOException.
		if (isInterrupt) {
			throw new IOException("Canceled");
		}

		// Blocks the calling thread until the reply headers arrive or the call is cancelled.
		Response response = call
				.execute();
		
		if (isHeaderShow) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Response Header = {" + "\nURL:" + url);

			Headers headers = response.headers();
			for (int i = 0; i < headers.size(); i++) {
				stringBuilder.append("\n    \"" + headers.name(i) + "\": \""
						+ headers.value(i) + "\",");
			}

			stringBuilder.append("\n}");
			Log.i(TAG, stringBuilder.toString());
		}

		httpManager.responseCallback(response, opt);

		return response;
	}

	/**
	 * The first matching branch wins: an SSL exception whose cause is an IllegalStateException
	 * gets the IllegalStateException message. Subclasses may override the texts.
	 */
	protected String processIOExceptionCallback(IOException e) {
		String msg = null;

		if (e instanceof SocketTimeoutException) {
			Log.e(TAG,
					"连接超时，如果频繁出现，请检查网络" + " url:" + url
							+ "  socketTimeoutBefore:" + socketTimeoutBefore
							+ "   socketTimeoutReal:" + socketTimeoutReal
							+ "   socketTimeoutAfter:"
							+ httpManager.getSocketTimeout()
							+ "   myOkHttpClientReadTimeout:"
							+ myOkHttpClientReadTimeout);
			msg = "连接超时，如果频繁出现，请检查网络";
		} else if (e instanceof UnknownHostException) {
			msg = "无法连接到服务器，请检查网络";
		} else if (e instanceof ProtocolException) {
			msg = "连接服务失败，请更新您的客户端";
		} else if (e.getCause() instanceof IllegalStateException) {
			msg = "数据内容无法重复获取，可能需要重启手机";
		} else if (e instanceof SSLPeerUnverifiedException) {
			msg = "无法验证服务器证书，请联系客服";
		} else if (e instanceof SSLHandshakeException) {
			msg = "服务器证书验证失败，请联系客服";
		} else {
			msg = "您的网络异常";
		}

		return msg;
	}

	/**
	 * 设置请求的debug
	 * 
	 * @param isDebug
	 */
	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	/**
	 * 设置post请求对象参数
	 * 
	 * @return
	 */
	private RequestBody postParams() {
		// Builds an application/x-www-form-urlencoded body; with no params it is an empty form.
		FormEncodingBuilder builder = new FormEncodingBuilder();
		Set<Map.Entry<String, String>> set = params.entrySet();
		for (Map.Entry<String, String> entry : set) {

			builder.add(entry.getKey(), entry.getValue());
		}
		return builder.build();
	}

	/**
	 * 统一的解析的方式 实现异步请求的时候 可以自定义解析对象
	 * 
	 * @param content
	 * @return
	 */
	protected T parse(String content) throws ParseException {
		// The default returns the raw body text; subclasses override this to build T, and a
		// ParseException here becomes "系统错误" in asyncRequest.
		return (T) content;
	}

	public boolean isOnFetching() {
		// True from the start of a request until its finally block or the end of the worker
		// thread.
		return !requestDone;
	}

	/**
	 * debug该请求的httpManager
	 * 
	 * @param webManagerHeaderShow
	 */
	public void setManagerDebug(boolean webManagerHeaderShow) {
		isHeaderShow = webManagerHeaderShow;
	}

	/**
	 * 设置post请求文件
	 * 
	 * @return
	 */
	private RequestBody multipartParams() {
		// Params become plain form-data parts, then each file becomes a part named by its key,
		// with the file name and octet-stream type. The builder is kept, so a second call would
		// add the parts again.
		Set<Map.Entry<String, String>> set = params.entrySet();
		for (final Map.Entry<String, String> entry : set) {
			multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
		}

		Set<Map.Entry<String, File>> set2 = multipart.entrySet();
		for (final Map.Entry<String, File> entry : set2) {
			multipartBuilder
					.addFormDataPart(
							entry.getKey(),
							entry.getValue().getName(),
							RequestBody.create(
									MediaType
											.parse("application/octet-stream"),
									entry.getValue()));
		}

		return multipartBuilder.build();
	}

	/**
	 * 异步请求
	 * 
	 * @param rl
	 * @param requestId
	 * @param opt
	 * @param args
	 * @return
	 */
	public Thread asyncRequest(final ResponseListener<T> rl,
			final int requestId, final Options opt, final Object... args) {
		// Clears a previous interrupt so the object can start again.
		isInterrupt = false;
		this.socketTimeoutBefore = httpManager.getSocketTimeout();

		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one; the callbacks run there.
		final Handler handler = new Handler();

		final Thread thread = new Thread() {

			@Override
			public void run() {
				Log.i(TAG, "run");
				String error = null;
				T resp = null;

				try {
					if (request(opt)) {
						resp = getResponse();
					} else {
						// errMsg may be an empty string here, and onErr is still posted, since it
						// is non-null.
						error = getErrorMessage();
					}
				} catch (ParseException e) {
					error = "系统错误";
					e.printStackTrace();
				}

				// After interrupt, no callback is posted, even if the request finished.
				if (isInterrupt) {
					return;
				}

				if (resp != null) {
					final T data = resp;

					handler.post(new Runnable() {

						@Override
						public void run() {
							if (rl != null) {
								rl.onResp(requestId, data, args);
							}

						}
					});
				} else if (error != null) {
					final Object data = error;
					handler.post(new Runnable() {

						@Override
						public void run() {

							if (rl != null) {
								// httpStatusCode is read when the runnable runs, so it is -1
								// unless a non-2xx reply set it.
								rl.onErr(requestId, (String) data,
										httpStatusCode, args);
							}
						}
					});
				}
			}

		};
		// Set before start so isOnFetching is true as soon as this method returns.
		requestDone = false;

		thread.start();

		return thread;

	}

	/**
	 * 异步下载图片
	 * 
	 * @param ril
	 * @param requestId
	 * @param opt
	 * @param view
	 *            需要显示图片的控件，用于给图片进行缩放等操作
	 * @return
	 */
	public Thread asyncDownloadImage(final ResponseImageListener ril,
			final int requestId, final Options opt, final View view) {
		isInterrupt = false;
		final Handler handler = new Handler();

		final Thread thread = new Thread() {

			@Override
			public void run() {
				// Set before start and again inside the thread, so isOnFetching is true from either
				// side.
				requestDone = false;
				Bitmap bitmap = null;
				try {
					Response response = synchRequest(opt);
					if (response != null) {
						// Unlike request, this records the status for any reply, including a
						// success.
						httpStatusCode = response.code();
						if (response.isSuccessful()) {
							InputStream in = response.body().byteStream();
							// The stream is read to the end and closed inside readInputStream.
							bitmap = parseBitmap(in, view);
						} else {
							errMsg = response.message();
							response.body().close();
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
					handleIOException(e);
				}

				// Marked done before the interrupt check, so an interrupted download still reports
				// not fetching.
				requestDone = true;
				if (isInterrupt) {
					return;
				}

				if (bitmap != null) {
					final Bitmap b = bitmap;
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (ril != null) {
								ril.onSuccess(requestId, b);
							}

						}
					});
				} else {
					if (TextUtils.isEmpty(errMsg)) {
						// Fallback when decoding returned null without an earlier error message.
						errMsg = "图片处理异常...";
					}
					handler.post(new Runnable() {

						@Override
						public void run() {

							if (ril != null) {
								ril.onErr(requestId, errMsg, httpStatusCode);
							}
						}
					});
				}
			}

		};
		requestDone = false;

		thread.start();

		return thread;

	}



	protected Bitmap parseBitmap(InputStream in, View view) {
		// view不为空时，先获取controlHeight和controlWidth
		int controlWidth = 0;
		int controlHeight = 0;
		// A view that is not laid out yet reports 0 × 0, which skips scaling and decodes at full
		// size.
		if (view != null) {
			controlWidth = view.getWidth();
			controlHeight = view.getHeight();
		}

		Bitmap bitmap = null;
		try {
			byte[] bitmapArr = readInputStream(in);
			if (controlWidth > 0 && controlHeight > 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This pass only fills outWidth and outHeight; no pixels are decoded.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bitmapArr, 0, bitmapArr.length,
						options);

				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;

				Log.i(TAG, "图片宽：" + imageWidth + "    图片高：" + imageHeight);

				double rate = 1d;
				// Example: image 2000×1000 and view 500×400 give widthRate 2000/500 = 4 and
				// heightRate 1000/400 = 2 in int division, so rate 4 and inSampleSize 4. An image
				// no bigger than the view keeps rate 1.
				double widthRate = imageWidth / controlWidth;
				double heightRate = imageHeight / controlHeight;
				if (Math.max(widthRate, heightRate) > rate) {
					if (widthRate >= heightRate) {
						rate = widthRate;
					} else {
						rate = heightRate;
					}
				}
				int sampleSize = (int) Math.ceil(rate);

				Log.i(TAG, "计算出来的缩放比为：" + sampleSize);

				options.inSampleSize = sampleSize;
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(bitmapArr, 0,
						bitmapArr.length, options);
			} else {
				bitmap = BitmapFactory.decodeByteArray(bitmapArr, 0,
						bitmapArr.length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			errMsg = "处理图片异常...";
		}

		return bitmap;
	}

	/**
	 * Copies the stream in 1 KB reads until -1 and closes it; the whole image is held in memory at
	 * once.
	 */
	private static byte[] readInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = in.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		baos.close();
		in.close();
		return baos.toByteArray();
	}

	public T getResponse() {
		return resp;
	}

	public String getErrorMessage() {
		return errMsg;
	}

	/**
	 * 添加post请求对象参数到队列中
	 * 
	 * @param key
	 * @param value
	 */
	public final void setParam(String key, String value) {
		// An empty key or null value is ignored silently, so a null value never reaches the
		// encoders.
		if (TextUtils.isEmpty(key) || value == null) {
			return;
		}
		params.put(key, value);
	}

	protected Map<String, String> getParam() {
		return params;
	}

	/**
	 * 添加post请求对象头部到队列中
	 * 
	 * @param key
	 * @param value
	 */
	public final void addHeader(String key, String value) {
		if (TextUtils.isEmpty(key) || value == null) {
			return;
		}

		// Goes straight onto the builder, so the same header name can be added more than once.
		requestBuilder.addHeader(key, value);
	}

	/**
	 * 添加post请求对象文件到队列中
	 * 
	 * @param key
	 * @param file
	 */
	public final void setFile(String key, File file) {
		// Throws for GET, because that path builds no body; a file key set twice keeps the last
		// file.
		if (isNoBody) {
			throw new RuntimeException(method
					+ " Request cannot add file martipart entity");
		}

		if (multipartBuilder == null) {
			multipartBuilder = new MultipartBuilder();
		}
		multipart.put(key, file);
	}

	/**
	 * 请求完成的回调
	 * 
	 * @param <T>
	 */
	public static interface ResponseListener<T> {
		/**
		 * Called on the Handler's thread with the parsed value and the args passed to
		 * asyncRequest.
		 */
		void onResp(int requestId, T resp, Object... args);

		void onErr(int requestId, String errMsg, int httpStatusCode,
				Object... args);
	}

	/**
	 * 请求完成的回调(下载图片用)
	 */
	public static interface ResponseImageListener {
		void onSuccess(int requestId, Bitmap bitmap);

		/**
		 * httpStatusCode is -1 when no non-2xx reply was received.
		 */
		void onErr(int requestId, String errMsg, int httpStatusCode);
	}

	/**
	 * 终止该请求的进程
	 */
	public void interrupt() {
		// The flag is set first so a running worker skips its callbacks; cancelling makes a
		// blocking execute fail with an IOException.
		isInterrupt = true;

		if (currentCall != null) {
			if (!currentCall.isCanceled()) {
				currentCall.cancel();
				currentCall = null;
			}
		}
	}

	public void abort() {
		// Same as interrupt.
		interrupt();
	}

	/**
	 * Checked exception for subclasses' parse to signal a body that cannot be turned into T.
	 */
	public static final class ParseException extends Exception {

		private static final long serialVersionUID = 7268081628529616495L;

		public ParseException() {
			super();
		}

		public ParseException(Throwable e) {
			super(e);
		}

		public ParseException(String message) {
			super(message);
		}

		public ParseException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}

	/**
	 * -1 means no per-request timeout; execute uses only values above zero.
	 */
	private long socketTimeout = -1;

	/**
	 * Must be called before the request starts, since execute reads it once while holding the
	 * manager lock.
	 */
	public void setSocketTimeout(long socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/**
	 * http请求状态码
	 */
	private int httpStatusCode = -1;
}
