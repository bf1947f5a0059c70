// Stand-in for the Xiaomi push SDK's client entry, MiPushClient (outside code, not available here)
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

import app.push.PushConfig;

/**
 * Push registration kept on this device: registerPush registers the app (a registration id is made once per app id),
 * unsetUserAccount unsets a user account alias (the app never sets one). No push server is reachable here, so nothing is
 * delivered to a receiver (the app has no push receiver either).
 */
public final class MiPushClient {
    private static final String TAG = "MiPush";
    private static String registeredAppId;
    private static String regId;

    private MiPushClient() {
    }

    public static synchronized void registerPush(Context context, String appId, String appKey, PushConfig config) {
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

    public static synchronized void unsetUserAccount(Context context, String account, String category) {
        Log.i(TAG, "unset account " + account + " for app " + registeredAppId);
    }
}
