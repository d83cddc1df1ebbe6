/*
 * Shows and replaces the three base addresses held by HttpRequest, and can open this app's system
 * settings page. Saving passes the edited values to HttpRequest.setHosts and closes the screen.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;

/**
 * 设置地址的Activity
 * 功能：设置请求地址
 *
 */
public class SetHttpActivity extends UIBaseActivity implements View.OnClickListener {

    private EditText baseUrlInput;
    private EditText h5UrlInput;
    private EditText updateUrlInput;
    private Button setButton;
    private Button showSettingButton;
    private String baseUrl;
    private String h5Url;
    private String updateUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_set_http);
        layer.setTitle("设置网络地址");

        baseUrlInput = (EditText) findViewById(R.id.edt_base_url);
        h5UrlInput = (EditText) findViewById(R.id.edt_h5_url);
        updateUrlInput = (EditText) findViewById(R.id.edt_update_url);
        setButton = (Button) findViewById(R.id.btn_set);
        showSettingButton = (Button) findViewById(R.id.btn_show_setting);
        setButton.setOnClickListener(this);
        showSettingButton.setOnClickListener(this);
        // The fields start filled with the addresses currently held in HttpRequest's static
        // fields.
        baseUrlInput.setText(HttpRequest.baseUrl);
        h5UrlInput.setText(HttpRequest.altBaseUrl);
        updateUrlInput.setText(HttpRequest.otherBaseUrl);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 保存设置
            case R.id.btn_set:
                baseUrl = baseUrlInput.getText().toString();
                h5Url = h5UrlInput.getText().toString();
                updateUrl = updateUrlInput.getText().toString();
                // A field left empty keeps its current address instead of passing an empty string,
                // so only non-empty fields can change an address.
                if (baseUrl == null || baseUrl.equals("")) {
                    baseUrl = HttpRequest.baseUrl;
                }
                if (h5Url == null || h5Url.equals("")) {
                    h5Url = HttpRequest.altBaseUrl;
                }
                if (updateUrl == null || updateUrl.equals("")) {
                    updateUrl = HttpRequest.otherBaseUrl;
                }
                // All three addresses are handed over together, including any that were left
                // unchanged.
                HttpRequest.setHosts(baseUrl, h5Url, updateUrl);
                finish();
                break;

            // 手动设置
            case R.id.btn_show_setting:
                // Opens the system's details page for this package, where the app's permissions
                // and storage can be managed by hand.
                Intent viewIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                viewIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(viewIntent);
                break;
        }
    }
}
