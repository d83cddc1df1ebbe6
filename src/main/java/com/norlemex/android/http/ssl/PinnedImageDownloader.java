/*
 * A Universal Image Loader downloader that opens each connection itself. HTTPS image fetches then
 * use the pinned SSL context and the shared hostname verifier, and every request carries the
 * shared auth headers. The constructor builds the SSL context once, and createConnection reuses it
 * for every image.
 */
package com.norlemex.android.http.ssl;

import android.content.Context;
import android.net.Uri;

import com.norlemex.android.http.interceptor.RequestSigningInterceptor;
import com.network.http.client.ssl.SslUtils;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class PinnedImageDownloader extends BaseImageDownloader {
    private String tag = PinnedImageDownloader.class.getSimpleName();

    public PinnedImageDownloader(Context context) {
        super(context);
        initSslContext(context);
    }

    /**
     * The initializer runs before the constructor body, so this null does not overwrite the
     * context that initSslContext sets.
     */
    private SSLContext sslContext = null;

    @Override
    protected HttpURLConnection createConnection(String uri, Object extra) throws IOException {
        // Percent-encodes every character outside the allowed set while keeping URL structure and
        // existing % escapes. For example, "a b.png" becomes "a%20b.png".
        uri = Uri.encode(uri, "@#&=*+-_.,:!?()/~'%");
        URL url = new URL(uri);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if(conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            https.setHostnameVerifier(new SslUtils.SslHostnameVerifier());
            // Without a context, the platform default socket factory stays in place, but the
            // custom hostname verifier still applies.
            if (sslContext != null) {
                HttpsURLConnection cns = (HttpsURLConnection) conn;
                cns.setSSLSocketFactory(sslContext.getSocketFactory());
            }
        }


        // Attach the shared request headers, if any
        HashMap<String,String> headers = RequestSigningInterceptor.getAuthHeaders();
        // With no shared headers, the connection goes out with only the timeouts and SSL settings.
        if (headers == null || headers.size() == 0) {
            return conn;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
        return conn;
    }
    /**
     * 安全证书初始化
     */
    public SSLContext initSslContext(final Context context){
        // An AssertionError while building the context is swallowed, which leaves sslContext null.
        try {
            this.sslContext = SslCertificates.createSslContext(context);
        } catch (AssertionError e) { }
        return this.sslContext;
    }
}
