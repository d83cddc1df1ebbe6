/*
 * Shows the app's version and offers a manual update check. The title bar's action button serves
 * as the check button and is routed to onClick. onClick shows a blocking loading dialog, starts an
 * UpdateChecker and turns its result into a toast. onDestroy detaches the most recent checker from
 * this activity.
 */
package com.norlemex.android.swiper;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.UpdateChecker;
import com.norlemex.android.views.LoadingDialog;

public class AboutActivity extends UIBaseActivity implements View.OnClickListener {

    private Button checkUpdateButton;

    /**
     * Holds only the most recent checker; each click replaces it.
     */
    UpdateChecker updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layer.inflateLayout(R.layout.activity_about);
        layer.setTitle("关于我们");
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        checkUpdateButton = layer.getActionButton();
        checkUpdateButton.setText("检查新版本");
        checkUpdateButton.setOnClickListener(this);

        TextView versionText = (TextView) findViewById(R.id.about_version);
        versionText.setText("版本号：" + MainApp.getUserAgent());
        // Text comes from the R.string.version format, filled with the environment label and the
        // user agent.
        versionText.setText(getString(R.string.version, MainApp.getEnvironmentLabel(),
                MainApp.getUserAgent()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.finishWithTransition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (updater != null) {
            updater.detach(this);
        }
    }

    @Override
    public void onClick(View v) {

        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.setMessage("正在检查更新");
        // Non-cancelable, so the user waits for the result; the callback is the only place that
        // dismisses it.
        dialog.setCancelable(false);
        dialog.show();

        updater = new UpdateChecker(this);
        updater.check(true, this, true, new UpdateChecker.UpdateCallback() {

            @Override
            public void onResult(UpdateChecker.UpdateResult updateResult) {
                // Dismissed first, whatever the result.
                dialog.dismiss();
                NorlemexLog.info("UIBaseActivity", "result:" + updateResult);
                // Only ALREADY_LATEST, UNCHECKED and REQUEST_ERROR produce a toast; any other
                // result just closes the dialog.
                if (updateResult == UpdateChecker.UpdateResult.ALREADY_LATEST) {
                    layer.showToast("您已经使用的是最新版本");
                } else if (updateResult == UpdateChecker.UpdateResult.UNCHECKED
                        || updateResult == UpdateChecker.UpdateResult.REQUEST_ERROR) {
                    layer.showToast("更新检测失败，请检查网络");
                }
            }
        });
    }
}
