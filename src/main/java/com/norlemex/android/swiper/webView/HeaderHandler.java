/*
 * Receives extra request headers from AbsWebViewActivity before a POST load.
 */
package com.norlemex.android.swiper.webView;

import java.util.HashMap;

public interface HeaderHandler {
    void applyHeaders(HashMap<String, String> headers);
}
