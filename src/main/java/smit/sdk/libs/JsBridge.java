/*
 * Connects native code to the script layer in a JsWebView. init loads a page that pulls in two
 * asset scripts, registerFunction installs named handlers the scripts can call, and callFunction
 * runs a script function and hands its reply to the JsCallback. Handlers route by name: buzzer
 * codes become "BuzzerLong" or "BuzzerShort" for the callback, LED codes drive BeepLedManager, and
 * other names pass their data straight through. init must run first, because registerFunction and
 * callFunction use webView without a null check.
 */
package smit.sdk.libs;

import android.content.Context;
import android.util.Log;

public class JsBridge
{
    private String tag = "JSBridge";
    /**
     * Must be set before script calls arrive. The firmware-progress and buzzer branches call it
     * without a null check, and the resulting exception is only logged.
     */
    private JsCallback callback;
    private BeepLedManager feedback = null;
    private JsWebView webView;
    private int maxRetries = 1;
    private int count = 0;

    public void setCallback(JsCallback callback)
    {
        this.callback = callback;
    }

    public interface JsCallback
    {
        public void onResult(String result);
    }

    public void init(JsWebView webView, Context context)
    {
        feedback = BeepLedManager.getInstance(context);
        this.webView = webView;

        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<head>");
        sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">");
        sb.append("<script src=\"file:///android_asset/js/file/cryptico.js\"></script>");
        sb.append("<script src=\"file:///android_asset/js/file/smit-sdk-js-v2.0.8.js\"></script>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("</body>");
        sb.append("</html>");
        // The page is built in memory and loaded with the asset folder as its base URL and UTF-8
        // encoding.
        webView.loadDataWithBaseURL("file:///android_asset", sb.toString(), "text/html",
                "utf-8", null);
    }

    public void registerFunction(final String name)
    {
        this.webView.registerFunction(name, new JsFunctionCallback()
        {
            @Override
            public void onCall(String data, JsResponseCallback callback)
            {
                Log.d(JsBridge.this.tag, "get data from js function：" + data);
                try
                {
                    // This test comes before the name checks, so a firmware-loading message that
                    // contains "count" goes to the callback whichever handler receives it.
                    if (data.contains("[updateFirmwareLoading]") && data.contains("count"))
                    {
                        JsBridge.this.callback.onResult(data);
                    }
                    else if (name.equals("LOG"))
                    {
                        Log.d(JsBridge.this.tag, "Log： " + data);
                    }
                    else if (name.equals("Buzzer"))
                    {
                        Log.e(JsBridge.this.tag, "Buzzer");
                        Log.e(JsBridge.this.tag, "data  " + data);
                        // data is parsed as decimal, so 0x58 arrives as "88" and 0x92 as "146". A
                        // non-numeric value throws and is caught below.
                        int data_num = Integer.parseInt(data);
                        if (data_num == 0)
                        { // 成功
                            Log.d(JsBridge.this.tag, "read card success!");
                        }
                        else if (data_num == 0x58)// 降级交易
                        {
                            Log.d(JsBridge.this.tag, "降级交易!");
                            JsBridge.this.callback.onResult("BuzzerLong");
                        }
                        else if (data_num == 0x92)// 刷卡超时
                        {
                            Log.d(JsBridge.this.tag, "刷卡超时!");
                            JsBridge.this.callback.onResult("BuzzerLong");
                        }
                        else
                        // 其他情况，统统归为失败
                        {
                            Log.d(JsBridge.this.tag, "刷卡失败!");
                            JsBridge.this.callback.onResult("BuzzerShort");
                        }
                    }
                    else if (name.equals("SM41LED"))
                    {
                        Log.e(JsBridge.this.tag, "SM41LED");
                        Log.e(JsBridge.this.tag, "SM41LED  " + data);
                        // Only values 0, 1 and 2 change the LEDs, and any other number is ignored.
                        // feedback must already have been set by init.
                        int data_num = Integer.parseInt(data);
                        if (data_num == 0)
                        {
                            Log.d(JsBridge.this.tag, "NFC上电成功!");
                            JsBridge.this.feedback.setLeds(false, false, true);

                        }
                        else if (data_num == 1)
                        {
                            Log.d(JsBridge.this.tag, "NFC读取卡数据成功!");
                            JsBridge.this.feedback.setLeds(false, true, true);
                        }
                        else if (data_num == 2)
                        {
                            Log.d(JsBridge.this.tag, "NFC读取卡数据失败!");
                            JsBridge.this.feedback.setLeds(true, false, false);
                        }

                    }
                    else if (JsBridge.this.callback != null)
                    {
                        // Reached only for names not matched above; the data is passed on
                        // unchanged.
                        JsBridge.this.callback.onResult(data);
                    }
                    else
                    {
                        Log.w(JsBridge.this.tag, "callback is null2");
                    }
                }
                catch (Exception e)
                {
                    // Parse errors and null callbacks are logged with the handler name instead of
                    // being rethrown.
                    Log.e(JsBridge.this.tag, "handle js function data failed: " + name, e);
                }
            }
        });
    }

    public void callFunction(String function, String data)
    {
        // The reply to this call goes to the shared JsCallback, so replies and results from
        // registered handlers reach the same listener.
        this.webView.callFunction(function, data, new JsResponseCallback()
        {
            @Override
            public void onResponse(String params)
            {
                Log.d(JsBridge.this.tag, "get data from js function interface：" + params);
                try
                {
                    if (JsBridge.this.callback != null)
                    {
                        JsBridge.this.callback.onResult(params);

                    }
                    else
                    {
                        Log.w(JsBridge.this.tag, "callback is null4");
                    }
                }
                catch (Exception e)
                {

                }
            }
        });
    }
}
