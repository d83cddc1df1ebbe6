/*
 * Intercepts WebView loads. For HTTPS URLs whose host ends with one of the cookie domains, it
 * refetches the resource through HttpsURLConnection with the pinned SSL context. The page's
 * headers and WebView's cookies are copied onto the new request, any Set-Cookie replies are
 * written back to WebView's cookie store, and the body stream is returned to the page. Returning
 * null leaves the load to WebView's own stack.
 */
package com.norlemex.android.http.ssl;

import android.annotation.TargetApi;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norlemex.android.config.DomainConstants;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.webView.HeaderHandler;
import com.network.http.client.ssl.SslUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

/**
 * Sends HTTPS GET requests for cookie domains through HttpsURLConnection with the pinned SSL context
 * instead of WebView's own network stack.
 */
public class PinnedWebViewClient extends WebViewClient implements HeaderHandler {

    /**
     * Built once per client from the application instance. An AssertionError while building it
     * leaves it null.
     */
    private SSLContext sslContext = null;

    public PinnedWebViewClient() {
        try {
            this.sslContext = SslCertificates.createSslContext(MainApp.getInstance());
        } catch (AssertionError e) { }
    }

    /**
     * This older overload carries no method or headers, so every URL is treated as a GET with no
     * page headers.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return interceptPinnedRequest(Uri.parse(url), null);
    }

    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A POST's body never reaches this method, so only a GET is rebuilt; WebView sends the others itself.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptPinnedRequest(request.getUrl(), request.getRequestHeaders());
    }

    private WebResourceResponse interceptPinnedRequest(Uri url, Map<String, String> headers) {
        // A null URL or any non-HTTPS scheme is loaded by WebView itself.
        if (url == null || !url.toString().startsWith("https:")) {
            return null;
        }

        boolean cookieHost = false;
        for (String domain : DomainConstants.cookieDomains) {
            // This is a suffix match: the host "api.example.com" matches the domain "example.com".
            if (url.getHost().endsWith(domain)) {
                cookieHost = true;
                break;
            }
        }
        if (!cookieHost) {
            return null;
        }

        try {
            // Rebuild the request with pinning, with the page's headers and WebView's cookies for the URL
            URL httpsUrl = new URL(url.toString());
            HttpsURLConnection urlConnection = (HttpsURLConnection) httpsUrl.openConnection();
            urlConnection.setHostnameVerifier(new SslUtils.SslHostnameVerifier());
            if (sslContext != null) {
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    urlConnection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            String cookies = CookieManager.getInstance().getCookie(url.toString());
            if (cookies != null) {
                urlConnection.setRequestProperty("Cookie", cookies);
            }
            InputStream is = urlConnection.getInputStream();
            // WebView does not read the cookies of a response it did not fetch: they go to its store here.
            for (int i = 1; urlConnection.getHeaderFieldKey(i) != null; i++) {
                if ("Set-Cookie".equalsIgnoreCase(urlConnection.getHeaderFieldKey(i))) {
                    CookieManager.getInstance().setCookie(url.toString(), urlConnection.getHeaderField(i));
                }
            }

            String encoding = null;
            String mime = urlConnection.getContentType();

            // Clean up the MIME type
            if (mime != null && mime.contains(";")) {
                for (String param : mime.split(";")) {
                    param = param.trim();
                    if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                        encoding = param.substring(8).trim().replace("\"", "");
                    }
                }
                mime = mime.split(";")[0].trim();
            }

            // With no Content-Type the page gets "text/html". With no charset parameter the
            // encoding stays null.
            return new WebResourceResponse(mime == null ? "text/html" : mime, encoding, is);
        } catch (SSLHandshakeException e) {
            e.printStackTrace();

            // Return an empty response on SSL failures
            return new WebResourceResponse(null, null, null);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Malformed URLs and other I/O failures return null, so WebView loads the URL itself.
        return null;
    }

    /**
     * Headers passed here are not stored. interceptPinnedRequest takes its headers only from each
     * WebResourceRequest.
     */
    @Override
    public void applyHeaders(HashMap<String, String> customHeaders) {
    }
}
