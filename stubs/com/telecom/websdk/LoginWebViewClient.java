// Stand-in for the carrier web SDK's login-aware page client (outside code, not available here).
package com.telecom.websdk;

import android.webkit.WebViewClient;

/** A page client; the carrier login it would add is not part of this stand-in. */
public class LoginWebViewClient extends WebViewClient {
}
