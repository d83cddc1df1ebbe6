/*
 * Signature screen variant that changes the tip and cancel texts and, once the signature is saved,
 * returns its file path to the caller as the sign_bitmap extra with RESULT_OK.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SiShenSignatureActivity extends SignatureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipText.setText(R.string.read_and_agree_agreement);
        cancelButton.setText(R.string.cancel);
    }

    @Override
    public void onSignatureSaved(String path) {
        Intent intent = new Intent();
        intent.putExtra("sign_bitmap", path);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
