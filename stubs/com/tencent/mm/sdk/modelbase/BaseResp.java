// Stand-in for the WeChat SDK's BaseResp (old com.tencent.mm.sdk packages; outside code, not available here)
package com.tencent.mm.sdk.modelbase;

/** A response from WeChat; a share answers with a plain BaseResp, a sign-in with SendAuth.Resp. */
public class BaseResp {

    /** Result codes of errCode. */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    public int errCode;
    public String errStr;
    public String transaction;
}
