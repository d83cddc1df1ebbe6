/*
 * Decodes images at reduced size, draws text on bitmaps and writes them out as JPEG files.
 * processUploadImage chains the steps: decodeScaled samples the source file down toward a target
 * size, drawText can draw the app's version name on a copy, and saveBitmap compresses the result
 * to the destination path and recycles it. decodeSampled is a separate path that decodes a stream
 * at a size chosen from a view's current dimensions. A bitmap passed to drawText or saveBitmap
 * with recycle set is recycled there, so the caller must not use it afterwards.
 */
package com.norlemex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Uses imageView's laid-out size to pick the sample size, or decodes at full size when the
     * view is null or not yet measured. Throws IOException when the image bounds cannot be read or
     * when the full-size decode fails.
     */
    public static Bitmap decodeSampled(InputStream in, View imageView) throws IOException {
        int width = 0;
        int height = 0;
        if (imageView != null) {
            width = imageView.getWidth();
            height = imageView.getHeight();
        }
        Bitmap bitmap = null;
        if (width > 0 && height > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = new BufferedInputStream(in);
            in.mark(Integer.MAX_VALUE);
            BitmapFactory.decodeStream(in, null, options);
            in.reset();

            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IOException("图片处理异常...");
            }
            int oWidth = options.outWidth;
            int oHeight = options.outHeight;
            NorlemexLog.error("ImageUtils", "图片宽："+oWidth+"    图片高："+oHeight);
            // Both ratios are integer quotients converted to double, e.g. 4000/1000 = 4, 3000/500
            // = 6 and 1000/300 = 3.
            double widthRatio = oWidth / width;
            double heightRatio = oHeight / height;
            double scaleRatio = Math.max(widthRatio, heightRatio);
            // Either branch yields the larger ratio with a floor of 1: the 4 and 6 above give a
            // sample size of 6, and an image smaller than the view gives 1.
            scaleRatio = scaleRatio > 1 ? (widthRatio < heightRatio ? heightRatio : widthRatio) : 1.0;
            int scale = (int) Math.ceil(scaleRatio);
            NorlemexLog.error("ImageUtils", "计算出来的缩放比为："+scale);

            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeStream(in, null, options);
        } else {
            // Without usable view dimensions the whole image is decoded with no sampling.
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("图片处理异常...");
            }
        }
        return bitmap;
    }

    /**
     * Reads only the file's bounds first, then decodes with a sample size that brings the image
     * toward the larger target side. Returns null when the file cannot be decoded. Note that
     * height comes before width in the parameters.
     */
    public static Bitmap decodeScaled(String path, double height, double width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);//此行运行完后，options的宽高值为原始图片的宽高

        int oWidth = options.outWidth;//原始图片的宽
        int oHeight = options.outHeight;//原始图片的高
        //原始尺寸超出目标尺寸时才计算采样比例
        if (oHeight > height || oWidth > width) {

            // Only the larger target is used: a target 1280 high and 720 wide gives 1280.
            int scale = (int) ((height > width) ? height : width);

            //根据比率计算接近目标尺寸的样本值
            int wRatio = Math.round((float) oHeight / (float) scale);
            // wRatio comes from the original height and hRatio from the original width; for a 4000
            // wide by 3000 high original and a scale of 1280 they round to 2 and 3.
            int hRatio = Math.round((float) oWidth / (float) scale);

            //找到最接近样本值
            int inSamleSize = (wRatio <= hRatio) ? hRatio : wRatio;
            // The larger rounded ratio wins, 3 in the example. When the original already fits both
            // targets, inSampleSize keeps its default and the file decodes at full size.
            options.inSampleSize = inSamleSize;

        }
        //再次将标记 取为false，那么系统就会真正将图片加载到内存中
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and drops alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        NorlemexLog.error("ImageUtils", "原始图片的尺寸width="+oWidth+"\t height="+oHeight+"\t inSampleSize="+options.inSampleSize);

        return BitmapFactory.decodeFile(path, options);
    }

    public static void processUploadImage(String srcPath, String dstPath, double maxHeight, double maxWidth, boolean recycleFlag, Context mContext) {
        NorlemexLog.info("dev", "处理上传照片---高：" + maxHeight + " 宽：" + maxWidth + " 是否需要加水印--" + recycleFlag);
        Bitmap bitmap;
        if (recycleFlag) {
            // The text is drawn at size 60 in half-transparent white, at x 0 with its baseline on
            // the bottom edge, so it sits in the lower-left corner; drawText recycles the decoded
            // bitmap once it has made its copy.
            String appVersion = "Android:" + AppUtils.getVersionName(mContext);
            bitmap = decodeScaled(srcPath, maxHeight, maxWidth);

            // An undecodable source gives null, which drawText and saveBitmap pass over as without the flag.
            bitmap = drawText(bitmap, appVersion, 60, Color.parseColor("#80FFFFFF"), 0, bitmap == null ? 0 : bitmap.getHeight(), true);
        } else {
            bitmap = decodeScaled(srcPath, maxHeight, maxWidth);
        }

        saveBitmap(bitmap, dstPath, 55, true);
    }

    /**
     * compressFormat is the JPEG quality from 0 to 100; the output format is always JPEG. A null
     * bitmap does nothing, so a source that failed to decode writes no file.
     */
    public static void saveBitmap(Bitmap bitmap, String path, int compressFormat,
                                   boolean recycle) {
        if (bitmap != null) {
            NorlemexLog.error("ImageUtils", "原始bitmap 大小： "+bitmap.getRowBytes()+bitmap.getHeight()+"\t width="+bitmap.getWidth()+"\t height="+bitmap.getHeight());
            try {
                // Failures while creating or writing the file are printed and swallowed, and the
                // recycling below still happens, so the caller gets no sign that the write failed.
                FileUtils.ensureParentDir(path);
                FileOutputStream fOut = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressFormat, fOut);
                NorlemexLog.info("dev", "图片路径："+path);
                fOut.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (recycle && !bitmap.isRecycled())
                bitmap.recycle();
        }
    }

    /**
     * Writes with JPEG quality 90 and recycles the bitmap afterwards.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        saveBitmap(bitmap, path, 90, true);
    }

    // 画字
    public static Bitmap drawText(Bitmap bitmap, String text, int bgTextSize,
                                   int bgTextColor, float x, float y, boolean recycle) {

        // The result is a mutable copy in the source's config. It stays null, and the source is
        // not recycled, when the bitmap is null or zero-sized or the text is null.
        Bitmap result = null;

        if (!isEmpty(bitmap) && text != null) {

            result = bitmap.copy(bitmap.getConfig(), true);

            Paint bgTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Canvas canvas = new Canvas(result);

            bgTextPaint.setColor(bgTextColor);
            bgTextPaint.setTextSize(bgTextSize);

            Rect rect = new Rect();
            bgTextPaint.getTextBounds(text, 0, text.length(), rect);

            // y is the text baseline, so when y equals the bitmap height, descenders fall below
            // the bottom edge.
            canvas.drawText(text, x, y, bgTextPaint);

            // The source is recycled only after the copy exists, so the returned bitmap stays
            // usable.
            if (recycle && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return result;
    }

    // is bitmap empty
    public static boolean isEmpty(Bitmap bitmap) {
        return bitmap == null || bitmap.getWidth() == 0
                || bitmap.getHeight() == 0;
    }
}
