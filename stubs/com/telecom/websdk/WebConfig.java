// Stand-in for the carrier web SDK's web view set-up (outside code, not available here).
package com.telecom.websdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

/**
 * Sets the page and chrome clients on the view and lets the page call back its screen through the
 * script object "websdk" (websdk.backClose(), websdk.closeWindow()).
 */
public class WebConfig {

    /** True on the phone maker's own ROM, whose builds name it as their brand. */
    public static boolean isMiui(Context context) {
        return "xiaomi".equalsIgnoreCase(Build.BRAND);
    }

    public static void configureNormalWebViewByAD(Activity activity, NormalWebView view, LoginWebViewClient client,
            WebChromeClient chrome, Callback callback, LoginProgressInterface progress) {
        configureNormalWebViewByAD(activity, view, (WebViewClient) client, chrome, callback);
    }

    public static void configureNormalWebViewByAD(final Activity activity, NormalWebView view, WebViewClient client,
            WebChromeClient chrome, final Callback callback) {
        view.setWebViewClient(client);
        view.setWebChromeClient(chrome);
        view.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void backClose() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.backClose();
                    }
                });
            }

            @JavascriptInterface
            public void closeWindow() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.closeWindow();
                    }
                });
            }
        }, "websdk");
    }
}
