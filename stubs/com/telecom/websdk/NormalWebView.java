// Stand-in for the carrier web SDK's web view (outside code, not available here).
package com.telecom.websdk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class NormalWebView extends WebView {
    public NormalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
