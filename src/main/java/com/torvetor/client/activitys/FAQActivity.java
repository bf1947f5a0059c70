/*
 * Shows an FAQ page in a WebView with JavaScript enabled and keeps every followed link inside that
 * same view. The back key steps back through the page history before closing the activity, and
 * onClick does the same for the title back view's id.
 */
package com.torvetor.client.activitys;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvetor.client.R;

public class FAQActivity extends NormalActivity implements View.OnClickListener {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        // 配置webview
        webView = (WebView) findViewById(R.id.faqwebview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("http://pay.example/alipay/1.html");
        webView.setWebViewClient(new FaqWebViewClient());

    }

    /**
     * Loads every requested URL in the same WebView and returns true to mark the navigation as
     * handled, so links stay inside this view.
     */
    private class FaqWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_title_back) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back returns to the previous page while there is history; otherwise the default handling
        // closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();// 返回前一个页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
