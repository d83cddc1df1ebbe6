/*
 * Drives the app's web screens under Robolectric and checks what they load, what reaches a server
 * and what answers a page's script. In the first two tests a user-tab entry or link is clicked,
 * started() picks up the intent it queued, AppTestSupport.open builds that screen, and web()
 * returns the shadow of its WebView, which records the last URL, headers and evaluated script.
 * fetch() then replays that URL and its headers against the test server. The last test builds a
 * local HTTPS site with a freshly generated certificate, plus a CONNECT proxy and a JVM-wide
 * ProxySelector that routes the pinned host through it. It then injects a matching SSLContext into
 * PinnedWebViewClient by reflection. The selector is global state, so it is restored in finally.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.GridView;

import com.norlemex.android.bean.UserItemBean;
import com.norlemex.android.config.WebConstants;
import com.norlemex.android.http.ssl.PinnedWebViewClient;
import com.norlemex.android.util.SessionManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web pages open with their headers and the server serves them; a page's JS call
 * reaches the app and is answered; the customer-service chat opens for the merchant.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Every web screen here keeps its WebView under help_webview; the returned shadow holds what
     * that view was asked to load, which is what the tests assert on.
     */
    static ShadowWebView web(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.help_webview));
    }

    /** What the server answers the page the WebView loads, with the headers it sends. */
    static String fetch(ShadowWebView web) throws Exception {
        // The shadow WebView fetches nothing itself, so the page is requested again with
        // HttpURLConnection; the extra headers are copied so the server sees the same Date or
        // session header the WebView was given.
        HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> h : web.getLastAdditionalHttpHeaders().entrySet()) {
            page.setRequestProperty(h.getKey(), h.getValue());
        }
        // getResponseCode sends the request, so a non-200 answer fails the test before the body is
        // read.
        assertEquals(200, page.getResponseCode());
        InputStream in = page.getInputStream();
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token; an empty body makes next() throw NoSuchElementException.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return text;
    }

    /**
     * The one-slot array lets the anonymous Callable hand the intent out, since it can capture
     * only final locals; the condition becomes true once getNextStartedActivity returns a non-null
     * intent, and that intent is returned.
     */
    static Intent started(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        AppTestSupport.waitFor("a page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /**
     * Finds the entry by its bean code rather than its position, builds its view through the
     * adapter and fires performItemClick with the index as both position and id; if no entry has
     * the code the test fails with an AssertionError.
     */
    static void clickUserItem(Activity main, String code) {
        GridView items = (GridView) main.findViewById(R.id.mine_gridview_items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (code.equals(((UserItemBean) items.getAdapter().getItem(i)).getCode())) {
                View item = items.getAdapter().getView(i, null, items);
                items.performItemClick(item, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + code);
    }

    @Test
    public void pagesOpenWithHeadersJsIsAnsweredAndChatOpens() throws Exception {
        // The logged-in intent is reused below for every screen opened directly, so each opens as
        // the same user.
        final Intent loggedIn = AppTestSupport.logIn();
        final Activity main = AppTestSupport.open(AppTestSupport.MAIN_SCREEN, loggedIn);
        // The click switches to the user tab, whose grid may fill later, hence the wait for an
        // adapter with at least one entry.
        main.findViewById(R.id.main_user_bottom_layout).performClick();
        AppTestSupport.waitFor("the user tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridView items = (GridView) main.findViewById(R.id.mine_gridview_items);
                return items != null && items.getAdapter() != null && items.getAdapter().getCount() > 0;
            }
        });
        // Drops intents queued so far, so started(main) below returns the screen the clicked entry
        // opens and not an earlier one.
        shadowOf(main).clearNextStartedActivities();

        // 常见问题: the server's page, with the client's Date header.
        clickUserItem(main, "CJWT");
        Activity faq = AppTestSupport.open("com.norlemex.android.swiper.WebViewActivity", started(main));
        ShadowWebView faqWeb = web(faq);
        // The URL must carry appVersion and end with the faq html parameter; passing the URL as
        // the message shows it on failure.
        assertTrue(faqWeb.getLastLoadedUrl(), faqWeb.getLastLoadedUrl().contains("/showHtml.action?appVersion=")
                && faqWeb.getLastLoadedUrl().endsWith("&html=faq-zft.html"));
        assertTrue(faqWeb.getLastAdditionalHttpHeaders().containsKey("Date"));
        // fetch asserts a 200 answer, so this also proves the server serves the page for that URL
        // and header set.
        assertTrue(fetch(faqWeb).contains("<html"));

        // 在线客服: the chat page for this merchant.
        clickUserItem(main, "ZXKF");
        Intent chatIntent = started(main);
        // The chat screen's class is taken from the intent's component, so the test follows
        // whatever screen the entry starts.
        Activity chat = AppTestSupport.open(chatIntent.getComponent().getClassName(), chatIntent);
        String chatUrl = web(chat).getLastLoadedUrl();
        // Only the URL is checked: an https chat address on the external host with a partnerId
        // query parameter; that page is never fetched.
        assertTrue(chatUrl, chatUrl.startsWith("https://www.sobot.com/chat/h5/index.html?") && chatUrl.contains("partnerId="));

        // The D0 protocol page needs the session: it goes in the session header.
        Activity d0 = AppTestSupport.open("com.norlemex.android.swiper.D0AuthMainActivity", loggedIn);
        d0.findViewById(R.id.tv_agreeprotocol_url_link).performClick();
        Intent protocolIntent = started(d0);
        Activity protocol = AppTestSupport.open(protocolIntent.getComponent().getClassName(), protocolIntent);
        ShadowWebView protocolWeb = web(protocol);
        assertTrue(protocolWeb.getLastLoadedUrl().contains("/showProtocol.action?"));
        assertTrue(protocolWeb.getLastAdditionalHttpHeaders().containsKey("WSSESSION"));
        // fetch sends the recorded headers, WSSESSION among them, so the 200 check covers a
        // request made with the session.
        assertTrue(fetch(protocolWeb).contains("<html"));

        // The money page's JS asks for its entry; the app answers the page with the server's URL.
        Intent money = new Intent(loggedIn).putExtra("title", "理财").putExtra("url", AppTestSupport.server().baseUrl() + "/showHtml.action?html=index.html");
        // The intent copies the login extras and adds a title and a url pointing at the test
        // server's index page.
        Activity manage = AppTestSupport.open("com.norlemex.android.swiper.webView.ManageMoneyWebActivity", money);
        final ShadowWebView manageWeb = web(manage);
        // The bridge is registered under the name "native"; invoking itemIndex by reflection plays
        // the page's script calling it with index "0".
        Object js = manageWeb.getJavascriptInterface("native");
        js.getClass().getMethod("itemIndex", String.class).invoke(js, "0");
        // The app answers the page later, so the test waits until the shadow has recorded an
        // evaluated script.
        AppTestSupport.waitFor("the page's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manageWeb.getLastEvaluatedJavascript() != null;
            }
        });
        assertEquals("javascript:getUrl('" + AppTestSupport.server().baseUrl() + "/showHtml.action?html=wealth.html&userId="
                + AppTestSupport.LOGIN_NAME + "')", manageWeb.getLastEvaluatedJavascript());
    }

    @Test
    public void creditCardLinksStayOnThePageSite() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        String url = AppTestSupport.server().baseUrl() + "/showHtml.action?html=index.html";
        // The start page goes into a session keyed by the screen's simple name before the screen
        // opens; the 3000 is passed to SessionManager as given.
        SessionManager.newSession("WebCreditCardActivity", 3000).put(WebConstants.urlKey, url);
        Activity card = AppTestSupport.open("com.norlemex.android.swiper.WebCreditCardActivity", loggedIn);
        WebView view = (WebView) card.findViewById(R.id.help_webview);
        String sameSite = AppTestSupport.server().baseUrl() + "/showHtml.action?html=wealth.html";
        // The client's shouldOverrideUrlLoading is called directly; a URL on the test server's own
        // host is loaded in the same WebView, so it becomes the last loaded URL.
        web(card).getWebViewClient().shouldOverrideUrlLoading(view, sameSite);
        assertEquals(sameSite, web(card).getLastLoadedUrl());
        // A link to another host leaves the last loaded URL at the same-site page, so the WebView
        // did not load it.
        web(card).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/news.html");
        assertEquals(sameSite, web(card).getLastLoadedUrl());
    }

    /** A request as WebView hands it to its client. */
    static WebResourceRequest webRequest(final String method, final String url, final Map<String, String> headers) {
        // Every request built here reports a main frame, no redirect and no gesture, together with
        // the given method, URL and headers map; the map is the caller's own object.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Copies one side of a tunnel to the other until it closes. */
    static void pump(final InputStream from, final OutputStream to) {
        // One thread copies one direction, so a tunnel needs two pump calls; daemon threads let
        // the JVM exit while tunnels are still open.
        Thread copy = new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    // Copies in 4096-byte chunks and flushes each one so the other peer gets TLS
                    // records at once; end of stream or an IOException ends the loop.
                    for (int n; (n = from.read(buffer)) > 0; ) {
                        to.write(buffer, 0, n);
                        to.flush();
                    }
                } catch (IOException e) {
                    // the tunnel closed
                } finally {
                    try {
                        // Closing the target when the source ends passes the end of that direction
                        // on to the other peer.
                        to.close();
                    } catch (IOException e) {
                        // already closed
                    }
                }
            }
        };
        copy.setDaemon(true);
        copy.start();
    }

    @Test
    public void pinnedPagesGoOutWithTheirHeadersAndCookies() throws Exception {
        // The cookie domain's site, with its own certificate, which the client pins here.
        File keyFile = File.createTempFile("site", ".p12");
        // Deleting the empty temp file leaves only a fresh unique path where keytool creates the
        // keystore.
        keyFile.delete();
        // The JDK's keytool makes a 2048-bit RSA key pair and a self-signed certificate whose CN
        // and SAN both name the pinned host, valid for two days, in PKCS12; the test requires exit
        // code 0.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "site",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=www.norlemex.com", "-ext", "SAN=dns:www.norlemex.com",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", "secret123",
                "-keypass", "secret123").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream keyIn = new FileInputStream(keyFile);
        keys.load(keyIn, "secret123".toCharArray());
        keyIn.close();
        // The keystore is now in memory, so the file is removed at once.
        keyFile.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret123".toCharArray());
        SSLContext siteTls = SSLContext.getInstance("TLS");
        // The site's TLS context presents the generated key; null trust managers and random source
        // leave those at their defaults.
        siteTls.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The client's trust comes from this keystore alone, so the client context accepts the
        // site's own certificate without the platform trust store.
        trust.init(keys);
        SSLContext pinned = SSLContext.getInstance("TLS");
        pinned.init(null, trust.getTrustManagers(), null);

        // The site answers a page that sets a cookie, and keeps what each request brought.
        final List<String> seen = new CopyOnWriteArrayList<>();
        // Loopback on port 0 lets the system pick a free port; a backlog of 0 uses the default.
        HttpsServer site = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(siteTls));
        site.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Each request's method, Cookie and Date are recorded; the handler runs on the
                // server's thread while the test reads the list, hence CopyOnWriteArrayList.
                seen.add(exchange.getRequestMethod() + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
                        + " date=" + exchange.getRequestHeaders().getFirst("Date"));
                byte[] page = "<html>账户</html>".getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                // The Set-Cookie header lets the test check that the client writes response
                // cookies back to CookieManager.
                exchange.getResponseHeaders().add("Set-Cookie", "step=2; Path=/");
                // The length is the UTF-8 byte count, not the character count, because the page
                // holds non-ASCII text.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        site.start();
        // The phone's way out: a proxy that opens a tunnel to the site for each CONNECT.
        final int sitePort = site.getAddress().getPort();
        // The proxy listens on loopback on a free port with a backlog of 5.
        final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread tunnels = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // One connection is handled at a time: each accepted socket gets its
                        // tunnel threads and the loop goes straight back to accept.
                        Socket in = proxy.accept();
                        InputStream request = in.getInputStream();
                        // Reads the CONNECT request a byte at a time, shifting each byte into
                        // last, until the last four bytes are CR LF CR LF, the blank line that
                        // ends HTTP headers; the target host in the request is ignored.
                        for (int last = 0, c; (c = request.read()) >= 0; ) {
                            last = (last << 8 | c) & 0xFFFFFFFF;
                            if (last == 0x0D0A0D0A) {
                                break;
                            }
                        }
                        // After this 200 reply the client starts TLS over the same socket.
                        in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                        // Every tunnel leads to the local site, whatever host the CONNECT named.
                        Socket out = new Socket(InetAddress.getLoopbackAddress(), sitePort);
                        // Reading single bytes above consumed nothing past the headers, so the TLS
                        // bytes that follow reach the site whole.
                        pump(request, out.getOutputStream());
                        pump(out.getInputStream(), in.getOutputStream());
                    }
                } catch (IOException e) {
                    // the proxy closed
                }
            }
        };
        tunnels.setDaemon(true);
        tunnels.start();
        // The default ProxySelector is JVM-wide, so the current one is kept and put back in
        // finally.
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the pinned host goes through the proxy; every other URI, the test server's
                // included, connects directly.
                return Collections.singletonList("www.norlemex.com".equals(uri.getHost())
                        ? new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            PinnedWebViewClient client = new PinnedWebViewClient();
            // The client's sslContext field is replaced by reflection with the context built from
            // the generated keystore, so its TLS handshake with the local site succeeds.
            Field pin = PinnedWebViewClient.class.getDeclaredField("sslContext");
            pin.setAccessible(true);
            pin.set(client, pinned);
            // Seeds the WebView cookie store; the site must then receive sid=abc123 in its Cookie
            // header.
            CookieManager.getInstance().setCookie("https://www.norlemex.com/", "sid=abc123");
            Map<String, String> headers = new HashMap<>();
            headers.put("Date", "Mon, 01 Jan 2024 00:00:00 GMT");

            // A page opened with its headers, on the WebView's login cookie.
            WebResourceResponse page = client.shouldInterceptRequest((WebView) null,
                    webRequest("GET", "https://www.norlemex.com/account.html", headers));
            assertEquals("<html>账户</html>", new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next());
            assertEquals("text/html", page.getMimeType());
            // Exactly one request reached the site: a GET carrying the seeded cookie and the Date
            // header passed in the request.
            assertEquals(Collections.singletonList("GET cookie=sid=abc123 date=Mon, 01 Jan 2024 00:00:00 GMT"), seen);
            // The cookie the page set is the WebView's for the next request.
            assertTrue(CookieManager.getInstance().getCookie("https://www.norlemex.com/"),
                    CookieManager.getInstance().getCookie("https://www.norlemex.com/").contains("step=2"));

            // A form sent by POST is the WebView's to send: its body never reaches the client.
            assertNull(client.shouldInterceptRequest((WebView) null, webRequest("POST", "https://www.norlemex.com/submit.action", headers)));
            // Still one entry: the POST returned null and sent nothing to the site.
            assertEquals(1, seen.size());
        } finally {
            // The global selector is restored first, then the proxy closed and the site stopped,
            // so later tests connect directly again.
            ProxySelector.setDefault(before);
            proxy.close();
            site.stop(0);
        }
    }
}
