// Stand-in for the WeChat SDK's BaseReq (old com.tencent.mm.sdk packages; outside code, not available here)
package com.tencent.mm.sdk.modelbase;

/** A request to WeChat; transaction lets the app match the response to it. */
public abstract class BaseReq {
    public String transaction;
}
