// Stand-in for the Xiaomi account OAuth SDK's XMAuthericationException (outside code, not available here)
package com.xiaomi.account.openauth;

/** Authorization failed, or an open-API call was refused (bad token, app id or MAC key). */
public class XMAuthericationException extends Exception {

    public XMAuthericationException(String message) {
        super(message);
    }
}
