/*
 * Web screen whose page can call itemIndex through the native JavaScript bridge; index 0 fetches a
 * URL from the server and passes it back into the page by calling its getUrl function.
 */
package com.norlemex.android.swiper.webView;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.util.LogUtil;
import com.network.http.client.HttpClient;

public class ManageMoneyWebActivity extends HorProgressWebActivity {
    @JavascriptInterface
    public void itemIndex(String index) {
        LogUtil.debug(tag, "itemIndex: " + index);
        // Empty input and the literal string "null" are ignored; other non-numeric text makes
        // Integer.valueOf throw NumberFormatException.
        if (TextUtils.isEmpty(index) || "null".equals(index)) return;
        switch (Integer.valueOf(index)) {
            case 0:
                requestManageMoneyUrl();
                break;
            default:
                break;
        }
    }

    private void requestManageMoneyUrl() {
        HttpRequest request = new HttpRequest("/getUserPinAnUrl.action", true, true);
        request.setCancelable(false);
        request.setShowLoading(false);
        request.addCommonParams(this);
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int reqId, ApiResponse apiResponse, Object... objects) {
                if (apiResponse.success) {
                    final String url = apiResponse.data.getString("URL");
                    // evaluateJs touches the WebView, which must be used on the UI thread, so the
                    // call is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String action = String.format("getUrl('%s')", url);
                            evaluateJs(action);
                        }
                    });
                } else {
                    layer.showMessage(apiResponse.respMsg);
                }
            }

            @Override
            public void onFailure(int i, String s, int i1, Object... objects) {
                layer.showMessage(s);
            }
        });

    }

}
