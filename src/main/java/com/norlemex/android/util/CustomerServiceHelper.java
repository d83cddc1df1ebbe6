/*
 * Opens the customer service chat for the logged-in user. Without a session it only sends the user
 * to login. Otherwise it shows the loading dialog and posts to the user info endpoint. On success
 * it opens a chat web page in RobotChatWebActivity and passes the user's id and account details as
 * parameters. Both callbacks dismiss the dialog, and a failure or a refused response is shown as a
 * message.
 */
package com.norlemex.android.util;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.swiper.webView.RobotChatWebActivity;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceHelper {
    public static void openCustomerService(BaseActivity activity, LoadingDialog loadingDialog){
        if(activity.getSession() == null){
            activity.gotoLogin();
            return;
        }

        loadingDialog.show();
        new RequestBuilder().setUrl("/userInfo.action").usePost().build()
                .execute(new HttpClient.ResponseCallback<ApiResponse>() {
                    @Override
                    public void onSuccess(int statusCode, ApiResponse responseData, Object... extras) {
                        loadingDialog.dismiss();
                        // When success is false, respMsg is shown and no page opens.
                        if (responseData.success) {
                            long uid = responseData.data.getLong("userId");
                            String merchantNo = responseData.data.getString("merchantNo");
                            String agencyName = responseData.data.getString("agencyName");
                            String agencySort = responseData.data.getString("agencySort");
                            String appVersion = responseData.data.getString("appVersion");

                            // The account details go into one JSON object, and its string form is
                            // sent as the params value; the catch only logs, so the chat still
                            // opens if a put fails.
                            JSONObject partnerInfos = new JSONObject();
                            try {
                                partnerInfos.put("商户号", merchantNo);
                                partnerInfos.put("所属代理商", agencyName);
                                partnerInfos.put("所属一级代理商", agencySort);
                                partnerInfos.put("客户端版本", appVersion);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String url = "https://www.sobot.com/chat/h5/index.html";
                            // After the title and two flags, the arguments alternate between names
                            // and values; partnerId and uname both come from the numeric userId,
                            // so 42 gives partnerId "42".
                            activity.openWebPage(url, "客服", false, false, RobotChatWebActivity.class,
                                    "sysNum", "YOUR_SOBOT_SYS_NUM",
                                    "partnerId", String.valueOf(uid),
                                    "uname", "用户" + uid,
                                    "params", partnerInfos.toString());
                        } else {
                            activity.showMessage(responseData.respMsg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String rawResponseData, int code, Object... extras) {
                        loadingDialog.dismiss();
                        // The raw response body is shown unchanged as the message.
                        activity.showMessage(rawResponseData);
                    }
                });
    }
}
