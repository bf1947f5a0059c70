package com.torvetor.client.activitys;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torvetor.client.R;

/** A web page with a title bar: extras "key.webview.url" and "key.webview.title". */
public class WebViewActivity extends NormalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getCharSequenceExtra("key.webview.title"));
        findViewById(R.id.iv_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView web = (WebView) findViewById(R.id.webcontent);
        web.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("key.webview.url");
        if (url != null) {
            web.loadUrl(url.trim());
        }
    }
}
