/*
 * Sends blocking HTTP GET and POST requests with HttpURLConnection and returns either the whole
 * response body or a short numeric code as a string. getUrl and postUrl share the same timeouts,
 * headers and error mapping. A 200 reply yields the body. A refused connection or unknown host
 * yields "100", a timeout yields "102", and any other I/O failure or status yields "500".
 * fetchFullUrl builds a GET URL by appending the map as a query string through MapToString.
 */
package com.zaldalia.P84.lib.WebAPI;

import com.zaldalia.P84.lib.util.DCCharUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;

import java.net.SocketTimeoutException;

/**
 * 抽象类
 */
public abstract class AbstractWebAPI {

    /**
     * Connect and read timeouts are 60 000 ms each, and both request methods apply them.
     */
    private final int connectionTimeOut = 60 * 1000;
    private final int SoTimeout = 60 * 1000;
    private final int OK = 200;
    private String TAG = "AbstractWebAPI";

    /**
     * @param root     根目录
     * @param relative 相对目录
     * @return serviceError
     */
    protected String getUrl(String root, String relative) {

        HttpURLConnection httpUrlConnection = null;
        BufferedReader read = null;

        String serviceError = "";
        String serverString = "";

        try {

            // The two parts are joined exactly as given, so the separator must already be present.
            // An unparsable result throws MalformedURLException, which is an IOException and so
            // gives "500".
            String path = root + relative;
            DCCharUtils.showLogD(TAG, path);
            URL url = new URL(path);
            httpUrlConnection = (HttpURLConnection) url.openConnection();

            httpUrlConnection.setRequestProperty("accept", "*/*");
            httpUrlConnection.setRequestProperty("connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setConnectTimeout(connectionTimeOut);
            httpUrlConnection.setReadTimeout(SoTimeout);
            httpUrlConnection.connect();

            // getInputStream throws an IOException for error statuses, so those replies end in the
            // IOException branch rather than in the else below.
            read = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));

            // Only exactly 200 counts as success; statuses such as 204 or 3xx return "500".
            if (httpUrlConnection.getResponseCode() == OK) {
                String lines;
                while ((lines = read.readLine()) != null) {
                    // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                    serverString += lines;
                }
                serviceError = serverString;
            } else {
                serviceError = "500";
            }

        } catch (ConnectException e) {
            // ConnectException, SocketTimeoutException and UnknownHostException all subclass
            // IOException, so they are caught ahead of it to keep their own codes.
            e.printStackTrace();
            serviceError = "100";// 连接服务器失败
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            serviceError = "102";// 连接超时
        } catch (UnknownHostException e) {
            e.printStackTrace();
            serviceError = "100";
        } catch (IOException e) {
            e.printStackTrace();
            serviceError = "500";
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            if (read != null) {
                try {
                    read.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DCCharUtils.showLogD(TAG, serviceError);
        return serviceError;
    }

    /**
     * Writes parms as the raw request body, sent with a form-urlencoded content type. path must be
     * a complete URL, and results map to codes the same way as in getUrl.
     */
    protected String postUrl(String path, String parms) {

        HttpURLConnection httpUrlConnection = null;
        PrintWriter writer = null;
        BufferedReader read = null;
        String serviceError = "";
        try {
            DCCharUtils.showLogD(TAG, path + "   " + parms);
            URL url = new URL(path);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setConnectTimeout(connectionTimeOut);
            httpUrlConnection.setReadTimeout(SoTimeout);

            httpUrlConnection.setRequestProperty("accept", "*/*");
            httpUrlConnection.setRequestProperty("connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlConnection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

            // Output must be enabled before getOutputStream is called, and the method must be set
            // before the connection starts.
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);

            httpUrlConnection.setRequestMethod("POST");

            writer = new PrintWriter(httpUrlConnection.getOutputStream());
            writer.print(parms);
            // Flushing sends the body before the response is read.
            writer.flush();

            String totalString = "";
            read = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
            if (httpUrlConnection.getResponseCode() == OK) {
                String lines;
                while ((lines = read.readLine()) != null) {
                    totalString += lines;
                    DCCharUtils.showLogD(TAG, lines);
                }

                serviceError = totalString;

            } else {
                serviceError = "500";
            }
        } catch (ConnectException e) {
            e.printStackTrace();
            serviceError = "100";
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            serviceError = "102";
        } catch (UnknownHostException e) {
            e.printStackTrace();
            serviceError = "100";
        } catch (IOException e) {
            e.printStackTrace();
            serviceError = "500";
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            if (read != null) {
                try {
                    read.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        DCCharUtils.showLogD(TAG, "serviceError:" + serviceError);
        return serviceError;
    }

    /**
     * For a null map, root is returned unchanged. Otherwise "&" is added when root already has a
     * query and "?" when it does not, so root "a?x=1" with {y:"2"} gives "a?x=1&y=2".
     */
    public String fetchFullUrl(String root, Map<String, String> param) {

        return param == null ? root + "" : (root.contains("?") ? root + "&" : root + "?") + MapToString(param);
    }

    /**
     * Each value is encoded as UTF-8 form data while keys are left as they are, and a null value
     * counts as empty. For example, {a:"x y", b:null} builds "a=x+y&b=&" in the map's iteration
     * order.
     */
    private String MapToString(Map<String, String> map) {

        String valueString = "";
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                valueString += entry.getKey() + "=" + URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "utf-8");
                valueString += "&";
            }


            // This cuts the trailing "&". For an empty map, subSequence(0, -1) throws and the
            // generic catch lets the empty string be returned.
            return (String) valueString.subSequence(0, valueString.length() - 1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return valueString;
    }
}
