// Stand-in for the Xiaomi account OAuth SDK's XiaomiOAuthFuture (outside code, not available here)
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

/** The pending result of an authorization or an open-API call; getResult blocks, so call it off the main thread. */
public interface XiaomiOAuthFuture<V> {

    V getResult() throws IOException, OperationCanceledException, XMAuthericationException;
}
