// Stand-in for the WeChat SDK's IWXAPI (old com.tencent.mm.sdk packages; outside code, not available here)
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** The app's handle on WeChat: registration, requests (sign-in, share) and incoming responses. */
public interface IWXAPI {

    /** Registers the app id with WeChat; false when WeChat cannot take it. */
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** Hands a request (SendAuth.Req, SendMessageToWX.Req) to WeChat; false when it could not be sent. */
    boolean sendReq(BaseReq req);

    /** Reads a WeChat request or response out of an intent and passes it to handler; false when the intent holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
