/*
 * Shows an ad or activity web page in a NormalWebView whose title bar follows the page title.
 * onCreate reads the targetUrl, activityType and testimei extras, falls back to defaultUrl, and
 * configures the settings. It then hands the view to WebConfig.configureNormalWebViewByAD with a
 * URL-handling client chosen by the isMiui check. With activityType 1 the page is loaded with GET;
 * otherwise "requestData=" plus app.getRequestData() is POSTed. urlHistory records intercepted
 * navigations, and handleBack uses its size to decide between going back, re-posting the start
 * page, or closing. Every close path first starts MainActivity when it is not running.
 */
package com.torvetor.client.activitys;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;
import com.telecom.websdk.Callback;
import com.telecom.websdk.LoginProgressInterface;
import com.telecom.websdk.LoginWebViewClient;
import com.telecom.websdk.NormalWebView;
import com.telecom.websdk.WebConfig;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class AdWebViewActivity extends NormalActivity implements View.OnClickListener {
	private TextView titleView;
	private View backView;
	private View menuView;
	private NormalWebView webView;
	private final String defaultUrl = "https://ad.watchapp.example/ads/activity";

	/**
	 * Holds each distinct URL passed to shouldOverrideUrlLoading, added once; handleBack removes
	 * the last entry as it steps back.
	 */
	private ArrayList<String> urlHistory = new ArrayList<String>();
	/**
	 * 1 means GET loading with the WebView's own back history; any other value means POST loading
	 * with urlHistory-driven back handling.
	 */
	private int activityType;
	String targetUrl;
	private String testImei;

	/**
	 * Hands any download URL to an ACTION_VIEW intent; if no app can handle it, the exception is
	 * only logged.
	 */
	private class DownloadStartListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				LogUtil.f(e.toString());
			}
		}

	}

	/**
	 * Removes the three named JavaScript interfaces from the view; the annotation marks it as
	 * needing the Honeycomb API. onCreate calls it before any page is loaded.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void removeJsInterfaces() {
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_web_view);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getString(R.string.ad_title));
		backView = findViewById(R.id.iv_title_back);
		backView.setOnClickListener(this);
		menuView = findViewById(R.id.iv_title_menu);
		menuView.setVisibility(View.VISIBLE);
		menuView.setBackgroundResource(R.drawable.btn_web_close_selector);
		menuView.setOnClickListener(this);
		webView = (NormalWebView) findViewById(R.id.webcontent);
		WebSettings settings = webView.getSettings();
		// 设置与Js交互的权限
		settings.setJavaScriptEnabled(true);
		// With no cache, every load, including the re-post in handleBack, goes to the network.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存
		settings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
		settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
		settings.setDefaultTextEncodingName("UTF-8"); // 设置编码格式
		targetUrl = getIntent().getStringExtra("targetUrl");
		activityType = getIntent().getIntExtra("activityType", 0);
		testImei = getIntent().getStringExtra("testimei");
		// A missing extra falls back to defaultUrl, so targetUrl is never null below.
		if (targetUrl == null) targetUrl = defaultUrl;
		
		removeJsInterfaces();
		
		// Both branches install a chrome client that copies the page title into titleView and a
		// Callback that closes the screen. Only the URL client differs: the inline one here also
		// logs page start and finish, and a LoginProgressInterface with empty methods is passed.
		if (WebConfig.isMiui(this)) {
			WebConfig.configureNormalWebViewByAD(AdWebViewActivity.this, webView, new LoginWebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					LogUtil.f("loadingUrl" + url);
					// mailto and tel links go to an external app, http and https are loaded in
					// this view, and any other scheme is only logged. In every case the URL is
					// recorded and true is returned, so the WebView never loads the URL on its
					// own.
					if (url.startsWith("mailto:") || url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							LogUtil.f(e.toString());
						}
					}
					else if (url.startsWith("http:") || url.startsWith("https:")) {
						view.loadUrl(url);
					}
					else {
						LogUtil.c(url);
					}
					// This is a linear duplicate check, so a URL seen twice adds only one entry.
					boolean contained = false;
					for (String urlTemp: urlHistory) {
						if (urlTemp.equals(url)) {
							contained = true;
						}
					}
					if (!contained) {
						urlHistory.add(url);
					}
					return true;
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					LogUtil.f("loadingUrlStarted" + url);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					LogUtil.f("webView is Miui!");
					LogUtil.f("loadingUrlFinished" + url);
				}
				
			}, new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					titleView.setText(title);
				}
			}, new Callback() {
				// Both close callbacks restart MainActivity when it is not running before
				// finishing, so closing the page leaves the main screen behind it.
				@Override
				public void backClose() {
					if (!app.isMainActivityRunning()) {
						startActivity(new Intent(AdWebViewActivity.this, MainActivity.class));
					}
					finish();
				}

				@Override
				public void closeWindow() {
					LogUtil.c("close window");
					if (!app.isMainActivityRunning()) {
						startActivity(new Intent(AdWebViewActivity.this, MainActivity.class));
					}
					finish();
				}
			}, new LoginProgressInterface() {
				@Override
				public void showLoginProgress() {
				}

				@Override
				public void hideLoginProgress() {
				}
			});
		}
		else {
			WebConfig.configureNormalWebViewByAD(AdWebViewActivity.this, webView, new UrlWebViewClient(), new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					titleView.setText(title);
				}
			}, new Callback() {
				@Override
				public void backClose() {
					if (!app.isMainActivityRunning()) {
						startActivity(new Intent(AdWebViewActivity.this, MainActivity.class));
					}
					finish();
				}

				@Override
				public void closeWindow() {
					LogUtil.c("close window");
					if (!app.isMainActivityRunning()) {
						startActivity(new Intent(AdWebViewActivity.this, MainActivity.class));
					}
					finish();
				}
			});
		}
		// Type 1 uses a plain GET; the POST branch sends a form-style body of the form
		// "requestData=<value>".
		if (activityType == 1) {
			webView.loadUrl(targetUrl);
		}
		else {
			try{
				String dataset = "requestData=" + app.getRequestData();
				LogUtil.f("dataset:" + dataset);
				webView.postUrl(targetUrl, dataset.getBytes());
			}catch(Exception e){
				LogUtil.f(e.toString());
			}
		}
		webView.setDownloadListener(new DownloadStartListener());
	}

	/**
	 * Routes URLs and fills urlHistory exactly like the inline client in onCreate, but without
	 * logging page start and finish.
	 */
	private class UrlWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("mailto:") || url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						LogUtil.f(e.toString());
					}
				}
				else if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
				}
				else {
					LogUtil.c(url);
				}
				boolean contained = false;
				for (String urlTemp: urlHistory) {
					if (urlTemp.equals(url)) {
						contained = true;
					}
				}
				if (!contained) {
					urlHistory.add(url);
				}
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
	}



	@Override
	public void onClick(View arg) {
		if (arg == backView) {
			LogUtil.f("webUrl:" + webView.getUrl() + ":" + webView.getOriginalUrl());
			handleBack();
		} else if (arg == menuView) {
			// The menu button always closes the page, whatever the history holds.
			if (!app.isMainActivityRunning()) {
				startActivity(new Intent(AdWebViewActivity.this, MainActivity.class));
			}
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches super.onKeyDown; handleBack's return value decides whether
		// the event counts as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With type 1, it goes back if the WebView can, otherwise it closes. For other types it
	 * depends on urlHistory: with [a, b], back calls goBack and leaves [a]. With one entry, it
	 * re-posts the original request to targetUrl and leaves [], rather than using the WebView's
	 * history. With none, it closes. The method returns true only when it stayed on the page.
	 */
	private boolean handleBack() {
		if (activityType == 1) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			else {
				if (!app.isMainActivityRunning()) {
					startActivity(new Intent(AdWebViewActivity.this, MainActivity.class));
				}
				finish();
			}
		}
		else if (urlHistory.size() == 1) {
			String dataset = "requestData=" + app.getRequestData();
			byte[] post = EncodingUtils.getBytes(dataset, "UTF-8");
			webView.postUrl(targetUrl, post);
			urlHistory.remove(urlHistory.size() - 1);
			return true;
		}
		else if (urlHistory.size() == 0) {
			if (!app.isMainActivityRunning()) {
				startActivity(new Intent(AdWebViewActivity.this, MainActivity.class));
			}
			finish();
		}
		else {
			if (webView.canGoBack()) {
				webView.goBack();
				urlHistory.remove(urlHistory.size() - 1);
				return true;
			}
			else {
				if (!app.isMainActivityRunning()) {
					startActivity(new Intent(AdWebViewActivity.this, MainActivity.class));
				}
				finish();
			}
		}

		// Reached only on the paths that finished the activity.
		return false;
	}

	@Override
	protected void onResume() {
		// The count event, with its fixed label string, is recorded only when the current user has
		// a focused watch.
		if(app.getCurrentUser().getFocusWatch() != null) {
			MiStatInterface.recordCountEvent("inputpage", "\u5e7f\u544a\u6d3b\u52a8\u754c\u9762");
		}
		super.onResume();
	}

}
