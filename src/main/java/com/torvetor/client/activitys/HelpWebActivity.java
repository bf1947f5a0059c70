package com.torvetor.client.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

/**
 * 帮助页面（使用指南、隐私政策）
 *
 * Shows a page of the app's help site. Extras, all optional: "page" (the page id, as
 * TorvetorApp.getHelpPage gives it), "privacy" (true: the privacy policy pages) and "params" (form
 * data, e.g. "requestData=…", posted to the page instead of a plain load).
 */
public class HelpWebActivity extends NormalActivity implements View.OnClickListener {

    private static final String HELP_URL = "https://app.example/help";
    private static final String PRIVACY_URL = "https://app.example/uagreement";

    private View backButton;
    private WebView webView;
    private ProgressBar progressBar;

    private String buildUrl(boolean privacy, String page) {
        String url = privacy ? PRIVACY_URL : HELP_URL;
        if (page != null) {
            url = url + "?pn=" + page;
        }
        return url;
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.help_webview);
        progressBar = (ProgressBar) findViewById(R.id.help_progress);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web pages stay in this view; mail and phone links go to the system.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (RuntimeException e) {
                        LogUtil.error("help link " + url, e);
                    }
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_web);
        boolean privacy = getIntent().getBooleanExtra("privacy", false);
        String page = getIntent().getStringExtra("page");
        String params = getIntent().getStringExtra("params");
        ((TextView) findViewById(R.id.tv_title)).setText(privacy ? R.string.privacy_policy : R.string.help_title);
        backButton = findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        initWebView();
        String url = buildUrl(privacy, page);
        if (params != null) {
            webView.postUrl(url, params.getBytes());
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
