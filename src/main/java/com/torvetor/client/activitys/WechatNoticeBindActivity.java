package com.torvetor.client.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvetor.client.R;

/**
 * WeChat notice binding of the current watch, opened from the watch settings (DeviceManagerActivity)
 * without extras: it names the watch and tells how its notices reach WeChat.
 */
public class WechatNoticeBindActivity extends NormalActivity implements View.OnClickListener {

    private View backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_notice_bind);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.wechat_notice_bind);
        backButton = findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        app.model.WatchInfo watch = app.getCurrentUser().getFocusWatch();
        TextView nameView = (TextView) findViewById(R.id.tv_wechat_bind_watch);
        nameView.setText(watch == null ? "" : watch.getNickname());
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }
}
