// Stand-in for the closed OCR SDK's scanner screen (com.turui.bank.ocr.CaptureActivity). There is no
// camera recogniser here: it reads the picture it is given (extra "picture", else <ocr dir>/<engine>.jpg,
// the ocr dir being the system property "norlemex.ocr.dir" or the app's external files dir "ocr"), keeps
// it in TakeBitmap, and takes the recognised fields from the text beside it (<picture>.txt, lines
// FIELD=value, FIELD a TFieldID name). Without a readable picture it ends with RESULT_CANCELED.
package com.turui.bank.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.idcard.CardInfo;
import com.idcard.TFieldID;
import com.idcard.TengineID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CaptureActivity extends Activity {
    public static final int RESULT_SCAN_IDCAD_OK = 100;
    public static final int RESULT_SCAN_BANK_OK = 101;
    public static final String EXTRA_ENGINE = "engine";
    public static final String EXTRA_PICTURE = "picture";

    /** The picture of the last scan, null when it gave none. */
    public static Bitmap TakeBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TengineID engine = (TengineID) getIntent().getSerializableExtra(EXTRA_ENGINE);
        if (engine == null) {
            engine = TengineID.TIDCARD2;
        }
        String path = getIntent().getStringExtra(EXTRA_PICTURE);
        if (path == null) {
            String dir = System.getProperty("norlemex.ocr.dir");
            File ocrDir = dir != null ? new File(dir) : getExternalFilesDir("ocr");
            path = new File(ocrDir, engine.name() + ".jpg").getAbsolutePath();
        }
        TakeBitmap = BitmapFactory.decodeFile(path);
        if (TakeBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        CardInfo info = new CardInfo();
        File fields = new File(path + ".txt");
        if (fields.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fields), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int eq = line.indexOf('=');
                        if (eq > 0) {
                            try {
                                info.setFieldString(TFieldID.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
                            } catch (IllegalArgumentException e) {
                                // a field this SDK does not know
                            }
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent data = new Intent();
        data.putExtra("cardinfo", info);
        setResult(engine == TengineID.TIDBANK ? RESULT_SCAN_BANK_OK : RESULT_SCAN_IDCAD_OK, data);
        finish();
    }
}
