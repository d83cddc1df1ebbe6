/*
 * Adds signed auth headers to outgoing OkHttp requests, AES-encrypts selected parameters, and
 * reacts to a session-ending UpdateKey response header. In intercept, signRequest lets a fixed set
 * of URLs through untouched. For any other URL with no key held, it fetches one through
 * requestSecretKey, but only when the URL appears in PermitRequestSecretKeyApi. encryptRequest
 * then rebuilds the request. The key and token are static, so every instance shares them;
 * requestSecretKey, clearSession and getAuthHeaders use the class monitor, while storeSecretKey
 * locks the instance's lock object.
 */
package com.norlemex.android.http.interceptor;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.http.api.EncryptOnlyForRequestParams;
import com.norlemex.android.http.api.PermitRequestSecretKeyApi;
import com.norlemex.android.http.bean.SecretKey;
import com.norlemex.android.http.events.HttpEventLogger;
import com.norlemex.android.http.exception.HttpException;
import com.norlemex.android.http.ssl.SslCertificates;
import com.norlemex.android.http.util.RequestSigner;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.util.AesCipher;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.RsaUtils;
import com.google.gson.Gson;
import com.network.http.client.HttpClient;
import com.network.http.client.exception.ResponseParseException;
import com.network.http.client.request.CountingRequestBody;
import com.network.http.client.ssl.SslUtils;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * 请求添加签名
 */
public class RequestSigningInterceptor implements Interceptor {
    private static String TAG = RequestSigningInterceptor.class.getSimpleName();
    /**
     * Random id created in requestSecretKey and sent as NorlemexCaToken; SessionInterceptor reads
     * it through getToken.
     */
    private static String token;
    /**
     * Decrypted key for the whole process; null means the next non-exempt request must fetch one
     * or fail.
     */
    private static SecretKey secretKey;
    private Object lock = new Object();

    public static String getToken() {
        return token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Signing happens before proceed, and handleResponse sees the response that comes back for
        // that signed request.
        Request request = signRequest(chain, chain.request());
        return handleResponse(chain, chain.proceed(request));
    }

    public Request signRequest(Chain chain, Request request) throws IOException {
        // These URLs pass unchanged, with no key check, encryption or auth headers; the key
        // request itself is one of them.
        String url = request.url().toString();
        // 得到密钥、以及其他特殊接口，不验证密钥.
        if (url.contains("/getWorkKey.action") ||
                url.contains(HttpRequest.otherBaseUrl) ||
                url.contains("/upgrade/norlemex_webclient") ||
                url.contains("/getFirstPage.action")) {
            return request;
        }
        // 如果没有密钥了，判断一下是否..."获取密钥".
        if (secretKey == null) {
            // 不是允许的接口 则必须获取密钥才能进行.
            if (!isPermittedUrl(url)) {
                // A missing key is only fetched for permitted URLs, so after clearSession any
                // other URL fails here until a permitted one runs.
                throw new HttpException("请重新登录");
            }
            // This can still be null when storeSecretKey could not decrypt the key; encryptRequest
            // then finds no auth headers and throws.
            secretKey = requestSecretKey(request.tag());
        }
        // encryptRequest rebuilds from chain.request(), not from the request argument.
        request = encryptRequest(chain);
        // The headers were added before this, so the logout request still carries them while the
        // stored key and token are dropped.
        if (url.contains("/logout.action")) {
            clearSession();
        }

        return request;
    }

    public Response handleResponse(Chain chain, Response response) throws IOException {
        String url = chain.request().url().toString();
        // Same exemption list as signRequest; the two must match, or a request signed there could
        // have its response handled here.
        if (url.contains("/getWorkKey.action") ||
                url.contains(HttpRequest.otherBaseUrl) ||
                url.contains("/upgrade/norlemex_webclient") ||
                url.contains("/getFirstPage.action")) {
            return response;
        }
        // 否则处理...
        String updateKey = response.headers().get("UpdateKey");
        // Any non-empty UpdateKey ends the session; only the two values below are handled further.
        if (!TextUtils.isEmpty(updateKey)) {
            // session 失效必须地
            clearSession();
            // loginInter leaves the session cleared, so later non-permitted requests throw until a
            // new key is fetched.
            if ("loginInter".equalsIgnoreCase(updateKey)) {
                // 不重新获取密钥
            } else if ("loginOutside".equalsIgnoreCase(updateKey)) {
                // loginOutside fetches a fresh key and runs chain.request() again as a new call on
                // the shared client, returning that response in place of the first.
                secretKey = requestSecretKey(chain.request().tag());
                Request newRequest = chain.request();
                // The first response is closed before the retry so its body and connection are
                // released.
                response.close();
                response = HttpClient.getInstance().getOkHttpClient().newCall(newRequest).execute();

            }
        }
        return response;
    }

    private Request encryptRequest(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        String method = request.method();
        //处理需要加密的参数
        if (method.equals("GET")) {
            // A new query is built from the URL before '?'; queryParameterNames is a set and
            // queryParameter returns the first value, so ?a=1&a=2 becomes ?a=1.
            String[] urlSplit = request.url().toString().split("\\?");

            Uri.Builder builder = Uri.parse(urlSplit[0]).buildUpon();
            Set<String> keySet = request.url().queryParameterNames();
            for (String key : keySet) {
                String value = request.url().queryParameter(key);
                if(isEncryptedParam(key)){
                    value= AesCipher.encrypt(value);
                }
                builder.appendQueryParameter(key,value);
            }
            requestBuilder.url(builder.toString());
        }else if (method.equals("POST")) {
            RequestBody oriBody = chain.request().body();
            // The counting wrapper is unwrapped so the form or multipart body beneath can be read;
            // the rebuilt body is posted without it.
            if(oriBody instanceof CountingRequestBody) {
                oriBody = ((CountingRequestBody) oriBody).getDelegate();
            }
            // POST bodies of other types keep the original body from newBuilder; methods other
            // than GET and POST are not re-encoded but still get headers.
            if(oriBody instanceof FormBody){
                FormBody.Builder bodyBuilder = new FormBody.Builder();
                FormBody formBody = (FormBody) oriBody;
                for (int i = 0; i < formBody.size(); i++) {
                    String key = formBody.name(i);
                    String value = formBody.value(i);
                    if(isEncryptedParam(key)){
                        value = AesCipher.encrypt(value);
                    }
                    bodyBuilder.add(key,value);
                }
                requestBuilder.post(bodyBuilder.build());
            }else if (oriBody instanceof MultipartBody) {
                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                MultipartBody multipartBody = (MultipartBody) oriBody;
                bodyBuilder.setType(multipartBody.type());
                List<MultipartBody.Part> partList = multipartBody.parts();
                for (MultipartBody.Part part : partList) {
                    String contentDisposition = part.headers().get("Content-Disposition");
                    // Parts without Content-Disposition, or with a filename, are copied as they
                    // are.
                    if(contentDisposition==null||contentDisposition.contains("; filename=")){ //"Content-Disposition"和"; filename=" 匹配说明是文件
                        bodyBuilder.addPart(part);
                    }else {
                        // Extracts the field name, for example form-data; name="pwd" becomes pwd"
                        // and then pwd at the first quote.
                        String paramKey = contentDisposition.replace("form-data; name=\"", "");
                        paramKey = paramKey.substring(0, paramKey.indexOf("\""));
                        if (isEncryptedParam(paramKey)) {
                            RequestBody requestBody = part.body();
                            Buffer buffer = new Buffer();
                            // The part body is written to a buffer and decoded with its
                            // content-type charset, or UTF-8 when none is given.
                            requestBody.writeTo(buffer);
                            Charset charset = Charset.forName("UTF-8");
                            MediaType contentType = requestBody.contentType();
                            if (contentType != null) {
                                charset = contentType.charset(charset);
                            }
                            String paramValue = buffer.readString(charset);
                            paramValue = AesCipher.encrypt(paramValue);
                            // The encrypted value goes in as a new form-data part, so the original
                            // part's own headers and content type are not kept.
                            bodyBuilder.addFormDataPart(paramKey, paramValue);
                        } else {
                            bodyBuilder.addPart(part);
                        }
                    }
                }
                requestBuilder.post(bodyBuilder.build());
            }
        }

        // The signed headers are built under the key's lock, so a session cleared meanwhile
        // gives none.
        HashMap<String, String> authHeaders = getAuthHeaders();
        if (authHeaders == null) {
            throw new HttpException("请重新登录");
        }
        // addHeader appends, so a request already carrying one of these names ends up with two
        // values.
        for (Map.Entry<String, String> header : authHeaders.entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
        return requestBuilder.build();
    }

    private void clearSession() {
        // Uses the same class monitor as requestSecretKey and getAuthHeaders, so it cannot run in
        // the middle of a key fetch or header build.
        synchronized (RequestSigningInterceptor.class) {
            if (secretKey != null) {
                secretKey.clear();
                secretKey = null;
            }
            token = null;
        }
    }

    private boolean isPermittedUrl(String url) {
        Field[] fields = PermitRequestSecretKeyApi.class.getDeclaredFields();
        boolean isPermitted = false;
        for (Field field : fields) {
            try {
                // The instance argument is ignored for static fields, so each declared field must
                // be a static String; matching is by substring of the URL.
                isPermitted = url.contains((String) field.get(field.getName()));
                if (isPermitted) {
                    break;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return isPermitted;
    }

    public SecretKey requestSecretKey(Object tag) {
        SecretKey key = null;
        try {
            synchronized (RequestSigningInterceptor.class){
                // Threads that waited on the class lock find the key the first one stored and
                // return it at the else branch.
                if(secretKey == null){
                    String deviceId = RequestSigner.createRequestId();
                    String nonce = RequestSigner.createRequestId();
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    // One-element array so the anonymous listener can record the time it sees.
                    final long[] requestHeadersEndTime = new long[1];
                    HttpEventLogger.EventListener2 eventListener = new HttpEventLogger.EventListener2() {
                        @Override
                        public void onEvent(HttpEventLogger.EventType type) {
                            switch (type) {
                                case requestHeadersEnd:
                                    requestHeadersEndTime[0] = System.currentTimeMillis();
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    Call call = null;
                    Response response = null;
                    try {
                        String reqTime = DateUtils.COMPACT_DATE_TIME_FORMAT.format(new Date());
                        call = HttpClient
                                .get()
                                .url(HttpRequest.baseUrl + "/getWorkKey.action")
                                .tag(tag)
                                .addParams("reqTime", reqTime)
                                .addParams("appVersion", MainApp.getAppVersion())
                                .addHeader("NorlemexCaKey", "YOUR_CA_KEY")
                                .addHeader("NorlemexCaNonce", nonce)
                                .addHeader("NorlemexCaSignature", RequestSigner.signPair(nonce, timestamp))
                                .addHeader("NorlemexCaTimestamp", timestamp)
                                .addHeader("NorlemexCaDevice", deviceId)
                                .build()
                                .buildCall(null);
                        // Hooks into the event listener made for this call to record when the
                        // request headers were sent.
                        EventListener listener = HttpClient.getInstance().getOkHttpClient().eventListenerFactory().create(call);
                        if (listener instanceof HttpEventLogger) {
                            ((HttpEventLogger) listener).addListener(eventListener);
                        }
                        response = call.execute();
                        String body = response.body().string();
                        Gson gson = new Gson();
                        try {
                            key = gson.fromJson(body, SecretKey.class);
                            // A refused key is cleared and raised as HttpException carrying
                            // respMsg and every response header.
                            if (!key.isSuccess) {
                                key.clear();
                                HttpException e = new HttpException(key.respMsg);
                                Headers headers = response.headers();
                                if (headers != null && headers.size() != 0) {
                                    for (int i = 0; i < headers.size(); i++) {
                                        String headerName = headers.name(i);
                                        e.addHeader(headerName,headers.get(headerName));
                                    }
                                }
                                throw e;
                            }
                            // Stores the clock offset: headers sent at local 1000500 with server
                            // time 1000000 gives 500, which getAuthHeaders subtracts; if the event
                            // never fires the start value is 0.
                            key.serverTime = requestHeadersEndTime[0] - Long.valueOf(key.serverTime);
                            // The random device id becomes the session token sent with every later
                            // signed request.
                            token = deviceId;
                            //保存到内存
                            storeSecretKey(key, token);
                            // Returns the static, which stays null when storeSecretKey could not
                            // decrypt, since it was null on entry.
                            key = secretKey;
                        } catch (JsonSyntaxException e) {
                            // Malformed JSON is reported as a parse error instead of a syntax
                            // error.
                            throw new ResponseParseException();
                        }
                    } finally {
                        // Removes the temporary listener, if the factory hands out an
                        // HttpEventLogger, and closes the body whether or not the fetch succeeded.
                        EventListener listener = HttpClient.getInstance().getOkHttpClient().eventListenerFactory().create(null);
                        if (listener instanceof HttpEventLogger) {
                            ((HttpEventLogger) listener).removeListener(eventListener);
                        }
                        if (response != null && response.body() != null) {
                            response.body().close();
                        }
                    }
                }else {
                    key = secretKey;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original exception, checked ones such as IOException included, without
            // wrapping it.
            throw rethrow(t);
        }

        return key;
    }

    public void storeSecretKey(SecretKey secretKey, String token) {
        synchronized (lock) {
            try {
                // signKey arrives Base64-encoded and RSA-encrypted; it is decrypted with the
                // private key from the client keystore.
                secretKey.signKey = RsaUtils.decryptRsa(
                        SslUtils.getPrivateKey(SslCertificates.openClientKeystore(), SslCertificates.keystorePassword()),
                        Base64.decode(secretKey.signKey, Base64.DEFAULT));
                // The same decrypted value serves as the signing key and as the AES key for
                // parameters.
                secretKey.realTimeEncryKey = secretKey.signKey;
            } catch (Exception e) {
                // An undecrypted key is not stored, so the next request fetches one again.
                e.printStackTrace();
                return;
            }

            // These assignments write the shared static fields, not per-instance ones.
            this.secretKey = secretKey;
            this.token = token;
            AesCipher.setKey(secretKey.realTimeEncryKey);
        }
    }

    private boolean isEncryptedParam(String key){
        String encryptParam = "";
        boolean isEncryptedParam = false;
        // Exact, case-sensitive match against the static String constants of
        // EncryptOnlyForRequestParams.
        for (Field field : EncryptOnlyForRequestParams.class.getDeclaredFields()){
            try {
                encryptParam = (String) field.get(field.getName());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                // A field that cannot be read compares as null, which never equals a key.
                encryptParam = null;
            }
            isEncryptedParam = key.equals(encryptParam);
            if(isEncryptedParam){
                break;
            }
        }
        return isEncryptedParam;

    }


    /**
     * The signed headers that encryptRequest adds, also for callers outside OkHttp. It returns
     * null when there is no key.
     */
    public static synchronized HashMap getAuthHeaders() {
        HashMap authHeaders = null;
        if (secretKey != null) {
            authHeaders = new HashMap();
            String nonce = RequestSigner.createRequestId();
            // Shifts local time by the stored offset, giving an estimate of the server's clock.
            String timestamp = String.valueOf(System.currentTimeMillis() - secretKey.serverTime);
            authHeaders.put("NorlemexCaKey", "YOUR_CA_KEY");
            authHeaders.put("NorlemexCaNonce", nonce);
            // The signature combines the nonce, the decrypted signKey and the adjusted timestamp,
            // so each call gets a fresh value.
            authHeaders.put("NorlemexCaSignature", RequestSigner.signWithMiddle(nonce, secretKey.signKey, timestamp));
            authHeaders.put("NorlemexCaTimestamp", timestamp);
            authHeaders.put("NorlemexCaToken", token);
        }else {
            return null;
        }

        return authHeaders;
    }

    // 不声明地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is; the return
        // type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
