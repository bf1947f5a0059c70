// Stand-in for the WeChat SDK's WXAPIFactory (old com.tencent.mm.sdk packages; outside code, not available here)
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Makes IWXAPI handles. WeChat is not installed here, so a handle reports it missing: registration and
 * requests fail (false) and no WeChat response can arrive, so handleIntent finds none.
 */
public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new NotInstalledApi(appId);
    }

    /** The handle when WeChat is absent from the device. */
    private static final class NotInstalledApi implements IWXAPI {
        private static final String TAG = "WXAPI";
        private String appId;

        NotInstalledApi(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            Log.w(TAG, "registerApp(" + appId + "): WeChat is not installed");
            return false;
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Log.w(TAG, "sendReq " + (req == null ? null : req.getClass().getSimpleName())
                    + " for app " + appId + ": WeChat is not installed");
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            // Only WeChat itself sends requests and responses; with it absent, no intent carries one.
            return false;
        }
    }
}
