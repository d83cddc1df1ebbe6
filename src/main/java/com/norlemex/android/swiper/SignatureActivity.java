/*
 * Abstract signature-capture screen: the user draws on a CalligraphyView, and the confirm button
 * is enabled only while the view reports a ready signature. Confirming requests storage permission
 * and checks the stroke count against a minimum held in the session. It then writes the drawing as
 * a PNG into app-private storage and passes the path to the subclass through onSignatureSaved. An
 * accelerometer-driven OrientationListener clears the drawing when it reports an orientation
 * change. The cancel paths end with RESULT_CANCELED, and a failed save also carries a msg extra.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlemex.android.orientation.OrientationHandler;
import com.norlemex.android.orientation.OrientationListener;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.views.CalligraphyView;
import com.norlemex.android.views.TextClockView;

import java.io.FileOutputStream;

/**
 * Activity用于签名界面
 *
 */
public abstract class SignatureActivity extends UIBaseActivity implements View.OnClickListener {
    private Sensor accelerometer;
    private SensorManager sensorManager;
    private OrientationListener shakeDetector;
    protected Button confirmButton;
    protected Button cancelButton;
    private TextClockView clockView;
    private CalligraphyView signatureView;
    private TextView hintText;
    protected boolean isTrade;
    protected Button cleanButton;
    protected TextView amountText;
    protected TextView tipText;
    private Handler activityHandler;
    /**
     * Keeps the confirm button in step with the drawing. Ready enables it; not-ready disables it
     * and shows the hint again; starting a stroke hides the hint. The null check covers callbacks
     * that arrive before onCreate has found the button.
     */
    private CalligraphyView.OnSignatureReadyListener readyListener = new CalligraphyView.OnSignatureReadyListener() {
        @Override
        public void onSignatureReady(boolean ready) {
            if (confirmButton != null) {
                confirmButton.setEnabled(ready);
                if (!ready) {
                    hintText.setVisibility(View.VISIBLE);
                }
                NorlemexLog.info("trace", "onSignatureReady：    ready：" + ready);
            }
        }

        @Override
        public void onSignatureStarted(boolean start) {
            hintText.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NorlemexLog.info(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_signature);
        isTrade = getIntent().getBooleanExtra("isTrade", false);
        amountText = (TextView) findViewById(R.id.tv_trans_amount);
        tipText = (TextView) findViewById(R.id.tv_trans_tip);
        clockView = (TextClockView) findViewById(R.id.tv_trans_time);
        signatureView = (CalligraphyView) findViewById(R.id.signature_draw);
        hintText = (TextView) findViewById(R.id.tv_hint);
        cleanButton = (Button) findViewById(R.id.sign_clean);
        cancelButton = (Button) findViewById(R.id.sign_cancel);
        confirmButton = (Button) findViewById(R.id.sign_confirm);
        // Confirm starts disabled until the signature view reports a ready signature.
        confirmButton.setEnabled(false);

        cleanButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        signatureView.setOnSignatureReadyListener(readyListener);

        // The sensor listener is registered here and in onResume and removed in onPause, so it
        // gets accelerometer events while the screen is in front.
        activityHandler = new OrientationHandler(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeDetector = new OrientationListener(activityHandler, new SensorCallback());
        sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_clean:
                clearSignature();
                break;
            case R.id.sign_cancel:
                cancelSigning();
                break;
            case R.id.sign_confirm:
                requestStoragePermission(SignatureActivity.this);
                break;
        }
    }

    /**
     * 清楚签名的内容
     */
    public void clearSignature() {
        signatureView.clear();
    }


    /**
     * Sets RESULT_CANCELED and leaves through onBackPressed, which routes to finishWithCancel and
     * sets the same result again.
     */
    public void cancelSigning() {
        setResult(Activity.RESULT_CANCELED);
        onBackPressed();
    }

    /**
     * Writes the bitmap as a quality-100 PNG named signature.png in the app's private files
     * directory, replacing any earlier file of that name. filepath is set only after compression,
     * so any exception leaves it null. The finally block closes the stream and releases the
     * signature view whether or not the write worked.
     */
    private void saveSignature() {
        NorlemexLog.info("SignatureActivity", "saveSignature");
        FileOutputStream fos = null;
        String filepath = null;
        try {
            Bitmap bitmap = signatureView.getBitmap();
            fos = openFileOutput("signature.png", Context.MODE_PRIVATE);
            if (fos != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                filepath = getFileStreamPath("signature.png").getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            signatureView.release();
        }

        NorlemexLog.info("SignatureActivity", "filepath: " + filepath);
        // A null path means the write failed. The activity then finishes with RESULT_CANCELED and
        // a msg extra about insufficient storage, and onSignatureSaved is not called.
        if (filepath != null) {
            onSignatureSaved(filepath);
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("msg", "储存空间不足，保存失败！");
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    /**
     * 签名保存成功后调用。
     *
     * @param path 保存的文件路径。
     */
    public abstract void onSignatureSaved(String path);

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(shakeDetector);
        if (clockView != null) {
            clockView.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
        if (clockView != null) {
            clockView.start();
        }
    }

    /**
     * Clears the drawing whenever OrientationListener reports an orientation change.
     */
    private class SensorCallback implements OrientationListener.OrientationCallback {

        @Override
        public void onOrientationChanged() {
            signatureView.clear();
            NorlemexLog.info("SignatureActivity", "onSensorChanged");
        }

    }

    /**
     * Back is always treated as a cancel, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finishWithCancel();
    }

    public void finishWithCancel() {
        setResult(Activity.RESULT_CANCELED);
        // super.onBackPressed is called directly to bypass this class's override; calling
        // onBackPressed here would recurse into finishWithCancel.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is detached before release, so the view no longer holds this activity's
        // listener after destruction.
        signatureView.setOnSignatureReadyListener(null);
        signatureView.release();
        NorlemexLog.info("SignatureActivity", "onDestroy");
    }

    /**
     * 申请存储权限，成功后校验并保存签名
     */

    public void requestStoragePermission(final Context context) {
        PermissionUtils.requestPermissionsWithNotice(context, PermissionUtils.STORAGE_PERMISSIONS, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                NorlemexLog.info("XPermissionUtils", "获取 SD卡权限成功");
                // A missing session is handled as a lost session, and nothing is saved.
                Session2 session2 = layer.getSession();
                if (session2 == null) {
                    layer.handleSessionLost();
                    return;
                }
                // The signature needs at least strokeNumber strokes, read from the session. When
                // the key is absent the minimum is 0, so any signature passes. Example: a minimum
                // of 3 with 2 strokes drawn toasts a message and clears the drawing.
                if (signatureView.getStrokeNum() >= session2.getInt("strokeNumber", 0))
                    saveSignature();
                else {
                    layer.showToast("签名不规范，请重新签名！");
                    signatureView.clear();
                }
            }

            @Override
            public void onDenied(String[] permission, boolean alwaysDenied) {
            }

        });
    }

}
