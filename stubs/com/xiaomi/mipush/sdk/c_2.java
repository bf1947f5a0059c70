// Stand-in for the Xiaomi push SDK's client entry (MiPushClient), under the decompiler name the app calls (outside code, not available here)
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

import app.push.PushConfig;

/**
 * Push registration kept on this device: K registers the app (a registration id is made once per app id),
 * m0 unsets a user account alias (the app never sets one). No push server is reachable here, so nothing is
 * delivered to a receiver (the app has no push receiver either).
 */
public final class c_2 {
    private static final String TAG = "MiPush";
    private static String registeredAppId;
    private static String regId;

    private c_2() {
    }

    /** registerPush(context, appId, appKey, config). */
    public static synchronized void K(Context context, String appId, String appKey, PushConfig config) {
        if (appId == null || appKey == null) {
            Log.w(TAG, "register: app id and key are required");
            return;
        }
        if (!appId.equals(registeredAppId)) {
            registeredAppId = appId;
            regId = UUID.randomUUID().toString();
        }
        Log.i(TAG, "registered app " + appId + " regId=" + regId
                + (config == null ? "" : " primary=" + config.isPrimaryChannelEnabled()
                        + " secondary=" + config.isSecondaryChannelEnabled()));
    }

    /** unsetUserAccount(context, account, category). */
    public static synchronized void m0(Context context, String account, String category) {
        Log.i(TAG, "unset account " + account + " for app " + registeredAppId);
    }
}
