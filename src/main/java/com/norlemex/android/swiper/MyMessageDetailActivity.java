/*
 * Shows one message passed as a JSON string in the "json" extra, as MyMessageActivity sends it,
 * filling title, time, content and an optional underlined link that opens through a chooser. Once
 * its layer is ready it clears MyMessageActivity.clickLocked so the list accepts taps again.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageDetailActivity extends UIBaseActivity implements View.OnClickListener {
    private TextView titleView, timeView;
    private String messageJson;
    private TextView contentView;
    private String linkAddress;
    private String linkText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentView(R.layout.activity_mymessagedetail);
        //标题栏缩回键点击事件
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        contentView = (TextView) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.name);
        timeView = (TextView) findViewById(R.id.time);
        // The extra must be present; getExtras() is read without a null check.
        messageJson = getIntent().getExtras().getString("json");

        try {
            // JSONObject.getString throws on a missing key, so one absent field skips every field
            // after it; a missing link field leaves linkText or linkAddress null, which hides the
            // link row below.
            JSONObject jo = new JSONObject(messageJson);

            contentView.setText(jo.getString("content"));
            titleView.setText(jo.getString("title"));
            //时间字体格式
            String createTime = jo.getString("createTimeStr");
            String convertDate = DateUtils.convertDate(DateUtils.COMPACT_DATE_TIME_FORMAT, DateUtils.DATE_TIME_FORMAT,
                    createTime);
            timeView.setText(convertDate);

            int newsType = jo.getInt("newsType");
            //标题栏字段显示
            if (newsType == 0) {
                layer.setTitle("公告");
            } else {
                layer.setTitle("业务通知");
            }

            //判断是否需要显示超链接
            linkText = jo.getString("linkText");
            linkAddress = jo.getString("linkAddress");
            NorlemexLog.info("dev", "linkText：" + linkText + "   linkAddress：" + linkAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView tvLinkText = (TextView) findViewById(R.id.tv_link_text);
        // The link row is shown only when both text and address are non-empty.
        if (TextUtils.isEmpty(linkText) || TextUtils.isEmpty(linkAddress)) {
            tvLinkText.setVisibility(View.GONE);
        } else {//文字链接跳转添加事件
            tvLinkText.setText(linkText);
            tvLinkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvLinkText.getPaint().setAntiAlias(true);
            tvLinkText.setOnClickListener(this);
        }

        // The auto-link mask takes effect when text is set, so the content is set again after the
        // mask to have its URLs, numbers and addresses made clickable.
        contentView.setAutoLinkMask(Linkify.ALL);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(contentView.getText());
    }

    @Override
    public void onLayerReady() {
        super.onLayerReady();
        // Releases the list's repeat-tap guard now that this page has loaded.
        MyMessageActivity.clickLocked = false;
        NorlemexLog.info("dev", "进入MyMessageDetailActivity并加载完成  " + System.currentTimeMillis());
    }

    @Override
    public void onClick(View v) {
        if (!linkAddress.contains("http://") && !linkAddress.contains("https://")) {
            linkAddress = "http://" + linkAddress;
        }
        Uri uri = Uri.parse(linkAddress);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(Intent.createChooser(intent, "选择下载工具"));
    }
}
