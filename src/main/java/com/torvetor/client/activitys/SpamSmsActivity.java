package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvetor.client.R;

import app.util.TimeUtil;

/**
 * Shows one spam message passed in by SpamMessageActivity through intent extras.
 */
public class SpamSmsActivity extends NormalActivity{

    private TextView titleView;
    private ImageButton backButton;
    private TextView contentView;
    private TextView timeView;
    private String content;
    private String time;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spam_sms);
        Intent intent = getIntent();
        content = intent.getStringExtra("spam_sms_content");
        // The key includes its leading space, matching the key SpamMessageActivity writes.
        time= intent.getStringExtra(" spam_sms_time");


        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();

            }
        });
        titleView=(TextView) findViewById(R.id.tv_spam_sms_title);
        contentView=(TextView) findViewById(R.id.tv_spam_sms_content);
        timeView=(TextView) findViewById(R.id.tv_spam_sms_time);

        // Splits the message the same way as the list row: the title is before the first space,
        // and the body is after the first newline. Content with no space is shown whole as the
        // title.
        int seperator=content.indexOf(" ");
        String title=seperator<0 ? content : content.substring(0, seperator);
        String msgContent=content.substring(content.indexOf("\n")+1);
        String showTime = TimeUtil.formatShowTime(SpamSmsActivity.this, time);
        titleView.setText(title);
        contentView.setText(msgContent);
        timeView.setText(showTime);

    }
}
