// Stand-in for the Tencent Open SDK's UserInfo request (connect.UserInfo), under the name the app uses (outside code, not available here)
package app.sso;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import app.qq.QqToken;
import app.qq.ShareCallback;
import app.qq.ShareError;

import share.QqAppActivity;

/** Fetches the QQ profile ({"ret":0,"nickname":...}) of a signed-in session; the answer comes on the main thread. */
public class UserInfoRequest {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final QqToken token;

    public UserInfoRequest(Context context, QqToken token) {
        this.context = context;
        this.token = token;
    }

    public void start(final ShareCallback listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                JSONObject info = token == null ? null
                        : QqAppActivity.userInfo(token.getAppId(), token.getOpenId(), token.getAccessToken());
                if (info != null) {
                    listener.onComplete(info);
                } else {
                    listener.onError(new ShareError(100030, "not signed in",
                            "no valid QQ session for this token"));
                }
            }
        });
    }
}
