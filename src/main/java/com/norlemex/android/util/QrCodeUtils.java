/*
 * Renders text as a QR code bitmap and can stamp a scaled logo in its centre. encodeQrCode turns
 * the ZXing bit matrix into a black-and-white RGB_565 bitmap. overlayLogo copies that bitmap and
 * draws the logo, halved until it fits within a fifth of each side. createQrWithLogo chains the
 * two, loading the logo from app resources.
 */
package com.norlemex.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.norlemex.android.swiper.MainApp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QrCodeUtils {

    public static Bitmap encodeQrCode(String content, int width, int height) {
        QRCodeWriter writer =  new QRCodeWriter();
        Bitmap bitmap = null;
        try
        {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // UTF-8 is set so non-ASCII content is encoded correctly.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Row-major pixel buffer: module (x, y) is stored at y*width+x, so the stride passed
            // below is width.
            int[] pixels = new int[width*height];
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x ++)
                {
                    if(bitMatrix.get(x, y))
                    {
                        // 0 has no colour bits, and RGB_565 has no alpha channel, so set modules
                        // become black.
                        pixels[y*width+x]  = 0;
                    }
                    else
                    {
                        pixels[y*width+x]  = Color.WHITE;
                    }

                }
            }

            bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e)
        {
            e.printStackTrace();
        }
        // Null when ZXing cannot encode the content.
        return bitmap;
    }

    public static Bitmap overlayLogo(Bitmap qrCodeBitmap, Bitmap logoBitmap) {
        int qrCodeWidth = qrCodeBitmap.getWidth();
        int qrCodeHeight = qrCodeBitmap.getHeight();

        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();

        // A new bitmap receives the drawing, so the QR bitmap passed in is not changed.
        Bitmap combinedBitmap = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(combinedBitmap);
        canvas.drawBitmap(qrCodeBitmap, 0, 0, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);

        float ratio = 1;

        // Halves the logo until each side is no larger than a fifth of the QR side, using integer
        // division. Example: 500 px QR and 300 px logo: 300 > 100, then 150 > 100, then 75 fits,
        // so ratio 4 and scale 0.25.
        while(logoWidth/ratio > qrCodeWidth/5 ||
                logoHeight/ratio > qrCodeHeight/5){
            ratio *= 2;
        }

        float scaleRatio = 1/ ratio;
        // Scaling about the QR centre keeps a logo drawn at the centred unscaled position centred
        // after it shrinks.
        canvas.scale(scaleRatio, scaleRatio, qrCodeWidth/2, qrCodeHeight/2);
        canvas.drawBitmap(logoBitmap, (qrCodeWidth - logoWidth)/2, (qrCodeHeight - logoHeight)/2, null);
        canvas.restore();

        return combinedBitmap;
    }

    public static Bitmap createQrWithLogo(
            int qrWidth,
            int qrHeight,
            String content,
            int resId) {
        // Null content returns null without encoding.
        if(content != null) {
            Bitmap qrCodeBitmap = encodeQrCode(content, qrWidth, qrHeight);

            Bitmap qrCodeWithLogoBitmap = null;

                try {
                    Bitmap logoBitmap = BitmapFactory.decodeResource(MainApp.getInstance().getResources(), resId);
                    qrCodeWithLogoBitmap = overlayLogo(qrCodeBitmap, logoBitmap);
                } catch (NullPointerException e) {
                    if (qrCodeBitmap != null) {
                        qrCodeBitmap.recycle();
                    }
                }


            return qrCodeWithLogoBitmap;
        } else {
            return null;
        }
    }
}
