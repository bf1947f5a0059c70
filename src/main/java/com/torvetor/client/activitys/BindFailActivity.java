/*
 * Shows the bind-failure screen, whose description contains a link that opens APNConfigActivity.
 * initViews finds the views, then setupBackButton makes back finish the screen. onResume sets the
 * title and rebuilds the linked description every time the screen comes back.
 */
package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvetor.client.R;

/**
 * 设备添加失败
 *
 */
public class BindFailActivity extends NormalActivity {

    private ImageButton backButton;
    private TextView titleView;
    private TextView descView;

    private void initViews() {

        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        descView = (TextView) findViewById(R.id.tv_bind_fail_desc);
    }

    /**
     * Finds the watch_set_apn text inside the description and makes only that part clickable and
     * orange. For example, link text starting at index 10 with length 6 gets a span from 10 to 16.
     * If the text does not occur, indexOf returns -1 and the description shows with no link.
     */
    private void setupApnLink() {
        String text = getString(R.string.device_bind_fail_method_desc);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ClickableSpan clickSpan = new ClickableSpan() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindFailActivity.this, APNConfigActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.bg_color_orange));
            }

        };

        String link = getResources().getString(R.string.watch_set_apn);
        int posi = text.indexOf(link);

        if (posi >= 0) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either
            // edge.
            ssb.setSpan(clickSpan, posi, posi + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        descView.setText(ssb);
        descView.setClickable(true);
        // A ClickableSpan receives clicks only when the TextView uses LinkMovementMethod.
        descView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_fail);
        initViews();
        // Must run after initViews, which assigns backButton.
        setupBackButton();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 设置标题
        titleView.setText(getString(R.string.device_bind_fail_title));
        setupApnLink();
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
