// Stand-in for the Tencent Open SDK's Tencent class (sign-in and share), under the name the app uses (outside code, not available here)
package app.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import share.QqAppActivity;

/**
 * QQ sign-in (plus the share side it inherits). login opens the QQ sign-in screen (share.QqAppActivity) for a
 * result with request code 11101; the activity passes that result to handleResultData, which keeps the session
 * (openid, access token) in the instance that called login and calls the listener with the response JSON
 * {openid, access_token, expires_in}.
 */
public class TencentShareApi extends share.TencentShareApi {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_LOGIN_OLD = 10102;

    /** The instance whose login is waiting for its result. */
    private static TencentShareApi pendingLogin;

    private final QqToken token;

    private TencentShareApi(String appId, Context context) {
        super(appId, context);
        token = new QqToken(appId);
    }

    public static TencentShareApi createInstance(String appId, Context context) {
        return new TencentShareApi(appId, context);
    }

    public void login(Activity activity, String scope, final ShareCallback listener) {
        synchronized (TencentShareApi.class) {
            pendingLogin = this;
        }
        if (!startForResult(activity, QqAppActivity.loginIntent(activity, appId, scope), REQUEST_LOGIN)
                && listener != null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new ShareError(-1, "QQ is not available", null));
                }
            });
        }
    }

    public void logout(Context context) {
        token.clear();
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QqToken getToken() {
        return token;
    }

    /** Passes the result of the sign-in screen (request 11101, or 10102) to listener. */
    public static void handleResultData(int requestCode, int resultCode, Intent data, ShareCallback listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_LOGIN_OLD) {
            return;
        }
        TencentShareApi api;
        synchronized (TencentShareApi.class) {
            api = pendingLogin;
            pendingLogin = null;
        }
        JSONObject response;
        try {
            response = readResponse(resultCode, data);
        } catch (JSONException e) {
            if (listener != null) {
                listener.onError(new ShareError(-4, "unreadable response", e.getMessage()));
            }
            return;
        }
        if (response == null) {
            if (listener != null) {
                listener.onCancel();
            }
            return;
        }
        int ret = response.optInt("ret", -1);
        if (ret == 0 && api != null) {
            api.token.setOpenId(response.optString("openid", null));
            api.token.setAccessToken(response.optString("access_token", null), response.optString("expires_in"));
        }
        if (listener == null) {
            return;
        }
        if (ret == 0) {
            listener.onComplete(response);
        } else {
            listener.onError(new ShareError(ret, response.optString("msg"), response.toString()));
        }
    }
}
