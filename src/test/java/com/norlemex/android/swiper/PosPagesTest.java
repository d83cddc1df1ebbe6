/*
 * Tests the POS menu and the POS web view. Each test logs in through AppTestSupport and then opens
 * screens by class name. The first test checks that the menu grid has four entries and that each
 * one starts WebViewPOSActivity with a url containing /appMerchant/. The second test loads the
 * first entry's url and calls the view's WebViewClient directly: a link on the same site is
 * loaded, and a link to another host leaves the last loaded URL unchanged. The third test calls
 * the activity's public callback(int, String) by reflection on a thread named JavaBridge, the way
 * a page script would, and then expects the page to close and the user to be marked with
 * isPosMerchant.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each POS menu entry opens its page in the POS web view.
 */
@RunWith(RobolectricTestRunner.class)
public class PosPagesTest {

    @Test
    public void eachEntryOpensItsPage() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        // The attribute is set before the menu opens, so the menu reads it as it is built.
        AppTestSupport.currentUser().setAttribute("t1AllPassed", true);
        Activity menu = AppTestSupport.open("com.norlemex.android.swiper.IndexOfPosActivity", loggedIn);
        GridView grid = (GridView) menu.findViewById(R.id.index_gridview);
        assertEquals(4, grid.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // The clicked view comes straight from the adapter with no parent recycling, and both
            // the position and the id passed are i.
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            Intent page = shadowOf(menu).getNextStartedActivity();
            assertEquals("com.norlemex.android.swiper.WebViewPOSActivity", page.getComponent().getClassName());
            // The url is used as the failure message, so a failing entry shows which address it
            // carried.
            assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains("/appMerchant/"));
        }
    }

    @Test
    public void linksStayOnTheOpenedSite() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        AppTestSupport.currentUser().setAttribute("t1AllPassed", true);
        Activity menu = AppTestSupport.open("com.norlemex.android.swiper.IndexOfPosActivity", loggedIn);
        GridView grid = (GridView) menu.findViewById(R.id.index_gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        String url = shadowOf(menu).getNextStartedActivity().getStringExtra("url");
        Activity pos = AppTestSupport.open("com.norlemex.android.swiper.WebViewPOSActivity", new Intent(loggedIn).putExtra("url", url));
        WebView view = (WebView) pos.findViewById(R.id.help_webview);
        ShadowWebView web = shadowOf(view);
        // If the url has no merchantInfo.htm, replace returns it unchanged, and the check still
        // uses an address on the same site.
        String sameSite = url.replace("merchantInfo.htm", "queryBindingWechatList.htm");
        web.getWebViewClient().shouldOverrideUrlLoading(view, sameSite);
        assertEquals(sameSite, web.getLastLoadedUrl());
        // A foreign host is not loaded, so the last loaded URL stays at the same-site one.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/news.html");
        assertEquals(sameSite, web.getLastLoadedUrl());
    }

    @Test
    public void merchantStatusFromThePageIsKept() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        final Activity pos = AppTestSupport.open("com.norlemex.android.swiper.WebViewPOSActivity",
                new Intent(loggedIn).putExtra("url", AppTestSupport.server().baseUrl() + "/h5/appMerchant/appUserInfoValidate.htm"));
        // A one-slot array carries any throwable out of the anonymous Runnable, which can only
        // assign to an effectively final variable.
        final Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The arguments 4 and the empty string are the values the page would pass
                    // through the bridge.
                    pos.getClass().getMethod("callback", int.class, String.class).invoke(pos, 4, "");
                } catch (Throwable e) {
                    thrown[0] = e;
                }
            }
        }, "JavaBridge");
        bridge.start();
        // Joining before the assertion guarantees that thrown[0] holds its final value.
        bridge.join();
        // Method.invoke wraps whatever callback throws in an InvocationTargetException, whose
        // cause is that exception, so a null cause means callback threw nothing.
        assertEquals(null, thrown[0] == null ? null : thrown[0].getCause());
        AppTestSupport.waitFor("the page to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pos.isFinishing();
            }
        });
        assertEquals(true, AppTestSupport.currentUser().getAttribute("isPosMerchant"));
    }
}
