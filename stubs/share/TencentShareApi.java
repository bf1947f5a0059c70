// Stand-in for the Tencent Open SDK's Tencent class, share side, under the name the app uses (outside code, not available here)
package share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ share. share/shareToQQ open the QQ share screen (QqAppActivity) for a result with request code 10103;
 * the activity passes that result to handleResultData, which calls the listener.
 */
public class TencentShareApi {
    public static final int REQUEST_SHARE = 10103;

    protected static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final String appId;
    protected final Context context;

    protected TencentShareApi(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    /** Shares params (keys imageLocalUrl, appName, req_type, summary, title, targetUrl, cflag) through QQ. */
    public void share(Activity activity, Bundle params, ShareCallback listener) {
        Intent intent = new Intent(activity, QqAppActivity.class)
                .putExtra(QqAppActivity.EXTRA_ACTION, QqAppActivity.ACTION_SHARE)
                .putExtra(QqAppActivity.EXTRA_APP_ID, appId)
                .putExtra(QqAppActivity.EXTRA_PARAMS, params);
        if (!startForResult(activity, intent, REQUEST_SHARE) && listener != null) {
            final ShareCallback l = listener;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    l.onError(new ShareError(-1, "QQ is not available", null));
                }
            });
        }
    }

    public void shareToQQ(Activity activity, Bundle params, ShareCallback listener) {
        share(activity, params, listener);
    }

    /** Passes the result of the share screen (request 10103) to listener. */
    public static void handleResultData(int requestCode, int resultCode, Intent data, ShareCallback listener) {
        if (requestCode != REQUEST_SHARE || listener == null) {
            return;
        }
        JSONObject response;
        try {
            response = readResponse(resultCode, data);
        } catch (JSONException e) {
            listener.onError(new ShareError(-4, "unreadable response", e.getMessage()));
            return;
        }
        if (response == null) {
            listener.onCancel();
        } else if (response.optInt("ret", -1) == 0) {
            listener.onComplete(response);
        } else {
            listener.onError(new ShareError(response.optInt("ret", -1), response.optString("msg"), response.toString()));
        }
    }

    /** Starts a QQ screen for a result; false when it cannot be started. */
    protected static boolean startForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The response a QQ screen returned; null when the user left it (cancel). */
    protected static JSONObject readResponse(int resultCode, Intent data) throws JSONException {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        String text = data.getStringExtra(QqAppActivity.EXTRA_RESPONSE);
        return text == null ? null : new JSONObject(text);
    }
}
