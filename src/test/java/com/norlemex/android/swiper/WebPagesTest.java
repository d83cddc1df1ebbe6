package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.norlemex.android.bean.UserItemBean;
import com.norlemex.android.config.WebConstants;
import com.norlemex.android.util.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web pages open with their headers and the server serves them; a page's JS call
 * reaches the app and is answered; the customer-service chat opens for the merchant.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    static ShadowWebView web(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.help_webview));
    }

    /** What the server answers the page the WebView loads, with the headers it sends. */
    static String fetch(ShadowWebView web) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> h : web.getLastAdditionalHttpHeaders().entrySet()) {
            page.setRequestProperty(h.getKey(), h.getValue());
        }
        assertEquals(200, page.getResponseCode());
        InputStream in = page.getInputStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return text;
    }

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
        final Intent loggedIn = AppTestSupport.logIn();
        final Activity main = AppTestSupport.open(AppTestSupport.MAIN_SCREEN, loggedIn);
        main.findViewById(R.id.main_user_bottom_layout).performClick();
        AppTestSupport.waitFor("the user tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridView items = (GridView) main.findViewById(R.id.mine_gridview_items);
                return items != null && items.getAdapter() != null && items.getAdapter().getCount() > 0;
            }
        });
        shadowOf(main).clearNextStartedActivities();

        // 常见问题: the server's page, with the client's Date header.
        clickUserItem(main, "CJWT");
        Activity faq = AppTestSupport.open("com.norlemex.android.swiper.WebViewActivity", started(main));
        ShadowWebView faqWeb = web(faq);
        assertTrue(faqWeb.getLastLoadedUrl(), faqWeb.getLastLoadedUrl().contains("/showHtml.action?appVersion=")
                && faqWeb.getLastLoadedUrl().endsWith("&html=faq-zft.html"));
        assertTrue(faqWeb.getLastAdditionalHttpHeaders().containsKey("Date"));
        assertTrue(fetch(faqWeb).contains("<html"));

        // 在线客服: the chat page for this merchant.
        clickUserItem(main, "ZXKF");
        Intent chatIntent = started(main);
        Activity chat = AppTestSupport.open(chatIntent.getComponent().getClassName(), chatIntent);
        String chatUrl = web(chat).getLastLoadedUrl();
        assertTrue(chatUrl, chatUrl.startsWith("https://www.sobot.com/chat/h5/index.html?") && chatUrl.contains("partnerId="));

        // The D0 protocol page needs the session: it goes in the session header.
        Activity d0 = AppTestSupport.open("com.norlemex.android.swiper.D0AuthMainActivity", loggedIn);
        d0.findViewById(R.id.tv_agreeprotocol_url_link).performClick();
        Intent protocolIntent = started(d0);
        Activity protocol = AppTestSupport.open(protocolIntent.getComponent().getClassName(), protocolIntent);
        ShadowWebView protocolWeb = web(protocol);
        assertTrue(protocolWeb.getLastLoadedUrl().contains("/showProtocol.action?"));
        assertTrue(protocolWeb.getLastAdditionalHttpHeaders().containsKey("WSSESSION"));
        assertTrue(fetch(protocolWeb).contains("<html"));

        // The money page's JS asks for its entry; the app answers the page with the server's URL.
        Intent money = new Intent(loggedIn).putExtra("title", "理财").putExtra("url", AppTestSupport.server().baseUrl() + "/showHtml.action?html=index.html");
        Activity manage = AppTestSupport.open("com.norlemex.android.swiper.webView.ManageMoneyWebActivity", money);
        final ShadowWebView manageWeb = web(manage);
        Object js = manageWeb.getJavascriptInterface("native");
        js.getClass().getMethod("itemIndex", String.class).invoke(js, "0");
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
        SessionManager.newSession("WebCreditCardActivity", 3000).put(WebConstants.urlKey, url);
        Activity card = AppTestSupport.open("com.norlemex.android.swiper.WebCreditCardActivity", loggedIn);
        WebView view = (WebView) card.findViewById(R.id.help_webview);
        String sameSite = AppTestSupport.server().baseUrl() + "/showHtml.action?html=wealth.html";
        web(card).getWebViewClient().shouldOverrideUrlLoading(view, sameSite);
        assertEquals(sameSite, web(card).getLastLoadedUrl());
        web(card).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/news.html");
        assertEquals(sameSite, web(card).getLastLoadedUrl());
    }
}
