// Stand-in for the Xiaomi account OAuth SDK's AuthorizeActivity result codes (outside code, not available here)
package com.xiaomi.account.openauth;

/**
 * Result codes of the authorize screen when it is started for a result. Only the constants are used: this
 * stand-in authorizes through XiaomiOAuthorize.startGetAccessToken and opens no screen.
 */
public final class AuthorizeActivity {
    public static final int RESULT_SUCCESS = 1001;
    public static final int RESULT_FAIL = 1002;

    private AuthorizeActivity() {
    }
}
