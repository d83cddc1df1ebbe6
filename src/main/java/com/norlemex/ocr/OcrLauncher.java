package com.norlemex.ocr;

import android.app.Activity;
import android.content.Intent;

import com.idcard.TengineID;
import com.turui.bank.ocr.CaptureActivity;

/**
 * Opens the OCR scanner for an ID card or a bank card; the result comes back to the activity's
 * onActivityResult under requestCode.
 */
public class OcrLauncher {

    public static void startScan(Activity activity, TengineID engine, int requestCode) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra(CaptureActivity.EXTRA_ENGINE, engine);
        activity.startActivityForResult(intent, requestCode);
    }
}
