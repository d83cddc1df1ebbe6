/*
 * Downloads an image on a background thread and decodes it scaled to fit a given view size,
 * reporting the result through a listener on the thread of a Handler made by the caller. It
 * requests the same URL twice: the first response is decoded only for its bounds to compute a
 * sample size, and the second is decoded into the Bitmap. A non-200 status, a null bitmap or any
 * exception ends in postFail. readInputStream is a separate helper that copies a stream into a
 * byte array.
 */
package com.norlemex.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;

import com.norlemex.android.http.Http;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.ui.UILayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 下载图片工具类
 */
public class BitmapDownloadUtil {

    private static String TAG = "BitmapDownloadUtil";

    /**
     * 下载图片的回调
     */
    public interface OnDownloadListener {
        void success(Bitmap bitmap);
        void fail(String message);
    }

    /**
     * 异步下载图片并回调
     * @param paramer 下载链接拼装参数
     * @param listener 下载回调
     */
    public static void asyncDownload(final int viewWidth, final int viewHeight, final String paramer, final OnDownloadListener listener, final UILayer ui) {
        Logger.i(TAG ,"asyncDownload");
        // Bound to the calling thread's Looper; a Handler made on a thread without a Looper
        // throws, so asyncDownload must be called from a thread such as the main thread.
        final Handler handler = new Handler();  //创建Handler对象
        Thread downBitmapThread = new Thread() { //创建下载图片的线程
            @Override
            public void run() {
                try {
                    // paramer is appended as given with no URL encoding, so it must already be
                    // valid inside a query string.
                    String strUrl = Http.BASE_URL+"/downloadImg.action?fileName=" + paramer + "&appVersion=" + MainApp.getAppVersion();
                    URL url = new URL(strUrl);
                    Logger.i(TAG, "url:" + strUrl);

                    //第一次打开连接
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(); //创建URL连接
                    httpURLConnection.setConnectTimeout(10 * 1000); //设置连接时长
                    httpURLConnection.setRequestMethod("GET");//设置请求方式
                    httpURLConnection.setRequestProperty("WSSESSION", ui.getSessionId());//设置请求头
                    // HTTP date format in GMT with a US locale, so day and month names are English
                    // whatever the device locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    httpURLConnection.setRequestProperty("Date", sdf.format(new Date()));//设置请求头
                    httpURLConnection.setDoInput(true);  //设置从网络读取数据
                    httpURLConnection.connect();   //建立连接

                    int resCode = httpURLConnection.getResponseCode();  //获取返回码
                    Logger.i(TAG,"resCode:" + resCode);
                    if (resCode == HttpURLConnection.HTTP_OK) {//只有成功时才拿数据
                        Logger.i("xsw","控件宽：" + viewWidth + "    控件高：" + viewHeight);
                        //添加用于计算缩放比的代码begin
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds set, decodeStream only fills outWidth and
                        // outHeight and allocates no pixels.
                        options.inJustDecodeBounds = true;
                        Rect rect = new Rect();
                        rect.bottom = 10;
                        rect.right = 10;
                        rect.top = 10;
                        rect.left = 10;

                        BitmapFactory.decodeStream(httpURLConnection.getInputStream(), null,
                                options);
                        int outWidth = options.outWidth;
                        int outHeight = options.outHeight;
                        Logger.i("xsw","图片宽：" + outWidth + "    图片高：" + outHeight);

                        double scale = 1;  //缩放比灭有时就是1
                        // For a 1200x800 image in a 300x400 view the ratios are 4.0 and 2.0, so
                        // scale becomes 4.0; an image smaller than the view both ways keeps scale
                        // 1.
                        double scaleWidth = (double) outWidth /viewWidth;
                        double scaleHeight = (double) outHeight /viewHeight;

                        if (Math.max(scaleWidth,scaleHeight)>1){//缩放比大于1时取较大者
                            scale = scaleWidth >= scaleHeight ?scaleWidth:scaleHeight;

                        }

                        // A 500x300 image in a 300x400 view gives 1.67, rounded up to 2;
                        // BitmapFactory uses the nearest power of two at or below inSampleSize, so
                        // 3 acts as 2.
                        int ceil = (int) Math.ceil(scale);  //对float形式的缩放比进行向上取整
                        Logger.i("xsw","计算出来的缩放比为：" + ceil);

                        //添加用于计算缩放比的代码end
                        options.inSampleSize = ceil;
                        // Must be cleared before the second decode, or it would again return only
                        // the bounds.
                        options.inJustDecodeBounds = false;
                        //关闭第一次打开连接
                        httpURLConnection.disconnect();

                        //第二次打开链接
                        HttpURLConnection httpURLConnection2 = (HttpURLConnection) url.openConnection(); //创建URL连接
                        httpURLConnection2.setConnectTimeout(10 * 1000); //设置连接时长
                        httpURLConnection2.setRequestMethod("GET");//设置请求方式
                        httpURLConnection2.setRequestProperty("WSSESSION", ui.getSessionId());//设置请求头
                        // The same formatter is reused; its time zone is already GMT.
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        httpURLConnection2.setRequestProperty("Date", sdf.format(new Date()));//设置请求头
                        httpURLConnection2.setDoInput(true);  //设置从网络读取数据
                        httpURLConnection2.connect();   //建立连接
                        int resCode2 = httpURLConnection2.getResponseCode();  //获取返回码
                        if (resCode2 == HttpURLConnection.HTTP_OK) {//只有成功时才拿数据
                            // Decoded with the inSampleSize worked out from the first response.
                            final Bitmap bitmap = BitmapFactory.decodeStream(httpURLConnection2.getInputStream(), null,
                                    options);//传入网络流，进行解析
                            Logger.i(TAG, "bitmap:" + bitmap + "    is bitmap null?  " + (bitmap == null));
                            if (bitmap != null) {
                                // Success is delivered on the handler's thread, not the download
                                // thread; a null listener is skipped.
                                handler.post(new Runnable() { //使用handler
                                    @Override
                                    public void run() {
                                        Logger.i(TAG, "run");
                                        if (listener != null) {
                                            listener.success(bitmap); //下载成功并回调
                                            Logger.i("xsw",TAG + "  回调listener.success(bitmap)");
                                        }
                                    }
                                });
                            } else {
                                Logger.i("xsw","bitmap 为null 返回默认图片");
                                postFail(handler, listener, "bitmap is null");
                            }
                        }else {
                            Logger.i("xsw","第二次打开链接 非200 返回默认图片");
                            postFail(handler, listener, "response code " + resCode2);
                        }
                        // Reached only when the second request completes without an exception,
                        // after the result has been posted.
                        httpURLConnection2.disconnect();
                    }else {
                        Logger.i("xsw","第一次打开链接 非200 返回默认图片");
                        postFail(handler, listener, "response code " + resCode);
                    }
                } catch (Exception e) { //有错误发生执行
                    // Catches every exception, from URL building, connecting and decoding alike,
                    // and reports its text to the listener.
                    e.printStackTrace();
                    Logger.i("xsw","Exception 返回默认图片");
                    postFail(handler, listener, e.toString());
                }
            }
        };
        downBitmapThread.start();   //启动线程

    }

    /**
     * Posts so that fail runs on the handler's thread; with a null listener nothing is called.
     */
    private static void postFail(Handler handler, final OnDownloadListener listener, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.fail(message);
                }
            }
        });
    }


    /**
     * Reads 1 KB chunks until read returns -1; an IOException stops the copy and returns the bytes
     * read so far, and the stream is not closed here.
     */
    public static byte[] readInputStream(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;// temporary length
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

}
